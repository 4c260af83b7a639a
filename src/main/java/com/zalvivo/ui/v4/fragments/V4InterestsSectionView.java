/*
 * Shows a titled section of interest tiles laid out in rows of five. setDataSource adds one
 * horizontal row per five packs into rootView, builds each cell with V4InterestView_.build, binds
 * a pack to filled cells and makes this section their delegate, hiding cells past the end of the
 * list. Selections from the tiles are passed on unchanged to the section's own delegate. The child
 * fields must be bound, which viewsPopulated's caller ensures, before setDataSource is called.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.Pack;
import com.draletix.SmartToy;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.v4_interests_section)
public class V4InterestsSectionView extends LinearLayout implements V4InterestView.V4InterestViewDelegate {
    /**
     * Five cells share the weight of 100, so each cell gets weight 20.
     */
    private static int ITEMS_IN_ROW = 5;
    private static int WEIGHT_SUM = 100;
    @ViewById
    LinearLayout rootView;
    @ViewById
    TextView sectionTitleLabel;
    private V4InterestsSectionViewDelegate delegate;

    public V4InterestsSectionView(Context context) {
        super(context);
    }

    public V4InterestsSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public V4InterestsSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @AfterViews
    public void viewsPopulated() {
        SmartToy.setupLayout(this);
        Typeface antiqueOliveCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
        this.sectionTitleLabel.setTypeface(antiqueOliveCompact);
    }

    public void setDelegate(V4InterestsSectionViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDataSource(ArrayList<Pack> interests, String title) {
        this.sectionTitleLabel.setText(title);
        // Float division keeps the remainder: 12 packs give ceil(2.4) = 3 rows, the last holding 2
        // packs and 3 hidden cells; an empty list gives 0 rows and only the title is set.
        int rowCount = (int) Math.ceil((float) interests.size() / ITEMS_IN_ROW);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            LinearLayout row = new LinearLayout(ZalvivoActivity.getInstance());
            // Index childCount - 1 inserts each row just before rootView's last child, keeping
            // that child at the end while rows stay in order; with no children the index is -1,
            // which appends.
            this.rootView.addView(row, -1 + this.rootView.getChildCount());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
            LinearLayout.LayoutParams rowParams = new LayoutParams(-1, -2, WEIGHT_SUM);
            rowParams.bottomMargin = ((int) getResources().getDimension(R.dimen.margin_10));
            rowParams.leftMargin = ((int) getResources().getDimension(R.dimen.margin_20));
            rowParams.rightMargin = ((int) getResources().getDimension(R.dimen.margin_20));
            rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            row.setLayoutParams(rowParams);
            for (int column = 0; column < ITEMS_IN_ROW; column++) {
                // Cell index is column + 5 * rowIndex, e.g. row 1, column 3 gives index 8.
                Pack pack = getPackAtIndex(column + ITEMS_IN_ROW * rowIndex, interests);
                V4InterestView interestView = V4InterestView_.build(ZalvivoActivity.getInstance());
                // Equal weights of 20 on all five cells give them equal widths across the row.
                LinearLayout.LayoutParams itemParams = new LayoutParams(-1, -2);
                itemParams.weight = (WEIGHT_SUM / ITEMS_IN_ROW);
                interestView.setLayoutParams(itemParams);
                row.addView(interestView);
                if (pack != null) {
                    interestView.setDataSource(pack);
                    // Only filled cells get a delegate, so hidden cells never report selections.
                    interestView.setDelegate(this);
                } else {
                    // Empty cells keep their space so the row stays aligned
                    interestView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns null for indices past the end of the list, which marks the cell as empty.
     */
    public Pack getPackAtIndex(int index, ArrayList<Pack> interests) {
        return index < interests.size() ? interests.get(index) : null;
    }

    @Override
    public void likeSelected(View view, V4InterestView interestView, Pack pack) {
        // Selections are dropped when no delegate is set.
        if (this.delegate != null) {
            this.delegate.likeSelected(view, interestView, pack);
        }
    }

    @Override
    public void colorSelected(View view, V4InterestView interestView, int colorIndex) {
        if (this.delegate != null) {
            this.delegate.colorSelected(view, interestView, colorIndex);
        }
    }

    /**
     * Implemented by the owner of the section to receive selections forwarded from its tiles.
     */
    public static abstract interface V4InterestsSectionViewDelegate {
        public abstract void colorSelected(View view, V4InterestView interestView, int colorIndex);

        public abstract void likeSelected(View view, V4InterestView interestView, Pack pack);
    }
}
