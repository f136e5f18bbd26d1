/*
 * Drives TrackerPlugin end to end on a started SolvoBex. exec hands an action to Cordova's
 * PluginManager, replays every service intent the plugin queued through one LocationService
 * instance, and returns the polled result text. deliver feeds simulated fixes through the shadow
 * LocationManager, while rows and insert read and write the provider directly.
 */
package com.solvobex.my.plugin.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;

import com.solvobex.my.SolvoBex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each action goes in where the page's cordova.exec enters Java, PluginManager.exec, on the started
 * app. The results are read back as the page polls them, and each service intent that the plugin
 * sends runs LocationService as Android would: one instance until it stops itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerPluginTest {
	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
	private Application app;
	private ContentResolver resolver;
	private CordovaWebView appView;
	private NativeToJsMessageQueue messages;
	private ShadowLocationManager locationManager;
	/**
	 * The running service, or null once it has stopped itself; it lasts across exec calls so that
	 * successive intents reach the same instance.
	 */
	private ServiceController<LocationService> service;
	/**
	 * The value the last onStartCommand returned, checked against START_STICKY or
	 * START_NOT_STICKY.
	 */
	private int startResult;
	/**
	 * Counts exec calls; the count names each callback id and also serves as the start id.
	 */
	private int callbacks;

	@Before
	public void startApp() {
		SolvoBex activity = Robolectric.buildActivity(SolvoBex.class).setup().get();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		appView = ReflectionHelpers.getField(activity, "appView");
		messages = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
		messages.setBridgeMode(0); // the page polls for results
		locationManager = shadowOf(app.getSystemService(LocationManager.class));
	}

	/** Returns the result that the page receives, as "S01 callbackId sOK" for a plain success. */
	private String exec(String action, String rawArgs) {
		String callbackId = "Tracker" + ++callbacks;
		appView.getPluginManager().exec("Tracker", action, callbackId, rawArgs);
		Intent intent;
		// Robolectric only records startService calls, so each recorded intent is replayed here in
		// order. The first one creates the service and later ones reuse it.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(LocationService.class, intent).create();
			}
			startResult = service.get().onStartCommand(intent, 0, callbacks);
			// A service that called stopSelf is destroyed and dropped, so the next intent creates
			// a fresh instance.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
		}
		// Dropping everything up to the first space leaves a form such as S01 Tracker3 sOK, where
		// S with status 1 is Cordova's OK and the 0 means the callback is not kept.
		String encoded = messages.popAndEncode(false);
		return encoded.substring(encoded.indexOf(' ') + 1);
	}

	private void assertOk(String result) {
		assertEquals("S01 Tracker" + callbacks + " sOK", result);
	}

	/** Delivers a fix, at least the service's minimum interval after the last one. */
	private Location deliver(String provider, double latitude, double longitude) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(LocationService.LOCATION_UPDATE_MIN_INTERVAL));
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager.simulateLocation(location);
		// Idling the main looper delivers the simulated fix to the registered listeners before the
		// caller reads the rows.
		ShadowLooper.idleMainLooper();
		return location;
	}

	/** Stored rows as "latitude,longitude", in insertion order. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = resolver.query(LocationRecord.CONTENT_URI, LocationRecord.PROJECTION, null, null, "_id")) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getDouble(2) + "," + cursor.getDouble(3));
			}
		}
		return rows;
	}

	private void insert(String time, double latitude, double longitude) {
		resolver.insert(LocationRecord.CONTENT_URI, LocationRecord.create(time, latitude, longitude));
	}

	@Test
	public void startWithGpsOffLeavesNoUpdatesAndWithGpsOnRecords() {
		// With GPS off, START ends in START_NOT_STICKY with the service stopping itself, the row
		// inserted beforehand is gone, and a network fix is not stored. With GPS on, START returns
		// START_STICKY, listens on both providers and stores a network fix.
		locationManager.setProviderEnabled(NETWORK, true);
		locationManager.setProviderEnabled(GPS, false);
		insert("2026-01-01 10:00:00.000", 1, 1);

		assertOk(exec(TrackerPlugin.ACTION_START, "[]"));
		assertEquals(Service.START_NOT_STICKY, startResult);
		assertEquals(null, service);
		assertEquals(List.of(), rows());
		deliver(NETWORK, 45.5, 9.5);
		assertEquals(List.of(), rows());

		locationManager.setProviderEnabled(GPS, true);
		assertOk(exec(TrackerPlugin.ACTION_START, "[]"));
		assertEquals(Service.START_STICKY, startResult);
		assertEquals(1, locationManager.getLocationUpdateListeners(GPS).size());
		assertEquals(1, locationManager.getLocationUpdateListeners(NETWORK).size());
		deliver(NETWORK, 45.5, 9.5);
		assertEquals(List.of("45.5,9.5"), rows());
	}

	@Test
	public void recordsFixesAndReportsTheirStatus() {
		// Both providers record until the first GPS fix, after which the network listener is
		// removed; the status becomes FOUND and the last location is that GPS fix.
		locationManager.setProviderEnabled(NETWORK, true);
		locationManager.setProviderEnabled(GPS, true);
		exec(TrackerPlugin.ACTION_START, "[]");
		LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service.get().onBind(null);
		assertEquals(LocationService.LocationStatus.STATUS_LOCATION_SEARCHING, binder.getLocationStatus());

		deliver(NETWORK, 45.5, 9.5);
		Location gpsFix = deliver(GPS, 45.25, 9.25);
		assertEquals(List.of("45.5,9.5", "45.25,9.25"), rows());
		assertEquals(0, locationManager.getLocationUpdateListeners(NETWORK).size());
		assertEquals(LocationService.LocationStatus.STATUS_LOCATION_FOUND, binder.getLocationStatus());
		assertEquals(gpsFix.getLatitude(), binder.getLastLocation().getLatitude(), 0);

		// An empty satellite status right after the fix leaves the status FOUND, but the same
		// status 21 seconds later turns it back to SEARCHING.
		GnssStatus satellites = new GnssStatus.Builder().build();
		locationManager.simulateGnssStatus(satellites);
		ShadowLooper.idleMainLooper();
		assertEquals(LocationService.LocationStatus.STATUS_LOCATION_FOUND, binder.getLocationStatus());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
		locationManager.simulateGnssStatus(satellites);
		ShadowLooper.idleMainLooper();
		assertEquals(LocationService.LocationStatus.STATUS_LOCATION_SEARCHING, binder.getLocationStatus());
	}

	@Test
	public void stopPausesRecordingAndRestartResumesIt() {
		// STOP keeps fixes from being stored, and RESTART stores them again without a new START.
		locationManager.setProviderEnabled(GPS, true);
		exec(TrackerPlugin.ACTION_START, "[]");

		assertOk(exec(TrackerPlugin.ACTION_STOP, "[]"));
		deliver(GPS, 45.5, 9.5);
		assertEquals(List.of(), rows());

		assertOk(exec(TrackerPlugin.ACTION_RESTART, "[]"));
		deliver(GPS, 45.25, 9.25);
		assertEquals(List.of("45.25,9.25"), rows());
	}

	@Test
	public void isLocationServiceEnabledFollowsTheGpsProvider() {
		locationManager.setProviderEnabled(GPS, true);
		assertEquals("S01 Tracker1 strue", exec(TrackerPlugin.ACTION_AVAILABLE, "[]"));
		locationManager.setProviderEnabled(GPS, false);
		assertEquals("S01 Tracker2 sfalse", exec(TrackerPlugin.ACTION_AVAILABLE, "[]"));
	}

	/** The app's provider, keeping each cursor that it hands out. */
	public static class KeepingProvider extends LocationRecordProvider {
		private final List<Cursor> cursors = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	@Test
	public void getAllDataAndGetDataAfterReturnRowsInTimeOrderAndCloseTheirCursors() throws Exception {
		// Registering KeepingProvider under the provider's authority routes the plugin's queries
		// through it, so every cursor they open can be checked for closing.
		KeepingProvider provider = Robolectric.setupContentProvider(KeepingProvider.class, LocationRecordProvider.AUTHORITY);
		insert("2026-01-01 10:00:02.000", 45.2, 9.2);
		insert("2026-01-01 10:00:00.500", 45.0, 9.0);
		insert("2026-01-01 10:00:01.250", 45.1, 9.1);
		// t is 10:00:00 in epoch seconds, parsed with the service's own format. Integer division
		// truncates rows at .500, 1.250 and 2.000 seconds to t, t + 1 and t + 2, and rows come
		// back in time order as longitude, latitude, seconds.
		long t = LocationService.dateFormat.parse("2026-01-01 10:00:00.000").getTime() / 1000;

		assertEquals("S01 Tracker1 [[9,45," + t + "],[9.1,45.1," + (t + 1) + "],[9.2,45.2," + (t + 2) + "]]",
				exec(TrackerPlugin.ACTION_GET_ALL_DATA, "[]"));
		// An argument of t + 1 keeps the rows at 10:00:01.250 and 10:00:02.000 and drops the one
		// at 10:00:00.500.
		assertEquals("S01 Tracker2 [[9.1,45.1," + (t + 1) + "],[9.2,45.2," + (t + 2) + "]]",
				exec(TrackerPlugin.ACTION_GET_DATA_AFTER, "[" + (t + 1) + "]"));
		assertEquals(2, provider.cursors.size());
		for (Cursor cursor : provider.cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void clearDataDropsTheRowsAndStopsTheService() {
		// CLEAR_DATA empties the table and makes the running service stop itself, leaving no
		// location listener registered, so a later GPS fix is not stored.
		locationManager.setProviderEnabled(NETWORK, true);
		locationManager.setProviderEnabled(GPS, true);
		exec(TrackerPlugin.ACTION_START, "[]");
		deliver(GPS, 45.5, 9.5);
		LocationService stopped = service.get();

		assertOk(exec(TrackerPlugin.ACTION_CLEAR_DATA, "[]"));
		assertEquals(List.of(), rows());
		assertTrue(shadowOf(stopped).isStoppedBySelf());
		assertEquals(List.of(), locationManager.getLocationUpdateListeners());
		deliver(GPS, 45.25, 9.25);
		assertEquals(List.of(), rows());
	}

	@Test
	public void anUnknownActionIsInvalid() {
		// The F prefix and status 7 make up Cordova's invalid-action error result.
		assertEquals("F07 Tracker1 sInvalid action", exec("track", "[]"));
	}
}
