/*
 * Scans for Wi-Fi networks, ranks the scan results against a list of SSID substrings, and connects
 * to one of them, doing the slow work as tasks submitted to GCD that return ListenableFutures. A
 * typical path is getNetworks to scan, optionally filtered so that exact SSID matches come first
 * and partial ones after, and then connectToBestNetwork. That method picks the strongest result,
 * adds an open network configuration for it, and polls for about ten seconds until that SSID shows
 * as connected with an IP address. Static helpers connect by stored network id, disconnect, or
 * read the current network id.
 */
package de.brilaro.android.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.brilaro.core.concurrent.FutureEvent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WifiFinder {

    private Context mContext;
    /**
     * Substrings matched against each scan result's SSID; an empty list makes filter return an
     * empty list.
     */
    private List<String> mFilter;

    public WifiFinder(Context context, String... filter) {
        mContext = context;
        mFilter = new ArrayList<String>();


        for (String f : filter) {
            mFilter.add(f);
        }
    }

    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it affect
     * matching.
     */
    public void setFilter(List<String> filter) {
        mFilter = filter;
    }

    /**
     * Registers a one-shot receiver for the scan-results broadcast and then starts a scan; the
     * future completes with the scan results delivered by the first such broadcast.
     */
    public static ListenableFuture<List<ScanResult>> wifimanagerScanResults(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final FutureEvent<List<ScanResult>> event = new FutureEvent<List<ScanResult>>();

        BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering inside onReceive makes the receiver handle only one broadcast.
                context.unregisterReceiver(this);
                event.publishResult(wifiManager.getScanResults());
                Log.w(getClass(),"received scan result");
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before startScan so that a broadcast from this scan cannot
        // arrive before anyone is listening.
        context.registerReceiver(wifiReceiver, intentFilter);

        wifiManager.startScan();

        return event.getFuture();
    }


    public ListenableFuture<List<ScanResult>> getNetworks(final boolean filtered) {
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return GCD.submit("getNetworks", new Callable<List<ScanResult>>() {
            @Override
            public List<ScanResult> call() throws Exception {
                // Wi-Fi is switched on if needed; if it is off and cannot be enabled, the task
                // ends with a RuntimeException.
                if (!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(true)) {
                    throw new RuntimeException("cannot enable wifi");
                }

                wifiManager.startScan();

                // poll until the scan results are available
                List<ScanResult> res = wifiManager.getScanResults();
                // Polls every 100 ms while getScanResults returns null; an interrupt ends the wait
                // and returns whatever the last poll gave, which may be null.
                while (res == null) {
                    res = wifiManager.getScanResults();
                    Thread.sleep(100);
                    Log.w(getClass(),"found bug in Android API, waiting to resolve");
                    if (Thread.interrupted()) {
                        return res;
                    }
                }

                if (!filtered) {
                    return res;
                } else {
                    List<ScanResult> list = filter(res);
                    // When no cached result matches, this task blocks for the next scan broadcast
                    // through wifimanagerScanResults and filters that list instead; the result may
                    // still be empty.
                    if (list.size() == 0) {
                        // nothing matched, wait for a fresh scan result broadcast
                        res = wifimanagerScanResults(mContext).get();

                        if (res != null) {
                            return filter(res);
                        } else {
                            throw new RuntimeException("another bug");
                        }
                    } else {
                        return list;
                    }

                }

            }
        });

    }


    /**
     * Exact matches are inserted at the front and partial matches appended, and the rest are
     * dropped. For example, filter ["cam"] over results "x-cam-1", "cam", "home" gives ["cam",
     * "x-cam-1"]. Several exact matches end up in reverse scan order because each one is inserted
     * at index 0.
     */
    private List<ScanResult> filter(List<ScanResult> list) {
        List<ScanResult> result = new ArrayList<ScanResult>();

        for (int i = 0; i < list.size(); i++) {
            ScanResult scanResult = list.get(i);
            switch (checkResult(scanResult)) {
                case MATCH_EXACTLY:
                    result.add(0, scanResult);
                    break;
                case MATCH_PARTIAL:
                    result.add(scanResult);
                    break;
            }
        }

        return result;
    }

    /**
     * An exact match with any filter entry returns at once; otherwise a substring hit on any entry
     * gives MATCH_PARTIAL. Both comparisons are case-sensitive.
     */
    private ResultFitGrade checkResult(ScanResult scanResult) {
        ResultFitGrade match = ResultFitGrade.MATCH_NONE;

        for (String sub : mFilter) {
            if (sub.equals(scanResult.SSID)) {
                return ResultFitGrade.MATCH_EXACTLY;
            } else if (scanResult.SSID.contains(sub)) {
                match = ResultFitGrade.MATCH_PARTIAL;
            }
        }
        return match;
    }

    /**
     * connect(best) runs on the calling thread before the future is created, so the returned
     * future only waits and checks whether the connection came up.
     */
    public ListenableFuture<Boolean> connectToBestNetwork(List<ScanResult> scanResults) {
        ScanResult best = null;

        for (ScanResult scanResult : scanResults) {
            // compareSignalLevel below 0 means best is weaker than scanResult; on equal levels the
            // earlier entry stays.
            if (best == null || WifiManager.compareSignalLevel(best.level, scanResult.level) < 0) {
                best = scanResult;
            }
        }

        // An empty list yields a future that completes with false, and nothing below is reached.
        if (best == null) {
            return GCD.submit("fail", new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    Log.w(getClass(), "no wifi found");
                    return false;
                }
            });
        } else {
            Log.d(getClass(), best.SSID + " is best WIFI.");
            connect(best);
        }

        //need to wait until connected
        final String connectToSSID = best.SSID;
        // Waits 200 ms, then checks up to 10 times one second apart, giving up after about 10.2
        // seconds; an interrupt seen before a check returns false.
        return GCD.submit("wififinder_connecttobestnetwork", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                Thread.sleep(200);
                for (int i = 0; i < 10; i++) {

                    if (Thread.interrupted()) {
                        return false;
                    }

                    // Success needs both a connected Wi-Fi network whose SSID contains the wanted
                    // name and a non-zero IP address.
                    if (isConnected(connectToSSID) && hasInet()) {
                        return true;
                    } else {
                        Thread.sleep(1000);
                    }
                }
                return false;
            }

        });
    }

    private boolean hasInet() {
        final WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo conn = wifi.getConnectionInfo();

        // An IP address of 0 means the Wi-Fi connection has no address assigned yet.
        if (conn.getIpAddress() == 0) {
            return false;
        }
        return true;
    }

    private boolean isConnected(String connectToSSID) {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetworkInfo = null;

        if (connManager != null) {
            wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        final WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo conn = wifi.getConnectionInfo();
        int ip = conn.getIpAddress();

        // The SSID is tested with contains, so the quoted form reported by the platform matches
        // the bare scan name, and so does any longer SSID that includes it.
        if (wifiNetworkInfo != null && ip != 0 && wifiNetworkInfo.isConnected() && conn.getSSID().contains(connectToSSID)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enables the stored network with the given id, with attemptConnect set to true, which
     * disables the other configured networks, and then turns Wi-Fi on. The future yields
     * enableNetwork's result, not whether a connection was actually made.
     */
    public static ListenableFuture<Boolean> connect(final Context context, final int networkId) {

        return GCD.submit("wififinder_connecttobestnetwork", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                boolean enabled = wifiManager.enableNetwork(networkId, true);

                try {
                    // A Throwable from turning Wi-Fi on is logged and swallowed so that the
                    // enableNetwork result is still returned.
                    wifiManager.setWifiEnabled(true);
                } catch (Throwable t) {
                    Log.w(WifiFinder.class,"seen this on Samsung Galaxy S4");
                    t.printStackTrace();
                }

                return enabled;
            }
        });
    }

    public static boolean disconnect(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.disconnect();
    }

    /**
     * Throws IOException when Wi-Fi is not connected, instead of returning a sentinel id.
     */
    public static int getCurrentNetworkId(Context context) throws IOException {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = null;

        if (connManager != null) {
            wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getNetworkId();

        } else {
            throw new IOException("not connected");
        }
    }


    /**
     * Adds an open configuration with no key management for the SSID, finds a matching entry among
     * the configured networks, disconnects, enables that entry, and reconnects. Returns
     * enableNetwork's result, or true without changes if the device is already on that SSID.
     */
    public boolean connect(ScanResult result) {
        Log.d(getClass(), "Connecting to: " + result.SSID);
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        // The platform reports the current SSID wrapped in double quotes, so the scan SSID is
        // quoted before the comparison.
        if (result.SSID != null && ("\"" + result.SSID + "\"").equals(info.getSSID())) {
            Log.w(getClass(), "already connected to " + result.SSID + ". ignoring request");
            return true;
        }

        WifiConfiguration adHocConfig = new WifiConfiguration();
        adHocConfig.SSID = "\"" + result.SSID + "\"";

        adHocConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // The configuration is located again by quoted SSID below, so the first configured entry
        // with that name is the one that gets enabled.
        wifiManager.addNetwork(adHocConfig);
        int netId = 0;
        boolean success = false;
        try {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + result.SSID + "\"")) {
                    wifiManager.disconnect();
                    netId = i.networkId;
                    Log.d(getClass(), "### trying to connect to: " + result.SSID);
                    success = wifiManager.enableNetwork(netId, true);
                    Log.d(getClass(), "### enableNetwork returned " + success);
                    wifiManager.reconnect();
                    // Only the first configured entry with the matching SSID is used.
                    break;
                }
            }
        } catch (Throwable t) {
            Log.w(getClass(), "seen this on Samsung Galaxy S4");
            t.printStackTrace();
        }

        Log.d(getClass(), "enableNetwork returned " + success);

        return success;
    }

    /**
     * Ordered from worst to best fit; filter keeps only the two match grades.
     */
    private enum ResultFitGrade {
        MATCH_NONE, MATCH_PARTIAL, MATCH_EXACTLY
    }
}
