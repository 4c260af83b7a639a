/*
 * Keeps, for each string key, a list of weak references to observers, so registering does not keep
 * an observer alive. addObserver appends to a key's list, removeObserver drops one observer or the
 * whole key, and notifyObservers posts handleNotification for each still-reachable observer to the
 * main thread through SmartToyApplication. All three read or change the map only while holding the
 * same lock, and any exception inside them is printed and swallowed.
 */
package com.draletix;

import com.draletix.android.SmartToyApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SmartToyObservationCenter {
	public static interface SmartToyObserver {
		void handleNotification(String observerKey, Object... data);
	}
	
	private static SmartToyObservationCenter mInstance = null;
	/**
	 * Every access to observersMap synchronizes on this object.
	 */
	private final String OBSERVERS_LOCK = "OBSERVERS_LOCK";
	
	/**
	 * Lists may hold the same observer more than once, since addObserver does not check for it;
	 * such an observer is notified once per entry.
	 */
	private HashMap<String, ArrayList<WeakReference<SmartToyObserver>>> observersMap = new HashMap<String, ArrayList<WeakReference<SmartToyObserver>>>();
	
	private SmartToyObservationCenter() {
		
	}
	
	public static SmartToyObservationCenter getInstance() {
		if (SmartToyObservationCenter.mInstance == null) {
			SmartToyObservationCenter.mInstance = new SmartToyObservationCenter();
		}
		return SmartToyObservationCenter.mInstance;
	}
	
	public void removeAllObservers() {
		synchronized (OBSERVERS_LOCK) {
			observersMap.clear();
		}
	}
	
	public void removeObserver(String observerKey, SmartToyObserver observer) {
		synchronized (OBSERVERS_LOCK) {
			if (observerKey != null) {
				try { 
					ArrayList<WeakReference<SmartToyObserver>> observersList = observersMap.get(observerKey);
					if (observersList != null) {
						// A null observer removes the key's whole list.
						if (observer == null) {
							observersMap.remove(observerKey); // remove the list
						} else {
							for (int i = 0; i < observersList.size(); i++) {
								WeakReference<SmartToyObserver> obs = observersList.get(i);
								// Matches by identity; entries whose referent was collected are
								// skipped but stay in the list.
								if (obs != null && obs.get() != null && obs.get() == observer) {
									observersList.remove(i);
									// Steps back so the element shifted into index i is checked
									// too; for [A, A, B], removing A deletes both A entries and
									// keeps B.
									i--; // removed element
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void addObserver(String observerKey, SmartToyObserver observer) {
		synchronized (OBSERVERS_LOCK) {
			// A null key or observer is ignored without error.
			if (observerKey != null && observer != null) {
				try {
					ArrayList<WeakReference<SmartToyObserver>> observersList = observersMap.get(observerKey);
					if (observersList == null) {
						observersList = new ArrayList<WeakReference<SmartToyObserver>>();
						observersMap.put(observerKey, observersList);
					}
					observersList.add(new WeakReference<SmartToyObserver>(observer));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Notify all observers for a specific event in main thread (message queue)
	 * 
	 * @param observerKey: key identifying the observers to be notified
	 * @param data: optional data to be passed to the observers
	 */
	public void notifyObservers(final String observerKey, final Object... data) {
		synchronized (OBSERVERS_LOCK) {
			if (observerKey != null) {
				try {
					ArrayList<WeakReference<SmartToyObserver>> observersList = observersMap.get(observerKey);
					if (observersList != null) {
						for (int i = 0; i < observersList.size(); i++) {
							WeakReference<SmartToyObserver> obs = observersList.get(i);
							if (obs != null) {
								final SmartToyObserver observer = obs.get();
								if (observer != null) { 
									// The observer was read into a strong local, so it stays
									// reachable until the posted runnable runs; the call happens
									// later, outside the lock, and receives the varargs array as
									// passed.
									SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
										
										@Override
										public void run() {												
											observer.handleNotification(observerKey, data);
										}
									});
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}	
}
