package ch.tordevia.passsecurium.core.model;

import android.text.format.DateFormat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

/**
 * Class that provides an object to collect all information about an account.
 * Uses android.text.format, textdrawable, java.net and java.util in order to deliver information to app modules.
 */
public class Account {

    /**
     * Variables that are set by methods.
     *
     * @param mTitle       displays the title of an account in the form of the app.
     * @param mUsername    displays the username of an account in the form of the app.
     * @param mPassword    displays the password of an account in the form of the app.
     * @param mUrl         displays a website in the form of the app.
     * @param mAccountId   determines the account the user uses.
     * @param mUpdated     determines the time when an account was updated.
     */
    private String mTitle;
    private String mUsername;
    private String mPassword;
    private String mUrl;
    private int mAccountId;
    private long mUpdated;

    /**
     * Getter method which delivers a mTitle's value to app modules.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Setter method which receives a mTitle's value.
     */
    public void setTitle(String title) {
        mTitle = title;
    }


    /**
     * Getter method which delivers a mUsername's value to app modules.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Setter method which receives a mUsername's value.
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Getter method which delivers a mPassword's value to app modules.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Setter method which receives a mPassword's value.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Getter method which delivers a mUrl's value to app modules.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Setter method which receives a mUrl's value.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Getter method which delivers a mAccountId's value to app modules.
     */
    public int getAccountId() {
        return mAccountId;
    }

    /**
     * Setter method which receives a mAccountId's value.
     */
    public void setAccountId(int accountId) {
        mAccountId = accountId;
    }

    /**
     * Getter method which delivers a mUpdated's value to app modules.
     */
    public long getUpdated() {
        return mUpdated;
    }

    /**
     * Setter method which receives a mUpdated's value.
     */
    public void setUpdated(long updatedTimestamp) {
        mUpdated = updatedTimestamp;
    }

    /**
     * Returns the username joined with the host of mUrl.
     * If mUrl can't be parsed, mUrl itself is returned.
     */
    public String getUsernameWithHost() {
        URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url == null ? mUrl : mUsername + "@" + url.getHost();
    }

    /**
     * Generating a round drawable that displays the first character of each word of the mTitle parameter.
     */
    public TextDrawable getAccountDrawable() {
        ColorGenerator generator = ColorGenerator.MATERIAL;

        String title = "";
        // The colour is keyed on username and host, so the same login on the same host always gets
        // the same colour, whatever the title.
        int color = generator.getColor(getUsernameWithHost());

        // mTitle must be non-null here. Splitting on single spaces leaves empty parts for repeated
        // spaces; the length check skips them. For example "My  Work Mail" gives "MWM".
        for (String word : mTitle.split(" ")) {
            if (word.length() > 0) {
                word = word.trim();

                title += word.charAt(0);
            }
        }

        // build drawable
        return TextDrawable.builder()
                .beginConfig()
                .width(80)
                .height(80)
                .endConfig()
                .buildRound(title, color);
    }

    /**
     * Formatting the mUpdated timestamp as a string.
     */
    public String getTimestampString() {
        // mUpdated is read as epoch milliseconds and shown in the device's default time zone, with
        // a 24-hour clock and locale month names.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mUpdated);

        return DateFormat.format("dd MMM yyyy HH:mm:ss", cal).toString();
    }
}
