/*
 * Loads the station list once, in the constructor, into a map ordered as the file is. A missing
 * resource fails construction with an IOException, and each lookup then reads the map alone.
 */
package com.prilarex.trains.core.stations;

import com.prilarex.utils.StandardCharsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads stations.csv beside this class: one station a line, its CRS code, a comma and its name.
 */
public class CSVStationLookup implements StationLookup {
    /**
     * LinkedHashMap keeps the file's order; a repeated code takes the later name but keeps its
     * first position.
     */
    private final Map<String, String> codesToNames = new LinkedHashMap<String, String>();

    public CSVStationLookup() throws IOException {
        InputStream is = CSVStationLookup.class.getResourceAsStream("stations.csv");
        if (is == null) {
            throw new IOException("No station list");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int comma = line.indexOf(',');
                // A line with no comma or with an empty code is skipped. Only the first comma
                // splits, so a name holding commas stays whole: " KGX , London Kings Cross" gives
                // KGX and London Kings Cross.
                if (comma > 0) {
                    codesToNames.put(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    @Override
    public Iterable<Map.Entry<String, String>> getStationCodesToNames() {
        // A live view of the map, not a copy.
        return codesToNames.entrySet();
    }

    @Override
    public String stationName(String crs) {
        return codesToNames.get(crs);
    }
}
