/*
 * Before the app's own startup, marks external storage mounted and enables GPS with a fixed last
 * known location. Everything the app reads during onCreate then sees that device.
 */
package com.calnelor.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import com.calnelor.magazine.application.MagazineApplication;

/**
 * The app's own MagazineApplication on a device as the app expects one: an SD card mounted and a last
 * known location fix (Robolectric's device has neither). Named in robolectric.properties.
 */
public class HostApplication extends MagazineApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowLocationManager location = shadowOf((LocationManager) getSystemService(LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Called last, so the storage state and location are in place before the app starts
        // reading them.
        super.onCreate();
    }
}
