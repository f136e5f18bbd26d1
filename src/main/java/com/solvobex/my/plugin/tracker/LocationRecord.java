/*
 * Defines the schema and content URIs for stored location fixes: the table, its column names, a
 * fixed read projection and the SQL that creates it. A helper packs one fix into ContentValues for
 * insertion through LocationRecordProvider.
 */
package com.solvobex.my.plugin.tracker;

import android.content.ContentValues;
import android.net.Uri;

public class LocationRecord {
	public final static String PATH = "Location";
	public static final Uri CONTENT_URI = LocationRecordProvider.CONTENT_URI.buildUpon().appendPath(PATH).build();
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.example.locationservice.location";
	public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/com.example.locationservice.location";
	public final static int CONTENT_TYPE_ID = 100;
	public final static int ITEM_CONTENT_TYPE_ID = 101;
	
	public final static String TABLE = "Locations";
	public final static String COLUMN_TIME = "time";
	public final static String COLUMN_LATITUDE = "latitude";
	public final static String COLUMN_LONGITUDE = "longitude";
	/**
	 * Readers index columns by this order (time 1, latitude 2, longitude 3), not by the column
	 * order in CREATE.
	 */
	public final static String[] PROJECTION = {"_id", COLUMN_TIME, COLUMN_LATITUDE, COLUMN_LONGITUDE};
	public final static String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_TIME + " TEXT NOT NULL," + COLUMN_LONGITUDE + " REAL " + "NOT NULL," + COLUMN_LATITUDE
			+ " REAL NOT NULL)";

	/**
	 * Keys match the column names, so the map can go straight to a table insert.
	 */
	public static ContentValues create(String time, double latitude, double longitude) {
		ContentValues values = new ContentValues(3);
		values.put(COLUMN_TIME, time);
		values.put(COLUMN_LATITUDE, latitude);
		values.put(COLUMN_LONGITUDE, longitude);
		return values;
	}

}
