/*
 * Restricts drawing of this node and its children to a rectangle by turning on the OpenGL scissor
 * test around the normal visit. setClippingRegion keeps the rectangle in node coordinates, moves
 * and sizes the node to it, and stores a pixel copy multiplied by the node's scale for glScissor.
 * setScale rebuilds that copy. visit reads clippingRegion, so setClippingRegion must run before
 * the first draw.
 */
package com.zalvivo.layers;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGRect;

public class ClippingNode extends CCNode {
	CGRect clippingRegion, clippingRegionInNodeCoordinates;

	public CGRect clippingRegion(){
		return clippingRegionInNodeCoordinates;
	}

	public void setClippingRegion(CGRect region) {
		clippingRegionInNodeCoordinates = region;
		 
		setPosition(clippingRegionInNodeCoordinates.origin);
		setContentSize(clippingRegionInNodeCoordinates.size);
		region = ccMacros.CC_RECT_POINTS_TO_PIXELS(region);
		// For example, a region 100 pixels wide with scaleX_ 2 gives a scissor box 200 pixels
		// wide.
		clippingRegion = CGRect.make(
				region.origin.x * scaleX_,
				region.origin.y * scaleY_,
				region.size.width * scaleX_,
				region.size.height * scaleY_);
	}
	
	@Override
	public void setScale(float newScale) {
		super.setScale(newScale);
		if (clippingRegionInNodeCoordinates != null)
			setClippingRegion(clippingRegionInNodeCoordinates);
	}

	@Override
	public void visit(GL10 gl) {
		gl.glPushMatrix();

		gl.glEnable(GL10.GL_SCISSOR_TEST);
		gl.glScissor((int) clippingRegion.origin.x, (int) clippingRegion.origin.y,
				(int) clippingRegion.size.width, (int) clippingRegion.size.height);

		super.visit(gl);
		gl.glDisable(GL10.GL_SCISSOR_TEST);

		gl.glPopMatrix();
	}

}
