/*
 * Runs a location-tracking service that listens to GPS and, until the first GPS fix, the network
 * provider. While recording is on, it stores each fix as a row through the location content
 * provider. onStartCommand reads the intent action to start, stop, resume or pause recording; a
 * start clears earlier rows and registers the listeners on the main looper. The listeners and the
 * GNSS status callback share the last location, its time and a three-state status, which bound
 * clients read through LocationServiceBinder.
 */
package com.solvobex.my.plugin.tracker;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class LocationService extends Service {
	public static final String START_GPS = "com.solvobex.my.plugin.tracker.START_GPS";
	public static final String STOP_GPS = "com.solvobex.my.plugin.tracker.STOP_GPS";
	public static final String RESTART_GPS = "com.solvobex.my.plugin.tracker.RESTARt_GPS";
	public static final String PAUSE_DATA = "com.solvobex.my.plugin.tracker.PAUSE_DATA";
	/**
	 * Passed to requestLocationUpdates as minimum distance in metres and minimum interval in
	 * milliseconds: updates come no more often than once per 1000 ms and need a move of at least 1
	 * m.
	 */
	public static final int LOCATION_UPDATE_MIN_DISTANCE = 1;
	public static final int LOCATION_UPDATE_MIN_INTERVAL = 1000;
	/**
	 * The stored time text, the plugin's parsing and its date filter all use this one pattern; its
	 * fixed-width fields make text order follow time order.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private boolean networkProviderActivated = false;
	private ContentResolver resolver;
	private Random random;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private LocationListener networkLocationListener;
	private GnssStatus.Callback gpsListener;
	private Location lastLocation;
	/**
	 * Taken from SystemClock.elapsedRealtime, so it counts from boot and only compares with the
	 * same clock, as gpsListener does.
	 */
	private long lastLocationTime;
	private LocationStatus locationStatus = LocationStatus.STATUS_NO_LOCATION;
	/**
	 * Gates every database insert from both listeners; startGPS and RESTART_GPS set it, PAUSE_DATA
	 * clears it.
	 */
	private boolean insertNewData = false;
	public static enum LocationStatus {STATUS_NO_LOCATION, STATUS_LOCATION_SEARCHING, STATUS_LOCATION_FOUND}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("LocationService", "LOCATION SERVICE CREATED");
		resolver = getContentResolver();
		random = new Random(System.currentTimeMillis());
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onStatusChanged (String provider, int status,  Bundle extras) {
				// An AVAILABLE status changes nothing; only an actual fix sets the status to
				// found.
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					locationStatus = LocationStatus.STATUS_LOCATION_SEARCHING;
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				locationStatus = LocationStatus.STATUS_LOCATION_SEARCHING;
			}

			@Override
			public void onProviderDisabled(String provider) {
				locationStatus = LocationStatus.STATUS_NO_LOCATION;
			}

			@Override
			public void onLocationChanged(Location location) {
				locationStatus = LocationStatus.STATUS_LOCATION_FOUND;
				lastLocation = location;
				lastLocationTime = SystemClock.elapsedRealtime();

				// a GPS fix makes the network provider unnecessary
				if (networkProviderActivated) {
					networkProviderActivated = false;
					locationManager.removeUpdates(networkLocationListener);
				}
	
				if (insertNewData) {
					// The stored time is the wall-clock time of delivery, not the fix's own
					// timestamp.
					ContentValues loc = LocationRecord.create(dateFormat.format(new Date()),
							location.getLatitude() ,	location.getLongitude());
					resolver.insert(LocationRecord.CONTENT_URI, loc);
				}
			}
		};
		
		networkLocationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onLocationChanged(Location location) {
				// Records like the GPS listener but never unregisters anything; only a GPS fix or
				// stopGPS removes these updates.
				Log.i("LocationService", "NETWORK LOCATION");
				locationStatus = LocationStatus.STATUS_LOCATION_FOUND;
				lastLocation = location;
				lastLocationTime = SystemClock.elapsedRealtime();
		
				if (insertNewData) {
					ContentValues loc = LocationRecord.create(dateFormat.format(new Date()),
							location.getLatitude() ,	location.getLongitude());
					resolver.insert(LocationRecord.CONTENT_URI, loc);
				}
			}
		};
		
		gpsListener = new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				if (lastLocation != null) {
					// A fix counts as recent if it is under 20000 ms old. For example, a fix 25000
					// ms ago sets the status back to searching, while with no fix yet the status
					// is left alone.
					boolean recentLocation = SystemClock.elapsedRealtime() - lastLocationTime < 20 * 1000;
					
					if (!recentLocation) {
						locationStatus = LocationStatus.STATUS_LOCATION_SEARCHING;
					}
				}
			}
		};
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("LocationService", "ON BIND");
		return new LocationServiceBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocationService", "ON START COMMAND " + (intent == null ? "RESTART" : intent.getAction()));
		if (intent != null && intent.getAction().equals(START_GPS)) {
			resolver.delete(LocationRecord.CONTENT_URI, null, null);
		}

		int result;
		// Non-start actions only change state and return START_NOT_STICKY; an unrecognised action
		// does nothing else.
		if (intent != null && !intent.getAction().equals(START_GPS)) {
			if (intent.getAction().equals(STOP_GPS)) {
				stopGPS();
				stopSelf();
			} else if (intent.getAction().equals(RESTART_GPS)) {
				// Resumes recording alongside the rows already stored, without clearing rows or
				// re-registering listeners.
				insertNewData = true;
			} else if (intent.getAction().equals(PAUSE_DATA)) {
				insertNewData = false;
			}
			result = START_NOT_STICKY;
		} else {
			// explicit start or restart of the service by the system
			resolver.delete(LocationRecord.CONTENT_URI, null, null);
			// Success depends only on the GPS provider. Without it the service removes its updates,
			// stops itself and asks not to be restarted.
			if (startGPS()) {
				result = START_STICKY;
			} else {
				stopGPS();
				stopSelf();
				result = START_NOT_STICKY;
			}
		}

		return result;
	}

	/**
	 * Gives bound clients read access to the service's current status, last fix and that fix's
	 * elapsed-realtime time.
	 */
	public class LocationServiceBinder extends Binder {
		@SuppressWarnings("hiding")
		private LocationService service = LocationService.this;

		public LocationStatus getLocationStatus() {
			return service.locationStatus;
		}
		
		public long getLastLocationTime() {
			return service.lastLocationTime;
		}

		public Location getLastLocation() {
			return service.lastLocation;
		}

		public boolean isLocationProviderAvailable() {
			return service.isLocationProviderAvailable();
		}
	}

	private boolean startGPS() {
		Log.i("LocationService", "START GPS");
		
		insertNewData = true;
		// Status starts at no location and becomes searching only if GPS is enabled, so a
		// network-only start reports no location until a fix arrives.
		locationStatus = LocationStatus.STATUS_NO_LOCATION;

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Set before registering so a later GPS fix or stopGPS knows to remove the network
			// listener.
			networkProviderActivated = true;
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					LOCATION_UPDATE_MIN_INTERVAL, LOCATION_UPDATE_MIN_DISTANCE, networkLocationListener,
					Looper.getMainLooper());
		}

		boolean gpsEnabled = false;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationStatus = LocationStatus.STATUS_LOCATION_SEARCHING;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					LOCATION_UPDATE_MIN_INTERVAL, LOCATION_UPDATE_MIN_DISTANCE, locationListener,
					Looper.getMainLooper());
			locationManager.registerGnssStatusCallback(gpsListener, new Handler(Looper.getMainLooper()));
			gpsEnabled = true;
		}
		
		return gpsEnabled;
	}

	private void stopGPS() {
		Log.i("LocationService", "STOP GPS");
		
		// Called both on STOP_GPS and after a failed start; the GPS listener is removed
		// unconditionally, the network one only if still active.
		locationManager.unregisterGnssStatusCallback(gpsListener);
		locationManager.removeUpdates(locationListener);
		
		if (networkProviderActivated) {
			networkProviderActivated = false;
			locationManager.removeUpdates(networkLocationListener);
		}
	}

	/**
	 * Reports only the GPS provider, matching the condition startGPS needs to succeed.
	 */
	public boolean isLocationProviderAvailable() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
