// Stand-in for the Baidu Location SDK's LocationClient: GPS fixes from Android's LocationManager, address from Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private Location fix;

	// Android's listener: keeps the latest GPS fix; the first one after start() is handed on at once.
	private final LocationListener gps = new LocationListener() {
		public void onLocationChanged(Location location) {
			boolean first = fix == null;
			fix = location;
			if (!first)
				return;
			if (option.scanSpan >= 1000) {
				tick.run();
			} else {
				deliver();
				stop();
			}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

	// Every scanSpan ms the listeners get the latest fix, as Baidu's client reports periodically.
	private final Runnable tick = new Runnable() {
		public void run() {
			if (fix == null)
				return;
			deliver();
			if (started) {
				handler.removeCallbacks(this);
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps, Looper.getMainLooper());
	}

	public void stop() {
		if (!started)
			return;
		started = false;
		fix = null;
		manager.removeUpdates(gps);
		handler.removeCallbacks(tick);
	}

	public boolean isStarted() {
		return started;
	}

	private void deliver() {
		BDLocation l = new BDLocation();
		l.setLatitude(fix.getLatitude());
		l.setLongitude(fix.getLongitude());
		l.setRadius(fix.getAccuracy());
		// Every result is marked as a GPS fix in this stub, because only the GPS provider is used.
		// Baidu's client also locates by Wi-Fi and cell network and reports those types.
		l.setLocType(BDLocation.TypeGpsLocation);
		if (fix.getExtras() != null)
			l.setSatelliteNumber(fix.getExtras().getInt("satellites"));
		if (option.needAddress)
			fillAddress(l);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
			listener.onReceiveLocation(l);
	}

	private void fillAddress(BDLocation l) {
		try {
			List<Address> found = SDKInitializer.getGeocoder().getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			if (found == null || found.isEmpty())
				return;
			Address a = found.get(0);
			l.setProvince(a.getAdminArea());
			l.setCity(a.getLocality());
			l.setDistrict(a.getSubLocality());
			l.setAddrStr(a.getAddressLine(0));
		} catch (IOException e) {
			// no address, as when Baidu's address lookup fails
		}
	}
}
