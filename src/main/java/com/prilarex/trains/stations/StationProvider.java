/*
 * Read-only content provider over StationDbHelper's views, serving search suggestions, single
 * stations by id and general station queries. A UriMatcher built in onCreate maps each URI to one
 * of three codes, and query picks a view, filter and order for each. Any URI it does not match
 * gets an empty cursor, and every write method throws.
 */
package com.prilarex.trains.stations;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Locale;
import java.util.logging.Logger;

public class StationProvider extends ContentProvider {
    private static final Logger log = Logger.getLogger(StationProvider.class.getName());
    /**
     * Codes returned by uriMatcher; no match yields UriMatcher.NO_MATCH, which is handled by the
     * fallback branch in query.
     */
    private static final int URI_MATCH_SUGGEST = 1;
    private static final int URI_MATCH_SUGGEST_ID = 2;
    private static final int URI_MATCH_STATIONS = 3;

    private StationDbHelper dbHelper;
    private UriMatcher uriMatcher;
    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(StationContract.PROVIDER_AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, URI_MATCH_SUGGEST);
        // "#" matches only a numeric segment, the form built into the suggestion view's intent
        // data.
        uriMatcher.addURI(StationContract.PROVIDER_AUTHORITY, StationContract.TABLE_NAME + "/#", URI_MATCH_SUGGEST_ID);
        uriMatcher.addURI(StationContract.PROVIDER_AUTHORITY, StationContract.TABLE_NAME, URI_MATCH_STATIONS);
        this.dbHelper = new StationDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = this.uriMatcher.match(uri);
        // Name order applies only to suggestion results; the other branches use no sort or the
        // caller's.
        String sortBy = String.format("%s ASC", StationContract.COLUMN_NAME_STATION_NAME);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor;
        // A suggestion query needs exactly one selection arg; any other count falls through to the
        // empty cursor below.
        if (match == URI_MATCH_SUGGEST && selectionArgs.length == 1) {
            // Typed "ab" becomes the args "AB%", "AB%" and "% AB%", matching names starting with
            // AB, codes starting with AB, or names having a later word starting with AB.
            String theArg = selectionArgs[0].toUpperCase(Locale.US);
            String selectSuggest = String.format("%s LIKE ? OR %s LIKE ? OR %s LIKE ?",
                    StationContract.COLUMN_NAME_STATION_NAME, StationContract.COLUMN_NAME_STATION_CODE, StationContract.COLUMN_NAME_STATION_NAME);
            cursor = db.query(StationContract.VIEW_NAME_SUGGEST, projection, selectSuggest,
                    new String[] { theArg +"%" , theArg + "%", "% " + theArg + "%" }, null, null, sortBy);
        } else if (match == URI_MATCH_SUGGEST_ID) {
            // The id is taken from the URI, so .../stations/5 queries _id = '5'.
            cursor = db.query(StationContract.TABLE_NAME, projection, String.format("%s = ?", StationContract._ID),
                    new String[] { uri.getLastPathSegment() }, null, null, null);
        } else if (match == URI_MATCH_STATIONS) {
            // Caller's selection, args and sortOrder are passed through unchanged.
            cursor = db.query(StationContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        }
        else {
            // Columns match what the search framework reads from suggestions, so callers get zero
            // rows rather than null.
            cursor = new MatrixCursor(new String[] {StationContract._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String ret;
        // Single-station URIs fall to the default and get a null type.
        switch (uriMatcher.match(uri)) {
            case URI_MATCH_STATIONS:
            case URI_MATCH_SUGGEST:
                ret = "vnd.android.cursor.dir/vnd.com.prilarex.trains.stationprovider";
                break;
            default:
                ret = null;
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are written only by StationDbHelper.onCreate; insert, delete and update all throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
