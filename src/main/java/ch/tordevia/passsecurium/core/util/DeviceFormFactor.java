/*
 * Decides whether the device counts as a tablet and caches the answer for the rest of the process.
 */
package ch.tordevia.passsecurium.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class DeviceFormFactor {
    /**
     * Null until the first call. After that, the first Context's configuration decides the answer
     * for all later calls.
     */
    private static Boolean sIsTablet = null;

    private static final int MINIMUM_TABLET_WIDTH_DP = 600;

    public static boolean isTablet(Context context) {
        if (sIsTablet == null) {
            Configuration configuration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // The smallest width in dp must be at least 600: a value of 600 counts as a tablet
                // and 599 does not.
                sIsTablet = (configuration.smallestScreenWidthDp >= MINIMUM_TABLET_WIDTH_DP);
            } else {
                // On older versions, the LARGE and XLARGE size buckets count as tablets.
                sIsTablet = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            }
        }
        return sIsTablet;
    }
}
