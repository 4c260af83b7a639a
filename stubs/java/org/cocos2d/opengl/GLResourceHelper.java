// Stand-in for cocos2d-android: runs tasks that build GL resources; here on the main looper, after the call returns.
package org.cocos2d.opengl;

import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.opengles.GL10;

public class GLResourceHelper {
	public interface GLResorceTask {
		void perform(GL10 gl);
	}

	private static final GLResourceHelper shared_ = new GLResourceHelper();

	public static GLResourceHelper sharedHelper() {
		return shared_;
	}

	/** Has no effect here: tasks always run on the main looper. */
	public void setInUpdate(boolean inUpdate) {
	}

	/** Posts the task to the thread that ticks the director; it gets no GL (null). */
	public void perform(final GLResorceTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				task.perform(null);
			}
		});
	}
}
