/*
 * Plain data holder for one departure, filled by its setters and read by its getters; nothing is
 * parsed or checked, so the times stay as the strings that were set.
 */
package com.prilarex.trains.rs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One departure: scheduled (std) and expected (etd) time, platform and destinations.
 */
public class ServiceItemDTO {
    /**
     * Starts as an empty list, so a reader can append destinations without a null check;
     * setDestination swaps in the caller's list itself.
     */
    private List<ServiceLocationDTO> destination = new ArrayList<ServiceLocationDTO>();
    private String std;
    private String etd;
    private String platform;

    public List<ServiceLocationDTO> getDestination() {
        return destination;
    }

    public void setDestination(List<ServiceLocationDTO> destination) {
        this.destination = destination;
    }

    public String getStd() {
        return std;
    }

    public void setStd(String std) {
        this.std = std;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
