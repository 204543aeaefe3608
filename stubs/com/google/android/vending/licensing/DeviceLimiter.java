/*
 * Stand-in for the store's licence library (com.google.android.vending.licensing), which can't be
 * had here: the types as this app calls them, not the published library.
 */
package com.google.android.vending.licensing;

/**
 * Limits the devices a licence may be used on. The app asks nothing of it.
 */
public interface DeviceLimiter {
}
