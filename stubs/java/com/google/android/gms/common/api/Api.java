// Stand-in for Google Play services' Api: a named token for a service a client asks for.
package com.google.android.gms.common.api;

/**
 * Identifies a service, such as Fitness.HISTORY_API, given to GoogleApiClient.Builder.addApi.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
