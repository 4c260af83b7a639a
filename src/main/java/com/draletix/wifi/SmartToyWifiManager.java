/*
 * Manages the device's Wi-Fi radio for the toy: it scans for access points, joins one by SSID and
 * password, falls back to trying every scanned network strongest first, and remembers the last
 * successful network for reconnecting. A single instance owns a background HandlerThread whose
 * Handler receives both the network-state and scan-result broadcasts, and the connector and
 * enabler helpers are built with that same Handler. The shared flags _isScanning and
 * _isTryingConnection make startScan and connectToCachedNetwork do nothing while a scan or a
 * connection attempt is under way. A per-session map counts tries for each SSID and password pair,
 * refuses a pair after two tries and forgets it on success. A successful join is stored in user
 * defaults as SSID, capabilities and password joined by underscores.
 */
package com.draletix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.draletix.SmartToyCommunicationManager;
import com.draletix.SmartToySocketIOManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SmartToyWifiManager implements SmartToyWifiEnabler.SmartToyWifiEnablerListener
{

    /**
     * Status codes for _connectionState; the polling loop in attemptConnection keeps waiting while
     * the value is NEW or INPROGRESS and stops on TIMEOUT, FAILED or SUCCESS.
     */
    public static final int CONNECTION_STATUS_NEW = 0;

    public static final int CONNECTION_STATUS_INPROGRESS = 1;

    public static final int CONNECTION_STATUS_TIMEOUT = 2;

    public static final int CONNECTION_STATUS_FAILED = 3;

    public static final int CONNECTION_STATUS_SUCCESS = 4;

    /**
     * Preference key for a successful join, stored as SSID, capabilities and password joined by
     * underscores; connectToCachedNetwork reads it back.
     */
    public static final String NETWORK_CACHE_KEY = "NETWORK_CACHE_KEY";

    public static final String WEP = "WEP";

    public static final String PSK = "PSK";

    public static final String EAP = "EAP";

    public static final String OPEN = "Open";

    //constants
    public static final String WPA = "WPA";

    /**
     * Per-session cap on tries for one SSID and password pair: the first call records 1 and the
     * second records 2. A third call sees 2 >= 2 and is refused until a success or
     * clearAttemptedConnectionsHistory removes the entry.
     */
    public static final int MAX_CONNECTION_ATTEMPTS = 2;

    private static SmartToyWifiManager _instance = null;

    /**
     * Static, so it is shared by every connection path; the success listener in tryConnecting
     * submits the connection status only while this is false, and connectToSSID resets it so each
     * explicit join reports once.
     */
    private static boolean _submittedStatus = false;

    /**
     * Position in _wifiAPsList for startConnectionTry; it is reset to 0 and post-incremented after
     * the first entry is tried.
     */
    private int _scanResultIndex = 0;

    /**
     * Password shared by every connection path; it is reused for the attempt keys and written into
     * the network cache by the success listeners, so it must be set before a connector is started.
     */
    private String _password;

    /**
     * Written by the connector listener and by setConnectioState, and read by the polling loop in
     * attemptConnection.
     */
    private int _connectionState = CONNECTION_STATUS_NEW;

    /**
     * The access point currently being joined; success listeners read it to build the cache entry,
     * and the listener in tryConnecting skips caching and reporting when it is null.
     */
    private ScanResult _connectedSR;

    private List<ScanResult> _wifiAPsList;

    private SmartToyWifiConnector _wifiConnector;

    private SmartToyWifiEnabler _wifiEnabler;

    /**
     * Runs on the WifiManagerThread, because the constructor registers it with _handler.
     */
    private final BroadcastReceiver mWifiConnectorReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                NetworkInfo.DetailedState networkStatus = networkInfo.getDetailedState();

                // A socket reconnect is requested only when the state is fully CONNECTED and the
                // application is both running and an embedded toy.
                if (networkStatus == NetworkInfo.DetailedState.CONNECTED
                        && SmartToyApplication.getInstance().isRunning()
                        && SmartToyApplication.getInstance().isEmbeddedToy())
                {
                    SmartToySocketIOManager.sharedInstance().tryConnect();
                }

                // Every network-state change is forwarded to the active connector while one
                // exists; the success listeners null this field, and after that forwarding stops.
                if (_wifiConnector != null)
                {
                    _wifiConnector.handleWifiStateChanged(networkInfo);
                }
            }
        }
    };

    private WifiManager _wifiManager;

    /**
     * Tracks whether _scanResultReceiver is registered, so stopScan unregisters it at most once.
     */
    private boolean _isRegistered;

    /**
     * Attempt counts keyed by SSID, underscore and password; every access is synchronized on the
     * map because the executor loop and callers of connectToSSID may run on different threads.
     */
    private HashMap<String, Integer> _attemptedConnections;

    private ScanResultReceiver _scanResultReceiver = new ScanResultReceiver();

    private final IntentFilter mWifiConnectorFilter;

    private boolean _isScanning = false;

    private boolean _isTryingConnection = false;

    /**
     * Background thread whose looper backs _handler; both receivers, the posted scan requests and
     * the helper objects use it.
     */
    private HandlerThread _wifiManagerThread = new HandlerThread(
            "WifiManagerThread");

    private Handler _handler;

    /**
     * Starts the thread before building the Handler, since getLooper needs a started thread; the
     * network-state receiver is registered here, once, when the instance is created.
     */
    private SmartToyWifiManager()
    {
        _wifiManagerThread.start();
        _handler = new Handler(_wifiManagerThread.getLooper());
        _wifiManager = (WifiManager) SmartToyApplication.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _isRegistered = false;

        mWifiConnectorFilter = new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION);

        SmartToyApplication.getInstance().getApplicationContext().registerReceiver(
                mWifiConnectorReceiver, mWifiConnectorFilter, null, _handler);

        _attemptedConnections = new HashMap<String, Integer>();
    }

    /**
     * Creates the instance on first use, which also starts the thread and registers the
     * network-state receiver.
     */
    public static SmartToyWifiManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new SmartToyWifiManager();
        }

        return _instance;
    }

    /**
     * Ignored while a scan or a connection attempt is running. Otherwise it marks a scan as
     * running and registers the scan-result receiver on the handler thread. It then either starts
     * the scan at once or asks the enabler to switch Wi-Fi on, and wifiStateChanged starts the
     * scan afterwards.
     */
    public synchronized void startScan()
    {
        if (_isScanning)
        {
        } else if (_isTryingConnection)
        {
        } else
        {
            _isScanning = true;
            SmartToyApplication.getInstance().getApplicationContext().registerReceiver(_scanResultReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, _handler);

            _isRegistered = true;
            if (_wifiManager.isWifiEnabled())
            {
                startNetworkScan();
            } else
            {
                _wifiEnabler = new SmartToyWifiEnabler(_wifiManager, this, _handler);
                _wifiEnabler.setWifiEnabled(true);
            }

        }

    }

    /**
     * Posts the scan request onto the handler thread instead of calling it inline, so the request
     * runs on the same thread that later receives the results.
     */
    private void startNetworkScan()
    {
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(" starting scan now");
                _wifiManager.startScan();
            }

        });
    }

    /**
     * Resets all three flags even when no receiver was registered, which also clears the
     * connection-attempt flag so a following startScan always proceeds.
     */
    public void stopScan()
    {
        if (_isRegistered)
        {
            SmartToyApplication.getInstance().getApplicationContext().unregisterReceiver(_scanResultReceiver);
        }
        _isRegistered = false;
        _isTryingConnection = false;
        _isScanning = false;
    }

    /**
     * Stores the latest scan results and clears _isScanning, which releases the wait loop in
     * scanAvailableNetworks; the receiver stays registered until stopScan.
     */
    private class ScanResultReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context c, Intent intent)
        {
            _wifiAPsList = _wifiManager.getScanResults();
            _isScanning = false;
        }
    }

    /**
     * @return the security mode of the scan result, or "Open" if none
     */
    public static String getScanResultSecurity(ScanResult scanResult)
    {
        final String cap = scanResult.capabilities;
        final String[] securityModes = {WEP, PSK, EAP};
        // Walks the modes backwards so EAP wins over PSK and PSK wins over WEP: capabilities
        // [WPA2-PSK-CCMP][ESS] yield PSK, [WPA2-EAP-CCMP] yields EAP, and [ESS] matches none and
        // yields Open.
        for (int i = securityModes.length - 1; i >= 0; i--)
        {
            if (cap.contains(securityModes[i]))
            {
                return securityModes[i];
            }
        }

        return OPEN;
    }

    /**
     * True exactly when getScanResultSecurity would return something other than Open, since it
     * tests the same three substrings.
     */
    public static boolean isSecured(ScanResult scanResult)
    {
        return (scanResult.capabilities.contains(WEP)
                || scanResult.capabilities.contains(PSK) || scanResult.capabilities.contains(EAP));
    }

    public boolean isScanning()
    {
        return _isScanning;
    }

    /**
     * Returns the list last stored by the scan receiver, or null before the first results arrive;
     * callers get the same list object the field holds.
     */
    public List<ScanResult> getScanResult()
    {
        return _wifiAPsList;
    }

    /**
     * Enabler callback from startScan: the scan starts only if Wi-Fi actually came on, and the
     * enabler reference is dropped either way.
     */
    @Override
    public void wifiStateChanged(boolean isWifiEnabled)
    {

        if (isWifiEnabled)
        {
            startNetworkScan();
        }
        _wifiEnabler = null;
    }

    /**
     * Initialize the connection try from beginning to end of the connections
     * list
     */
    private void startConnectionTry()
    {
        // With no scan results it only requests a new scan; otherwise it tries the first entry and
        // leaves the index at 1 for the next one.
        _scanResultIndex = 0;
        _isTryingConnection = true;
        if (_wifiAPsList == null || _wifiAPsList.size() == 0)
        {
            startNetworkScan();
        } else
        {
            tryConnecting(_wifiAPsList.get(_scanResultIndex++));
        }
    }

    /**
     * Remembers the scan result so the success listener can cache it, then connects using the mode
     * from getScanResultSecurity rather than the raw capabilities.
     */
    private void tryConnecting(ScanResult sr)
    {
        _connectedSR = sr;
        tryConnecting(sr.SSID, getScanResultSecurity(sr), _password);
    }

    /**
     * Replaces any previous connector with a new one whose listener acts only on success; a
     * failure report leaves the flags and the attempt count as they were.
     */
    private void tryConnecting(final String ssid, String cap, String password)
    {
        _wifiConnector = new SmartToyWifiConnector(_wifiManager, _handler,
                new SmartToyWifiConnector.SmartToyWifiConnectorListener()
                {
                    @Override
                    public void wifiConnected(boolean isWifiConnected)
                    {
                        if (isWifiConnected)
                        {
                            ScanResult connectedSR = _connectedSR;
                            if (connectedSR != null)
                            {
                                // Stored as SSID_capabilities_password, which
                                // connectToCachedNetwork splits back into three fields.
                                SmartToyUserDefaults.put(
                                        NETWORK_CACHE_KEY,
                                        connectedSR.SSID + "_"
                                                + connectedSR.capabilities + "_"
                                                + _password);
                            }
                            _wifiConnector = null;
                            _isTryingConnection = false;

                            // The status is sent at most once per reset of _submittedStatus, and
                            // only when the scan result is known.
                            if (!_submittedStatus && connectedSR != null)
                            {
                                _submittedStatus = true;
                                SmartToyCommunicationManager.getInstance()
                                        .submitWifiConnectionStatus(connectedSR);
                            }

                            // Built from the ssid argument and the same password, the form
                            // connectToSSID counted, so removing it restores the full retry budget
                            // for that pair.
                            String key = ssid + "_" + _password;
                            synchronized (_attemptedConnections)
                            {
                                _attemptedConnections.remove(key);
                            }
                        }
                    }
                });

        _wifiConnector.connectToWifi(ssid, cap, password);
    }

    /**
     * Does nothing while a scan or connection attempt runs; otherwise it reads the cache on the
     * handler thread and rejoins the stored network, or falls back to a fresh scan.
     */
    public void connectToCachedNetwork()
    {
        if (isScanning())
        {
        } else if (_isTryingConnection)
        {
        } else
        {
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String cachedNetwork = SmartToyUserDefaults
                            .getStringValue(NETWORK_CACHE_KEY);
                    if (cachedNetwork != null)
                    {
                        // A value that does not split into exactly three parts, such as an SSID or
                        // password that itself contains an underscore, is removed from the cache
                        // and a new scan is started instead.
                        String[] networkInfo = cachedNetwork.split("_");

                        if (networkInfo != null && networkInfo.length == 3)
                        {
                            // the success callback caches _connectedSR and _password
                            _password = networkInfo[2];
                            _connectedSR = null;
                            // Looks up the matching scan result so the success listener can
                            // recache and report it; the last match wins, and with no match
                            // _connectedSR stays null and the listener skips both steps.
                            for (ScanResult sr : _wifiManager.getScanResults())
                                if (networkInfo[0].equals(sr.SSID)) _connectedSR = sr;
                            // The middle field is the stored capabilities string, passed straight
                            // through as the cap argument.
                            tryConnecting(networkInfo[0], networkInfo[1], networkInfo[2]);
                        } else
                        {
                            SmartToyUserDefaults.remove(NETWORK_CACHE_KEY);
                            startNetworkScan();
                        }
                    } else
                    {
                        startNetworkScan();
                    }
                }
            });
        }
    }

    public void setWifiAccessPointPassword(String password)
    {
        _password = password;
    }

    /**
     * Counts the attempt before connecting: with MAX_CONNECTION_ATTEMPTS at 2, a third call for
     * the same SSID and password only logs. If the SSID is in the current scan results it is
     * joined directly; otherwise every visible network is tried with this password.
     */
    public synchronized void connectToSSID(String ssid, String password)
    {

        String key = ssid + "_" + password;
        Integer numberOfTries;
        synchronized (_attemptedConnections)
        {
            numberOfTries = _attemptedConnections.get(key);
        }

        if (numberOfTries != null && numberOfTries >= MAX_CONNECTION_ATTEMPTS)
        {
            Log.e("Failed maximum available tries for " + key
                    + ", won't retry again in this session.");
        } else
        {

            // The count is read again under the lock because it may have changed since the first
            // check.
            synchronized (_attemptedConnections)
            {
                numberOfTries = _attemptedConnections.get(key);
                if (numberOfTries == null)
                {
                    _attemptedConnections.put(key, 1);
                } else
                {
                    _attemptedConnections.put(key, numberOfTries + 1);
                }
            }

            // allow the connection status to be submitted again
            _submittedStatus = false;

            _password = password;
            boolean networkFound = false;
            // Uses the results the system already holds; this path starts no new scan before the
            // lookup.
            List<ScanResult> networks = _wifiManager.getScanResults();
            for (ScanResult i : networks)
            {
                if (i.SSID != null && i.SSID.equals(ssid))
                {
                    networkFound = true;
                    tryConnecting(i);
                    break;
                }
            }

            if (!networkFound)
            {
                connectToWifiWithPassword(password);
            }
        }

    }

    /**
     * Connect to the first available network that will match password and
     * open/wep/wpa type
     *
     * @param password
     */
    public synchronized void connectToWifiWithPassword(String password)
    {
        _password = password;
        // With Wi-Fi on it scans and then tries networks; with Wi-Fi off, the enabler callback
        // runs the same scan and attempt whatever value it reports.
        if (_wifiManager.isWifiEnabled())
        {
            // scanAvailableNetworks blocks until the scan receiver clears _isScanning, so this
            // line waits for results.
            List<ScanResult> scanResults = scanAvailableNetworks();
            attemptConnection(scanResults);
        } else
        {
            Log.e(" enabling wifi card");
            _wifiEnabler = new SmartToyWifiEnabler(_wifiManager, new SmartToyWifiEnabler.SmartToyWifiEnablerListener()
            {
                @Override
                public void wifiStateChanged(boolean isWifiEnabled)
                {
                    Log.e(" enabling wifi card result " + isWifiEnabled);
                    List<ScanResult> scanResults = scanAvailableNetworks();
                    attemptConnection(scanResults);
                    _wifiEnabler = null;
                }
            }, _handler);
            _wifiEnabler.setWifiEnabled(true);
        }
    }

    /**
     * Loop over available networks and try connecting to them
     *
     * @param networksList
     */
    private void attemptConnection(final List<ScanResult> networksList)
    {
        // Runs on the application's executor because the loop below blocks with sleeps while it
        // waits for each connection result.
        SmartToyApplication.getInstance().runOnExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                _isTryingConnection = true;
                // Sorts the passed list in place by signal level, strongest first: levels -40,
                // -70, -55 become -40, -55, -70. The list is the one getScanResult returns, so the
                // shared scan list is reordered as well.
                Collections.sort(networksList, new Comparator<ScanResult>()
                {
                    @Override
                    public int compare(ScanResult lhs, ScanResult rhs)
                    {
                        return lhs.level > rhs.level ? -1
                                : (lhs.level == rhs.level ? 0 : 1);
                    }

                });

                Log.e("starting connection try " + networksList.size());
                for (ScanResult i : networksList)
                {

                    String key = i.SSID + "_" + _password;
                    Integer numberOfTries;
                    synchronized (_attemptedConnections)
                    {
                        numberOfTries = _attemptedConnections.get(key);
                    }

                    // Pairs already tried twice are skipped, and the loop moves on to the next
                    // network.
                    if (numberOfTries != null
                            && numberOfTries >= MAX_CONNECTION_ATTEMPTS)
                    {
                        Log.e("Failed maximum available tries for " + key
                                + ", won't retry again in this session.");
                    } else
                    {

                        synchronized (_attemptedConnections)
                        {
                            numberOfTries = _attemptedConnections.get(key);
                            if (numberOfTries == null)
                            {
                                _attemptedConnections.put(key, 1);
                            } else
                            {
                                _attemptedConnections.put(key, numberOfTries + 1);

                            }
                        }

                        Log.e("starting connection try for " + i.SSID);

                        // Each network starts from NEW so the first pass of the wait loop creates
                        // a connector for it.
                        _connectionState = CONNECTION_STATUS_NEW;

                        // Polls every 500 ms until the listener reports SUCCESS or FAILED; within
                        // this class only setConnectioState can set TIMEOUT. Exceptions are only
                        // printed, so the loop keeps polling.
                        while (_connectionState != CONNECTION_STATUS_TIMEOUT
                                && _connectionState != CONNECTION_STATUS_FAILED
                                && _connectionState != CONNECTION_STATUS_SUCCESS)
                        {
                            try
                            {

                                if (_connectionState == CONNECTION_STATUS_NEW)
                                {
                                    _connectedSR = i;
                                    Log.e("creating new connection attempt");
                                    _wifiConnector = new SmartToyWifiConnector(_wifiManager, _handler,
                                            new SmartToyWifiConnector.SmartToyWifiConnectorListener()
                                            {
                                                @Override
                                                public void wifiConnected(boolean isWifiConnected)
                                                {
                                                    if (isWifiConnected)
                                                    {
                                                        Log.e("wifi  connected callback for " + _connectedSR.SSID);
                                                        ScanResult connectedSR = _connectedSR;

                                                        SmartToyUserDefaults.put(
                                                                NETWORK_CACHE_KEY,
                                                                connectedSR.SSID + "_"
                                                                        + connectedSR.capabilities + "_"
                                                                        + _password);
                                                        _wifiConnector = null;
                                                        _isTryingConnection = false;
                                                        _connectionState = CONNECTION_STATUS_SUCCESS;
                                                    } else
                                                    {
                                                        Log.e("wifi connection failed callback for " + _connectedSR.SSID);
                                                        _connectionState = CONNECTION_STATUS_FAILED;
                                                    }
                                                }
                                            });

                                    // Marked INPROGRESS before connecting so later passes only
                                    // wait and never create a second connector for the same
                                    // network.
                                    _connectionState = CONNECTION_STATUS_INPROGRESS;
                                    _wifiConnector.connectToWifi(i.SSID,
                                            getScanResultSecurity(i), _password);
                                }
                                Log.e("waiting for connection state change response " + _connectionState);
                                Thread.sleep(500);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        Log.e("breaking " + i.SSID + " connection attempt " + _connectionState);
                        // On success the attempt count for that pair is cleared and no weaker
                        // network is tried; on failure or timeout the next network in signal order
                        // is tried.
                        if (_connectionState == CONNECTION_STATUS_SUCCESS)
                        {

                            Log.e("breaking flow after connection success to " + _connectedSR.SSID);
                            key = _connectedSR.SSID + "_" + _password;

                            synchronized (_attemptedConnections)
                            {
                                _attemptedConnections.remove(key);
                            }

                            break;
                        }
                    }
                }
                // Cleared after the whole list is tried or after a success, so startScan and
                // connectToCachedNetwork work again.
                _isTryingConnection = false;
            }
        });
    }

    /**
     * Lets outside code set the state the polling loop in attemptConnection waits on, for example
     * CONNECTION_STATUS_TIMEOUT to end the wait for the current network.
     */
    public void setConnectioState(int connectioState)
    {
        _connectionState = connectioState;
    }

    /**
     * Restarts scanning and busy-waits in 100 ms steps until the scan receiver clears _isScanning,
     * then returns getScanResult. The receiver is delivered on the handler thread, so calling this
     * from that thread would keep the flag from ever clearing.
     */
    public List<ScanResult> scanAvailableNetworks()
    {
        stopScan();
        startScan();
        boolean isScanning = true;
        List<ScanResult> list = null;
        while (isScanning)
        {
            try
            {
                while (isScanning())
                    Thread.sleep(100); // sleep while scanning ongoing
                isScanning = false;
                list = getScanResult();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }

        return list;

    }

    /**
     * Removes every double-quote character, so a reported SSID of "Home" with quotes becomes Home.
     * Returns null when Wi-Fi is not connected or reports no SSID.
     */
    public String getConnectedSsid()
    {
        String _connectedSSID = null;

        Context context = SmartToyApplication.getInstance().getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected())
        {
            WifiInfo info = _wifiManager.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getSSID()))
            {
                _connectedSSID = info.getSSID().replaceAll("\"", "");
            }
        }
        return _connectedSSID;
    }

    /**
     * Makes a blocking HTTP request to a public web page and treats only a 200 response as
     * connected; any exception, including having no network, yields false. This is network I/O, so
     * it must be called off the main thread.
     */
    public boolean isConnectedToInternet()
    {
        boolean isConnected = false;
        try
        {
            URL url = new URL("http://www.google.com");

            // Open a connection to that URL.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            int responseCode = conn.getResponseCode();
            // response code is 200 when the connection is established
            if (responseCode == 200)
            {
                isConnected = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return isConnected;
    }

    /**
     * Empties the attempt counts so pairs that reached MAX_CONNECTION_ATTEMPTS can be tried again.
     */
    public void clearAttemptedConnectionsHistory()
    {
        synchronized (_attemptedConnections)
        {
            _attemptedConnections.clear();
        }
    }
}
