/*
 * Adds a banner ad to the current screen, but only when the activity's layout contains the
 * adViewContainer view. The banner is centred horizontally, sized by the screen-size bucket, given
 * the ad unit id from resources, and then added to the container after loading has started.
 */
package ch.tordevia.passsecurium.core.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.tordevia.passsecurium.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobUtil {

    public static void showAdModIfNeeded(Activity activity) {
        ViewGroup adViewContainer = (ViewGroup) activity.findViewById(R.id.adViewContainer);
        // If the layout has no adViewContainer, findViewById returns null and the method does
        // nothing, so screens without ads only need to leave that view out. Each call adds a new
        // AdView, so calling this twice on the same layout adds a second banner.
        if (adViewContainer != null) {// Create a view for admob banner
            AdView adView = new AdView(activity);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The rule only takes effect if the container is a RelativeLayout; a different
            // container type will not honour these RelativeLayout params.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            adView.setLayoutParams(lp);

            // Set correct banner width.
            int screenSize = activity.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            // The mask keeps only the size bits of screenLayout. The LARGE bucket gets FULL_BANNER
            // and XLARGE gets LEADERBOARD.
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    adView.setAdSize(AdSize.FULL_BANNER);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    adView.setAdSize(AdSize.LEADERBOARD);
                    break;
                default:
                    // The SMALL, NORMAL and UNDEFINED buckets all fall through to the standard
                    // BANNER size.
                    adView.setAdSize(AdSize.BANNER);
            }
            // Set ad unit id.
            adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad.
            adView.loadAd(adRequest);
            // Add ad to the ad container.
            adViewContainer.addView(adView);

        }
    }
}
