package com.draletix;

import com.draletix.android.SmartToyApplication;
import com.draletix.android.SmartToyApplication.SmartToyApplicationDelegate;
import com.draletix.util.Log;

import java.util.HashMap;

/**
 * First-run download of the packs tagged "status:required". While it runs, it posts the network
 * state every second (kStartupDownLoadNoWifi / kStartupDownLoadFoundWifi), asks
 * SmartToyFileManager.checkAndUpdateAllPacks(true) for the pack list once the network is there
 * (again on the next tick when that fails), and posts kStartupDownLoadProgress with the integer
 * percent as a String. The percent weighs each pack's progress by its file count and never goes
 * down. downloadComplete ends the first run for good and posts kStartupDownLoadComplete.
 */
public class SmartToyStartupManager {

	public static boolean isStartupDownloadInProgress_ = false;

	private static final String kStartupDownloadDone = "StartupDownloadDone";
	private static final String kStartupDownloadProgress = "StartupDownloadProgress";

	private static HashMap<String, Float> _filesCounts = new HashMap<String, Float>();
	private static HashMap<String, Float> _packsProgress = new HashMap<String, Float>();
	private static int _percent = 0;
	private static boolean _packsListReceived = false;

	/**
	 * Starts the first-run download, showing oldProgress first. Does nothing once the first run
	 * has completed or while it is already running.
	 */
	public static synchronized void startDownloading(int oldProgress) {
		if (isStartupDownloadInProgress_ || !isPacksDownloadFirstRun()) {
			return;
		}
		isStartupDownloadInProgress_ = true;
		_packsListReceived = false;
		_filesCounts.clear();
		_packsProgress.clear();
		_percent = Math.max(0, Math.min(100, oldProgress));
		SmartToyObservationCenter.getInstance().notifyObservers(SmartToy.kStartupDownLoadProgress, Integer.toString(_percent));
		delegate().showProgressbar(_percent, 100);
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				checkNetworkAndPacks();
			}
		});
	}

	private static void checkNetworkAndPacks() {
		if (!isStartupDownloadInProgress_) {
			return;
		}
		boolean online = SmartToy.isNetworkAvailable();
		SmartToyObservationCenter.getInstance().notifyObservers(online ? SmartToy.kStartupDownLoadFoundWifi : SmartToy.kStartupDownLoadNoWifi);
		if (online) {
			delegate().updateDownloadingLabelUpdatingToy();
		} else {
			delegate().updateDownloadingLabelLookingForWifi();
		}
		if (online && !_packsListReceived) {
			try {
				// false when the server gave no pack list; asked again on the next tick
				_packsListReceived = SmartToyFileManager.checkAndUpdateAllPacks(true);
			} catch (Exception e) {
				Log.e(e);
			}
		}
		if (isStartupDownloadInProgress_) {
			SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
				@Override
				public void run() {
					checkNetworkAndPacks();
				}
			}, 1.0);
		}
	}

	/**
	 * The percent last shown by a first run that did not finish (0 for none).
	 */
	public static float getOldProgress() {
		return SmartToyUserPreferences.getFloat(kStartupDownloadProgress, 0);
	}

	/**
	 * True until a startup download has completed on this install.
	 */
	public static boolean isPacksDownloadFirstRun() {
		return !SmartToyUserPreferences.getBoolean(kStartupDownloadDone, false);
	}

	public static boolean isFirstDownloadRunInProgress() {
		return isStartupDownloadInProgress_ && isPacksDownloadFirstRun();
	}

	public static synchronized void setInProgressFileCounts(String packID, float filesCount) {
		_filesCounts.put(packID, filesCount);
	}

	public static synchronized void setInProgressDictionary(String packID, float progress) {
		_packsProgress.put(packID, progress);
	}

	/**
	 * Records one pack's progress (0..1) and posts the overall percent when it went up.
	 * Returns true when a new percent was posted.
	 */
	public static synchronized boolean progressUpdate(float progress, String packID) {
		if (!isStartupDownloadInProgress_) {
			return false;
		}
		_packsProgress.put(packID, Math.max(0.0f, Math.min(1.0f, progress)));
		float done = 0.0f;
		float total = 0.0f;
		for (String pack : _packsProgress.keySet()) {
			Float count = _filesCounts.get(pack);
			float weight = (count != null && count > 0) ? count : 1.0f;
			done += weight * _packsProgress.get(pack);
			total += weight;
		}
		int percent = (int) (100.0f * done / total);
		if (percent <= _percent) {
			return false;
		}
		_percent = percent;
		SmartToyUserPreferences.putFloat(kStartupDownloadProgress, percent);
		SmartToyUserPreferences.synchronize();
		SmartToyObservationCenter.getInstance().notifyObservers(SmartToy.kStartupDownLoadProgress, Integer.toString(percent));
		delegate().updateProgressbarWithProcess(percent, 100);
		return true;
	}

	public static void downloadComplete() {
		synchronized (SmartToyStartupManager.class) {
			if (!isStartupDownloadInProgress_) {
				return;
			}
			SmartToyUserPreferences.putBoolean(kStartupDownloadDone, true);
			SmartToyUserPreferences.putFloat(kStartupDownloadProgress, 100);
			SmartToyUserPreferences.synchronize();
			isStartupDownloadInProgress_ = false;
			_percent = 100;
		}
		SmartToyObservationCenter.getInstance().notifyObservers(SmartToy.kStartupDownLoadProgress, "100");
		SmartToyObservationCenter.getInstance().notifyObservers(SmartToy.kStartupDownLoadComplete);
		delegate().dismissProgressbar();
		delegate().startupDownloadingComplete();
	}

	private static SmartToyApplicationDelegate delegate() {
		return SmartToyApplication.getInstance().getSmartToyApplicationDelegate();
	}
}
