// Stand-in for the AMap search SDK's GeocodeSearch, written from its callers (KndFunc): the query
// is handed on to android.location.Geocoder (its listener form from API 33, else the blocking form
// on a thread of its own), and the listener hears the result on the main thread, code 0 for success.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		final Geocoder geocoder = new Geocoder(context);
		final String name = query.city + query.locationName;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					deliver(addresses, 0);
				}

				@Override
				public void onError(String errorMessage) {
					deliver(new ArrayList<Address>(), 1);
				}
			});
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					deliver(geocoder.getFromLocationName(name, 1), 0);
				} catch (IOException e) {
					deliver(new ArrayList<Address>(), 1);
				}
			}
		}.start();
	}

	private void deliver(List<Address> addresses, final int rCode) {
		final List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
		for (Address address : addresses) {
			list.add(new GeocodeAddress(address));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGeocodeSearched(new GeocodeResult(list), rCode);
			}
		});
	}
}
