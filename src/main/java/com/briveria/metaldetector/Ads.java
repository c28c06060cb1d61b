/*
 * Loads ads from the Facebook Audience Network for a given activity: interstitials that show
 * themselves as soon as they load, and a banner added to the activity's banner_container view and
 * later destroyed. showReturnInterstitial only delegates, and destroyBanner expects the banner
 * that showBanner added to be the container's first child.
 */
package com.briveria.metaldetector;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

public class Ads {

    private static final String INTERSTITIAL_PLACEMENT_ID = "YOUR_PLACEMENT_ID";
    private static final String BANNER_PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    /**
     * Loads an interstitial and shows it once it has loaded.
     */
    public static void showInterstitial(Activity activity) {
        // Final so that the anonymous listener can call show() on this same ad once it has loaded.
        final InterstitialAd interstitialAd = new InterstitialAd(activity, INTERSTITIAL_PLACEMENT_ID);
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }
        });
        // The listener is set before loading starts, so the load result has a listener to reach.
        interstitialAd.loadAd();
    }

    public static void showReturnInterstitial(Activity activity) {
        showInterstitial(activity);
    }

    /**
     * Places a banner in the layout's banner container and loads it.
     */
    public static void showBanner(Activity activity) {
        AdView adView = new AdView(activity, BANNER_PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
        ((ViewGroup) activity.findViewById(R.id.banner_container)).addView(adView);
        adView.loadAd();
    }

    public static void destroyBanner(Activity activity) {
        // Does nothing when the container has no child; otherwise it destroys only the first
        // child, which must be an AdView or the cast throws.
        ViewGroup container = activity.findViewById(R.id.banner_container);
        if (container.getChildCount() > 0) {
            ((AdView) container.getChildAt(0)).destroy();
        }
    }
}
