/*
 * Wraps AlertDialog.Builder for the app's alerts and choice dialogs. Each method builds and shows
 * its dialog right away and returns without waiting for the user. Answers come back only through
 * callbacks. showFingerprintDialog writes the yes or no choice to SharedPreferencesUtil before it
 * runs the given action, and showListItemsDialog passes the tapped row's index to an
 * OnDialogSelectorListener. Messages come from string resources or from SharedPreferencesUtil, and
 * the about text gets the build's version name.
 */
package ch.tordevia.passsecurium.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ch.tordevia.passsecurium.BuildConfig;
import ch.tordevia.passsecurium.R;

/**
 * The alerts and choice dialogs of the app.
 */
public class DialogUtil {

    /**
     * Callback for showListItemsDialog, which passes the zero-based position of the tapped row in
     * the items array.
     */
    public interface OnDialogSelectorListener {
        void onSelectedOption(int selectedIndex);
    }

    /**
     * The OK button has a null listener, so tapping it only dismisses the dialog.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Turns the resource id into text with the given context, then shows it like any other
     * message.
     */
    public static void showAlert(Context context, int messageId) {
        showAlert(context, context.getString(messageId));
    }

    public static void showLiteVersioAlert(Context context) {
        showAlert(context, R.string.lite_version_alert);
    }

    /**
     * Shows the hint stored with the master password.
     */
    public static void showHintDialog(Activity activity) {
        // The hint is read once, when the dialog is built, so a hint changed while the dialog is
        // open is not shown.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hint)
                .setMessage(SharedPreferencesUtil.getHint(activity))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks whether to unlock with a fingerprint and stores the answer; then runs the action, if any.
     */
    public static void showFingerprintDialog(final Context context, final Runnable action) {
        // Both buttons share this listener. A positive tap stores true and a negative tap stores
        // false. The preference is written before the action runs, so the action already sees the
        // new value.
        DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesUtil.putUseFingerprint(which == DialogInterface.BUTTON_POSITIVE, context);
                if (action != null) {
                    action.run();
                }
            }
        };
        // setCancelable(false) blocks the back key and outside taps, so the dialog only closes
        // through yes or no, and the action runs only after an answer is stored.
        new AlertDialog.Builder(context)
                .setTitle(R.string.use_fingerprint)
                .setMessage(R.string.use_fingerprint_question)
                .setPositiveButton(android.R.string.yes, onAnswer)
                .setNegativeButton(android.R.string.no, onAnswer)
                .setCancelable(false)
                .show();
    }

    public static void showAboutDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.about)
                .setMessage(context.getString(R.string.about_text, BuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The dialog stays cancelable. Cancelling it calls no listener. The listener is called without
     * a null check, so it must not be null.
     */
    public static void showListItemsDialog(Context context, String[] items, final OnDialogSelectorListener listener) {
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelectedOption(which);
                    }
                })
                .show();
    }
}
