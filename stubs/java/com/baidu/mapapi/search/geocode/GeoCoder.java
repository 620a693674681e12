// Stand-in for the Baidu Map SDK's GeoCoder: reverse geocoding through Android's Geocoder.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	// The answer comes later, on the main thread, as the SDK's does.
	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		return new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ReverseGeoCodeResult r = new ReverseGeoCodeResult();
				r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				try {
					List<Address> found = SDKInitializer.getGeocoder()
							.getFromLocation(option.location.latitude, option.location.longitude, 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						r.error = SearchResult.ERRORNO.NO_ERROR;
						r.address = a.getAddressLine(0);
						r.addressDetail = new ReverseGeoCodeResult.AddressComponent();
						r.addressDetail.province = a.getAdminArea();
						r.addressDetail.city = a.getLocality();
						r.addressDetail.district = a.getSubLocality();
					}
				} catch (IOException e) {
					r.error = SearchResult.ERRORNO.NETWORK_ERROR;
				}
				if (listener != null)
					listener.onGetReverseGeoCodeResult(r);
			}
		});
	}

	// Releases the search; no answer reaches the listener afterwards.
	public void destroy() {
		listener = null;
	}
}
