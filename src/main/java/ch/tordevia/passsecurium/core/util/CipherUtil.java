/*
 * Turns an account's password into its stored string form and back again. The lite build flavor
 * only Base64-encodes the text. All other flavors run AESCrypt with the per-account salt that
 * SharedPreferencesUtil stores. A value must be decoded under the same flavor and the same stored
 * salt that produced it.
 */
package ch.tordevia.passsecurium.core.util;

import android.content.Context;
import android.util.Base64;

import ch.tordevia.passsecurium.BuildConfig;
import ch.tordevia.passsecurium.core.model.Account;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;

public class CipherUtil {

    public static String decrypt(Context ctx, Account account, String cipher) {
        String result;

        // The flavor name is compared case-insensitively, so "Lite" and "LITE" both choose the
        // Base64 path.
        if (Flavors.LITE.equalsIgnoreCase(BuildConfig.FLAVOR)) {
            // String(byte[]) uses the default charset, which matches the getBytes call in encrypt,
            // so the round trip returns the original text.
            result = new String(Base64.decode(cipher, Base64.NO_WRAP));
        } else {
            try {
                // The salt is read again on every call, so changing an account's stored salt makes
                // values encrypted earlier decrypt differently.
                result = AESCrypt.decrypt(SharedPreferencesUtil.getSaltForAccount(ctx, account), cipher);
            } catch (GeneralSecurityException e) {
                // A crypto failure is printed and turned into a null return, so callers must check
                // for null rather than catch an exception.
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String encrypt(Context ctx, Account account, String pass) {
        String result;
        if (Flavors.LITE.equalsIgnoreCase(BuildConfig.FLAVOR)) {
            result = new String(Base64.encode(pass.getBytes(), Base64.NO_WRAP));
        } else {
            try {
                result = AESCrypt.encrypt(SharedPreferencesUtil.getSaltForAccount(ctx, account), pass);
            } catch (GeneralSecurityException e) {
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }
}
