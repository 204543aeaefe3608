/*
 * Creates and versions the SQLite database behind the station provider. onCreate builds a
 * station_data table, a stations view that adds a combined description column, and a suggestion
 * view on top of that, then fills the table from CSVStationLookup. onUpgrade drops whatever the
 * old version had and calls onCreate, so every upgrade rebuilds and repopulates everything.
 */
package com.prilarex.trains.stations;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.prilarex.trains.core.stations.CSVStationLookup;
import com.prilarex.trains.core.stations.StationLookup;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StationDbHelper extends SQLiteOpenHelper implements StationContract {
    private static final Logger log = Logger.getLogger(StationDbHelper.class.getName());
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
     * database.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "stations.db";
    public StationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on the station code makes a duplicate code fail its insert, which the loop below
        // turns into an exception.
        String sql = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY,  %s TEXT,  %s TEXT, UNIQUE ( %s ) ON CONFLICT ROLLBACK )",
                "station_data", _ID, COLUMN_NAME_STATION_CODE, COLUMN_NAME_STATION_NAME, COLUMN_NAME_STATION_CODE);
        db.execSQL(sql);
        // The description joins name and code, so name Alpha with code ALP gives "Alpha (ALP)".
        sql = String.format("CREATE VIEW IF NOT EXISTS %s AS SELECT *, %s || ' (' || %s || ')' AS %s FROM station_data",
                TABLE_NAME, COLUMN_NAME_STATION_NAME, COLUMN_NAME_STATION_CODE, COLUMN_NAME_STATION_DESCRIPTION);
        db.execSQL(sql);
        Uri baseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(PROVIDER_AUTHORITY)
                .appendPath(TABLE_NAME)
                .build();
        sql = String.format("CREATE VIEW IF NOT EXISTS %s " +
                "AS SELECT *, %s AS %s, '%s/' || %s AS %s FROM %s",
                VIEW_NAME_SUGGEST, COLUMN_NAME_STATION_DESCRIPTION, SearchManager.SUGGEST_COLUMN_TEXT_1,
                baseUri.toString(), _ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA, TABLE_NAME);
        db.execSQL(sql);
        try {
            StationLookup lookup = new CSVStationLookup();
            // Ids are assigned from 0 in the lookup's iteration order, so the first entry gets id
            // 0.
            int i = 0;
            for (Map.Entry<String, String> codeName : lookup.getStationCodesToNames()) {
                ContentValues values = new ContentValues();
                values.put(_ID, i++);
                values.put(COLUMN_NAME_STATION_CODE, codeName.getKey());
                values.put(COLUMN_NAME_STATION_NAME, codeName.getValue());
                // SQLiteDatabase.insert returns -1 on failure; throwing here aborts onCreate, and
                // SQLiteOpenHelper commits the schema version only after onCreate returns
                // normally.
                if (db.insert("station_data", null, values) == -1) {
                    throw new RuntimeException(String.format("Couldn't insert row %s, %s", codeName.getKey(), codeName.getValue()));
                }
            }
        } catch (IOException ex) {
            // Logged and rethrown unchecked, because onCreate cannot declare IOException.
            log.log(Level.SEVERE, "Unable to create station lookup");
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the old schema objects for the previous version, then rebuild from scratch.
        if (oldVersion == 1) {
            // A version 1 database held "stations" as a table, which must go before onCreate can
            // create a view of that name.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
        }
        // A version 2 database already had the current three objects, so all of them are dropped
        // before the rebuild.
        if (oldVersion == 2) {
            db.execSQL(String.format("DROP TABLE IF EXISTS station_data"));
            db.execSQL(String.format("DROP VIEW IF EXISTS %s", VIEW_NAME_SUGGEST));
            db.execSQL(String.format("DROP VIEW IF EXISTS %s", TABLE_NAME));
        }
        onCreate(db);
    }
}
