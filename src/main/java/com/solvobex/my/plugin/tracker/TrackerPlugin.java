/*
 * Exposes the tracker to the web page as a Cordova plugin. Each action string either sends an
 * intent to LocationService, checks GPS availability, or reads or clears stored fixes through the
 * content resolver. Reads run synchronously inside execute and return fixes sorted by their time
 * text, converted to JSON arrays by getLocationsAsJSON.
 */
package com.solvobex.my.plugin.tracker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.util.Log;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class TrackerPlugin extends CordovaPlugin {
	public static final String ACTION_START = "start";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_RESTART = "restart";
	public static final String ACTION_AVAILABLE = "isLocationServiceEnabled";
	public static final String ACTION_GET_ALL_DATA = "getAllData";
	public static final String ACTION_GET_DATA_AFTER = "getDataAfter";
	public static final String ACTION_CLEAR_DATA = "clearData";
	private ContentResolver resolver;

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova
	 *        The context of the main Activity.
	 * @param webView
	 *        The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.i("SocialCycling", "PLUGIN CREATED");
		// Kept for the read and clear actions in execute.
		resolver = cordova.getActivity().getContentResolver();
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stays true for every action handled here; unknown actions take the base class result.
		boolean overridden = true;
		if (action.equals(ACTION_START)) {
			// START_GPS makes the service wipe stored rows and register listeners afresh.
			Intent intent = new Intent(LocationService.START_GPS, null, cordova.getActivity(), LocationService.class);
			cordova.getActivity().startService(intent);
			callbackContext.success();
		} else if (action.equals(ACTION_RESTART)) {
			Intent intent = new Intent(LocationService.RESTART_GPS, null, cordova.getActivity(), LocationService.class);
			cordova.getActivity().startService(intent);
			callbackContext.success();
		} else if (action.equals(ACTION_STOP)) {
			// The stop action only pauses recording: the service keeps running and its listeners
			// stay registered.
			Intent intent = new Intent(LocationService.PAUSE_DATA, null, cordova.getActivity(), LocationService.class);
			cordova.getActivity().startService(intent);
			callbackContext.success();
		} else if (action.equals(ACTION_AVAILABLE)) {
			LocationManager locationManager = (LocationManager)cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// The result is the text true or false, not a JSON boolean.
			callbackContext.success(Boolean.toString(gpsEnabled));
		} else if(action.equals(ACTION_GET_ALL_DATA)) {
			// Sorting by the time text gives chronological order because the stored format has
			// fixed-width fields, largest unit first.
			Cursor cursor = resolver.query(LocationRecord.CONTENT_URI, LocationRecord.PROJECTION, null, null,
					LocationRecord.COLUMN_TIME);
			callbackContext.success(getLocationsAsJSON(cursor));
		} else if(action.equals(ACTION_GET_DATA_AFTER)) {
			// args[0] is in seconds, and the bound is in milliseconds, so 90 becomes 90000.
			long milliseconds = args.getLong(0) * 1000l;
			// The bound is formatted with the service's pattern, normalised by SQLite's Datetime
			// and compared with the stored time text.
			Cursor cursor = resolver.query(LocationRecord.CONTENT_URI, LocationRecord.PROJECTION,
					LocationRecord.COLUMN_TIME + " > Datetime('" + LocationService.dateFormat.format(new Date(milliseconds))
					+ "')", null,
					LocationRecord.COLUMN_TIME);
			callbackContext.success(getLocationsAsJSON(cursor));
		} else if(action.equals(ACTION_CLEAR_DATA)) {
			// Deletes rows first, then STOP_GPS unregisters the listeners and stops the service.
			resolver.delete(LocationRecord.CONTENT_URI, null, null);
			Intent intent = new Intent(LocationService.STOP_GPS, null, cordova.getActivity(), LocationService.class);
			cordova.getActivity().startService(intent);
			callbackContext.success();
		}else {
			overridden = super.execute(action, args, callbackContext);
		}
		return overridden;
	}

	/**
	 * Each element is [longitude, latitude, time in seconds]. A parse failure or a null cursor
	 * reaches the page as an error, through PluginManager. The cursor is closed either way.
	 */
	private JSONArray getLocationsAsJSON(Cursor cursor) {
		JSONArray locations = new JSONArray();

		try {
			while (cursor.moveToNext()) {
				JSONArray position = new JSONArray();
				// Indices follow LocationRecord.PROJECTION, so longitude is index 3 and latitude
				// 2; the output puts longitude first.
				position.put(cursor.getDouble(3)); // Longitude
				position.put(cursor.getDouble(2)); // Latitude
				// Integer division drops milliseconds, e.g. a parsed time of 1500 ms becomes 1 s.
				position.put(LocationService.dateFormat.parse(cursor.getString(1)).getTime() / 1000l); // Time
				locations.put(position);
			}
		} catch (Exception e) {
			// Wrapping the exception as unchecked lets a ParseException or other failure escape
			// without changing the method signature.
			throw new IllegalStateException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return locations;
	}
}
