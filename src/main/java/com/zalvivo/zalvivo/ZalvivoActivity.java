package com.zalvivo.zalvivo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draletix.ContentPackDownloadManager;
import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyPhotoHandler;
import com.draletix.SmartToyStartupManager;
import com.draletix.SmartToyUserPreferences;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.SmartToyControllers.ZalvivoController;
import com.zalvivo.common.Macros;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.UnlockItemAnimationController;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.managers.ZalvivoCustomizationManager;
import com.zalvivo.managers.ZalvivoInAppManager;
import com.zalvivo.managers.ZalvivoLessonManager;
import com.zalvivo.managers.ZalvivoLocalizedStringsManager;
import com.zalvivo.managers.ZalvivoOrientationManager;
import com.zalvivo.managers.ZalvivoStatsManager;
import com.zalvivo.notifications.ZalvivoNotificationManager;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragmentDetail;
import com.zalvivo.utils.LoadableLayer;
import com.zalvivo.utils.LoadableLayerListener;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGSize;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's only activity: starts the toy engine, shows the cocos2d face under content_view, where
 * every screen is shown, and serves as the engine's platform delegate.
 */
public class ZalvivoActivity extends FragmentActivity implements SmartToyApplication.SmartToyApplicationDelegate {

	private static final int REQUEST_CARD_SCAN = 1001;

	private static volatile ZalvivoActivity instance;

	/** Set once the sprite sheets are in the frame cache and the face scene runs. */
	public static volatile boolean _imageAssetsLoaded = false;

	public Typeface helveticaNeueLTStd;
	public Typeface antiqueOliveCompact;
	public Typeface gotham_medium;
	public Typeface helveticaNeueMedium;

	private ZalvivoMainScreenFragment _mainFragment;
	private V4PlushPurchaseFragmentDetail _cardScanCaller;
	private TextView _packNameLabel;
	private long _pausedAtMillis;

	public static ZalvivoActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		SmartToyApplication.getInstance().initialize(this, SmartToyApplication.SMART_TOY_APP_ZALVIVO);
		// Written by the language list just before it restarts the app.
		String language = SmartToyUserPreferences.getString("SELCTED_LANGUAGE", "");
		if (!TextUtils.isEmpty(language))
			SmartToy.setLanguage(language);
		SmartToy.setControllerType(ZalvivoController.class.getName());
		SmartToyFileManager.init("Zalvivo");
		// The account first: postInit loads the packs metadata stored under the user's id.
		SmartToyAccounts.init();
		SmartToyFileManager.postInit();
		SmartToy.init();
		ZalvivoUtil.init(this);
		ZalvivoLocalizedStringsManager.initStringKeysMap();
		ZalvivoLocalizedStringsManager.loadSavedLocalizations();
		// The server's latest strings for the language replace the saved ones once they arrive.
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			public void run() {
				ZalvivoLocalizedStringsManager.downloadLocalizations();
			}
		});
		ZalvivoLessonManager.loadLessons();
		ZalvivoOrientationManager.setup();
		ZalvivoInAppManager.setup(this);

		helveticaNeueLTStd = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd.ttf");
		antiqueOliveCompact = Typeface.createFromAsset(getAssets(), "fonts/Antique Olive Compact.ttf");
		gotham_medium = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.ttf");
		helveticaNeueMedium = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueMedium.ttf");

		// Art tier and scale from the screen, against the 320x480 logical scene.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Macros.isHD = metrics.widthPixels >= 640;
		Macros.isLD = metrics.widthPixels < 320;
		Macros.m_szScale = CGSize.make(metrics.widthPixels / Macros.m_szLogical.width, metrics.heightPixels / Macros.m_szLogical.height);

		setContentView(R.layout.activity_main);
		CCGLSurfaceView glView = new CCGLSurfaceView(this);
		((ViewGroup) findViewById(R.id.cocos_view_container)).addView(glView);
		CCDirector.sharedDirector().attachInView(glView);

		String suffix = Macros.isHD ? "-hd.plist" : Macros.isLD ? "-ld.plist" : ".plist";
		ArrayList<String> sheets = new ArrayList<String>();
		for (String name : Arrays.asList("Environment", "Zalvivo", "ControlUI", "Curtains"))
			sheets.add(name + suffix);
		LoadableLayer loader = LoadableLayer.sharedInstance();
		loader.startLoadingWithNotificationDelegate(new LoadableLayerListener() {
			@Override
			public void onLoadComplete() {
				// The face reads the active profile's customisations and colour when it is built.
				updateForNewProfile();
				CCDirector.sharedDirector().runWithScene(Zalvivo.faceScene());
				_imageAssetsLoaded = true;
			}

			@Override
			public void onAssetLoaded() {
			}
		});
		loader.loadSpriteSheetAsync(sheets);

		// The first run, and the first start in a language whose folder lacks it, installs the
		// bundled default content (the handles the toy itself loads, its words, its sleep sound)
		// before its content download; the sign-up screens show the download's progress.
		if (SmartToyStartupManager.isPacksDownloadFirstRun()
				|| !SmartToyFileManager.fileExist(SmartToyFileManager.databasePathForPack(SmartToyFileManager.getDefaultPacks().get(0).getPackID())))
			SmartToyFileManager.extractBundledPacks(this);
		SmartToyApplication.getInstance().startStartupDownloading();
		V4ZalvivoScreensManger.sharedInstance().showSplash();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SmartToyApplication.getInstance().onResume();
		SmartToy.resumeToy();
		CCDirector.sharedDirector().onResume();
		ZalvivoOrientationManager.onResume();
		ZalvivoInAppManager.onResume();
	}

	@Override
	protected void onPause() {
		_pausedAtMillis = System.currentTimeMillis();
		SmartToyApplication.getInstance().onPause();
		CCDirector.sharedDirector().onPause();
		ZalvivoOrientationManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		SmartToyApplication.getInstance().onDestroy();
		CCDirector.sharedDirector().end();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CARD_SCAN) {
			if (_cardScanCaller != null && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
				_cardScanCaller.cardDotIOResult((CreditCard) data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT));
			_cardScanCaller = null;
		} else {
			ZalvivoInAppManager.isRequestCodeOfPendingTransaction(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ---- screens ----

	/** The main screen, or null before it was first shown. */
	public Fragment getMainFragment() {
		return _mainFragment;
	}

	/** Replaces whatever content_view shows with the main screen. May be called from any thread. */
	public void showMainPage() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (_mainFragment == null)
					_mainFragment = new ZalvivoMainScreenFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.content_view, _mainFragment, "main").commitAllowingStateLoss();
			}
		});
	}

	/** Relaunches the activity after delayMillis in a new process, so start-up settings are read again. */
	public void restartApplication(int delayMillis) {
		PendingIntent restart = PendingIntent.getActivity(this, 0, new Intent(this, ZalvivoActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, restart);
		finish();
		Process.killProcess(Process.myPid());
	}

	public void cardDotIOScan(V4PlushPurchaseFragmentDetail caller) {
		_cardScanCaller = caller;
		startActivityForResult(new Intent(this, CardIOActivity.class), REQUEST_CARD_SCAN);
	}

	/** Fades the pack's name in over the screen and out again. */
	public void showAndAnimatePackName(Pack pack) {
		removePurchasePackAnimation();
		_packNameLabel = new TextView(this);
		_packNameLabel.setText(pack.getName());
		_packNameLabel.setTypeface(antiqueOliveCompact);
		_packNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		_packNameLabel.setTextColor(getResources().getColor(R.color.v4_blue_2));
		_packNameLabel.setGravity(Gravity.CENTER);
		addContentView(_packNameLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		AnimationSet fade = new AnimationSet(false);
		Animation in = new AlphaAnimation(0f, 1f);
		in.setDuration(500);
		Animation out = new AlphaAnimation(1f, 0f);
		out.setStartOffset(2500);
		out.setDuration(500);
		fade.addAnimation(in);
		fade.addAnimation(out);
		fade.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				removePurchasePackAnimation();
			}
		});
		_packNameLabel.startAnimation(fade);
	}

	/** Removes the pack name shown by showAndAnimatePackName, if it is still there. */
	public void removePurchasePackAnimation() {
		if (_packNameLabel != null) {
			final TextView label = _packNameLabel;
			_packNameLabel = null;
			label.setAnimation(null);
			((ViewGroup) label.getParent()).removeView(label);
		}
	}

	// ---- input ----

	/** Blocks or allows touches on the whole window; always posted, so calls apply in call order. */
	public static void setUserInteractioinEnabled(final boolean enabled) {
		final ZalvivoActivity activity = instance;
		SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
			public void run() {
				if (enabled)
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				else
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
	}

	public static void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(instance.getWindow().getDecorView().getWindowToken(), 0);
	}

	// ---- camera auto-zoom ----

	public void enableCameraForAutoZoomIfNeeded(SurfaceView surfaceView) {
		if (SmartToy.getDeviceSupportsCamera())
			SmartToyPhotoHandler.sharedSmartToyPhotoHandler().init(this, surfaceView);
	}

	public void shouldResumeCameraForAutoZoom(boolean resume) {
		if (resume)
			SmartToyPhotoHandler.sharedSmartToyPhotoHandler().resumeCamera();
		else
			SmartToyPhotoHandler.sharedSmartToyPhotoHandler().pauseCamera();
	}

	// ---- SmartToyApplicationDelegate ----

	@Override
	public String getContentProviderAuthority() {
		return "com.zalvivo.zalvivo.provider";
	}

	@Override
	public boolean isHD() {
		return Macros.isHD;
	}

	@Override
	public String getCharacterId() {
		return SmartToy.getCharacterID();
	}

	@Override
	public String getProductId() {
		return SmartToy.getProductId();
	}

	/** Loads the active profile's customisations and stats. */
	@Override
	public void updateForNewProfile() {
		ZalvivoCustomizationManager.setup();
		ZalvivoStatsManager.setup();
	}

	@Override
	public void reloadSmartToyAppearance() {
		if (Zalvivo.isSharedFacePresent())
			Zalvivo.sharedFace().reloadZalvivoAppearance();
	}

	@Override
	public void setSmarttoyFaceBrightness(float value, boolean animated) {
		if (Zalvivo.isSharedFacePresent())
			Zalvivo.sharedFace().setBrightness(value, animated);
	}

	/** Applies a screen brightness (0..1) to this window. */
	@Override
	public void refreshBrightness(final float value) {
		runOnUiThread(new Runnable() {
			public void run() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = value;
				getWindow().setAttributes(params);
			}
		});
	}

	@Override
	public void setAnimationInterval(float seconds) {
		CCDirector.sharedDirector().setAnimationInterval(seconds);
	}

	@Override
	public void unlockItem(String keyName) {
		ZalvivoCustomizationManager.setItemAsPurchased(keyName);
		ZalvivoCustomizationManager.setItemUnlockBadge(keyName, true);
		UnlockItemAnimationController.sharedUnlockItemAnimationController().startUnlockAnimationWithItemId(keyName);
	}

	@Override
	public boolean isItemUnlocked(String keyName) {
		return ZalvivoCustomizationManager.isItemPurchased(keyName);
	}

	@Override
	public void activateItem(String itemName) {
		ZalvivoCustomizationManager.setItemActive(itemName);
	}

	@Override
	public void deactivateItem(String itemName) {
		ZalvivoCustomizationManager.setItemDeactive(itemName);
	}

	/** The selected item per category as JSON, e.g. {"hairCategory":"c2"}. */
	@Override
	public String getActiveCustomizations() {
		return String.valueOf(ZalvivoCustomizationManager.selectedCustomizations());
	}

	@Override
	public void updateItemsIfNeeded(JSONArray referenceJsonArray) {
		try {
			ZalvivoCustomizationManager.updateItemsIfNeeded(referenceJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateLessonsFromActivatedPacks(HashMap<String, ArrayList<Pack>> activatedPacksSortedByLanguageHashMap) {
		ZalvivoLessonManager.updateLessonsFromActivatedPacks(activatedPacksSortedByLanguageHashMap);
	}

	@Override
	public void scheduleNotificationAfterTime(String message, int afterSeconds) {
		ZalvivoNotificationManager.scheduleNotificationAfterTime(message, afterSeconds);
	}

	/** Seconds since the app last went to the background in this process, 0 if it has not. */
	@Override
	public long timeSpentInBackground() {
		return _pausedAtMillis == 0 ? 0 : (System.currentTimeMillis() - _pausedAtMillis) / 1000;
	}

	@Override
	public void showMessage(int msgType, String title, String msg) {
		// Callers without a text have already told the user why (the server's reason or the connection alert).
		if (msg != null)
			ZalvivoUtil.showToast(msg, Toast.LENGTH_LONG);
	}

	@Override
	public void showAlert(int alertType, String title, String msg) {
		ZalvivoUtil.showAlert(title != null ? title : ZalvivoUtil.getLocalizedString(R.string.ZALVIVO), msg, null,
				ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
	}

	@Override
	public boolean showConnectionProblemOKAlert() {
		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.connection_problem), ZalvivoUtil.getLocalizedString(R.string.connection_problem_msg),
				null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
		return true;
	}

	@Override
	public boolean showConnectionProblemAlert() {
		return showConnectionProblemOKAlert();
	}

	@Override
	public boolean showConnectionProblemRetryAlert() {
		return showConnectionProblemOKAlert();
	}

	@Override
	public boolean showLowDiskSpaceAlert() {
		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.warning), ZalvivoUtil.getLocalizedString(R.string.low_disk_space_msg),
				new SmartToy.DialogClickListener() {
					public void onDialogYesClick() {
						ContentPackDownloadManager.lowDiskSpaceYesTapped();
					}

					public void onDialogNoClick() {
					}
				}, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
		return true;
	}

	@Override
	public void showUpdateAppAlert() {
		// Called after every version check; only a newer or required version is news.
		if (SmartToyFileManager.updateRequired() || SmartToyFileManager.updateAvailable())
			ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ZALVIVO), ZalvivoUtil.getLocalizedString(R.string.update_app_msg),
				null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
	}

	// The sign-up download screen shows the start-up download from the kStartupDownLoad*
	// notifications, so these have nothing more to show.
	@Override
	public void startupDownloadingComplete() {
	}

	@Override
	public void showProgressbar(int percent, int total) {
	}

	@Override
	public void updateProgressbarWithProcess(int percent, int total) {
	}

	@Override
	public void dismissProgressbar() {
	}

	@Override
	public void updateDownloadingLabelLookingForWifi() {
	}

	@Override
	public void updateDownloadingLabelUpdatingToy() {
	}

	@Override
	public void updateTimeRemaining(double sec) {
	}

	// No analytics service, no bundled engine music, and only the embedded toy sleeps its device.
	@Override
	public void registerUserWithAnalytics() {
	}

	@Override
	public void playSoundEnginSound() {
	}

	@Override
	public void stopSoundEnginSound() {
	}

	@Override
	public void putDeviceToSleep() {
	}
}
