/*
 * Exercises LocationRecordProvider through the app's ContentResolver: inserts, item and collection
 * queries, update and delete by selection, MIME types, and the null results for a URI the provider
 * does not match. Each test expects an empty table at its start.
 */
package com.solvobex.my.plugin.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest declares it, reached through the app's ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class LocationRecordProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insert(String time, double latitude, double longitude) {
		return resolver.insert(LocationRecord.CONTENT_URI, LocationRecord.create(time, latitude, longitude));
	}

	/**
	 * Joins the time column of every row at uri, sorted by time, each followed by a semicolon; an
	 * empty table gives an empty string.
	 */
	private String times(Uri uri) {
		StringBuilder times = new StringBuilder();
		try (Cursor cursor = resolver.query(uri, LocationRecord.PROJECTION, null, null, LocationRecord.COLUMN_TIME)) {
			while (cursor.moveToNext()) {
				times.append(cursor.getString(1)).append(';');
			}
		}
		return times.toString();
	}

	@Test
	public void insertReturnsTheRowThatAQueryOfItsUriReturns() {
		insert("2026-01-01 10:00:00.000", 45.0, 9.0);
		Uri second = insert("2026-01-01 10:00:01.000", 45.1, 9.1);

		// Querying the item URI that insert returned yields only that row, and its _id column
		// equals the URI's last path segment.
		try (Cursor cursor = resolver.query(second, LocationRecord.PROJECTION, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals(second.getLastPathSegment(), cursor.getString(0));
			assertEquals("2026-01-01 10:00:01.000", cursor.getString(1));
			assertEquals(45.1, cursor.getDouble(2), 0);
			assertEquals(9.1, cursor.getDouble(3), 0);
		}
	}

	@Test
	public void updateAndDeleteFollowTheSelection() {
		insert("2026-01-01 10:00:00.000", 45.0, 9.0);
		insert("2026-01-01 10:00:01.000", 45.1, 9.1);
		ContentValues moved = new ContentValues();
		moved.put(LocationRecord.COLUMN_TIME, "2026-01-01 10:00:02.000");

		// Only the row at latitude 45.1 passes latitude > 45.05, so exactly one row is updated and
		// its time moves to 10:00:02.000.
		assertEquals(1, resolver.update(LocationRecord.CONTENT_URI, moved, LocationRecord.COLUMN_LATITUDE + " > ?",
				new String[] {"45.05"}));
		assertEquals("2026-01-01 10:00:00.000;2026-01-01 10:00:02.000;", times(LocationRecord.CONTENT_URI));
		// Times compare as text, so 10:00:00.000 sorts before 10:00:01 while 10:00:02.000 does
		// not, and exactly one row is deleted.
		assertEquals(1, resolver.delete(LocationRecord.CONTENT_URI, LocationRecord.COLUMN_TIME + " < ?",
				new String[] {"2026-01-01 10:00:01"}));
		assertEquals("2026-01-01 10:00:02.000;", times(LocationRecord.CONTENT_URI));
	}

	@Test
	public void typesAndUnmatchedUris() {
		Uri unknown = LocationRecordProvider.CONTENT_URI.buildUpon().appendPath("Other").build();
		assertEquals(LocationRecord.CONTENT_TYPE, resolver.getType(LocationRecord.CONTENT_URI));
		assertEquals(LocationRecord.ITEM_CONTENT_TYPE, resolver.getType(Uri.withAppendedPath(LocationRecord.CONTENT_URI, "1")));
		assertNull(resolver.getType(unknown));

		// Insert on an unmatched URI returns null, and the check that follows shows that no row
		// was stored.
		assertNull(resolver.insert(unknown, LocationRecord.create("2026-01-01 10:00:00.000", 45.0, 9.0)));
		assertEquals("", times(LocationRecord.CONTENT_URI));
	}
}
