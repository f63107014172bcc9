package ch.tordevia.passsecurium.core.model;

import android.content.Context;

import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.CipherUtil;

import com.google.gson.annotations.SerializedName;

/**
 * Entity class which represents keyItems like Passwords. This items have several string fields like Description, Username etc.
 * Furthermore, there are methods for encryption and decryption of the username and the password.
 */
public class Key extends BaseKeyItem {

    @SerializedName("id")
    private String mId;

    @SerializedName("title")
    private String mTitle;

    /**
     * This holds ciphertext exactly as the server sends it; decryption happens only through
     * getUsername(Context).
     */
    @SerializedName("username")
    private String mUsername;

    @SerializedName("password")
    private String mPassword;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("type")
    private String mTypeString;

    /**
     * The server names this key "folder", unlike Folder, which uses "parent_id".
     */
    @SerializedName("folder")
    private String mParentFolderId;

    /**
     * Transient, so it is never sent to the server. It must be set before any plain getter or
     * setter, because that id selects the account whose key encrypts and decrypts.
     */
    private transient int accountID;

    /**
     * Getter and Setter for the ID of the account.
     * return accountID
     */
    @Override
    public int getAccountId() {
        return accountID;
    }
    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    /**
     * Getter and Setter for the ID of an item
     * return mId
     */
    @Override
    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }

    /**
     * Getter and Setter for the title of an item
     * return mTitle
     */
    @Override
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Method for getting the item type of base items
     * return ItemType.PASSWORD
     */
    @Override
    public ItemType getType() {
        return ItemType.PASSWORD;
    }

    /**
     * Method for getting the encrypted username.
     * return mUsername
     */
    public String getEncryptedUsername() {
        return mUsername;
    }

    /**
     * Method for getting the decrypted username.
     */
    public String getUsername(Context appContext) {
        DatabaseConnector databaseConnector = DatabaseConnector.getInstance();
        // The account is looked up afresh on every call, so each decrypt reflects the current
        // stored account for accountID.
        return CipherUtil.decrypt(appContext, databaseConnector.getAccount(appContext, getAccountId()), mUsername);
    }

    /**
     * Setter for encrypted username.
     */
    public void setEncryptedUsername(String username) {
        mUsername = username;
    }

    /**
     * Setter for a plain username, which gets encrypted.
     */
    public void setUsername(Context appContext, String username) {
        DatabaseConnector databaseConnector = DatabaseConnector.getInstance();
        // Stores the encrypted form; a later getEncryptedUsername returns ciphertext, not this
        // plain value.
        mUsername = CipherUtil.encrypt(appContext, databaseConnector.getAccount(appContext, getAccountId()), username);
    }

    /**
     * Same as described above but now with passwords.
     */
    public String getEncryptedPassword() {
        return mPassword;
    }
    /**
     * Decrypts with the account selected by accountID, just like getUsername.
     */
    public String getPassword(Context appContext) {
        DatabaseConnector databaseConnector = DatabaseConnector.getInstance();
        return CipherUtil.decrypt(appContext, databaseConnector.getAccount(appContext, getAccountId()), mPassword);
    }
    public void setEncryptedPassword(String password) {
        mPassword = password;
    }
    /**
     * Encrypts before storing, so mPassword never holds the plain value set here.
     */
    public void setPassword(Context appContext, String password) {
        DatabaseConnector databaseConnector = DatabaseConnector.getInstance();
        mPassword = CipherUtil.encrypt(appContext, databaseConnector.getAccount(appContext, getAccountId()), password);
    }

    /**
     * Getter and Setter for an email which is getting used with an account.
     * return mEmail
     */
    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Getter and Setter for the URL of a website which is used with an account.
     * return mUrl
     */
    public String getUrl() {
        return mUrl;
    }
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Getter and Setter for the description.
     * return mDescription
     */
    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Getter and Setter for type of an item
     * return mTypeString
     */
    public String getTypeString() {
        return mTypeString;
    }
    public void setTypeString(String typeString) {
        mTypeString = typeString;
    }

    /**
     * Getter and Setter for an ID of an parent Folder where item is used
     * return mParentFolderId
     */
    @Override
    public String getParentFolderId() {
        return mParentFolderId;
    }
    public void setParentFolderId(String parentFolderId) {
        mParentFolderId = parentFolderId;
    }

}
