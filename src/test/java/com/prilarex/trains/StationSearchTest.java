/*
 * Queries StationProvider through the application's ContentResolver, and drives FromSearchActivity
 * and ToSearchActivity through to MainActivity. column drains one column of a cursor and closes
 * it; suggest queries the suggestion URI with the typed text as the only argument. search starts
 * the chosen search activity with the intent, checks that it finished and forwarded an intent to
 * MainActivity, and delivers that intent with newIntent. RecordingStationProvider keeps each
 * cursor it returns so a test can check afterwards that all were closed.
 */
package com.prilarex.trains;

import static com.prilarex.trains.AppTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.prilarex.trains.stations.StationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {
    private static final Uri SUGGEST = Uri.parse("content://com.prilarex.trains.stationprovider/search_suggest_query");

    /**
     * Starts before the first row and closes the cursor at the end, so each cursor can be read
     * once only.
     */
    private List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return values;
    }

    private List<String> suggest(String typed) {
        // As the search view asks: the typed text is the only selection argument.
        return column(resolver().query(SUGGEST, null, " ?", new String[] {typed}, null), SearchManager.SUGGEST_COLUMN_TEXT_1);
    }

    private ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void suggestionsMatchNameCodeOrALaterWordSortedByName() {
        Robolectric.setupContentProvider(StationProvider.class, "com.prilarex.trains.stationprovider");
        // "king" matches the start of a name, and "London Kings Cross" through a later word; "kg"
        // matches the codes KGL and KGX. Either way the list is sorted by name.
        assertEquals(Arrays.asList("Kings Langley (KGL)", "Kings Lynn (KLN)", "Kingston (KNG)", "London Kings Cross (KGX)"), suggest("king"));
        assertEquals(Arrays.asList("Kings Langley (KGL)", "London Kings Cross (KGX)"), suggest("kg"));
        assertEquals(Arrays.asList(), suggest("zzz"));

        // A suggestion's data URI is a single-row URI that reads back as "Name (CRS)".
        String data = column(resolver().query(SUGGEST, null, null, new String[] {"royston"}, null), SearchManager.SUGGEST_COLUMN_INTENT_DATA).get(0);
        assertEquals(Arrays.asList("Royston (RYS)"), column(resolver().query(Uri.parse(data), null, null, null, null), "station_description"));
        // A single-row stations URI also answers with the code column; row 1 is CBG.
        assertEquals(Arrays.asList("CBG"), column(resolver().query(Uri.parse("content://com.prilarex.trains.stationprovider/stations/1"), null, null, null, null), "station_code"));

        // Unmatched URIs and a suggest query without its one argument give the empty cursor.
        assertEquals(0, resolver().query(Uri.parse("content://com.prilarex.trains.stationprovider/stations/abc"), null, null, null, null).getCount());
        // An empty argument array gives an empty cursor rather than an exception.
        assertEquals(0, resolver().query(SUGGEST, null, null, new String[0], null).getCount());
    }

    /** Hands the search view's intent to the field's search activity and its answer to MainActivity. */
    private void search(ActivityController<MainActivity> main, Class<? extends Activity> searchActivity, Intent intent) {
        // setClass aims the intent at the chosen search activity, which finishes as soon as it has
        // forwarded its answer.
        Activity searcher = Robolectric.buildActivity(searchActivity, intent.setClass(main.get(), searchActivity)).setup().get();
        assertTrue(searcher.isFinishing());
        Intent forwarded = shadowOf(searcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // newIntent delivers the answer as to a MainActivity that is already running.
        main.newIntent(forwarded);
    }

    @Test
    public void searchActivitiesFillTheFields() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A suggestion carries a station row URI as its data; row 11 reads back as KGX.
        Intent suggestion = new Intent(Intents.ACTION_SUGGEST_FROM, Uri.parse("content://com.prilarex.trains.stationprovider/stations/11"));
        search(main, FromSearchActivity.class, suggestion);
        assertEquals("London Kings Cross (KGX)", field(main.get(), R.id.from_edittext).getQuery().toString());

        search(main, ToSearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cambridge"));
        assertEquals("Cambridge (CBG)", field(main.get(), R.id.to_edittext).getQuery().toString());

        // A query that matches no station leaves the field empty.
        search(main, ToSearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
        assertEquals("", field(main.get(), R.id.to_edittext).getQuery().toString());
    }

    /** The station provider, keeping each cursor that it hands out. */
    public static class RecordingStationProvider extends StationProvider {
        /**
         * Static so the test can read the cursors after the provider instance made them.
         */
        static final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void savedStationsComeBackOnStart() {
        // Registered under the same authority, so it takes the place of the plain provider for
        // this test.
        Robolectric.setupContentProvider(RecordingStationProvider.class, "com.prilarex.trains.stationprovider");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("src_crs", "CBG").putString("dst_crs", "KGX").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Cambridge (CBG)", field(main, R.id.from_edittext).getQuery().toString());
        assertEquals("London Kings Cross (KGX)", field(main, R.id.to_edittext).getQuery().toString());
        // One query for each saved code, and each cursor is closed once the fields are filled.
        assertEquals(2, RecordingStationProvider.cursors.size());
        for (Cursor cursor : RecordingStationProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }
}
