/*
 * Stand-in for the store's licence library (com.google.android.vending.licensing), which can't be
 * had here: the types as this app calls them, not the published library.
 */
package com.google.android.vending.licensing;

import com.prilarex.utils.Callback;

/**
 * One licence check: a nonce from the validator, the store's licensing service asked with it, and
 * its answer handed to the validator to exchange for an access token. handleResponse ends it.
 */
public abstract class AbstractLicenseValidator {
    private final Policy policy;
    private final LicenseCheckerCallback callback;
    private final String packageName;
    private final String versionCode;

    protected AbstractLicenseValidator(Policy policy, DeviceLimiter deviceLimiter, LicenseCheckerCallback callback,
                                       String packageName, String versionCode) {
        this.policy = policy;
        this.callback = callback;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    /**
     * Gives the consumer a fresh nonce, or null when none could be had.
     */
    protected abstract void getNonce(Callback<Integer> nonceConsumer);

    /**
     * Exchanges the licensing service's answer for an access token, then calls handleResponse.
     */
    protected abstract void fetchAccessToken(int responseCode, String signedData, String signature);

    public void checkAccess() {
        getNonce(new Callback<Integer>() {
            @Override
            public void call(Integer nonce) {
                if (nonce == null) {
                    handleResponse(Policy.ResponseCode.RETRY, null);
                } else {
                    LicensingService.Answer answer = LicensingService.checkLicense(nonce, packageName, versionCode);
                    fetchAccessToken(answer.responseCode, answer.signedData, answer.signature);
                }
            }
        });
    }

    protected void handleResponse(Policy.ResponseCode response, AuthzResponse authz) {
        policy.processServerResponse(response, authz);
        if (response == Policy.ResponseCode.LICENSED) {
            callback.allow();
        } else {
            callback.dontAllow();
        }
    }
}
