/*
 * Bean marked as a JAXB root element that carries an access token string and a long expiry value,
 * each with a plain getter and setter.
 */
package com.prilarex.trains.rs.api;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuthzResponseDTO {
    private String accessToken;
    /**
     * Primitive long, so it reads 0 until the setter is called.
     */
    private long tokenExpiryTimestampMs;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getTokenExpiryTimestampMs() {
        return tokenExpiryTimestampMs;
    }

    public void setTokenExpiryTimestampMs(long tokenExpiryTimestampMs) {
        this.tokenExpiryTimestampMs = tokenExpiryTimestampMs;
    }
}
