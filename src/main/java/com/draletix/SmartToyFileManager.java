/*
 * Manages where a toy app keeps its content on the device and keeps that content current. It
 * builds per-language, per-toy storage paths and installs the bundled databases, sound effects and
 * speech data. It also tracks installed content-pack versions and per-profile pack metadata in
 * user preferences, and checks the server for app and pack updates. Static caches (_contentPacks,
 * _allPacks, _defaultPacks) and the version and update flags are shared by every method, so init
 * must run before anything builds a path from LOCAL_PATH, and postInit or contentPacks must run
 * before helpers that read _contentPacks. Update checks go from checkForUpdateAsync through
 * copyActivityFiles and checkVersion to checkAndUpdateAllPacks, which queues thumbnail and pack
 * downloads on the app executor. Integrity checks compare file hashes with pack snapshots and send
 * bad files to reDownloadFiles, which keeps retrying until a zip download succeeds.
 */
package com.draletix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draletix.android.R;
import com.draletix.android.SmartToyApplication;
import com.draletix.audio.SmartToyAudio;
import com.draletix.http.HttpClient;
import com.draletix.http.HttpResponse;
import com.draletix.http.SmartToyServer;
import com.draletix.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartToyFileManager {
    public static final String USERDEFAULTS_DB_NAME = "userdefaults.sqlite";
    public static final String ACTIVITIES_DB_NAME = "activities.sqlite";
    private static final String kConfigFileName = "config.txt";
    private static final int kBundleContentVersion = 29;
    /**
     * Format key with the language filled in, so the one-time thumbnail wipe in
     * deleteAllThumbnailsIfNeeded happens once per language.
     */
    public static final String kThumbsFirstRunCompleted = "ThumbsFirstRunCompleted-%s";
    private static final String kThumbnailName = "thumbnail.png";

    /**
     * Preference key format with the user ID filled in, so each account stores its own JSON map of
     * profile ID to pack list.
     */
    public static final String PACKS_METADATA_KEY = "PacksMetadata-%s";
    /**
     * Preference key holding the JSON text of _contentPacks, which maps each installed pack ID to
     * its installed version ID.
     */
    public static final String CONTENT_PACKS_KEY = "ContentPacks";
    public static final String DEFAULT_CONTENT_PATH = "embedded_content/content/default";

    /**
     * Upper bound on how many files one zip query URL lists when entries are read by their
     * location key.
     */
    public static final int MAX_FILES_TO_DL = 50;
    /**
     * Re-entry guard for checkVersion; set for the duration of one server version check.
     */
    private static boolean _checkingVersion = false;
    /**
     * Set once the server's minimum API version accepts this build; after that checkVersion skips
     * the version request and only checks packs.
     */
    private static boolean _validVersion = false;
    private static boolean _activityFilesCopied = false;
    private static boolean _activityFilesCopying = false;
    private static boolean _checkingForUpdate = false;
    private static boolean _updateAvailable = false;
    private static boolean _updateRequired = false;
    private static boolean _isUpdating = false;
    /**
     * Mirrors the preference NewAudioContentReadyForPlay so the flag survives restarts; cleared by
     * acknowledgeNewContent.
     */
    private static boolean _newContentAvailableForPlay = false;
    /**
     * Backoff used by scheduleUpdateRetry: it starts at 30, doubles after each scheduling and is
     * capped at 3600, giving waits of 30, 60, 120 and so on up to 3600.
     */
    private static double _delayInSeconds = 30.0;
    /**
     * Installed packs as pack ID to version ID strings; null until loadContentPacks runs, and
     * never null after it.
     */
    private static JSONObject _contentPacks = null;
    /**
     * Pack lists keyed by profile ID; "0" is used when no profile is active and holds the bundled
     * default packs after extractBundledPacks.
     */
    private static HashMap<String,ArrayList<Pack>> _allPacks = null;
    //paths
   public static String LOCAL_PATH;
   /**
    * Expected expansion-file path, set by init; it is not read anywhere else in this class.
    */
   public static String EXPANSION_PATH;
   public static String DATABASE_FOLDER_NAME = "database";
   public static String EFFECT_FOLDER_NAME = "soundeffects";
   public static String ACTIVITYPACK_FOLDER_NAME = "activitypacks";
   public static String IMAGE_FOLDER_NAME = "images";
   public static String FONT_FOLDER_NAME = "fonts";
   public static String ZIP_DOWNLOAD_FOLDER_NAME = "zipDownloads";
   public static String THUMBNAILS_FOLDER_NAME = "thumbnails";
   public static String NOVAURIS_FOLDER_NAME = "novauris";
    /**
     * App-private data directory with a trailing separator; installSensoryData unzips the sensory
     * data here.
     */
    public static String DEVICE_DATA_PATH;
    /**
     * True while a retry from scheduleUpdateRetry is pending; checkForUpdatedContentPacks clears
     * it when it runs, so at most one retry waits at a time.
     */
    static boolean _isUpdateRetryScheduled = false;
    /**
     * Keeps verifyDownloadedPacksDataIntegrity to one pass at a time.
     */
    private static boolean _isDataIntegrityInProgress = false;
    /**
     * Cache for getDefaultPacks, built once from the bundled packs.json.
     */
    static ArrayList<Pack> _defaultPacks = null;

    /**
     * Sets LOCAL_PATH to the external files dir plus language and toy name with a trailing
     * separator, e.g. <externalFiles>/en/<toyName>/, which is why folder names are appended to it
     * without a separator. DEVICE_DATA_PATH and EXPANSION_PATH are set the same way. An exception
     * is only logged, so the method still restores the new-content flag and marks init complete.
     */
    public static void init(String toyName) {

        try {
            LOCAL_PATH = SmartToyApplication.getInstance().getApplicationContext()
                    .getExternalFilesDir(null).getAbsolutePath() + File.separator + SmartToy.getLanguage() + File.separator + toyName + File.separator;
            DEVICE_DATA_PATH = SmartToyApplication.getInstance().getApplicationContext().getApplicationInfo().dataDir + File.separator;
            String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String appName = SmartToyApplication.getInstance().getApplicationContext().getPackageName();

            int versionCode = 2;
            // The expansion name holds the fixed versionCode and the package name twice, e.g.
            // <storage>/Android/obb/<pkg>/main.2.<pkg>.obb.
            EXPANSION_PATH = String.format(Locale.getDefault(), "%s/Android/obb/%s/main.%d.%s.obb", extStorage, appName, versionCode, appName);
            // Must follow the LOCAL_PATH assignment, because installDatabase checks for and unzips
            // into that folder.
            installDatabase();

        } catch (Exception e) {
            Log.e(e);
        }
        _newContentAvailableForPlay = SmartToyUserPreferences.getBoolean("NewAudioContentReadyForPlay", false);
        // From here initComplete reports true, even when an exception was caught above.
        _activityFilesCopied = true;
    }

    /**
     * Call after init: installAssets creates folders under LOCAL_PATH, then the installed-pack map
     * and the current user's per-profile pack metadata are loaded into the static caches.
     */
    public static void postInit(){
        installAssets();
        loadContentPacks();
        loadPacksMetadataForAllProfiles();
    }
    public static boolean initComplete() {
        return _activityFilesCopied;
    }

    public static boolean isNewContentAvailableForPlay() {
        return _newContentAvailableForPlay;
    }

    /**
     * Writes to preferences only when the flag was set, so repeated calls cost nothing.
     */
    public static void acknowledgeNewContent() {
        if (_newContentAvailableForPlay) {
            _newContentAvailableForPlay = false;
            SmartToyUserPreferences.putBoolean("NewAudioContentReadyForPlay", false);
            SmartToyUserPreferences.synchronize();
        }
    }
    public static boolean updateAvailable() {
        return _updateAvailable;
    }
    public static boolean updateRequired() {
        return _updateRequired;
    }
    public static boolean isUpdating() {
        return _isUpdating;
    }

    /**
     * Returns at once for app type 3, and for app type 0 while the first-run pack download is
     * pending. Otherwise it hands the version and pack check, which makes network calls, to the
     * app executor.
     */
    public static void checkForUpdateAsync() {
        if (SmartToyApplication.getInstance().getSmartToyAppType() == 3
                || (SmartToyApplication.getInstance().getSmartToyAppType() == 0
                && SmartToyStartupManager.isPacksDownloadFirstRun())) {
            return;
        }
        SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    copyActivityFiles();
                } catch (Exception e) {
                    // Clears the flag after a failure so that checkForUpdatedContentPacks does not
                    // refuse later checks.
                    _checkingForUpdate = false;
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Lazy accessor; after the first call the same JSONObject is returned and changed in place by
     * extractBundledPacks.
     */
    public static JSONObject contentPacks() {
        if (_contentPacks == null) {
            loadContentPacks();
        }
        return _contentPacks;
    }
    /**
     * Loads only once. A missing or empty preference, or JSON that fails to parse, gives an empty
     * object, so _contentPacks is non-null when this returns.
     */
    public static void loadContentPacks() {
        if (_contentPacks == null) {
            try{
                String data = SmartToyUserPreferences.getString(CONTENT_PACKS_KEY, "");
                if (data == null || data.equals("")) {
                    _contentPacks = new JSONObject();
                } else {
                    _contentPacks = new JSONObject(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (_contentPacks == null) {
                _contentPacks = new JSONObject();
            }
        }
    }
    /**
     * Never returns null. An unloaded cache or unknown profile gives a new empty list, which is
     * not stored in _allPacks.
     */
    public static ArrayList<Pack> packsForProfile(String profileId){
        ArrayList<Pack> activatedPacks = null;
        if(_allPacks != null) {
            activatedPacks = _allPacks.get(profileId);
        }
        if (activatedPacks == null) {
            activatedPacks = new ArrayList<>();
        }

        return activatedPacks;
    }

    /**
     * Builds the default pack list once from the bundled packs.json and marks every pack
     * activated. If reading or parsing fails, the empty list is still cached, so later calls do
     * not try again.
     */
    public static ArrayList<Pack> getDefaultPacks() {
        if (_defaultPacks == null) {
            _defaultPacks = new ArrayList<>();
            String data = null;
            if (data == null || data.equals("")) {
                StringBuilder buf = new StringBuilder();
                try {

                    InputStream jsonStream = SmartToyApplication.getInstance().getApplicationContext().getAssets()
                            .open("embedded_content/content/default/packs.json");
                    BufferedReader in =
                            new BufferedReader(new InputStreamReader(jsonStream));
                    String line;
                    while ((line = in.readLine()) != null)
                        buf.append(line);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data = buf.toString();
            }

            JSONObject json = null;
            if (data != null && !data.equals("")) {
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An empty object or a parse failure leaves _defaultPacks as an empty list.
            if (json != null && json.length() > 0) {
                JSONArray jsonArray = json.optJSONArray("packs");

                for (int j = 0; j < jsonArray.length(); j++) {
                    Pack pack = Pack.packFromJSON(jsonArray.optJSONObject(j));
                    pack.setActivated(true);
                    _defaultPacks.add(pack);
                }
            }
        }
        return _defaultPacks;
    }

    /**
     * Rebuilds _allPacks from the current user's stored JSON only when the cache is null or empty.
     * The JSON maps profile ID to a pack array, and profiles whose array is empty are left out.
     */
    public static void loadPacksMetadataForAllProfiles(){
        if(_allPacks == null || _allPacks.size() == 0) {

            _allPacks = new HashMap<>();
            String data = SmartToyUserPreferences.getString(String.format(PACKS_METADATA_KEY, SmartToyAccounts.getUserID()), null);
            JSONObject json = null;
            if (data != null && !data.equals("")) {
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (json != null && json.length() > 0) {

                JSONArray names = json.names();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i);
                    JSONArray jsonPacks = json.optJSONArray(name);
                    ArrayList<Pack> packs = new ArrayList<>();
                    for (int j = 0; j < jsonPacks.length(); j++) {
                        Pack pack = Pack.packFromJSON(jsonPacks.optJSONObject(j));
                        packs.add(pack);
                    }
                    if (packs.size() > 0) {
                        _allPacks.put(name, packs);
                    }
                }
            }
        }
    }

    public static void addPackToPurchasedPacks(Pack recentlyPurchasedPack) {

        // Profile "0" is skipped. For other profiles the active profile gets an entry in
        // _allPacks, and the whole map is saved and pushed to the lessons delegate.
        if (!SmartToyProfiles.activeProfileID().equals("0")) {

            ArrayList<Pack> packsForActiveProfile = packsForProfile(SmartToyProfiles.activeProfileID());
            _allPacks.put(SmartToyProfiles.activeProfileID(), packsForActiveProfile);
            updatePacksDictionary(_allPacks);
        }

    }
    /**
     * Replaces the cache with the given map, saves it with Gson under the per-user key and asks
     * the application delegate to refresh lessons from activated packs. A null map changes
     * nothing.
     */
    public static void updatePacksDictionary(HashMap<String,ArrayList<Pack>> dictionary){
        if(dictionary != null){
            _allPacks = dictionary;
            String key = String.format(PACKS_METADATA_KEY, SmartToyAccounts.getUserID());
            Type type = new TypeToken<HashMap<String,ArrayList<Pack>>>() {
            }.getType();
            SmartToyUserPreferences.putString(key, SmartToyUserDefaults.toJsonString(_allPacks, type));
            SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateLessonsFromActivatedPacks(_allPacks);
        }
    }
    /**
     * The server's minApiVersion decides whether this build is valid. With bundle 1.3, min 1.2 and
     * current 1.4, the version is valid and an update is flagged as available; with bundle 1.1 and
     * min 1.2, an update is flagged as required. The alert is shown in both cases, but only when a
     * response arrived; a null response changes no flag.
     */
    public static void checkVersion() {
        if (_checkingVersion){
            return;
        }
        if (_validVersion) {
            checkForUpdatedContentPacks();
            return;
        }
        _checkingVersion = true;
        String bundleVersion = SmartToy.bundleVersion();
        JSONObject responseDictionary = SmartToyServer.getVersionInfo();
        if(responseDictionary != null) {
            try {
                String minVersion = responseDictionary.optString("minApiVersion");
                if (isVersionGreaterOrEqual(bundleVersion, minVersion)) {
                    _validVersion = true;
                    String currentVersion = responseDictionary.optString("currentVersion");
                    if (!isVersionGreaterOrEqual(bundleVersion, currentVersion)) {
                        _updateAvailable = true;
                    }
                    checkForUpdatedContentPacks();
                } else {
                    _updateRequired = true;
                }
                showUpdateAppAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (_validVersion) {

        }
        // Reached whether the response was null or parsing threw, so the guard never stays set.
        _checkingVersion = false;
    }

    private static void checkForUpdatedContentPacks() {
        // Cleared first so that scheduleUpdateRetry can schedule again once this attempt runs.
        _isUpdateRetryScheduled = false;
        // Skips when a pack check is already running or the app version has not been accepted; the
        // flag brackets the synchronous call below.
        if (_checkingForUpdate || !_validVersion) {
            return;
        } else {
            _checkingForUpdate = true;
            checkAndUpdateAllPacks(false);
            _checkingForUpdate = false;
        }
    }

    public static boolean checkAndUpdateAllPacks(final boolean isFromStart){
        // Returns false only when the server's pack list is null or empty. In startup mode it
        // resets the download counters, fetches the list for no profile without sorting, and
        // downloads only packs tagged status:required. Otherwise it fetches the active profile's
        // list in priority order and downloads packs that are activated, purchased or under an
        // active subscription and have a version ID.
        final Profile profile = SmartToyProfiles.activeProfile();
        ArrayList<Pack> latestContentPacks;
        if (isFromStart) {
            ContentPackDownloadManager._totalPacksDownloaded = 0;
            ContentPackDownloadManager._totalPacksToDownload = 0;
            latestContentPacks = SmartToyServer.packsArrayForProfileID(null);
        } else {
            latestContentPacks = SmartToyServer.packsArrayForProfileID(profile != null ? profile.getProfileID() : null);
            latestContentPacks = sortPacksToDL(latestContentPacks);
        }
        if (latestContentPacks == null || latestContentPacks.size() == 0) {
            return false;
        }

        // Saving the list before the loop makes the new metadata reach the lessons delegate even
        // when no download starts; with no active profile it is stored under "0".
        updatePacks(latestContentPacks,profile != null ? profile.getProfileID() : "0");
        // Runs before local thumbnail files are checked, so on HD tablets a first run per language
        // re-fetches every thumbnail.
        deleteAllThumbnailsIfNeeded();

        boolean atLeastOneDownloadCall = false;
        for(final Pack pack : latestContentPacks) {

            // Tags are one string and are matched by substring; only packs carrying helper,
            // lesson, status:visible or like are considered for a thumbnail.
            String tags = pack.getTags();
            boolean shouldDownload = false;
            //download the thumbnail.
            if(tags.indexOf("helper") != -1 || tags.indexOf("lesson") != -1 || tags.indexOf("status:visible") != -1 || tags.indexOf("like") != -1) {

                String packID = pack.getPackID();
                String key = String.format("ThumbnailHash-%s", packID);
                // Hash saved when this pack's thumbnail was last downloaded; compared with the
                // server hash to spot a changed image.
                String localThumbnailHash = SmartToyUserDefaults.getStringValue(key);

                boolean filePresentOnDisk = fileExist(pathToThumbnailForPackID(pack.getPackID()));
                boolean filePresentRemotely = pack.isThumbPresentRemotely();
                boolean isThumbnailPathFalse = pack.getThumbnail().equals("false");
                // On HD tablets the large thumbnail's hash is used when a large thumbnail is
                // listed, meaning not empty and not "false"; otherwise the normal hash is used.
                if(SmartToyApplication.getInstance().isHD() && SmartToy.isTablet()) {
                    String compareToHash;
                    boolean isLarge = !pack.getThumbnailLarge().equals("false") && !TextUtils.isEmpty(pack.getThumbnailLarge());
                    if (isLarge) {
                        compareToHash = pack.getThumbnailLargeHash();
                    } else {
                        compareToHash = pack.getThumbnailHash();
                    }
                    if(filePresentRemotely && !isThumbnailPathFalse) {
                        // Downloads when the file is missing, or is present but its stored hash
                        // differs from the server's; nothing downloads if the server has no
                        // thumbnail or lists its path as "false".
                        if (!filePresentOnDisk || (filePresentOnDisk && !TextUtils.equals(localThumbnailHash, compareToHash))) {
                            shouldDownload = true;
                        }
                    }

                } else {
                    if(filePresentRemotely && !isThumbnailPathFalse) {
                        if (!filePresentOnDisk || (filePresentOnDisk && !TextUtils.equals(localThumbnailHash, pack.getThumbnailHash()))) {
                            shouldDownload = true;
                        }
                    }
                }

                if (shouldDownload) {

                    // Each thumbnail download is queued as a separate executor task, so this loop
                    // does not wait for it.
                    SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            ContentPackDownloadManager.startThumbnailDownloadForContentPack(pack);
                        }
                    });
                }
            }


            // Reset so the content download decision below does not reuse the thumbnail decision.
            shouldDownload = false;

            if(isFromStart) {
                if(pack.getTags().indexOf("status:required") != -1) {
                    shouldDownload = true;
                    // Seeds startup progress for this required pack with its file count and zero
                    // progress.
                    SmartToyStartupManager.setInProgressFileCounts(pack.getPackID(), pack.getFilescount());
                    SmartToyStartupManager.setInProgressDictionary(pack.getPackID(), 0.0f);
                }
            } else {

                if ((pack.isActivated() || pack.isPurchased() || SmartToyAccounts.isActiveSubscription()) && pack.getVersionID() != null) {
                    shouldDownload = true;
                }
            }

            if (shouldDownload) {

                if(isFromStart) {
                    // Counted toward the startup total whether or not the pack turns out to need a
                    // download.
                    ContentPackDownloadManager._totalPacksToDownload ++;
                }

                // When the installed version is already current, a startup pack counts as finished
                // at once with progress 1.0.
                if (updateExistsForPack(pack)) {
                    atLeastOneDownloadCall = true;
                    SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            ContentPackDownloadManager.startContentPackDownloadForContentPack(pack, isFromStart);
                        }
                    });
                } else {
                    if(isFromStart){
                        ContentPackDownloadManager._totalPacksDownloaded ++;
                        SmartToyStartupManager.progressUpdate(1.0f, pack.getPackID());
                    }
                }
            }
        }

        // If startup queued no content download, nothing else will report completion, so it is
        // reported here.
        if(isFromStart && !atLeastOneDownloadCall) {
            SmartToyStartupManager.downloadComplete();
        }
        return true;
    }
    // Check local version with remote version.
    public static boolean updateExistsForPack(Pack pack){
        // Reads the pack's snapshot.txt as JSON; Gson turns JSON numbers into Double, hence the
        // cast of "id". Returns false only when that id equals the server version ID and that
        // version's activities database exists, e.g. id 12, version "12" and a database present. A
        // snapshot that parses to null counts as version 0.
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String,Object>>() {}.getType();
        HashMap<String,Object>localSnapshot = gson.fromJson(snapshotForPack(pack.getPackID()), type);
        int localVersion = 0;
        if(localSnapshot != null){
           localVersion = ((Double) localSnapshot.get("id")).intValue();
        }
        String dbPath = databasePathForPack(pack.getPackID(),pack.getVersionID());
        return !(localVersion == Integer.parseInt(pack.getVersionID()) && fileExist(dbPath));
    }
    /**
     * Debug helper that logs each pack's ID, name and tags with the given index label.
     */
    private static void printAllPacksForTesting(ArrayList<Pack> array, int index) {
        for(int i = 0; i< array.size(); i++) {
            Pack first = array.get(i);
            Log.d(index + " --- packId = "+first.getPackID() + " ,packName = "+first.getName()+" ,tags = "+first.getTags());
        }
    }
    //sort packs packs according to the priority of content pack.
    public static ArrayList<Pack> sortPacksToDL(ArrayList<Pack> array) {
        // Bubble-style passes over the list in place that move status:required packs forward, then
        // status:visible packs, and move a status:low_priority pack behind its neighbour. The same
        // list is returned; an exception is printed and the list returned as it stands.
        try {
            for( int i = 0; i< array.size(); i++) {
                for( int j = 1; j < array.size()- i; j++) {
                    Pack first = array.get(j);
                    Pack second = array.get(j - 1);

                    if(first.getTags().indexOf("status:required") != -1){//Packs must be downloaded first
                        array.set(j-1, first);
                        array.set(j,second);
                    }else if(second.getTags().indexOf("status:required") != -1){//means lower priority

                    }else if(first.getTags().indexOf("status:visible") != -1){//Packs must be downloaded second
                        array.set(j-1, first);
                        array.set(j,second);
                    }else if(second.getTags().indexOf("status:visible") != -1){//means lower priority

                    }else if(second.getTags().indexOf("status:low_priority") != -1){//download of this pack is of low priority
                        array.set(j-1, first);
                        array.set(j,second);
                    }else if(first.getTags().indexOf("status:low_priority") != -1){//means lower priority

                    } else {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
    /**
     * Runs once per language and only on HD tablets: it deletes the whole thumbnails folder and
     * records the language key so later calls skip it.
     */
    public static void deleteAllThumbnailsIfNeeded() {
        String key = String.format(kThumbsFirstRunCompleted, SmartToy.getLanguage());
        if(SmartToyApplication.getInstance().isHD() && SmartToy.isTablet() && !SmartToyUserDefaults.getBooleanValue(key)){
            String thumbsFolder = pathToThumbnailDownloadsFolder();
            deleteDirRecursively(thumbsFolder);
            SmartToyUserDefaults.putBoolean(key, true);
            SmartToyUserDefaults.synchronize();
        }
    }

    public static void showUpdateAppAlert(){
        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showUpdateAppAlert();
    }

    public static boolean isVersionGreaterOrEqual(String version1, String version2) {
        if (version1 == null) {
            return false;
        }
        if (version2 == null) {
            return true;
        }
        String[] splitVersion1 = version1.split("\\.");
        String[] splitVersion2 = version2.split("\\.");
        for (int i = 0; i < 4; i++) {
            int version1Value = 0;
            if (splitVersion1.length > i && !splitVersion1[i].isEmpty()) {
                version1Value = Integer.valueOf(splitVersion1[i]);
            }
            int version2Value = 0;
            if (splitVersion2.length > i && !splitVersion2[i].isEmpty()) {
                version2Value = Integer.valueOf(splitVersion2[i]);
            }
            if (version2Value > version1Value) {
                return false;
            }
            if (version1Value > version2Value) {

                return true;
            }
        }
        return true;
    }
    /**
     * Copies by path in 4 KB chunks and first creates the destination's parent folders from the
     * text before the last "/". Returns false on any exception; both streams are closed in finally
     * either way.
     */
    public static boolean copyFile(String srcFile, String dstFile){
        InputStream is = null;
        OutputStream os = null;
        try{
            is = new FileInputStream(srcFile);
            String targetFileName = dstFile;
            String destDirectory = targetFileName.substring(0, targetFileName.lastIndexOf("/"));
            File dir = new File(destDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File destfile = new File(dstFile);
            os = new FileOutputStream(destfile);
            byte buff[] = new byte[4096];
            int nbytes;
            while ((nbytes = is.read(buff)) > 0)
                os.write(buff, 0, nbytes);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if(os != null){
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Only one retry waits at a time. The current backoff is passed, truncated to a long, and then
     * doubled for next time up to 3600.
     */
    public static void scheduleUpdateRetry() {
        if (_isUpdateRetryScheduled) {
            return;
        }
        _isUpdateRetryScheduled = true;
        SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
            @Override
            public void run() {
                checkForUpdatedContentPacks();
            }
        }, (long)_delayInSeconds);
        _delayInSeconds = _delayInSeconds * 2;
        if (_delayInSeconds > 3600.0) {
            _delayInSeconds = 3600.0;
        }

    }

    /**
     * Only runs the version check, which goes on to check packs once the version is valid.
     */
    public static void copyActivityFiles() throws JSONException,IOException, PackageManager.NameNotFoundException {
        checkVersion();

    }

    /**
     * Returns the stored local file path for this name and language, or "" if none has been
     * downloaded.
     */
    public static String pathForNameAudio(String name) {
        return SmartToyUserPreferences.getString("NameAudio_" + name + "_" + SmartToy.getLanguage(), "");
    }
    /**
     * Skips all network work when a path is already stored for this name and language. Otherwise
     * it asks the names API for the audio entry and makes its location an absolute URL. It then
     * downloads the file as names/<remote name>.mp3 under LOCAL_PATH and stores that path under
     * the same key.
     */
    public static void downloadNameAudio(String name) throws Exception{
        String key = "NameAudio_" + name + "_" + SmartToy.getLanguage();
        String nameString = SmartToyUserPreferences.getString(key, "");
        if (nameString == null || nameString.equals("")) {

            // The name is URL-encoded because it becomes a path segment of the request.
            String encodedName = URLEncoder.encode(name,"UTF-8");
            String url = "https://www.vendor.example" + "/api/names/" + encodedName + "?lng=" + SmartToy.getLanguage();

            HashMap<String, String> headers = new HashMap<String, String>();
            String authorzation = SmartToy.apiUsername() + ":" + SmartToy.apiPassword();
            // Basic authentication is the Base64 of username:password without line wraps; the same
            // headers are reused for the file download.
            headers.put("Authorization", "Basic " + Base64.encodeToString(authorzation.getBytes(), Base64.NO_WRAP));


            HttpResponse response = HttpClient.get(url,headers,null, null);
            String result = response.getBody();


            if (result != null && result.length() > 0) {
                JSONObject nameAudioData = new JSONObject(result);
                String remoteFilePath = nameAudioData.optString("location");
                String remoteFileName = nameAudioData.optString("name");
                if (remoteFileName != null && ! remoteFileName.equals("")) {
                    // Only the last path segment is URL-encoded; the rest of the location is kept
                    // as given.
                    String fileNamePlain = remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
                    String encodedRemoteFilePath =  remoteFilePath.replace(fileNamePlain, URLEncoder.encode(fileNamePlain,"UTF-8"));
                    // A location starting with "/" gets the host prepended, one with no http
                    // prefix gets the host and a separator, and one already starting with http is
                    // used unchanged.
                    if (remoteFilePath.startsWith("/")) {
                        remoteFilePath = "https://www.vendor.example" + encodedRemoteFilePath;
                    } else if (!remoteFilePath.startsWith("http")) {
                        remoteFilePath = "https://www.vendor.example" + File.separator  + encodedRemoteFilePath;
                    }

                    String nameAudioPath = LOCAL_PATH + "names";

                    if (!fileExist(nameAudioPath)) {
                        new File(nameAudioPath).mkdirs();
                    }

                    String downloadFilePath = nameAudioPath + File.separator + remoteFileName + ".mp3";
                    // Both paths are resolved so that a remote name with ".." or separators that
                    // would place the file outside the names folder ends the method without a
                    // download.
                    String nameAudioDir = new File(nameAudioPath).getCanonicalPath() + File.separator;
                    if (!new File(downloadFilePath).getCanonicalPath().startsWith(nameAudioDir)) {
                        return;
                    }

                    url = remoteFilePath;
                    HttpClient httpClinet = new HttpClient();
                    boolean success = httpClinet.download(url,headers,downloadFilePath, null,null);

                    // The path is saved only when the download reports success and the file
                    // exists, so a failed attempt is retried on the next call.
                    if (success && fileExist(downloadFilePath)) {
                        SmartToyUserPreferences.putString(key, downloadFilePath);
                        SmartToyUserPreferences.synchronize();
                    }

                }
            }


        }
    }


    /**
     * Uses the installed version from _contentPacks, which must already be loaded. For an unknown
     * pack optString gives "", so the path ends at the pack folder plus a separator.
     */
    public static String pathToPack(String packId) {
        return pathToPack(packId,_contentPacks.optString(packId));
    }

    /**
     * Layout is LOCAL_PATH/activitypacks/<packId>/<versionId>, with one folder per installed
     * version.
     */
    public static String pathToPack(String packId, String versionId) {
        return LOCAL_PATH + ACTIVITYPACK_FOLDER_NAME + File.separator + packId + File.separator + versionId;
    }

    public static String pathToPackFolder(String packId){
        return LOCAL_PATH + ACTIVITYPACK_FOLDER_NAME + File.separator + packId;
    }

    /**
     * One snapshot per pack, kept beside its version folders rather than inside one.
     */
    public static String pathToSnapshot(String packId){
        return pathToPackFolder(packId)+"/snapshot.txt";
    }

    /**
     * Returns true only when the folder did not exist beforehand; the mkdirs result is not
     * checked.
     */
    public static boolean createDirectoryForPack(String packId,String versionId){
        boolean created = false;
        String pathToPack = pathToPack(packId,versionId);
        if(!fileExist(pathToPack)){
            File folder = new File(pathToPack);
            folder.mkdirs();
            created = true;
        }
        return created;
    }
    /**
     * installDatabase checks this path to decide whether to unzip the bundled database.
     */
    public static String databasePathForUserDefaults() {
        return LOCAL_PATH + DATABASE_FOLDER_NAME + File.separator + "userdefaults.sqlite";
    }

    public static String databasePathForPack(String packId) {
        return databasePathForPack(packId,_contentPacks.optString(packId));
    }

    public static String databasePathForPack(String packId, String versionId) {

        return pathToPack(packId,versionId) + File.separator +  "activities.sqlite";
    }

    public static String databasePathForLatestPackVersion(String packId) {
        return pathToPackForLatestVersion(packId) + File.separator + "activities.sqlite";
    }

    /**
     * Picks the numerically highest version folder, so 3, 12 and 7 give 12 and not 7 as text order
     * would. Returns null for an empty folder. The pack folder must exist, since File.list returns
     * null for a missing one, and a non-numeric entry throws NumberFormatException.
     */
    public static String pathToPackForLatestVersion(String packId){
        String folderPath = pathToPackFolder(packId);
        String[] packVersions = new File(folderPath).list();
        String latestVersion = null;
        for(String version:packVersions){
            if(latestVersion == null || Integer.valueOf(version) > Integer.valueOf(latestVersion)){
                latestVersion = version;
            }
        }
        return latestVersion != null ? pathToPack(packId, latestVersion) : null;
    }

    public static String audioPathForPack(String packId) {
        return audioPathForPack(packId,_contentPacks.optString(packId));
    }

    /**
     * Audio files sit directly in the version folder, so this is the same as pathToPack.
     */
    public static String audioPathForPack(String packId, String versionId) {
        return pathToPack(packId,versionId);
    }

    public static String thumbnailPathForPack(String packId) {
        return thumbnailPathForPack(packId,_contentPacks.optString(packId));
    }

    public static String thumbnailPathForPack(String packId, String versionId) {
        return pathToPack(packId,versionId) + File.separator + kThumbnailName;
    }

    public static String pathToZipDownloadsFolder(){
        return LOCAL_PATH + ZIP_DOWNLOAD_FOLDER_NAME;
    }

    public static String pathToPacks(){
        return LOCAL_PATH + ACTIVITYPACK_FOLDER_NAME;
    }

    public static String pathToThumbnailDownloadsFolder() {
        return LOCAL_PATH + THUMBNAILS_FOLDER_NAME;
    }

    /**
     * Downloaded thumbnails are kept flat in one folder, named <packID>.png.
     */
    public static String pathToThumbnailForPackID(String packID) {
        return pathToThumbnailDownloadsFolder()+File.separator+packID+".png";
    }
    public static String pathToThumbnailZipForPackID(String packID) {
        return pathToThumbnailDownloadsFolder()+File.separator+packID+".zip";
    }
    /**
     * Has no extension; reDownloadFiles adds ".zip" for the download file.
     */
    public static String pathToZipForPackID(String packId){
        return pathToZipDownloadsFolder() + File.separator + packId;
    }
    /**
     * Creates the sound-effects and packs folders, then copies the bundled effects once. English
     * uses the key already_install and other languages a key that includes the language code, so
     * each language's folder is filled once. The flag is set only when the copy did not throw
     * IOException, and sensory data is checked on every call.
     */
    public static void installAssets() {

        File folder = new File(LOCAL_PATH + EFFECT_FOLDER_NAME);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        folder = new File(LOCAL_PATH + ACTIVITYPACK_FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {


            if(SmartToy.getLanguage().equalsIgnoreCase("en")) {
                boolean isInstall = SmartToyUserPreferences.getBoolean("already_install", false);
                if (!isInstall) {
                    installAudioEffects();
                    SmartToyUserPreferences.putBoolean("already_install", true);
                    SmartToyUserPreferences.synchronize();
                }
            }else {
                boolean isInstall = SmartToyUserPreferences.getBoolean(String.format("already_install_assets_%s",SmartToy.getLanguage()), false);
                if (!isInstall) {
                    installAudioEffects();
                   SmartToyUserPreferences.putBoolean(String.format("already_install_assets_%s",SmartToy.getLanguage()), true);
                    SmartToyUserPreferences.synchronize();
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        installSensoryData();

    }

    public static void installSensoryData(){
        String sensoryFolder = getSensoryPath();
        // The existence of the sensory folder is the only marker, so a partly unzipped folder is
        // not redone.
        if(!fileExist(sensoryFolder)) {
            SmartToy.unzip(SmartToyApplication.getInstance().getApplicationContext().getResources().openRawResource(R.raw.sensory), DEVICE_DATA_PATH);
        }
    }
    public static String getSensoryPath()
    {
        return DEVICE_DATA_PATH +"sensory" + File.separator;
    }
    /**
     * Adds .mp3 unless the name already ends with it, e.g. "Yawn" becomes
     * <LOCAL_PATH>soundeffects/Yawn.mp3.
     */
    public static String getSoundPath(String soundName) {

        String fileName = LOCAL_PATH + EFFECT_FOLDER_NAME + File.separator + soundName;

        if (!fileName.endsWith(".mp3")) {//for mp3 file only
            fileName = fileName +".mp3";
        }

        return fileName;
    }

    public static void installAudioEffects() throws IOException {
        AssetManager manager = SmartToyApplication.getInstance().getApplicationContext().getAssets();
        copydir(manager,EFFECT_FOLDER_NAME,new File(LOCAL_PATH + EFFECT_FOLDER_NAME));

    }

    /**
     * Unzips the bundled database resource into LOCAL_PATH only when the user-defaults file is
     * absent, so an existing database is left as it is.
     */
    public static void installDatabase() throws Exception {

        Log.e("installDatabase userdefaults");
        if (!fileExist(databasePathForUserDefaults())) {
            Log.e("userdefaults db file not exist");
            SmartToy.unzip(SmartToyApplication.getInstance().getApplicationContext().getResources().openRawResource(R.raw.database), LOCAL_PATH);
            Log.e("userdefaults db unzip complete ");
        }
    }

    //copies the contents of a file
    private static boolean copyfile(AssetManager assets, String filename, File destdir) throws IOException {

        // If the asset path cannot be opened as a file it is treated as a folder and copied
        // through copydir, which lets the two methods recurse. Here destdir is the destination
        // file, not a folder. A write failure returns false, and the input stream is closed in
        // finally.
        InputStream is;

        try {
            is = assets.open(filename);
        } catch (FileNotFoundException e) {
            return copydir(assets, filename, destdir);
        }
        try {

            File destfile = destdir;
            FileOutputStream os = new FileOutputStream(destfile);
            try {
                byte[] buff = new byte[4096];
                int nbytes;
                while ((nbytes = is.read(buff)) > 0)
                    os.write(buff, 0, nbytes);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            is.close();
        }
        return true;
    }

    //copies the contents of a directory
    private static boolean copydir(AssetManager assets, String dirname, File destdir) throws IOException {

        // Lists the asset folder, creates the destination and copies each entry through copyfile,
        // which recurses into subfolders. Per-entry results are ignored; false is returned only
        // when the destination is not a directory.
        String filelist[] = assets.list(dirname);
        destdir.mkdirs();
        if (!destdir.isDirectory()) {
            return false;
        }
        for (int i = 0; i < filelist.length; i++) {
            copyfile(assets, dirname + File.separator + filelist[i], new File(destdir + File.separator + filelist[i]));
        }
        return true;
    }

    //check files present or not
    public static boolean fileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    //Delete file based on file path
    public static boolean deleteFile(String filePath){

        File file = new File(filePath);
        return file.delete();
    }

    //Delete directory with inner file
    public static boolean deleteDirRecusively(File dir){
        // A null file counts as deleted. Children are deleted first because File.delete fails on a
        // non-empty folder, and only the top-level result is returned.
        if(dir == null){
            return true;
        }
        if(dir.isDirectory()){
            for(File subFile: dir.listFiles()){
                deleteDirRecusively(subFile);
            }
        }
        return dir.delete();
    }

    public static boolean deleteDirRecursively(String dirPath){
        return deleteDirRecusively(new File(dirPath));
    }

    /**
     * Creates the zip downloads folder on demand before a download writes into it.
     */
    public static void createZipDownloadsDirectoryIfNeeded(){
        String zipDownloadsDir = pathToZipDownloadsFolder();
        if(!fileExist(zipDownloadsDir)){
            File folder = new File(zipDownloadsDir);
            folder.mkdirs();
        }
    }



    /**
     * Returns the raw text of the pack's snapshot.txt, which updateExistsForPack and verifyFile
     * parse with Gson.
     */
    public static String snapshotForPack(String packId) {
        String snapshotPath = pathToSnapshot(packId);
        return SmartToy.stringWithContentOfFile(snapshotPath);
    }

    public static void saveSnapshotForPack(String packId,String snapshot){
        String snapshotPath = pathToSnapshot(packId);
        SmartToy.writeToFile(snapshot,snapshotPath);
    }

    /**
     * Builds the zip endpoint URL with one files[]=<path> argument per file. Each path is
     * URL-decoded and then encoded, so "a%20b.mp3" and "a b.mp3" both become "a+b.mp3". Files
     * without the key are skipped and not added to chosenFiles. With i at 0 the location key is
     * read, and the loop stops at the MAX_FILES_TO_DL-th file counted, skipped ones included. At
     * least one file must yield a path, since cutting the trailing "&" with substring throws on an
     * empty string.
     */
    public static String queryURLForFilesToDownload(ArrayList<Map<String, String>> files,boolean isGrammars,boolean isFromStart, ArrayList<Map<String, String>> chosenFiles)throws UnsupportedEncodingException {

        int i = 0;
        int j = 0;
        String queryURLArguments = "";
        String remoteFilePath = null;
        for (Map<String, String> file : files) {
            j++;
            if (i == 0) {
                remoteFilePath = file.get("location");
            } else {
                remoteFilePath = file.get("zipLocation");
            }
            if (remoteFilePath == null) {
                continue;
            }
            remoteFilePath = URLDecoder.decode(remoteFilePath,"UTF-8");

            remoteFilePath = URLEncoder.encode(remoteFilePath,"UTF-8");
            queryURLArguments = String.format("%sfiles[]=%s&", queryURLArguments, remoteFilePath);

            if (chosenFiles != null) {
                chosenFiles.add(file);
            }
            if (i == 0 && j == MAX_FILES_TO_DL) {
                break;
            }
        }
        queryURLArguments = queryURLArguments.substring(0, queryURLArguments.length() - 1);

        String queryURL = String.format("%s/api/zip?%s", "https://www.vendor.example", queryURLArguments);

        return queryURL;
    }

    /**
     * Same URL form as the list version. An entry whose key is missing or not a string throws
     * inside the try and is skipped after printing. Here the count limit is checked only after a
     * path was added.
     */
    public static String queryURLForFilesToDownload(JSONArray files,boolean isGrammars) {

        int i = 0;
        int j = 0;
        String queryURLArguments = "";
        String remoteFilePath = null;
        JSONObject file;
        for (int z = 0 ; z < files.length() ; z++) {
            file = files.optJSONObject(z);
            j++;
            String remoteKey;
            if (i != 0) {
                remoteKey = "zipLocation";
            } else {
                remoteKey = "location";
            }
            try {
                remoteFilePath = URLDecoder.decode((String) file.get(remoteKey),"UTF-8");
                if (remoteFilePath != null) {
                    remoteFilePath = URLEncoder.encode(remoteFilePath,"UTF-8");
                    queryURLArguments = String.format("%sfiles[]=%s&", queryURLArguments, remoteFilePath);

                    if (i == 0 && j == MAX_FILES_TO_DL) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        queryURLArguments = queryURLArguments.substring(0, queryURLArguments.length() - 1);

        String queryURL = String.format("%s/api/zip?%s", "https://www.vendor.example", queryURLArguments);

        return queryURL;
    }

    /**
     * Stores the list for the profile and saves every profile's lists. A null list or profile
     * leaves storage unchanged but still creates an empty cache.
     */
    public static void updatePacks(ArrayList<Pack> packs, String profileID) {

        if(_allPacks == null){
            _allPacks = new HashMap<>();
        }
        if(packs != null && profileID != null) {
            _allPacks.put(profileID,packs);
            updatePacksDictionary(_allPacks);
        }
    }

    /**
     * Recursive copy that creates each destination folder with mkdir as it goes down, so dest's
     * parent must exist. With deleteSrc, each file is deleted after it is copied and each folder
     * after its children, which lets the folder delete succeed.
     */
    public static void copyFolder(File src, File dest,boolean deleteSrc)
            throws IOException {

        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                dest.mkdir();

            }

            //list all the directory contents
            String files[] = src.list();

            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                //recursive copy
                copyFolder(srcFile, destFile,deleteSrc);
            }

        } else {
            //if file, then copy it
            //Use bytes stream to support all file types
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buffer = new byte[1024];

                    int length;
                    //copy the file content in bytes
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        if(deleteSrc) {
            src.delete();
        }
    }

    /**
     * Saves the current cache again and notifies the lessons delegate without changing it.
     */
    public static void savePacksToDefaults() {
        updatePacksDictionary(_allPacks);
    }

    /**
     * First-run install of bundled content. It copies the default content assets to
     * LOCAL_PATH/default, unzips the bundled packs and records their versions if none are known.
     * It stores the speech dictionary and the default packs for profile "0", copies one effect and
     * shares the login file on embedded toys. It then removes the temporary folder and reloads the
     * audio dictionary. _contentPacks must be loaded first, and any exception stops the remaining
     * steps.
     */
    public static void extractBundledPacks(Context context){
        try {
            Log.e("extract start");
            AssetManager manager = context.getAssets();
            copydir(manager, DEFAULT_CONTENT_PATH, new File(LOCAL_PATH + "default"));
            Log.e("extract " + DEFAULT_CONTENT_PATH);
            String zip = LOCAL_PATH + "default/" + "activitypacks.zip";
            String dest = pathToPacks() + File.separator;
            new File(dest).mkdirs();

            SmartToy.unzipUsingZip4j(zip, dest, null);
            Log.e("extract using zip4j " + dest);


            FileFilter directoryFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };

            //check if packs were extracted or are installed already?
            if(_contentPacks.length() == 0) {
                File file = new File(dest);
                File[] directories = file.listFiles(directoryFilter);
                for(int i = 0; i < directories.length ; i++) {
                    String packID = directories[i].getName().replace(",", "");
                    if  (isInteger(packID)) {
                        File file2 = new File(dest+packID+ File.separator);
                        File[] directories2 = file2.listFiles(directoryFilter);
                        String version = "0";
                        for(int j = 0; j < directories2.length ; j++) {

                            String temp = directories2[j].getName();
                            if (isInteger(temp.replace(",", "")) && Integer.parseInt(temp.replace(",", "")) > Integer.parseInt(version.replace(",", ""))) {
                                version = temp;
                            }

                        }
                        if(!version.equals("0")) {
                            _contentPacks.put(packID, version.replace(",", ""));
                        }
                    }

                }
                SmartToyUserPreferences.putString(CONTENT_PACKS_KEY, _contentPacks.toString());
            }

            String defaultDictJson = getTextFromAssets("embedded_content/content/default/dictionary.json");
            Type type = new TypeToken<String>(){}.getType();
            // The dictionary JSON is stored as a plain string under Speech_Dictionary for
            // loadDictionary below.
            SmartToyUserDefaults.setObjectValue("Speech_Dictionary", defaultDictJson, type);
            SmartToyUserDefaults.synchronize();
            Log.e("extract dictionay.json: " + defaultDictJson);

            getDefaultPacks();
            // Replaces all cached profile metadata with just the default packs under "0" and
            // writes it under the current user's key.
            _allPacks = new HashMap<>();
            _allPacks.put("0",_defaultPacks);
            String key = String.format("PacksMetadata-%s", SmartToyAccounts.getUserID());
            type = new TypeToken<HashMap<String,ArrayList<Pack>>>() {}.getType();
            SmartToyUserPreferences.putString(key, SmartToyUserDefaults.toJsonString(_allPacks, type));

            //copy effects
            if (fileExist(LOCAL_PATH + EFFECT_FOLDER_NAME)) {
                // The effect is copied only if the effects folder already exists; this method does
                // not create it.
                String fileName = "/SleepYawn.mp3";
                copyfile(manager, DEFAULT_CONTENT_PATH + fileName, new File(LOCAL_PATH + EFFECT_FOLDER_NAME + fileName));
                Log.e("extract effects folder ");
            }

            SmartToyUserPreferences.synchronize();

            // Only on embedded toys, and only when the bundle contains login.json, is that file
            // copied to a shared folder on external storage.
            if(SmartToyApplication.getInstance().isEmbeddedToy()) {
                File loginJsonPath = new File(LOCAL_PATH + "default" + File.separator  + "login.json");
                File destinationPath = new File(Environment.getExternalStorageDirectory() + File.separator + "SmarttoyShared" + File.separator + "login.json");
                if (loginJsonPath.exists()) {
                    Log.e("extract copy login json");
                    SmartToyFileManager.copyFile(loginJsonPath.getAbsolutePath(), destinationPath.getAbsolutePath());
                }
            }

            // The temporary copy of the default content is removed only after every file needed
            // from it has been used.
            deleteDirRecursively(LOCAL_PATH + "default");

            SmartToyAudio.sharedAudioManager().loadDictionary();

            Log.e("extract done");
        } catch (Exception e) {
            Log.e("Extract error" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * True only when Integer.parseInt accepts the text, so "", null, "1,2" and values past the int
     * range give false.
     */
    public static boolean isInteger(String s) {
        boolean validInt = true;
        try
        {
            Integer.parseInt(s);
        }
        catch(NumberFormatException e)
        {
            validInt = false;
        }
        return validInt;
    }
    /**
     * Reads an asset as text with lines joined without line breaks; on a read error it returns
     * whatever was read, possibly "".
     */
    public static String getTextFromAssets(String filePath) {
        String data = null;
        if (data == null || data.equals("")) {
            StringBuilder buf = new StringBuilder();
            try {

                InputStream jsonStream = SmartToyApplication.getInstance().getApplicationContext().getAssets()
                        .open(filePath);
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(jsonStream));
                String line;
                while ((line = in.readLine()) != null)
                    buf.append(line);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            data = buf.toString();
        }
        return data;
    }
    /**
     * Reads the bundled login.json, decrypts it through SmartToy.decryptUsingAES and parses the
     * result. Returns null if decryption or parsing fails.
     */
    public static JSONObject getAppLogin() {
        String login = getTextFromAssets(DEFAULT_CONTENT_PATH + "/login.json");
        JSONObject object = null;
        try {
            login = SmartToy.decryptUsingAES(login);
            object = new JSONObject(login);
        } catch (Exception e) {
            Log.e(e);
        }
        return object;
    }


    public static void createActivityScoresDirectoryIfNeeded(){
        String activityScoresDir = pathToActivityScoresFolder();
        if(!fileExist(activityScoresDir)){}
        File folder = new File(activityScoresDir);
        // mkdirs is called every time; on an existing folder it changes nothing.
        folder.mkdirs();
    }

    public static String pathToActivityScoresFolder(){
        return LOCAL_PATH+"ActivityScores";
    }

    /**
     * Runs one pass at a time. On the executor it clears packsToUpdate, then takes each installed
     * pack's snapshot, remote when the network is up and local otherwise. Each listed file's hash
     * on disk is compared with the snapshot. Missing or mismatched files are deleted, collected
     * per pack and written to packsToUpdate as they are found. Then every pack entry is passed to
     * reDownloadFiles, which ignores empty lists.
     */
    public static void verifyDownloadedPacksDataIntegrity(){

        if (_isDataIntegrityInProgress) {
            return;
        }
        _isDataIntegrityInProgress = true;
        SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                Log.e("verifyDownloadedPacksDataIntegrity");
                _isDataIntegrityInProgress = true;
                SmartToyUserDefaults.remove("packsToUpdate");
                HashMap<String, HashMap<String, Object>> packsToUpdate = new HashMap<>();
                JSONObject packOnDisk = contentPacks();
                if (packOnDisk != null && packOnDisk.length() > 0) {
                    Log.e("packs on disk " + packOnDisk.length());
                    Iterator<String> packIds = packOnDisk.keys();
                    while (packIds.hasNext()) {
                        String packID = packIds.next();
                        String versionId = packOnDisk.optString(packID);
                        Log.e("verify pack " + packID + " version " + versionId);
                        ArrayList<Map<String, String>> filesToDownload = new ArrayList<>();
                        HashMap<String, Object> packToUpdate = new HashMap<>();
                        packToUpdate.put("packID", packID);
                        packToUpdate.put("versionId", versionId);
                        packToUpdate.put("filesToDownload", filesToDownload);
                        packsToUpdate.put(packID, packToUpdate);

                        String snapshot;
                        if (SmartToy.isNetworkAvailable()) {
                            snapshot = SmartToyServer.getRemoteSnapshot(packID, versionId);
                            Log.e("remote snapshot " + snapshot);
                        } else {
                            snapshot = snapshotForPack(packID);
                            Log.e("local snapshot" + snapshot);
                        }
                        if (!TextUtils.isEmpty(snapshot)) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<HashMap<String, Object>>() {
                            }.getType();
                            HashMap<String, Object> remoteSnapshot = gson.fromJson(snapshot, type);
                            // Gson maps the snapshot's array of file objects to a list of maps
                            // with name and hash entries.
                            ArrayList<Map<String, String>> files = (ArrayList<Map<String, String>>) remoteSnapshot.get("files");
                            if (files != null) {
                                for (Map<String, String> file : files) {
                                    String filePath = String.format("%s/%s", audioPathForPack(packID, versionId), file.get("name"));
                                    Log.e("verify file " + filePath);
                                    String currentHash = SmartToy.getHash(filePath);
                                    String validHash = file.get("hash");
                                    Log.e("file hash " + validHash  + " =+= " + currentHash );
                                    if (!fileExist(filePath) || !currentHash.equals(validHash)) {
                                        Log.e("file hash mismatch ");
                                        deleteFile(filePath);
                                        filesToDownload.add(file);
                                        String json = gson.toJson(packsToUpdate);
                                        Log.e("saving files to download entry " + json);
                                        // Saved after each bad file, so the pending list is
                                        // already stored if the pass stops partway.
                                        SmartToyUserDefaults.putString("packsToUpdate",json );
                                    }
                                }
                            }
                        }
                    }

                    for (String packToUpdateKey : packsToUpdate.keySet()) {
                        Log.e("calling download for pack " + packToUpdateKey);
                        HashMap<String, Object> packToUpdate = packsToUpdate.get(packToUpdateKey);
                        reDownloadFiles((String) packToUpdate.get("packID"), (String) packToUpdate.get("versionId"), (ArrayList<Map<String, String>>) packToUpdate.get("filesToDownload"));
                    }

                    Log.e("verifyDownloadedPacksDataIntegrity complete");
                }
                // Also reached when no packs are installed, so the guard is always released at the
                // end of the pass.
                _isDataIntegrityInProgress = false;
            }
            });
    }

    /**
     * Checks one file against its hash in the pack's local snapshot, using only the first entry
     * with that name. On a mismatch the file is deleted, packsToUpdate is replaced by a one-pack
     * entry, the file is queued for re-download and false is returned. A missing snapshot, or a
     * name not listed in it, returns true.
     */
    public static boolean verifyFile(String packId, String versionId, String fileName, String filePath) {
        boolean fileValid = true;
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String,Object>>() {}.getType();

        HashMap<String,Object> localSnapshot = gson.fromJson(snapshotForPack(packId), type);
        if(localSnapshot != null){
            ArrayList<Map<String, String>> localFiles = ((ArrayList<Map<String, String>>)localSnapshot.get("files"));
            if (localFiles != null) {
                for (Map<String, String> file : localFiles) {
                    String localFileName = file.get("name");
                    if (!localFileName.equals(fileName)) {
                        continue;
                    }
                    String currentHash = SmartToy.getHash(filePath);
                    String validHash = file.get("hash");
                    if (!currentHash.equals(validHash)) {
                        deleteFile(filePath);
                        ArrayList<Map<String, String>> files = new ArrayList<>();
                        files.add(file);
                        HashMap<String, HashMap<String, Object>> packsToUpdate = new HashMap<>();
                        HashMap<String, Object> packToUpdate = new HashMap<>();
                        packToUpdate.put("packID", packId);
                        packToUpdate.put("versionId", versionId);
                        packToUpdate.put("filesToDownload", files);
                        packsToUpdate.put(packId, packToUpdate);
                        SmartToyUserDefaults.putString("packsToUpdate",gson.toJson(packsToUpdate) );
                        reDownloadFiles(packId,versionId,files);
                        fileValid = false;
                    }
                    break;
                }
            }
        }
        return fileValid;
    }

    /**
     * Synchronized only while the task is queued; the work runs on the executor. It downloads one
     * zip of the listed files to zipDownloads/<packId>.zip and unzips it over the version folder.
     * On success the pack leaves packsToUpdate, and the key is removed once no packs remain. On
     * failure the same request is scheduled again after 0.5 with network or 30 without.
     */
    public synchronized static void reDownloadFiles(final String packId, final String versionId, final ArrayList<Map<String, String>> files) {

        if (files == null || files.size() == 0) {
            Log.e("either files are null or no files " + packId);
            return;
        }
        SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                Log.e("redownloading file for pack " + packId);
                String contentPackPath = pathToPack(packId, versionId);
                createZipDownloadsDirectoryIfNeeded();
                // Starting Downloading Zip
                String folderPath = pathToZipForPackID(packId);
                String downloadPath;
                boolean downloaded = false;
                downloadPath = String.format("%s.zip", folderPath);
                // When a path named like the zip folder without ".zip" exists, no request is made,
                // downloaded stays false and a retry is scheduled.
                if (!fileExist(folderPath)) {
                    try {
                        String queryURL = queryURLForFilesToDownload(files, false, false, null);
                        downloaded = SmartToyServer.downloadFile(queryURL, downloadPath, null, null);
                        Log.e("download files " + downloaded + " queryURL" + queryURL);
                    }catch(Exception e){
                        Log.e("download files " + e);
                    }
                }

                if(downloaded){
                    SmartToy.unzip(downloadPath, contentPackPath ,null);
                    Log.e("download successfull for pack " + packId);
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, HashMap<String, Object>>>() {
                    }.getType();
                    // Re-reads the stored list rather than using a local copy, because other
                    // passes may have written it since this task was queued.
                    HashMap<String, HashMap<String, Object>> packsToUpdate = (HashMap<String, HashMap<String, Object>>) SmartToyUserDefaults.getObjectValueForType("packsToUpdate", type);
                    if (packsToUpdate != null) {
                        Log.e("removing pack meta data after download " + packId);
                        packsToUpdate.remove(packId);
                        if(packsToUpdate.size() == 0){
                            SmartToyUserDefaults.remove("packsToUpdate");
                        }else {
                            SmartToyUserDefaults.putString("packsToUpdate", gson.toJson(packsToUpdate));
                        }
                    }
                } else {
                    SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("schedualing redownload due to some error " + packId);
                            reDownloadFiles(packId, versionId, files);
                        }
                    }, SmartToy.isNetworkAvailable() ? 0.5 : 30.0);
                }
                // The zip is deleted after either outcome, so each retry downloads a fresh file.
                deleteFile(downloadPath);
            }
        });
    }

}
