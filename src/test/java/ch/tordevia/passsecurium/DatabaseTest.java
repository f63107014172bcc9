/*
 * Exercises the persistence layer both through the ContentResolver and through DatabaseConnector.
 * One test drives insert, query, update, delete, batches and getType on each of the four tables.
 * It also checks that an unknown path is refused and that a batch that fails part-way leaves no
 * rows behind. The other tests save a folder and key tree from TestSupport and read it back,
 * handle accounts and complications, open hand-built databases of versions one and two, and export
 * the database file. The demo account created at start holds id 1, so the first account added here
 * gets id 2.
 */
package ch.tordevia.passsecurium;

import static ch.tordevia.passsecurium.TestSupport.field;
import static ch.tordevia.passsecurium.TestSupport.main;
import static ch.tordevia.passsecurium.TestSupport.saveTree;
import static ch.tordevia.passsecurium.TestSupport.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.persistance.PSContentProvider;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: the content provider, the saved tree, accounts, complications, upgrades and export. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The authority applyBatch is sent to. It also forms part of the MIME type that getType is
     * expected to return.
     */
    private static final String AUTHORITY = "ch.tordevia.passsecurium.lite.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final DatabaseConnector db = DatabaseConnector.getInstance();

    /**
     * The sort order is the column itself, so the values come back in a fixed order that
     * assertions can compare as lists. The cursor is closed by try-with-resources.
     */
    private List<String> column(Uri table, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(table, new String[]{column}, selection, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * The arguments are read as alternating column and value, for example values("title", "a")
     * puts title=a. An odd count makes the last index run past the array.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void providerInsertsQueriesUpdatesDeletesAndBatchesOnEachTableAndRefusesUnknownUris() throws Exception {
        // textColumns is parallel to tables: each entry is a text column of the table at the same
        // index.
        Uri[] tables = {PSContentProvider.FOLDERS_URI, PSContentProvider.KEYS_URI, PSContentProvider.COMPLICATIONS_URI, PSContentProvider.ACCOUNTS_URI};
        String[] textColumns = {"folder_id", "key_id", "complication_name", "title"};
        for (int i = 0; i < tables.length; i++) {
            // Each table is emptied first, because the accounts table already holds the demo
            // account and the counts below assume only the rows made here.
            resolver.delete(tables[i], null, null);
            Uri inserted = resolver.insert(tables[i], values(textColumns[i], "a"));
            // A successful insert returns the table URI followed by "/" and the new row's id.
            assertTrue(inserted.toString(), inserted.toString().startsWith(tables[i] + "/"));
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            batch.add(ContentProviderOperation.newInsert(tables[i]).withValue(textColumns[i], "b").build());
            // Within the batch, the insert adds "b" and the update turns the earlier "a" into "c",
            // so the sorted column reads b, c and the batch returns two results.
            batch.add(ContentProviderOperation.newUpdate(tables[i]).withValue(textColumns[i], "c")
                    .withSelection(textColumns[i] + "=?", new String[]{"a"}).build());
            assertEquals(2, resolver.applyBatch(AUTHORITY, batch).length);
            assertEquals(asList("b", "c"), column(tables[i], textColumns[i], null));
            // Updating "b" to "d" touches one row, and deleting "c" removes one row, which leaves
            // only "d".
            assertEquals(1, resolver.update(tables[i], values(textColumns[i], "d"), textColumns[i] + "=?", new String[]{"b"}));
            assertEquals(1, resolver.delete(tables[i], textColumns[i] + "='c'", null));
            assertEquals(asList("d"), column(tables[i], textColumns[i], null));
            // getType is expected to combine the directory MIME prefix, the authority and the
            // URI's last path segment.
            assertEquals("vnd.android.cursor.dir/vnd." + AUTHORITY + "." + tables[i].getLastPathSegment(), resolver.getType(tables[i]));
        }
        try {
            resolver.query(Uri.parse("content://" + AUTHORITY + "/secrets"), null, null, null, null);
            fail("an unknown table was queried");
        } catch (UnsupportedOperationException expected) {
            // refused
        }
        // The insert of "e" succeeds, but the assert query expects five rows while only two exist,
        // so the whole batch fails. The catch then shows "e" was rolled back and only "d" remains.
        ArrayList<ContentProviderOperation> failing = new ArrayList<>();
        failing.add(ContentProviderOperation.newInsert(PSContentProvider.ACCOUNTS_URI).withValue("title", "e").build());
        failing.add(ContentProviderOperation.newAssertQuery(PSContentProvider.ACCOUNTS_URI).withExpectedCount(5).build());
        try {
            resolver.applyBatch(AUTHORITY, failing);
            fail("a failed batch was reported as applied");
        } catch (OperationApplicationException expected) {
            assertEquals(asList("d"), column(PSContentProvider.ACCOUNTS_URI, "title", null));
        }
    }

    @Test
    public void savedTreeIsReadBackSortedAndNestedAndReplacedBySaveAgain() throws Exception {
        saveTree();
        // The last argument true loads nested folder contents. With false, folders come back with
        // null items, as the next check shows.
        List<IKeyItem> root = db.getKeyItems(app, "root", 1, true);
        assertEquals(3, root.size());
        Folder work = (Folder) root.get(1);
        assertEquals("Work", work.getTitle());
        Folder servers = (Folder) work.getItems().get(0);
        assertEquals("Mail server", servers.getItems().get(0).getTitle());
        assertEquals("postmaster", ((Key) servers.getItems().get(0)).getUsername(app));
        assertNull(((Folder) db.getKeyItems(app, "root", 1, false).get(1)).getItems());
        // sCursorCounter is read before and after a query that returns null for a parent with no
        // saved items. An equal count shows the cursor of that empty result was closed.
        int openCursors = (int) field(null, PSContentProvider.class, "sCursorCounter");
        assertNull(db.getKeyItems(app, "f-archive", 1, false));
        assertEquals(openCursors, (int) field(null, PSContentProvider.class, "sCursorCounter"));

        assertEquals("write", db.getFolder(app, "f-servers").getAccessString());
        assertEquals(3, db.getFolder(app, "f-servers").getComplication());
        assertEquals("bank.example", db.getKey(app, "k-bank").getUrl());
        // Adds a folder and a key under f-work. The expected order new, Servers, Aardvark, wiki
        // shows that folders come before keys and that titles are compared ignoring case, since a
        // case-sensitive order would put "Servers" ahead of "new".
        Folder added = new Folder();
        added.setId("f-new");
        added.setTitle("new");
        added.setParentFolderId("f-work");
        added.setAccountID(1);
        db.saveFolder(app, added);
        Key key = new Key();
        key.setAccountID(1);
        key.setId("k-new");
        key.setTitle("Aardvark");
        key.setParentFolderId("f-work");
        // setPassword and getPassword both take a context. The key reads back the same plain text
        // that was set.
        key.setPassword(app, "p4ss");
        db.saveKey(app, key);
        assertEquals(asList("new", "Servers", "Aardvark", "wiki"), titlesOf(db.getKeyItems(app, "f-work", 1, false)));
        assertEquals("p4ss", db.getKey(app, "k-new").getPassword(app));

        // saveIKeyItems replaces the account's whole tree. After a single key is saved, f-work no
        // longer exists.
        Key only = new Key();
        only.setId("k-only");
        only.setTitle("Only");
        only.setParentFolderId("root");
        db.saveIKeyItems(app, new ArrayList<IKeyItem>(asList(only)), 1);
        assertEquals(asList("Only"), titlesOf(db.getKeyItems(app, "root", 1, true)));
        assertNull(db.getFolder(app, "f-work"));
        // An empty list leaves the account's saved items as they were, rather than clearing them.
        db.saveIKeyItems(app, new ArrayList<IKeyItem>(), 1);
        assertEquals("Only", db.getKey(app, "k-only").getTitle());
    }

    private static List<String> titlesOf(List<IKeyItem> items) {
        List<String> titles = new ArrayList<>();
        for (IKeyItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void accountsAndComplicationsAreSavedReadUpdatedAndDeleted() throws Exception {
        Account bob = new Account();
        bob.setTitle("Bob");
        bob.setUsername("bob");
        bob.setPassword("b0b");
        bob.setUrl("https://vault.example/");
        // Stored after the demo account, so it gets id 2.
        db.addAccount(app, bob);
        assertEquals(2, db.getAccounts(app).size());
        Account stored = db.getAccount(app, 2);
        assertEquals("bob@vault.example", stored.getUsernameWithHost());
        // The updated timestamp and the title are written by updateAccount and read back
        // unchanged.
        stored.setUpdated(42L);
        stored.setTitle("Bob at work");
        db.updateAccount(app, stored);
        assertEquals("Bob at work", db.getAccount(app, 2).getTitle());
        assertEquals(42L, db.getAccount(app, 2).getUpdated());
        Key bobsKey = new Key();
        bobsKey.setId("k-bob");
        bobsKey.setParentFolderId("root");
        // A key is saved under account 2 so that deleteAccount can be shown to remove that
        // account's tree as well; reading it afterwards returns null.
        db.saveIKeyItems(app, new ArrayList<IKeyItem>(asList(bobsKey)), 2);
        db.deleteAccount(app, 2);
        assertNull(db.getAccount(app, 2));
        assertNull(db.getKeyItems(app, "root", 2, false));
        assertEquals(1, db.getAccounts(app).size());

        // With nothing saved, getComplications returns null rather than an empty list.
        assertNull(db.getComplications(app));
        Map.Entry<Integer, String> high = new AbstractMap.SimpleEntry<>(3, "High");
        Map.Entry<Integer, String> low = new AbstractMap.SimpleEntry<>(1, "Low");
        // Saved as 3 then 1 but read back sorted by number, low before high. Saving [low] replaces
        // both, while an empty list that follows changes nothing.
        db.saveComplications(app, asList(high, low));
        assertEquals(asList(low, high), db.getComplications(app));
        db.saveComplications(app, asList(low));
        db.saveComplications(app, new ArrayList<Map.Entry<Integer, String>>());
        assertEquals(asList(low), db.getComplications(app));
        assertEquals("Low", db.getComplicationName(app, 1));
        // A number that has no saved name gives null.
        assertNull(db.getComplicationName(app, 3));
    }

    /**
     * Writes each old schema by hand, then lets the app open the file, so the provider's upgrade
     * path runs from version 1 and from version 2.
     */
    @Test
    public void databasesOfVersionOneAndTwoAreUpgradedWhenTheAppOpensThem() throws Exception {
        String reference = " REFERENCES folders(folder_id) ON UPDATE CASCADE ON DELETE CASCADE";
        // The two folder layouts differ only in the complication column, which version 2 has.
        // Version 2 also has a complications table.
        String[] folderColumns = {"_id INTEGER PRIMARY KEY, folder_id TEXT UNIQUE NOT NULL, title TEXT, access TEXT, type TEXT, folder_id_reference TEXT" + reference,
                "_id INTEGER PRIMARY KEY, folder_id TEXT UNIQUE NOT NULL, title TEXT, access TEXT, type TEXT, complication INTEGER, folder_id_reference TEXT" + reference};
        for (int version = 1; version <= 2; version++) {
            File file = app.getDatabasePath("pass_securium_lite.db");
            // Removes the file left by the previous round, so each version starts from an empty
            // database.
            app.deleteDatabase("pass_securium_lite.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE folders (" + folderColumns[version - 1] + ")");
            old.execSQL("CREATE INDEX folder_id_index ON folders(folder_id)");
            old.execSQL("CREATE INDEX folder_id_reference_index ON folders(folder_id_reference)");
            old.execSQL("CREATE TABLE keys (_id INTEGER PRIMARY KEY, key_id TEXT UNIQUE NOT NULL, title TEXT, username TEXT,"
                    + " password TEXT, email TEXT, url TEXT, description TEXT, type TEXT, folder_id_reference TEXT" + reference + ")");
            if (version == 2) {
                old.execSQL("CREATE TABLE complications (_id INTEGER PRIMARY KEY, complication_number INTEGER, complication_name TEXT)");
            }
            old.execSQL("INSERT INTO folders (folder_id, title, access, type, folder_id_reference) VALUES ('f-old', 'Old', 'write', 'FOLDER', 'root')");
            // One folder and one key under it are stored in the old layout. The key's password
            // column holds the stored form, which must still read back through Key after the
            // upgrade.
            old.execSQL("INSERT INTO keys (key_id, title, password, folder_id_reference) VALUES ('k-old', 'Kept', 'a2VwdA==', 'f-old')");
            // The version number written here decides which upgrade steps SQLiteOpenHelper runs
            // when the provider opens the file.
            old.setVersion(version);
            old.close();

            // A new provider instance is registered so that it opens the file just written, not an
            // already open connection.
            Robolectric.setupContentProvider(PSContentProvider.class, AUTHORITY);
            // With first start set, onCreate runs the start path against the upgraded database.
            // The demo account that appears as account 1 shows the accounts table exists
            // afterwards.
            SharedPreferencesUtil.putFirstStart(true, app);
            app.onCreate();
            assertEquals(asList("Old"), titles(main()));
            assertEquals("kept", db.getKey(app, "k-old").getPassword(app));
            assertEquals(app.getString(R.string.demo_lite), db.getAccount(app, 1).getTitle());
            // Saving and reading a complication after the upgrade shows a usable complications
            // table exists, including when upgrading from version 1, which had none.
            db.saveComplications(app, asList(new AbstractMap.SimpleEntry<>(1, "Low")));
            assertEquals("Low", db.getComplicationName(app, 1));
        }
    }

    @Test
    public void exportCopiesTheDatabaseToExternalStorage() throws Exception {
        // The code reads the database under Environment.getDataDirectory() (/data on a device); the
        // host keeps the app's data elsewhere, so the test lays the device's path out under a folder.
        File data = Files.createTempDirectory("android-data").toFile();
        // The real data directory is kept so it can be put back right after the export.
        File deviceData = Environment.getDataDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        // Mirrors data/<package>/databases/<name> under the temporary folder, the path the export
        // reads from.
        File database = new File(data, "data/" + app.getPackageName() + "/databases/pass_securium_lite.db");
        database.getParentFile().mkdirs();
        Files.copy(app.getDatabasePath("pass_securium_lite.db").toPath(), database.toPath());
        PSContentProvider provider = (PSContentProvider) resolver.acquireContentProviderClient(AUTHORITY).getLocalContentProvider();
        // The export is expected to copy the file byte for byte to ps_backup_lite.db on external
        // storage.
        provider.exportDatabse("pass_securium_lite.db");
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", deviceData);
        File backup = new File(Environment.getExternalStorageDirectory(), "ps_backup_lite.db");
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(backup.toPath()));
    }
}
