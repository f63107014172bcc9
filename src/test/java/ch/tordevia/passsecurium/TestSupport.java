package ch.tordevia.passsecurium;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.JSONUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.CreateEditAccountActivity;
import ch.tordevia.passsecurium.ui.activities.MainActivity;
import ch.tordevia.passsecurium.ui.adapters.FoldersAdapter;
import ch.tordevia.passsecurium.ui.components.NavigationDrawer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Helpers shared by the tests: waiting for the app's network work, and typing into its screens. */
final class TestSupport {

    private TestSupport() {
    }

    /** Lets the main looper run (OkHttp answers are posted to it) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks a view and lets the main looper run (ButterKnife takes one click per frame). */
    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int textInputLayoutId, String text) {
        ((TextInputLayout) activity.findViewById(textInputLayoutId)).getEditText().setText(text);
    }

    /** Saves an account through the app's account screen: a new one when accountId is -1. */
    static void saveAccount(int accountId, String title, String user, String password, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateEditAccountActivity.class);
        if (accountId != -1) {
            intent.putExtra("account_id", accountId);
        }
        Activity screen = Robolectric.buildActivity(CreateEditAccountActivity.class, intent).setup().get();
        type(screen, R.id.titleLinearLayout, title);
        type(screen, R.id.usernameLinearLayout, user);
        type(screen, R.id.passwordLinearLayout, password);
        type(screen, R.id.urlLinearLayout, url);
        shadowOf(screen).clickMenuItem(R.id.action_done);
    }

    /** The main screen, opened without the login that follows an unlock; started activities cleared. */
    static MainActivity main() {
        SharedPreferencesUtil.putJustReturnedFromLockScreen(false, RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Saves one key of account 1 into the app's database. */
    static void saveKey(String id, String title, String parentFolderId) throws Exception {
        Key key = new Key();
        key.setId(id);
        key.setTitle(title);
        key.setAccountID(1);
        key.setParentFolderId(parentFolderId);
        DatabaseConnector.getInstance().saveKey(RuntimeEnvironment.getApplication(), key);
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static NavigationDrawer navigationDrawer(MainActivity main) throws Exception {
        return (NavigationDrawer) field(main, MainActivity.class, "mNavigationDrawer");
    }

    /** Saves the server stand-in's data file into the app's database, as a sync would, for account 1. */
    static void saveTree() throws Exception {
        JsonObject tree = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.DEFAULT_DATA), StandardCharsets.UTF_8)).getAsJsonObject();
        DatabaseConnector.getInstance().saveIKeyItems(RuntimeEnvironment.getApplication(),
                JSONUtil.getItemsFromJson(tree.get("nodes").toString(), "root"), 1);
        DatabaseConnector.getInstance().saveComplications(RuntimeEnvironment.getApplication(),
                JSONUtil.getComplicationsFromJson(tree.get("complications").toString()).entrySet());
    }

    /** The row view at this position of a list, laid out first. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The titles the main screen's list shows, in order. */
    static List<String> titles(Activity main) {
        FoldersAdapter adapter = (FoldersAdapter) ((RecyclerView) main.findViewById(R.id.listOfKeysListView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }
}
