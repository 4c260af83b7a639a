/*
 * Turns Wi-Fi on or off and tells the listener which state it settled in. If Wi-Fi already matches
 * the request, the listener is called at once. Otherwise setWifiEnabled registers a receiver for
 * Wi-Fi state broadcasts on the application context and then asks WifiManager to switch. The
 * receiver unregisters itself on the first ENABLED or DISABLED state after the skipped sticky
 * broadcast, and it ignores ENABLING, DISABLING and UNKNOWN.
 */
package com.draletix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.draletix.android.SmartToyApplication;

/**
 * SmartToyWifiEnabler
 */
public class SmartToyWifiEnabler {

    public interface SmartToyWifiEnablerListener {
        void wifiStateChanged(boolean enabled);
    }
    
    private WifiManager _wifiManager;
    private final IntentFilter _wifiStateFilter;

    private SmartToyWifiEnablerListener _wifiEnablerListener;
    private Handler _handler;
    /**
     * WIFI_STATE_CHANGED_ACTION is sticky, so registering replays the current state at once; that
     * first broadcast is skipped. The flag is reset before each registration, so every
     * registration skips one.
     */
    private boolean _ignoredFirstBroadcast;

    public SmartToyWifiEnabler(WifiManager wifiManager, 
        SmartToyWifiEnablerListener wifiEnabledListener, Handler handler) {

        _wifiEnablerListener = wifiEnabledListener;
        _handler = handler;
        _wifiManager = wifiManager;
        _ignoredFirstBroadcast = false;

        _wifiStateFilter = new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    /**
     * Runs on the handler's thread, because the handler is passed to registerReceiver.
     */
    private final BroadcastReceiver _wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (_ignoredFirstBroadcast) {
                    handleWifiStateChanged(
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN),
                            intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                                WifiManager.WIFI_STATE_UNKNOWN));
                } else {
                    _ignoredFirstBroadcast = true;
                }
            }
        }
    };
    
    /**
     * Reports the state actually reached, not the one requested, so an enable request that ends in
     * DISABLED reports false.
     */
    private void handleWifiStateChanged(int wifiState, int previousWifiState) {
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            SmartToyApplication.getInstance().getApplicationContext().unregisterReceiver(
                    _wifiStateReceiver);
            if (_wifiEnablerListener != null) {
                _wifiEnablerListener.wifiStateChanged(false);
            }
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            SmartToyApplication.getInstance().getApplicationContext().unregisterReceiver(
                    _wifiStateReceiver);
            if (_wifiEnablerListener != null) {
                _wifiEnablerListener.wifiStateChanged(true);
            }
        }
    }
    
    // set WiFi state
    public void setWifiEnabled(boolean enabled) {
        // isWifiEnabled is true only in the ENABLED state, so an enable request made while Wi-Fi
        // is still ENABLING goes through the receiver path.
        if (enabled && _wifiManager.isWifiEnabled()) {
            if (_wifiEnablerListener != null) {
                _wifiEnablerListener.wifiStateChanged(enabled);
            }
        } else if (!enabled && !_wifiManager.isWifiEnabled()) {
            if (_wifiEnablerListener != null) {
                _wifiEnablerListener.wifiStateChanged(enabled);
            }
        } else {
            // The receiver is registered before the switch is requested, so the broadcasts caused
            // by the switch reach it.
            _ignoredFirstBroadcast = false;
            SmartToyApplication.getInstance().getApplicationContext().registerReceiver(
                    _wifiStateReceiver, _wifiStateFilter, null, _handler);
            // If WifiManager refuses the change, the receiver is removed again and the listener is
            // never called for this request.
            if (!_wifiManager.setWifiEnabled(enabled)) {
                SmartToyApplication.getInstance().getApplicationContext().unregisterReceiver(
                        _wifiStateReceiver);
            }
        }
    }
}
