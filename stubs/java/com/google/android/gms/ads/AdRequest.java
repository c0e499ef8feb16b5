// Stand-in for Google Play services' AdRequest: an empty request token, since no ads are served.
package com.google.android.gms.ads;

/**
 * A request for an ad. It carries no targeting; the stand-in AdView ignores it.
 */
public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds an empty AdRequest.
     */
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
