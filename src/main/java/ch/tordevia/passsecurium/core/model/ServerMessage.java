package ch.tordevia.passsecurium.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a server error: {"message": "..."}.
 */
public class ServerMessage {

    @SerializedName("message")
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }
}
