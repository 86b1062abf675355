/*
 * Static helpers over the system LocationManager. getLocation first asks lastKnown for a cached
 * fix that is recent enough and completes the future with it at once. If there is none, it
 * registers a listener on the main looper and, in the same call, posts a timeout. The listener
 * completes the future with the first fix, and the timeout fails it. showLocation writes both
 * providers' last positions into a message dialog.
 */
package de.brilaro.android.core.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;

/**
 * Where the device is: from the network or GPS, a recent last known position, else a fresh fix.
 */
public final class Locatiety {
    private Locatiety() {
    }

    /**
     * @return true if the network or GPS location is switched on
     */
    public static boolean isLocationServiceAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @SuppressLint("MissingPermission")
    private static Location lastKnown(LocationManager lm, long maxAgeMillis) {
        Location best = null;
        // GPS is checked first and a later fix replaces best only with a strictly smaller accuracy
        // radius, so on a tie the GPS fix is kept; with GPS 20m and network 15m, both recent, the
        // network fix wins.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // The age is now minus the fix time in milliseconds, and a fix exactly
                // maxAgeMillis old still counts.
                if (l != null && System.currentTimeMillis() - l.getTime() <= maxAgeMillis
                        && (best == null || l.getAccuracy() < best.getAccuracy())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no permission or no such provider: that source gives nothing
            }
        }
        return best;
    }

    /**
     * @param maxAgeMillis  a last known position at most this old is taken at once
     * @param timeoutMillis how long to wait for a fresh fix; then the future fails
     */
    @SuppressLint("MissingPermission")
    public static ListenableFuture<Location> getLocation(Context context, long maxAgeMillis, long timeoutMillis) {
        SettableFuture<Location> result = SettableFuture.create();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            result.setException(new IllegalStateException("no location service"));
            return result;
        }
        // A recent cached fix ends the call here, so no updates are requested and no timeout is
        // posted.
        Location known = lastKnown(lm, maxAgeMillis);
        if (known != null) {
            result.set(known);
            return result;
        }
        Handler main = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The listener removes itself so that only the first fix reaches the future.
                lm.removeUpdates(this);
                result.set(location);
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
        };
        // Registration is posted to the main looper, and updates are delivered on it as well; a
        // security or argument error fails the future instead.
        main.post(() -> {
            try {
                // Network is requested whenever GPS is switched off, even if network is off too.
                String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                result.setException(e);
            }
        });
        // The timeout counts from this call, not from the registration, and it is posted whether
        // or not a fix arrives earlier.
        main.postDelayed(() -> {
            lm.removeUpdates(listener);
            result.setException(new java.util.concurrent.TimeoutException("no location within " + timeoutMillis + "ms"));
        }, timeoutMillis);
        return result;
    }

    /**
     * Shows the last known network and GPS positions.
     */
    @SuppressLint("MissingPermission")
    public static void showLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        StringBuilder sb = new StringBuilder();
        // Network is listed before GPS here, the reverse of lastKnown's order; each line shows the
        // latitude, longitude and accuracy, a dash, or the exception message.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            sb.append(provider).append(": ");
            try {
                // Without a location service, both lines show a dash.
                Location l = lm == null ? null : lm.getLastKnownLocation(provider);
                sb.append(l == null ? "-" : l.getLatitude() + ", " + l.getLongitude() + " (±" + l.getAccuracy() + "m)");
            } catch (SecurityException | IllegalArgumentException e) {
                sb.append(e.getMessage());
            }
            sb.append('\n');
        }
        Dlg.showMessage(context, "Location", sb.toString());
    }
}
