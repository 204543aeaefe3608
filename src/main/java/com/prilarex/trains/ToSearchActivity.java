package com.prilarex.trains;

/**
 * Receives the To field's search and hands it on to MainActivity.
 */
public class ToSearchActivity extends FromSearchActivity {
    @Override
    String searchAction() {
        return Intents.ACTION_SEARCH_TO;
    }

    @Override
    String suggestAction() {
        return Intents.ACTION_SUGGEST_TO;
    }
}

