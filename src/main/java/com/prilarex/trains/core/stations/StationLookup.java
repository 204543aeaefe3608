package com.prilarex.trains.core.stations;

import java.util.Map;

/**
 * Station names by CRS code.
 */
public interface StationLookup {
    /**
     * Every station as code to name, always in the same order.
     */
    Iterable<Map.Entry<String, String>> getStationCodesToNames();

    /**
     * The station's name, or null for an unknown code.
     */
    String stationName(String crs);
}
