package ch.tordevia.passsecurium.core.model;

import android.content.Context;

import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.RGBUtil;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class specifies entities representing the structure of folders.
 * It implements the common interface IKeyItem through BaseKeyItem.
 * The getters and setters return/set the values of the entity. It is used to manage
 * the structure of the information coming from the server.
 */
public class Folder extends BaseKeyItem {

    @SerializedName("id")
    private String mId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("descendants")
    private List<IKeyItem> mItems;

    @SerializedName("type")
    private String mTypeString;

    @SerializedName("access")
    private String mAccessString;

    /**
     * Transient fields are skipped by Gson, so they are never read from or written to server JSON.
     */
    private transient AccessType mAccessType;

    /**
     * The server calls this "parent_id", while Key uses "folder" for the same link.
     */
    @SerializedName("parent_id")
    private String mParentFolderId;

    @SerializedName("complication")
    private String mComplication;

    private transient String mComplicationName;

    /**
     * -1 marks the colour as not yet computed.
     */
    private transient int mComplicationColor = -1;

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
     * Getter and Setter for the ID of the folder.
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
     * Getter and Setter for the Title of the folder.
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
     * Getter for the Item type. Here, it is important to define the correct type of the item (here it is FOLDER).
     * return ItemType.FOLDER
     */
    @Override
    public ItemType getType() {
        return ItemType.FOLDER;
    }

    /**
     * Getter and Setter for the items of different types.
     * return mItems
     */
    public List<IKeyItem> getItems() {
        return mItems;
    }
    public void setItems(List<IKeyItem> items) {
        mItems = items;
    }

    /**
     * Getter and Setter for the access type. Here is a check if the access type is WRITE or READ.
     * If it is, then the access type is set either to WRITE or READ.
     * return mAccessType
     */
    public AccessType getAccessType() {
       // mAccessString must be non-null. The match ignores case. If neither value matches, the
       // last AccessType stored is returned, which is null if none was ever set. A match
       // overwrites any value given to setAccessType.
       if(mAccessString.equalsIgnoreCase(AccessType.WRITE.getValue())) {
           mAccessType = AccessType.WRITE;
       } else if(mAccessString.equalsIgnoreCase(AccessType.READ.getValue())) {
            mAccessType = AccessType.READ;
        }
       return mAccessType;
    }
    public void setAccessType(AccessType accessType) {
        mAccessType = accessType;
    }

    /**
     * Getter and Setter for the type of item.
     * return mTypeString
     */
    public String getTypeString() {
        return mTypeString;
    }
    public void setTypeString(String typeString) {
        mTypeString = typeString;
    }

    /**
     * Getter and Setter for the access string of item.
     * return mAccessString
     */
    public String getAccessString() {
        return mAccessString;
    }
    public void setAccessString(String accessString) {
        mAccessString = accessString;
    }

    /**
     * Getter and Setter for the ID of the parent folder.
     * return mParentFolderId
     */
    @Override
    public String getParentFolderId() {
        return mParentFolderId;
    }
    public void setParentFolderId(String parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    /**
     * Parsing complication field which comes from server, -1 if it isn't a number
     * @return complication
     */
    public int getComplication() {
        int complication;
        try{
            // A null or non-numeric server value also throws NumberFormatException, so both yield
            // -1.
            complication = Integer.parseInt(mComplication);
        }catch (NumberFormatException e){
            e.printStackTrace();
            complication = -1;
        }
        return complication;
    }
    /**
     * Stores the number as text. The cached name and colour are not cleared, so they keep the old
     * level until they are set explicitly.
     */
    public void setComplication(int complication) {
        mComplication = String.valueOf(complication);
    }

    /**
     * returns the name of the complication level, looked up once and cached
     */
    public String getComplicationName(Context context) {
        // A null result is not cached, so a failed lookup is repeated on every call.
        if (mComplicationName == null) {
            mComplicationName = DatabaseConnector.getInstance().getComplicationName(context, getComplication());

        }
        return mComplicationName;
    }
    public void setComplicationName(String mComplicationName) {
        this.mComplicationName = mComplicationName;
    }

    /**
     * returns the color of the complication rate on a green to red gradient, computed once and cached
     */
    public int getComplicationColor(Context context) {
        if (mComplicationColor == -1) {
            // The complication is scaled against a maximum of 100.
            mComplicationColor = RGBUtil.getGreenToRedGradientByValue(getComplication(), 100);
        }

        return mComplicationColor;
    }
    public void setComplicationColor(int mComplicationColor) {
        this.mComplicationColor = mComplicationColor;
    }
}
