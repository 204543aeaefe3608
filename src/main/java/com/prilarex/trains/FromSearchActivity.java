package com.prilarex.trains;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the From field's search: a submitted query or a chosen suggestion, handed on to
 * MainActivity, which fills the field.
 */
public class FromSearchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent forward = new Intent(this, MainActivity.class);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            forward.setAction(searchAction());
            forward.putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
        } else {
            forward.setAction(suggestAction());
            forward.setData(intent.getData());
        }
        startActivity(forward);
        finish();
    }

    String searchAction() {
        return Intents.ACTION_SEARCH_FROM;
    }

    String suggestAction() {
        return Intents.ACTION_SUGGEST_FROM;
    }
}
