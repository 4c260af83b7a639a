/*
 * Static helpers for a cocos2d-based Android app. They cover sprite geometry and tinting, bitmap
 * decoding with power-of-two downsampling, and conversion between org.json values and Java Maps
 * and Lists. They also handle localized string and language lookups, dialogs and toasts posted to
 * the main thread, and device or package queries. init must run before versionCode, because that
 * method reads the stored mContext. The first language method called fills
 * _supportedLanguageNames, which must stay index-aligned with _supportedLanguageCodes.
 */
package com.zalvivo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.draletix.SmartToy;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.managers.ZalvivoLocalizedStringsManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvivoUtil {

	public static final float kWakeUpTime = 4f;
	/**
	 * Evaluates to 3600; kDaySeconds below evaluates to 86400.
	 */
	public static final float kSleepTime = 60*60.0f;
	public static final float kSleepThreshold = 0.07f;
	public static final int kInternalBuild = 1;
	public static final long kDaySeconds = 24*60*60;
	public static final float kTimePerHappiness = 500;
	public static final float kTimePerEnergy = 120;
	public static final int VERSION_CODES_JELLY_BEAN = 17;
	public static final float kCameraDelay = 2.0f;
	public static final int kFallSpeedAccel = 2000;
	public static final String kNOTIFICATIONS_ON = "NotificationsOn";
	public static final String kTempDirectoryName = "temp";
	
	/**
	 * Filled lazily by whichever of the three language methods runs first, using the localized
	 * strings current at that moment; nothing in this class resets it afterward.
	 */
	private static String[] _supportedLanguageNames = null;
	/**
	 * Index i must name the same language as index i of _supportedLanguageNames, since both lookup
	 * methods translate by shared position.
	 */
	private static String[] _supportedLanguageCodes = {"en", "ja", "es", "de", "fr", "it"};
	
	/**
	 * Assigned only by init; versionCode dereferences it, so init has to be called first.
	 */
	private static Context mContext = null;
	
	public static void init(Context context)
	{
		mContext = context;
	}
	
	public static boolean isWideFormatDevice() {
		return true;
	}

	public static String convertToiPadOniPad(String filePath) {
		return filePath;		
	}
	
	/**
	 * Treats the sprite position as its centre and ignores scale. For example, a 40x20 sprite at
	 * (100,50) gives a rect with origin (80,40) and size 40x20.
	 */
	public static CGRect positionRect(CCSprite sprite) {
		
		CGSize contentSize = sprite.getContentSize();
		CGPoint contentPosition = sprite.getPosition();
		
		float xOffset = contentPosition.x-contentSize.width/2;
		float yOffset = contentPosition.y-contentSize.height/2;
		
		CGRect positionRect = CGRect.make(xOffset,yOffset,contentSize.width,contentSize.height);
		return positionRect;
	}

	/**
	 * Depth-first walk that colours the sprite and then each child before recursing, so every
	 * child gets setColor twice. The cast requires every descendant to be a CCSprite.
	 */
	public static void recursiveTint(CCSprite sprite,ccColor3B color) {
		CCSprite node = null;
		sprite.setColor(color);
		List<CCNode> children = sprite.getChildren();
		for (int i=0; i<children.size(); i++) {
			node = (CCSprite) children.get(i);
			node.setColor(color);
			recursiveTint(node,color);
		}
	}	
	
	public static boolean validateEmail(String email)
	{
		// Requires the whole string to match the platform EMAIL_ADDRESS pattern, so leading or
		// trailing spaces fail.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * Returns immediately; the dialog is built and shown later on the main thread. The activity is
	 * taken from the cocos2d director when the runnable executes, not at call time.
	 */
	public static void showAlert(final String title, final String msg, final SmartToy.DialogClickListener listener, final String okbutton, final String otherbutton)
	{
		final Runnable r = new Runnable()
		{
			public void run()
			{
				Activity activity = CCDirector.sharedDirector().getActivity();
				
				AlertDialog dlg = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(okbutton, new DialogInterface.OnClickListener() {
				 
				 	@Override
				 	public void onClick(DialogInterface dialog, int whichButton) {
				 		// The listener is optional; the dialog is dismissed whether or not a
				 		// listener is present.
				 		if (listener != null)
				 			listener.onDialogYesClick();
				 		dialog.dismiss();
				 	}
				 })
				 .setNegativeButton(otherbutton, new DialogInterface.OnClickListener() {
		 			 
					 	@Override
					 	public void onClick(DialogInterface dialog, int which) {
				 			if (listener != null)
				 				listener.onDialogNoClick();
				 	       dialog.dismiss();
				 		} }).create();
				 
				dlg.show();
			}
		};
		SmartToyApplication.getInstance().runOnMainThread(r);
	}
	
	public static void showToast(final String message, final int duration)
	{
		// Uses the application context, so a toast can be shown without a current activity.
		SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SmartToyApplication.getInstance().getApplicationContext(), message, duration).show();
			}
		});
	}
	
	/**
	 * Gets the extension of a file name, like "png" or "jpg".
	 *
	 * @param uri
	 * @return Extension without the dot("."); "" if there is no extension.
	 */
	public static String getExtension(String uri) {
	    String ext;
	    // Takes the text after the last dot: "a.b.png" gives "png" and "file." gives "".
	    if (uri.lastIndexOf(".") == -1) {
	        ext = "";
	    }
	    else {
	    	int index = uri.lastIndexOf(".");
	    	ext = uri.substring(index+1,uri.length());
	    }

	    return ext;
	}
	
	/**
	 * Returns 0 when the package lookup fails. It relies on init having set mContext.
	 */
	public static int versionCode() {
		int version = 0;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version; 
	}

	public static Bitmap decodeImageFile(String pathName,boolean forIpodThumb) {
		Bitmap bitmap = null;
		try {
			/* Decode the path into a file. */
			File f = new File(pathName);
			// The thumbnail branch opens the file twice. A bounds-only pass reads the dimensions
			// without allocating pixels, and a second stream then decodes at the chosen sample
			// size.
			if (forIpodThumb) {
				/* Decode image size */
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				FileInputStream in = new FileInputStream(f);
				BitmapFactory.decodeStream(in, null, o);
				in.close();
		
				/* Find the correct scale value. It should be the power of 2. */
				final int REQUIRED_SIZE=100;
				int width_tmp=o.outWidth, height_tmp=o.outHeight;
				int scale=1;
				// Halves while both halves stay at least 100. A 1000x800 image goes to 500x400
				// (scale 2), then 250x200 (scale 4), then 125x100 (scale 8), then stops because 62
				// is under 100; the decoded result is about 125x100.
				while(true){
					if(width_tmp/2<REQUIRED_SIZE
					   || height_tmp/2<REQUIRED_SIZE) break;
					width_tmp/=2;
					height_tmp/=2;
					scale*=2;
				}
		
				/* Decode with inSampleSize */
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize=scale;
				in = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(in, null, o2);
				in.close();
			}
			else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Declares the source density as 320 for the decoder; nothing else is downsampled
				// in this branch.
				options.inDensity = 320;
				FileInputStream in = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			}
    	} catch (IOException e) {
    	}
		return bitmap;
	}
	
	/**
	 * Same two-pass scheme as the thumbnail branch, with the threshold supplied by the caller. For
	 * example, 400x300 with referenceSize 100 gives scale 2 (200x150), because the next halving
	 * would drop the height to 75. Any exception yields null.
	 */
	public static Bitmap decodeImageData(byte[] data,int referenceSize)
	{
		Bitmap bitmap = null;
		try
		{
			int REQUIRED_SIZE = referenceSize;
			/* Decode image size */
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
	
			/* Find the correct scale value. It should be the power of 2. */
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
				if(width_tmp/2<REQUIRED_SIZE
				   || height_tmp/2<REQUIRED_SIZE) break;
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}
	
			/* Decode with inSampleSize */
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
    	} catch (Exception e) {
    	}
		return bitmap;
	}
	
	/**
	 * INVISIBLE hides the view but keeps its layout space, unlike GONE.
	 */
	public static int visibilityForHiddenFlag(boolean hidden) {
		if (hidden) {
			return View.INVISIBLE;
		}
		else
			return View.VISIBLE;
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so CRLF input comes out as LF and the
	 * last line always ends with a newline. The reader uses the platform default charset, and the
	 * caller keeps ownership of the stream.
	 */
	public static String convertStreamToString(InputStream is) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
			sb.append(line).append("\n");
		
		return sb.toString();
	}

	/**
	 * Map values are converted recursively with keys taken from toString. Iterable elements are
	 * put into the JSONArray as they are, without recursion. Any other object is returned
	 * unchanged.
	 */
	public static Object toJSON(Object object) throws JSONException {
	    if (object instanceof Map) {
	        JSONObject json = new JSONObject();
	        Map map = (Map) object;
	        for (Object key : map.keySet()) {
	            json.put(key.toString(), toJSON(map.get(key)));
	        }
	        return json;
	    } else if (object instanceof Iterable) {
	        JSONArray json = new JSONArray();
	        for (Object value : ((Iterable)object)) {
	            json.put(value);
	        }
	        return json;
	    } else {
	        return object;
	    }
	}
	
	public static boolean isEmptyObject(JSONObject jobject) {
		// names() is null when the object has no keys, so true means {}.
		return jobject.names() == null;
	}
	
	public static Map<String, Object> getMap(JSONObject jObj,String key) throws JSONException
	{
		// getJSONObject throws JSONException if the key is absent or its value is not an object.
		return toMap(jObj.getJSONObject(key));
	}
	
	/**
	 * Works with fromJson and toList to turn nested objects into HashMaps and arrays into
	 * ArrayLists, at any depth. The HashMap does not keep the JSON key order.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
	    Map<String, Object> map = new HashMap<String, Object>();
	
	    Iterator<String> keysItr = object.keys();
	    while(keysItr.hasNext()) {
	        String key = keysItr.next();
	        Object value = object.get(key);
	
	        map.put(key, fromJson(value));
	    }
	    return map;
	}
	
	private static Object fromJson(Object json) throws JSONException {
	    // JSONObject.NULL is a sentinel compared by identity and is converted to Java null.
	    if (json == JSONObject.NULL) {
	        return null;
	    } else if (json instanceof JSONObject) {
	        return toMap((JSONObject) json);
	    } else if (json instanceof JSONArray) {
	        return toList((JSONArray) json);
	    } else {
	        return json;
	    }
	}
	
	/**
	 * Raw List whose elements may be Maps, Lists, nulls or plain JSON values, all converted by
	 * fromJson.
	 */
	public static List toList(JSONArray array) throws JSONException {
	    List list = new ArrayList();
	    for (int i = 0; i < array.length(); i++) {
	        list.add(fromJson(array.get(i)));
	    }
	    return list;
	}


	/**
	 * Any exception from the frame lookup yields an empty CCSprite instead of null, after printing
	 * the stack trace.
	 */
	public static CCSprite spriteWithFrameName(String spriteFrameName) {
		
		CCSprite ret = null;
		
		try
		{
			ret = CCSprite.sprite(spriteFrameName,true);
		}
		catch (Exception e)
		{
			ret = new CCSprite();
			e.printStackTrace();
			
		}
		return ret;
	}

	/**
	 * Reads only the first line of /proc/meminfo, whose second whitespace-separated token is a
	 * kilobyte count. For example, "MemTotal: 2048000 kB" gives 2048000*1024 bytes. Returns -1 on
	 * IOException. Each token is logged with the whole line as the tag.
	 */
	public static long getTotalMemory() {
		long total = 0;
		try {
			FileReader localFileReader = new FileReader("/proc/meminfo");
			BufferedReader meminfoReader = new BufferedReader(localFileReader, 8192);
			
			String line = meminfoReader.readLine();
			String[] values = line.split("\\s+");
			
			for (String value : values) {
				Log.i(line, value + "\t");
			}
			
			// Multiplying by 1024L widens to long before the product is formed.
			total = Integer.valueOf(values[1]).intValue() * 1024L;
			meminfoReader.close();
		} catch (IOException e) {	
			total = -1;
		}
		
		return total;
	}

	public static Drawable getDrawableForColorIndex(int color) {
		Drawable returnDrawable = null;
		// Indices 0 to 4 select fixed colour drawables; any other value, including negatives,
		// falls to the default. All cases read resources through the ZalvivoActivity instance.
		switch (color) {
		case 0:
			returnDrawable = ZalvivoActivity.getInstance().getResources().getDrawable(R.drawable.color_orange);
			break;
		case 1:
			returnDrawable = ZalvivoActivity.getInstance().getResources().getDrawable(R.drawable.color_pink);
			break;
		case 2:
			returnDrawable = ZalvivoActivity.getInstance().getResources().getDrawable(R.drawable.color_green);
			break;
		case 3:
			returnDrawable = ZalvivoActivity.getInstance().getResources().getDrawable(R.drawable.color_blue);
			break;
		case 4:
			returnDrawable = ZalvivoActivity.getInstance().getResources().getDrawable(R.drawable.color_purple);
			break;
		default:
			returnDrawable = ZalvivoActivity.getInstance().getResources().getDrawable(R.drawable.color_new);
		}
		return returnDrawable;
	}
	
	/**
	 * With the threshold at 30, returns true for 0 to 30 and 330 to 360 inclusive; for example,
	 * 345 is true and 45 is false.
	 */
	public static boolean isPortrait(int orientation) {
	
		if (	(			orientation
					>=		360 - ORIENTATION_CHANGE_THRESHOLD
				   &&
						orientation
					<=		360
				)
				||
				(
					orientation
					>=	0
					&&
					orientation
					<=	ORIENTATION_CHANGE_THRESHOLD
				)
			)
			return true;
		
		else
			return false;
	}

	/**
	 * With the threshold at 30, returns true for 150 to 210 inclusive.
	 */
	public static boolean isReversePortrait(int orientation) {
		if (	(			orientation
						>=		180 - ORIENTATION_CHANGE_THRESHOLD
					   &&
							orientation
						<=		ORIENTATION_CHANGE_THRESHOLD + 180
					)
			)
				return true;
			else
				return false;
	}
	
	/**
	 * Shared by both orientation checks and not final, so changing it widens or narrows both
	 * windows together.
	 */
	static int ORIENTATION_CHANGE_THRESHOLD = 30;
	
	/**
	 * Only 0 to 9 have word strings. Any other number, such as 10 or -1, keeps the "zero" string
	 * set before the switch.
	 */
	public static String stringForNumber (int number)
	{
		String returnString = getLocalizedString(R.string.zero);
		switch(number)
		{
		case 0:
			returnString = getLocalizedString(R.string.zero);
			break;
		case 1:
			returnString = getLocalizedString(R.string.one);
			break;
		case 2:
			returnString = getLocalizedString(R.string.two);
			break;
		case 3:
			returnString = getLocalizedString(R.string.three);
			break;
		case 4:
			returnString = getLocalizedString(R.string.four);
			break;
		case 5:
			returnString = getLocalizedString(R.string.five);
			break;
		case 6:
			returnString = getLocalizedString(R.string.six);
			break;
		case 7:
			returnString = getLocalizedString(R.string.seven);
			break;
		case 8:
			returnString = getLocalizedString(R.string.eight);
			break;
		case 9:
			returnString = getLocalizedString(R.string.nine);
			break;
		}
		return returnString;
	}
	
	/**
	 * A non-empty server-provided string wins; a null or empty one falls back to the bundled
	 * resource string for the same id.
	 */
	public static String getLocalizedString(int resID) {
		String returnString = "";
		returnString = ZalvivoLocalizedStringsManager.getServerLocalizedString(resID);
		if (TextUtils.isEmpty(returnString))
			returnString = SmartToyApplication.getInstance().getString(resID);
		return returnString;
	}
	
	/**
	 * Returns the shared cached array itself, so a caller writing into it changes what the two
	 * lookup methods see.
	 */
	public static String[] getListofSupportedLanguages() {
		if (_supportedLanguageNames == null) {
			_supportedLanguageNames = new String[] {
					getLocalizedString(R.string.english_lng),
					getLocalizedString(R.string.japanese_lng),
					getLocalizedString(R.string.spanish_lng),
					getLocalizedString(R.string.german_lng),
					getLocalizedString(R.string.french_lng),
					getLocalizedString(R.string.italian_lng)
					};
		}
		return _supportedLanguageNames;
	}
	
	/**
	 * Case-insensitive match on the code. Returns null for a null, empty or unsupported code, such
	 * as "pt".
	 */
	public static String getLanguageNameFromCode (final String languageCode) {
		if (_supportedLanguageNames == null) {
			_supportedLanguageNames = new String[] {
					getLocalizedString(R.string.english_lng),
					getLocalizedString(R.string.japanese_lng),
					getLocalizedString(R.string.spanish_lng),
					getLocalizedString(R.string.german_lng),
					getLocalizedString(R.string.french_lng),
					getLocalizedString(R.string.italian_lng)
					};
		}
		if (languageCode != null && !languageCode.equals("")) {
			for (int i=0; i<_supportedLanguageCodes.length; i++) {
				String langCode = _supportedLanguageCodes[i];
				if (langCode.equalsIgnoreCase(languageCode)) {				
					return _supportedLanguageNames[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Compares against the localized names cached on the first call, so the input must match that
	 * language's spelling, ignoring case. Returns null when nothing matches.
	 */
	public static String getLanguageCodeForLanguageName (final String language) {
		if (_supportedLanguageNames == null) {
			_supportedLanguageNames = new String[] {
					getLocalizedString(R.string.english_lng),
					getLocalizedString(R.string.japanese_lng),
					getLocalizedString(R.string.spanish_lng),
					getLocalizedString(R.string.german_lng),
					getLocalizedString(R.string.french_lng),
					getLocalizedString(R.string.italian_lng)
					};
		}
		if (language != null && !language.equals("")) {
			for (int i=0; i<_supportedLanguageNames.length; i++) {
				String lang = _supportedLanguageNames[i];
				if (lang.equalsIgnoreCase(language)) {
					return _supportedLanguageCodes[i];
				}
			}
		}
		return null;
	}

	/**
	 * Any exception, including a null metaData bundle when the app declares none, is printed and
	 * yields null.
	 */
	public static Object getMetaData(String infoTag, Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = null;
		Object result = null;
		try {
			info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			result = info.metaData.get(infoTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Boolean.parseBoolean accepts "true" in any letter case. Any other value, an empty value or
	 * an absent tag gives false.
	 */
	public static boolean isKindleBuild(Context context) {
		boolean isKindle = false;
		try {
			Object amazon = getMetaData("IS_KINDLE", context);
			if (amazon != null && !amazon.toString().equals(""))
				isKindle = Boolean.parseBoolean(amazon.toString());
			else
				isKindle = false;
		} catch (Exception e) {
			
		}
		return isKindle;
	}
	
	public static boolean isNookBuild(Context context) {
		return false;
	}
	
	
	/**
	 * Only the length is checked, so any six characters pass. Empty and wrong-length input show
	 * the same long toast and return false.
	 */
	public static boolean validateCodeEntered(String code) {
	
		boolean success = true;
		String error = null;
		
		if (TextUtils.isEmpty(code)) {
			success = false;
			error = getLocalizedString(R.string.digits_length_msg);
		}
		else if (code.length() != 6){
			success = false;
			error = getLocalizedString(R.string.digits_length_msg);
		}
		
		if (!success) {
			showToast(error, Toast.LENGTH_LONG);
		}
		
		
		return success;
	}
}
