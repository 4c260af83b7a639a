/*
 * Renders one interest tile (image, optional name label and a toggle) in one of two modes chosen
 * by viewType: a colour tile with a fixed icon and colour index, or a likes tile bound to a Pack.
 * The attribute constructors read mode, colour, icon, enabled flag, name visibility and name from
 * XML, and viewsPopulated applies them once the child views are bound. setDataSource binds a Pack,
 * subscribes to a thumbnail notification keyed by the thumbnail path and starts an async load;
 * handleNotification puts the result into the image, and onDetachedFromWindow unsubscribes with
 * the same key. Toggle clicks report to the delegate and each checked change recolours the name.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyObservationCenter;
import com.zalvivo.common.Macros;
import com.zalvivo.managers.ZalvivoBitmapCacheManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.RoundCornerImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.v4_interest_view)
public class V4InterestView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener, SmartToyObservationCenter.SmartToyObserver {
    /**
     * Colour indices are stored in colorIndex and passed to colorSelected; the TYPE_ values are
     * compared with viewType to pick the tile's mode.
     */
    public static int COLOR_BLUE = 3;
    public static int COLOR_GREEN = 1;
    public static int COLOR_ORANGE = 0;
    public static int COLOR_PINK = 2;
    public static int COLOR_PURPLE = 4;
    public static int TYPE_COLOR = 0;
    public static int TYPE_LIKES = 1;
    @ViewById
    RoundCornerImageView interestImage;
    @ViewById
    TextView interestNameLabel;
    @ViewById
    ToggleButton interestToggle;
    /**
     * Identifies this tile within a group of colour tiles; updateStatusForColorIndex compares it
     * with the selected index.
     */
    private int colorIndex = 0;
    private Drawable colorIcon;
    private V4InterestViewDelegate delegate;
    private boolean isViewEnabled = true;
    private String name;
    private Pack pack;
    private boolean showName = true;
    /**
     * Views built without attributes, as the one-argument constructor does, stay in likes mode,
     * whereas the attribute constructors fall back to TYPE_COLOR.
     */
    private int viewType = TYPE_LIKES;

    public V4InterestView(Context context) {
        super(context);
    }

    public V4InterestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by position 0 to 5 in the V3InterestView styleable; note the
        // name-visibility default here is false while the field default is true, and recycle
        // returns the array to the framework's pool.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.V3InterestView, 0, 0);
        this.viewType = typedArray.getInteger(1, TYPE_COLOR);
        this.colorIndex = typedArray.getInteger(0, COLOR_ORANGE);
        this.colorIcon = typedArray.getDrawable(2);
        this.isViewEnabled = typedArray.getBoolean(3, true);
        this.showName = typedArray.getBoolean(4, false);
        this.name = typedArray.getString(5);
        typedArray.recycle();
    }

    public V4InterestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Same reads as the two-argument constructor, with defStyle used as the default style
        // attribute.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.V3InterestView, defStyle, 0);
        this.viewType = typedArray.getInteger(1, TYPE_COLOR);
        this.colorIndex = typedArray.getInteger(0, COLOR_ORANGE);
        this.colorIcon = typedArray.getDrawable(2);
        this.isViewEnabled = typedArray.getBoolean(3, true);
        this.showName = typedArray.getBoolean(4, false);
        this.name = typedArray.getString(5);
        typedArray.recycle();
    }

    @AfterViews
    public void viewsPopulated() {
        // Runs only after the child fields are bound; the fields used below are null before that.
        SmartToy.setupLayout(this);
        this.interestNameLabel.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
        this.interestToggle.setOnCheckedChangeListener(this);
        // Only a colour tile takes its icon and name from attributes; a likes tile gets both from
        // setDataSource.
        if ((this.viewType == TYPE_COLOR) && (this.colorIcon != null)) {
            this.interestImage.setImageDrawable(this.colorIcon);
            if (this.name != null) {
                this.interestNameLabel.setText(this.name);
            }
        }
        // A disabled colour tile is shown permanently checked and its toggle cannot be changed by
        // the user.
        if ((!this.isViewEnabled) && (this.viewType == TYPE_COLOR)) {
            setToggleChecked(true);
            this.interestToggle.setEnabled(false);
        }
        showInterestName(this.showName);
    }

    /**
     * Has no effect on a likes tile.
     */
    public void setColorImageIcon(Drawable colorIcon) {
        if (this.viewType == TYPE_COLOR) {
            this.interestImage.setImageDrawable(colorIcon);
        }
    }

    /**
     * Only stores the index; the toggle is not re-evaluated until updateStatusForColorIndex is
     * called.
     */
    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    @Click
    public void interestToggle(View view) {
        // Without a delegate the click is not reported, though the toggle's own checked state
        // still flips.
        if (this.delegate != null) {
            if (V4InterestView.this.viewType == TYPE_COLOR) {
                this.delegate.colorSelected(view, this, this.colorIndex);
            } else {
                // pack is null here if neither setDataSource nor setPack was called.
                this.delegate.likeSelected(view, this, this.pack);
            }
        }
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public Pack getPack() {
        return pack;
    }

    public void setPack(Pack pack) {
        this.pack = pack;
    }

    public int getViewType() {
        return viewType;
    }

    public void setDelegate(V4InterestViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Example: a tile with colorIndex 2 becomes checked when given 2 and unchecked for any other
     * value, so calling this on every tile of a group with distinct indices leaves exactly one
     * checked.
     */
    public void updateStatusForColorIndex(int colorIndex) {
        setToggleChecked(this.colorIndex == colorIndex);
    }

    /**
     * CompoundButton calls onCheckedChanged only when the state actually changes, which keeps the
     * name colour in step with the toggle.
     */
    public void setToggleChecked(boolean checked) {
        this.interestToggle.setChecked(checked);
    }

    /**
     * Checked tiles use light blue for the name, unchecked ones gray.
     */
    public void updateInterestNameColor(boolean selected) {
        this.interestNameLabel.setTextColor(selected ? getResources().getColor(R.color.v4_light_blue_3)
                : getResources().getColor(R.color.v4_gray_1));
    }

    public void showInterestName(boolean show) {
        if (!show) {
            this.interestNameLabel.setVisibility(View.GONE);
        } else {
            this.interestNameLabel.setVisibility(View.VISIBLE);
        }
    }

    public void setDataSource(Pack pack) {
        // A null pack is ignored, so the tile keeps whatever it showed before.
        if (pack != null) {
            this.pack = pack;
            String thumbnailPath = SmartToyFileManager.pathToThumbnailForPackID(pack.getPackID());
            // The key is built from the thumbnail path; onDetachedFromWindow must rebuild exactly
            // the same string to unsubscribe.
            SmartToyObservationCenter.getInstance().addObserver("ThumbLoaded-interest-" + thumbnailPath, this);
            // The load is started only if the thumbnail file exists, otherwise the image stays as
            // it is; the size argument is 64 when Macros.isLD is set and 128 otherwise.
            if (SmartToyFileManager.fileExist(thumbnailPath)) {
                ZalvivoBitmapCacheManager.getInstance().getBitmapDrawableAsync(thumbnailPath, !Macros.isHD, Macros.isLD ? 64 : 128);
            }
            if (this.showName) {
                this.interestNameLabel.setText(pack.getName());
            }
            // The toggle mirrors the pack's activation, and through onCheckedChanged so does the
            // name colour.
            setToggleChecked(pack.isActivated());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.pack != null) {
            SmartToyObservationCenter.getInstance().removeObserver("ThumbLoaded-interest-" + SmartToyFileManager.pathToThumbnailForPackID(this.pack.getPackID()), this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateInterestNameColor(isChecked);
    }

    /**
     * The payload is expected to be a BitmapDrawable; any other non-null type throws a
     * ClassCastException here.
     */
    public void thumbLoaded(Object obj) {
        if (obj != null) {
            BitmapDrawable drawable = (BitmapDrawable) obj;
            if (drawable != null) {
                this.interestImage.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void handleNotification(String observerKey, Object... data) {
        // Only the first payload element is used; a null or empty payload is ignored.
        if ((data != null) && (data.length > 0)) {
            thumbLoaded(data[0]);
        }
    }

    /**
     * Receives toggle clicks: colorSelected for colour tiles, likeSelected for likes tiles;
     * V4InterestsSectionView implements it to forward both upward.
     */
    public static abstract interface V4InterestViewDelegate {
        public abstract void colorSelected(View view, V4InterestView interestView, int colorIndex);

        public abstract void likeSelected(View view, V4InterestView interestView, Pack pack);
    }
}
