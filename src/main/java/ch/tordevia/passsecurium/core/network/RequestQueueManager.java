/*
 * Sends the app's REST calls for folder trees, keys, folders, password complications, generated
 * passwords and salts through one shared OkHttp client, resolving each relative path against the
 * URL of the account currently selected in shared preferences. Each request method shows a
 * progress dialog on the calling activity (getFullFolderTree only when given a message), wraps its
 * follow-up in a SimpleCallback and hands it to executeRequest. OkHttp runs those callbacks off
 * the main thread, so database and preference writes happen there and caller actions are posted
 * back through executeInMainThread. The context passed in must be a BaseActivity, since it is cast
 * for dialogs and toasts.
 */
package ch.tordevia.passsecurium.core.network;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.GenerateOptions;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.Constants;
import ch.tordevia.passsecurium.core.util.JSONUtil;
import ch.tordevia.passsecurium.core.util.NetworkUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.BaseActivity;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RequestQueueManager {

    /**
     * The %s is filled with the UUID read from shared preferences.
     */
    private static final String GET_FULL_FOLDER_TREE_URL = "nodes?uuid=%s";
    /**
     * Takes the folder id first, then the UUID.
     */
    private static final String GET_FOLDER_CONTENT_URL = "node/%s?uuid=%s";
    /**
     * Used for both the PUT update and the DELETE of a folder, with the folder id in %s.
     */
    private static final String UPDATE_FOLDER_URL = "node/%s";
    /**
     * Used for both the PUT update and the DELETE of a key, with the key id in %s.
     */
    private static final String UPDATE_KEY_URL = "key/%s";
    private static final String CREATE_KEY_URL = "key";
    private static final String CREATE_FOLDER_URL = "node";
    private static final String GET_KEY_COMPLICATIONS_URL = "password/complication";
    private static final String GENERATE_KEY_URL = "password/generate";
    private static final String GENERATE_SALT_URL = "secret";

    private static final String AUTHORIZATION = "Authorization";
    /**
     * Every built request carries this header, with the stored authorization string placed after
     * "Basic ".
     */
    private static final String BASIC = "Basic %s";

    /**
     * Read timeout and connect timeout, both 10 seconds, are applied once, when the shared client
     * is first created.
     */
    private static final int SOCKET_TIMEOUT_SEC = 10;
    private static final int CONNECTION_TIMEOUT_SEC = 10;

    /**
     * Content type for every non-null json body given to executeRequest.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    private enum Method {GET, POST, PUT, DELETE}

    /**
     * Posts to the main looper instead of running inline, so even a call made on the main thread
     * runs the runnable later; the callbacks use this to reach UI code from OkHttp's worker
     * thread.
     */
    public static void executeInMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    /**
     * Created lazily by the first request made while connected and reused afterwards, so the
     * timeouts and the Stetho network interceptor are added only once.
     */
    private static OkHttpClient sOkHttpClient;

    /**
     * Passes -1 as the message, which the overload below treats as "show no progress dialog".
     */
    public static void getFullFolderTree(final Context context, final Runnable onSuccessAction, final int accountId) {
        getFullFolderTree(context, onSuccessAction, -1, accountId);
    }

    /**
     * Any message other than -1 is a string resource shown in the progress dialog. On failure the
     * overridden handler replaces the base alert and simply runs the action, so callers continue
     * the same way whether or not the sync worked.
     */
    public static void getFullFolderTree(final Context context, final Runnable onSuccessAction, int message, final int accountId) {
        if (message != -1) {
            ((BaseActivity) context).showProgressDialog(message);
        }
        // The request goes to the account selected now, so only its tree may be saved.
        final int selectedAccountId = SharedPreferencesUtil.getAccountId(context);
        Callback getFolderTreeCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                // The whole body is read once here, on OkHttp's worker thread, which is why the
                // database work can follow directly without leaving it.
                String json = response.body().string();
                List<IKeyItem> items = JSONUtil.getItemsFromJson(json, Constants.ROOT_FOLDER);
                try {
                    // Items are saved only while the account still exists and was the selected one
                    // when the request was sent. If saving throws, the updated time is not set.
                    // Database errors are only logged, and the action still runs.
                    Account account = DatabaseConnector.getInstance().getAccount(context, accountId);
                    if (account != null && accountId == selectedAccountId) {
                        DatabaseConnector.getInstance().saveIKeyItems(context, items, accountId);
                        account.setUpdated(System.currentTimeMillis());
                        DatabaseConnector.getInstance().updateAccount(context, account);
                    }
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
                // Runs after the database step whether it saved, skipped or failed.
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }

            @Override
            public void onFailure(Context context, Request request, IOException e) {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.GET, String.format(GET_FULL_FOLDER_TREE_URL, SharedPreferencesUtil.getUUID(context)), getFolderTreeCallback, null);
    }

    /**
     * Only the fact that a response arrived matters here; its body is never read.
     */
    public static void getFolderContent(final Context context, final String folderId, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.getting_folder_content);
        Callback getFolderContentCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.GET, String.format(GET_FOLDER_CONTENT_URL, folderId, SharedPreferencesUtil.getUUID(context)), getFolderContentCallback, null);
    }

    /**
     * This and the create/delete methods below keep the base onFailure, so an error hides the
     * dialog, runs the activity's server-error action and shows an alert, while onSuccessAction
     * runs only when a response arrives.
     */
    public static void updateKey(final Context context, Key key, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.updating_key_information);
        Callback updateKeyCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.PUT, String.format(UPDATE_KEY_URL, key.getId()), updateKeyCallback, JSONUtil.toJson(key));
    }

    /**
     * The response body is not read, so nothing from the server's reply reaches the caller.
     */
    public static void createKey(final Context context, Key key, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.creating_key);
        Callback createKeyCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.POST, CREATE_KEY_URL, createKeyCallback, JSONUtil.toJson(key));
    }

    /**
     * No JSON is passed, so executeRequest sends a DELETE without a body.
     */
    public static void deleteKey(final Context context, String keyId, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.deleting_key);
        Callback deleteKeyCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.DELETE, String.format(UPDATE_KEY_URL, keyId), deleteKeyCallback, null);
    }

    /**
     * The folder is serialized by JSONUtil and sent as the POST body to the bare node path.
     */
    public static void createFolder(final Context context, Folder folder, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.creating_folder);
        Callback createFolderCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.POST, CREATE_FOLDER_URL, createFolderCallback, JSONUtil.toJson(folder));
    }

    /**
     * The folder is sent as a PUT body to node/ followed by its own id.
     */
    public static void updateFolder(final Context context, Folder folder, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.updating_folder);
        Callback updateFolderCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.PUT, String.format(UPDATE_FOLDER_URL, folder.getId()), updateFolderCallback, JSONUtil.toJson(folder));
    }

    /**
     * No JSON is passed, so executeRequest sends a DELETE without a body.
     */
    public static void deleteFolder(final Context context, String folderId, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.deleting_folder);
        Callback deleteFolderCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.DELETE, String.format(UPDATE_FOLDER_URL, folderId), deleteFolderCallback, null);
    }

    /**
     * Defaults the dialog text to R.string.getting_complications.
     */
    public static void getComplications(final Context context, final Runnable onSuccessAction) {
        getComplications(context, onSuccessAction, R.string.getting_complications);
    }

    public static void getComplications(final Context context, final Runnable onSuccessAction, final int stringResourceId) {
        ((BaseActivity) context).showProgressDialog(stringResourceId);
        Callback getComplicationsCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                String json = response.body().string();
                Map<Integer, String> complications = JSONUtil.getComplicationsFromJson(json);
                // When the parser returns null, saving is skipped but the action still runs.
                if (complications != null) {
                    try {
                        DatabaseConnector.getInstance().saveComplications(context, complications.entrySet());
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }

            // Overriding this replaces the base alert: the dialog is still hidden by
            // SimpleCallback.onFailure(Request, IOException), and the action runs as though the
            // call had succeeded.
            @Override
            public void onFailure(Context context, Request request, IOException e) {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };

        executeRequest(context, Method.GET, GET_KEY_COMPLICATIONS_URL, getComplicationsCallback, null);
    }

    /**
     * Receives the generated password on the main thread.
     */
    public interface OnPasswordReceiveListener {
        void onPasswordReceive(String password);
    }

    public static void generateKey(final Context context, GenerateOptions options, final OnPasswordReceiveListener onPasswordReceiveListener) {
        ((BaseActivity) context).showProgressDialog(R.string.generating_key);
        Callback generateKeyCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                // With no listener the body is never read.
                if (onPasswordReceiveListener != null) {
                    // The raw body is read here on the worker thread, while getPasswordFromJson
                    // runs later on the main thread inside the posted runnable.
                    final String password = response.body().string();
                    executeInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onPasswordReceiveListener.onPasswordReceive(JSONUtil.getPasswordFromJson(password));
                        }
                    });
                }
            }
        };

        // The GenerateOptions become the JSON POST body.
        String json = JSONUtil.toJson(options);

        executeRequest(context, Method.POST, GENERATE_KEY_URL, generateKeyCallback, json);
    }

    /**
     * The returned salt is stored under the given account, while the request URL comes from
     * whichever account is selected in preferences at send time.
     */
    public static void getSalt(final Context context, final Account account, final Runnable onSuccessAction) {
        ((BaseActivity) context).showProgressDialog(R.string.logging_in);
        Callback getSaltCallback = new SimpleCallback(context) {
            @Override
            public void onSuccess(Context context, Response response) throws IOException {
                String json = response.body().string();
                String salt = JSONUtil.getSaltFromJson(json);
                SharedPreferencesUtil.putSaltForAccount(context, account, salt);
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }

            // On failure no salt is stored, yet onSuccessAction still runs, so the caller proceeds
            // either way.
            @Override
            public void onFailure(Context context, Request request, IOException e) {
                if (onSuccessAction != null) {
                    executeInMainThread(onSuccessAction);
                }
            }
        };
        executeRequest(context, Method.GET, GENERATE_SALT_URL, getSaltCallback, null);
    }

    /**
     * Builds and enqueues one request, or reports why it could not. Offline, it hides the dialog
     * and shows a toast without invoking the callback, so onSuccessAction never runs. A missing
     * selected account or an unparsable URL goes to callback.onFailure synchronously on the
     * calling thread.
     */
    @SafeVarargs
    private static void executeRequest(Context context, Method method, String url, Callback callback, String json, Pair<String, String>... params) {
        if (NetworkUtil.isConnected(context)) {
            if (sOkHttpClient == null) {
                sOkHttpClient = new OkHttpClient();
                sOkHttpClient.setConnectTimeout(CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS);
                sOkHttpClient.setReadTimeout(SOCKET_TIMEOUT_SEC, TimeUnit.SECONDS);
                sOkHttpClient.networkInterceptors().add(new StethoInterceptor());
            }
            RequestBody body = null;
            // A null json leaves body null, which decides the POST, PUT and DELETE branches below.
            if (json != null) {
                body = RequestBody.create(JSON, json);
            }
            Request.Builder requestBuilder = new Request.Builder();
            // The base URL comes from the account selected now, not from any account a caller
            // passes in.
            Account account = DatabaseConnector.getInstance().getAccount(context, SharedPreferencesUtil.getAccountId(context));
            if (account != null) {
                String startUrl = account.getUrl();
                // Plain concatenation: a base ending in "/api/" plus "key/7" yields "/api/key/7",
                // so the stored URL must carry its trailing slash for the path to join;
                // HttpUrl.parse returns null for text that is not an http or https URL.
                HttpUrl httpUrl = HttpUrl.parse(startUrl + url);
                if (httpUrl != null) {
                    HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
                    switch (method) {
                        case POST:
                            // A JSON body takes precedence; form fields from params are used only
                            // when there is no body.
                            if (body != null) {
                                requestBuilder.post(body);
                            } else if (params.length > 0) {
                                FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
                                for (Pair<String, String> param : params) {
                                    formBodyBuilder.add(param.first, param.second);
                                }
                                requestBuilder.post(formBodyBuilder.build());
                            }
                            break;
                        case GET:
                            // Params become query parameters added to the already formatted path,
                            // so a "?uuid=" part written in the path stays in place.
                            if (params.length > 0) {
                                for (Pair<String, String> param : params) {
                                    httpUrlBuilder.addQueryParameter(param.first, param.second);
                                }
                            }
                            break;
                        case PUT:
                            if (body != null) {
                                requestBuilder.put(body);
                            }
                            break;
                        case DELETE:
                            if (body != null) {
                                requestBuilder.delete(body);
                            } else {
                                // With no body OkHttp sends an empty DELETE.
                                requestBuilder.delete();
                            }
                    }
                    requestBuilder.url(httpUrlBuilder.build());
                    requestBuilder.addHeader(AUTHORIZATION, String.format(BASIC, SharedPreferencesUtil.getAuthotizationString(context)));
                    // enqueue returns at once; the callback runs later on an OkHttp worker thread.
                    sOkHttpClient.newCall(requestBuilder.build()).enqueue(callback);
                } else {
                    // Null request and exception reach SimpleCallback.onFailure(Request,
                    // IOException), which with the base handler shows the generic "something went
                    // wrong" alert if the activity is still alive.
                    callback.onFailure(null, null);
                    ((BaseActivity) context).hideProgressDialog();
                }
            } else {
                // With the base handler this exception has no cause, so the alert falls back to
                // the generic message; the callback hides the dialog afterwards.
                callback.onFailure(null, new IOException("Failed to get current account from database"));
            }
        } else {
            ((BaseActivity) context).hideProgressDialog();
            ((BaseActivity) context).showToast(R.string.there_is_no_internet_connectivity);
        }
    }

}
