/*
 * Reports whether the device currently has a connected active network.
 */
package ch.tordevia.passsecurium.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isConnected(Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        // A null active network means there is no network at all. It is treated the same as a
        // network that exists but is not connected.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return false;
        } else {
            return true;
        }
    }
}
