/*
 * Each test starts a StandInServer on a free loopback port that accepts one user, saves an account
 * with its URL through the app's account screen, and then drives the app's screens or calls
 * RequestQueueManager directly. Answers arrive asynchronously on the main looper, so every check
 * after a request polls with waitFor, which idles that looper until the condition holds or ten
 * seconds pass. The server field is shared between startServer and the @After method. Tests that
 * stop the server early set it to null so it is not stopped twice. The asserted titles come from
 * the tree file in DEFAULT_DATA, whose root holds archive, Work and Bank.
 */
package ch.tordevia.passsecurium;

import static ch.tordevia.passsecurium.TestSupport.click;
import static ch.tordevia.passsecurium.TestSupport.field;
import static ch.tordevia.passsecurium.TestSupport.main;
import static ch.tordevia.passsecurium.TestSupport.navigationDrawer;
import static ch.tordevia.passsecurium.TestSupport.saveAccount;
import static ch.tordevia.passsecurium.TestSupport.saveKey;
import static ch.tordevia.passsecurium.TestSupport.titles;
import static ch.tordevia.passsecurium.TestSupport.type;
import static ch.tordevia.passsecurium.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.network.RequestQueueManager;
import ch.tordevia.passsecurium.core.network.SimpleCallback;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.CreateEditFolderActivity;
import ch.tordevia.passsecurium.ui.activities.CreateEditPasswordActivity;
import ch.tordevia.passsecurium.ui.activities.LockActivity;
import ch.tordevia.passsecurium.ui.activities.MainActivity;
import ch.tordevia.passsecurium.ui.activities.SetupActivity;
import ch.tordevia.passsecurium.ui.components.NavigationDrawer;
import ch.tordevia.passsecurium.ui.fragments.ListOfKeysFragment;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Jobs 5, 11 and 12 (their server parts), 13 (switching), 14 (last update) and 19, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Robolectric's application, used as the context for the database reads in the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseConnector db = DatabaseConnector.getInstance();
    /**
     * Set by startServer and read by stopServer; null when a test never started a server or has
     * already stopped it.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private String startServer(String user, String password) throws Exception {
        server = StandInServer.start(0, user, password, StandInServer.DEFAULT_DATA);
        return server.getUrl();
    }

    @Test
    public void unlockLogsInSyncsTheTreeAndSwipeSyncsAgain() throws Exception {
        // The master password is set up and then typed on the lock screen, so MainActivity below
        // opens in the state that follows an unlock and logs in by itself.
        saveAccount(1, "Demo", "demo", "demo", startServer("demo", "demo"));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        type(setup, R.id.masterPassword, "12345");
        type(setup, R.id.confirm, "12345");
        type(setup, R.id.hint, "digits");
        click(setup, R.id.next);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(lock, R.id.masterPassword, "12345");
        click(lock, R.id.next);
        // The lock screen finishing is the sign that the master password "12345" was accepted.
        assertTrue(lock.isFinishing());

        // Taken before MainActivity starts its login, so the account's updated time can be checked
        // to be no earlier than this.
        long before = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three root items of the server's tree reach the list only after the login and sync
        // answers have been handled on the main looper.
        waitFor("the tree", () -> titles(main).size() == 3);
        assertEquals(asList("archive", "Work", "Bank"), titles(main));
        assertEquals("Medium", db.getComplicationName(app, 2));
        assertTrue(db.getAccount(app, 1).getUpdated() >= before);
        // The material drawer is private to NavigationDrawer and is read by reflection.
        Drawer drawer = (Drawer) field(navigationDrawer(main), NavigationDrawer.class, "drawer");
        drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
        // The LAST_UPDATE item must show the same timestamp string that the account stored at sync
        // time.
        assertEquals(db.getAccount(app, 1).getTimestampString(),
                ((PrimaryDrawerItem) drawer.getDrawerItem(NavigationDrawer.LAST_UPDATE)).getDescription().getText());

        // The key is created on the server only, so the list keeps its three items until the next
        // sync.
        Key key = new Key();
        key.setAccountID(1);
        key.setTitle("Router");
        key.setParentFolderId("root");
        // call returns once the request's success action has run, which means the server has
        // stored the key.
        call(done -> RequestQueueManager.createKey(main, key, done));
        ((ListOfKeysFragment) main.getSupportFragmentManager().findFragmentById(R.id.listOfKeysFragment)).syncAction();
        // syncAction fetches the tree again, and the new key shows up after the three existing
        // items, making four.
        waitFor("the synced key", () -> titles(main).size() == 4);
        assertEquals(asList("archive", "Work", "Bank", "Router"), titles(main));
    }

    @Test
    public void wrongCredentialsSaveNothing() throws Exception {
        // The account's password "demo" differs from the one the server accepts, so every request
        // is answered with 401.
        saveAccount(1, "Demo", "demo", "demo", startServer("demo", "other"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A nonzero updated time is treated as the end of the failed login, after which no root
        // items may be stored (getKeyItems gives null).
        waitFor("the login to end", () -> db.getAccount(app, 1).getUpdated() != 0);
        assertNull(db.getKeyItems(app, "root", 1, false));
    }

    @Test
    public void switchingAccountInTheDrawerLogsInWithItsCredentials() throws Exception {
        saveKey("k-own", "Router", "root");
        // The nine spare accounts point at port 1 on loopback, where nothing listens, and they
        // precede Bob, whose id is asserted as 11 below.
        for (int i = 0; i < 9; i++) {
            saveAccount(-1, "Spare " + i, "spare" + i, "x", "http://127.0.0.1:1/");
        }
        saveAccount(-1, "Bob", "bob", "b0b", startServer("bob", "b0b"));
        // main() skips the login after unlock, so only the locally saved key Router is listed.
        MainActivity main = main();
        assertEquals(asList("Router"), titles(main));
        AccountHeader header = (AccountHeader) field(navigationDrawer(main), NavigationDrawer.class, "header");
        for (IProfile profile : header.getProfiles()) {
            if (profile.getEmail() != null && profile.getEmail().toString().startsWith("bob@")) {
                // Passing true fires the header's profile-change listener, the path a user's tap
                // takes, which logs in with Bob's credentials.
                header.setActiveProfile(profile, true);
            }
        }
        // Waiting for "Work" from Bob's server tree, then the whole list is checked: the local
        // Router key no longer appears.
        waitFor("bob's tree", () -> titles(main).contains("Work"));
        assertEquals(asList("archive", "Work", "Bank"), titles(main));
        assertEquals(11, SharedPreferencesUtil.getAccountId(app));
    }

    @Test
    public void loginToAStoppedServerEndsItsProgressDialog() throws Exception {
        saveAccount(1, "Demo", "demo", "demo", startServer("demo", "demo"));
        // The server is stopped before MainActivity starts, so the login meets a closed port; the
        // field is set to null so stopServer does nothing.
        server.stop();
        server = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());

        // This second part passes only if onFailure returns without throwing when the callback's
        // context is gone.
        SimpleCallback leftBehind = new SimpleCallback(main) {
            @Override
            public void onSuccess(Context context, Response response) {
            }
        };
        // An empty WeakReference stands for an activity that has already been collected.
        ReflectionHelpers.setField(leftBehind, "mContext", new WeakReference<Context>(null));
        leftBehind.onFailure(null, new IOException("the screen is gone"));
    }

    @Test
    public void generatePasswordOnTheServerThenServerDownThenOffline() throws Exception {
        saveAccount(1, "Demo", "demo", "demo", startServer("demo", "demo"));
        // Only upper case and numbers are switched on, which is why the result must match
        // [A-Z0-9].
        CreateEditPasswordActivity screen = Robolectric.buildActivity(CreateEditPasswordActivity.class).setup().get();
        ((ToggleButton) screen.findViewById(R.id.generateUpperToggle)).setChecked(true);
        ((ToggleButton) screen.findViewById(R.id.generate123Toggle)).setChecked(true);
        ((SeekBar) screen.findViewById(R.id.symbolsNumberSeekbar)).setProgress(10);
        // A seekbar progress of 10 is shown as a length of 16, the length the regex below expects.
        assertEquals("16", ((TextView) screen.findViewById(R.id.symbolsNumberIndicator)).getText().toString());
        EditText password = (EditText) screen.findViewById(R.id.createNewPasswordPassword);
        screen.findViewById(R.id.generateButton).performClick();
        waitFor("a password", () -> password.length() > 0);
        // The password itself is the failure message, so a mismatch prints what was generated.
        assertTrue(password.getText().toString(), password.getText().toString().matches("[A-Z0-9]{16}"));

        // With the server gone, the same click now ends in an AlertDialog carrying
        // something_went_wrong.
        server.stop();
        server = null;
        screen.findViewById(R.id.generateButton).performClick();
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.something_went_wrong),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // Without active network info the app must refuse before any request. The toast is
        // asserted without waitFor, so it has to appear during performClick.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.generateButton).performClick();
        assertEquals(app.getString(R.string.there_is_no_internet_connectivity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderScreenListsTheServersComplications() throws Exception {
        saveAccount(1, "Demo", "demo", "demo", startServer("demo", "demo"));
        CreateEditFolderActivity screen = Robolectric.buildActivity(CreateEditFolderActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.createFolderListView);
        // The folder screen loads the server's complications, three entries, and lists each one as
        // a Map.Entry whose value is the name.
        waitFor("the complications", () -> list.getAdapter().getCount() == 3);
        assertEquals("High", ((java.util.Map.Entry<?, ?>) list.getAdapter().getItem(2)).getValue());
    }

    @Test
    public void networkClientChangesTheServersTree() throws Exception {
        saveAccount(1, "Demo", "demo", "demo", startServer("demo", "demo"));
        // No login runs here, so the local tree changes only through the explicit sync calls
        // below.
        MainActivity main = main();
        Folder folder = new Folder();
        folder.setTitle("Shared");
        folder.setComplication(2);
        folder.setParentFolderId("root");
        // The server appends the folder under root with a new id of the form f-N.
        call(done -> RequestQueueManager.createFolder(main, folder, done));
        Key key = new Key();
        key.setAccountID(1);
        key.setTitle("Router");
        key.setUsername(main, "admin");
        key.setPassword(main, "r0uter");
        // f-work is a folder in the server's tree, so the key is added inside it.
        key.setParentFolderId("f-work");
        call(done -> RequestQueueManager.createKey(main, key, done));
        sync(main);
        // After the sync, the new folder Shared is expected second among the root items.
        assertEquals(asList("archive", "Shared", "Work", "Bank"), titlesIn(main, "root"));
        // Index 1 of f-work is the new key, between Servers and wiki. Its password must survive
        // the round trip through the server and the database.
        Key router = (Key) db.getKeyItems(main, "f-work", 1, false).get(1);
        assertEquals("r0uter", router.getPassword(main));

        router.setTitle("Modem");
        call(done -> RequestQueueManager.updateKey(main, router, done));
        Folder shared = (Folder) db.getKeyItems(main, "root", 1, false).get(1);
        shared.setTitle("Team");
        call(done -> RequestQueueManager.updateFolder(main, shared, done));
        // The content of f-work is requested before the sync, and the sync then decides the
        // asserted order: Servers, Modem, wiki.
        call(done -> RequestQueueManager.getFolderContent(main, "f-work", done));
        sync(main);
        assertEquals(asList("Servers", "Modem", "wiki"), titlesIn(main, "f-work"));
        assertEquals("Team", db.getFolder(main, shared.getId()).getTitle());

        call(done -> RequestQueueManager.deleteKey(main, router.getId(), done));
        // Deleting f-work on the server drops the folder and everything inside it, so after the
        // sync root lists only archive, Team and Bank.
        call(done -> RequestQueueManager.deleteFolder(main, "f-work", done));
        sync(main);
        assertEquals(asList("archive", "Team", "Bank"), titlesIn(main, "root"));

        Account account = db.getAccount(main, 1);
        call(done -> RequestQueueManager.getSalt(main, account, done));
        // getSalt stores the server's secret in the shared preferences for this account.
        assertNotNull(SharedPreferencesUtil.getSaltForAccount(main, account));

        saveAccount(-1, "Bob", "bob", "b0b", "http://127.0.0.1:1/");
        // Account 2 points at a port where nothing listens. Since call only returns once the
        // action runs, this expects getFullFolderTree to run it after a failed connection too,
        // with nothing stored for that account.
        call(done -> RequestQueueManager.getFullFolderTree(main, done, 2));
        assertNull(db.getKeyItems(main, "root", 2, false));
    }

    private void sync(MainActivity main) {
        // Always syncs account 1, the account every test here saves first.
        call(done -> RequestQueueManager.getFullFolderTree(main, done, 1));
    }

    /**
     * Reads account 1's items in folderId from the database, not from the screen, in the order the
     * database gives.
     */
    private List<String> titlesIn(Context context, String folderId) {
        List<String> titles = new java.util.ArrayList<>();
        for (IKeyItem item : db.getKeyItems(context, folderId, 1, false)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Runs a request and waits for its success action. */
    private static void call(Consumer<Runnable> request) {
        // A one-element array, because the lambda cannot assign a captured local. The Runnable
        // flips it when the request's success action runs on the main looper, which waitFor keeps
        // idling.
        boolean[] done = {false};
        request.accept(() -> done[0] = true);
        waitFor("the server's answer", () -> done[0]);
    }
}
