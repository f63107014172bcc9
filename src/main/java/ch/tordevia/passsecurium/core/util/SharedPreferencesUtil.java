/*
 * Reads and writes app settings and credentials in one private SharedPreferences file. Each setter
 * fetches the file, writes a single key and calls apply. Each getter supplies a default for keys
 * that were never written. Salts are stored under the account's username-with-host rather than a
 * fixed key; CipherUtil reads them to encrypt passwords. The authorization value is the Base64
 * form of "username:password", and getPassword decodes it. The installation UUID is also cached in
 * a static field after the first read.
 */
package ch.tordevia.passsecurium.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;

import java.util.UUID;

public class SharedPreferencesUtil {

    /**
     * The file name is shared by every method here and is public, so other code can open the same
     * preferences file.
     */
    public static final String SHARED_PREFERENCES_USER = "user_preferences";
    private static final String FIRST_START = "first_start";
    private static final String AUTHOTIZATION = "authorization";
    private static final String AUTHOTIZATION_STORED = "authorization_stored";
    private static final String USERNAME = "username";
    private static final String USE_FINGERPRINT = "use_fingerprint";
    private static final String URL = "url";
    private static final String UUID_KEY = "uuid";
    private static final String LAST_PAUSE_TIMESTAMP = "last_pause_timestamp";
    private static final String LOGOUT_INTERAVAL = "logout_interval";
    /**
     * 3 × 60 × 1000 = 180000 ms. This is returned when no logout interval has been stored.
     */
    private static final int DEFALUT_LOGOUT_INTERVAL = 3 * 60 * 1000; // 3 minutes
    private static final String MASTER_PASSWORD = "master_password";
    private static final String HINT = "hint";
    private static final String LOGOUT_IS_ACTIVE = "logout_is_active";
    private static final String JUST_RETURNED_FROM_LOCK_SCREEN = "just_returned_from_lock_screen";
    private static final String SALT = "salt";

    /**
     * For example, the username "ann" and password "pw" give "ann:pw", which is then
     * Base64-encoded.
     */
    private static final String AUTHOTIZATION_STRING = "%s:%s";
    
    /**
     * A process-wide copy of the stored UUID, filled by the first getUUID call.
     */
    private static String uniqueID;

    public static void putFirstStart(boolean isFirstStart, Context ctx) {
        SharedPreferences sh = ctx.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();
            editor.putBoolean(FIRST_START, isFirstStart);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getter called right after sees the new value.
            editor.apply();
        }
    }

    public static boolean isFirstStart(Context ctx) {
        SharedPreferences sh = ctx.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Defaults to true, so every start counts as the first one until putFirstStart(false) has
        // been saved.
        return sh.getBoolean(FIRST_START, true);
    }

    public static void putLastPauseTimestamp(long timestamp, Context ctx) {
        SharedPreferences sh = ctx.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();

            editor.putLong(LAST_PAUSE_TIMESTAMP, timestamp);

            editor.apply();
        }
    }

    public static long getLastPauseTimestamp(Context ctx) {
        SharedPreferences sh = ctx.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Returns 0 when no pause has been recorded.
        return sh.getLong(LAST_PAUSE_TIMESTAMP, 0);
    }

    public static void putLogoutInterval(long interval, Context ctx) {
        SharedPreferences sh = ctx.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();

            editor.putLong(LOGOUT_INTERAVAL, interval);

            editor.apply();
        }
    }

    public static long getLogoutInteraval(Context ctx) {
        SharedPreferences sh = ctx.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Returns the stored value, or 180000 ms when no interval has been stored.
        return sh.getLong(LOGOUT_INTERAVAL, DEFALUT_LOGOUT_INTERVAL);
    }

    public static void putSaltForAccount(Context ctx, Account account, String salt) {
        SharedPreferences sharedPreferences = ctx
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // One entry per distinct username-with-host. Two Account objects with the same value
            // share a salt, and writing a new salt replaces the old one.
            editor.putString(account.getUsernameWithHost(), salt);
            editor.apply();
        }
    }

    public static String getSaltForAccount(Context ctx, Account account) {
        SharedPreferences sharedPreferences = ctx
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Returns null when no salt has been stored for this account, and CipherUtil passes that
        // value straight to AESCrypt.
        return sharedPreferences.getString(account.getUsernameWithHost(), null);
    }


    public static void putUrl(String url, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(URL, url);
            editor.apply();
        }
    }

    public static void putMasterPassword(String masterPassword, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(MASTER_PASSWORD, masterPassword);
            editor.apply();
        }
    }

    public static void putHint(String hint, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(HINT, hint);
            editor.apply();
        }
    }

    public static void putAccountId(int accountId, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The key is Constants.ACCOUNT_ID, the same string that Constants defines.
            editor.putInt(Constants.ACCOUNT_ID, accountId);
            editor.apply();
        }
    }

    public static void putAuthorizationString(Context context, String username, String password) {
        // Any exception from encoding or saving is printed and swallowed. In that case nothing is
        // stored and the previous value remains.
        try {

            SharedPreferences sharedPreferences = context
                    .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // The stored value is the Base64 form of "username:password", not the raw pair.
                editor.putString(AUTHOTIZATION, encodeAuthorizationString(username, password));
                editor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putUseFingerprint(boolean useFingerprint, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(USE_FINGERPRINT, useFingerprint);
            editor.apply();
        }
    }

    public static void putLogoutIsActive(boolean value, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(LOGOUT_IS_ACTIVE, value);
            editor.apply();
        }
    }

    public static void putJustReturnedFromLockScreen(boolean value, Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(JUST_RETURNED_FROM_LOCK_SCREEN, value);
            editor.apply();
        }
    }

    public static String getMasterPassword(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Returns an empty string when no master password has been stored.
        return sharedPreferences.getString(MASTER_PASSWORD, "");
    }

    public static String getHint(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        return sharedPreferences.getString(HINT, "");
    }

    public static int getAccountId(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Returns -1 when no account id has been stored.
        return sharedPreferences.getInt(Constants.ACCOUNT_ID, -1);
    }

    @Deprecated
    public static String getUsername(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // When the key is absent, both paths return the R.string.username resource.
        if (sharedPreferences != null && sharedPreferences.contains(USERNAME)) {
            return sharedPreferences.getString(USERNAME,
                    context.getString(R.string.username));
        }
        return context.getString(R.string.username);
    }

    public static boolean isLogoutActive(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(LOGOUT_IS_ACTIVE)) {
            // Returns false when the flag has never been written.
            return sharedPreferences.getBoolean(LOGOUT_IS_ACTIVE, false);
        }
        return false;
    }

    public static boolean isJustReturnedFromLockScreen(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(JUST_RETURNED_FROM_LOCK_SCREEN)) {
            return sharedPreferences.getBoolean(JUST_RETURNED_FROM_LOCK_SCREEN, false);
        }
        return false;
    }

    @Deprecated
    public static String getPassword(Context context, boolean stored) {
        String authorizationString;
        // stored chooses the AUTHOTIZATION_STORED entry; otherwise the AUTHOTIZATION entry written
        // by putAuthorizationString is used.
        if (stored) {
            authorizationString = getAuthotizationStoredString(context);
        } else {
            authorizationString = getAuthotizationString(context);
        }
        String password = "";
        // A missing or empty stored value gives "".
        if (authorizationString != null && !authorizationString.isEmpty()) {
            String decodedAuthorizationString
                    = new String(Base64.decode(authorizationString, Base64.NO_WRAP));
            // Everything after the first colon is returned, so "ann:p:w" yields "p:w". A decoded
            // value with no colon has indexOf equal to -1, which becomes 0, so the whole string is
            // returned.
            password = decodedAuthorizationString
                    .substring(decodedAuthorizationString.indexOf(":") + 1);
        }
        return password;

    }


    public static String getUrl(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(URL)) {
            // Returns the R.string.default_url resource until putUrl has stored a value.
            return sharedPreferences.getString(URL, context.getString(R.string.default_url));
        }
        return context.getString(R.string.default_url);
    }

    public static String getAuthotizationString(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(AUTHOTIZATION)) {
            return sharedPreferences.getString(AUTHOTIZATION, null);
        }
        return null;
    }

    @Deprecated
    public static String getAuthotizationStoredString(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(AUTHOTIZATION_STORED)) {
            return sharedPreferences.getString(AUTHOTIZATION_STORED, null);
        }
        return null;
    }

    public static boolean isUseFingerprint(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(USE_FINGERPRINT)) {
            return sharedPreferences.getBoolean(USE_FINGERPRINT, false);
        }
        return false;
    }

    public static String getUUID(Context context) {
        // The first call reads the saved id. Later calls return the static copy without reading
        // preferences again.
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(UUID_KEY, null);
            // Only when nothing is stored is a random UUID generated and saved, so the id stays
            // the same across restarts once it has been written.
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(UUID_KEY, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    private static String encodeAuthorizationString(String username, String password) {
        String credentials = String.format(AUTHOTIZATION_STRING, username, password);
        // NO_WRAP produces no line breaks, which matches the NO_WRAP decode in getPassword.
        // getBytes uses the default charset.
        return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }
}
