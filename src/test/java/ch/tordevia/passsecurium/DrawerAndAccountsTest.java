/*
 * Drives the account editor, the account list and the main screen's navigation drawer as a user
 * would. Drawer rows are reached by their text: clickInDrawer opens the drawer, finds the TextView
 * with that exact text and climbs to the nearest ancestor with a click listener. It idles the main
 * looper before and after, so dialogs and started activities appear. The application's shadow
 * hands each started intent out once, so tests clear the queue before the clicks they check. One
 * test sets the reprint.hardware property to offer a fingerprint reader, and it is cleared after
 * every test.
 */
package ch.tordevia.passsecurium;

import static ch.tordevia.passsecurium.TestSupport.field;
import static ch.tordevia.passsecurium.TestSupport.main;
import static ch.tordevia.passsecurium.TestSupport.navigationDrawer;
import static ch.tordevia.passsecurium.TestSupport.saveAccount;
import static ch.tordevia.passsecurium.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.AccountsListActivity;
import ch.tordevia.passsecurium.ui.activities.ChangeMasterPasswordActivity;
import ch.tordevia.passsecurium.ui.activities.CreateEditAccountActivity;
import ch.tordevia.passsecurium.ui.activities.LockActivity;
import ch.tordevia.passsecurium.ui.activities.MainActivity;
import ch.tordevia.passsecurium.ui.components.NavigationDrawer;

import com.amulyakhare.textdrawable.TextDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 and 14: the accounts screens and the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndAccountsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseConnector db = DatabaseConnector.getInstance();

    /**
     * Clearing the property after each test means fingerprintItemOnlyWithAReader sees no reader,
     * whatever test ran before it.
     */
    @After
    public void removeFingerprintReader() {
        System.clearProperty("reprint.hardware");
    }

    /** Opens the drawer and clicks the row that shows the text, as a finger would. */
    private static void clickInDrawer(Drawer drawer, String text) {
        drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        View view = find(drawer.getDrawerLayout(), text);
        // The matching TextView usually sits inside the clickable row, so the search climbs
        // parents until one has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, in child order, and on the whole text, so the first exact match wins. It
     * returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no activity was started since the last read.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void accountScreenRequiresEachFieldEditsAndDeletesAfterConfirmation() {
        CreateEditAccountActivity add = Robolectric.buildActivity(CreateEditAccountActivity.class).setup().get();
        // An empty form is refused and the title field shows the required-field error.
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertEquals(app.getString(R.string.error_field_required),
                ((TextInputLayout) add.findViewById(R.id.titleLinearLayout)).getError());
        // Title, username and password are filled but the URL is still empty. The URL field gets
        // the error and the screen stays open until the URL is typed.
        type(add, R.id.titleLinearLayout, "Bob");
        type(add, R.id.usernameLinearLayout, "bob");
        type(add, R.id.passwordLinearLayout, "b0b");
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertEquals(app.getString(R.string.error_field_required),
                ((TextInputLayout) add.findViewById(R.id.urlLinearLayout)).getError());
        assertFalse(add.isFinishing());
        type(add, R.id.urlLinearLayout, "https://vault.example/");
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertTrue(add.isFinishing());
        // The new account follows the demo account, so it gets id 2, and its username and URL host
        // are joined.
        assertEquals("bob@vault.example", db.getAccount(app, 2).getUsernameWithHost());

        // The account_id extra opens the screen in edit mode, with the fields filled from the
        // stored account, the password shown in plain text.
        Intent edit = new Intent(app, CreateEditAccountActivity.class).putExtra("account_id", 2);
        CreateEditAccountActivity screen = Robolectric.buildActivity(CreateEditAccountActivity.class, edit).setup().get();
        assertEquals("b0b", ((TextInputLayout) screen.findViewById(R.id.passwordLinearLayout)).getEditText().getText().toString());
        type(screen, R.id.titleLinearLayout, "Bob at work");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals("Bob at work", db.getAccount(app, 2).getTitle());

        // A new screen is built because saving finished the previous one.
        screen = Robolectric.buildActivity(CreateEditAccountActivity.class, edit).setup().get();
        // Delete first asks for confirmation. The negative button keeps the account, and the
        // positive button deletes it and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(db.getAccount(app, 2));
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db.getAccount(app, 2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerHeaderListsTheAccountsAndManageAccountsOpensTheirList() throws Exception {
        // Adds a second account before the main screen is built, so the drawer header lists both
        // accounts.
        saveAccount(-1, "Bob Work", "bob", "b0b", "https://vault.example/");
        MainActivity main = main();
        AccountHeader header = (AccountHeader) field(navigationDrawer(main), NavigationDrawer.class, "header");
        // With two accounts stored, the header holds four profiles. The active one is account 1,
        // whose username@host appears as the profile email.
        assertEquals(4, header.getProfiles().size());
        assertEquals(db.getAccount(app, 1).getUsernameWithHost(), header.getActiveProfile().getEmail().toString());
        Drawer drawer = (Drawer) field(navigationDrawer(main), NavigationDrawer.class, "drawer");
        // Drops intents started while the main screen was set up, so nextStarted sees only what
        // the click starts.
        shadowOf(app).clearNextStartedActivities();
        // Switches the drawer to the account selection list, where the add-account and
        // manage-accounts rows are shown. It is toggled again before the second click.
        header.toggleSelectionList(main);
        clickInDrawer(drawer, app.getString(R.string.add_account));
        assertEquals(CreateEditAccountActivity.class.getName(), nextStarted());
        header.toggleSelectionList(main);
        clickInDrawer(drawer, app.getString(R.string.manage_accounts));
        Intent manage = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountsListActivity.class.getName(), manage.getComponent().getClassName());

        // The controller is kept so that the list can later be paused and resumed.
        ActivityController<AccountsListActivity> controller = Robolectric.buildActivity(AccountsListActivity.class, manage).setup();
        Activity list = controller.get();
        RecyclerView accounts = (RecyclerView) list.findViewById(R.id.accountsRecyclerView);
        assertEquals(2, accounts.getAdapter().getItemCount());
        // Position 1 is Bob, because the demo account is listed first.
        View bob = accounts.getLayoutManager().findViewByPosition(1);
        assertEquals("Bob Work", ((TextView) bob.findViewById(R.id.accountTitle)).getText().toString());
        assertEquals("bob@vault.example", ((TextView) bob.findViewById(R.id.accountUrl)).getText().toString());
        assertTrue(((ImageView) bob.findViewById(R.id.accountPhoto)).getDrawable() instanceof TextDrawable);
        // Tapping a row opens the editor with that account's id as the account_id extra.
        bob.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateEditAccountActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("account_id", -1));

        // After the delete, a pause and resume makes onResume reload the adapter, so the count
        // drops from 2 to 1.
        db.deleteAccount(app, 2);
        controller.pause().resume();
        assertEquals(1, accounts.getAdapter().getItemCount());
    }

    @Test
    public void drawerItemsAndToolbarLogout() throws Exception {
        // Offers a fingerprint reader so that the drawer shows the fingerprint item clicked below.
        System.setProperty("reprint.hardware", "true");
        Account account = db.getAccount(app, 1);
        // A fixed updated time. The last-update row's description must equal the account's
        // getTimestampString.
        account.setUpdated(1700000000000L);
        db.updateAccount(app, account);
        MainActivity main = main();
        Drawer drawer = (Drawer) field(navigationDrawer(main), NavigationDrawer.class, "drawer");
        assertEquals(account.getTimestampString(),
                ((PrimaryDrawerItem) drawer.getDrawerItem(NavigationDrawer.LAST_UPDATE)).getDescription().getText());
        // The version row shows the build's version name and code in this form.
        assertEquals("1.0.7 (18)", ((PrimaryDrawerItem) drawer.getDrawerItem(NavigationDrawer.VERSION)).getDescription().getText());
        shadowOf(app).clearNextStartedActivities();

        clickInDrawer(drawer, app.getString(R.string.auto_logout_interval));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        assertEquals(600000, SharedPreferencesUtil.getLogoutInteraval(app));
        assertEquals("10 minutes",
                ((PrimaryDrawerItem) drawer.getDrawerItem(NavigationDrawer.SECURITY_LOGOUT_INTERVAL)).getDescription().getText());

        clickInDrawer(drawer, app.getString(R.string.change_master_password));
        assertEquals(ChangeMasterPasswordActivity.class.getName(), nextStarted());
        clickInDrawer(drawer, app.getString(R.string.privacy_policy));
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), policy.getDataString());

        // The positive answer in the fingerprint dialog stores true for useFingerprint.
        clickInDrawer(drawer, app.getString(R.string.use_fingerprint));
        AlertDialog fingerprint = (AlertDialog) ShadowDialog.getLatestDialog();
        fingerprint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesUtil.isUseFingerprint(app));
        // The about dialog's message is the about text with the build's version name filled in.
        clickInDrawer(drawer, app.getString(R.string.about));
        assertEquals(app.getString(R.string.about_text, BuildConfig.VERSION_NAME),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The toolbar's logout item starts LockActivity.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertEquals(LockActivity.class.getName(), nextStarted());
    }

    @Test
    public void fingerprintItemOnlyWithAReader() throws Exception {
        Drawer drawer = (Drawer) field(navigationDrawer(main()), NavigationDrawer.class, "drawer");
        assertNull(drawer.getDrawerItem(NavigationDrawer.SECURITY_FINGERPRINT));
    }
}
