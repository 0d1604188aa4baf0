// Stand-in for the play-services ads SDK, which is not served: names as the app calls them.
package com.google.android.gms.ads.y;

/** Load callback of a rewarded ad; every method is a no-op until overridden. */
public abstract class d_2 {
    public d_2() {
    }

    /** The ad was loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void a(int errorCode) {
    }
}
