// Stand-in for the Baidu Map SDK's MKOfflineMap: keeps the cities asked for while the app lives and reports them downloaded.
package com.baidu.mapapi.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	// The app's offline maps, shared by every MKOfflineMap as the SDK's files are, and the city
	// names searched so far (a city's id is its place there plus one); they live as long as the app.
	private static Context app;
	private static final ArrayList<MKOLUpdateElement> maps = new ArrayList<MKOLUpdateElement>();
	private static final ArrayList<String> cities = new ArrayList<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<MKOLUpdateElement> downloading = new ArrayList<MKOLUpdateElement>();
	private MKOfflineMapListener listener;

	// Each step adds 10% to every map being downloaded and tells the listener.
	private final Runnable step = new Runnable() {
		public void run() {
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(downloading)) {
				e.ratio = Math.min(100, e.ratio + 10);
				if (e.ratio == 100)
					downloading.remove(e);
				if (listener != null)
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
			}
			if (!downloading.isEmpty())
				handler.postDelayed(this, 100);
		}
	};

	public MKOfflineMap() {
		if (app != SDKInitializer.getContext()) {
			app = SDKInitializer.getContext();
			maps.clear();
			cities.clear();
		}
	}

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public void destroy() {
		handler.removeCallbacks(step);
		downloading.clear();
		listener = null;
	}

	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		if (name == null || name.length() == 0)
			return null;
		if (!cities.contains(name))
			cities.add(name);
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = cities.indexOf(name) + 1;
		ArrayList<MKOLSearchRecord> records = new ArrayList<MKOLSearchRecord>();
		records.add(r);
		return records;
	}

	public boolean start(int cityID) {
		if (cityID < 1 || cityID > cities.size())
			return false;
		MKOLUpdateElement e = getUpdateInfo(cityID);
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = cities.get(cityID - 1);
			maps.add(e);
		}
		if (e.ratio == 100 || downloading.contains(e))
			return false;
		downloading.add(e);
		handler.removeCallbacks(step);
		handler.postDelayed(step, 100);
		return true;
	}

	public boolean remove(int cityID) {
		MKOLUpdateElement e = getUpdateInfo(cityID);
		downloading.remove(e);
		return maps.remove(e);
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		for (MKOLUpdateElement e : maps)
			if (e.cityID == cityID)
				return e;
		return null;
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return maps.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(maps);
	}
}
