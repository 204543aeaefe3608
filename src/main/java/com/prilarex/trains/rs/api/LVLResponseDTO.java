/*
 * A plain bean whose three properties the XML binding reads and writes through getters and
 * setters; @XmlRootElement lets it be written as a whole document.
 */
package com.prilarex.trains.rs.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The store licensing service's answer, as posted to the server's login.
 */
@XmlRootElement
public class LVLResponseDTO {
    /**
     * An int, so it reads as 0 until it is set.
     */
    private int responseCode;
    private String signedData;
    private String signature;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
