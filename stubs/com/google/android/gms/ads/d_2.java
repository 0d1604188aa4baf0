// Stand-in for the play-services ads SDK, which is not served: names as the app calls them.
package com.google.android.gms.ads;

/** The ad request; it carries nothing. */
public class d_2 {

    /** The request builder. */
    public static class a_2 {
        public a_2() {
        }

        /** Builds the request. */
        public d_2 a() {
            return new d_2();
        }
    }
}
