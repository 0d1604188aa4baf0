// Stand-in for the play-services ads SDK, which is not served: names as the app calls them.
package com.google.android.gms.ads.y;

/** The reward item handed to the reward callback; nothing reads it. */
public interface a_2 {
}
