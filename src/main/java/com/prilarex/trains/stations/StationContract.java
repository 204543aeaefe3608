/*
 * Shared names for the station provider's authority, the stations view, the search suggestion view
 * and their columns; extending BaseColumns adds the _ID column name.
 */
package com.prilarex.trains.stations;

import android.provider.BaseColumns;

public interface StationContract extends BaseColumns {
    String PROVIDER_AUTHORITY = "com.prilarex.trains.stationprovider";
    String TABLE_NAME = "stations";
    String VIEW_NAME_SUGGEST = "search_suggest_query";
    String COLUMN_NAME_STATION_CODE = "station_code";
    String COLUMN_NAME_STATION_NAME = "station_name";
    String COLUMN_NAME_STATION_DESCRIPTION = "station_description";
}
