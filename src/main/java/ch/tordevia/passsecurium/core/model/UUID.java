package ch.tordevia.passsecurium.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a uuid that is serialized for the server.
 */
public class UUID {

    /**
     * Shares its simple name with java.util.UUID, so imports must choose carefully.
     */
    @SerializedName("uuid")
    private String mUuid;

    /**
     * The value is sent as a JSON object with a single uuid key.
     */
    public UUID(String uuid) {
        mUuid = uuid;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

}
