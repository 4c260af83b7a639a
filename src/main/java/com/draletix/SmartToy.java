/*
 * Holds the app-wide static state for one toy session (API credentials, character and product ids,
 * language, device id) alongside static helpers for lifecycle, files, dates, display metrics,
 * images and encoding. startToy stores the session values; init and updateSmartToyContent then
 * queue account, score and file syncs on the application's executor in a fixed order, and pauseToy
 * and stopToy release audio and account resources. The other methods are standalone utilities: zip
 * extraction that skips entries resolving outside the target folder, file and asset readers,
 * notification time shifting, screen-size checks that cache the tablet decision, and SHA-1, XOR
 * and AES helpers that read their key material from SecureConstants. State lives in plain static
 * fields; only activitiesCountForPack takes a lock.
 */
package com.draletix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.draletix.android.SmartToyApplication;
import com.draletix.audio.SmartToyAudio;
import com.draletix.constants.SecureConstants;
import com.draletix.contentprovider.SmartToyContentProvider;
import com.draletix.crypto.AESCrypt;
import com.draletix.util.Log;
import com.draletix.wifi.SmartToyWifiManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class SmartToy {
	/**
	 * Counter behind random(), not a seed for java.util.Random; it climbs by one per call and
	 * wraps back to 0 at Integer.MAX_VALUE.
	 */
	private static int kRandomSeed = 0;
	final public static String kSmartToyDomain = "https://www.toymaker.example";
	final public static String kSmartToyDomainUnsecure = "http://www.toymaker.example";
	final public static String UI_DATE_FORMAT = "MM/d/yyyy";
	final public static String SERVER_DATE_FORMAT = "yyyy-MM-d";
	final public static String TIMEOUT_TAG="<timeout>";
	final public static String UNRECOGNIZED_TAG="<unrecognized>";
	final public static float kFPS = 20.0f;
	final public static float kCheckVolumeDelay = 1.0f;

	/**
	 * The names ending in %s are format templates, filled with a per-instance value before being
	 * used as keys.
	 */
	final public static String kLocalizations = "localizations-%s";
	final public static String kAlreadyInstall = "already_install";
	final public static String kAlreadyInstallAssets = "already_install_assets_%s";
	final public static String kEnableToddlerMode = "ToddlerMode-%s";
	final public static String kAppModeKeyNew = "AppMode-%s";
	final public static String kPlayTutorial_OFF = "PlayTutorial";
	final public static String kEnableMusic_OFF = "EnableMusic";
	final public static String kCoinsEarned= "CoinsEarnedInToy";

	// Names used for notification and broadcast updates.
	public final static String kStartupDownLoadComplete = "kStartupDownLoadComplete";
	public final static String kStartupDownLoadProgress = "kStartupDownLoadProgress";
	public final static String kStartupDownLoadNoWifi = "kStartupDownLoadNoWifi";
	public final static String kStartupDownLoadFoundWifi = "kStartupDownLoadFoundWifi";
	public static final String kToyConnectedNotification = "ToyConnectedNotification";
	public static final String kNewToyConnectedNotification = "NewToyConnectedNotification";
	public static final String kToyConnectedToNetworkNotification = "ConnectedToNetwork";
	public static final String kActivitiesQueueUpdated = "ActivitiesQueueUpdated";
	public static final String kToyConnectionUpdatedNotification = "ToyConnectionUpdated";
	public static final String kToyDisconnectedByParent = "kToyDisconnectedByParent";
	public static final String kNewToyINFONotification = "kNewToyINFONotification";
	public static final String kNetworkSSIDsUpdated = "NetworkSSIDsUpdated";
	public static final String kSwipToBottom = "kSwipToBottom";
	public static final String kSwipToTop = "kSwipToTop";
	public static final String kSwipToLeft = "kSwipToLeft";
	public static final String kSwipToRight = "kSwipToRight";

	public static final String kSleepIdentifier = "sleep";
	public static final String kWakeIdentifier = "wake";
	public static final String kMenuIdentifier = "menu";
	public static final String kCheckForSkipIdentifier = "menu.checkForSkip";
	public static final String kErrorIdentifier = "menu.error";
	public static final String kIntroFirstTimeIdentifier = "intro.firsttime";
	public static final String kIntroWakeIdentifier = "intro.wake";
	public static final String kAccelShakeIdentifier = "accel.shake";
	public static final String kAccelTossIdentifier = "accel.tossed";
	public static final String kBumpIdentifier = "bump";
	public static final String kToddlerModeIdentifier = "pack.123";
	public static final String kAccelUpsideDownIdentifier = "accel.upsidedown";
	public static final String kHelloIndentifier = "hello";
	public static final String kBumpContentPackID = "5";
	/**
	 * Brightness bounds are fractions in the 0 to 1 range.
	 */
	public static final float kMinBrightness = 0.30f;
	public static final float kMaxBrightness = 0.80f;

	// In seconds.
	public static final float kiOSSleepTime = 300.0f;
	public static final float kDefaultTimeout = 5.0f;

	public static final String MSG_PACKS_UPDATED = "MSG_PACKS_UPDATED";


	private static String _toyName;
	/**
	 * Defaults kept when startToy receives an empty character or product id.
	 */
	private static String _characterID = "6";
	private static String _productId = "3";
	private static String _apiUsername;
	private static String _apiPassword;
	private static String _language = "en";

	private static String _controllerType;

	public static float LOW_VOLUME_THRESHHOLD = 0.25f;
	private static boolean _updateInProgress=false;

	/**
	 * Shared generator for randomIntBetween; placeWithinNiceHoursForNotifications creates its own
	 * Random instead.
	 */
	static Random _rand = new Random();

	/**
	 * Cached device id; null until getDeviceId or setDeviceId first fills it, after which the
	 * stored preference is not reread.
	 */
	private static String _deviceID=null;
	private static final String kDeviceID="ST_DEVICE_ID";
	/**
	 * Lock object for activitiesCountForPack, so only one count query runs at a time.
	 */
	private static String activitiesCountSyncKey = "activitiesCountSyncKey";
	/**
	 * Zero means isTablet has not yet measured the screen; it doubles as the cache flag for
	 * _isTablet.
	 */
	private static double _screenDiagonalInches = 0;
	private static boolean _isTablet = false;


	public enum BundleType {
		FamilyBundle,
		MegaBundle,
	}

	/**
	 * An empty characterID_ or toyProductId_ leaves the default in place, while a null one throws
	 * NullPointerException from isEmpty; name and credentials are stored as given, null included.
	 */
	public static void startToy(String toyName_, String username_, String password_, String characterID_, String toyProductId_) {
		_toyName = toyName_;
		_apiUsername = username_;
		_apiPassword = password_;
		if(!characterID_.isEmpty()) {
			_characterID = characterID_;
		}
		if(!toyProductId_.isEmpty()) {
			_productId = toyProductId_;
		}

	}


	/**
	 * Queues the startup sync chain on the application's executor, so the steps run in this order
	 * off the caller's thread: pack metadata first, then cached activities and purchases, credits,
	 * the file update check, and the daily score refresh.
	 */
	public static void init() {
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				SmartToyAccounts.downloadPacksMetadataIfNeeded();
				SmartToyAccounts.submitCachedActivitiesIfNeeded();
				SmartToyAccounts.submitCachedPurchasesIfNeeded();
				SmartToyAccounts.updateCreditsOnServer();
				SmartToyFileManager.checkForUpdateAsync();
				updateHappinessAndRelationshipScoresIfNeeded();
			}
		});
		
	}


	/**
	 * A content refresh is skipped while the startup download is still running; the score refresh
	 * and the clearing of Wi-Fi connection attempts happen on every resume.
	 */
	public static void resumeToy() {
		if (!SmartToyStartupManager.isStartupDownloadInProgress_)
			updateSmartToyContent();
		updateHappinessAndRelationshipScoresIfNeeded();
		SmartToyWifiManager.getInstance().clearAttemptedConnectionsHistory();

	}

	/**
	 * The _updateInProgress flag stops a second refresh from being queued while one is pending; it
	 * is cleared only as the last step of the runnable, so calls made before the chain finishes
	 * return without doing anything.
	 */
	public static void updateSmartToyContent() {
		if(!_updateInProgress) {
			_updateInProgress=true;
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				@Override
				public void run() {
					SmartToyAccounts.validateLoggedInUser();
					ActivityScoringManager.sharedInstance().syncActivityScoresForActiveProfile();
					SmartToyAccounts.getAverageActivityScores();
					SmartToyAccounts.submitCachedActivitiesIfNeeded();
					SmartToyAccounts.submitCachedPurchasesIfNeeded();
					SmartToyAccounts.updateCreditsOnServer();
					SmartToyFileManager.checkForUpdateAsync();
					_updateInProgress=false;
				}
			});
		}
	}

	public static void pauseToy() {
		SmartToyAudio.sharedAudioManager().stopListening();
		SmartToyAudio.sharedAudioManager().stopMusic();
	}


	public static void stopToy() {
		// Clean up the audio.
		SmartToyAudio.sharedAudioManager().cleanup();
		// Clean up the Accounts.
		SmartToyAccounts.cleanup();
	}

	public static String toyName() {
		return _toyName;
	}

	public static String apiUsername() {
		return _apiUsername;
	}

	public static String apiPassword() {
		return _apiPassword;
	}

	public static void setControllerType(String controllerName_) {
		_controllerType = controllerName_;
	}

	public static String controllerType() {
		return _controllerType;
	}

	public static boolean getDeviceSupportsCamera() {
		return false;
	}

	/**
	 * Returns newDate minus sinceDate in milliseconds, positive when newDate is later; a one-hour
	 * gap gives 3600000.
	 */
	public static long timeIntervalSinceDate(Date newDate, Date sinceDate) {
		Calendar newCal = Calendar.getInstance();
		newCal.setTime(newDate);

		Calendar oldCal = Calendar.getInstance();
		oldCal.setTime(sinceDate);

		return newCal.getTimeInMillis() - oldCal.getTimeInMillis();
	}

	/**
	 * Returns a sequence number rather than a random value: 1, 2, 3 and so on, then 0 once the
	 * counter reaches Integer.MAX_VALUE.
	 */
	public static int random() {
		kRandomSeed++;
		if(kRandomSeed == Integer.MAX_VALUE) kRandomSeed = 0;
		return kRandomSeed;
	}

	// Convert InputStream into String
	public static String convertStreamToString(InputStream is) throws Exception {
		// Every line, the last included, gets a trailing "\n", so "a\nb" comes back as "a\nb\n";
		// the stream is read to the end but not closed here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Checks Wi-Fi first, then mobile, then whatever network is active, and returns true as soon
	 * as one is connected or connecting; only when all three fail does it return false.
	 */
	public static boolean isNetworkAvailable() {
		boolean isAvailable = true;
		ConnectivityManager cm = (ConnectivityManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			isAvailable = true;
		} else {
			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				isAvailable = true;
			} else {
				netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					isAvailable = true;
				}
				else {
					isAvailable = false;
				}
			}
		}
		return isAvailable;
	}


	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String bundleVersion() {
		String versionName = "";
		Context context   = SmartToyApplication.getInstance().getApplicationContext();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}


	/**
	 * Progress update callback interface used to update UI (such a progress bar) in order to show the user
	 * ongoing status of a download.
	 */
	public interface UnzipListener {
		/**
		 * Called with a fraction of entries processed, from 0 to 1.
		 */
		public void onProgress(float progress);
	}

	public interface DialogClickListener {
		public void onDialogNoClick();

		public void onDialogYesClick();
	}


	// File IO Utilities
	private static boolean isInsideFolder(String folder, String entryName) throws IOException {
		// Compares canonical paths, so ".." segments and symbolic links are resolved first; with
		// folder "/data/x", entry "../y" resolves to "/data/y" and is rejected. The separator
		// appended to the prefix stops "/data/xy" from passing as inside "/data/x".
		String base = new File(folder + File.separator).getCanonicalPath();
		String target = new File(folder + File.separator + entryName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Extracts every entry of a zip file on disk, skipping entries that resolve outside destPath,
	 * and reports progress to the optional listener; errors are printed and end the extraction
	 * early without being rethrown.
	 */
	public static void unzip(String zipFilePath, String destPath, UnzipListener listener) {
		ZipFile zipfile = null;
		try
		{
			byte[] buffer = new byte[4096];
			zipfile = new ZipFile(zipFilePath);


			// Kept as a float so the progress division below is not integer division.
			float entryCount = zipfile.size();
			float entryIndex = 0, progress = 0;

			Enumeration<?> entries = zipfile.entries();


			while(entries.hasMoreElements()){
				ZipEntry ze = (ZipEntry) entries.nextElement();
				// Entries outside the folder still count toward progress; they are just not
				// written.
				boolean inside = isInsideFolder(destPath, ze.getName());

				if(inside && !ze.isDirectory()){
					// Parent folders are created first because zips need not list directory
					// entries before the files inside them.
					new File(destPath + File.separator + ze.getName()).getParentFile().mkdirs();

					BufferedInputStream zin = new BufferedInputStream(zipfile.getInputStream(ze));
					FileOutputStream fout = new FileOutputStream(destPath + File.separator + ze.getName());

					int count;
					while ((count = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
					zin.close();
					fout.close();
				}
				else if(inside) {
					File f = new File(destPath + File.separator + ze.getName());
					if(!f.isDirectory())
						f.mkdirs();
				}

				entryIndex++;

				if(listener != null) {
					// Progress is reported only every tenth entry to limit callbacks; with 25
					// entries the listener sees 0.4, 0.8 and then the final 1.0 below. An empty
					// zip reports 0/0, which is NaN.
					if(entryIndex % 10 == 0) {
						progress = (entryIndex/entryCount);
						listener.onProgress(progress);
					}
				}
			}
			if(listener != null)
				listener.onProgress(entryIndex / entryCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses zip4j so password-protected archives can be extracted; the password is applied only
	 * when the archive says it is encrypted, and any failure is printed rather than thrown.
	 */
	public static void unzipUsingZip4j(String source, String destination, String password) {
		try {
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(source);

			// if zip file is password protected then set the password
			if (password != null && zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}

			// extract files to destination directory
			zipFile.extractAll(destination);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams a zip packaged in the app's assets into destPath, applying the same outside-folder
	 * check as the file-based unzip; no progress is reported.
	 */
	public static void unzip(AssetManager am, String zipFilePath, String destPath)
	{
		try
		{
			byte[] buffer = new byte[4096];

			InputStream fin = am.open(zipFilePath);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null)
			{
				if(!isInsideFolder(destPath, ze.getName())) {
					// The skipped entry is closed so getNextEntry moves past its data.
					zin.closeEntry();
					continue;
				}

				if(ze.isDirectory()){
					File f = new File(destPath + File.separator + ze.getName());
					if(!f.isDirectory())
						f.mkdirs();
				}
				else {
					new File(destPath + File.separator + ze.getName()).getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(destPath + File.separator + ze.getName());
					int count;
					// ZipInputStream.read returns -1 at the end of the current entry, not the
					// whole archive, so this copies exactly one file.
					while ((count = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the string in the platform default charset, replacing any existing file; failures are
	 * printed and not reported to the caller.
	 */
	public static void writeToFile(String content, String filePath) {
		File file = new File(filePath);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(content.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns "" when the file is missing or unreadable; each line gets "\r\n" appended, so the
	 * result always ends with a line break when the file is non-empty.
	 */
	public static String stringWithContentOfFile(String filePath) {
		String results = "";
		if(SmartToyFileManager.fileExist(filePath)) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(filePath));
				String aDataRow = "";
				while ((aDataRow = reader.readLine()) != null) {
					results += aDataRow + "\r\n";
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return results;
	}

	/**
	 * Strips text from the last dot onward: "a.b.c" gives "a.b", ".hidden" gives "", and a name
	 * without a dot is returned unchanged.
	 */
	public static String getRemovedExtensionName(String name) {
		String baseName = null;
		int i = name.lastIndexOf(".");
		if(i == -1) {
			baseName = name;
		}
		else {
			i = name.lastIndexOf(".");
			baseName = name.substring(0, i);
		}

		return baseName;
	}

	/**
	 * Returns the text after the last "/": "dir/sub/file.txt" gives "file.txt", a trailing slash
	 * gives "", and a name without "/" is returned as is.
	 */
	public static String getLastPathComponent(String name) {
		String baseName = null;
		int i = name.lastIndexOf("/");
		if(i == -1) {
			baseName = name;
		}
		else {
			i = name.lastIndexOf("/");
			baseName = name.substring(i + 1, name.length());
		}

		return baseName;
	}



	/**
	 * Moves a notification time into the 9AM to 9PM window of its own day, adding up to two hours
	 * of random spread; times strictly inside the window, and a time of exactly 9PM, are returned
	 * unchanged.
	 */
	public static Date placeWithinNiceHoursForNotifications(Date targetDate) {
		Date morningDate = dateWith9AMTimeForDate(targetDate);
		Date eveningDate = dateWith9PMTimeForDate(targetDate);

		if(!isTargetDateAfterFirstDateAndBeforeSecondDate(targetDate, morningDate, eveningDate)) {
			long t1 = morningDate.getTime() - targetDate.getTime();
			long t2 = eveningDate.getTime() - targetDate.getTime();
			// Both offsets zero or positive means the target is at or before 9AM, so the new time
			// is 9AM plus 0 to 7199 seconds.
			if(t1 >= 0 && t2 >= 0) {
				// all future dates
				long newTime = t1 + new Random().nextInt(2 * 60 * 60) * 1000L;
				newTime += targetDate.getTime();
				targetDate = new Date(newTime);
			}
			else if(t1 < 0 && t2 < 0) {
				long next9AM = 12 * 60 * 60 * 1000L;
				next9AM = t2 + next9AM;
				long newTime = next9AM + new Random().nextInt(2 * 60 * 60) * 1000L;
				newTime += targetDate.getTime();
				targetDate = new Date(newTime);
			}
		}

		return targetDate;
	};

	/**
	 * Same calendar day at 09:00:00 in the default time zone; milliseconds are carried over from
	 * the input because Calendar.set leaves that field alone.
	 */
	public static Date dateWith9AMTimeForDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
		return new Date(cal.getTimeInMillis());
	}


	/**
	 * Same as dateWith9AMTimeForDate but at 21:00:00.
	 */
	public static Date dateWith9PMTimeForDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 21, 0, 0);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Both bounds are exclusive, so a target equal to either date returns false.
	 */
	public static boolean isTargetDateAfterFirstDateAndBeforeSecondDate(Date targetDate, Date date1, Date date2) {
		return (targetDate.compareTo(date1) > 0 && targetDate.compareTo(date2) < 0);
	}


	/**
	 * Returns a new array without the element at index, or src itself when src is null or empty or
	 * index is at or past its length; a negative index matches no element, so the result is a full
	 * copy.
	 */
	public static JSONArray removeIndexFromJSONArray(JSONArray src, int index) {
		JSONArray mJsonArray;
		if(src != null && src.length() > 0 && index < src.length()) {
			mJsonArray = new JSONArray();
			for(int i = 0; i < src.length(); i++) {
				if(i != index) {
					try {
						mJsonArray.put(src.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else {
			mJsonArray = src;
		}

		return mJsonArray;
	}



	public static String getLanguage() {
		return _language;
	}
	public static void setLanguage(String language_) {
		_language = language_;
	}

	/**
	 * Both ends are inclusive: low_ 3 and high_ 5 gives nextInt(3) + 3, so 3, 4 or 5. high_ below
	 * low_ makes the bound zero or negative and nextInt throws IllegalArgumentException.
	 */
	public static int randomIntBetween(int low_, int high_) {

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = _rand.nextInt((high_ - low_) + 1) + low_;
		return randomNum;
	}

	/**
	 * Loads the id from preferences once, and on first run creates a random UUID and persists it;
	 * the stored value must be non-null, since isEmpty is called on it directly.
	 */
	public static String getDeviceId() {
		if(_deviceID==null) {
			_deviceID = SmartToyUserDefaults.getStringValue(kDeviceID);
			if(_deviceID.isEmpty()) {
				_deviceID = UUID.randomUUID().toString();
				SmartToyUserDefaults.putString(kDeviceID,_deviceID);
				SmartToyUserDefaults.synchronize();
			}
		}
		return _deviceID;

	}

	/**
	 * Null or empty ids are ignored; otherwise the id replaces the cache and is written to
	 * preferences at once.
	 */
	public static void setDeviceId(String deviceId_){
		if(deviceId_!=null && !deviceId_.isEmpty()) {
			_deviceID = deviceId_;
			SmartToyUserDefaults.putString(kDeviceID,_deviceID);
			SmartToyUserDefaults.synchronize();
		}
	}

	/**
	 * Returns a fresh random UUID on each call, unrelated to the device id.
	 */
	public static String getUUID(){
		return UUID.randomUUID().toString();
	}

	
	public static int getAndroidVersionNumber() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Get available disk space on the device's external storage directory 
	 * 
	 * @return   the megabyte available space on the Android device
	 */
	public static double availableDiskSpaceInMBs() {
		// Available bytes are block size times free blocks, divided by 1048576; 0 is returned if
		// StatFs fails.
		double megabytes = 0;
		try {
			// Returns a file representing the root directory of the primary "external" storage device
		    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		    double bytesAvailable = (double) stat.getBlockSize() * (double) stat.getAvailableBlocks();
		    megabytes = bytesAvailable / (1024.f * 1024.f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return megabytes;
	}

	// Crops the bitmap to an oval and recycles the source bitmap.
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		// Draws an opaque oval, then uses SRC_IN so the source bitmap is kept only where the
		// oval's alpha is; the corners come out transparent. The caller must not use the input
		// afterwards, because it is recycled.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xffff0000);
		canvas.drawOval(rectF, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		bitmap.recycle();
		return output;
	}
	
	public static void setupLayout(View full_view) {

		
	}




	/**
	 * Counts the rows of the pack's activities table and returns 0 when the pack has no database
	 * file, the query returns no cursor, or the cursor is empty.
	 */
	public static int activitiesCountForPack(Pack pack)
	{
		synchronized (activitiesCountSyncKey) {
			// see if we have a valid path to a non-empty database
			// and fetch the packID

			String contentPackId = pack.getPackID();
			String contentPackVersion = pack.getVersionID();

			int activityCount = 0;

			String dbPath = SmartToyFileManager.databasePathForPack(contentPackId);

			if (dbPath != null && SmartToyFileManager.fileExist(dbPath)) {
				Uri uri = SmartToyContentProvider.ACTIVITIES_URI;

				// The pack id and version go into the URI so the content provider can pick the
				// matching pack database for the raw query.
				uri = uri.buildUpon().appendQueryParameter("content_pack_id", contentPackId).build();
				uri = uri.buildUpon().appendQueryParameter("content_pack_version_id", contentPackVersion).build();

				String statement = "SELECT COUNT(*) FROM activities";

				Cursor cursor = SmartToyContentProvider.rawQueryForPack(uri, statement);

				if (cursor == null) {
					activityCount = 0;
				} else if (cursor.getCount() == 0) {
					cursor.close();
				} else {
					cursor.moveToFirst();
					activityCount = cursor.getInt(0);
					cursor.close();
				}
			}

			return activityCount;
		}
	}

	/**
	 * Scales by horizontal physical dpi over 160 rather than by the display's density bucket; at
	 * an xdpi of 320, 10 dp becomes 20 px.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = SmartToyApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}
	
	/**
	 * Inverse of dpToPx with the same xdpi factor, rounded, so 20 px at an xdpi of 320 gives 10
	 * dp.
	 */
	public static int pxToDp(int px) {
	    DisplayMetrics displayMetrics = SmartToyApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
	    int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    return dp;
	}
	
	public static String getDeviceOS() {
		String os = null;
		try {
			os = Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return os;
	}
	
	/**
	 * Avoids repeating the maker's name when the model string already starts with it; otherwise
	 * the result is manufacturer, space, model. Returns null if reading either field fails.
	 */
	public static String getDeviceName() {
	  String deviceName = null;
	  try {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
			  deviceName = model;
		  } else {
			  deviceName = manufacturer + " " + model;
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  } 
	  return deviceName;
	}
	
	/**
	 * Returns null rather than an empty string when the lookup fails, unlike bundleVersion.
	 */
	public static String getAppVersion() {
		String appVersion = null;
		try {
			PackageInfo pInfo = SmartToyApplication.getInstance().getApplicationContext().getPackageManager().getPackageInfo(SmartToyApplication.getInstance().getApplicationContext().getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return appVersion;
	}
	
	/**
	 * Lines are joined with no separator, so a file holding "a" and "b" on two lines comes back as
	 * "ab"; "" is returned when the asset cannot be opened.
	 */
	public static String readFileAsStringFromAssets(String filename) {
		String result = "";
		try {
		    InputStream inputStream = SmartToyApplication.getInstance().getApplicationContext().getAssets().open(filename);

			if(inputStream != null){
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				result = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * <p>Conversion of the color channels from YUV to RGB.</p>
	 *  
	 * @param rgb
	 *            the array that holds the converted RGB data. Must be large enough to hold all the
	 *            data (width*height), or over-flow exception occurs.
	 * @param yuv420sp
	 *            the array that holds the YUV data in YUV420SP-format and provides it as input.
	 * @param width
	 *            the width of the image to convert
	 * @param height
	 *            the height of the image to convert
	 * @param scale
	 *            step between converted rows and columns
	 */
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height, int scale) 
	{
		// The luma plane holds width*height bytes and is followed by interleaved chroma, one row
		// per two luma rows, which is where uvp points.
		final int frameSize = width * height;
		
		// yp counts output pixels and moves only when a pixel is written, so rgb is packed
		// densely; with scale 2 a 640x480 frame fills 320x240 entries.
		for (int j = 0, yp = 0; j < height; j+=scale) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			
			for (int i = 0; i < width; i+=scale, yp++) {
	            // Luma is offset by 16 and clamped at zero, matching the video-range input.
	            int y = (0xff & ((int) yuv420sp[j * width + i])) - 16;
	            if (y < 0)
	                y = 0;
	            // Clearing the low bit pairs columns i and i+1, which share one chroma sample; the
	            // V byte comes first, then U.
	            int uvIndex = uvp + (i & ~1);
	            v = (0xff & yuv420sp[uvIndex]) - 128;
	            u = (0xff & yuv420sp[uvIndex + 1]) - 128;
	
	            // The weights are fixed-point values scaled by 1024, for example 1192/1024 is
	            // about 1.164.
	            int y1192 = 1192 * y;
	            int r = (y1192 + 1634 * v);
	            int g = (y1192 - 833 * v - 400 * u);
	            int b = (y1192 + 2066 * u);
	            // Each channel is clamped to 18 bits, 0 to 262143, before its top 8 bits are
	            // taken.
	            r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
	            g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
	            b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
	
	            // Moves bits 10 to 17 of each channel into the red, green and blue bytes under an
	            // opaque alpha.
	            rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

			}
		}
	}
	
	/**
	 * Counts as a tablet only when the diagonal is at least 6 inches and the layout is large or
	 * xlarge; the result is cached, but a measured diagonal of 0 means it is computed again on the
	 * next call.
	 */
	public static boolean isTablet() {
		if(_screenDiagonalInches == 0) {
			boolean largeOrXlarge = ((SmartToyApplication.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			_screenDiagonalInches = SmartToy.getScreenSizeInches();
			_isTablet = (_screenDiagonalInches >= 6) && largeOrXlarge;
		}
		return _isTablet;
	}
	
	/**
	 * Physical inches from pixel counts and per-axis dpi; 1080 by 1920 pixels at 480 dpi on both
	 * axes gives 2.25 by 4 inches and a diagonal of about 4.59.
	 */
	public static double getScreenSizeInches() {
		double screenDiagonal = 0;
		try {
			DisplayMetrics dm = SmartToyApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
			// The float division uses the xdpi and ydpi reported by the display, which decide the
			// accuracy of every inch-based check here.
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			screenDiagonal = Math.sqrt(Math.pow(screenWidth, 2)+ Math.pow(screenHeight, 2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return screenDiagonal;
	}

	public static double getScreenWidthInches() {
		double screenWidth = 0;
		try {
			DisplayMetrics dm = SmartToyApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels / dm.xdpi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return screenWidth;
	}
	
	/**
	 * Returns true only for non-tablets that are at most 2.7 inches wide, 4.3 tall and 5 on the
	 * diagonal; 720 by 1280 at 320 dpi (2.25 by 4.0, diagonal 4.59) passes, while 1080 by 1920 at
	 * 440 dpi fails on its 4.36-inch height.
	 */
	public static boolean isPlushAvailable() {
		boolean isPlushAvailable = false;
		double screenWidth = 0;
		double screenHeight = 0;
		double screenDiagonal = 0;
		try {
			DisplayMetrics dm = SmartToyApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels / dm.xdpi;
			screenHeight = dm.heightPixels / dm.ydpi;
			screenDiagonal = Math.sqrt(Math.pow(screenWidth, 2)+ Math.pow(screenHeight, 2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Width and height follow the current orientation, so a small phone held in landscape
		// fails the 2.7-inch width test.
		boolean isTabletDevice = SmartToy.isTablet();
		if(!isTabletDevice) {
			if(screenWidth <= 2.7 && screenHeight <= 4.3 && screenDiagonal <= 5) {
				isPlushAvailable = true;
			}
			else {
				Log.e("isPlushAvailable = NO");
			}
		}
		
		return isPlushAvailable;
	}


    /**
     * Extracts a zip from any stream, creating only the last level of the destination folder and
     * skipping entries that resolve outside it; IO errors are logged and end the extraction early.
     */
    public static void unzip(InputStream fileStream, String destination) {
        byte[] buffer = new byte[4096];
        try {
            File folder = new File(destination);
            if(!folder.exists()) {
                boolean isDirectoryCreated = folder.mkdir();
                Log.e("extract unzip creating directory: " + isDirectoryCreated);
            }

            ZipInputStream zis = new ZipInputStream(fileStream);
            ZipEntry ze = zis.getNextEntry();
            while(ze != null){
                String fileName = ze.getName();
                if(!isInsideFolder(destination, fileName)) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }
                File newFile = new File(destination + File.separator + fileName);
                Log.e("extract unzip entry name: " + fileName);
                if(!ze.isDirectory()) {
                    // mkdirs returns false when the parent already exists, so a logged false is
                    // normal for second and later files in one folder.
                    boolean isFileCreated = new File(newFile.getParent()).mkdirs();
                    Log.e("extract unzip creating file: " + isFileCreated);
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                } else {
                    if(!newFile.exists()) {
                        boolean isDirectoryCreated = newFile.mkdirs();
                        Log.e("extract unzip creating directory: " + isDirectoryCreated);
                    }
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            zis.close();
        } catch (IOException ex) {
            Log.e(ex);
        }
    }

    /**
     * Copies the stream into the file fileName inside the directory named by source, then closes
     * the stream passed in, so the caller hands over ownership of it.
     */
    public static void copyFile(InputStream fileStream, String source, String fileName) {
        InputStream inputStream = fileStream;
        OutputStream output = null;
        try {
            File destinationFile = new File(source + File.separator + fileName);
            output = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            int read;

            while ((read = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            inputStream.close();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Runs only when the delegate reports at least 86400 (24*60*60) units of background time; it
	 * then raises both profile scores and pushes the profile to the server. A stored score that is
	 * not a number throws NumberFormatException out of this method.
	 */
	public static void updateHappinessAndRelationshipScoresIfNeeded() {
		long timeSinceBackground = SmartToyApplication.getInstance().getSmartToyApplicationDelegate().timeSpentInBackground();
		if(timeSinceBackground >= 24 * 60 * 60) {
			String activeProfileScoreind = "happinessScore";
			float currentHappinessScore = 0.5f;
			if(SmartToyProfiles.activeProfile() != null) {
				String sHappinessScore = SmartToyProfiles.activeProfile().getValueFromJson(activeProfileScoreind);
				if(sHappinessScore !=null ) {
					currentHappinessScore = Float.parseFloat(sHappinessScore);
				}
			}
			
			float c = 0;
			// 100 to the power of minus the score is above 0.1 for any score below 0.5, so the cap
			// always applies and a low score rises by exactly 0.1: 0.3 becomes 0.4. Scores of 0.5
			// or more are left as they are.
			if(currentHappinessScore < 0.5f) {
				c = (float) Math.pow(100, -currentHappinessScore);
				if(c > 0.1f) {
					c = 0.1f;
				}
				currentHappinessScore += c;
				if(currentHappinessScore > 1) {
					currentHappinessScore = 1;
				}
			}
			
			if(SmartToyProfiles.activeProfile() != null) {
				SmartToyProfiles.activeProfile().setValueInJson(activeProfileScoreind, Float.toString(currentHappinessScore));
			}
			
			activeProfileScoreind = "relationshipScore";
			// With no active profile the computation still starts at 0.01 but the result is never
			// stored.
			float currentRelationShipScore = 0.01f;
			if(SmartToyProfiles.activeProfile() != null) {
				String sRelationShipScore = SmartToyProfiles.activeProfile().getValueFromJson(activeProfileScoreind);
				if(sRelationShipScore !=null ) {
					currentRelationShipScore = Float.parseFloat(sRelationShipScore);
				}
			}
			
			// The step shrinks as the score grows and is capped at 0.1: below about 0.23 the score
			// gains 0.1, at 0.5 it gains about 0.007 (1/141), and at 1 the sum is capped back to
			// 1.
			c = (float) Math.pow(20000, -currentRelationShipScore);
			if(c > 0.1f) {
				c = 0.1f;
			}
			currentRelationShipScore += c;
			if(currentRelationShipScore > 1) {
				currentRelationShipScore = 1;
			}
			
			if(SmartToyProfiles.activeProfile() != null) {
				SmartToyProfiles.activeProfile().setValueInJson(activeProfileScoreind, Float.toString(currentRelationShipScore));
			}
			
			SmartToyProfiles.updateEditProfileJsonOnServerAsync();
		}
	}

	/**
	 * True when the pack itself is marked purchased, any subscription is active, or the pack id is
	 * in the recently purchased list, which covers purchases not yet reflected in the pack data.
	 */
	public static boolean isPackPurchased(Pack pack) {
		boolean isPurchased = pack.isPurchased() || SmartToyAccounts.isActiveSubscription() || (SmartToyAccounts.recentlyPurchasedPacks() != null && SmartToyAccounts.recentlyPurchasedPacks().contains(pack.getPackID()));
		return isPurchased;
	}

	public static String getCharacterID(){
		return _characterID;
	}

	public static String getProductId(){
		return _productId;
	}


	/**
	 * Returns the SHA-1 of the file as 40 lowercase hex characters, or null when the file cannot
	 * be read.
	 */
	public static String getHash(String filePath) {
		String checksum = null;
		FileInputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			int numOfBytesRead;
			
			while ((numOfBytesRead = fileInputStream.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, numOfBytesRead);
			}
			
			fileInputStream.close();
			
			byte[] hash = messageDigest.digest();
			checksum = bytesToHex(hash);
		} catch(Exception e) {
			Log.e(e);
		}
		
		return checksum;
	}
	
	/**
	 * Each byte is masked to 0 to 255 before splitting, so a byte of -81 (0xAF) becomes "af"
	 * rather than a sign-extended value.
	 */
	public static String bytesToHex(byte[] bytes) {
	    final char[] hexArray = "0123456789abcdef".toCharArray();
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * XORs each character of the input with the AES key's characters in turn, repeating the key as
	 * needed, then Base64-encodes the UTF-8 bytes with no line breaks; returns null on any
	 * failure.
	 */
	public static String encryptUsingXOR(String key) {
		String result = null;
		try {
	        
			String AESKey = SecureConstants.getAESKey();
			char[] charArray = AESKey.toCharArray();
	        StringBuilder output = new StringBuilder();
	         
	        for (int i = 0; i < key.length(); i++) {
	           output.append( (char) (key.charAt(i) ^ charArray[i % charArray.length]));
	        }
	         
	        result = Base64.encodeToString(output.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch(Exception e) {
			Log.e(e);
		}
		
		return result;
	}
	
	/**
	 * Reverses encryptUsingXOR by Base64-decoding, reading the bytes as UTF-8 and XORing again
	 * with the same repeating key, since XOR applied twice restores the original.
	 */
	public static String decryptUsingXOR(String encodedKey) {
		String result = null;
		try {
			byte[] decodedKey = Base64.decode(encodedKey, Base64.NO_WRAP);
			String decodedString = new String(decodedKey, "UTF-8");

			String AESKey = SecureConstants.getAESKey();
	        char[] charArray = AESKey.toCharArray();
	        StringBuilder output = new StringBuilder();
	 
	        for (int i = 0; i < decodedString.length(); i++) {
	        	output.append( (char) (decodedString.charAt(i) ^ charArray[i % charArray.length]));
	        }
	        
	        result = output.toString();
	        
		} catch(Exception e) {
			Log.e(e);
		}
		
		return result;
	}
	
	/**
	 * Derives the key from the AES password and salt on every call, then returns the string form
	 * of the ciphertext-with-IV-and-MAC object, which decryptUsingAES parses back; null on
	 * failure.
	 */
	public static String encryptUsingAES(String textToEncrypt) {
		String result = null;
		String password = SecureConstants.getAESKey();
		String salt = SecureConstants.getAESSalt();
		
		try {
			AESCrypt.SecretKeys key = AESCrypt.generateKeyFromPassword(password, salt);
			AESCrypt.CipherTextIvMac cipherText = AESCrypt.encrypt(textToEncrypt, key);
			Log.e("After encryption: " + cipherText.toString());
			result = cipherText.toString();
		} catch(Exception e) {
			Log.e(e);
		}
		
		return result;
	}
	
	/**
	 * Expects the string produced by encryptUsingAES; a malformed string or a failed decryption is
	 * logged and yields null.
	 */
	public static String decryptUsingAES(String textToDecrypt) {
		String result = null;
		String password = SecureConstants.getAESKey();
		String salt = SecureConstants.getAESSalt();
		
		try {
			Log.e("Before decryption: " + textToDecrypt);
			AESCrypt.SecretKeys key = AESCrypt.generateKeyFromPassword(password, salt);
			AESCrypt.CipherTextIvMac cipherText = new AESCrypt.CipherTextIvMac(textToDecrypt);
			result = AESCrypt.decryptString(cipherText, key);
		} catch(Exception e) {
			Log.e("decryption exception");
			Log.e(e);
		}
		
		return result;
	}

}
