/*
 * Process-wide singleton that defines message types and string key constants; every method body
 * here is empty, so calls on it have no effect beyond creating the shared instance.
 */
package com.draletix;

public class SmartToyFriends {
	public enum MessageTypes {
		kMessageStartConversation,
		kMessageNext,
		kMessageHandle,
		kMessageEndActivitySession,
		kMessageScriptError,
		kMessageInterruptCurrentActivity
	};
	public static final String kArrayIDsKey = "IDs";
	public static final String kBumpContentPackID = "5";
	public static final String kSnapshotVersionIDKey = "SnapshotVersionID";
	
	/**
	 * Created lazily on the first call; every later call returns that same object.
	 */
	public static SmartToyFriends sharedInstance() {
		if (SmartToyFriends._instance == null) {
			SmartToyFriends._instance = new SmartToyFriends();
		}
		return SmartToyFriends._instance;
	}
	
	private static SmartToyFriends _instance = null;
	
	public interface SmartToyFriendsManagerListener {
		
	}
	
	/**
	 * The listener is not stored, so nothing is ever called back on it.
	 */
	public void setListener(SmartToyFriendsManagerListener listener) {
		
	}
	
	public void sendActivityScriptName(String nextActivity) {
		
	}
	
	public void endActivitySession() {
		
	}
	
	public void startSearchAndRollForInitiative(boolean b) {
		
	}
	
	public void connectToAvailablePeers() {
		
	}
	
	public void endConversation() {
		
	}
	
	public void closeConnection() {
		
	}
	
	public void sendScriptErrorMessage() {
		
	}
	
	public void startDetectingMovements() {
		
	}
	
	public void stopDetectingMovements() {
		
	}
	
	public void closeSession() {
		
	}
	
	public void startConversation(boolean b) {
		
	}
}
