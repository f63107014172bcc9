/*
 * Runs the app under Robolectric starting from MainActivity and follows the chain of activities it
 * asks to start, printing each screen's visible texts. start takes each next started Intent from
 * the application's shadow and builds that activity with the same intent. It stops when no intent
 * is pending or after ten hops. settle lets queued main-thread work run between steps. printTexts
 * walks the view tree depth-first and skips any hidden view together with all of its children.
 */
package ch.tordevia.passsecurium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.tordevia.passsecurium.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, the way Android does (README): the application from
 * the manifest, the launcher activity, then each activity the app asks to start; prints each screen.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        print(launcher);
        Intent intent;
        // The cap of ten hops ends the loop even if screens keep starting one another. The loop
        // stops earlier as soon as the shadow has no started intent left.
        for (int i = 0; i < 10 && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; i++) {
            // The class is loaded from the intent's component name. asSubclass throws a
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> started = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(started, intent).setup().get();
            settle();
            print(activity);
        }
    }

    /**
     * Fifty rounds of a 20 ms sleep followed by a main-looper idle. This gives other threads about
     * a second of real time to post work, and each idle runs whatever is queued on the main looper
     * by then.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped together with their subtree, so only what
        // the user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = null;
        // For a TextInputLayout its hint is printed, so labelled fields show up even when empty. A
        // plain TextView prints its text, or its hint when the text is empty.
        if (view instanceof TextInputLayout) {
            text = ((TextInputLayout) view).getHint();
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
        }
        if (text != null && text.length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
