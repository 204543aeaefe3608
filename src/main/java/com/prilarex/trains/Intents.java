/*
 * Defines the custom intent action names used for searching and suggesting the origin and
 * destination stations. Each name is prefixed with the app's package.
 */
package com.prilarex.trains;

public class Intents {
    public static final String ACTION_SEARCH_FROM =
            "com.prilarex.trains.intent.action.SEARCH_FROM";
    public static final String ACTION_SEARCH_TO =
            "com.prilarex.trains.intent.action.SEARCH_TO";
    public static final String ACTION_SUGGEST_FROM =
            "com.prilarex.trains.intent.action.SUGGEST_FROM";
    public static final String ACTION_SUGGEST_TO =
            "com.prilarex.trains.intent.action.SUGGEST_TO";
}
