/*
 * Stand-in for the store's licensing service, which can't be had here. It always refuses: its
 * answer is "not licensed", with no signed data and no signature.
 */
package com.google.android.vending.licensing;

class LicensingService {
    /** The licensing service's code for a user who holds no licence. */
    static final int NOT_LICENSED = 1;

    static class Answer {
        final int responseCode;
        final String signedData;
        final String signature;

        Answer(int responseCode, String signedData, String signature) {
            this.responseCode = responseCode;
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    static Answer checkLicense(int nonce, String packageName, String versionCode) {
        return new Answer(NOT_LICENSED, null, null);
    }
}
