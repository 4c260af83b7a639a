/*
 * Downloads and updates content packs and their thumbnails, with static bookkeeping of which packs
 * are active, queued or in progress. startContentPackDownloadForContentPack creates one
 * PackDownloader per pack ID and either runs it at once or queues it once the concurrency limit is
 * reached. The downloader compares the local snapshot with the server's snapshot and reuses
 * unchanged files from the active version folder. It fetches the rest as one zip, then records the
 * new version and reports to downloadingCompleteForPackID, which frees the slot and starts the
 * next queued pack. Thumbnails take a simpler path through IconDownloader and
 * thumbnailDownloadComplete, and the UpdatesInProgress key lets a later run delete a half-built
 * version folder.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.HttpClient;
import com.draletix.http.SmartToyServer;
import com.draletix.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ContentPackDownloadManager {

	/**
	 * Slot limit for normal downloads; startup downloads add 100 to it, so during startup nearly
	 * every requested pack starts at once instead of queuing.
	 */
	public static final int kMaxConcurrentPackDownloads = 3;
    /**
     * Minimum gap in milliseconds, compared against System.currentTimeMillis values, between two
     * retry-download messages shown by didFailed; 5000 is five seconds.
     */
    public static final double kMinTimeDifference = 5000.0;

	/**
	 * Pack IDs holding a download slot; its size is compared with the limit both when a pack
	 * starts and when one completes.
	 */
	public static ArrayList<String> _concurrentDownloads = new ArrayList<String>();
	/**
	 * Pack IDs waiting for a slot, taken first-in first-out by downloadingCompleteForPackID.
	 */
	public static ArrayList<String> _downloadsQueue = new ArrayList<String>();

	// pack downloader
    private static final String PACKS_DOWNLOAD_SYNC_KEY = "PACKS_DOWNLOAD_SYNC_KEY";
	/**
	 * One downloader per pack ID, queued ones included, so the queue can later find its downloader
	 * here; an entry stays until downloadingCompleteForPackID removes it, and while it exists a
	 * new start request resumes it instead of creating another.
	 */
	private static HashMap<String, PackDownloader> _packDownloadsInProgress = new HashMap<String, PackDownloader>();
	/**
	 * Entries are removed only in thumbnailDownloadComplete, so a thumbnail download that never
	 * completes blocks a new one for that pack until cleanup.
	 */
	private static HashMap<String, IconDownloader> _thumbnailDownloadsInProgress = new HashMap<String, IconDownloader>();
	/**
	 * True while the low-disk alert is shown; only lowDiskSpaceYesTapped clears it.
	 */
	private static boolean _showingLowDiskspaceAlert;

	/**
	 * Startup counters: when a startup download completes and the downloaded count reaches this
	 * total, the startup manager is told and both counters go back to zero.
	 */
	public static int _totalPacksToDownload = 0;
	public static int _totalPacksDownloaded = 0;

    /**
     * Time in milliseconds of the last retry message shown by didFailed.
     */
    public static double _savedTimeForFailureAlert = 0.0;

	/**
	 * Drives one pack through its states by calling the server and file manager synchronously from
	 * checkForUpdate, and, as the HTTP listener of the zip download, receives its progress and
	 * failures.
	 */
	public static class PackDownloader implements HttpClient.FileDownloadListener {

        /**
         * Values of _state; retry chooses where to resume from them: 0 to 2 restart at
         * checkForUpdate, 3 refetches the remote snapshot, 4 retries the file download, 5 does
         * nothing.
         */
        public static final int kStateUpdating = 0;
        public static final int kStateDownloading = 1;
        public static final int kStateInterrupted = 2;
        public static final int kStateIncomplete = 3;
        public static final int kStateDownloadingFiles = 4;
        public static final int kStateFinished = 5;

        /**
         * Set in downloadAllFiles: 1.0 for up to 50 files, otherwise 50 divided by the file count,
         * so 200 files give 0.25.
         */
        public float percentFiles;

            // previous downloaded values
        public float downloadProgressPrev = 0.0f;

        /**
         * Folder of the active version; unchanged files are copied from it, and it is deleted
         * after a complete update unless it is the same folder as contentPackPath.
         */
        public String previousContentPackPath;
        /**
         * Folder of the version being built, named after packVersion from the remote snapshot.
         */
        public String contentPackPath;

        public String versionID;
        public String packID;
        private boolean _isUpdating;
            private boolean _isDownloading;
        /**
         * Fraction of the current zip download, written by onProgress and reset to 0 after a
         * failed startup download.
         */
        public float downloadProgress;
            private double _delayInSeconds = 30.0;
            private int _state;
            private boolean _shouldAutoRetry;

        public Pack pack;

            // these variables hold the new remote files and files in snapshot.txt (active content pack)
        public ArrayList<Map<String, String>> remoteFiles;
        /**
         * Name and hash entries from the local snapshot; an empty list when there is no snapshot.
         */
        public ArrayList<Map<String, String>> localFiles;

        /**
         * Local snapshot id as text, set only when an update starts from a positive local id; null
         * otherwise, and updateContentPack then falls back to the ContentPacks entry.
         */
        public String localVersionId;
        public String packVersion;
        /**
         * Number of files the last downloadAllFiles pass had to download.
         */
        public int totalSize;
            private int _downloadedFilesCount = 0;
            /**
             * Files already in place, whether found, copied or unzipped; downloadProgress treats
             * them as the finished share.
             */
            private int _copiedFilesCount = 0;
            /**
             * The first pass compares against local files and copies; later passes send every
             * entry still left in remoteFiles straight to the download.
             */
            private boolean _isFirstTime = true;
            private boolean _downloadingFilesIncomplete;

            /**
             * Startup mode: progress goes to the startup manager, retries run without delay and
             * the slot limit is raised by 100.
             */
            public boolean _isFromStart;


        public boolean isUpdating() {
            return _isUpdating;
        }

        public boolean isDownloading() {
            return _isDownloading;
        }

            /**
             * Raw progress of the current zip, or 1 once finished; downloadProgress() below
             * weights it by files instead.
             */
            public float downloadingProgress()
            {
                return _state == kStateFinished ? 1.0f : downloadProgress;
            }

            public int getContentPackDownloadState() {
                return _state;
            }

        /**
         * Does nothing once finished; otherwise resumes from the step matching the current state.
         */
        public void resumeDownload() {
            if (_state != kStateFinished) {
                this.retry();
            }
        }

            /**
             * Reads the local snapshot, a JSON object with "id" and "files"; none means a fresh
             * download, otherwise an update. If the local id equals the requested version and that
             * version's database file exists, it finishes with no network call. Everything runs on
             * the calling thread, so on success finishedDownloading has already run when this
             * returns.
             */
            public void checkForUpdate(Pack packToCheck, boolean shouldAutoRetry) {
                _shouldAutoRetry = shouldAutoRetry;

                if(packToCheck != null) {

                    pack = packToCheck;
                    packID = packToCheck.getPackID();
                    versionID = packToCheck.getVersionID();

                    // get local snapshot - it may be null
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    HashMap<String, Object> localSnapshot = gson.fromJson(SmartToyFileManager.snapshotForPack(packID), type);
                    // 0 stands for no local version. versionID must be a decimal integer, since
                    // Integer.parseInt throws NumberFormatException otherwise.
                    int localVersionID = 0;
                    if(localSnapshot == null) {
                        localFiles = new ArrayList<Map<String, String>> ();
                        _state = kStateDownloading;
                        _isDownloading = true;
                    }
                    else {

                        // With a ContentPacks entry for this pack, remember the active folder so
                        // unchanged files can be copied from it.
                        if(!TextUtils.isEmpty(SmartToyFileManager.contentPacks().optString(packID))) {
                            previousContentPackPath = SmartToyFileManager.pathToPack(packID, SmartToyFileManager.contentPacks().optString(packID));
                        }

                        localFiles = (ArrayList<Map<String, String>>) localSnapshot.get("files");
                        _state = kStateUpdating;
                        _isUpdating = true;
                        // Gson turns JSON numbers into Double when the target type is Object,
                        // hence the cast and intValue.
                        localVersionID = ((Double)localSnapshot.get("id")).intValue();
                    }
                    localVersionId = null;

                    // Example: local id 7, requested "7" and the database present finishes at
                    // once; requested "8" sets localVersionId to "7" and runs the update.
                    String dbPath = SmartToyFileManager.databasePathForPack(pack.getPackID(), pack.getVersionID());
                    if(localVersionID == Integer.parseInt(pack.getVersionID()) && SmartToyFileManager.fileExist(dbPath)) {
                        finishedDownloading();
                    }
                    else {
                        if(localVersionID > 0) {
                            localVersionId = String.valueOf(localVersionID);
                        }
                        updateContentPack(packID, versionID);
                    }
                }
            }

            /**
             * Fetches the remote snapshot; an empty response leaves kStateIncomplete and, with
             * auto-retry, schedules a retry. Otherwise it prepares the folders, marks the update
             * in progress and downloads. Only when no file is missing does it save the remote
             * snapshot and finish; if files are missing, downloadAllFiles has already scheduled a
             * retry when auto-retry is on.
             */
            private void updateContentPack(String packId, String versionId) {

                String response = SmartToyServer.getRemoteSnapshot(packId, versionId);
                if (!TextUtils.isEmpty(response)) {

                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    HashMap<String, Object> remoteSnapshot = gson.fromJson(response, type);

                    remoteFiles = (ArrayList<Map<String, String>>) remoteSnapshot.get("files");
                    // The remote id, not versionID, names the target folder.
                    packVersion = String.valueOf(((Double)remoteSnapshot.get("id")).intValue());

                    // delete previous packs which didn't update successfully
                    deletePreviousUpdateInProgress();

                    // Both paths are rebuilt here because the remote version decides the target
                    // folder.
                    previousContentPackPath = null;
                    contentPackPath = null;
                    if (!TextUtils.isEmpty(SmartToyFileManager.contentPacks().optString(packID))) {

                        // When there was no local snapshot, the version recorded in ContentPacks
                        // names the active folder.
                        String localVer = localVersionId;
                        if (localVer == null) {
                            localVer = SmartToyFileManager.contentPacks().optString(packID);
                        }

                        previousContentPackPath = SmartToyFileManager.pathToPack(packID, localVer);
                    }

                    // If the remote version equals the active one, both paths are the same folder;
                    // its files then count as already present, and the folder is kept at the end.
                    contentPackPath = SmartToyFileManager.pathToPack(packID, packVersion);
                    if (!SmartToyFileManager.fileExist(contentPackPath)) {
                        SmartToyFileManager.createDirectoryForPack(packID, packVersion);
                    }

                    // keep a track for interruptions
                    setUpdateInProgress(packVersion, packID);

                    // download all needed files
                    downloadAllFiles();

                    // Set by downloadAllFiles; saving the snapshot only when nothing is missing
                    // keeps an unfinished update from looking current.
                    if (!_downloadingFilesIncomplete)
                    {
                        // new update completed so save the remote snapshot
                        SmartToyFileManager.saveSnapshotForPack(packID, gson.toJson(remoteSnapshot, type));
                        finishedDownloading();
                    }
                }
                else {

                    // This state makes retry fetch the remote snapshot again.
                    _state = kStateIncomplete;
                    if(_shouldAutoRetry)
                        scheduleUpdateRetry();
                }
            }

            /**
             * Checks only entries still in remoteFiles; found, copied and unzipped files have been
             * removed from that list, so an empty or null list counts as complete.
             */
            public boolean checkAllFilesExist() {

                // check if all needed files exists
                if(remoteFiles == null || remoteFiles.size() == 0) {
                    return true;
                }

                for (int i = 0; i < remoteFiles.size(); i++) {
                    String remoteFileName = remoteFiles.get(i).get("name");
                    if (!SmartToyFileManager.fileExist(contentPackPath + File.separator + remoteFileName)) {
                        return false;
                    }
                }

                return true;
            }

            // copy remote file from active snapshot if needed
            public boolean copyRemoteFileFromActiveDirectory(Map<String, String> remoteFile) {
                String remoteFileName = remoteFile.get("name");
                String remoteFileHash = remoteFile.get("hash");
                // A name such as ../x that resolves outside either folder is never copied.
                if (remoteFileName == null || !isInsideFolder(contentPackPath, remoteFileName) || !isInsideFolder(previousContentPackPath, remoteFileName)) {
                    return false;
                }
                for (int i = 0; i < localFiles.size(); i++) {
                    String localFileName = localFiles.get(i).get("name");

                    // if same files, check if hahses are the same
                    if (localFileName.equals(remoteFileName)) {

                        String localFileHash = localFiles.get(i).get("hash");

                        // if hashes are the same copy to the new pack folder
                        if (localFileHash.equals(remoteFileHash) && SmartToyFileManager.copyFile(previousContentPackPath + File.separator + remoteFileName, contentPackPath + File.separator + remoteFileName)) {
                            return true;
                        }
                    }
                }

                return false;
            }

            /**
             * Canonical paths resolve ".." and links; requiring the separator after the base keeps
             * a sibling such as packs/ab from passing for packs/a. An IOException counts as
             * outside.
             */
            private static boolean isInsideFolder(String folder, String name) {
                try {
                    String base = new File(folder).getCanonicalPath();
                    String target = new File(folder, name).getCanonicalPath();
                    return target.startsWith(base + File.separator);
                } catch (IOException e) {
                    return false;
                }
            }

            // check UpdatesInProgress dictionary to see if we should delete some updates
            public void deletePreviousUpdateInProgress() {

                // check UpdatesInProgress
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                HashMap<String, String> updatesInProgress = (HashMap<String, String>) SmartToyUserDefaults.getObjectValueForType("UpdatesInProgress", type);;
                if (updatesInProgress != null) {

                    String updatesInProgressVersion = updatesInProgress.get(packID);
                    if (TextUtils.isEmpty(updatesInProgressVersion) == false && updatesInProgressVersion.equals(packVersion) == false && SmartToyFileManager.fileExist(SmartToyFileManager.pathToPack(packID, updatesInProgressVersion))) {

                        // delete unfinished update
                        SmartToyFileManager.deleteFile(SmartToyFileManager.pathToPack(packID, updatesInProgressVersion));
                        updatesInProgress.remove(packID);
                    }

                    // The map is written back even when nothing changed.
                    SmartToyUserDefaults.setObjectValue("UpdatesInProgress", updatesInProgress, type);
                    SmartToyUserDefaults.synchronize();
                }
            }

            /**
             * Sorts remote files into present, copyable and to-download, downloads the rest as one
             * zip, then, only if nothing is missing, makes this version active and removes the old
             * folder. If something is missing it marks the pass incomplete and, with auto-retry,
             * schedules a retry.
             */
            public void downloadAllFiles() {

                _state = kStateDownloadingFiles;

                ArrayList<Map<String, String>> filesToDownload = new ArrayList<Map<String, String>>();
                if (_isFirstTime) {

                    ArrayList<Map<String, String>> itemsToDelete = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < remoteFiles.size(); i++) {

                        // check local pack files first
                        String remoteFileName = remoteFiles.get(i).get("name");
                        // A file already in the target folder, for example from an interrupted run
                        // of the same version, counts as copied.
                        if (!SmartToyFileManager.fileExist(contentPackPath + File.separator + remoteFileName)) {

                            // if needed copy some files from active folder
                            if (previousContentPackPath != null && SmartToyFileManager.fileExist(previousContentPackPath + File.separator + remoteFileName)) {

                                if (copyRemoteFileFromActiveDirectory(remoteFiles.get(i))) {
                                    _copiedFilesCount++;
                                    itemsToDelete.add(remoteFiles.get(i));
                                }
                                else {
                                    filesToDownload.add(remoteFiles.get(i));
                                }
                            }
                            else {
                                filesToDownload.add(remoteFiles.get(i));
                            }
                        }
                        else {
                            _copiedFilesCount++;
                            itemsToDelete.add(remoteFiles.get(i));
                        }
                    }
                    // From here remoteFiles lists only files still needed, which later passes and
                    // checkAllFilesExist rely on.
                    remoteFiles.removeAll(itemsToDelete);

                }
                else {
                    // Same list object as remoteFiles, so removals made in downloadFilesAsZip also
                    // change this list.
                    filesToDownload = remoteFiles;
                }

                Log.e("filesToDownload: %d, pack = %s, version = %s", filesToDownload.size(), packID, packVersion);

                _isFirstTime = false;
                totalSize = filesToDownload.size();

                if(totalSize > 0) {
                    percentFiles = 1.0f;
                    // Example: 120 files give 50 / 120, about 0.417.
                    if(totalSize > 50) {
                        percentFiles = 50.0f / totalSize;
                    }

                    // download files
                    downloadFilesAsZip(filesToDownload);
                }

		        // make sure all files were downloaded before saving the snapshot
                if(!checkAllFilesExist()) {
                    // Checked by updateContentPack and retry; the incomplete flag makes the next
                    // retry call downloadAllFiles again.
                    _downloadingFilesIncomplete = true;
                    _downloadedFilesCount = 0;
                    
                    if(_shouldAutoRetry) {
                        scheduleUpdateRetry();
                    }
                }
                else {

                    _downloadingFilesIncomplete = false;

                    // set content pack - good place to save ContentPack entry in SmartToyUserPreferences. Make sure all files exist first
                    try {
                        // ContentPacks maps pack ID to active version and is stored as JSON text;
                        // it is written only after every file exists, so an earlier stop leaves
                        // the old version active.
                        SmartToyFileManager.contentPacks().put(packID, packVersion);
                        SmartToyUserPreferences.putString("ContentPacks", SmartToyFileManager.contentPacks().toString());
                        SmartToyUserPreferences.synchronize();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A null version removes the in-progress mark, so the next run keeps this
                    // folder.
                    setUpdateInProgress(null, packID);

                    // delete previous pack folder in case we copied some files
                    if (previousContentPackPath != null && !previousContentPackPath.equals(contentPackPath)) {
                        SmartToyFileManager.deleteDirRecursively(previousContentPackPath);
                    }
                }
            }

            /**
             * Records or, when packVer is null, clears the version being built for a pack in
             * UpdatesInProgress, creating the map when none is stored.
             */
            public void setUpdateInProgress(String packVer, String packId) {

                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                HashMap<String, String> updatesInProgress = (HashMap<String, String>) SmartToyUserDefaults.getObjectValueForType("UpdatesInProgress", type);
                if(updatesInProgress == null) {
                    updatesInProgress = new HashMap<String, String>();
                }

                if(packVer == null) {
                    updatesInProgress.remove(packId);
                }
                else {
                    updatesInProgress.put(packId, packVer);
                }

                SmartToyUserDefaults.setObjectValue("UpdatesInProgress", updatesInProgress, type);
                SmartToyUserDefaults.synchronize();
            }

            /**
             * Delay is 1, or 5 without network, and 0 in startup mode regardless of network, in
             * whatever unit scheduleOnExecutor takes; the retry then runs on that executor, not on
             * the calling thread.
             */
            public void scheduleUpdateRetry() {
                double delay =  1.0;
                if(!SmartToy.isNetworkAvailable()) {
                    delay = 5.0;
                }

                if(_isFromStart) {
                    delay = 0.0;
                }

                SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        PackDownloader.this.retry();
                    }
                }, delay);
            }

            /**
             * Resumes from the step matching _state; kStateFinished and unknown values do nothing.
             */
            public void retry() {

                switch(_state) {
                    case kStateUpdating:
                    case kStateDownloading:
                    case kStateInterrupted:
                        checkForUpdate(pack, _shouldAutoRetry);
                        break;

                    case kStateIncomplete:
                        updateContentPack(packID, versionID);
                        break;

                    // Acts only when the last file pass was incomplete. After a pass that leaves
                    // nothing missing, it copies the pack folder's own snapshot.txt into the
                    // snapshots folder, if the folder exists, and then finishes.
                    case kStateDownloadingFiles:
                        if(_downloadingFilesIncomplete) {
                            downloadAllFiles();
                            if(!_downloadingFilesIncomplete) {
                                String packPath = SmartToyFileManager.pathToPack(packID, versionID);
                                if(SmartToyFileManager.fileExist(packPath)) {

                                    String sourcePath = packPath + File.separator + "snapshot.txt";
                                    String destPath = SmartToyFileManager.pathToSnapshot(packID);

                                    // copy snapshot.txt from content pack to Snapshots folder
                                    SmartToyFileManager.copyFile(sourcePath, destPath);
                                }

                                finishedDownloading();
                            }
                        }
                        break;

                    case kStateFinished:
                    default:
                        break;
                }

            }

            /**
             * Marks the pack finished, reports full progress to the startup manager in startup
             * mode or posts a progress notification otherwise, then hands off to the manager. The
             * incomplete flag is passed on so that the finished-pack counter skips incomplete
             * results.
             */
            private void finishedDownloading() {
                _state = kStateFinished;
                _isDownloading = false;
                _isUpdating = false;

                if (_isFromStart && _totalPacksToDownload > 0)
                {
                    if (SmartToyStartupManager.progressUpdate(1.0f, packID))
                        downloadProgressPrev = 0.0f;
                }
                else  {
                    postDownloadProgress();
                }

                // inform ContentPackDownloadManager that downloading is complete
                downloadingCompleteForPackID(packID, _isFromStart, _downloadingFilesIncomplete);
            }

            private void postDownloadProgress() {

                // Observers of PacksDownloadInProgress-<pack ID> receive this downloader.
                String notificationName = String.format("PacksDownloadInProgress-%s", packID);
                SmartToyObservationCenter.getInstance().notifyObservers(notificationName, this);
            }


            /**
             * Skips the request when something exists at the zip path without its extension.
             * Otherwise queryURLForFilesToDownload builds the URL and fills filesToDownload with
             * the files it asks for; after a successful download they are unzipped, counted as
             * placed and dropped from remoteFiles. The zip is deleted either way and the result is
             * always true; callers use checkAllFilesExist to decide.
             */
            public boolean downloadFilesAsZip(ArrayList<Map<String, String>> files)
            {
                // make sure Downloads folder exist
                SmartToyFileManager.createZipDownloadsDirectoryIfNeeded();

                String folderPath = SmartToyFileManager.pathToZipForPackID(packID);
                // The zip path is the folder path with .zip appended.
                String downloadPath = String.format("%s.zip", folderPath);
                int localTotalFilesCount = files.size();

                boolean downloaded = false;
                ArrayList<Map<String, String>> filesToDownload = new ArrayList<>();
                if(!SmartToyFileManager.fileExist(folderPath))
                {
                    String queryURL;
                    try {
                        queryURL = SmartToyFileManager.queryURLForFilesToDownload(files, false, _isFromStart, filesToDownload);
                        downloaded = SmartToyServer.downloadFile(queryURL, downloadPath, null, this);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // unzip all packs
                if(downloaded)
                {
                    SmartToy.unzip(downloadPath, contentPackPath, null);

                    _copiedFilesCount += filesToDownload.size();
                    remoteFiles.removeAll(filesToDownload);
                }

                // delete zip file
                SmartToyFileManager.deleteFile(downloadPath);
                // Set to the requested count whether or not the download worked.
                _downloadedFilesCount = localTotalFilesCount;

                return true;
            }

        /**
         * In startup mode the weighted progress sent to the startup manager is computed before the
         * new value is stored; observers are then notified with it.
         */
        @Override
        public void onProgress(float progress) {

            if (_isFromStart && _totalPacksToDownload > 0)
            {
                if (SmartToyStartupManager.progressUpdate(downloadProgress(), packID))
                    downloadProgressPrev = 0.0f;
            }

            downloadProgress = progress;
            postDownloadProgress();
        }

        @Override
        public void didComplete(String url, Object userInfo, String downloadPath) {
            // do nothing
        }

        /**
         * Acts only in startup mode: reports progress, resets it, and shows the retry message at
         * most once per kMinTimeDifference. Example: a failure at 10000 ms with a saved 3000 shows
         * it and saves 10000; another at 12000 is skipped.
         */
        @Override
        public void didFailed(String url, Object userInfo, String downloadPath) {

            if (_isFromStart && _totalPacksToDownload > 0)
            {
                SmartToyStartupManager.progressUpdate(downloadProgress(), packID);
                downloadProgressPrev = 0.0f;
                downloadProgress = 0.0f;

                double currentTime = System.currentTimeMillis();
                if (currentTime > _savedTimeForFailureAlert + kMinTimeDifference)
                {
                    _savedTimeForFailureAlert = currentTime;
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_RETRY_DOWNLOAD, null, null);
                }
            }
        }

        /**
         * Files already placed count as done, and the current zip covers at most 50 of the rest.
         * Example: 200 files, 120 placed, zip at 0.5: chunk 50, 0.5 * 50 / 200 = 0.125, plus 120 /
         * 200 = 0.6, giving 0.725.
         */
        public float downloadProgress() {

            if(_state == kStateFinished)
            {
                return 1.0f;
            }

            float progress = 0.0f;
            // The pack's file count is used because remoteFiles shrinks as files are placed; a
            // null remoteFiles gives 0.
            int totalFilesCount = (remoteFiles == null) ? 0 : (int)pack.getFilescount();

            if (totalFilesCount > 0)
            {
                // files are downloaded in chunks of at most 50
                int chunkFilesCount = ((totalFilesCount - _copiedFilesCount) > 50) ? 50 : totalFilesCount - _copiedFilesCount;
                float currentProgress = downloadProgress * chunkFilesCount / totalFilesCount;
                progress = (float)_copiedFilesCount / totalFilesCount + currentProgress;
            }

            return progress;
        }

        @Override
        public void didFailedDueToLowDiskSpace(String url, Object userInfo, String downloadPath) {
            handleLowDiskSpaceWarning();
        }
    }

	/**
	 * Fetches a pack's thumbnail as a zip and extracts the image to the pack's thumbnail path.
	 */
	public static class IconDownloader implements HttpClient.FileDownloadListener {

		public String downloadPath = null;
		public String packID = null;

		public void createThumbnailDownloadsDirectoryIfNeeded() {

			String thumbnailDownloadsFolder = SmartToyFileManager.pathToThumbnailDownloadsFolder();
			if (SmartToyFileManager.fileExist(thumbnailDownloadsFolder) == false) {
				File file = new File(thumbnailDownloadsFolder);
				file.mkdirs();
			}
		}

		/**
		 * An existing zip at the download path means nothing is done. HD tablets use the large
		 * thumbnail when getThumbnailLarge is neither "false" nor empty. The zip is extracted to a
		 * folder named after the thumbnail path without .png, and the chosen image is copied to
		 * the thumbnail path. Zip and folder are then deleted, and completion is reported only if
		 * the image exists.
		 */
		public void downloadThumbnailForPack(Pack pack) {

			this.createThumbnailDownloadsDirectoryIfNeeded();
			packID = pack.getPackID();

			// set download paths
			downloadPath = SmartToyFileManager.pathToThumbnailZipForPackID(packID);

			if (SmartToyFileManager.fileExist(downloadPath) == false) {

                // getThumbnailLarge must be non-null, since equals is called on it.
                boolean useLargeThumbnail = SmartToyApplication.getInstance().isHD() && SmartToy.isTablet() && !pack.getThumbnailLarge().equals("false") && !TextUtils.isEmpty(pack.getThumbnailLarge());

                String thumb = (useLargeThumbnail) ? pack.getThumbnailLarge() : pack.getThumbnail();
                String queryURL = String.format("%s/api/zip?files[]=%s", "https://www.content-host.example", thumb);
                boolean downloaded = SmartToyServer.downloadFile(queryURL, downloadPath, null, this);
                if (downloaded) {

                    if(SmartToyFileManager.fileExist(downloadPath)) {

                        String thumbPath = SmartToyFileManager.pathToThumbnailForPackID(packID);
                        // Example: a thumbnail path ending in p1.png gives the extraction folder
                        // p1 beside it.
                        String folder = thumbPath.replace(".png", "");
                        String thumbnailLargePath = (useLargeThumbnail) ? String.format("%s/thumbnail-large.png", folder) : String.format("%s/thumbnail.png", folder);

                        SmartToy.unzip(downloadPath, folder, null);
                        SmartToyFileManager.deleteFile(downloadPath);

                        SmartToyFileManager.copyFile(thumbnailLargePath, thumbPath);
                        SmartToyFileManager.deleteFile(folder);

                        if(SmartToyFileManager.fileExist(thumbPath)) {
                            // inform ContentPackDownloadManager that download is complete
                            thumbnailDownloadComplete(pack);
                        }
                    }
				}
			}
		}

		@Override
		public void onProgress(float progress) {
			// do nothing
		}

		/**
		 * Posts <pack ID>-ThumbnailUpdate, with the pack ID taken from userInfo, only when the
		 * downloaded file exists.
		 */
		@Override
		public void didComplete(String url, Object userInfo, String downloadPath) {

			if(SmartToyFileManager.fileExist(downloadPath)) {

                String packID = (String) userInfo;
                String notificationName = String.format("%s-ThumbnailUpdate", packID);
                SmartToyObservationCenter.getInstance().notifyObservers(notificationName, this);
            }
		}

		@Override
		public void didFailed(String url, Object userInfo, String downloadPath) {
            // do nothing
		}

        @Override
        public void didFailedDueToLowDiskSpace(String url, Object userInfo, String downloadPath) {
            handleLowDiskSpaceWarning();
        }
    }

    public interface PackDownloaderDelegate {
        void downloadProgressNotification(PackDownloader downloader, String packID);
    }

	/**
	 * Empties all four collections; counters and the alert flag keep their values, and running
	 * downloaders only lose their entries.
	 */
	public static void cleanup() {
		_packDownloadsInProgress.clear();
		_thumbnailDownloadsInProgress.clear();
		_concurrentDownloads.clear();
		_downloadsQueue.clear();
	}

	/**
	 * A new pack gets a downloader, which starts now if a slot is free or is queued otherwise. A
	 * known pack is resumed only when its state is incomplete or interrupted; in any other state
	 * the call does nothing.
	 */
	public static void startContentPackDownloadForContentPack(Pack purchasedPack, boolean isFromStart) {

        Log.e("Downloading pack: %s", purchasedPack.getPackID());

		String packID = purchasedPack.getPackID();
        // Normal limit 3, startup limit 103.
        int maxDownloads = kMaxConcurrentPackDownloads + (isFromStart ? 100 : 0);

        PackDownloader currentDownloadManager = _packDownloadsInProgress.get(packID);
        if (currentDownloadManager == null) {

            PackDownloader downloader = new PackDownloader();
            downloader.pack = purchasedPack;
            downloader.packID = purchasedPack.getPackID();
            downloader.versionID = purchasedPack.getVersionID();
            downloader._isFromStart = isFromStart;

            // String literals are interned, so any code locking this literal shares the monitor;
            // only the map insert runs inside it.
            synchronized (PACKS_DOWNLOAD_SYNC_KEY) {
                _packDownloadsInProgress.put(packID, downloader);
            }

            if (_concurrentDownloads.size() < maxDownloads) {

                if (!_concurrentDownloads.contains(packID)) {
                    _concurrentDownloads.add(packID);
                }

                // Runs synchronously, so this returns only after the snapshot fetch and file
                // download.
                downloader.checkForUpdate(purchasedPack, true);
            }
            else {
                // The downloader stays in the map so the queue can find it later.
                _downloadsQueue.add(packID);
            }
        }
        else  {

            int state = currentDownloadManager.getContentPackDownloadState();
            if (state == PackDownloader.kStateIncomplete || state == PackDownloader.kStateInterrupted)
            {
                currentDownloadManager.resumeDownload();
            }
        }
	}

	/**
	 * Returns 1.0 when no downloader exists, which covers both finished and never-started packs;
	 * otherwise the raw progress of its current zip.
	 */
	public static float downloadProgressForPackID(String packID) {

		float value = 1.0f;

		PackDownloader downloader = _packDownloadsInProgress.get(packID);

        if (downloader != null)
        {
            value = downloader.downloadProgress;
        }
		return value;
	}

	public static PackDownloader downloaderForPackID(String packID) {
		return _packDownloadsInProgress.get(packID);
	}

	public static boolean isPackCurrentlyDownloading(String packID) {
		return (_concurrentDownloads.contains(packID));
	}

	/**
	 * Under the shared lock, counts a complete pack, drops its downloader and slot, starts the
	 * first queued pack if a slot is free, and tells the startup manager when startup downloads
	 * are done.
	 */
	public static void downloadingCompleteForPackID(String packID, boolean isFromStart, boolean isIncomplete) {
		String toBeDownloadedPackID = null;
		PackDownloader downloader = null;

        // make sure no other thread will modify the download lists
        synchronized (PACKS_DOWNLOAD_SYNC_KEY)
        {
    		if (!isIncomplete)
            {
                Log.e("finished downloading pack: %s", packID);
                _totalPacksDownloaded++;
            }

    		// remove the downloader
    		if (_packDownloadsInProgress.get(packID) != null)
                _packDownloadsInProgress.remove(packID);

    		// remove from downloading array
    		if (_concurrentDownloads.contains(packID)) {
    			int indexForCurrentObject = _concurrentDownloads.indexOf(packID);
    			_concurrentDownloads.remove(indexForCurrentObject);
    		}

            // make sure there is room for another download
            if (_concurrentDownloads.size() < (kMaxConcurrentPackDownloads + (isFromStart ? 100 : 0)))
            {
                // see if there are more packs in the queue
    			if (_downloadsQueue.size() > 0) {

    				// pick the top pack from downloads queue
    				toBeDownloadedPackID = _downloadsQueue.get(0);
    				if (toBeDownloadedPackID != null && _concurrentDownloads.contains(toBeDownloadedPackID) == false)
                        _concurrentDownloads.add(toBeDownloadedPackID);

    	            // download the top pack from downloads queue
    	            downloader = _packDownloadsInProgress.get(toBeDownloadedPackID);
    	            synchronized (_downloadsQueue)
    	            {
    	                if (_downloadsQueue.contains(toBeDownloadedPackID))
    	                    _downloadsQueue.remove(toBeDownloadedPackID);
    	            }
    			}

                // The next pack runs on this thread while the lock is held; its own completion
                // re-enters this method, which Java's reentrant monitors allow.
                if (downloader != null)
                {
                    downloader.checkForUpdate(downloader.pack, true);
                }
            }

            // Example: 4 to download and 4 downloaded ends startup downloading and resets both
            // counters.
            if (isFromStart && _totalPacksToDownload - _totalPacksDownloaded <= 0)
            {
                SmartToyStartupManager.downloadComplete();
                _totalPacksToDownload = 0;
                _totalPacksDownloaded = 0;
            }
        }
	}

	/**
	 * Does nothing when the thumbnail file exists or a thumbnail download for the pack is already
	 * recorded.
	 */
	public static void startThumbnailDownloadForContentPack(Pack pack) {

		// do some checks before
		String packID = pack.getPackID();
		if (SmartToyFileManager.fileExist(SmartToyFileManager.pathToThumbnailForPackID(packID)) == false) {

			IconDownloader downloader = _thumbnailDownloadsInProgress.get(packID);
			if (downloader == null) {

				downloader = new IconDownloader();
				_thumbnailDownloadsInProgress.put(packID, downloader);

				// start thumbnail download
                downloader.downloadThumbnailForPack(pack);
            }
        }
    }

	/**
	 * Saves the thumbnail hash under ThumbnailHash-<pack ID>, choosing the large one by the same
	 * rule as the download, and removes the downloader.
	 */
	public static void thumbnailDownloadComplete(Pack pack) {

		String packID = pack.getPackID();

		// save thumbnail hash
		if (pack.isThumbPresentRemotely()) {

            boolean useLargeThumbnail = SmartToyApplication.getInstance().isHD() && SmartToy.isTablet() && !pack.getThumbnailLarge().equals("false") && !TextUtils.isEmpty(pack.getThumbnailLarge());

            String hash = (useLargeThumbnail) ? pack.getThumbnailLargeHash() : pack.getThumbnailHash();
            SmartToyUserDefaults.setObjectValue(String.format("ThumbnailHash-%s", packID), hash);
            SmartToyUserDefaults.synchronize();
        }

        // remove the downloader
        if (_thumbnailDownloadsInProgress.get(packID) != null)
            _thumbnailDownloadsInProgress.remove(packID);
    }

	public static boolean packsDownloadInProgress() {
		return _packDownloadsInProgress.size() > 0;
	}

	/**
	 * Shows the alert when no timestamp is stored or more than 60000 has passed by
	 * timeIntervalSinceDate, and only if none is showing; the flag is set only when
	 * showLowDiskSpaceAlert reports it shown. Any exception is printed and ignored.
	 */
	public static void handleLowDiskSpaceWarning() {

		boolean showAlert = false;
		try {
			Date lastShownDate = DateUtil.dateFromString(SmartToyUserDefaults.getStringValue("lowDiskMessageTimeStamp"));
			double difference = (lastShownDate == null) ? 0.0 : SmartToy.timeIntervalSinceDate(new Date(), lastShownDate);

			if (lastShownDate == null || (lastShownDate != null && difference > 60000)) {
				showAlert = true;
			}

			if (_showingLowDiskspaceAlert == false && showAlert) {
				boolean shown = SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showLowDiskSpaceAlert();
				_showingLowDiskspaceAlert = shown ? true : false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamping the time here makes the next alert wait out the interval.
	 */
	public static void lowDiskSpaceYesTapped() {
		_showingLowDiskspaceAlert = false;
		SmartToyUserDefaults.putString("lowDiskMessageTimeStamp", DateUtil.stringFromDate(new Date()));
	}


}
