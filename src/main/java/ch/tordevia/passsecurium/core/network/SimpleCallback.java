/*
 * Adapts OkHttp's two-method Callback to the app's activities: a response goes to the subclass's
 * onSuccess with the activity, and a failure goes to a context-aware onFailure that hides the
 * dialog, runs the activity's server-error action and shows an alert. The progress dialog is
 * hidden after either path. The activity is held weakly, so a request in flight does not keep it
 * alive, and both handlers may receive null.
 */
package ch.tordevia.passsecurium.core.network;

import android.content.Context;
import android.text.Html;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.ServerMessage;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.JSONUtil;
import ch.tordevia.passsecurium.ui.activities.BaseActivity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class SimpleCallback implements Callback {

    private WeakReference<Context> mContext;

    public SimpleCallback(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Called on OkHttp's worker thread for every response it delivers, whatever its HTTP status;
     * context is null once the activity has been collected.
     */
    public abstract void onSuccess(Context context, Response response) throws IOException;

    private void hideProgressDialog() {
        // The instanceof check makes this do nothing for a plain Context or a collected one.
        if (mContext.get() != null && mContext.get() instanceof BaseActivity) {
            ((BaseActivity) mContext.get()).hideProgressDialog();
        }
    }

    /**
     * The context must be a BaseActivity; once it has been collected there is nothing to show.
     */
    public void onFailure(Context context, Request request, IOException e) {
        if (context == null) {
            return;
        }
        ((BaseActivity) context).hideProgressDialog();
        if (((BaseActivity) context).getOnServerErrorAction() != null) {
            RequestQueueManager.executeInMainThread(((BaseActivity) context).getOnServerErrorAction());
        }
        String errorMessage = null;
        // When a request with a body is given, that body's toString is inspected: text containing
        // DOCTYPE is reduced from HTML to plain text, and text containing "{" is read as a
        // ServerMessage; only without such a request does the exception's cause supply the
        // message.
        if (request != null && request.body() != null) {
            String stringError = request.body().toString();
            if (stringError.contains("DOCTYPE")) {
                errorMessage = String.valueOf(Html.fromHtml(stringError));
            } else if (stringError.contains("{")) {
                ServerMessage message = JSONUtil.getServerMessageFromJson(stringError);
                if (message != null) {
                    errorMessage = message.getMessage();
                }
            }
        } else if (e != null) {
            if (e.getCause() != null && e.getCause().getLocalizedMessage() != null) {
                errorMessage = e.getCause().getLocalizedMessage();
            }
        }
        // Falls back to the generic string when no branch found a message.
        final String finalErrorMessage = errorMessage != null ? errorMessage : context.getString(R.string.something_went_wrong);
        // The alert is posted to the main thread because this handler runs on OkHttp's worker
        // thread.
        RequestQueueManager.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showAlert(context, finalErrorMessage);
            }
        });
    }

    /**
     * The OkHttp entry point forwards to the context-aware overload, which subclasses may replace,
     * then hides the dialog.
     */
    @Override
    public void onFailure(Request request, IOException e) {
        onFailure(mContext.get(), request, e);
        hideProgressDialog();
    }

    @Override
    public void onResponse(Response response) throws IOException {
        onSuccess(mContext.get(), response);
        hideProgressDialog();
    }
}
