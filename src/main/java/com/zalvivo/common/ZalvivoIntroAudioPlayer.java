/*
 * Plays asset audio clips through one reused MediaPlayer, and pauses, resumes and releases it
 * along with the activity lifecycle. Before each clip it reads the shared volume; if that is below
 * the low threshold and the warning was never handled, it shows a non-cancelable dialog instead of
 * playing. volumeChanged then waits for the volume to rise past the threshold, saves that in user
 * defaults, dismisses the dialog and plays the clip kept in currentAudioPath.
 */
package com.zalvivo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.draletix.SmartToy;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyVolumeControl;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

public class ZalvivoIntroAudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        SmartToyVolumeControl.VolumeChangeListener {

    private MediaPlayer audioPlayer = null;
    private MediaPlayer.OnCompletionListener completionListener = null;
    private String currentAudioPath = null;
    /**
     * True only while a clip is held paused by onPause, so onResume resumes just that clip.
     */
    private boolean pausedInLifecycle = false;
    /**
     * Read from user defaults, so once the low-volume prompt has been cleared it is skipped on
     * later runs too.
     */
    private boolean handledLowVolume = false;
    /**
     * Static and shared by all instances; it is set while the warning dialog waits, and
     * volumeChanged acts only then.
     */
    public static boolean handleLowVolume = false;
    public static String LOW_VOLUME_HANDLED = "LOW_VOLUME_HANDLED";
    /**
     * Static, and a new dialog is built only while this is null.
     */
    private static AlertDialog dialog = null;

    public ZalvivoIntroAudioPlayer() {
        super();
        SmartToyVolumeControl.sharedVolumeControl().addVolumeChangeListener(this);
        audioPlayer = new MediaPlayer();
        handledLowVolume = SmartToyUserDefaults.getBooleanValue(LOW_VOLUME_HANDLED);
    }

    public void playAudioForSlide(String audioPath) {
        this.currentAudioPath = audioPath;
        // The check runs in a main-thread Runnable with zero delay, so the dialog is built on the
        // UI thread even when this is called from another thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                float volume = SmartToyVolumeControl.sharedVolumeControl().getVolume();
                if (!handledLowVolume && volume < SmartToy.LOW_VOLUME_THRESHHOLD && dialog == null) {
                    handleLowVolume = true;
                    Activity mainActivity = ZalvivoActivity.getInstance();
                    dialog = new AlertDialog.Builder(mainActivity).setMessage(ZalvivoUtil.getLocalizedString(R.string.increase_volume_msg)).setCancelable(false).create();

                    dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    dialog.setOnKeyListener(null);
                    dialog.show();
                } else {
                    delayedPlayAudioForSlide(currentAudioPath);
                }
            }
        }, 0);
    }

    /**
     * Opens the asset through the main activity, prepares synchronously and starts; any failure is
     * printed and that clip is skipped.
     */
    private void delayedPlayAudioForSlide(String audioPath) {
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
        }
        try {
            audioPlayer.reset();
            AssetFileDescriptor afd;
            ZalvivoActivity mainActivity = ZalvivoActivity.getInstance();
            afd = mainActivity.getAssets().openFd(audioPath);
            audioPlayer.setOnErrorListener(this);
            audioPlayer.setOnCompletionListener(this);
            try {
                audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor may be closed once setDataSource returns, and the finally block
                // closes it even when that call throws.
                afd.close();
            }
            audioPlayer.prepare();
            audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        try {
            // Restarts only a clip that onPause halted; a clip that finished or never started
            // stays silent.
            if (audioPlayer != null && pausedInLifecycle && !audioPlayer.isPlaying()) {
                pausedInLifecycle = false;
                audioPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
                pausedInLifecycle = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        // Unregistering first keeps a later volume change from starting playback on the released
        // player.
        SmartToyVolumeControl.sharedVolumeControl().removeVolumeChangeListener(this);
        try {
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // for it.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    public MediaPlayer.OnCompletionListener getCompletionListener() {
        return completionListener;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void volumeChanged(float vol) {
        if (handleLowVolume && !handledLowVolume) {
            if (vol > SmartToy.LOW_VOLUME_THRESHHOLD) {
                handleLowVolume = false;
                handledLowVolume = true;
                SmartToyUserDefaults.putBoolean(LOW_VOLUME_HANDLED, handledLowVolume);
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Posted to the main looper so playback runs on the same thread as the normal path
                // in playAudioForSlide.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        delayedPlayAudioForSlide(currentAudioPath);
                    }
                });
            }
        }
    }

}
