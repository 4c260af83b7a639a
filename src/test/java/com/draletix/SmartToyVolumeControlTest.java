/*
 * Checks that the shared volume control, once monitoring, reports a new media-stream volume to its
 * listener exactly once. The reported value is the new level divided by the stream maximum. The
 * listener is removed in finally because the control is a shared instance that outlives the test.
 */
package com.draletix;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class SmartToyVolumeControlTest {

	@Test
	public void listenersHearANewMediaVolumeOnce() throws Exception {
		TestDelegate.install();
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A copy-on-write list lets the callback add entries from a thread other than the test's
		// without breaking the polling reads.
		final List<Float> heard = new CopyOnWriteArrayList<Float>();
		SmartToyVolumeControl.VolumeChangeListener listener = new SmartToyVolumeControl.VolumeChangeListener() {
			@Override
			public void volumeChanged(float volume) {
				heard.add(volume);
			}
		};
		SmartToyVolumeControl control = SmartToyVolumeControl.sharedVolumeControl();
		control.addVolumeChangeListener(listener);
		control.startVolumeMonitor();
		try {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
			// With a maximum of 15, for example, this gives 1/15 ≈ 0.0667; computing it the same
			// way allows an exact float comparison.
			float expected = 1.0f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The test polls for up to 60 rounds of 50 ms, about 3 s, for the first report.
			for (int i = 0; i < 60 && !heard.contains(expected); i++) {
				Thread.sleep(50);
			}
			assertEquals(expected, control.getVolume(), 0.0f);
			// It waits 1.5 s more, so a repeated report of the unchanged volume would show up as a
			// second entry.
			Thread.sleep(1500);
			assertEquals(1, Collections.frequency(heard, expected));
		} finally {
			control.removeVolumeChangeListener(listener);
		}
	}
}
