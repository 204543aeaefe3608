/*
 * Stand-in for the store's licence library (com.google.android.vending.licensing), which can't be
 * had here: the types as this app calls them, not the published library.
 */
package com.google.android.vending.licensing;

/**
 * Decides from the licence server's answers whether the app may run, and caches the access token
 * it was given.
 */
public interface Policy {
    enum ResponseCode {
        LICENSED,
        NOT_LICENSED,
        /** No answer could be had; the cache stays as it is. */
        RETRY
    }

    void processServerResponse(ResponseCode response, AuthzResponse authz);

    boolean isTokenRefreshNeeded();

    String getCachedToken();
}
