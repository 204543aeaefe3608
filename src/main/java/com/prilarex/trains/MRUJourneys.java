/*
 * Stores journeys as source and destination pairs and returns them as a list.
 */
package com.prilarex.trains;

import com.prilarex.utils.Pair;

import java.util.List;

public interface MRUJourneys {
    void addJourney(Pair<String, String> journey);
    List<Pair<String, String>> getMRUList();
}
