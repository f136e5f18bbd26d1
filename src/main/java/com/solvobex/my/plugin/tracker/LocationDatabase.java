/*
 * Opens or creates the locations.db SQLite file at schema version 1 and, only when the file is
 * first created, runs the table statement held in LocationRecord.CREATE.
 */
package com.solvobex.my.plugin.tracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDatabase extends SQLiteOpenHelper {
	private final static String NAME = "locations.db";
	private final static int VERSION = 1;

	public LocationDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LocationRecord.CREATE);
	}

	/**
	 * There is only version 1, so there is nothing to upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
