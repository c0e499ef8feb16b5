// Stand-in for Google Play services' Scope: an OAuth scope string a client asks for.
package com.google.android.gms.common.api;

/**
 * An authorisation scope, e.g. "https://www.googleapis.com/auth/fitness.body.write". The stand-in
 * grants every scope, so it is only carried.
 */
public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
