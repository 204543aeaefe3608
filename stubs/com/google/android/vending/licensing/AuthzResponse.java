/*
 * Stand-in for the store's licence library (com.google.android.vending.licensing), which can't be
 * had here: the types as this app calls them, not the published library.
 */
package com.google.android.vending.licensing;

import java.util.Date;

/**
 * The licence server's answer: the licensing response code, its raw data, and on success the
 * access token and its expiry.
 */
public class AuthzResponse {
    public final int responseCode;
    public final String responseData;
    public final String accessToken;
    public final Date expiry;

    public AuthzResponse(int responseCode, String responseData, String accessToken, Date expiry) {
        this.responseCode = responseCode;
        this.responseData = responseData;
        this.accessToken = accessToken;
        this.expiry = expiry;
    }
}
