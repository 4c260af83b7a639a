/*
 * Process-wide singleton that connects the shared toy code to an Android host. The host calls
 * initialize with a delegate and an app type. Afterwards, context, string and HD requests are
 * forwarded to that delegate. A 20-thread scheduled executor runs background and delayed work, and
 * runOnMainThread posts to the main looper. Lifecycle calls pause and stop the toy, and outside
 * the parent app type they also switch accelerometer movement detection off and on. isRunning
 * reports the last pause or resume. Install progress from unzipping is rebroadcast to observers as
 * a whole percentage.
 */
package com.draletix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccelerometer;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyStartupManager;
import com.draletix.contentprovider.SmartToyContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class SmartToyApplication implements SmartToy.UnzipListener
{
	/**
	 * Notification name under which onProgress publishes install percentages to
	 * SmartToyObservationCenter observers.
	 */
	public static final String NOTIFICATION_INSTALLING_RESOURCES = "install_resources";

	/**
	 * App type codes passed to initialize; the is* queries below compare mSmartToyAppType against
	 * them.
	 */
	public static final int	SMART_TOY_APP_ZALVIVO			= 0;
	public static final int	SMART_TOY_APP_EMBEDDED			= 1;
	public static final int	SMART_TOY_APP_KINDLE			= 2;
	public static final int	SMART_TOY_PARENT				= 3;

	private static SmartToyApplication								mInstance									= null;

	static
	{
		// Native libraries load once, when the class is first used, before any instance exists.
		System.loadLibrary("fssdk");
		System.loadLibrary("secureconstants");
	}

	private ScheduledExecutorService		mScheduledThreadExecutorService				= null;
	private SmartToyApplicationDelegate		mSmartToyApplicationDelegate				= null;
	/**
	 * Stays ZALVIVO until initialize sets it, so isUIApp is true before initialization.
	 */
	private int								mSmartToyAppType							= SMART_TOY_APP_ZALVIVO;
	/**
	 * Starts true; onPause clears it and onResume sets it again.
	 */
	private boolean							_isRunning									= true;

	/**
	 * Callbacks the host app implements. This class holds the single delegate given to initialize
	 * and forwards getApplicationContext, getString and isHD to it, so those calls throw
	 * NullPointerException before initialize.
	 */
	public static interface SmartToyApplicationDelegate
	{
		public Context getApplicationContext();

		public String getString(int resId);

		public void startupDownloadingComplete();

		public void showUpdateAppAlert();

		public void setSmarttoyFaceBrightness(float value, boolean animated);

		public void refreshBrightness(float value);

	    public long timeSpentInBackground();
	    public void playSoundEnginSound();
	    public void stopSoundEnginSound();
	    public void putDeviceToSleep();
		public void reloadSmartToyAppearance();

		public void registerUserWithAnalytics();

		public String getCharacterId();

		public String getProductId();

		public String getActiveCustomizations();

		public String getContentProviderAuthority();

		public boolean isItemUnlocked(String keyName);

		public void unlockItem(String keyName);

		// alerts
		public static final int MSG_DOWNLOAD_PROFILE_FAILED	= 1;
		public static final int MSG_FORGOT_PASSWORD_FAILED	= 2;
		public static final int MSG_UPDATE_EMAIL_FAILED		= 3;
		public static final int MSG_UPDATE_PASSWORD_FAILED	= 4;
		public static final int MSG_DELETE_PROFILE_FAILED	= 5;
		public static final int MSG_CONNECTION_PROBLEM		= 6;
		public static final int MSG_RETRY_DOWNLOAD			= 7;
		public static final int MSG_LOGIN_FAILED 			= 8;
		public static final int MSG_REGISTRATION_FAILED		= 9;
		public static final int MSG_REGISTRATION_SUCCESS	= 10;

		
		public static final int ALERT_REGISTRATION_SUCCESS	= 11;
		public static final int ALERT_REGISTRATION_FAILED	= 12;
		public static final int ALERT_CREATE_ACCOUNT_FAILED	= 13;

		public void showMessage(int msgType, String title, String msg);		
		public void showAlert(int alertType, String title, String msg);		
		
		/** return true if alert was shown */
		public boolean showConnectionProblemAlert();

		/** return true if alert was shown */
		public boolean showConnectionProblemOKAlert();
		/** return true if alert was shown */
		public boolean showConnectionProblemRetryAlert();

		/** return true if alert was shown */
		public boolean showLowDiskSpaceAlert();

		public void showProgressbar(int percent, int total);

		public void updateProgressbarWithProcess(int percent, int total);

		public void dismissProgressbar();

		public void updateDownloadingLabelLookingForWifi();

		public void updateDownloadingLabelUpdatingToy();

		public void updateTimeRemaining(double sec);


		/**
		 * schedule notification after time 
		 */
		public void scheduleNotificationAfterTime(String message, int afterSeconds);
		
		public boolean isHD();

		public void setAnimationInterval(float fps);

		public void updateForNewProfile();

		public void updateItemsIfNeeded(JSONArray referenceJsonArray);
		
		public void updateLessonsFromActivatedPacks(HashMap<String, ArrayList<Pack>> activatedPacksSortedByLanguageHashMap);
		
		public void activateItem(String itemName);
		
		public void deactivateItem(String itemName);
		
	}
	private SmartToyApplication()
	{
	}

	/**
	 * Creates the one instance on the first call; later calls return the same object, so the state
	 * set by initialize is shared by every caller.
	 */
	public static SmartToyApplication getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new SmartToyApplication();
		}
		return mInstance;
	}

	/**
	 * Must run before runOnExecutor, scheduleOnExecutor or any delegate-forwarding method, because
	 * the executor and delegate are null until here; calling it again replaces both and creates a
	 * new pool.
	 */
	public void initialize(SmartToyApplicationDelegate pSmartToyApplicationDelegate, int smartToyAppType)
	{
		mSmartToyApplicationDelegate = pSmartToyApplicationDelegate;
		mSmartToyAppType = smartToyAppType;
		
		mScheduledThreadExecutorService = Executors.newScheduledThreadPool(20);
		// The content provider authority comes from the delegate, so the delegate must already be
		// able to answer when it is passed in.
		SmartToyContentProvider.configure(mSmartToyApplicationDelegate.getContentProviderAuthority());
	}

	public void onPause()
	{
		_isRunning = false;
		SmartToy.pauseToy();
		// The parent app type never stops or starts movement detection, here or in onResume.
		if (!getInstance().isParent()) {
			SmartToyAccelerometer.sharedInstance().stopDetectingMovements();
		}
		
	}

	public void onResume()
	{		
		_isRunning = true;
		if (!getInstance().isParent()) {
			SmartToyAccelerometer.sharedInstance().startDetectingMovements();
		}
		
	}

	public void onDestroy()
	{
		SmartToy.stopToy();		
	}


	public void startStartupDownloading()
	{
		SmartToyStartupManager.startDownloading((int)SmartToyStartupManager.getOldProgress());
	}


	/**
	 * Builds a Handler on the main looper on each call; the runnable is queued, so it runs later
	 * even when this is called from the main thread.
	 */
	public void runOnMainThread(Runnable pRunnable)
	{
		(new Handler(Looper.getMainLooper())).post(pRunnable);
	}

	public void runOnExecutor(Runnable pRunnable)
	{
		mScheduledThreadExecutorService.execute(pRunnable);
	}

	public ScheduledFuture scheduleOnExecutor(Runnable pRunnable, double seconds)
	{
		// Seconds become whole milliseconds by truncation: 1.5 gives 1500 ms, and 0.0004 gives 0,
		// which runs as soon as a pool thread is free.
		int miliseconds = (int) (1000.0 * seconds);
		return mScheduledThreadExecutorService.schedule(pRunnable, miliseconds, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onProgress(float p)
	{
		// The value is scaled by 100 and truncated, so 0.375 is published as 37.
		SmartToyObservationCenter.getInstance().notifyObservers(NOTIFICATION_INSTALLING_RESOURCES, (int)(p * 100f));
	}

	public SmartToyApplicationDelegate getSmartToyApplicationDelegate()
	{
		return mSmartToyApplicationDelegate;
	}

	public Context getApplicationContext()
	{
		return mSmartToyApplicationDelegate.getApplicationContext();
	}

	public boolean isHD()
	{
		return mSmartToyApplicationDelegate.isHD();
	}

	public String getString(int resId)
	{
		return mSmartToyApplicationDelegate.getString(resId);
	}

	public int getSmartToyAppType()
	{
		return mSmartToyAppType;
	}

	public boolean isEmbeddedToy()
	{
		return mSmartToyAppType == SMART_TOY_APP_EMBEDDED;
	}

	public boolean isParent() {
		return mSmartToyAppType == SMART_TOY_PARENT;
	}

	
	public boolean isKindle()
	{
		return mSmartToyAppType == SMART_TOY_APP_KINDLE;
	}	

	/**
	 * Only ZALVIVO and KINDLE count as UI apps; embedded and parent do not.
	 */
	public boolean isUIApp()
	{
		return mSmartToyAppType == SMART_TOY_APP_ZALVIVO || mSmartToyAppType == SMART_TOY_APP_KINDLE;
	}

	public boolean isRunning()
	{
		return _isRunning;
	}

}
