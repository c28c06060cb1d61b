// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which runs its code from a
// bundled DEX and needs the ad network: it has only the members that this app calls and loads no ad.
package com.facebook.ads;

public interface Ad {
}
