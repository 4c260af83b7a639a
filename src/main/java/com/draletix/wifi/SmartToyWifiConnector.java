/*
 * Joins a Wi-Fi network and reports the outcome to the listener. It builds a WifiConfiguration
 * from the scan capability string and password, adds it, enables it alone and reconnects. The
 * caller then feeds network state changes into handleWifiStateChanged; connectToWifi must run
 * first so that the quoted SSID is in _ssid. A CONNECTED or FAILED state for that SSID reports
 * directly. Otherwise wifiConnectedRunnable, posted on the handler, reports _isConnected after
 * CONNECTION_TIMEOUT milliseconds, or at once when setup fails. getWifiConfiguration separately
 * matches a scan result against saved configurations.
 */
package com.draletix.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.draletix.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * SmartToyWifiConnector
 */
public class SmartToyWifiConnector {

    public interface SmartToyWifiConnectorListener {
        void wifiConnected(boolean connected);
    }

    private String _ssid;
    private WifiManager _wifiManager;
    private Handler _handler;
    /**
     * Once OBTAINING_IPADDR sets this, it stays true for the rest of this instance's life, which
     * silences the DISCONNECTED log from then on.
     */
    private boolean isGettingIPAddr = false;
    private boolean _isConnected = false;
    /**
     * Delay in milliseconds for Handler.postDelayed. The network gets 1.5 s to reach
     * OBTAINING_IPADDR or CONNECTED before wifiConnectedRunnable reports the current _isConnected.
     */
    private final int CONNECTION_TIMEOUT = 1500;
    private SmartToyWifiConnectorListener _wifiConnectorListener;

    public SmartToyWifiConnector(WifiManager wifiManager, Handler handler,
            SmartToyWifiConnectorListener wifiConnectorListener) {
        _wifiConnectorListener = wifiConnectorListener;
        _wifiManager = wifiManager;
        _handler = handler;
    }

    public boolean isGettingIPAddr() {
        return isGettingIPAddr;
    }

    public void handleWifiStateChanged(NetworkInfo networkInfo) {
        // CONNECTED and FAILED compare this SSID, which the platform reports in quotes, with the
        // quoted _ssid. Before any connectToWifi call, _ssid is null and that comparison is false.
        WifiInfo wifiInfo = _wifiManager.getConnectionInfo();
        NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
        if (detailedState == NetworkInfo.DetailedState.SCANNING) {
            Log.e("SCANNING");
        } else if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
            Log.e("CONNECTING");
        } else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
            Log.e("AUTHENTICATING");
        } else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            isGettingIPAddr = true;
            // Getting an address means association worked, so the pending timeout is dropped and
            // the result waits for CONNECTED or FAILED. The state update is posted so that it runs
            // on the handler's thread.
            _handler.removeCallbacks(wifiConnectedRunnable);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    SmartToyWifiManager.getInstance().setConnectioState(1);
                }
            });
            Log.e("OBTAINING_IPADDR");
        } else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
            Log.e("CONNECTED");
            // Only the requested SSID counts, and only when a listener is set. Removing the
            // timeout keeps the runnable from reporting a second time.
            if (wifiInfo.getSSID().equals(_ssid) && _wifiConnectorListener != null) {
                _isConnected = true;
                _handler.removeCallbacks(wifiConnectedRunnable);
                _wifiConnectorListener.wifiConnected(true);
            }
        } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
            Log.e("DISCONNECTING");
        } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
            if (!isGettingIPAddr) {
                Log.e("DISCONNECTTED");
            }
        } else if (detailedState == NetworkInfo.DetailedState.FAILED) {
            Log.e("DISCONNECTTED");
            // This path leaves any pending timeout in place, so the listener may hear false twice.
            if (wifiInfo.getSSID().equals(_ssid) && _wifiConnectorListener != null) {
                _isConnected = false;
                _wifiConnectorListener.wifiConnected(false);
            }
        }
    }

    public void connectToWifi(String ssid, String capabilities, String password) {
        // Quoted to match the form used by WifiConfiguration.SSID and WifiInfo.getSSID; for
        // example, Toy becomes "Toy".
        _ssid = "\"" + ssid + "\"";
        int addedId = -1;

        // capabilities is read on every branch below, so it must be non-null. A null or empty
        // password takes the open-network branch.
        if ((password != null) && (!password.isEmpty())) {
            Log.e("password : trying password protected network " + _ssid);
            // Matched by substring, so a capability string such as [WPA2-PSK-CCMP][ESS] takes this
            // branch. The platform reads a quoted preSharedKey as an ASCII passphrase rather than
            // as hex.
            if (capabilities.contains("WPA") || capabilities.contains("PSK")) {
                WifiConfiguration configuration = new WifiConfiguration();
                configuration.SSID = _ssid;
                configuration.preSharedKey = "\"" + password + "\"";
                configuration.hiddenSSID = true;
                configuration.status = WifiConfiguration.Status.ENABLED;
                configuration.allowedProtocols
                        .set(WifiConfiguration.Protocol.WPA);
                configuration.allowedProtocols
                        .set(WifiConfiguration.Protocol.RSN);
                configuration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.WPA_EAP);
                configuration.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.WEP104);

                // set network config
                int id = _wifiManager.addNetwork(configuration);
                Log.e("add Network returned " + id);
                addedId = id;

            } else {
                // Only WEP key slot 0 is filled, and it is also the key used for sending.
                if (capabilities.contains("WEP")) {
                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID = _ssid;
                    config.wepKeys[0] = "\"" + password + "\"";
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement
                            .set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedGroupCiphers
                            .set(WifiConfiguration.GroupCipher.WEP40);

                    int id = _wifiManager.addNetwork(config);
                    Log.e("add Network returned " + id);
                    addedId = id;
                } else {
                    // Neither WPA/PSK nor WEP: nothing is added, and the listener hears false
                    // through the runnable on the handler.
                    _isConnected = false;
                    Log.e("unknown type of network" + _ssid);

                    _handler.post(wifiConnectedRunnable);
                    return;
                }
            }
        } else {
            // this is an open network - add without security
            if (capabilities.contains("Open")) {
                // Without a password, only a capability string containing "Open" is accepted, and
                // any other string fails at once below.
                Log.e("no password : trying open network " + _ssid);
                WifiConfiguration configuration = new WifiConfiguration();
                configuration.SSID = _ssid;
                configuration.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);
                // set network config
                int id = _wifiManager.addNetwork(configuration);
                Log.e("add Network returned " + id);
                addedId = id;
            } else {
                Log.e("no password : this is not  open network " + _ssid);
                _isConnected = false;
                _handler.post(wifiConnectedRunnable);
                return;
            }
        }

        // The network is found again by quoted SSID and the id addNetwork returned; if adding
        // failed, the first SSID match wins. enableNetwork with true disables every other network before
        // reconnect().
        boolean foundNetworkConfig = false;

        List<WifiConfiguration> wifiConfigs = _wifiManager
                .getConfiguredNetworks();
        // A null result from getConfiguredNetworks becomes an empty list, so the search falls
        // through to the not-found report.
        if (wifiConfigs == null) {
            wifiConfigs = Collections.emptyList();
        }

        for (WifiConfiguration wifiConfig : wifiConfigs) {
            if ((wifiConfig.SSID != null) && wifiConfig.SSID.equals(_ssid)
                    && (addedId == -1 || wifiConfig.networkId == addedId)) {
                // break stops at the first matching entry, so each call arms at most one timeout,
                // and it is armed only after reconnect() has been requested.
                _wifiManager.disconnect();
                _wifiManager.enableNetwork(wifiConfig.networkId, true);
                _wifiManager.reconnect();
                Log.e("setup timeout callback" + _ssid);
                _handler.postDelayed(wifiConnectedRunnable,
                        CONNECTION_TIMEOUT);
                foundNetworkConfig = true;
                break;
            }
        }

        // Reached when addNetwork failed and no saved entry has this SSID, or when the added id is
        // absent from the list. The listener then hears the current _isConnected at once.
        if (foundNetworkConfig == false) {
            Log.e("network config not found for ssid " + _ssid);
            _handler.post(wifiConnectedRunnable);
        }
    }

    /**
     * Reports whatever _isConnected holds when it runs. The listener is called without a null
     * check, so one must be supplied whenever connectToWifi is used.
     */
    private Runnable wifiConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            _wifiConnectorListener.wifiConnected(_isConnected);
        }
    };

    public WifiConfiguration getWifiConfiguration(ScanResult scanResult, List<WifiConfiguration> wifiConfigs) {

        // Quotes and surrounding whitespace are stripped from both sides, so the scan SSID Toy
        // matches a saved "Toy". scanResult.SSID must be non-null.
        String ssid = scanResult.SSID.replaceAll("\"", "").trim();
        String bssid = scanResult.BSSID;
        if (bssid != null) {
            bssid = bssid.replaceAll("\"", "").trim();
        }
        if (wifiConfigs != null) {
            Iterator<WifiConfiguration> wifiConfigurationIterator = wifiConfigs.iterator();
            while (wifiConfigurationIterator.hasNext()) {
                WifiConfiguration wifiConfiguration = wifiConfigurationIterator.next();
                String wifiConfigSSID = wifiConfiguration.SSID;
                if (!TextUtils.isEmpty(wifiConfigSSID)) {
                    if (wifiConfigSSID.replaceAll("\"", "").trim().equals(ssid)) {
                        // With the SSID matched, a saved BSSID must equal the scan BSSID exactly,
                        // and only the scan side had its quotes removed.
                        String wifiConfigBssid = wifiConfiguration.BSSID;
                        // a configuration without BSSID matches any access point
                        if (wifiConfigBssid == null) {
                            return wifiConfiguration;
                        } else if (wifiConfigBssid != null && bssid != null && wifiConfigBssid.equals(bssid)) {
                            return wifiConfiguration;
                        }
                    }
                }
            }
        }
        // Null when the list is null or no entry matched; otherwise the first match in list order
        // was returned above.
        return null;
    }

}
