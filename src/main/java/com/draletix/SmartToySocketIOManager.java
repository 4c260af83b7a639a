/*
 * Holds one Socket.IO client for the app, created lazily by connectToSocketIOServer, which
 * registers handlers before connecting. On connect it sends an encoded join message with the
 * device ID. It then uses the executor to ask the server whether the parent is online, send the
 * toy-type info and store the device ID in the active profile's JSON. Disconnects and connection
 * errors clear the connected flags and schedule tryConnect after a delay while
 * _shouldAutoReconnect is set. disconnectSocketConnection clears that flag and drops the socket,
 * so the next connect builds a new one.
 */
package com.draletix;

import android.text.TextUtils;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;
import com.draletix.util.Log;

import org.json.JSONObject;

public class SmartToySocketIOManager {

	private static SmartToySocketIOManager _sharedInstance = null;
	private Socket _socketIOServer;
	/**
	 * Only disconnectSocketConnection clears this. Scheduled reconnects check it again when they
	 * run, so a disconnect requested in the meantime cancels them.
	 */
	private boolean _shouldAutoReconnect = true;
	private boolean _connected;
	private boolean _isParentConnected;

	/**
	 * Created lazily, without locking.
	 */
	public static SmartToySocketIOManager sharedInstance() {
		if (_sharedInstance == null) {
			_sharedInstance = new SmartToySocketIOManager();
		}

		return _sharedInstance;
	}

	public void connectToSocketIOServer() {

		if (_socketIOServer == null) {
			try {
				IO.Options opts = new IO.Options();
				// forceNew asks the library for a fresh connection instead of a shared manager.
				opts.forceNew = true;
				_socketIOServer = IO.socket("http://socket.example:3000", opts);
				_shouldAutoReconnect = true;
				_socketIOServer.on("connect", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						_connected = true;
						Log.e("Server connect");
						final String deviceID = SmartToy.getDeviceId();
						Log.e("Socket connected, deviceId = " + deviceID);
						JSONObject message = new JSONObject();
						try {
							message.put("deviceID", deviceID);
							// Only non-parent devices mark themselves as a toy in the join
							// message.
							if (!SmartToyApplication.getInstance().isParent()) {
								message.put("isToy", true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						String sendingMessage = message.toString();
						sendingMessage = SmartToy.encryptUsingXOR(sendingMessage);
						// The join is sent only when encoding returns a non-empty string.
						if(!TextUtils.isEmpty(sendingMessage)) {
							_socketIOServer.emit("join", sendingMessage, null);
						}

						// The server query runs off the socket's event thread, and its result sets
						// parent presence before the initial info is sent.
						SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
							@Override
							public void run() {
								JSONObject jsonObject = SmartToyServer.isParentReachableOverSocketIO(deviceID);
								boolean isParentOnline = jsonObject.optBoolean("isParentOnline");
								setIsParentConnected(isParentOnline);
								sendInitialCall();

								String parentsCustomerId = jsonObject.optString("customerId");
								SmartToyCommunicationManager.getInstance().checkIfToyDisconnected(parentsCustomerId);

								if (SmartToyProfiles.activeProfile() != null) {
									SmartToyProfiles.activeProfile().setValueInJson("deviceID", deviceID);
									SmartToyProfiles.updateEditProfileJsonOnServerAsync();
								}
							}
						});						
					}
				});
				_socketIOServer.on("disconnect", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Log.e("Server disconnect");
						// The delay passed to scheduleOnExecutor is 3 after a normal disconnect
						// and 10 after connect errors or timeouts.
						handleReconnectOnDisconnect(3);
					}
				});
				_socketIOServer.on("message", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						// Only the first argument is forwarded.
						if (args != null) {
							Log.e("Message: " + args[0].toString());
							final String messageData = args[0].toString();

							SmartToyCommunicationManager.getInstance().ProcessIncomingMessage(
									messageData, null);
						}
					}
				});
				_socketIOServer.on("connect_error", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Log.e("EVENT_CONNECT_ERROR is" + args[0].toString());
						handleReconnectOnDisconnect(10);
					}
				});
				_socketIOServer.on("connect_timeout", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Log.e("EVENT_CONNECT_TIMEOUT is" + args[0].toString());
						handleReconnectOnDisconnect(10);
					}
				});
				// Plain errors are only logged and do not schedule a reconnect.
				_socketIOServer.on("error", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Log.e("EVENT_ERROR is" + args[0].toString());
					}
				});
				_socketIOServer.connect();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleReconnectOnDisconnect(double reconnectTime) {
		_connected = false;
		setIsParentConnected(false);

		if (_shouldAutoReconnect) {
			SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
				@Override
				public void run() {
					if (_shouldAutoReconnect) {
						tryConnect();
					}
				}
			}, reconnectTime);

		}
	}

	public boolean isSocketConnected() {
		return _connected;
	}

	/**
	 * The data is posted through the HTTP server helper on the executor, not over the socket.
	 */
	public void sendDataToParentsApp(final String data) {
		final String dataToSend = data;
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				SmartToyServer.postDataToSocketIO(dataToSend, SmartToy.getDeviceId());
			}
		});
	}

	private void sendInitialCall() {

		JSONObject dataToSend = new JSONObject();
		try {
			dataToSend.putOpt("TOY_TYPE", SmartToy.getCharacterID());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sends INFO with the character ID as TOY_TYPE through the communication manager.
		SmartToyCommunicationManager.getInstance().sendDataToParentsApp(
				SmartToyCommunicationManager.SmartToyParentsAppOperations.INFO, dataToSend.toString());

	}

	public void tryConnect() {
		if (!_connected) {
			// An existing socket reconnects with its handlers still registered, and otherwise a
			// new one is built. With no socket, disconnectSocketConnection only resets the flags,
			// and connectToSocketIOServer then sets _shouldAutoReconnect true again.
			if (_socketIOServer != null) {
				_shouldAutoReconnect = true;
				_socketIOServer.connect();
			} else {
				disconnectSocketConnection();
				connectToSocketIOServer();
			}
		}
	}

	public void disconnectSocketConnection() {
		_connected = false;
		// Clearing this stops any pending scheduled reconnect.
		_shouldAutoReconnect = false;
		if (_socketIOServer != null) {
			_socketIOServer.disconnect();
			_socketIOServer = null;
		}

	}

	public void setIsParentConnected(boolean isParentConnected) {
		Log.e("parent connected = " + isParentConnected);
		_isParentConnected = isParentConnected;
	}

	public boolean isParentConnected() {
		return _isParentConnected;
	}
}
