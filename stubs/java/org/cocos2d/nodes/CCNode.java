// Stand-in for cocos2d-android: a scene-graph node (transform, children, actions, scheduled selectors).
package org.cocos2d.nodes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCNode {
	public static final int kCCNodeTagInvalid = -1;

	// Mirror the current scale; subclasses read them directly.
	protected float scaleX_ = 1, scaleY_ = 1;
	protected final CGPoint position_ = new CGPoint();
	protected final CGPoint anchorPoint_ = new CGPoint();
	protected final CGSize contentSize_ = new CGSize();
	// Layers and scenes: the position is the lower left corner, the anchor only centres scale and rotation.
	protected boolean ignoreAnchorPointForPosition_;
	private float rotation_;
	private volatile boolean visible_ = true;
	private int tag_ = kCCNodeTagInvalid, zOrder_;
	private volatile boolean isRunning_;
	private volatile CCNode parent_;
	private final CopyOnWriteArrayList<CCNode> children_ = new CopyOnWriteArrayList<CCNode>();

	public CCNode() {
		// Fields only: setScale and the like may be overridden and must not run here.
	}

	// ---- children ----

	public void addChild(CCNode child) {
		addChild(child, 0);
	}

	public void addChild(CCNode child, int z) {
		CCNode old = child.parent_;
		if (old != null)
			old.removeChild(child, false);
		child.zOrder_ = z;
		synchronized (children_) {
			int i = children_.size();
			while (i > 0 && children_.get(i - 1).zOrder_ > z)
				i--;
			children_.add(i, child);
		}
		child.parent_ = this;
		if (isRunning_) {
			child.onEnter();
			child.onEnterTransitionDidFinish();
		}
	}

	public void removeChild(CCNode child, boolean cleanup) {
		if (child == null || !children_.remove(child))
			return;
		if (child.isRunning_)
			child.onExit();
		if (cleanup)
			child.cleanup();
		child.parent_ = null;
	}

	public void removeChildByTag(int tag, boolean cleanup) {
		removeChild(getChildByTag(tag), cleanup);
	}

	public void removeAllChildren(boolean cleanup) {
		for (CCNode c : children_)
			removeChild(c, cleanup);
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		CCNode p = parent_;
		if (p != null)
			p.removeChild(this, cleanup);
	}

	/** Target of CCCallFunc(node, "removeSelf"): takes the node out of its parent and stops it. */
	public void removeSelf() {
		removeFromParentAndCleanup(true);
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode c : children_)
			if (c.tag_ == tag)
				return c;
		return null;
	}

	/** Direct children in drawing order (by z, then by insertion). */
	public List<CCNode> getChildren() {
		return children_;
	}

	public CCNode getParent() {
		return parent_;
	}

	// ---- properties ----

	public void setPosition(CGPoint p) {
		setPosition(p.x, p.y);
	}

	public void setPosition(float x, float y) {
		position_.x = x;
		position_.y = y;
	}

	/** A copy: changing it does not move the node. */
	public CGPoint getPosition() {
		return CGPoint.ccp(position_.x, position_.y);
	}

	public CGPoint getPositionRef() {
		return position_;
	}

	public void setContentSize(CGSize s) {
		contentSize_.width = s.width;
		contentSize_.height = s.height;
	}

	public CGSize getContentSize() {
		return CGSize.make(contentSize_.width, contentSize_.height);
	}

	public CGSize getContentSizeRef() {
		return contentSize_;
	}

	public void setScale(float s) {
		scaleX_ = s;
		scaleY_ = s;
	}

	public float getScale() {
		return scaleX_;
	}

	public void setScaleX(float s) {
		scaleX_ = s;
	}

	public void setScaleY(float s) {
		scaleY_ = s;
	}

	public float getScaleX() {
		return scaleX_;
	}

	public float getScaleY() {
		return scaleY_;
	}

	public void setAnchorPoint(float x, float y) {
		anchorPoint_.x = x;
		anchorPoint_.y = y;
	}

	public void setAnchorPoint(CGPoint p) {
		setAnchorPoint(p.x, p.y);
	}

	public CGPoint getAnchorPoint() {
		return CGPoint.ccp(anchorPoint_.x, anchorPoint_.y);
	}

	/** Degrees, clockwise. */
	public void setRotation(float r) {
		rotation_ = r;
	}

	public float getRotation() {
		return rotation_;
	}

	public void setVisible(boolean v) {
		visible_ = v;
	}

	public boolean getVisible() {
		return visible_;
	}

	public void setTag(int tag) {
		tag_ = tag;
	}

	public int getTag() {
		return tag_;
	}

	public boolean isRunning() {
		return isRunning_;
	}

	// ---- actions and scheduled selectors (run by the director's tick) ----

	public void runAction(CCAction action) {
		action.start(this);
		CCDirector.sharedDirector().addAction(action);
	}

	public void stopAllActions() {
		CCDirector.sharedDirector().stopActions(this);
	}

	/** Calls the public method selector(float) of this node every interval seconds with the elapsed time. */
	public void schedule(String selector, float interval) {
		CCDirector.sharedDirector().schedule(this, selector, interval);
	}

	public void unschedule(String selector) {
		CCDirector.sharedDirector().unschedule(this, selector);
	}

	/** Stops the actions and selectors of this node and of everything below it. */
	public void cleanup() {
		stopAllActions();
		CCDirector.sharedDirector().unscheduleAll(this);
		for (CCNode c : children_)
			c.cleanup();
	}

	// ---- life cycle ----

	public void onEnter() {
		isRunning_ = true;
		for (CCNode c : children_)
			c.onEnter();
	}

	public void onEnterTransitionDidFinish() {
		for (CCNode c : children_)
			c.onEnterTransitionDidFinish();
	}

	public void onExit() {
		isRunning_ = false;
		for (CCNode c : children_)
			c.onExit();
	}

	// ---- geometry (node space has y upwards; world space is the director's view, y upwards) ----

	Matrix nodeToParentMatrix() {
		float ax = anchorPoint_.x * contentSize_.width, ay = anchorPoint_.y * contentSize_.height;
		Matrix m = new Matrix();
		if (ignoreAnchorPointForPosition_)
			m.setTranslate(position_.x + ax, position_.y + ay);
		else
			m.setTranslate(position_.x, position_.y);
		m.preRotate(-rotation_);
		m.preScale(scaleX_, scaleY_);
		m.preTranslate(-ax, -ay);
		return m;
	}

	Matrix nodeToWorldMatrix() {
		Matrix m = nodeToParentMatrix();
		for (CCNode p = parent_; p != null; p = p.parent_)
			m.postConcat(p.nodeToParentMatrix());
		return m;
	}

	public CGPoint convertToWorldSpace(float x, float y) {
		float[] p = { x, y };
		nodeToWorldMatrix().mapPoints(p);
		return CGPoint.ccp(p[0], p[1]);
	}

	public CGPoint convertToNodeSpace(float x, float y) {
		Matrix inv = new Matrix();
		if (!nodeToWorldMatrix().invert(inv))
			return CGPoint.ccp(Float.NaN, Float.NaN);
		float[] p = { x, y };
		inv.mapPoints(p);
		return CGPoint.ccp(p[0], p[1]);
	}

	/** The content rectangle in the parent's space. */
	public CGRect getBoundingBox() {
		RectF r = new RectF(0, 0, contentSize_.width, contentSize_.height);
		nodeToParentMatrix().mapRect(r);
		return CGRect.make(r.left, r.top, r.width(), r.height());
	}

	// ---- drawing: no OpenGL here; the director's view draws the tree with a Canvas ----

	public void visit(GL10 gl) {
	}

	/** Draws this node's own content in node space (y upwards); nothing for a plain node. */
	protected void draw(Canvas canvas) {
	}

	void drawTree(Canvas canvas, Matrix parentToView) {
		if (!visible_)
			return;
		Matrix m = nodeToParentMatrix();
		m.postConcat(parentToView);
		boolean selfDrawn = false;
		for (CCNode c : children_) {
			if (!selfDrawn && c.zOrder_ >= 0) {
				drawSelf(canvas, m);
				selfDrawn = true;
			}
			c.drawTree(canvas, m);
		}
		if (!selfDrawn)
			drawSelf(canvas, m);
	}

	private void drawSelf(Canvas canvas, Matrix m) {
		int save = canvas.save();
		canvas.concat(m);
		draw(canvas);
		canvas.restoreToCount(save);
	}
}
