/*
 * Fragment that shows the v4_empty_fragment layout and overrides viewsPopulated with an empty
 * body, without calling the superclass version.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;

import com.zalvivo.zalvivo.R;
import com.zalvivo.ui.fragments.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_empty_fragment)
public class V4EmptyFragment extends BaseFragment {

    @Override
    @AfterViews
    public void viewsPopulated() {

    }

}
