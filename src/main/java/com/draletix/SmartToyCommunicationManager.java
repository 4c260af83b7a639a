/*
 * Routes messages between the toy and the parents' app. Incoming text is decoded with
 * SmartToy.decryptUsingXOR and parsed as JSON, and its OP field selects a SmartToyMessageDelegate
 * callback unless the delegate discards it. Outgoing messages are built as JSON with operation,
 * device, parent and data fields, encoded with SmartToy.encryptUsingXOR, and sent over Bluetooth
 * LE or Socket.IO depending on which link is connected and which one the caller prefers. The
 * shared instance and its delegate are used by both directions, and every incoming path that
 * reaches the delegate checks it for null first.
 */
package com.draletix;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.draletix.ble.SmartToyBLEManager;
import com.draletix.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartToyCommunicationManager {
    private static SmartToyCommunicationManager _instance = null;

    /**
     * Receives every decoded incoming message; while it is null, incoming messages other than
     * internal ones are parsed and then ignored.
     */
    private SmartToyMessageDelegate delegate;

    private SmartToyCommunicationManager() {
    }

    public static SmartToyCommunicationManager getInstance() {
        if (_instance == null) {
            _instance = new SmartToyCommunicationManager();
        }

        return _instance;
    }

    public void setDelegate(SmartToyMessageDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * JSON field names shared by the toy and the parents' app; both sides must use the same
     * strings.
     */
    public static final String WIFI_SSID = "WIFI_SSID";
    public static final String WIFI_PASSWORD = "WIFI_PASSWORD";
    public static final String PARENT_ID_KEY = "PARENT";
    public static final String EMBEDDED_TOY_TYPE_KEY = "TOY_TYPE";
    public static final String NETWORK_SSID_KEY = "NETWORK_SSID";
    public static final String NETWORK_ALL_KEY = "ALL_NETWORKS";
    public static final String NETWORK_SELECTED_KEY = "SELECTED_NETWORK";
    public static final String NETWORK_STATUS_KEY = "STATUS";
    public static final String NETWORK_SECURITY_KEY = "NETWORK_SECURITY";
    public static final String PARENTS_CUSTOMER_ID = "PARENTS_CUSTOMER_ID";

    public static final String PARENTS_APP_NAME_KEY = "NAME";
    public static final String PARENTS_APP_TYPE_KEY = "type";
    public static final String PARENTS_APP_OPERATION_KEY = "OP";
    public static final String PARENTS_APP_DATA_KEY = "DATA";
    public static final String PARENTS_APP_DEVICE_ID_KEY = "DEVICE";

    /**
     * Returns true only when an operation was dispatched. Empty input, input that decodes to empty
     * text, internal messages, discarded messages, unknown operations and parse errors all return
     * false.
     */
    public boolean ProcessIncomingMessage(String inComingMessage, String uniqueToyID) {
        boolean isMessageHandled = false;
        JSONObject message;

        if (!TextUtils.isEmpty(inComingMessage)) {
            // The incoming text is decoded before JSON parsing, so plain JSON sent as-is would not
            // parse.
            inComingMessage = SmartToy.decryptUsingXOR(inComingMessage);
            if (!TextUtils.isEmpty(inComingMessage)) {
                try {
                    message = new JSONObject(inComingMessage);
                    String messageType = message.optString(PARENTS_APP_TYPE_KEY);
                    String operation = message.optString(PARENTS_APP_OPERATION_KEY);
                    String dataToBeProcessed = message.optString(PARENTS_APP_DATA_KEY);
                    String customerId = message.optString(PARENT_ID_KEY);

                    Log.e("MessageType => " + messageType + "; operation => " + operation);

                    // Internal messages go to the delegate whole, skip the discard check, and are
                    // reported as not handled.
                    if(null != messageType && messageType.toLowerCase().equals("internal")) {
                        if (null != delegate) {
                            delegate.processInternalMessage(message);
                        }
                        return isMessageHandled;
                    }

                    if(!TextUtils.isEmpty(operation) && null != delegate) {
                        // valueOf throws IllegalArgumentException when the upper-cased OP value
                        // matches no constant; the catch below absorbs it and the method returns
                        // false.
                        SmartToyParentsAppOperations operationEnum
                                = SmartToyParentsAppOperations.valueOf(operation.toUpperCase());

                        // Gives the delegate a veto based on the sender's PARENT id and the
                        // operation, before any per-operation handling.
                        if (delegate.shouldDiscardMessage(customerId, operationEnum)){
                            return isMessageHandled;
                        }

                        switch (operationEnum) {
                            case LOGIN:
                                isMessageHandled = true;
                                delegate.loginUser(dataToBeProcessed);
                                break;
                            case CHANGE_PROFILE_NAME:
                                isMessageHandled = true;
                                delegate.updateProfile(dataToBeProcessed);
                                break;
                            case PLAY_ACTIVITY:
                                isMessageHandled = true;
                                delegate.playActivity(dataToBeProcessed);
                                break;
                            case GET_NETWORK_SSIDS:
                                isMessageHandled = true;
                                delegate.getNetworkSSIDs();
                                break;
                            case CONNECT_TO_SSID:
                                isMessageHandled = true;
                                delegate.connectToSSID(dataToBeProcessed);
                                break;
                            // The QR payload is only processed when the sender's id differs from
                            // the stored customer id, but the message counts as handled either
                            // way.
                            case QR_SETUP:
                                String savedCustomerId = SmartToyUserDefaults.getStringValue(SmartToyCommunicationManager.PARENTS_CUSTOMER_ID);
                                if(!savedCustomerId.equals(customerId)) {
                                    delegate.processQRMessage(dataToBeProcessed);
                                }
                                isMessageHandled = true;
                                break;
                            case PACK_COMPLETED:
                                isMessageHandled = true;
                                delegate.packCompleted(dataToBeProcessed);
                                break;
                            case INFO:
                                isMessageHandled = true;
                                delegate.initialToyInfo(dataToBeProcessed);
                                break;
                            case PARENT_INFO:
                                isMessageHandled = true;
                                delegate.parentInfo(dataToBeProcessed, uniqueToyID);
                                break;
                            case PROCESS_NETWORK_SSIDS:
                                isMessageHandled = true;
                                delegate.processNetworkSSIDs(dataToBeProcessed);
                                break;
                            case SSID_CONNECTION_STATUS:
                                isMessageHandled = true;
                                delegate.connectionStatusSSID(dataToBeProcessed);
                                break;
                            // DISCONNECT_TOY and PARENT_LOGOUT both end in the same disconnectToy
                            // callback with the toy id.
                            case DISCONNECT_TOY:
                                isMessageHandled = true;
                                delegate.disconnectToy(dataToBeProcessed, uniqueToyID);
                                break;
                            case PARENT_LOGOUT:
                                isMessageHandled = true;
                                delegate.disconnectToy(dataToBeProcessed, uniqueToyID);
                                break;
                            case SLEEP_TOY:
                                isMessageHandled = true;
                                delegate.sleepToy(dataToBeProcessed, uniqueToyID);
                                break;
                            case HANDSHAKE:
                                isMessageHandled = true;
                                delegate.handshakeWithParent(dataToBeProcessed);
                                break;
                            case PARENT_CONNECTED_TO_SOCKET:
                                isMessageHandled = true;
                                delegate.parentConnectedToSocket(dataToBeProcessed);
                                break;
                            case PROCESS_UNLOCK_CODE:
                                isMessageHandled = true;
                                delegate.processUnlockCode(dataToBeProcessed);
                                break;
                            case REGISTER_ACCESS_TOKEN:
                                isMessageHandled = true;
                                delegate.registerReferenceToken(dataToBeProcessed);
                                break;
                            default:
                                break;
                        }
                    }

                } catch (Exception e) {
                    // Malformed JSON and unknown operations end here; the stack trace is printed
                    // and the method falls through to return false.
                    e.printStackTrace();
                }
            }
        }

        return isMessageHandled;
    }

    /**
     * Builds a plain JSON message whose OP and type fields both hold the operation name, with
     * PARENT taken from SmartToyAccounts. For example, LOGIN with data "x" gives OP "LOGIN", type
     * "LOGIN", PARENT set to that id and DATA "x". DATA is omitted when data is null, and the
     * result is not encoded here.
     */
    public String getMessageStringForCommunication(String data, SmartToyParentsAppOperations operationType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(PARENTS_APP_OPERATION_KEY, operationType.toString());
            jsonObject.putOpt(PARENTS_APP_TYPE_KEY, operationType.toString());
            jsonObject.put(PARENT_ID_KEY, SmartToyAccounts.uniqueParentID());

            if(null != data) {
                jsonObject.putOpt(PARENTS_APP_DATA_KEY, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Packs the device id and any stored Wi-Fi SSID and password into the data field of a message
     * for the given operation. Null stored values are left out.
     */
    public String getDataStringForQRSetup(SmartToyParentsAppOperations operationType) {
        String wifiSSID = SmartToyUserDefaults.getStringValue(WIFI_SSID);
        JSONObject dict = new JSONObject();

        try {
            dict.put(PARENTS_APP_DEVICE_ID_KEY, SmartToy.getDeviceId());
            if(null != wifiSSID) {
                dict.put(WIFI_SSID, wifiSSID);
            }
            String wifiPassword = SmartToyUserDefaults.getStringValue(WIFI_PASSWORD);
            if(null != wifiPassword) {
                dict.put(WIFI_PASSWORD, wifiPassword);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getMessageStringForCommunication(dict.toString(), operationType);
    }

    /**
     * Uses the socket-first route.
     */
    public void sendDataToParentsApp(SmartToyParentsAppOperations operation, String data) {
        sendDataToParentsApp(operation, data, false);
    }

    /**
     * With isBLEPriority, a connected BLE link wins and the socket is the fallback. Otherwise the
     * socket wins when it is connected and a parent is connected on it, and BLE is the fallback.
     * If no route is available the message is dropped silently.
     */
    public void sendDataToParentsApp(SmartToyParentsAppOperations operation, String data, boolean isBLEPriority) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt(PARENTS_APP_OPERATION_KEY, operation.toString());
            jsonObject.putOpt(PARENTS_APP_DEVICE_ID_KEY, SmartToy.getDeviceId());
            if (null != data) {
                jsonObject.putOpt(PARENTS_APP_DATA_KEY, data);
            }

            // PARENT is only included once a customer id has been stored; before that the message
            // carries no parent field.
            String savedCustomerId = SmartToyUserDefaults.getStringValue(SmartToyCommunicationManager.PARENTS_CUSTOMER_ID);
            if(!TextUtils.isEmpty(savedCustomerId)) {
                jsonObject.putOpt(PARENT_ID_KEY, savedCustomerId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Only the encoded form is sent; an empty result sends nothing.
        String message = SmartToy.encryptUsingXOR(jsonObject.toString());
        if(!TextUtils.isEmpty(message)) {
            if (isBLEPriority) {
                if (SmartToyBLEManager.sharedInstance().isConnected()) {
                    SmartToyBLEManager.sharedInstance().sendDataToParentsApp(message);
                } else {
                    if (SmartToySocketIOManager.sharedInstance().isSocketConnected() &&
                            SmartToySocketIOManager.sharedInstance().isParentConnected()) {
                        SmartToySocketIOManager.sharedInstance().sendDataToParentsApp(message);
                    }
                }
            } else {
                if (SmartToySocketIOManager.sharedInstance().isSocketConnected()
                        && SmartToySocketIOManager.sharedInstance().isParentConnected()) {
                    SmartToySocketIOManager.sharedInstance().sendDataToParentsApp(message);
                } else if (SmartToyBLEManager.sharedInstance().isConnected()) {
                    SmartToyBLEManager.sharedInstance().sendDataToParentsApp(message);
                }
            }
        }
    }

    /**
     * Sends only over the socket, with an empty PARENT field, and does not check whether a parent
     * is connected. A JSON error still sends whatever fields were set before it.
     */
    public void sendDataToToy(SmartToyParentsAppOperations operation, String data) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt(PARENTS_APP_OPERATION_KEY, operation.toString());
            jsonObject.putOpt(PARENT_ID_KEY, "");
            if (null != data) {
                jsonObject.putOpt(PARENTS_APP_DATA_KEY, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SmartToySocketIOManager.sharedInstance().isSocketConnected()) {
            String message = SmartToy.encryptUsingXOR(jsonObject.toString());
            if (!TextUtils.isEmpty(message)) {
                SmartToySocketIOManager.sharedInstance().sendDataToParentsApp(message);
            }
        }
    }

    /**
     * Uses an empty string rather than null, so the message still carries a DATA field.
     */
    public String getNetworkSSIDSDataStringToSmartToy(SmartToyParentsAppOperations operationType) {
        return getMessageStringForCommunication("", operationType);
    }

    /**
     * The credentials object becomes a JSON string nested inside the DATA field, so the receiver
     * parses twice.
     */
    public String getNetworkInfoDataStringToSmartToy(String ssid, String password, SmartToyParentsAppOperations operationType) {
    	JSONObject wifiCrendentials = new JSONObject();
		try {
			wifiCrendentials.putOpt("ssid", ssid);
			wifiCrendentials.putOpt("password", password);
		} catch (JSONException e) {
			Log.e(e);
		}
    	return getMessageStringForCommunication(wifiCrendentials.toString(), operationType);
    }
    
    public String getProfileNameChangeDataStringToSmartToy(String name, SmartToyParentsAppOperations operationType) {
    	JSONObject profileName = new JSONObject();
		try {
			profileName.putOpt("name", name);
		} catch (JSONException e) {
			Log.e(e);
		}
        return getMessageStringForCommunication(profileName.toString(), operationType);
    }

    /**
     * Wraps the packs' JSON array text as DATA in a message for the given operation.
     */
    public String getActivitiesDataStringToSmartToy(ArrayList<Pack> array, SmartToyParentsAppOperations operationType) {
        String activitiesData = getActivitiesString(array);
        return getMessageStringForCommunication(activitiesData, operationType);
    }

    /**
     * Builds one entry per pack with packId, its position as a string and a handle. A helper tag
     * takes priority over a lesson tag. Pack "abc" gives "helper.abc", "lesson.abc.p1" or
     * "pack.abc", and the second pack has index "1".
     */
    public String getActivitiesString(ArrayList<Pack> pArray) {
        // Works on a copy of the caller's list, so changes to that list while the entries are
        // built do not affect the loop.
        ArrayList<Pack> array = new ArrayList<>(pArray);
        JSONArray userPacks = new JSONArray();

        for(int i=0; i<array.size(); i++) {
            JSONObject dict = new JSONObject();

            Pack pack = array.get(i);
            boolean isHelperPack = pack.getTags().contains("helper");
            boolean isLesson = pack.getTags().contains("lesson");

            try {
                dict.putOpt("packId", pack.getPackID());
                dict.putOpt("index", "" + i);

                if (isHelperPack) {
                    dict.putOpt("handle", String.format("helper.%s", pack.getPackID()));
                } else if (isLesson) {
                    dict.putOpt("handle", String.format("lesson.%s.p%d", pack.getPackID(), 1));
                } else {
                    dict.putOpt("handle", String.format("pack.%s", pack.getPackID()));
                }
            } catch (JSONException e) {
                Log.e(e);
            }
            userPacks.put(dict);
        }

        return userPacks.toString();
    }

    /**
     * Sends the completion over the socket-first route and returns true whether or not anything
     * was sent.
     */
    public boolean postPackCompletion(JSONObject packCompleted) {
        sendDataToParentsApp(SmartToyParentsAppOperations.PACK_COMPLETED, packCompleted.toString());
        return true;
    }

    /**
     * An empty customer id or the literal "null" while a customer id is stored means the parent
     * has gone, so the delegate is told to disconnect the toy with that same empty or "null"
     * value.
     */
    public void checkIfToyDisconnected(String customerId){
        String savedCustomerId = SmartToyUserDefaults.getStringValue(SmartToyCommunicationManager.PARENTS_CUSTOMER_ID);

        if((TextUtils.isEmpty(customerId) || customerId.equalsIgnoreCase("null")) &&
                !TextUtils.isEmpty(savedCustomerId) && null != delegate) {
            delegate.disconnectToy(null, customerId);
        }
    }

    /**
     * When the socket or the parent is not connected, the sleep is applied locally through the
     * delegate first. The message is still sent, so it can go out over BLE.
     */
    public void sendSleepToyMessage() {
        if(!SmartToySocketIOManager.sharedInstance().isSocketConnected() ||
                !SmartToySocketIOManager.sharedInstance().isParentConnected()) {
            if (null != delegate) {
                delegate.sleepToy(null, null);
            }
        }

        sendDataToParentsApp(SmartToyParentsAppOperations.SLEEP_TOY, null);
    }

    /**
     * Forwards a scan result to the delegate, or does nothing if none is set.
     */
    public void submitWifiConnectionStatus(ScanResult network) {
        if(null != delegate) {
            delegate.submitWifiConnectionStatus(network);
        }
    }

    /**
     * Forwards parent info with no socket id.
     */
    public void parentInfo(String dataToBeProcessed) {
        if(null != delegate) {
            delegate.parentInfo(dataToBeProcessed, null);
        }
    }

    /**
     * Incoming OP values are upper-cased and matched against these names, so renaming a constant
     * changes the wire format.
     */
    public enum SmartToyParentsAppOperations {
        LOGIN, CHANGE_PROFILE_NAME, PLAY_ACTIVITY, GET_NETWORK_SSIDS,
        CONNECT_TO_SSID, QR_SETUP, HANDSHAKE, SLEEP_TOY, PROCESS_UNLOCK_CODE, REGISTER_ACCESS_TOKEN,
        PACK_COMPLETED, INFO, PROCESS_NETWORK_SSIDS, SSID_CONNECTION_STATUS, PARENT_INFO, DISCONNECT_TOY,
        PARENT_CONNECTED_TO_SOCKET, PARENT_LOGOUT
    }

    /**
     * Callbacks for each incoming operation, plus the discard check consulted before them.
     */
    public interface SmartToyMessageDelegate {
        boolean shouldDiscardMessage(String customerId, SmartToyParentsAppOperations operationEnum);

        void loginUser(String data);
        void updateProfile(String data);
        void playActivity(String data);
        void getNetworkSSIDs();
        void connectToSSID(String data);
        void processQRMessage(String data);
        void packCompleted(String data);
        void initialToyInfo(String data);
        void parentInfo(String data, String socketID);
        void processNetworkSSIDs(String data);
        void connectionStatusSSID(String data);
        void disconnectToy(String data, String deviceID);
        void sleepToy(String data, String socketID);
        void handshakeWithParent(String data);
        void processUnlockCode(String data);
        void registerReferenceToken(String data);
        void parentConnectedToSocket(String data);
        void submitWifiConnectionStatus(ScanResult network);
        void processInternalMessage(JSONObject message);
    }
}
