// Stand-in for the play-services ads SDK, which is not served: names as the app calls them.
package com.google.android.gms.ads.initialization;

/**
 * Declares no getAdapterStatusMap, unlike the SDK's.
 */
public interface InitializationStatus {
}
