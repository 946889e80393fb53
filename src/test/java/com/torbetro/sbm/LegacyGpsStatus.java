package com.torbetro.sbm;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The location manager as Android runs it for this app, which targets SDK 22: GpsStatus listeners
 * are allowed and getGpsStatus gives the satellites last reported. Robolectric refuses the GpsStatus
 * calls above SDK 30, whatever the app targets.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatus extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus satellites = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(satellites, 0);
	}

	/** The GPS reports the satellites it sees, one signal level (dB-Hz) each. */
	void report(float... signals) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < signals.length; i++)
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, signals[i], 45, 90, true, true, true, false, 0, false, 0);
		satellites = builder.build();
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(listeners))
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
