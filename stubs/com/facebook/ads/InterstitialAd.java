// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which runs its code from a
// bundled DEX and needs the ad network: it has only the members that this app calls and loads no ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AbstractAdListener listener) {
    }

    /**
     * There is no ad network: nothing loads, so the listener is never told of an ad.
     */
    public void loadAd() {
    }

    public void show() {
    }
}
