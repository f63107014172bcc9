/*
 * Puts text on the system clipboard. Devices below Honeycomb use the legacy android.text
 * ClipboardManager, and newer devices use ClipData with the content ClipboardManager. The toast
 * overloads show a message first and then copy.
 */
package ch.tordevia.passsecurium.core.util;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import ch.tordevia.passsecurium.ui.activities.BaseActivity;

public class ClipboardUtil {

    public static void addTextToClipboard(Context ctx, String text) {
        // Both branches fetch the same CLIPBOARD_SERVICE and cast it to the class that exists on
        // that API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is empty; only the plain text is copied.
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    public static void copyToClipboardWithToast(Context ctx, int messageId, String text) {
        copyToClipboardWithToast(ctx, ctx.getString(messageId), text);
    }

    public static void copyToClipboardWithToast(Context ctx, String message, String text) {
        // ctx must be a BaseActivity. Any other Context throws ClassCastException before the toast
        // appears or the text is copied.
        BaseActivity activity = (BaseActivity) ctx;
        activity.showToast(message);
        addTextToClipboard(ctx, text);
    }
}
