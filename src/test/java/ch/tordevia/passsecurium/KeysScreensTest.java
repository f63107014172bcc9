/*
 * Drives the main key list, the key details screen, the row menus, the add button, both edit forms
 * and the ad banner through Robolectric. Each test starts from the folder tree that
 * TestSupport.saveTree writes before it. Tests build MainActivity with main(), move through the
 * tree by clicking RecyclerView rows, and check titles, clipboard text, toasts, alert messages and
 * the intents the screens start. The helpers share the Application field to read started
 * activities and the clipboard. Most of them idle the main looper after a click so that posted
 * work has run before anything is asserted.
 */
package ch.tordevia.passsecurium;

import static ch.tordevia.passsecurium.TestSupport.click;
import static ch.tordevia.passsecurium.TestSupport.main;
import static ch.tordevia.passsecurium.TestSupport.row;
import static ch.tordevia.passsecurium.TestSupport.saveAccount;
import static ch.tordevia.passsecurium.TestSupport.saveKey;
import static ch.tordevia.passsecurium.TestSupport.saveTree;
import static ch.tordevia.passsecurium.TestSupport.titles;
import static ch.tordevia.passsecurium.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.ui.activities.CreateEditFolderActivity;
import ch.tordevia.passsecurium.ui.activities.CreateEditPasswordActivity;
import ch.tordevia.passsecurium.ui.activities.KeyDetailsActivity;
import ch.tordevia.passsecurium.ui.activities.MainActivity;
import ch.tordevia.passsecurium.ui.fragments.KeyDetailsFragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 6 to 12, 14 (the toolbar's edit) and 17, on a tree the app saved. */
@RunWith(RobolectricTestRunner.class)
public class KeysScreensTest {

    /**
     * Its shadow records every started activity in a queue, which nextStarted reads, and it gives
     * the clipboard service read by clipboard().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test sees the same folders and keys whatever an earlier test
     * changed.
     */
    @Before
    public void saveTheTree() throws Exception {
        saveTree();
    }

    private static RecyclerView list(Activity main) {
        return (RecyclerView) main.findViewById(R.id.listOfKeysListView);
    }

    /**
     * Idling after the click lets the adapter's folder change, or the fragment transaction on a
     * tablet, finish before titles or fragments are read.
     */
    private static void open(Activity main, int position) {
        row(list(main), position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SearchView search(Activity main) {
        // Idles first so the toolbar menu has been inflated before the search item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
    }

    /**
     * Presses the row's overflow button, which shows an AlertDialog list, and then picks the item
     * at option, passing it as both position and id.
     */
    private static void rowMenu(Activity main, int position, int option) {
        row(list(main), position).findViewById(R.id.listOfKeysListItemExpandableButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes one intent off the queue, so tests must take started activities in the order
     * they were started.
     */
    private Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads the message TextView of the most recent dialog, so a stale dialog can satisfy a check
     * unless ShadowDialog is reset first.
     */
    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void browseFoldersFirstOpenAFolderShowEmptyOnesAndGoBack() {
        MainActivity main = main();
        // Folders come before keys: "archive" and "Work" are folders and "Bank" is a key, as the
        // row menus below show.
        assertEquals(asList("archive", "Work", "Bank"), titles(main));
        open(main, 1);
        assertEquals("Work", main.getTitle().toString());
        assertEquals("Medium", ((AppCompatActivity) main).getSupportActionBar().getSubtitle());
        assertEquals(asList("Servers", "wiki"), titles(main));
        open(main, 0);
        assertEquals(asList("Mail server"), titles(main));
        // Back goes up one folder level at a time, from Servers to Work and then to the root.
        main.onBackPressed();
        assertEquals("Work", main.getTitle().toString());
        main.onBackPressed();
        assertEquals(app.getString(R.string.folders), main.getTitle().toString());
        // The root shows the generic folders title and no subtitle.
        assertNull(main.getSupportActionBar().getSubtitle());
        assertEquals(asList("archive", "Work", "Bank"), titles(main));

        // "archive" has no children, so opening it shows the empty-folder toast and an empty list.
        open(main, 0);
        assertEquals(app.getString(R.string.folder_is_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(main).isEmpty());
    }

    @Test
    public void searchFiltersTheWholeTreeFoldersFirst() {
        MainActivity main = main();
        SearchView search = search(main);
        // "SER" matches "Servers" and "Mail server" without regard to case, at two different
        // depths, with the folder listed first. waitFor polls because the filtered list is not in
        // place right after setQuery.
        search.setQuery("SER", false);
        waitFor("the search", () -> titles(main).size() == 2);
        assertEquals(asList("Servers", "Mail server"), titles(main));
        // Clearing the query brings back the three root entries.
        search.setQuery("", false);
        waitFor("the whole list", () -> titles(main).size() == 3);
    }

    @Test
    public void searchAfterGoingBackStillFindsNestedItems() {
        MainActivity main = main();
        // Going into Work and back must not narrow the search to one level; nested matches are
        // still expected.
        open(main, 1);
        main.onBackPressed();
        SearchView search = search(main);
        search.setQuery("SER", false);
        waitFor("the search", () -> titles(main).size() == 2);
    }

    @Test
    public void keyDetailsShowCopyOpenTheUrlToggleThePasswordAndEdit() throws Exception {
        MainActivity main = main();
        // Work, then Servers, then Mail server; on a phone, opening a key starts
        // KeyDetailsActivity instead of changing the list.
        open(main, 1);
        open(main, 0);
        open(main, 0);
        Intent details = nextStarted(KeyDetailsActivity.class);
        // The details screen is built from the captured intent, so it receives the same extras the
        // list sent.
        ActivityController<KeyDetailsActivity> controller = Robolectric.buildActivity(KeyDetailsActivity.class, details).setup();
        KeyDetailsActivity screen = controller.get();
        assertEquals("Mail server", screen.getTitle().toString());
        TextView password = (TextView) screen.findViewById(R.id.keyDetailsScreenPasswordValue);
        assertEquals("m4il-S3rv3r", password.getText().toString());
        assertEquals("postmaster@mail.example", ((TextView) screen.findViewById(R.id.keyDetailsScreenEmailValue)).getText().toString());
        assertEquals("IMAP and SMTP", ((TextView) screen.findViewById(R.id.keyDetailsScreenDescriptionValue)).getText().toString());

        // Each copy button puts one field on the clipboard, and the login and email buttons also
        // show their own toast.
        screen.findViewById(R.id.keyDetailsScreenCopyLoginButton).performClick();
        assertEquals("postmaster", clipboard());
        assertEquals(app.getString(R.string.login_was_copied), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.keyDetailsScreenCopyPassButton).performClick();
        assertEquals("m4il-S3rv3r", clipboard());
        screen.findViewById(R.id.keyDetailsScreenCopyEmailButton).performClick();
        assertEquals("postmaster@mail.example", clipboard());
        assertEquals(app.getString(R.string.email_was_copied), ShadowToast.getTextOfLatestToast());
        // The URL button starts an ACTION_VIEW intent for the key's address instead of copying it.
        screen.findViewById(R.id.keyDetailsScreenCopyUrlButton).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://mail.example", browser.getDataString());

        // The eye button switches between the visible and hidden password input types, so two
        // clicks return to hidden.
        screen.findViewById(R.id.keyDetailsScreenEyeButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        screen.findViewById(R.id.keyDetailsScreenEyeButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // Edit opens the password form in edit mode with the shown key's id.
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        Intent edit = nextStarted(CreateEditPasswordActivity.class);
        assertTrue(edit.getBooleanExtra("is_edit", false));
        assertEquals("k-mail", edit.getStringExtra("key_id"));

        // Clearing the description in the database and then pausing and resuming must show an
        // empty value, so the screen reloads the key on resume.
        Key mail = DatabaseConnector.getInstance().getKey(app, "k-mail");
        mail.setDescription("");
        DatabaseConnector.getInstance().saveKey(app, mail);
        controller.pause().resume();
        assertEquals("", ((TextView) screen.findViewById(R.id.keyDetailsScreenDescriptionValue)).getText().toString());
    }

    /**
     * These qualifiers give a large landscape screen, where the list and details share
     * MainActivity.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletInLandscapeTheDetailsOpenBesideTheList() {
        MainActivity main = main();
        open(main, 2);
        // No activity is started; the details appear in the fragment container beside the list
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        KeyDetailsFragment details = (KeyDetailsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.listOfKeysDetailsFragmentContainer);
        assertEquals("S3cr3t-Bank", ((TextView) details.getView().findViewById(R.id.keyDetailsScreenPasswordValue)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheKeyAtTheSameRowOfAnotherFolderReplacesTheDetails() throws Exception {
        // Adding VPN under Work puts wiki third in Work, after the Servers folder and VPN. Both
        // key clicks therefore hit position 2, yet the fragment must switch from the Bank key to
        // wiki.
        saveKey("k-vpn", "VPN", "f-work");
        MainActivity main = main();
        open(main, 2);
        open(main, 1);
        open(main, 2);
        KeyDetailsFragment details = (KeyDetailsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.listOfKeysDetailsFragmentContainer);
        assertEquals("w1ki-Pass", ((TextView) details.getView().findViewById(R.id.keyDetailsScreenPasswordValue)).getText().toString());
    }

    @Test
    public void rowMenusCopyEditAndRefuseToDeleteInLite() {
        MainActivity main = main();
        // Row 2 is the Bank key. Its menu offers copy login (0), copy password (1), edit (2) and
        // delete (3), and delete is refused in the lite build.
        rowMenu(main, 2, 0);
        assertEquals("alice", clipboard());
        rowMenu(main, 2, 1);
        assertEquals("S3cr3t-Bank", clipboard());
        assertEquals(app.getString(R.string.password_was_copied), ShadowToast.getTextOfLatestToast());
        rowMenu(main, 2, 2);
        assertEquals("k-bank", nextStarted(CreateEditPasswordActivity.class).getStringExtra("key_id"));
        rowMenu(main, 2, 3);
        assertEquals(app.getString(R.string.lite_version_alert), alertMessage());

        // Row 1 is the Work folder. Its menu offers edit (0) and delete (1), and delete is also
        // refused.
        rowMenu(main, 1, 0);
        Intent edit = nextStarted(CreateEditFolderActivity.class);
        assertEquals("f-work", edit.getStringExtra("folder_id"));
        assertTrue(edit.getBooleanExtra("is_edit", false));
        // Cleared so the next alertMessage can only pass on the alert this deletion shows, not on
        // the one the key deletion showed.
        ShadowDialog.reset();
        rowMenu(main, 1, 1);
        assertEquals(app.getString(R.string.lite_version_alert), alertMessage());
        // The refused deletions leave all three root entries in place.
        assertEquals(3, titles(main).size());
    }

    @Test
    public void addAsksFolderOrKeyInAWritableFolderOnlyAndToolbarEditOpensTheLastKey() {
        MainActivity main = main();
        // The root and the archive folder both refuse the add button with a permissions alert.
        click(main, R.id.fab);
        assertEquals(app.getString(R.string.you_dont_have_enough_permissions), alertMessage());
        open(main, 0);
        // Reset so the second check cannot pass on the first alert.
        ShadowDialog.reset();
        click(main, R.id.fab);
        assertEquals(app.getString(R.string.you_dont_have_enough_permissions), alertMessage());

        main.onBackPressed();
        open(main, 1);
        // In the writable Work folder the add button asks for a folder (0) or a key (1).
        click(main, R.id.fab);
        ListView choice = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        choice.performItemClick(null, 1, 1);
        Intent create = nextStarted(CreateEditPasswordActivity.class);
        assertEquals("f-work", create.getStringExtra("parent_folder_id"));
        // The default is true, so this passes only if the extra was set to false.
        assertFalse(create.getBooleanExtra("is_edit", true));
        click(main, R.id.fab);
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
        assertEquals("f-work", nextStarted(CreateEditFolderActivity.class).getStringExtra("parent_folder_id"));

        // Row 1 of Work is the wiki key; its details activity is taken off the queue so the
        // toolbar edit's intent comes next and names that last opened key.
        open(main, 1);
        nextStarted(KeyDetailsActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        assertEquals("k-wiki", nextStarted(CreateEditPasswordActivity.class).getStringExtra("key_id"));
    }

    @Test
    public void passwordFormFillsInEditModeTogglesThePasswordRefusesToSaveInLiteAndCancels() {
        // Opens the form directly in edit mode for the Bank key, without going through the list.
        Intent intent = new Intent(app, CreateEditPasswordActivity.class).putExtra("is_edit", true).putExtra("key_id", "k-bank");
        CreateEditPasswordActivity screen = Robolectric.buildActivity(CreateEditPasswordActivity.class, intent).setup().get();
        assertEquals("Bank", ((EditText) screen.findViewById(R.id.createNewPasswordTitle)).getText().toString());
        assertEquals("alice", ((EditText) screen.findViewById(R.id.createNewPasswordUsername)).getText().toString());
        EditText password = (EditText) screen.findViewById(R.id.createNewPasswordPassword);
        assertEquals("S3cr3t-Bank", password.getText().toString());
        assertEquals("bank.example", ((EditText) screen.findViewById(R.id.createNewPasswordUrl)).getText().toString());
        // The show layout toggles the password input type the same way the details eye button
        // does.
        screen.findViewById(R.id.createNewPasswordPasswordShowLayout).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        screen.findViewById(R.id.createNewPasswordPasswordShowLayout).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // In lite, save shows an alert and leaves the form open; only cancel finishes it.
        screen.findViewById(R.id.createNewPasswordSaveButton).performClick();
        assertEquals(app.getString(R.string.lite_version_alert), alertMessage());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.createNewPasswordCancelButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void folderFormListsEachComplicationOnceShowsTheTitleRefusesToSaveInLiteAndCancels() throws Exception {
        StandInServer server = StandInServer.start(0, "demo", "demo", StandInServer.DEFAULT_DATA);
        try {
            // Registers account 1 against the server so the folder form loads complications from
            // it.
            saveAccount(1, "Demo", "demo", "demo", server.getUrl());
            Intent intent = new Intent(app, CreateEditFolderActivity.class).putExtra("is_edit", true).putExtra("folder_id", "f-work");
            CreateEditFolderActivity screen = Robolectric.buildActivity(CreateEditFolderActivity.class, intent).setup().get();
            ListView complications = (ListView) screen.findViewById(R.id.createFolderListView);
            // The count is 3 before loading and again after the progress dialog closes, so the
            // server's complications do not add duplicates to the list.
            assertEquals(3, complications.getAdapter().getCount());
            waitFor("the server's complications", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(3, complications.getAdapter().getCount());
            assertEquals("Work", ((EditText) screen.findViewById(R.id.createFolderTitle)).getText().toString());

            screen.findViewById(R.id.createFolderSaveButton).performClick();
            assertEquals(app.getString(R.string.lite_version_alert), alertMessage());
            screen.findViewById(R.id.createFolderCancelButton).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void liteShowsOneBannerSizedByTheScreen() {
        // Parallel arrays: the screen size at index i must give the banner size at index i.
        AdSize[] sizes = {AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD};
        String[] screens = {"normal", "large", "xlarge"};
        for (int i = 0; i < sizes.length; i++) {
            // The qualifiers apply to activities built afterwards, so each pass builds a fresh
            // MainActivity.
            RuntimeEnvironment.setQualifiers(screens[i]);
            ViewGroup container = (ViewGroup) main().findViewById(R.id.adViewContainer);
            // Exactly one child means a single banner is added, not one per layout pass.
            assertEquals(1, container.getChildCount());
            AdView banner = (AdView) container.getChildAt(0);
            assertEquals(sizes[i], banner.getAdSize());
            assertEquals(app.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
        }
    }
}
