/*
 * Caches the licensing access token and its expiry in default shared preferences. A LICENSED
 * response stores both, and NOT_LICENSED clears both. Two boolean preferences each force one stale
 * or expired result, for testing, and are cleared when read.
 */
package com.prilarex.trains;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.Policy;

import java.util.Date;
import java.util.logging.Logger;

public class CachingPolicy implements Policy {
    private static final Logger log = Logger.getLogger(CachingPolicy.class.getName());
    private final SharedPreferences prefs;

    /** A token expiring within this period (in ms) is refreshed. Three days. */
    private static final long TOKEN_REFRESH_PERIOD_MS = 3L * 24L * 60L * 60L * 1000L;

    private final String PREF_ACCESS_TOKEN = "access_token";
    private final String PREF_ACCESS_TOKEN_EXPIRY = "access_token_expiry";
    private final String PREF_SIMULATE_OLD_TOKEN = "simulate_old_token";
    private final String PREF_SIMULATE_EXPIRED_TOKEN = "simulate_expired_token";

    public CachingPolicy(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void processServerResponse(ResponseCode response, AuthzResponse authz) {
        // Response codes other than LICENSED and NOT_LICENSED leave the cached token as it is.
        if (response == ResponseCode.LICENSED) {
            prefs.edit().
                    putString(PREF_ACCESS_TOKEN, authz.accessToken).
                    putLong(PREF_ACCESS_TOKEN_EXPIRY, authz.expiry.getTime()).apply();
        } else if (response == ResponseCode.NOT_LICENSED) {
            invalidateToken();
        }
    }

    @Override
    public boolean isTokenRefreshNeeded() {
        // The simulate flag is removed as it is read, so it forces exactly one refresh.
        if (prefs.getBoolean(PREF_SIMULATE_OLD_TOKEN, false)) {
            prefs.edit().remove(PREF_SIMULATE_OLD_TOKEN).apply();
            return true;
        }
        long expiry = prefs.getLong(PREF_ACCESS_TOKEN_EXPIRY, 0L);
        long now = new Date().getTime();
        // A missing expiry reads as 0, so a refresh is always needed. Example: with an expiry 2
        // days ahead, now plus 3 days exceeds it and the method returns true. With an expiry 4
        // days ahead, it returns false.
        return now + TOKEN_REFRESH_PERIOD_MS > expiry;
    }

    @Override
    public String getCachedToken() {
        long expiry = prefs.getLong(PREF_ACCESS_TOKEN_EXPIRY, 0L);
        if (prefs.getBoolean(PREF_SIMULATE_EXPIRED_TOKEN, false)) {
            prefs.edit().remove(PREF_SIMULATE_EXPIRED_TOKEN).apply();
            return null;
        }
        // A missing expiry reads as 0, which is in the past, so null is returned without reading
        // the token.
        if (expiry < new Date().getTime()) {
            return null;
        } else {
            return prefs.getString(PREF_ACCESS_TOKEN, null);
        }
    }

    public int getMaxRetries() {
        return 10;
    }

    void invalidateToken() {
        // Both keys are removed together so that a token never remains without its expiry.
        prefs.edit().remove(PREF_ACCESS_TOKEN).remove(PREF_ACCESS_TOKEN_EXPIRY).apply();
    }
}
