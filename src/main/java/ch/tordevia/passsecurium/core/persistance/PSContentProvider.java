/*
 * Stores folders, keys, complications and accounts for the app in one SQLite file and serves them
 * through a content provider whose URIs each name a whole table. Every entry point first maps the
 * URI to a table through the shared matcher, then works on the single connection held in mDb. A
 * static thread counter and a static cursor counter, both changed under the provider's monitor,
 * decide when that connection may be closed. Each call opens the connection and counts itself in,
 * does its work, counts itself out, and closes only when no call and no cursor still needs the
 * database. The nested helper builds the schema and steps it up version by version, and the nested
 * cursor factory keeps the cursor count.
 */
package ch.tordevia.passsecurium.core.persistance;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class PSContentProvider extends ContentProvider {

    // region Members
    private static final String TAG = PSContentProvider.class.getSimpleName();

    /**
     * File name inside the app's databases directory; exportDatabse locates the file under that
     * directory by the name it is given.
     */
    private static final String DATABASE_NAME = "pass_securium_lite.db";
    /**
     * Each raise of this number needs a matching case in PSDbHelper.onUpgrade, which runs one case
     * per version step.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String CONTENT_AUTHORITY = "ch.tordevia.passsecurium.lite.provider";
    /**
     * Declared above the table URIs because buildContentUri reads it during static initialisation,
     * and it would still be null if it came later.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * For "keys" this gives
     * "vnd.android.cursor.dir/vnd.ch.tordevia.passsecurium.lite.provider.keys". Only the dir
     * type is built, because only collection URIs are matched.
     */
    private static String buildContentType(String id) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY + "." + id;
    }

    private static Uri buildContentUri(String id) {
        return BASE_CONTENT_URI.buildUpon().appendPath(id).build();
    }

    /**
     * Safe to build before the table and code fields below, because those are compile-time
     * constants and are inlined into buildUriMatcher.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    public static final String FOLDERS_TABLE = "folders";
    public static final Uri FOLDERS_URI = buildContentUri(FOLDERS_TABLE);
    public static final int FOLDERS_CODE = 1;
    public static final String KEYS_TABLE = "keys";
    public static final Uri KEYS_URI = buildContentUri(KEYS_TABLE);
    public static final int KEYS_CODE = 2;
    public static final String COMPLICATIONS_TABLE = "complications";
    public static final Uri COMPLICATIONS_URI = buildContentUri(COMPLICATIONS_TABLE);
    public static final int COMPLICATIONS_CODE = 3;
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final Uri ACCOUNTS_URI = buildContentUri(ACCOUNTS_TABLE);
    public static final int ACCOUNTS_CODE = 4;

    /**
     * As an INTEGER PRIMARY KEY this column is the row id, so insert returns its value.
     */
    public static final String ID_COLUMN = "_id";

    // Folders columns
    public static final String FOLDER_ID_COLUMN = "folder_id";

    public static final String ACCESS_COLUMN = "access";

    public static final String COMPLICATION_COLUMN = "complication";

    // Keys columns
    public static final String KEY_ID_COLUMN = "key_id";

    public static final String USERNAME_COLUMN = "username";
    public static final String PASSWORD_COLUMN = "password";
    public static final String EMAIL_COLUMN = "email";
    public static final String URL_COLUMN = "url";
    public static final String DESCRIPTION_COLUMN = "description";

    // Complications columns
    public static final String COMPLICATION_NUMBER_COLUMN = "complication_number";
    public static final String COMPLICATION_NAME_COLUMN = "complication_name";

    // Accounts columns
    public static final String UPDATED_COLUMN = "updated";

    // Common columns
    public static final String TITLE_COLUMN = "title";
    public static final String TYPE_COLUMN = "type";
    /**
     * Stores the parent's folder_id text rather than its numeric _id.
     */
    public static final String FOLDER_ID_REFERENCE_COLUMN = "folder_id_reference";
    /**
     * Holds an accounts _id integer; rows created before version 3 keep NULL here.
     */
    public static final String ACCOUNT_ID_COLUMN = "account_id";

    // Index
    private static final String FOLDER_ID_INDEX = "folder_id_index";
    private static final String KEY_ID_INDEX = "key_id_index";
    private static final String FOLDER_ID_REFERENCE_INDEX = "folder_id_reference_index";
    private static final String KEY_ID_REFERENCE_INDEX = "key_id_reference_index";
    private static final String ACCOUNT_ID_FOLDER_REFERENCE_INDEX =
            "account_id_folder_reference_index";
    private static final String ACCOUNT_ID_KEY_REFERENCE_INDEX = "account_id_key_reference_index";

    // Tables creation
    private static final String FOLDERS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + FOLDERS_TABLE + " ("
            + ID_COLUMN + " INTEGER PRIMARY KEY,"
            + FOLDER_ID_COLUMN + " TEXT UNIQUE NOT NULL,"
            + TITLE_COLUMN + " TEXT,"
            + ACCESS_COLUMN + " TEXT,"
            + TYPE_COLUMN + " TEXT,"
            + COMPLICATION_COLUMN + " INTEGER,"
            + FOLDER_ID_REFERENCE_COLUMN + " TEXT REFERENCES " + FOLDERS_TABLE + "("
            + FOLDER_ID_COLUMN + ") ON UPDATE CASCADE ON DELETE CASCADE,"
            + ACCOUNT_ID_COLUMN + " INTEGER REFERENCES " + ACCOUNTS_TABLE + "("
            + ID_COLUMN + ") ON UPDATE CASCADE ON DELETE CASCADE)";
    /**
     * These plain CREATE INDEX statements fail if the index already exists, so they run only where
     * the index has just been created or dropped.
     */
    private static final String FOLDER_ID_INDEX_CREATE = "CREATE INDEX "
            + FOLDER_ID_INDEX + " ON " + FOLDERS_TABLE + "(" + FOLDER_ID_COLUMN + ")";
    private static final String KEY_ID_INDEX_CREATE = "CREATE INDEX "
            + KEY_ID_INDEX + " ON " + KEYS_TABLE + "(" + KEY_ID_COLUMN + ")";
    private static final String KEYS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + KEYS_TABLE + " ("
            + ID_COLUMN + " INTEGER PRIMARY KEY,"
            + KEY_ID_COLUMN + " TEXT UNIQUE NOT NULL,"
            + TITLE_COLUMN + " TEXT,"
            + USERNAME_COLUMN + " TEXT,"
            + PASSWORD_COLUMN + " TEXT,"
            + EMAIL_COLUMN + " TEXT,"
            + URL_COLUMN + " TEXT,"
            + DESCRIPTION_COLUMN + " TEXT,"
            + TYPE_COLUMN + " TEXT,"
            + FOLDER_ID_REFERENCE_COLUMN + " TEXT REFERENCES " + FOLDERS_TABLE + "("
            + FOLDER_ID_COLUMN + ") ON UPDATE CASCADE ON DELETE CASCADE,"
            + ACCOUNT_ID_COLUMN + " INTEGER REFERENCES " + ACCOUNTS_TABLE + "("
            + ID_COLUMN +") ON UPDATE CASCADE ON DELETE CASCADE)";
    private static final String FOLDER_ID_REFEREENCE_INDEX_CREATE = "CREATE INDEX "
            + FOLDER_ID_REFERENCE_INDEX + " ON " + FOLDERS_TABLE + "("
            + FOLDER_ID_REFERENCE_COLUMN + ")";
    /**
     * Despite its name, this index covers folder_id_reference on the keys table.
     */
    private static final String KEY_ID_REFERENCE_INDEX_CREATE = "CREATE INDEX "
            + KEY_ID_REFERENCE_INDEX + " ON " + KEYS_TABLE + "(" + FOLDER_ID_REFERENCE_COLUMN + ")";
    private static final String COMPLICATIONS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + COMPLICATIONS_TABLE + " ("
            + ID_COLUMN + " INTEGER PRIMARY KEY,"
            + COMPLICATION_NUMBER_COLUMN + " INTEGER,"
            + COMPLICATION_NAME_COLUMN + " TEXT)";
    private static final String ACCOUNTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + ACCOUNTS_TABLE + " ("
            + ID_COLUMN + " INTEGER PRIMARY KEY,"
            + TITLE_COLUMN + " TEXT,"
            + USERNAME_COLUMN + " TEXT,"
            + PASSWORD_COLUMN + " TEXT,"
            + URL_COLUMN + " TEXT,"
            + UPDATED_COLUMN + " INTEGER)";
    private static final String ACCOUNT_ID_FOLDER_REFERENCE_INDEX_CREATE = "CREATE INDEX "
            + ACCOUNT_ID_FOLDER_REFERENCE_INDEX + " ON " + FOLDERS_TABLE + "("
            + ACCOUNT_ID_COLUMN + ")";
    private static final String ACCOUNT_ID_KEY_REFERENCE_INDEX_CREATE = "CREATE INDEX "
            + ACCOUNT_ID_KEY_REFERENCE_INDEX + " ON " + KEYS_TABLE + "(" + ACCOUNT_ID_COLUMN + ")";

    /**
     * Shared by every instance but changed only while holding the provider's monitor; a connection
     * is closed only when both counters are zero.
     */
    private static volatile int sCursorCounter = 0;
    private static volatile int sThreadCounter = 0;

    /**
     * Kept after close; openConnection gets a fresh handle from the helper, which reopens a closed
     * database.
     */
    private SQLiteDatabase mDb;
    private PSDbHelper mDbHelper;
    // endregion

    // region Methods
    /**
     * Export the current loaded database to external storage (Sd Card)
     *
     * @param databaseName Database to export
     */
    public void exportDatabse(String databaseName) {

        try {
            // Any exception, including unwritable storage, is swallowed, so callers get no sign of
            // whether a copy was made.
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//" + getContext().getPackageName() + "//databases//"
                        + databaseName;
                String backupDBPath = "ps_backup_lite.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                // The copy goes to ps_backup_lite.db at the top of external storage and replaces
                // any earlier backup there.
                if (currentDB.exists()) {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Counts the caller in before handing back the connection, so a close check made by another
     * thread cannot close it while this caller is working.
     */
    private synchronized void openConnection() {
        // Increment threads counter
        sThreadCounter++;
        // Open the connection
        if (mDbHelper == null) {
            mDbHelper = new PSDbHelper(getContext(), DATABASE_NAME,
                    new LeaklessCursorFactory(), DATABASE_VERSION);
        }
        mDb = mDbHelper.getWritableDatabase();
        Log.d(TAG, "Open database: " + sThreadCounter + " thread counters");
    }

    /**
     * Runs after a caller has counted itself out, or after a cursor has closed. With two active
     * calls the thread counter is still 1 after one of them finishes, so nothing closes.
     */
    private synchronized void closeConnectionIfNotUsed() {
        if (sThreadCounter == 0 && mDb != null) {
            // Close the connection, if there's no cursor in use
            if (sCursorCounter == 0) {
                mDb.close();
                Log.d(TAG, "Closing database: " + sThreadCounter + " thread counters");
            }
        }
    }

    /**
     * Must be paired with each openConnection call, or closeConnectionIfNotUsed never sees zero.
     */
    private synchronized void decreaseConnectionCounter() {
        // Decrement threads counter
        sThreadCounter--;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(CONTENT_AUTHORITY, FOLDERS_TABLE, FOLDERS_CODE);
        uriMatcher.addURI(CONTENT_AUTHORITY, KEYS_TABLE, KEYS_CODE);
        uriMatcher.addURI(CONTENT_AUTHORITY, COMPLICATIONS_TABLE, COMPLICATIONS_CODE);
        uriMatcher.addURI(CONTENT_AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS_CODE);
        return uriMatcher;
    }

    /**
     * Only the four bare collection URIs match; a URI with an id appended, such as the one insert
     * returns, reaches the default branch and throws.
     */
    private String getTable(Uri uri) {
        String table;
        switch (sUriMatcher.match(uri)) {
            case FOLDERS_CODE:
                table = FOLDERS_TABLE;
                break;
            case KEYS_CODE:
                table = KEYS_TABLE;
                break;
            case COMPLICATIONS_CODE:
                table = COMPLICATIONS_TABLE;
                break;
            case ACCOUNTS_CODE:
                table = ACCOUNTS_TABLE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown query uri: " + uri);
        }
        return table;
    }
    // endregion

    // region ContentProvider impl
    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        int index = 0;
        ContentProviderResult[] result = new ContentProviderResult[operations.size()];
        // The connection is opened and counted before the transaction starts, so the insert,
        // update and delete calls made by each operation bring the counter back only to 1 and
        // cannot close the database mid-transaction.
        openConnection();
        mDb.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                // The left-hand index++ runs before apply is called: for the first operation slot
                // 0 is filled, but apply already receives 1.
                result[index++] = operation.apply(this, result, index);
            }
            mDb.setTransactionSuccessful();
            return result;
        } catch (OperationApplicationException e) {
            Log.d(TAG, "batch failed: " + e.getLocalizedMessage());
            // The transaction is rolled back, so the caller is told that nothing was applied.
            throw e;
        } finally {
            // Runs on success and failure alike: without setTransactionSuccessful the transaction
            // rolls back, and the counter is then released.
            mDb.endTransaction();
            decreaseConnectionCounter();
            closeConnectionIfNotUsed();
        }
    }

    /**
     * Opens the database here so the helper creates or upgrades it at once, then counts out
     * without closing, leaving the connection open for later calls.
     */
    @Override
    public boolean onCreate() {
        // Init DB
        openConnection();
        decreaseConnectionCounter();
        return mDb != null;
    }

    /**
     * Every matched URI is a collection, so each case returns a dir type built from the table
     * name.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case FOLDERS_CODE:
                type = buildContentType(FOLDERS_TABLE);
                break;
            case KEYS_CODE:
                type = buildContentType(KEYS_TABLE);
                break;
            case COMPLICATIONS_CODE:
                type = buildContentType(COMPLICATIONS_TABLE);
                break;
            case ACCOUNTS_CODE:
                type = buildContentType(ACCOUNTS_TABLE);
                break;
            default:
                throw new UnsupportedOperationException("Unknown getType uri: " + uri);
        }
        return type;
    }


    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTable(uri));
        String query;
        // Build the query
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On newer platforms the arguments are left out of the built SQL and are bound only
            // when rawQuery runs below.
            query = qb.buildQuery(projection, selection, null, null, sortOrder, null);
        } else {
            query = qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null);
        }
        Log.d("query", query);

        // Perform the query
        openConnection();
        Cursor cursor;
        try {
            // Failures are rethrown unchecked, so a bad selection reaches the caller as a
            // RuntimeException and not as a null cursor.
            cursor = mDb.rawQuery(query, selectionArgs);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Observers of this URI are told when its data changes, provided a change notification is
        // sent for the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The connection is not closed here because the returned cursor still uses it; the cursor
        // factory has already counted it, and closing the cursor runs the close check.
        decreaseConnectionCounter();
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes a row that shares the _id or a unique folder_id or key_id, then
        // inserts the new one. Inserting into KEYS_URI with id 5 returns .../keys/5; on error
        // insertWithOnConflict returns -1, giving .../keys/-1.
        openConnection();
        // Insert into db
        final long id = mDb.insertWithOnConflict(getTable(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        decreaseConnectionCounter();
        closeConnectionIfNotUsed();
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Unlike the other entry points, this method holds the provider's monitor for the whole
     * update.
     */
    @Override
    public synchronized int update(@NonNull Uri uri, ContentValues values, String selection,
                          String[] selectionArgs) {
        openConnection();
        // Update db
        int ret = mDb.update(getTable(uri), values, selection, selectionArgs);
        decreaseConnectionCounter();
        closeConnectionIfNotUsed();
        return ret;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection removes every row in the table.
        openConnection();
        // Delete in db
        int ret = mDb.delete(getTable(uri), selection, selectionArgs);
        decreaseConnectionCounter();
        closeConnectionIfNotUsed();
        return ret;
    }
    // endregion

    // region DB Helper class
    protected static final class PSDbHelper extends SQLiteOpenHelper {
        /**
         * The cursor factory passed in is used for every query on the database this helper opens,
         * which is how cursor counting reaches all cursors.
         */
        PSDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This pragma is a no-op inside the helper's transaction and connections keep foreign
            // keys off, so the cascading references below are not enforced (root items point to
            // a "root" folder that no row holds). folder_id_reference on folders points back to
            // folders, so a folder can hold child folders.
            db.execSQL("PRAGMA foreign_keys = ON");
            // Tables are created before the indexes because each CREATE INDEX needs its table to
            // exist.
            db.execSQL(FOLDERS_TABLE_CREATE);
            db.execSQL(KEYS_TABLE_CREATE);
            db.execSQL(COMPLICATIONS_TABLE_CREATE);
            db.execSQL(ACCOUNTS_TABLE_CREATE);
            db.execSQL(FOLDER_ID_INDEX_CREATE);
            db.execSQL(KEY_ID_INDEX_CREATE);
            db.execSQL(FOLDER_ID_REFEREENCE_INDEX_CREATE);
            db.execSQL(KEY_ID_REFERENCE_INDEX_CREATE);
            db.execSQL(ACCOUNT_ID_FOLDER_REFERENCE_INDEX_CREATE);
            db.execSQL(ACCOUNT_ID_KEY_REFERENCE_INDEX_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs each version step in turn: going from 1 to 3 runs case 2 and then case 3, while
            // going from 2 to 3 runs only case 3.
            for (int version = oldVersion + 1; version <= newVersion; version += 1) {

                switch (version) {
                    case 2: {
                        // The folders table is renamed, recreated and refilled with foreign keys off

                        db.execSQL("PRAGMA foreign_keys = OFF");
                        db.beginTransaction();
                        db.execSQL("ALTER TABLE " + FOLDERS_TABLE + " RENAME TO TempOldTable");
                        // Recreate the folders table with the version 2 schema (case 3 adds account_id)
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + FOLDERS_TABLE + " ("
                                + ID_COLUMN + " INTEGER PRIMARY KEY,"
                                + FOLDER_ID_COLUMN + " TEXT UNIQUE NOT NULL,"
                                + TITLE_COLUMN + " TEXT,"
                                + ACCESS_COLUMN + " TEXT,"
                                + TYPE_COLUMN + " TEXT,"
                                + COMPLICATION_COLUMN + " INTEGER,"
                                + FOLDER_ID_REFERENCE_COLUMN + " TEXT REFERENCES " + FOLDERS_TABLE + "("
                                + FOLDER_ID_COLUMN + ") ON UPDATE CASCADE ON DELETE CASCADE)");
                        // The complication column is not copied, so every migrated folder starts
                        // with NULL there.
                        db.execSQL("INSERT INTO " + FOLDERS_TABLE + " (" + ID_COLUMN + " ," +
                                FOLDER_ID_COLUMN + " ," + TITLE_COLUMN + " ," + ACCESS_COLUMN +
                                " ," + TYPE_COLUMN + " ," + FOLDER_ID_REFERENCE_COLUMN + ") " +
                                "SELECT " + ID_COLUMN + " ," + FOLDER_ID_COLUMN + " ," +
                                TITLE_COLUMN + " ," + ACCESS_COLUMN + " ," + TYPE_COLUMN + " ," +
                                FOLDER_ID_REFERENCE_COLUMN + " FROM TempOldTable");
                        // Dropping the renamed table also drops the indexes that moved with it,
                        // which is why both folder indexes are created again below.
                        db.execSQL("DROP TABLE TempOldTable");
                        // Restore the removed index.
                        db.execSQL(FOLDER_ID_INDEX_CREATE);
                        db.execSQL(FOLDER_ID_REFEREENCE_INDEX_CREATE);
                        // Add the new table
                        db.execSQL(COMPLICATIONS_TABLE_CREATE);
                        // The check's result rows are closed without being read, so a broken
                        // reference does not stop the upgrade.
                        db.rawQuery("PRAGMA foreign_key_check", null).close();
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.execSQL("PRAGMA foreign_keys = ON");
                    } break;
                    // SQLite lets ADD COLUMN carry a REFERENCES clause here because the new
                    // column's default is NULL; existing folders and keys get NULL account_id.
                    case 3: {
                        // Add new table for account storage
                        db.execSQL(ACCOUNTS_TABLE_CREATE);
                        // Add account_id column to folders and keys tables
                        String alterAddColumn = "ALTER TABLE %s ADD COLUMN " + ACCOUNT_ID_COLUMN
                                + " INTEGER REFERENCES " + ACCOUNTS_TABLE + "("
                                + ID_COLUMN + ") ON UPDATE CASCADE ON DELETE CASCADE";
                        db.execSQL(String.format(alterAddColumn, FOLDERS_TABLE));
                        db.execSQL(String.format(alterAddColumn, KEYS_TABLE));
                        // Create indexes, which will contain content with null values
                        db.execSQL(ACCOUNT_ID_FOLDER_REFERENCE_INDEX_CREATE);
                        // Same index as in onCreate, so databases that are upgraded and databases
                        // that are built fresh end up with one schema.
                        db.execSQL(ACCOUNT_ID_KEY_REFERENCE_INDEX_CREATE);
                    } break;
                }
            }
        }
    }
    // endregion

    // DON'T DELETE IT
    // Counts open cursors so the database isn't closed while a cursor is still in use
    public class LeaklessCursorFactory implements SQLiteDatabase.CursorFactory {

        /**
         * The counter rises before the cursor exists, so a close check running at the same moment
         * already sees the cursor as in use.
         */
        public Cursor newCursor(SQLiteDatabase db,
                                SQLiteCursorDriver masterQuery, String editTable,
                                SQLiteQuery query) {
            Cursor cursor;
            synchronized (PSContentProvider.this) {
                sCursorCounter++;
            }
            Log.d(TAG, "Opening cursor: " + sCursorCounter);
            // Newer platforms use the constructor without a database argument; older ones need the
            // database passed in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cursor = new LeaklessCursor(masterQuery, editTable, query);
            } else {
                cursor = new LeaklessCursor(db, masterQuery, editTable, query);
            }
            return cursor;
        }
    }

    /**
     * Ties each cursor's lifetime to the shared connection: closing the last open cursor lets the
     * database close.
     */
    public class LeaklessCursor extends SQLiteCursor {

        public LeaklessCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                              String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        @SuppressLint("NewApi")
        public LeaklessCursor(SQLiteCursorDriver driver, String editTable,
                              SQLiteQuery query) {
            super(driver, editTable, query);
        }

        @Override
        public void close() {
            // The parent close runs first, so the cursor has let go of the database before the
            // close check runs.
            super.close();
            Log.d(TAG, "Closing cursor: " + sCursorCounter);
            // Locks the same monitor as the provider's synchronized methods, so the count change
            // and the close decision cannot overlap an openConnection on another thread.
            synchronized (PSContentProvider.this) {
                sCursorCounter--;
                closeConnectionIfNotUsed();
            }
        }
    }
    //endregion
}
