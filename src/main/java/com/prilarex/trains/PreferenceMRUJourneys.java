/*
 * Keeps a bounded, oldest-first list of (source, destination) pairs as one JSON string in
 * SharedPreferences, shaped {"mruList":[{"src":…,"dst":…},…]}. getMRUList parses it; addJourney
 * reads, reorders, trims and rewrites the whole string.
 */
package com.prilarex.trains;

import android.content.SharedPreferences;

import com.google.common.collect.Lists;
import com.prilarex.utils.Pair;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceMRUJourneys implements MRUJourneys {
    private static final String PREF_MRU_JOURNEYS = "mruJourneys";
    private final SharedPreferences prefs;
    private final int maxSize;
    private static final String KEY_MRU_LIST = "mruList";
    private static final String KEY_SRC = "src";
    private static final String KEY_DST = "dst";

    public PreferenceMRUJourneys(SharedPreferences prefs, int maxSize) {
        this.prefs = prefs;
        this.maxSize = maxSize;
    }

    @Override
    public List<Pair<String, String>> getMRUList() {
        List<Pair<String, String>> journeys = Lists.newArrayList();
        // The default "{}" has no mruList, so getJSONArray throws and an empty list is returned. A
        // malformed entry part way through returns the pairs read before it.
        String prefString = prefs.getString(PREF_MRU_JOURNEYS, "{}");
        try {
            JSONObject jsonObject = new JSONObject(prefString);
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_MRU_LIST);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonJourney = jsonArray.getJSONObject(i);
                String srcCrs = jsonJourney.getString(KEY_SRC);
                String dstCrs = jsonJourney.getString(KEY_DST);
                journeys.add(Pair.of(srcCrs, dstCrs));
            }
        } catch (JSONException e) {
            Logger.getLogger(PreferenceMRUJourneys.class.getName()).log(Level.WARNING, "Unable to read MRU preferences", e);
        }
        return journeys;
    }

    @Override
    public void addJourney(Pair<String, String> journey) {
        List<Pair<String, String>> mruList = getMRUList();
        // remove depends on Pair equality: a repeated journey moves to the end instead of being
        // duplicated. With maxSize 8, a ninth entry makes the subList keep indices 1–8, dropping
        // the oldest.
        mruList.remove(journey);
        mruList.add(journey);
        if (mruList.size() > maxSize) {
            mruList = mruList.subList(mruList.size() - maxSize, mruList.size());
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (Pair<String, String> pair : mruList) {
                JSONObject jsonPair = new JSONObject();
                jsonPair.put(KEY_SRC, pair.first);
                jsonPair.put(KEY_DST, pair.second);
                jsonArray.put(jsonPair);
            }
            jsonObject.put(KEY_MRU_LIST, jsonArray);
            prefs.edit().putString(PREF_MRU_JOURNEYS, jsonObject.toString()).apply();
        } catch (JSONException ex) {
            Logger.getLogger(PreferenceMRUJourneys.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
