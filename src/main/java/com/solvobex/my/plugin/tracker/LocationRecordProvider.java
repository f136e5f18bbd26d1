/*
 * Serves the location table through content URIs: the collection URI, and one-item URIs built by
 * appending a segment. Each operation maps the URI to an id with a shared UriMatcher, opens the
 * helper's database and runs one SQL call; unmatched URIs give null or zero. Queries on an item
 * URI add an _id filter to the caller's selection. Insert, update and delete treat both URI kinds
 * alike.
 */
package com.solvobex.my.plugin.tracker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

public class LocationRecordProvider extends ContentProvider {
	public final static String AUTHORITY = "com.solvobex.my.plugin.tracker";
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Built once when the class loads; maps Location to the collection id and Location/<any
	 * segment> to the item id.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();
	private LocationDatabase dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new LocationDatabase(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case LocationRecord.CONTENT_TYPE_ID:
				return LocationRecord.CONTENT_TYPE;
			case LocationRecord.ITEM_CONTENT_TYPE_ID:
				return LocationRecord.ITEM_CONTENT_TYPE;
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri contentUri = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
			case LocationRecord.CONTENT_TYPE_ID:
			case LocationRecord.ITEM_CONTENT_TYPE_ID:
				// insertOrThrow raises an SQLException if the row is rejected; on success the new
				// row id is appended to the collection URI, e.g. id 7 gives Location/7.
				long id = db.insertOrThrow(LocationRecord.TABLE, null, values);
				contentUri = ContentUris.withAppendedId(LocationRecord.CONTENT_URI, id);
		}
		return contentUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int deleted = 0;
		switch (uriMatcher.match(uri)) {
			case LocationRecord.CONTENT_TYPE_ID:
			case LocationRecord.ITEM_CONTENT_TYPE_ID:
				deleted = db.delete(LocationRecord.TABLE, selection, selectionArgs);
		}

		return deleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int updated = 0;
		switch (uriMatcher.match(uri)) {
			case LocationRecord.CONTENT_TYPE_ID:
			case LocationRecord.ITEM_CONTENT_TYPE_ID:
				updated = db.update(LocationRecord.TABLE, values, selection, selectionArgs);
		}

		return updated;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
			// Falls through to the collection case after narrowing the selection, so both cases
			// share one query.
			case LocationRecord.ITEM_CONTENT_TYPE_ID:
				selection = addSelection(selection, "_id=?");
				// The id goes last in the arguments because _id=? is appended last in the
				// selection; e.g. selection time>? with args {t} on Location/42 becomes time>? AND
				// _id=? with {t, 42}.
				selectionArgs = addSelectionArg(selectionArgs, getItemId(uri));
			case LocationRecord.CONTENT_TYPE_ID:
				cursor = db.query(LocationRecord.TABLE, projection, selection, selectionArgs,
						null, null, sortOrder);
		}

		return cursor;
	}

	private static String getItemId(Uri uri) {
		return uri.getLastPathSegment();
	}

	private static String addSelection(String oldSelection, String newSelection) {
		return (!TextUtils.isEmpty(oldSelection) ? oldSelection + " AND " : "") + newSelection;
	}

	private static String[] addSelectionArg(String[] oldArgs, String newArg) {
		// A null argument array becomes a one-element array holding just the id.
		if (oldArgs == null) {
			return new String[] {newArg};
		} else {
			String[] newArgs = Arrays.copyOf(oldArgs, oldArgs.length + 1);
			newArgs[oldArgs.length] = newArg;
			return newArgs;
		}
	}

	private static UriMatcher buildUriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, LocationRecord.PATH, LocationRecord.CONTENT_TYPE_ID);
		uriMatcher.addURI(AUTHORITY, LocationRecord.PATH + "/*", LocationRecord.ITEM_CONTENT_TYPE_ID);
		return uriMatcher;
	}

}
