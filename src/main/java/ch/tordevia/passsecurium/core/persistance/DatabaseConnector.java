package ch.tordevia.passsecurium.core.persistance;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.ui.activities.BaseActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class is used for basic database manipulations.
 * Template used: singleton
 */
public class DatabaseConnector {

    private static DatabaseConnector sDatabaseConnector;

    private DatabaseConnector() {
    }

    public static synchronized DatabaseConnector getInstance() {
        // Lazily creates the single shared instance; synchronized so concurrent first calls still
        // end up with one object. The class holds no other state.
        if (sDatabaseConnector == null) sDatabaseConnector = new DatabaseConnector();
        return sDatabaseConnector;
    }

//**************************  OPERATIONS WITH THE WHOLE TABLES *****************//

    /**
     * This method replace all data for complications table with new data.
     * If null or an empty collection is received, nothing will happen.
     * The new records are inserted in a single batch.
     *
     * @param context
     * @param complications
     * @throws android.os.RemoteException
     * @throws android.content.OperationApplicationException
     */
    public void saveComplications(Context context, Collection<Map.Entry<Integer, String>> complications)
            throws RemoteException, OperationApplicationException {

        // Returning before the delete keeps the stored complications when there is nothing to
        // replace them with.
        if (complications == null || complications.size() == 0) return;

        /* first delete all the complications */
        context.getContentResolver().delete(PSContentProvider.COMPLICATIONS_URI, null, null);

        /* then add the new one */
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One insert per entry, in the collection's iteration order. The entry key goes to
        // complication_number and the value to complication_name.
        for (Map.Entry<Integer, String> complication : complications) {
            operations.add(ContentProviderOperation.newInsert(PSContentProvider.COMPLICATIONS_URI)
                    .withValue("complication_name", complication.getValue())
                    .withValue("complication_number", complication.getKey())
                    .build());
        }

        // The authority passed here must match the one the provider is registered under, or the
        // batch is not routed to it.
        context.getContentResolver().applyBatch(PSContentProvider.CONTENT_AUTHORITY, operations);
    }

    /**
     * Delete all folders and keys.
     *
     * @param context passed in Context.
     */
    public void deleteAllFoldersAndKeys(Context context) {
        context.getContentResolver().delete(PSContentProvider.FOLDERS_URI, null, null);
        context.getContentResolver().delete(PSContentProvider.KEYS_URI, null, null);
    }

    /**
     * Delete all folders and keys for some Account.
     *
     * @param context   passed in Context.
     * @param accountId - ID of the account.
     */
    public void deleteAllFoldersAndKeys(Context context, int accountId) {
        context.getContentResolver().delete(PSContentProvider.FOLDERS_URI, "account_id='" + accountId + "'", null);
        context.getContentResolver().delete(PSContentProvider.KEYS_URI, "account_id='" + accountId + "'", null);
    }

    /**
     * Method allows to save to the DB all Keys and Folder.
     * Note!!! Please consider that this method will clear all existing folders and keys of the account from the DB.
     * IKeyItems - contains tree of key items; folders are saved together with all their nested items.
     * If null or an empty list is received, nothing will happen.
     *
     * @param context  passed in Context.
     * @param keyItems - list of key items (that forms the tree).
     * @param accountId - ID of the account
     * @throws android.os.RemoteException
     * @throws android.content.OperationApplicationException
     */
    public void saveIKeyItems(final Context context,
                              final List<IKeyItem> keyItems,
                              final int accountId)
            throws RemoteException, OperationApplicationException {

        // Returning early keeps the account's existing folders and keys and shows no progress
        // dialog.
        if (keyItems == null || keyItems.size() == 0) return;

        //show the progress if this is ui activity
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because this method may run off it, so the dialog
                    // can appear after the work below has already started.
                    ((BaseActivity) context).showProgressDialog(R.string.saving_keys_to_database, false);
                }
            });
        }

        // Clears the account's rows first, so the saved tree replaces the stored one instead of
        // being added next to it.
        deleteAllFoldersAndKeys(context, accountId);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Flattens the tree depth first: each folder's insert comes right before its own items.
        // For example, folder A holding key k1 and folder B with key k2 gives A, k1, B, k2.
        addKeyItemsToOperations(operations, keyItems, accountId);
        context.getContentResolver().applyBatch(PSContentProvider.CONTENT_AUTHORITY, operations);
        if (context instanceof BaseActivity) ((BaseActivity) context).hideProgressDialog();
    }

    public boolean ifFoldersTableIsEmpty(Context context) {
        return isTableIsEmpty(context, PSContentProvider.FOLDERS_URI);
    }

    public boolean ifKeysTableIsEmpty(Context context) {
        return isTableIsEmpty(context, PSContentProvider.KEYS_URI);
    }

    public boolean ifAccounsTableIsEmpty(Context context) {
        return isTableIsEmpty(context, PSContentProvider.ACCOUNTS_URI);
    }

    private boolean isTableIsEmpty(Context context, Uri tableUri) {

        // The count comes back as a single row, read by position 0 below.
        String[] columnsSumary = {"count(*) AS count"};
        Cursor c = context.getContentResolver().query(tableUri, columnsSumary, null, null, null);
        int numOfRecordsInTable = 0;

        // A null cursor is reported as an empty table.
        if (c != null) {
            c.moveToFirst();
            numOfRecordsInTable = c.getInt(0);
            c.close();
        }
        return (numOfRecordsInTable == 0);
    }

    /**
     * Method allows to update all nods in folder tree - account_id column - with some account id.
     * Can be useful when saving new folder tree loaded from the server.
     *
     * @param context passed in Context.
     * @param account - account.
     */
    public void updateFoldersWithAccount(Context context, Account account) {
        updateFoldersOrKeysWithAccount(context, account, true);
    }

    /**
     * Method allows to update all nods in keys nods - account_id column - with some account id.
     * Can be useful when saving new folder tree loaded from the server.
     *
     * @param context passed in Context.
     * @param account - account.
     */
    public void updateKeysWithAccount(Context context, Account account) {
        updateFoldersOrKeysWithAccount(context, account, false);
    }

    /**
     * No selection is given, so every row of the chosen table gets this account id, whatever it
     * held before.
     */
    private void updateFoldersOrKeysWithAccount(Context context, Account account, boolean isFolders) {
        ContentValues values = new ContentValues();
        values.put("account_id", account.getAccountId());
        Uri requestUri = isFolders ? PSContentProvider.FOLDERS_URI : PSContentProvider.KEYS_URI;
        context.getContentResolver().update(requestUri, values, null, null);
    }

    private void addKeyItemsToOperations(List<ContentProviderOperation> operations, List<IKeyItem> iKeyItems, int accountId) {

        // A null or empty item list ends the recursion at the leaves.
        if (iKeyItems == null || iKeyItems.size() <= 0) return;

        for (IKeyItem iKeyItem : iKeyItems) {
            switch (iKeyItem.getType()) {
                case FOLDER:
                    Folder folder = (Folder) iKeyItem;
                    // The account id is also set on the in-memory Folder and Key objects, not only
                    // on the stored rows.
                    folder.setAccountID(accountId);
                    operations.add(getInsertFolderOperation(folder));
                    // Recursion depth equals the folder nesting depth.
                    addKeyItemsToOperations(operations, folder.getItems(), accountId);
                    break;
                case PASSWORD:
                    Key key = (Key) iKeyItem;
                    key.setAccountID(accountId);
                    operations.add(getInsertKeyOperation(key));
                    break;
                // Items of any other type are neither saved nor descended into.
                default:
                    break;
            }
        }
    }

//**************************  OPERATIONS WITH SINGLE RECORDS *****************//

    public String getComplicationName(Context context, int complexity) {

        String complicationName = null;
        String[] columnsSumary = {"complication_name"};

        String selection = "complication_number=" + complexity;

        Cursor c = context.getContentResolver().query(PSContentProvider.COMPLICATIONS_URI,
                columnsSumary,
                selection,
                null,
                null);

        // Returns null when no complication has this number.
        if (c != null && c.moveToFirst()) {
            complicationName = c.getString(0);
        }
        if (c != null) c.close();

        return complicationName;
    }

    public List<Map.Entry<Integer, String>> getComplications(Context context) {

        List<Map.Entry<Integer, String>> complications = null;

        // With "*", positions follow the table definition. Position 1 is read as the number and
        // position 2 as the name.
        String[] columnsSumary = {"*"};

        Cursor c = context.getContentResolver().query(PSContentProvider.COMPLICATIONS_URI,
                columnsSumary,
                null,
                null,
                "complication_number");

        // Rows arrive sorted by complication_number. With no rows, null is returned rather than an
        // empty list.
        if (c != null && c.moveToFirst()) {
            complications = new ArrayList<>();
            do {
                Map.Entry<Integer, String> complication = new AbstractMap.SimpleEntry<>(c.getInt(1), c.getString(2));
                complications.add(complication);
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        return complications;
    }

    /**
     * Method returns the folders and keys received by parent folder id.
     * If no records for this query, null will be returned.
     *
     * @param context        passed in Context.
     * @param parentFolderId - parent folder id.
     * @param accountID      - ID of the account (used to filter the folders and keys).
     * @param isFullTree     - if true - subfolders and keys for each subfolder will be returned as well!
     * @return List (or null).
     */
    public List<IKeyItem> getKeyItems(Context context, String parentFolderId, int accountID, boolean isFullTree) {
        List<IKeyItem> iKeyItems = null;

        //get folders
        String selection = "folder_id_reference=? AND account_id=?";
        // String.valueOf turns a null parentFolderId into the text "null", so a null id matches
        // only rows holding that text.
        String[] selectionArgs = {String.valueOf(parentFolderId), String.valueOf(accountID)};
        String[] allColumns = {"*"};

        Cursor c = context.getContentResolver()
                .query(PSContentProvider.FOLDERS_URI,
                        allColumns,
                        selection,
                        selectionArgs,
                        "title COLLATE NOCASE"); /* case insensitive sorting */

        // All folders are added before any key, and each group is sorted by title ignoring case.
        if (c != null && c.moveToFirst()) {
            iKeyItems = new ArrayList<>();
            do {
                // With isFullTree, every folder triggers its own nested getKeyItems call, so the
                // query count grows with the number of folders.
                iKeyItems.add(getFolderFromCursor(context, c, isFullTree));
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        //get keys
        selection = "folder_id_reference=? AND account_id=?";
        selectionArgs = new String[]{String.valueOf(parentFolderId), String.valueOf(accountID)};
        c = context.getContentResolver()
                .query(PSContentProvider.KEYS_URI,
                        allColumns,
                        selection,
                        selectionArgs,
                        "title COLLATE NOCASE"); /* case insensitive sorting */

        if (c != null && c.moveToFirst()) {
            // Created here when no folder was found, so null is returned only when there are
            // neither folders nor keys.
            if (iKeyItems == null) iKeyItems = new ArrayList<>();
            do {
                iKeyItems.add(getKeyFromCursor(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        return iKeyItems;
    }

    /**
     * Method returns Folder by folder id.
     * If no records for this query, null will be returned.
     * Subfolders and keys are not loaded.
     *
     * @param context - passed in Context.
     * @param id      - folder id.
     * @return folder or null.
     */
    public Folder getFolder(Context context, String id) {
        Folder folder = null;
        String selection = "folder_id=?";
        String[] selectionArgs = {String.valueOf(id)};
        String[] allColumns = {"*"};

        Cursor c = context.getContentResolver().query(PSContentProvider.FOLDERS_URI, allColumns,
                selection, selectionArgs, null);

        if (c != null && c.moveToFirst()) {
            // isFullTree is false, so the returned folder has no items loaded.
            folder = getFolderFromCursor(context, c, false);
        }
        if (c != null) c.close();

        return folder;
    }

    /**
     * Method saves Folders to the DataBase
     *
     * @param context - passed in Context.
     * @param folder  folder to save.
     */
    public void saveFolder(Context context, Folder folder) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Inserts only this folder row; its nested items are not written.
        operations.add(getInsertFolderOperation(folder));
        context.getContentResolver().applyBatch(PSContentProvider.CONTENT_AUTHORITY, operations);
    }

    /**
     * Method returns Key by key id.
     * In case there is no key with this id in the DB, null will be returned.
     *
     * @param context - passed in Context.
     * @param id      - key id.
     * @return key on null.
     */
    public Key getKey(Context context, String id) {
        Key key = null;
        String selection = "key_id=?";
        String[] selectionArgs = {String.valueOf(id)};
        String[] allColumns = {"*"};

        Cursor c = context.getContentResolver().query(PSContentProvider.KEYS_URI, allColumns,
                selection, selectionArgs, null);

        if (c != null && c.moveToFirst()) {
            key = getKeyFromCursor(c);
        }
        if (c != null) c.close();

        return key;
    }

    /**
     * Method saves Keys to the DataBase.
     *
     * @param context - passed in Context.
     * @param key     - key to save.
     */
    public void saveKey(Context context, Key key) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(getInsertKeyOperation(key));
        context.getContentResolver().applyBatch(PSContentProvider.CONTENT_AUTHORITY, operations);
    }

    public void addAccount(Context context, Account account) {
        ContentValues values = createValuesForAccount(account);
        context.getContentResolver().insert(PSContentProvider.ACCOUNTS_URI, values);
    }

    /***
     * Remove Account from Database
     * @param context - passed in Context.
     * @param accountId - accounts ID.
     */
    public void deleteAccount(Context context, int accountId) {
        // The account id is stored in the _id column.
        String selection = "_id=" + accountId;
        context.getContentResolver().delete(PSContentProvider.ACCOUNTS_URI, selection, null);
        // Foreign keys are off on the provider's connections, so the account's rows are removed here.
        deleteAllFoldersAndKeys(context, accountId);
    }

    public void updateAccount(Context context, Account account) {
        ContentValues values = createValuesForAccount(account);
        String selection = "_id=" + account.getAccountId();
        context.getContentResolver().update(PSContentProvider.ACCOUNTS_URI, values, selection, null);
    }

    public Account getAccount(Context context, int accountId) {

        Account account = null;
        String selection = "_id=" + accountId;
        String[] allColumns = {"*"};

        Cursor c = context.getContentResolver().query(PSContentProvider.ACCOUNTS_URI, allColumns,
                selection, null, null);

        if (c != null && c.moveToFirst()) {
            account = getAccountFromCursor(c);
        }
        if (c != null) c.close();

        return account;
    }

    public List<Account> getAccounts(Context context) {
        List<Account> accounts = null;
        String[] allColumns = {"*"};

        Cursor c = context.getContentResolver().query(PSContentProvider.ACCOUNTS_URI, allColumns,
                null, null, null);

        if (c != null && c.moveToFirst()) {
            accounts = new ArrayList<>();
            do {
                accounts.add(getAccountFromCursor(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        return accounts;
    }

    /**
     * Reads by fixed position 0 to 5, so it depends on the column order of the accounts table when
     * "*" is queried.
     */
    private Account getAccountFromCursor(Cursor c) {
        Account account = new Account();
        account.setAccountId(c.getInt(0));
        account.setTitle(c.getString(1));
        account.setUsername(c.getString(2));
        account.setPassword(c.getString(3));
        account.setUrl(c.getString(4));
        account.setUpdated(c.getLong(5));
        return account;
    }

    /**
     * _id is not included. On insert the id comes from the database; on update the existing id
     * stays.
     */
    private ContentValues createValuesForAccount(Account account) {
        ContentValues values = new ContentValues();
        values.put("title",
                account.getTitle());
        values.put("username",
                account.getUsername());
        values.put("password",
                account.getPassword());
        values.put("url",
                account.getUrl());
        values.put("updated",
                account.getUpdated());
        return values;
    }

    private ContentProviderOperation getInsertFolderOperation(Folder folder) {
        return ContentProviderOperation.newInsert(PSContentProvider.FOLDERS_URI)
                .withValue("folder_id", folder.getId())
                .withValue("title", folder.getTitle())
                .withValue("access", folder.getAccessString())
                .withValue("type", folder.getTypeString())
                .withValue("complication", folder.getComplication())
                .withValue("folder_id_reference", folder.getParentFolderId())
                .withValue("account_id", folder.getAccountId())
                .build();
    }

    private ContentProviderOperation getInsertKeyOperation(Key key) {
        return ContentProviderOperation.newInsert(PSContentProvider.KEYS_URI)
                .withValue("key_id", key.getId())
                .withValue("title", key.getTitle())
                .withValue("type", key.getTypeString())
                        /* write encrypted user name and password */
                .withValue("username", key.getEncryptedUsername())
                .withValue("password", key.getEncryptedPassword())
                .withValue("email", key.getEmail())
                .withValue("url", key.getUrl())
                .withValue("description", key.getDescription())
                .withValue("folder_id_reference", key.getParentFolderId())
                .withValue("account_id", key.getAccountId())
                .build();
    }

    private Key getKeyFromCursor(Cursor c) {

        // Columns are looked up by name, so this does not depend on the column order of the keys
        // table.
        int cId = c.getColumnIndex("key_id");
        int cTitle = c.getColumnIndex("title");
        int cUsername = c.getColumnIndex("username");
        int cPassword = c.getColumnIndex("password");
        int cEmail = c.getColumnIndex("email");
        int cUrl = c.getColumnIndex("url");
        int cDescription = c.getColumnIndex("description");
        int cType = c.getColumnIndex("type");
        int cParentId = c.getColumnIndex("folder_id_reference");
        int cAccountId = c.getColumnIndex("account_id");

        Key key = new Key();
        key.setId(c.getString(cId));
        key.setTitle(c.getString(cTitle));
        key.setEncryptedUsername(c.getString(cUsername));
        key.setEncryptedPassword(c.getString(cPassword));
        key.setEmail(c.getString(cEmail));
        key.setUrl(c.getString(cUrl));
        key.setDescription(c.getString(cDescription));
        key.setTypeString(c.getString(cType));
        key.setParentFolderId(c.getString(cParentId));
        key.setAccountID(c.getInt(cAccountId));

        return key;
    }

    private Folder getFolderFromCursor(Context context, Cursor c, boolean isFullTree) {
        int cId = c.getColumnIndex("folder_id");
        int cTitle = c.getColumnIndex("title");
        int cAccessStr = c.getColumnIndex("access");
        int cTypeStr = c.getColumnIndex("type");
        int cCompl = c.getColumnIndex("complication");
        int cParentId = c.getColumnIndex("folder_id_reference");
        int cAccountId = c.getColumnIndex("account_id");

        Folder folder = new Folder();
        folder.setId(c.getString(cId));
        folder.setTitle(c.getString(cTitle));
        folder.setAccessString(c.getString(cAccessStr));
        folder.setTypeString(c.getString(cTypeStr));
        folder.setComplication(c.getInt(cCompl));
        folder.setParentFolderId(c.getString(cParentId));
        folder.setAccountID(c.getInt(cAccountId));

        if (isFullTree) {
            // Children are loaded with this folder's own id and account id, recursively to the
            // bottom of the tree.
            folder.setItems(getKeyItems(context, folder.getId(), folder.getAccountId(), true));
        }

        return folder;
    }
}
