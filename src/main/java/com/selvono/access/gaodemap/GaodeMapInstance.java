/*
 * Gets one location fix from the platform location service and fills a BLocation with a
 * reverse-geocoded address on a background thread. The result is handed back on the main thread.
 * getLocationInfo does the work, and startLocation builds on it to open a geo: map view of the
 * fix. The single shared instance holds no state, so overlapping calls stay independent.
 */
package com.selvono.access.gaodemap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selvono.access.gaodemap.entity.BLocation;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

import java.io.IOException;
import java.util.List;

/**
 * 定位：通过系统LocationManager取得一次位置，再用Geocoder取得地址
 */
public class GaodeMapInstance {

	private static GaodeMapInstance instance = new GaodeMapInstance();

	public static GaodeMapInstance getInstance() {
		return instance;
	}

	public interface LocationCallBack {
		/**
		 * state is false only when no enabled provider exists, and location is null then. A true
		 * state always comes with a location.
		 */
		void result(boolean state, BLocation location);
	}

	/**
	 * 定位后在地图应用中显示当前位置
	 * 
	 * @param title
	 *            地图上位置的标题
	 */
	public void startLocation(final Context context, final String title) {
		getLocationInfo(context, new LocationCallBack() {
			@Override
			public void result(boolean state, BLocation location) {
				if (!state) {
					Toast.makeText(context, R.string.location_fail, Toast.LENGTH_SHORT).show();
					return;
				}
				// Builds geo:lat,lng?q=lat,lng(title). For example, 31.2, 121.5 and the title Home
				// give geo:31.2,121.5?q=31.2,121.5(Home), a labelled pin at the fix.
				String point = location.lantitude + "," + location.longitude;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(title) + ")"));
				// NEW_TASK lets the map open from a context that is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.location_no_map, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 取得当前位置的详细信息，结果在主线程回调
	 */
	public void getLocationInfo(final Context context, final LocationCallBack callBack) {
		// Every result, including the immediate failure, is posted to the main looper, so callers
		// always get it asynchronously on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// true limits the choice to enabled providers, so this is null when location is switched
		// off.
		String provider = manager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callBack.result(false, null);
				}
			});
			return;
		}
		// A single update delivered on the main looper, after which the listener is dropped. If no
		// fix ever arrives, callBack is never called.
		manager.requestSingleUpdate(provider, new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				// Geocoder查询地址会访问网络，放到后台线程
				new Thread() {
					@Override
					public void run() {
						final BLocation bLocation = toBLocation(context, location);
						handler.post(new Runnable() {
							@Override
							public void run() {
								callBack.result(true, bLocation);
							}
						});
					}
				}.start();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}, Looper.getMainLooper());
	}

	/**
	 * 地址取不到时只有经纬度
	 */
	private static BLocation toBLocation(Context context, Location location) {
		BLocation bLocation = new BLocation();
		bLocation.lantitude = location.getLatitude();
		bLocation.longitude = location.getLongitude();
		try {
			// Asks for at most one address. An IOException, such as a failed network lookup, is
			// only logged.
			List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				Address address = list.get(0);
				// The admin area, locality and sub-locality fill province, city and district.
				bLocation.province = address.getAdminArea();
				bLocation.city = address.getLocality();
				bLocation.district = address.getSubLocality();
				bLocation.addStrAll = address.getAddressLine(0);
			}
		} catch (IOException e) {
			LogUtil.exception(e);
		}
		return bLocation;
	}
}
