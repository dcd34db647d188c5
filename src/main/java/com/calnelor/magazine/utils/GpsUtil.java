/*
 * Reads the device's last known location, either on the caller's thread or through an AsyncTask
 * that passes its result to an OnGpsInfoCallback. Both entry points first require an available
 * network, and both give null when there is none or when no usable fix is cached; no location
 * updates are ever requested.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

/**
 * GPS获取类
 * 
 */
public class GpsUtil {

	private Context context;
	private OnGpsInfoCallback gpsCallback;

	public GpsUtil(Context context) {
		this.context = context;
	}

	/**
	 * 启动异步GPS获取信息,执行结果见OnGpsInfoCallback 在onPostExecute中返回
	 */
	public void startGetGPSAsyncTask(OnGpsInfoCallback callback) {
		// The callback is stored for GpsTask.onPostExecute; without a network it is answered at
		// once with null on the calling thread, and no task starts.
		this.gpsCallback = callback;
		String currentNetworkTypeName = NetworkUtil
				.getCurrentNetworkTypeName(context);
		if (currentNetworkTypeName != null
				&& NetworkUtil.isAvailable(context)) {
			GpsTask gpsTask = new GpsTask();
			gpsTask.execute();
		} else {
			if (callback != null) {
				callback.onRusult(null);
			}
		}
	}

	/**
	 * 获取地理信息，阻塞方式。
	 * 
	 * @return 包含纬度 latitude 和经度 longitude 的LocationInfo，无法获取时为null
	 */
	public LocationInfo getGPSLocationInfo() {
		String currentNetworkTypeName = NetworkUtil
				.getCurrentNetworkTypeName(context);
		return (currentNetworkTypeName == null || !NetworkUtil
				.isAvailable(context)) ? null : getGpsInfo();
	}

	/**
	 * Asks LocationManager for the best enabled provider for fine accuracy at low power and reads
	 * that provider's cached fix; if this gives nothing and the GPS provider is enabled, the
	 * network provider's cached fix is tried.
	 */
	private LocationInfo getGpsInfo() {
		LocationInfo locationInfo = null;
		Location location = null;
		LocationManager mgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String bestPrivoder = mgr.getBestProvider(criteria, true);
		if (bestPrivoder != null) {
			location = mgr.getLastKnownLocation(bestPrivoder);
		}
		if (location == null) {
			if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = mgr
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}

		// A fix whose latitude or longitude is exactly 0 counts as missing; for example, (0.0,
		// 116.4) returns null.
		if (location != null && location.getLatitude() != 0
				&& location.getLongitude() != 0) {
			locationInfo = new LocationInfo();
			locationInfo.latitude = location.getLatitude();
			locationInfo.longitude = location.getLongitude();
		}
		return locationInfo;
	}

	class GpsTask extends AsyncTask<Void, Void, LocationInfo> {

		@Override
		protected LocationInfo doInBackground(Void... params) {
			return getGpsInfo();
		}

		@Override
		protected void onPostExecute(LocationInfo result) {
			// A cancelled task delivers nothing to the callback.
			if (!isCancelled() && gpsCallback != null) {
				gpsCallback.onRusult(result);
			}
			super.onPostExecute(result);
		}
	}

	public class LocationInfo {
		double latitude;
		double longitude;

		/** latitude,longitude, as the magazines write a place */
		@Override
		public String toString() {
			return latitude + "," + longitude;
		}
	}

	public interface OnGpsInfoCallback {
		public void onRusult(LocationInfo locationInfo);
	}

}
