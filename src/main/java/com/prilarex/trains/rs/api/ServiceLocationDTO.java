/*
 * Holds one destination of a service as its crs string, with no checks.
 */
package com.prilarex.trains.rs.api;

public class ServiceLocationDTO {
    private String crs;

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }
}
