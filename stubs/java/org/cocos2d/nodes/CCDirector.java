// Stand-in for cocos2d-android: the director. Runs a scene, ticks actions and scheduled selectors on
// the main looper, draws the scene into its view with a Canvas and hands the view's touches to layers.
package org.cocos2d.nodes;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
	private static final String TAG = "CCDirector";
	private static final CCDirector sharedDirector_ = new CCDirector();

	private volatile CCGLSurfaceView view_;
	private volatile Activity activity_;
	private volatile CCScene runningScene_;
	private volatile boolean paused_;
	private long tickMillis_ = 16;
	private long lastTick_;
	private Handler handler_;
	private CCLayer touchOwner_;

	private final CopyOnWriteArrayList<CCAction> actions_ = new CopyOnWriteArrayList<CCAction>();
	private final CopyOnWriteArrayList<Timer> timers_ = new CopyOnWriteArrayList<Timer>();

	/**
	 * Ticks on the main looper with a Handler; cocos2d drives its loop from the OpenGL view's
	 * render thread, once per drawn frame.
	 */
	private final Runnable ticker_ = new Runnable() {
		public void run() {
			if (!shouldTick())
				return;
			handler_.postDelayed(this, tickMillis_);
			tick();
		}
	};

	public static CCDirector sharedDirector() {
		return sharedDirector_;
	}

	// ---- attaching ----

	/** Draws into and takes touches from this view; its context (an Activity) becomes getActivity(). */
	public void attachInView(CCGLSurfaceView view) {
		view_ = view;
		Context c = view.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		activity_ = c instanceof Activity ? (Activity) c : null;
		startTicker();
	}

	public CCGLSurfaceView getOpenGLView() {
		return view_;
	}

	public Activity getActivity() {
		return activity_;
	}

	/**
	 * Does nothing here; in cocos2d it turns on an on-screen frame-rate counter.
	 */
	public void setDisplayFPS(boolean show) {
	}

	public void setAnimationInterval(double seconds) {
		tickMillis_ = Math.max(1, Math.round(seconds * 1000));
	}

	/** The view's size once laid out, else the display's size. */
	public CGSize winSize() {
		CCGLSurfaceView v = view_;
		if (v != null && v.getWidth() > 0 && v.getHeight() > 0)
			return CGSize.make(v.getWidth(), v.getHeight());
		Activity a = activity_;
		DisplayMetrics dm = (a != null ? a.getResources() : Resources.getSystem()).getDisplayMetrics();
		return CGSize.make(dm.widthPixels, dm.heightPixels);
	}

	/** View coordinates (y downwards) to scene coordinates (y upwards). */
	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.ccp(p.x, winSize().height - p.y);
	}

	// ---- scenes ----

	public CCScene getRunningScene() {
		return runningScene_;
	}

	public void runWithScene(CCScene scene) {
		if (runningScene_ == null || runningScene_ != scene)
			replaceScene(scene);
		startTicker();
	}

	public void replaceScene(CCScene scene) {
		CCScene old = runningScene_;
		if (old == scene)
			return;
		runningScene_ = scene;
		if (old != null) {
			old.onExit();
			old.cleanup();
		}
		scene.onEnter();
		scene.onEnterTransitionDidFinish();
		startTicker();
	}

	public void onPause() {
		paused_ = true;
		if (handler_ != null)
			handler_.removeCallbacks(ticker_);
	}

	public void onResume() {
		paused_ = false;
		startTicker();
	}

	/** Ends the running scene (onExit, then stops its actions and selectors) and detaches the view. */
	public void end() {
		onPause();
		CCScene old = runningScene_;
		runningScene_ = null;
		if (old != null) {
			old.onExit();
			old.cleanup();
		}
		view_ = null;
		activity_ = null;
		paused_ = false;
	}

	// ---- ticking ----

	private boolean shouldTick() {
		return view_ != null && runningScene_ != null && !paused_;
	}

	private void startTicker() {
		if (!shouldTick())
			return;
		if (handler_ == null || handler_.getLooper() != Looper.getMainLooper())
			handler_ = new Handler(Looper.getMainLooper());
		handler_.removeCallbacks(ticker_);
		lastTick_ = SystemClock.uptimeMillis();
		handler_.postDelayed(ticker_, tickMillis_);
	}

	private void tick() {
		long now = SystemClock.uptimeMillis();
		float dt = (now - lastTick_) / 1000f;
		lastTick_ = now;
		for (Timer t : timers_)
			if (!t.dead)
				t.advance(dt);
		for (CCAction a : actions_) {
			if (a.isStopped()) {
				actions_.remove(a);
				continue;
			}
			a.step(dt);
			if (a.isStopped() || a.isDone())
				actions_.remove(a);
		}
		CCGLSurfaceView v = view_;
		if (v != null)
			v.invalidate();
	}

	void addAction(CCAction action) {
		actions_.add(action);
	}

	void stopActions(CCNode node) {
		for (CCAction a : actions_) {
			if (a.getTarget() == node) {
				a.stop();
				actions_.remove(a);
			}
		}
	}

	void schedule(CCNode node, String selector, float interval) {
		synchronized (timers_) {
			for (Timer t : timers_) {
				if (t.node == node && t.selector.equals(selector)) {
					t.interval = interval;
					return;
				}
			}
			try {
				timers_.add(new Timer(node, selector, interval));
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "no method " + selector + "(float) on " + node.getClass().getName());
			}
		}
	}

	void unschedule(CCNode node, String selector) {
		synchronized (timers_) {
			for (Timer t : timers_) {
				if (t.node == node && t.selector.equals(selector)) {
					t.dead = true;
					timers_.remove(t);
				}
			}
		}
	}

	void unscheduleAll(CCNode node) {
		synchronized (timers_) {
			for (Timer t : timers_) {
				if (t.node == node) {
					t.dead = true;
					timers_.remove(t);
				}
			}
		}
	}

	/** Calls a method found by name; a failure inside it is thrown on as it is. */
	public static void invoke(Method m, Object target, Object... args) {
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException)
				throw (RuntimeException) c;
			if (c instanceof Error)
				throw (Error) c;
			throw new RuntimeException(c);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static final class Timer {
		final CCNode node;
		final String selector;
		final Method method;
		volatile float interval;
		volatile boolean dead;
		float elapsed;

		Timer(CCNode node, String selector, float interval) throws NoSuchMethodException {
			this.node = node;
			this.selector = selector;
			this.interval = interval;
			method = node.getClass().getMethod(selector, float.class);
		}

		void advance(float dt) {
			elapsed += dt;
			if (elapsed >= interval) {
				float e = elapsed;
				elapsed = 0;
				invoke(method, node, e);
			}
		}
	}

	// ---- drawing and touches (called by CCGLSurfaceView on the main thread) ----

	public void drawScene(Canvas canvas, int viewHeight) {
		CCScene scene = runningScene_;
		if (scene == null)
			return;
		// Draws with a Canvas and this y-flip matrix; cocos2d renders the scene with OpenGL.
		Matrix toView = new Matrix();
		toView.setScale(1, -1);
		toView.postTranslate(0, viewHeight);
		((CCNode) scene).drawTree(canvas, toView);
	}

	/** Menus get a touch first and keep it when it starts on one of their items; otherwise every touch-enabled layer gets it. */
	public boolean dispatchTouch(MotionEvent event) {
		CCScene scene = runningScene_;
		if (scene == null)
			return false;
		int action = event.getActionMasked();
		List<CCLayer> layers = new ArrayList<CCLayer>();
		collectTouchLayers(scene, layers);
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			touchOwner_ = null;
			for (int i = layers.size() - 1; i >= 0 && touchOwner_ == null; i--)
				if (layers.get(i) instanceof CCMenu && layers.get(i).ccTouchesBegan(event))
					touchOwner_ = layers.get(i);
			if (touchOwner_ != null)
				return true;
		} else if (touchOwner_ != null) {
			deliver(touchOwner_, action, event);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				touchOwner_ = null;
			return true;
		}
		for (CCLayer l : layers)
			if (!(l instanceof CCMenu))
				deliver(l, action, event);
		return true;
	}

	private static void deliver(CCLayer l, int action, MotionEvent event) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			l.ccTouchesBegan(event);
			break;
		case MotionEvent.ACTION_MOVE:
			l.ccTouchesMoved(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			l.ccTouchesEnded(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			l.ccTouchesCancelled(event);
			break;
		default:
			break;
		}
	}

	private static void collectTouchLayers(CCNode node, List<CCLayer> out) {
		if (!node.getVisible())
			return;
		if (node instanceof CCLayer && ((CCLayer) node).isTouchEnabled())
			out.add((CCLayer) node);
		for (CCNode c : node.getChildren())
			collectTouchLayers(c, out);
	}
}
