/*
 * Tracks GPS position and satellite status for a tracking session. startTracking registers a
 * location listener and a GPS status listener only when fine-location permission is granted and
 * the GPS provider is enabled; the listeners then refresh mCurrentLocation and satellites as
 * events arrive, and the getters read those fields. hasPermissions records that registration
 * happened, gates every getter and tells stopTracking whether to unregister, while trackingStarted
 * is set even when nothing was registered.
 */
package com.jalririx.playback.rttm;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalririx.playback.utils.PermissionUtil;

public class LocationTracker extends TrackerBase {

    private LocationManager locationManager;
    private Location mCurrentLocation;

    /**
     * Replaced as a whole on each GPS status event; it holds the latest satellite list.
     */
    private Iterable<GpsSatellite> satellites;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only GPS fixes are kept, although the first value is seeded from the passive
            // provider in startTracking.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                mCurrentLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private GpsStatus.Listener mGpsLocationListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            if (locationManager == null) {
                return;
            }

            try {
                // A SecurityException is swallowed, leaving the previous satellite list in place.
                satellites = locationManager.getGpsStatus(null).getSatellites();
            } catch (SecurityException e) {

            }
        }
    };

    @Override
    public void startTracking(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (PermissionUtil.hasAccessFineLocationPermission() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum time and distance of 0 ask for every available update.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                locationManager.addGpsStatusListener(mGpsLocationListener);
                // Seeds a position so the getters have one before the first GPS fix; it may be
                // null.
                mCurrentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                if (gpsStatus != null) {
                    satellites = gpsStatus.getSatellites();
                }

                hasPermissions = true;
            }
        }

        // Set even without permission so that stopTracking still clears the state.
        trackingStarted = true;
    }

    @Override
    public void stopTracking(Context context) {
        if (!trackingStarted) {
            return;
        }

        // Listeners are removed only when startTracking actually registered them.
        if (hasPermissions) {
            locationManager.removeUpdates(mLocationListener);
            locationManager.removeGpsStatusListener(mGpsLocationListener);
        }

        locationManager = null;
        trackingStarted = false;
        hasPermissions = false;
    }

    public boolean isGpsValid() {
        return hasPermissions;
    }

    /**
     * Returns 0 when there is no permission or no fix yet; isGpsValid reports permission only, not
     * whether a fix exists.
     */
    public double getLocationLatitude() {
        if (hasPermissions && mCurrentLocation != null) {
            return mCurrentLocation.getLatitude();
        }
        return 0;
    }

    public double getLocationLongitude() {
        if (hasPermissions && mCurrentLocation != null) {
            return mCurrentLocation.getLongitude();
        }
        return 0;
    }

    /**
     * Joins the PRNs with "|", for example "5|12|25"; it is empty without permission, without a
     * location or without satellite data.
     */
    public String getGpsSatellitePRN() {
        StringBuilder builder = new StringBuilder();

        if (hasPermissions && mCurrentLocation != null && satellites != null) {
            for (GpsSatellite satellite : satellites) {
                if (builder.length() != 0) {
                    builder.append("|");
                }
                builder.append(satellite.getPrn());
            }
        }

        return builder.toString();
    }

    public String getGpsSatelliteSNR() {
        StringBuilder builder = new StringBuilder();

        if (hasPermissions && mCurrentLocation != null  && satellites != null) {
            for (GpsSatellite satellite : satellites) {
                if (builder.length() != 0) {
                    builder.append("|");
                }
                // SNR values are floats, so the result looks like "23.0|31.5".
                builder.append(satellite.getSnr());
            }
        }

        return builder.toString();
    }
}
