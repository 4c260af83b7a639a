// Stand-in for cocos2d-android: the director's view. A plain View: draws the running scene with a
// Canvas and passes its touches to the director.
package org.cocos2d.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2d.nodes.CCDirector;

public class CCGLSurfaceView extends View {
	public CCGLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
	}

	public CCGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CCDirector.sharedDirector().drawScene(canvas, getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return CCDirector.sharedDirector().dispatchTouch(event);
	}
}
