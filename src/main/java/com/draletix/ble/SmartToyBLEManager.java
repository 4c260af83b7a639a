/*
 * Singleton that runs the app's Bluetooth LE link to toys. It scans for devices, connects through
 * the bound SmartToyBLEService, keeps only devices that expose the core service UUID, and
 * exchanges framed text with them. Events come back as broadcasts to _bleBroadcastReceiver, which
 * routes them to service selection, incoming-data assembly and a write state machine; each
 * finished GATT operation triggers the next one. Outgoing text is written in pieces of up to 20
 * characters between "#MS" and "#ME" markers, and incoming pieces are joined per device between
 * the same markers. init must run first because it creates the handler, adapter and service
 * binding, and restartConnection resets shared state.
 */
package com.draletix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.draletix.SmartToy;
import com.draletix.SmartToyCommunicationManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SmartToyBLEManager {

	/**
	 * UUID of the toy's main GATT service; connectToSpecificGattService accepts only this one. The
	 * three UUIDs below are characteristics inside it: WRITE carries framed outgoing text, POST
	 * carries incoming text, and POST_NOTIFICATION receives a bare "1" after each incoming piece.
	 */
	public static final String SMARTTOY_CORE_UUID 		= "38A561E5-D18A-4C92-9F73-DBC0E5CD2E13";
	public static final String WRITE_CHARACTERISTIC_UUID 	= "81E4C615-62F2-48B6-8BE4-96DCD0801BB7";
	public static final String POST_CHARACTERISTIC_UUID 	= "740563D5-3736-4033-87B5-029C38CCC893";
	public static final String POST_NOTIFICATION_UUID 	= "1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA";
	
	/**
	 * Created on the first sharedInstance call and kept for the life of the process.
	 */
	private static SmartToyBLEManager _instance 			= null;
	private BluetoothAdapter _bleAdapter 					= null;
	private BluetoothManager _bleManager 					= null;
	private boolean _isScanning 							= false;
	private boolean _isConnected 							= false;
	private boolean _isConnecting 							= false;
	/**
	 * System.nanoTime() taken when a connect attempt starts; scan results that arrive while
	 * connecting compare against it to give up after 100 s.
	 */
	private long _isConnectingTimeout						= 0;
	private boolean _isPaused 								= false;
	/**
	 * A scan runs for SCAN_PERIOD (10 s), then pauses for WAIT_PERIOD (5 s) before scanning again;
	 * once the timeout count exceeds RESTART_RETRY_COUNT, restartConnection runs instead.
	 */
	private static final long SCAN_PERIOD 					= 10000;
	private static final long WAIT_PERIOD					= 5000;
	/**
	 * Largest number of characters sendData puts into one characteristic write.
	 */
	private static final int BLE_DATA_LIMIT 				= 20;
	private static final int RESTART_RETRY_COUNT			= 5;
	/**
	 * Markers framing each message in both directions; dataReceived and sendData compare against
	 * these exact strings.
	 */
	private static final String BLE_MESSAGE_START 			= "#MS";
	private static final String BLE_MESSAGE_END 			= "#ME";
	/**
	 * Stays null until onServiceConnected runs, and becomes null again in onServiceDisconnected.
	 */
	public static SmartToyBLEService _bleService 			= null;
	private Handler _handler = null;
	/**
	 * Set once a toy's characteristics are saved, so that sendNextPendingCall sends the INFO
	 * message exactly once, after the descriptor reads are done.
	 */
	private boolean _shouldSendInitialCall 					= false;
	/**
	 * Guards restartConnection, so a call made while a restart is pending is ignored; cleared when
	 * the delayed scan starts or when the app is found paused.
	 */
	private boolean _restartingConnection 					= false;
	/**
	 * Characteristics still waiting for a descriptor read, taken from the front one per
	 * sendNextPendingCall.
	 */
	private ArrayList<BluetoothGattCharacteristic> _savedCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Keyed by device address as returned by getDeviceId.
	 */
	private HashMap<String, BluetoothGattService> _connectedToyServices 			= new HashMap<String, BluetoothGattService>();
	
	// black and white listed device ids for the session
	private HashMap<String, String> _blackListDeviceIds	= new HashMap<String, String>();
	/**
	 * The value is the customer id sent in the handshake, or "0" when the handshake was empty.
	 */
	private HashMap<String, String> _whiteListDeviceIds	= new HashMap<String, String>();

	/**
	 * While non-null, the scan callback ignores every device; _tempDeviceId holds the address of
	 * the device currently being connected.
	 */
	private String _fixedDeviceId							= null;
	private String _tempDeviceId							= null;
	private int _timeoutCount								= 0;
	/**
	 * Each scan timer captures this value; restartConnection increments it, so older timers return
	 * without acting.
	 */
	private int _scanGeneration								= 0;
	/**
	 * Partial incoming message per device address, built up between the start and end markers.
	 */
	private HashMap<String, String> _stringsReceived 		= new HashMap<String, String>();
	
	// sending data
	private SmartToyBLESendQueueModel _currentModel 		= null;
	/**
	 * _sendDataIndex is the offset of the next chunk in the current entry's text;
	 * _currentSentDataSize is the last chunk's length, used to step back and resend it after a
	 * failed write.
	 */
	private int _sendDataIndex								= 0;
	private int _currentSentDataSize						= 0;
	/**
	 * Outgoing frame states: Start, then StartSent after "#MS" is written, then Mid while chunks
	 * go out, then End, then EndSent after "#ME" is written, then back to None; each write-success
	 * broadcast moves one step through sendData.
	 */
	public enum kBleSendingStatus {
		kBleSendingStatusNone, kBleSendingStatusStart, kBleSendingStatusStartSent,
		kBleSendingStatusEnd, kBleSendingStatusEndSent, kBleSendingStatusMid
	}
	/**
	 * None means idle; sendNextWriteCharacteristic takes a new queue entry only in this state.
	 */
	private kBleSendingStatus _sendingStatus 				= kBleSendingStatus.kBleSendingStatusNone;
	private ArrayList<SmartToyBLESendQueueModel> _sendQueue = new ArrayList<SmartToyBLESendQueueModel>();
	
	public static SmartToyBLEManager sharedInstance() {
		if (_instance == null) {
			_instance = new SmartToyBLEManager();
		}

		return _instance;
	}

	// start ble
	public boolean init() {
		Log.e("Start BLE");
		// The handler runs on the main looper, so scan timers, restart steps and scan-result
		// handling all run on the main thread.
		_handler = new Handler(SmartToyApplication.getInstance().getApplicationContext().getMainLooper());
		if (!SmartToyApplication.getInstance().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.e("BLE NOT SUPPORTED");
			return false;
        }
		
		_bleManager = (BluetoothManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		_bleAdapter = _bleManager.getAdapter();
		if (_bleAdapter == null) {
			Log.e("BLE NOT SUPPORTED");
			return false;
		}
		Log.e("BLE SUPPORTED");
		Intent gattServiceIntent = new Intent(SmartToyApplication.getInstance().getApplicationContext(), SmartToyBLEService.class);
		// Binding completes asynchronously; _bleService stays null until onServiceConnected, and a
		// device found earlier is connected there.
		SmartToyApplication.getInstance().getApplicationContext().bindService(gattServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
		// From API 33 a dynamically registered receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			SmartToyApplication.getInstance().getApplicationContext().registerReceiver(_bleBroadcastReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			SmartToyApplication.getInstance().getApplicationContext().registerReceiver(_bleBroadcastReceiver, makeGattUpdateIntentFilter());
		}
		// Starts the first restartConnection, so the first scan begins about 4 s after init.
		onResume();
		
		return true;
	}

    /**
     * Does nothing until init has found an adapter, because restartConnection uses the adapter and
     * the handler.
     */
    public void onResume() {
        if (_bleAdapter != null) {
            Log.e("Resuming BLE");
            _isPaused = false;
            restartConnection();
        }
    }

    /**
     * Stops scanning, turns the Bluetooth adapter off and drops the connection state; the next
     * restartConnection turns the adapter back on before scanning.
     */
    public void onPause() {
        if (_bleAdapter != null) {
        	Log.e("Stopping BLE");
            stopScan();
            if (_bleAdapter.isEnabled()) {
			        _bleAdapter.disable();
			    }
        }
        _isPaused = true;
        _isConnected = false;
        _isConnecting = false;
        _connectedToyServices.clear();
        _fixedDeviceId = null;
        _timeoutCount = 0;
    }

	public void stopScan() {
		_isScanning = false;
		if (_bleAdapter != null) {
			_bleAdapter.stopLeScan(_scanCallback);
		}
	}

	/**
	 * Does nothing when a scan is already running or the app is paused. Example: timeouts 1 to 5
	 * each stop the scan and rescan 5 s later; the sixth timeout (6 > 5) with no connection calls
	 * restartConnection. The count resets when a connect call succeeds or when a scan result is
	 * ignored.
	 */
	public void scanBLEDevice() {
		// Stops scanning after a pre-defined scan period.
		if (!_isScanning) {
			if (!_isPaused) {
				_isScanning = true;
        Log.e("Scanning BLE..");
        boolean isScanStart = _bleAdapter.startLeScan(_scanCallback);
        Log.e("Scan start? " + isScanStart);
        // Captured so timers created before a restart can tell they are stale.
        final int generation = _scanGeneration;
        _handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (generation != _scanGeneration) {
							return;
						}
						_timeoutCount++;
						Log.e("Scanning timed out. Timeout count = " + _timeoutCount);
						// after RESTART_RETRY_COUNT time of unsuccessful trial, force the app to restart connection again
						if (_timeoutCount > RESTART_RETRY_COUNT && _isConnected == false && _isPaused == false) {
							restartConnection();
						}
						else {
							stopScan();
							_handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									if (generation != _scanGeneration) {
										return;
									}
									scanBLEDevice();
								}
							}, WAIT_PERIOD);
						}
					}
				}, SCAN_PERIOD);
			}
		}
	}

	// callback from scanning
	public void deviceConnectedSuccessfully(String deviceName, String deviceID) {
		// now connect to device
		Log.e("BLE device found, now try to connect.");
		// Stored so onServiceConnected can still connect to this device if the service was not
		// bound yet; in that case no connect call is made here.
		_tempDeviceId = deviceID;
		if (_bleService != null) {
			Log.e("start connect");
      // A successful connect call resets the scan timeout count; a failed one clears _isConnecting
      // so a later scan result can start a new attempt.
      SmartToyApplication.getInstance().runOnMainThread(new Runnable() {

          @Override
          public void run() {
            final boolean result = _bleService.connect(_tempDeviceId);
            if (result) {
                _timeoutCount = 0;
            }
            else
            {
                _isConnecting = false;
            }
          }
      });
		}
	}

	// collects a message posted by the device between start and end markers
	private void dataReceived(String data, String uuid, String deviceID) {
		Log.e("data = " + data + ", from uuid = " + uuid);
		// Results from any other characteristic, or with no UUID, only move the pending-call chain
		// forward; the replies to descriptor reads arrive this way.
		if (uuid == null || !uuid.equalsIgnoreCase(POST_CHARACTERISTIC_UUID)) {
			sendNextPendingCall();
			return;
		}
		synchronized (this) {
			try {
				// Example: pieces "#MS", "hel", "lo", "#ME" store "", then "hel", then "hello",
				// which goes to ProcessIncomingMessage before the entry is removed. Every piece,
				// markers included, then queues a "1" acknowledgement for that device.
				if (data.equalsIgnoreCase(BLE_MESSAGE_START)) {
					_stringsReceived.put(deviceID, "");
				}
				else if (data.equalsIgnoreCase(BLE_MESSAGE_END)) {
					Log.e("complete _stringReceived = " + _stringsReceived.get(deviceID));
					SmartToyCommunicationManager.getInstance().ProcessIncomingMessage(_stringsReceived.get(deviceID), null);
					_stringsReceived.remove(deviceID);
					sendNextPendingCall();
				}
				else {
					String _stringReceived = _stringsReceived.get(deviceID) + data;
					_stringsReceived.put(deviceID, _stringReceived);
					
				}
				sendPostNotification(deviceID);
			}
			catch (Exception e) {
				e.printStackTrace();
				sendNextPendingCall();
			}
		}
	}
	
	/**
	 * Called after service discovery. It uses the first core service whose device id can be read:
	 * it saves that service's characteristics, flags the initial call, starts the chain and
	 * returns. If no core service is found, the address being connected is blacklisted so later
	 * scans skip it. If a core service is found but its id is null, the device is not blacklisted.
	 * In both cases the link is disconnected and closed.
	 */
	public void connectToSpecificGattService(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;
		boolean isBlackList = true;
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {

			// we should only connect to SMART TOY GATT Service
			final String uuid = gattService.getUuid().toString();
			Log.e("gattService uuid = " + uuid);
			if (uuid.equalsIgnoreCase(SMARTTOY_CORE_UUID)) {
				isBlackList = false;
				String tempDeviceID = getDeviceId(gattService);
				if (tempDeviceID == null) {
					Log.e("connectToSpecificGattService - device id is null");
					continue;
				}
				_connectedToyServices.put(tempDeviceID, gattService);
				Log.e("uuid matched = " + uuid);
				final List<BluetoothGattCharacteristic> gattCharacteristics =gattService.getCharacteristics();
        
				// Loops through available Characteristics for requested gatt service.
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					
					String characteristicUuid = gattCharacteristic.getUuid().toString();
					Log.e("add characteristics = " + characteristicUuid);
					synchronized(_savedCharacteristics) {
						_savedCharacteristics.add(gattCharacteristic);
					}
					
				}
				// The INFO message goes out only after every saved characteristic has had its
				// descriptor read.
				_shouldSendInitialCall = true;
				sendNextPendingCall();
				return;
			}
		}
		
		if (isBlackList) {
			Log.e("BLACK LIST: Device not supported");
			_blackListDeviceIds.put(_tempDeviceId, "0");
		}

		// can't use this toy
		if (_bleService != null) {
			_bleService.disconnect();
			_bleService.close();
		}
		
	}
	
	/**
	 * Runs the setup order: first one descriptor read per call for the saved characteristics, then
	 * the one-time initial message, then the queued writes. The next call comes from the broadcast
	 * sent when the read finishes. Characteristics with other UUIDs are skipped by recursing
	 * straight to the next one.
	 */
	public void sendNextPendingCall() {
		if (_savedCharacteristics != null && _savedCharacteristics.size() > 0) {
			final BluetoothGattCharacteristic gattCharacteristic = _savedCharacteristics.get(0);
			synchronized(_savedCharacteristics) {
				_savedCharacteristics.remove(0);
			}
			String uuid = gattCharacteristic.getUuid().toString();
			Log.e("sendNextPendingCall: " + uuid);
			if (uuid.equalsIgnoreCase(POST_CHARACTERISTIC_UUID) ||
					uuid.equalsIgnoreCase(POST_NOTIFICATION_UUID) ||
					uuid.equalsIgnoreCase(WRITE_CHARACTERISTIC_UUID)) {
				Log.e("set notify to these characteristics");
				_bleService.readDescriptor(gattCharacteristic);
			}
			else {
				sendNextPendingCall();
			}
		}
		else if (_shouldSendInitialCall == true) {
			_shouldSendInitialCall = false;
			sendInitialCall();
			
		}
		else if (_sendQueue.size() > 0) {
			sendNextWriteCharacteristic();
		}
		else {
			Log.e("sendNextPendingCall no data");
		}
	}
	
	/**
	 * Sends the toy's character id as TOY_TYPE; if putOpt throws, an empty JSON object is sent
	 * instead.
	 */
	private void sendInitialCall() {
		Log.e("sendInitialCall");
		
		// send data
		JSONObject data = new JSONObject();
		try {
			data.putOpt("TOY_TYPE", SmartToy.getCharacterID());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		SmartToyCommunicationManager.getInstance().sendDataToParentsApp(SmartToyCommunicationManager.SmartToyParentsAppOperations.INFO, data.toString(), true);
	}
	
	/**
	 * Queues one entry for each connected toy whose service has the write characteristic. With no
	 * such toy nothing is queued, and sendNextWriteCharacteristic returns at its empty-queue
	 * check.
	 */
	public void sendDataToParentsApp(String dataToSend) {
		synchronized(this) {
			UUID writeUUID = UUID.fromString(WRITE_CHARACTERISTIC_UUID);
	    ArrayList<BluetoothGattCharacteristic> matchingGattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	    Iterator<String> it = _connectedToyServices.keySet().iterator();
	    while(it.hasNext()) {
	        String tempDeviceID = it.next();
	        BluetoothGattService bleService = _connectedToyServices.get(tempDeviceID);
	        BluetoothGattCharacteristic characteristic = bleService.getCharacteristic(writeUUID);
	        if(characteristic != null && writeUUID.equals(characteristic.getUuid())) {
	            matchingGattCharacteristics.add(characteristic);
	            SmartToyBLESendQueueModel model = new SmartToyBLESendQueueModel();
	            model.characteristic = characteristic;
	            model.dataToSend = dataToSend;
	            model.deviceId = tempDeviceID;
	            _sendQueue.add(model);
	        }
	    }
	    Log.e("sendDataToParentsApp - queue size = " + _sendQueue.size());
	    sendNextWriteCharacteristic();
    }
	}
	
	/**
	 * The acknowledgement goes behind anything already queued; if a frame is in progress, it waits
	 * until that frame ends.
	 */
	public void sendPostNotification(String deviceId) {
		Log.e("sendPostNotification");
	    synchronized(this) {
	    	if (deviceId != null) {
	    		UUID writeUUID = UUID.fromString(POST_NOTIFICATION_UUID);
	    		BluetoothGattService bleService = _connectedToyServices.get(deviceId);
		        BluetoothGattCharacteristic characteristic = bleService.getCharacteristic(writeUUID);
		        SmartToyBLESendQueueModel model = new SmartToyBLESendQueueModel();
		        model.characteristic = characteristic;
		        model.dataToSend = "1";
		        model.deviceId = deviceId;
		        _sendQueue.add(model);
		        sendNextWriteCharacteristic();
			}
	    	else {
				Log.e("sendPostNotification deviceId = null");
			}
	    }
    }
	
	
	/**
	 * Starts the head entry only when idle; a busy call returns, and the entry is picked up later
	 * through sendNextPendingCall. A notification entry is written as one bare value and stays in
	 * Start until its write-success broadcast resets the state; if the write cannot start, the
	 * state resets at once and the chain moves on.
	 */
	public void sendNextWriteCharacteristic() {
		Log.e("sendNextWriteCharacteristic");
		synchronized (this) {
			if (_sendingStatus == kBleSendingStatus.kBleSendingStatusNone) {
				Log.e("sendNextWriteCharacteristic - idle");
				// nothing queued, e.g. no connected toy had a write characteristic
				if (_sendQueue.isEmpty()) {
					return;
				}
				SmartToyBLESendQueueModel model = _sendQueue.get(0);
				_sendQueue.remove(0);
				_sendDataIndex									= 0;
				_sendingStatus 									= kBleSendingStatus.kBleSendingStatusStart;
				_currentModel 									= model;
				if (model.characteristic.getUuid().equals(UUID.fromString(POST_NOTIFICATION_UUID))) {
					model.characteristic.setValue(model.dataToSend);
					boolean result = _bleService.writeCharacteristic(model.characteristic);
					if (result == false) {
						_currentModel 									= null;
						_sendingStatus 									= kBleSendingStatus.kBleSendingStatusNone;
						sendNextPendingCall();
					}
				}
				else {
					sendData();
				}
				
    		}
			else {
				Log.e("sendNextWriteCharacteristic - busy - wait till next call");
			}
	    }
    }

	/**
	 * Makes one write per call, and each write-success broadcast calls it again. Example with 45
	 * characters: "#MS", then chunks at index 0→20, 20→40 and 40→45; the next call finds the index
	 * at 45, sets End and recurses to write "#ME"; the success after that resets to None and calls
	 * sendNextPendingCall. Empty text goes from "#MS" straight to "#ME".
	 */
	private void sendData() {
		
		if (_sendingStatus == kBleSendingStatus.kBleSendingStatusNone) {
			return;
		}
		
		Log.e("sendData");
		if (_sendingStatus == kBleSendingStatus.kBleSendingStatusStart) {
			_sendingStatus = kBleSendingStatus.kBleSendingStatusStartSent;
			_currentModel.characteristic.setValue(BLE_MESSAGE_START);
			_bleService.writeCharacteristic(_currentModel.characteristic);
			Log.e("Sent: " + BLE_MESSAGE_START);
		}
		else {
			if (_sendingStatus == kBleSendingStatus.kBleSendingStatusStartSent) {
				_sendingStatus = kBleSendingStatus.kBleSendingStatusMid;
			}
			else if (_sendingStatus == kBleSendingStatus.kBleSendingStatusEnd) {
				_sendingStatus = kBleSendingStatus.kBleSendingStatusEndSent;
				_currentModel.characteristic.setValue(BLE_MESSAGE_END);
				_bleService.writeCharacteristic(_currentModel.characteristic);
				return;
			}
			else if (_sendingStatus == kBleSendingStatus.kBleSendingStatusEndSent) {
				_sendingStatus = kBleSendingStatus.kBleSendingStatusNone;
				_currentModel = null;
				Log.e("Sent: " + BLE_MESSAGE_END);
				sendNextPendingCall();
				return;
			}
			if (_sendDataIndex >= _currentModel.dataToSend.length()) {
				_sendingStatus = kBleSendingStatus.kBleSendingStatusEnd;
				sendData();
			}
			else {
				int amountToSend = _currentModel.dataToSend.length() - _sendDataIndex;
				if (amountToSend > 20) {
					amountToSend = BLE_DATA_LIMIT;
				}
				
				String sendingData = _currentModel.dataToSend.substring(_sendDataIndex, _sendDataIndex + amountToSend);
				_currentModel.characteristic.setValue(sendingData);
				_bleService.writeCharacteristic(_currentModel.characteristic);
				Log.e("Sent: " + sendingData);
				
				_sendDataIndex += amountToSend;
				// Kept so a write failure in Mid can step the index back by exactly this chunk.
				_currentSentDataSize = amountToSend;
			}
		}
	}
	
	/**
	 * Actions broadcast by SmartToyBLEService that this manager listens to.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
	    // onReceive compares each action against these literal strings, so the two lists must stay
	    // identical.
	    final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.draletix.ble.ACTION_GATT_CONNECTED");
	    intentFilter.addAction("com.draletix.ble.ACTION_GATT_DISCONNECTED");
	    intentFilter.addAction("com.draletix.ble.ACTION_GATT_SERVICES_DISCOVERED");
	    intentFilter.addAction("com.draletix.ble.ACTION_DATA_AVAILABLE");
	    intentFilter.addAction("com.draletix.ble.ACTION_WRITE_SUCCESS");
	    intentFilter.addAction("com.draletix.ble.ACTION_WRITE_FAILED");
	    intentFilter.addAction("com.draletix.ble.ACTION_CALL_FAILED");
	    return intentFilter;
	}
	
	public boolean isConnected() {
		return _isConnected;
	}
	
	/**
	 * Clears all link, queue and send state at once, then after 1 s turns the adapter on if it is
	 * off and scans 3 s later. Incrementing _scanGeneration makes any pending scan timers exit.
	 * The black and white lists survive a restart. If the app is paused at the 1 s mark, the flag
	 * is cleared and no scan starts.
	 */
	public void restartConnection() {
		if (_restartingConnection == false) {
			_restartingConnection = true;
			Log.e("Restart connection called.");

			stopScan();
			if (_bleService != null) {
				_bleService.close();
			}
			_isConnected 									= false;
			_isConnecting									= false;
			_isConnectingTimeout							= 0;
			_connectedToyServices.clear();
      _fixedDeviceId 									= null;
			_timeoutCount									= 0;

			_sendQueue.clear();
			_scanGeneration++;
			_sendingStatus 									= kBleSendingStatus.kBleSendingStatusNone;
			synchronized (_savedCharacteristics) {
				_savedCharacteristics.clear();
      }
			// wait 1s, make sure bluetooth is enabled, then scan again after 3s
			_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
	            	if (_isPaused) {
	            		_restartingConnection = false;
	            		return;
	            	}
	            	if (_bleAdapter.isEnabled() == false) {
			              _bleAdapter.enable();
					}
	            	
	            	_handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							scanBLEDevice();
							_restartingConnection = false;
						}
					}, 3000);
					
				}
				
			}, 1000);
		}
	}
	
	/**
	 * Locks onto the device being connected by copying it into _fixedDeviceId, so the scan
	 * callback ignores other devices. An empty value whitelists the device with "0". A non-empty
	 * value whitelists it and saves it as the customer id only if no id is saved yet or the saved
	 * one matches ignoring case; otherwise nothing is recorded. In every case the connect attempt
	 * ends.
	 */
	public void handshakeMessageReceived(String value) {
		_fixedDeviceId = _tempDeviceId;
		Log.e("handshakeMessageReceived deviceId = " + _tempDeviceId + ", customerId = " + value);
		if (TextUtils.isEmpty(value)) {
			if (TextUtils.isEmpty(_fixedDeviceId) == false) {
				_whiteListDeviceIds.put(_fixedDeviceId, "0");
			}
		}
		else {
			// white list the device and store the customer id if none is saved yet or it matches the saved one
			String parentsCustomerID = SmartToyUserDefaults.getStringValue("PARENTS_CUSTOMER_ID");
			if (TextUtils.isEmpty(parentsCustomerID) || value.equalsIgnoreCase(parentsCustomerID)) {
				if (TextUtils.isEmpty(_fixedDeviceId) == false) {
					_whiteListDeviceIds.put(_fixedDeviceId, value);
				}
				SmartToyUserDefaults.putString("PARENTS_CUSTOMER_ID", value);
				SmartToyUserDefaults.synchronize();
			}
		}
		_isConnecting = false;
		_tempDeviceId = null;
	}
	
	/**
	 * Clearing the lock lets the scan callback consider other devices again.
	 */
	public void parentConnectedToSocketSuccessfully() {
    Log.e("FIXED_DEVICE_ID = null on parentConnectedToSocketSuccessfully");
    _fixedDeviceId = null;
	}
	
	/**
	 * Forgets the session lists and the saved customer id; the current connection is left as it
	 * is.
	 */
	public void disconnectToy() {
		_blackListDeviceIds.clear();
		_whiteListDeviceIds.clear();
		SmartToyUserDefaults.remove("PARENTS_CUSTOMER_ID");
		SmartToyUserDefaults.synchronize();
	}

	/**
	 * Handles various events fired by the Service.
	 * ACTION_GATT_CONNECTED: connected to a GATT server.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	 * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	 * ACTION_DATA_AVAILABLE: received data from the device. This can be a
	 * result of read or notification operations.
	 */
	private final BroadcastReceiver _bleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.draletix.ble.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e("BLE CONNECTED...");
			}
			else if ("com.draletix.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A restart happens only when the last known toy disconnects or the broadcast
				// carries no device id.
				_fixedDeviceId = null;
				String disconnectedDeviceID = intent.getStringExtra("com.draletix.ble.EXTRA_DEVICEID");
				Log.e("BLE DISCONNECTED... " + disconnectedDeviceID);
				// restart once no toy is connected
				if (disconnectedDeviceID != null) {
					_connectedToyServices.remove(disconnectedDeviceID);
					if (_connectedToyServices.size() == 0) {
						restartConnection();
					}
				}
				else {
					restartConnection();
				}
			}
			else if ("com.draletix.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e("BLE DEVICE FOUND...");
				
				// Marked connected as soon as discovery completes, before the services are checked
				// for the toy's core UUID.
				_isConnected = true;
				
				// Loop through available GATT Services and connect to smart toy service
				connectToSpecificGattService(_bleService.getSupportedGattServices());
				
			}
			else if ("com.draletix.ble.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.e("BLE DATA AVAILABLE...");
				dataReceived(intent.getStringExtra("com.draletix.ble.EXTRA_DATA"), intent.getStringExtra("com.draletix.ble.EXTRA_UUID"), intent.getStringExtra("com.draletix.ble.EXTRA_DEVICEID"));
			}
			else if ("com.draletix.ble.ACTION_WRITE_SUCCESS".equals(action)) {
				String uuid = intent.getStringExtra("com.draletix.ble.EXTRA_UUID");
				// This literal equals POST_NOTIFICATION_UUID. A notification is a single write, so
				// its success returns to idle; any other success moves the current frame forward.
				if (uuid != null && uuid.equalsIgnoreCase("1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA")) {
					Log.e("BLE NOTIFICATION SUCCESS...");
					_currentModel 									= null;
					_sendingStatus 									= kBleSendingStatus.kBleSendingStatusNone;
					sendNextPendingCall();
				}
				else {
					Log.e("BLE WRITE SUCCESS...");
					sendData();
				}
				
			}
			else if ("com.draletix.ble.ACTION_WRITE_FAILED".equals(action)) {
				// A post-notification entry stays in Start; its bare value is written again.
				if (_sendingStatus == kBleSendingStatus.kBleSendingStatusStart && _currentModel != null) {
					Log.e("BLE WRITE FAILED... notification again");
					_currentModel.characteristic.setValue(_currentModel.dataToSend);
					_bleService.writeCharacteristic(_currentModel.characteristic);
					return;
				}
				// Rewinds so sendData repeats the failed write: StartSent goes back to Start to
				// resend "#MS"; Mid moves the index back by the last chunk (for example 40 to 20
				// after a 20-character chunk fails); EndSent goes back to End to resend "#ME".
				if (_sendingStatus == kBleSendingStatus.kBleSendingStatusStartSent) {
					Log.e("BLE WRITE FAILED... kBleSendingStatusStart again");
					_sendingStatus = kBleSendingStatus.kBleSendingStatusStart;
				}
				else if (_sendingStatus == kBleSendingStatus.kBleSendingStatusMid) {
					Log.e("BLE WRITE FAILED... kBleSendingStatusMid again = " + _currentSentDataSize);
					_sendDataIndex = _sendDataIndex - _currentSentDataSize;
				}
				else if (_sendingStatus == kBleSendingStatus.kBleSendingStatusEndSent) {
					Log.e("BLE WRITE FAILED... kBleSendingStatusEnd again");
					_sendingStatus = kBleSendingStatus.kBleSendingStatusEnd;
				}
				
				sendData();
			}
			else if ("com.draletix.ble.ACTION_CALL_FAILED".equals(action)) {
				// A failed service call still moves the chain forward so setup and sending
				// continue.
				Log.e("ACTION_CALL_FAILED...");
				sendNextPendingCall();
			}
		}
	};
	
	// scan callback
	private BluetoothAdapter.LeScanCallback _scanCallback = new BluetoothAdapter.LeScanCallback() {

        // Results are handled on the main handler. A device is ignored while a device is locked,
        // when it is blacklisted, or, when not connecting, when it is already connected; ignoring
        // resets the timeout count. Otherwise an idle manager tears down any current link and
        // connects. While connecting, results only check the 100 s deadline.
        @Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    String tempDeviceID = device.getAddress();
                    boolean shouldReturn = false;
                    //check if app is connected to a specific toy device. if it is, then the app should not listen to other devices' callbacks
                    if (_fixedDeviceId != null) {
                        shouldReturn = true;
                    } else if (_blackListDeviceIds.get(tempDeviceID) != null) {
                        // the device is a black listed device. the app should not connect to it
                        shouldReturn = true;
                    }
                    else if (_isConnecting == false) {
                        // ignore devices that are already connected
                        if (_connectedToyServices.get(tempDeviceID) != null) {
                            shouldReturn = true;
                        }
                    }
                    if (shouldReturn) {
                        _timeoutCount = 0;
                    } else if (_isConnecting == false) {
                        // disconnect and close the current device, if any, before connecting to the new one
                        if (_isConnected == true) {
                            Log.e("Connect to new device now....");
                            if (_bleService != null) {
                                _bleService.disconnect();
                                _bleService.close();
                            }
                        }
                        _isConnectingTimeout = System.nanoTime();
                        _isConnecting = true;
                        Log.e("BLE Scan returned device. Name: " + device.getName() + ", Address: " + tempDeviceID);
                        deviceConnectedSuccessfully(device.getName(), tempDeviceID);
                    } else {
                        // 100,000,000,000 ns is 100 s since the connect attempt began; past that,
                        // the attempt is dropped and the whole link restarts.
                        if (System.nanoTime() - _isConnectingTimeout > 100000000000L) {
                            Log.e("isConnecting time out = " + +(System.nanoTime() - _isConnectingTimeout) / 1000000000L);

                            if (_bleService != null) {
                                _bleService.disconnect();
                            }
                            restartConnection();
                        }
                    }
                }
            });
		}
	};

	/**
	 * Service connection handling callback.
	 */
	private final ServiceConnection _serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			Log.e("BLE call to onServiceConnected.");
			// Any device found before binding finished was kept in _tempDeviceId and is connected
			// here, with the same result handling as deviceConnectedSuccessfully.
			_bleService = ((SmartToyBLEService.LocalBinder) service).getService();
			if (!_bleService.initialize()) {
				Log.e("Unable to initialize Bluetooth");
			}
			else {
				if (_bleService == null) {
					Log.e("BLE SERVICE IS STILL NULL");
				}
				
				if (_tempDeviceId != null) {
					Log.e("onServiceConnected start connect");
	        // connect on the main thread
	        SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
	            @Override
	            public void run() {
	              final boolean result = _bleService.connect(_tempDeviceId);
	              if (result) {
	                _timeoutCount = 0;
	              }
	              else
	              {
	                _isConnecting = false;
	              }
	            }
	        });
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Log.e("BLE call to onServiceDisconnected.");
			// Later calls that use _bleService need it to be non-null, so they depend on a new
			// binding.
			_bleService = null;
		}
	};
	
	/**
	 * Calls a declared no-argument getDevice method on the service's runtime class through
	 * reflection. Any exception, such as a missing method or a null device, returns null, and
	 * connectToSpecificGattService then skips that service.
	 */
	private String getDeviceId(BluetoothGattService bleService) {
     //use reflection
    String deviceId = null;
    try {
    	Class<?> c = bleService.getClass();
        Method m = c.getDeclaredMethod("getDevice");
        m.setAccessible(true);
        BluetoothDevice d = (BluetoothDevice) m.invoke(bleService);
        deviceId = d.getAddress();
     }
     catch(Exception e) {
        e.printStackTrace();
     }
    return deviceId;
	}
	
	/**
	 * Logs the address and bond state of each device the system reports as connected over GATT.
	 */
	private void getConnectedDevices() {
        List<BluetoothDevice> list = _bleManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice b : list) {
            Log.e("connected = " + b.getAddress() + ", bond_state = " + b.getBondState());
        }
    }
	
	/**
	 * Returns the key of the first entry in HashMap iteration order, which is not defined. When
	 * the map is empty, next() throws, the exception is caught, and "" is returned.
	 */
	private String getConnectedDeviceId() {
		  Iterator it = _connectedToyServices.entrySet().iterator();
          Map.Entry pairs = null;
          try {
			  pairs = (Map.Entry)it.next();
		} catch (Exception e) {
			e.printStackTrace();
		}
      
          return pairs != null ? (String) pairs.getKey() : "";
     }
	
	/**
	 * One pending write: the target characteristic, the text for it and the device address it
	 * belongs to.
	 */
	private class SmartToyBLESendQueueModel 
    {
        public String deviceId;
        public BluetoothGattCharacteristic characteristic;
        public String dataToSend;

        public SmartToyBLESendQueueModel()
        {
            this.deviceId = null;
            this.characteristic = null;
            this.dataToSend = null;
        }
    }

}
