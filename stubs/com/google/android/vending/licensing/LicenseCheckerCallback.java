/*
 * Stand-in for the store's licence library (com.google.android.vending.licensing), which can't be
 * had here: the types as this app calls them, not the published library.
 */
package com.google.android.vending.licensing;

/**
 * Told how a licence check ended.
 */
public interface LicenseCheckerCallback {
    void allow();

    void dontAllow();
}
