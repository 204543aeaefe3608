/*
 * Decides when to show a rating prompt from counters kept in SharedPreferences. incrementUseCount
 * counts at most one use per interval. shouldShowPrompt needs a minimum usage period, a minimum
 * use count, an open display window since the first prompt, and no rating yet. The clock is a
 * Supplier, so a caller can supply its own time source through the package-private constructor.
 */
package com.prilarex.trains;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Supplier;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RatingReminder {

    private static final String PREF_USE_COUNT = "use_count";
    private static final String PREF_FIRST_USE = "first_use";
    private static final String PREF_LAST_USE = "last_use";
    private static final String PREF_DID_RATE = "did_rate";
    private static final String PREF_FIRST_PROMPT_SHOW = "first_prompt_show";
    private static final String PREF_RESET_STATS = "rating_reset_stats";

    private static final Logger log = Logger.getLogger(RatingReminder.class.getName());

    private final SharedPreferences prefs;
    private final Supplier<Long> timestampGenerator;

    /**
     * The three periods are not final because the constructor may replace them from preferences.
     */
    private long USE_MIN_INTERVAL_MS = 14400000; // 4 hours
    private long MIN_USAGE_PERIOD_MS = 86400000 * 7; // 7 days
    private long PROMPT_DISPLAY_PERIOD_MS = 86400000;
    private final int MIN_USE_COUNT = 5;

    RatingReminder(SharedPreferences prefs, Supplier<Long> timestampGenerator) {
        this.prefs = prefs;
        this.timestampGenerator = timestampGenerator;

        // Each threshold can be overridden by an int preference, so every value is limited to the
        // int range. The defaults fit: 7 days is 604800000ms.
        USE_MIN_INTERVAL_MS = prefs.getInt("rating_min_interval_ms", (int) USE_MIN_INTERVAL_MS);
        MIN_USAGE_PERIOD_MS = prefs.getInt("rating_min_usage_period_ms", (int) MIN_USAGE_PERIOD_MS);
        PROMPT_DISPLAY_PERIOD_MS = prefs.getInt("rating_prompt_display_period_ms", (int) PROMPT_DISPLAY_PERIOD_MS);
    }

    public RatingReminder(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context), new Supplier<Long>() {
            @Override
            public Long get() {
                return new Date().getTime();
            }
        });
    }

    /**
     * Increments the usage count if the timestamp for now is more than {@link RatingReminder#USE_MIN_INTERVAL_MS} since
     * the last recorded date.
     */
    public void incrementUseCount() {

        // The reset flag clears every statistic along with itself, so the count below starts again
        // from zero.
        if (prefs.getBoolean(PREF_RESET_STATS, false)) {
            prefs.edit()
                    .remove(PREF_RESET_STATS)
                    .remove(PREF_DID_RATE)
                    .remove(PREF_FIRST_PROMPT_SHOW)
                    .remove(PREF_FIRST_USE)
                    .remove(PREF_LAST_USE)
                    .remove(PREF_USE_COUNT)
                    .apply();
        }

        int currentCount = prefs.getInt(PREF_USE_COUNT, 0);
        long now = timestampGenerator.get();
        long lastUse = prefs.getLong(PREF_LAST_USE, 0);
        // firstUse falls back to now and is saved only when a use is counted. Because lastUse
        // starts at 0, the first call always counts. With the 4h default, calls at 0h, 2h and 5h
        // count as two uses.
        long firstUse = prefs.getLong(PREF_FIRST_USE, now);
        log.log(Level.INFO, "incrementUseCount, now = {0}, lastUse = {1}, firstUse = {2}", new Object[]{now, lastUse, firstUse});
        if (now - lastUse > USE_MIN_INTERVAL_MS) {
            prefs.edit().putInt(PREF_USE_COUNT, currentCount + 1)
                    .putLong(PREF_LAST_USE, now)
                    .putLong(PREF_FIRST_USE, firstUse)
                    .apply();
        }
    }

    public boolean shouldShowPrompt() {
        int useCount = prefs.getInt(PREF_USE_COUNT, 0);

        long now = timestampGenerator.get();
        long firstUse = prefs.getLong(PREF_FIRST_USE, now);
        // Before any prompt, firstPrompt falls back to now, so the difference is 0 and the window
        // is open. After didShowPrompt, the window closes one display period, by default a day,
        // after the first showing.
        long firstPrompt  = prefs.getLong(PREF_FIRST_PROMPT_SHOW, now);
        return (now - firstUse) > MIN_USAGE_PERIOD_MS &&
                useCount >= MIN_USE_COUNT &&
                (now - firstPrompt) < PROMPT_DISPLAY_PERIOD_MS &&
                !prefs.getBoolean(PREF_DID_RATE, false);
    }

    public void didShowPrompt() {
        // Reading the stored value first keeps the earliest showing, so only the first call sets
        // the time.
        long firstPrompt  = prefs.getLong(PREF_FIRST_PROMPT_SHOW, timestampGenerator.get());
        prefs.edit().putLong(PREF_FIRST_PROMPT_SHOW, firstPrompt).apply();
    }

    public void didRate() {
        // Once set, this flag makes shouldShowPrompt always false until the stats are reset.
        prefs.edit().putBoolean(PREF_DID_RATE, true).apply();
    }
}
