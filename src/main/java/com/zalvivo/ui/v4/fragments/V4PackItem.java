/*
 * A list-cell view for one content pack that shows its thumbnail, a lock overlay, a status label
 * and a download progress bar. setDataSource binds a pack, sets the starting look from purchase
 * and download state, and subscribes to two notification names built from the pack ID.
 * handleNotification routes those notifications to markPurchased or downloadProgressNotification.
 * Visibility decisions end in markDownloadComplete, which rechecks the files itself. The child
 * view fields must already be assigned before setDataSource is called, and the subscription is
 * dropped when the download finishes or the view detaches.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.draletix.ContentPackDownloadManager;
import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyObservationCenter;
import com.zalvivo.common.Macros;
import com.zalvivo.managers.ZalvivoBitmapCacheManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.AspectRatioTextView;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup (R.layout.v4_pack_item)
public class V4PackItem extends LinearLayout implements SmartToyObservationCenter.SmartToyObserver
{
    @ViewById RelativeLayout rootView;
    @ViewById ImageView packImage;
    @ViewById ProgressBar progressIndicator;
    @ViewById AspectRatioTextView statusLabel;
    @ViewById ImageView packParentLock;
    
    // The bound pack, or null when none is bound; handleNotification ignores every notification
    // while it is null, and onDetachedFromWindow uses it to unsubscribe.
    private Pack pack;
    
    public V4PackItem(Context context)
    {
        super(context);
    }
    
    public V4PackItem(Context pContext, AttributeSet attrs)
    {
        super(pContext, attrs);
    }
    
    public V4PackItem(Context pContext, AttributeSet attrs, int defStyle)
    {
        super(pContext, attrs, defStyle);
        
    }
    
    @AfterViews
    public void viewsPopulated()
    {
        SmartToy.setupLayout(this);
        
    }
    
    public void setDataSource(Pack pPack)
    {
        // Cleared first so that a null argument leaves no earlier pack behind for notifications to
        // act on.
        pack = null;
        if (pPack != null)
        {
            pack = pPack;
            // Subscriptions are keyed by pack ID; for ID "p7" this view listens to
            // "PackPurchased-p7" and "PacksDownloadInProgress-p7".
            registerForNotifications(true, pPack);
            progressIndicator.setProgress(0);
            String thumbnailPath = SmartToyFileManager.pathToThumbnailForPackID(pPack.getPackID());
            // The last argument is 64 when Macros.isLD is set and 128 otherwise.
            BitmapDrawable bitmap = ZalvivoBitmapCacheManager.getInstance().getBitmapDrawableSync(thumbnailPath, !Macros.isHD, Macros.isLD
                    ? 64
                    : 128);
            // With no bitmap the image view keeps whatever drawable it already had.
            if (bitmap != null)
            {
                packImage.setImageDrawable(bitmap);
            }
            packImage.setVisibility(VISIBLE);
            if (SmartToy.isPackPurchased(pPack))
            {
                packParentLock.setVisibility(INVISIBLE);
                ContentPackDownloadManager.PackDownloader downloader = ContentPackDownloadManager.downloaderForPackID(pPack.getPackID());
                // Counts as complete only if the pack folder exists and the content-pack lookup
                // for the ID gives a non-null result.
                boolean downloadComplete = SmartToyFileManager.fileExist(SmartToyFileManager.pathToPackFolder(pPack.getPackID())) &&
                        SmartToyFileManager.contentPacks().optString(pPack.getPackID()) != null;
                if (downloader != null)
                {
                    // A downloader that is still downloading overrides the file checks and keeps
                    // the pack shown as incomplete.
                    downloadComplete = downloadComplete && !downloader.isDownloading();
                }
                if (!downloadComplete)
                {
                    // When downloader is null, this call changes nothing, so the label and bar
                    // keep their earlier visibility.
                    downloadProgressNotification(downloader);
                }
                else
                {
                    markDownloadComplete(true, pPack, statusLabel, progressIndicator, packParentLock);
                }
            }
            else
            {
                // An unpurchased pack shows only the lock, with no status or progress.
                packParentLock.setVisibility(VISIBLE);
                statusLabel.setVisibility(INVISIBLE);
                progressIndicator.setVisibility(INVISIBLE);
            }
        }
        else
        {
            // With no pack, every child view is hidden.
            packParentLock.setVisibility(INVISIBLE);
            statusLabel.setVisibility(INVISIBLE);
            progressIndicator.setVisibility(INVISIBLE);
            packImage.setVisibility(INVISIBLE);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Unsubscribes for the last bound pack; nothing happens when pack is null.
        registerForNotifications(false, pack);
        super.onDetachedFromWindow();
    }
    
    // Adds this view as an observer when register is true and removes it when false; a null pack
    // skips both.
    public void registerForNotifications(boolean register, Pack pPack)
    {
        if (pPack != null)
        {
            if (register)
            {
                SmartToyObservationCenter.getInstance().addObserver("PackPurchased-" + pPack.getPackID(),
                        this);
                SmartToyObservationCenter.getInstance().addObserver("PacksDownloadInProgress-" + pPack.getPackID(),
                        this);
            }
            else
            {
                SmartToyObservationCenter.getInstance().removeObserver("PackPurchased-" + pPack.getPackID(),
                        this);
                SmartToyObservationCenter.getInstance().removeObserver("PacksDownloadInProgress-" + pPack.getPackID(),
                        this);
            }
        }
    }
    
    public void markPurchased()
    {
        // Reads pack without a null check; handleNotification only calls this after confirming
        // pack is set.
        int visibility = SmartToy.isPackPurchased(pack) ? View.INVISIBLE : View.VISIBLE;
        packParentLock.setVisibility(visibility);
        
        ContentPackDownloadManager.PackDownloader downloader = ContentPackDownloadManager.downloaderForPackID(pack.getPackID());
        // An updating downloader is not forwarded here.
        if (downloader != null && !downloader.isUpdating())
        {
            downloadProgressNotification(downloader);
        }
    }
    
    public void downloadProgressNotification(Object notificationObject)
    {
        // The argument must be a PackDownloader or null, or the cast throws ClassCastException.
        ContentPackDownloadManager.PackDownloader downloader = (ContentPackDownloadManager.PackDownloader) notificationObject;
        if (downloader != null)
        {
            // "Updating" wins over "downloading"; if neither holds, the label text is left as it
            // was.
            if (downloader.isUpdating())
            {
                statusLabel.setText(ZalvivoUtil
                        .getLocalizedString(R.string.updating));
            }
            else if (downloader.isDownloading())
            {
                statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.downloading));
            }
            // Progress is a fraction, so 0.42 sets the bar to 42. A value of exactly 0 leaves the
            // bar where it was.
            float progress = downloader.downloadProgress();
            
            if (progress < 1.0f)
            {
                // Passing false forces the label and bar visible, while the lock still follows
                // purchase state.
                markDownloadComplete(false, pack, statusLabel, progressIndicator, packParentLock);
                if (progress > 0)
                {
                    progressIndicator.setProgress((int) (progress * 100));
                }
                
                progressIndicator.setVisibility(VISIBLE);
                statusLabel.setVisibility(VISIBLE);
            }
            else
            {
                // At 1.0 or more the pack is shown complete, listeners of "UpdateChildPacksView"
                // are told, and this view stops listening, so later notifications for the pack are
                // ignored.
                markDownloadComplete(true, pack, statusLabel, progressIndicator, packParentLock);
                SmartToyObservationCenter.getInstance().notifyObservers("UpdateChildPacksView", null);
                if (pack != null)
                {
                    SmartToyObservationCenter.getInstance().removeObserver("PackPurchased-" + pack.getPackID(), this);
                    SmartToyObservationCenter.getInstance().removeObserver("PacksDownloadInProgress-" + pack.getPackID(),
                            this);
                }
            }
        }
    }
    
    public void markDownloadComplete(boolean downloadCompleted, Pack pPack, AspectRatioTextView pStatusLabel,
                                     ProgressBar pProgressIndicator, ImageView pPackParentLock)
    {
        // The flag is only a request: it is ANDed with the folder check and the content-pack
        // lookup. Label and bar hide only when all three hold, and the lock hides only when the
        // pack is purchased.
        String packID = pPack.getPackID();
        downloadCompleted = downloadCompleted
                && SmartToyFileManager.fileExist(SmartToyFileManager.pathToPackFolder(packID))
                && SmartToyFileManager.contentPacks().opt(packID) != null;
        pStatusLabel.setVisibility(downloadCompleted ? View.INVISIBLE : View.VISIBLE);
        pProgressIndicator.setVisibility(downloadCompleted ? View.INVISIBLE : View.VISIBLE);
        pPackParentLock.setVisibility(SmartToy.isPackPurchased(pPack) ? View.INVISIBLE
                : View.VISIBLE);
    }
    
    @Override
    public void handleNotification(String pName, Object... pArgs)
    {
        if (pack != null)
        {
            
            if (pName.equals("PackPurchased-" + pack.getPackID()))
            {
                markPurchased();
            }
            else if (pName.equals("PacksDownloadInProgress-" + pack.getPackID()) && pArgs != null && pArgs.length > 0)
            {
                downloadProgressNotification(pArgs[0]);
            }
        }
    }
    
    public Pack getPack()
    {
        return pack;
    }
    
}
