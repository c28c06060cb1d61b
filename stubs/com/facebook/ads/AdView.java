// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which runs its code from a
// bundled DEX and needs the ad network: it has only the members that this app calls and loads no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty banner view: there is no ad network, so no ad loads into it.
 */
public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
