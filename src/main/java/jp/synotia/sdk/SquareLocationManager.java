/*
 * Asks Android for one coarse, low-power location fix and reports at most one ending event to the
 * caller: a fix, the provider being disabled, an unavailable status, or a timeout. requestLocation
 * registers a single-update listener and a main-thread timer. A shared one-element flag lets
 * whichever event comes first win and turns the rest into no-ops. Only the latest request's
 * listener is held, and removeUpdate unregisters it.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class SquareLocationManager {

    /**
     * Default timeout in milliseconds, that is 30 seconds.
     */
    public static final int TIMEOUT = 30000;

    private LocationManager mManager;
    private long mTimeout = TIMEOUT;
    private LocationListener mInternalListener;

    private SquareLocationManager(LocationManager locationManager) {
        mManager = locationManager;
    }

    public static SquareLocationManager getManager(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Null when the system has no location service.
        return (locationManager == null) ? null : new SquareLocationManager(
                locationManager);
    }

    public interface SquareLocationListener extends LocationListener {
        void onTimeout();
    }

    public void setTimeout(long timeout) {
        // Read when a request starts, so it affects later requests and not one already waiting.
        mTimeout = timeout;
    }

    public boolean requestLocation(final SquareLocationListener listener) {
        // 低精度 低消費で、利用可能なのを取得する
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Only enabled providers are considered; if there is none, the method returns false and no
        // callback ever fires.
        String provider = mManager.getBestProvider(criteria, true);
        SquareLog.d(false, "LocationProvider: " + provider);
        if (provider == null || provider.isEmpty()) {
            return false;
        }

        // 一度だけ結果を通知するためのフラグ
        final boolean[] isCanceled = { false };
        // An array rather than a local boolean, so that both the anonymous listener and the timer
        // can change it.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!isCanceled[0]) {
                    isCanceled[0] = true;
                    // Updates are removed before the caller is notified, so a new request started
                    // from the callback keeps its own listener.
                    removeUpdate();
                    listener.onLocationChanged(location);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (!isCanceled[0]) {
                    isCanceled[0] = true;
                    removeUpdate();
                    listener.onProviderDisabled(provider);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Enabling is forwarded but does not end the request.
                if (!isCanceled[0]) {
                    listener.onProviderEnabled(provider);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status,
                    Bundle extras) {
                if (!isCanceled[0]) {
                    // Out-of-service and temporarily-unavailable end the request; the caller sees
                    // the status first, then the updates are removed. Other statuses are only
                    // forwarded.
                    switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        isCanceled[0] = true;
                        break;
                    }

                    listener.onStatusChanged(provider, status, extras);
                    if (isCanceled[0]) {
                        removeUpdate();
                    }
                }
            }
        };

        // A null looper delivers callbacks on the calling thread's looper.
        mManager.requestSingleUpdate(provider, locationListener, null);
        // Held so that removeUpdate and the timeout can tell which request is current.
        mInternalListener = locationListener;
        // The timeout is never removed. After an earlier ending event the flag makes it a no-op,
        // and so does removeUpdate or a later request, which leave another or no listener held.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCanceled[0] && mInternalListener == locationListener) {
                    isCanceled[0] = true;
                    removeUpdate();
                    listener.onTimeout();
                }
            }
        }, mTimeout);
        return true;
    }

    /**
     * Safe to call repeatedly. The pending timeout of the removed request then does nothing.
     */
    public void removeUpdate() {
        if (mInternalListener != null) {
            mManager.removeUpdates(mInternalListener);
            mInternalListener = null;
        }
    }

}
