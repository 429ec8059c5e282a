/*
 * Stand-in for Google Mobile Ads' AdRequest (the ad service is not served here): an empty request
 * made by its Builder.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** No ad can be had here: the stand-in's AdView answers every request with this code. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
