/*
 * Shows two packs and answers which of them a touch falls on: the first lies in a band ending at a
 * threshold line and the second in a band just below it. setDataSource must run after the child
 * views are bound, because it writes to paddingView, firstItem and secondItem directly. It also
 * stores the category, the padding flag and both packs. getSelectedPackForTouch and
 * getCenterOfView later combine these stored values with the current layout sizes.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draletix.Pack;
import com.zalvivo.zalvivo.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.v4_play_pack_item)
public class V4PlayPackItem extends LinearLayout {


    @ViewById
    V4PackItem firstItem;
    @ViewById
    V4PackItem secondItem;
    @ViewById
    LinearLayout rootView;

    @ViewById
    ImageView paddingView;
    private String categoryName;


    private Pack pack;
    private Pack pack2;

    private boolean shouldAddPadding;



    public V4PlayPackItem(Context context) {
        super(context);

    }

    public V4PlayPackItem(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public V4PlayPackItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @AfterViews
    public void viewsPopulated() {

    }


    /**
     * Either pack may be null here; it is passed straight to the child items and returned as is by
     * the hit test.
     */
    public void setDataSource(String categoryName, Pack pack, Pack pack2, boolean shouldAddPadding) {

        this.categoryName = categoryName;
        this.shouldAddPadding = shouldAddPadding;

        if (shouldAddPadding) {
            paddingView.setVisibility(VISIBLE);
        } else {
            paddingView.setVisibility(GONE);
        }

        this.pack = pack;
        this.pack2 = pack2;

        firstItem.setDataSource(this.pack);
        secondItem.setDataSource(this.pack2);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    /**
     * Only firstItem's visibility changes; secondItem and this view keep theirs. false uses
     * INVISIBLE, so firstItem still takes up its space.
     */
    public void setVisibility(boolean flag) {
        if (flag) {
            firstItem.setVisibility(VISIBLE);
        }else{
            firstItem.setVisibility(INVISIBLE);

        }

    }

    /**
     * y is checked against the band of firstItem's height that ends at thresholdLine, then against
     * the band of secondItem's height just below it. Example: with threshold 300 and heights of
     * 100, y from 200 to 300 picks pack, 301 to 400 picks pack2, and anything else returns null. A
     * hidden item also yields null.
     */
    public Pack getSelectedPackForTouch(int x, int y, int thresholdLine){
        Pack selectedPack = null;

        if (y >= thresholdLine - firstItem.getHeight() &&
                y <= thresholdLine){

            if (firstItem.getVisibility()== View.VISIBLE) {
                selectedPack = pack;
            }
        }else if (y > thresholdLine &&
                y <= thresholdLine + secondItem.getHeight()){

            if (secondItem.getVisibility()== View.VISIBLE) {
                selectedPack = pack2;
            }
        }


        return selectedPack;
    }



    public boolean getShouldAddPadding() {
        return shouldAddPadding;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Horizontal centre in parent coordinates. Example: left 40 and width 200 give 140; with
     * padding and a padding image 60 wide the result is 170.
     */
    public int getCenterOfView() {
        int result = 0;
        if (shouldAddPadding) {
            result = getLeft() + paddingView.getMeasuredWidth()/2 + getWidth()/2;
        }else {
            result = getLeft() + getWidth() / 2;
        }
        return result;
    }

    public V4PackItem getSecondItem() {
        return secondItem;
    }

    public V4PackItem getFirstItem() {
        return firstItem;
    }
}
