/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * Handed to OnInitializationCompleteListener; it carries nothing, as nothing in the project reads it.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    public InitializationStatus() {}
}
