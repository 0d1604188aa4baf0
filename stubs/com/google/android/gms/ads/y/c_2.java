// Stand-in for the play-services ads SDK, which is not served: names as the app calls them.
package com.google.android.gms.ads.y;

/** Show callback of a rewarded ad; every method is a no-op until overridden. */
public abstract class c_2 {
    public c_2() {
    }

    /** The ad was closed. */
    public void a() {
    }

    /** The ad was opened. */
    public void b() {
    }

    /** The reward was earned. */
    public void a(a_2 rewardItem) {
    }

    /** The ad failed to show. */
    public void a(int errorCode) {
    }
}
