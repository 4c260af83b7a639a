/*
 * Shows a help screen of four questions, each with a title, an arrow and a collapsible answer
 * panel, plus buttons for a web page, a support email and connecting a plush toy. viewsPopulated
 * applies one typeface and localized text to the views and picks the connect button's text from
 * plush availability. It hides that button when a subscription is active and sets a stack size on
 * the delegate when the delegate is a V4Tabs_. Clicking a title or its arrow toggles that panel
 * through ScaleAnimToShow or ScaleAnimToHide, which scale it over 500 ms while sliding its bottom
 * margin.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_help)
public class V4Help extends BaseFragment {

    /**
     * Callback for the host; connectWithPlush receives this fragment as the parent.
     */
    public interface V4HelpDelegate extends BaseFragment.BaseFragmentDelegate {

        public void connectWithPlush(Fragment parent);

    }

    // VIEWS

    @ViewById TextView text1;
    @ViewById ImageButton arrow1;
    @ViewById LinearLayout panel1;
    @ViewById TextView text2;
    @ViewById ImageButton arrow2;
    @ViewById LinearLayout panel2;
    @ViewById TextView text3;
    @ViewById ImageButton arrow3;
    @ViewById LinearLayout panel3;
    @ViewById TextView text4;
    @ViewById ImageButton arrow4;
    @ViewById LinearLayout panel4;
    @ViewById ImageButton messagebutton;
    @ViewById Button connectWithPlush;
    @ViewById Button contactSupport;
    @ViewById TextView text1Answer;
    @ViewById TextView text2Answer;
    @ViewById TextView text3Answer;
    @ViewById TextView text4Answer;
    @ViewById TextView text1L1;
    @ViewById TextView text1L2;
    @ViewById TextView text2L1;
    @ViewById TextView text2L2;
    @ViewById TextView text2L3;
    @ViewById TextView text2L4;
    @ViewById TextView text2L5;
    @ViewById TextView text2L6;
    @ViewById TextView text2L7;
    @ViewById TextView text3L1;
    @ViewById TextView text3L2;
    @ViewById TextView text3L3;
    @ViewById TextView text4L1;
    @ViewById TextView text4L2;

    View openLayout;
    /**
     * Null until setDelegate is called; while null, the connect click does nothing and the
     * stack-size step is skipped.
     */
    V4HelpDelegate delegate;

    @Override
    @AfterViews
    public void viewsPopulated(){

        super.viewsPopulated();

        // One typeface is shared by every title, answer and button. ZalvivoActivity.getInstance()
        // must already be set when the views are populated.
        Typeface typeface = ZalvivoActivity.getInstance().helveticaNeueLTStd;
        text1.setTypeface(typeface);
        text2.setTypeface(typeface);
        text3.setTypeface(typeface);
        text4.setTypeface(typeface);
        connectWithPlush.setTypeface(typeface);
        contactSupport.setTypeface(typeface);

        text1Answer.setTypeface(typeface);
        text2Answer.setTypeface(typeface);
        text3Answer.setTypeface(typeface);
        text4Answer.setTypeface(typeface);

        text1L1.setTypeface(typeface);
        text1L2.setTypeface(typeface);

        text2L1.setTypeface(typeface);
        text2L2.setTypeface(typeface);
        text2L3.setTypeface(typeface);
        text2L4.setTypeface(typeface);
        text2L5.setTypeface(typeface);
        text2L6.setTypeface(typeface);
        text2L7.setTypeface(typeface);

        text3L1.setTypeface(typeface);
        text3L2.setTypeface(typeface);
        text3L3.setTypeface(typeface);

        text4L1.setTypeface(typeface);
        text4L2.setTypeface(typeface);

        // Titles and answer lines take their text from ZalvivoUtil.getLocalizedString by resource
        // id.
        text1.setText(ZalvivoUtil.getLocalizedString(R.string.when_voice_command));
        text2.setText(ZalvivoUtil.getLocalizedString(R.string.which_voice_command));
        text3.setText(ZalvivoUtil.getLocalizedString(R.string.zalvivo_not_listening));
        text4.setText(ZalvivoUtil.getLocalizedString(R.string.what_is_plush));

        // The same answer prefix, built once, labels all four panels.
        String ansText = ZalvivoUtil.getLocalizedString(R.string.answer) + ": ";
        text1Answer.setText(ansText);
        text2Answer.setText(ansText);
        text3Answer.setText(ansText);
        text4Answer.setText(ansText);

        text1L1.setText(ZalvivoUtil.getLocalizedString(R.string.when_command_answer));
        text1L2.setText(ZalvivoUtil.getLocalizedString(R.string.when_command_answer_2));

        text2L1.setText(ZalvivoUtil.getLocalizedString(R.string.which_command_answer));
        // This example command is the only answer line wrapped in quotation marks.
        text2L2.setText("\"" + ZalvivoUtil.getLocalizedString(R.string.go_on_adventure) + "\"");
        text2L3.setText(ZalvivoUtil.getLocalizedString(R.string.mgame));
        text2L4.setText(ZalvivoUtil.getLocalizedString(R.string.msleep));
        text2L5.setText(ZalvivoUtil.getLocalizedString(R.string.mstory));
        text2L6.setText(ZalvivoUtil.getLocalizedString(R.string.mjoke));
        text2L7.setText(ZalvivoUtil.getLocalizedString(R.string.mmusic));

        text3L1.setText(ZalvivoUtil.getLocalizedString(R.string.not_listening_answer_1));
        text3L2.setText(ZalvivoUtil.getLocalizedString(R.string.not_listening_answer_2));
        text3L3.setText(ZalvivoUtil.getLocalizedString(R.string.not_listening_answer_3));

        text4L1.setText(ZalvivoUtil.getLocalizedString(R.string.what_plush_answer));

        // The web address is wrapped in u tags and parsed with Html.fromHtml so it shows
        // underlined; clicking it runs text4L2 below.
        String text = "<u>" + ZalvivoUtil.getLocalizedString(R.string.web_address) + "</u>";
        text4L2.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        // The connect button gets text either way; the subscription check further down may still
        // hide it.
        if(SmartToy.isPlushAvailable()) {

            connectWithPlush.setText(ZalvivoUtil.getLocalizedString(R.string.connect_with_plush));

        } else {
        
            connectWithPlush.setText(ZalvivoUtil.getLocalizedString(R.string.zalvivo_coming_soon));

        }

        contactSupport.setText(ZalvivoUtil.getLocalizedString(R.string.zalvivo_support));

        // Matches only the exact V4Tabs_ class by name, so a subclass or other delegate type skips
        // this; the delegate must already be set when the views are populated.
        if(delegate != null && delegate.getClass().getName().equals(V4Tabs_.class.getName())) {

            delegate.setActaulStackSize(1);

        }
        
        // Runs after the text is set, so an active subscription removes the button from the layout
        // whatever its text.
        if(SmartToyAccounts.isActiveSubscription()) {

            connectWithPlush.setVisibility(View.GONE);

        }

    }

    @Click
    public void text4L2(View view) {

        // Opens the fixed web address in whatever app handles ACTION_VIEW, started from the shared
        // activity rather than this fragment.
        String url = "http://www.plushapp.example/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        ZalvivoActivity.getInstance().startActivity(i);

    }

    /**
     * Bound to two ids, so either support view sends the same email request.
     */
    @Click({R.id.contactSupport, R.id.contactSupportButton})
    public void handleContactSupportClick() {

        // The subject is percent-encoded with Uri.encode so its spaces and colon survive in the
        // mailto URI; ACTION_SENDTO limits the chooser to apps that handle mailto.
        String uriText = "mailto:support@plushapp.example?subject=" + Uri.encode("Zalvivo App: Support Request");
        Uri uri = Uri.parse(uriText);

        Intent send = new Intent(Intent.ACTION_SENDTO);
        send.setData(uri);
        startActivity(Intent.createChooser(send, "Send email..."));

    }

    @Click
    public void connectWithPlush() {

        // Without a delegate the click is ignored; otherwise the host decides how to connect,
        // given this fragment.
        if(delegate != null) {

            delegate.connectWithPlush(this);

        }

    }

    /**
     * All eight title and arrow ids share this handler; the view's id picks the panel.
     */
    @Click({R.id.text1, R.id.arrow1,
            R.id.text2, R.id.arrow2,
            R.id.text3, R.id.arrow3,
            R.id.text4, R.id.arrow4})
    public void handleTouch(View view) {

        hideOthers(view);

    }

    private void hideThemAll() {

        if(openLayout != null) {

            if(openLayout == panel1) {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel1, true);
                panel1.startAnimation(scaleAnim);
                arrow1.setImageResource(R.drawable.v4_arrow_left);
                text1.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

            if(openLayout == panel2) {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel2, true);
                panel2.startAnimation(scaleAnim);
                arrow2.setImageResource(R.drawable.v4_arrow_left);
                text2.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

            if(openLayout == panel3) {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel3, true);
                panel3.startAnimation(scaleAnim);
                arrow3.setImageResource(R.drawable.v4_arrow_left);
                text3.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

            if(openLayout == panel4) {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel4, true);
                panel4.startAnimation(scaleAnim);
                arrow4.setImageResource(R.drawable.v4_arrow_left);
                text4.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

        }

    }

    /**
     * Toggles only the panel whose title or arrow was clicked; other panels keep their state, so
     * several can be open at once.
     */
    private void hideOthers(View layoutView) {

        if(layoutView.getId() == R.id.text1 || layoutView.getId() == R.id.arrow1) {

            int visibilityStatus = panel1.getVisibility();

            // Any state other than VISIBLE, such as GONE, counts as closed and opens the panel
            // with the down arrow and the v4_blue_2 title color; an open panel is closed with the
            // left arrow and v4_light_blue_1.
            if(visibilityStatus != View.VISIBLE) {

                // With arguments read as (toX, fromX, toY, fromY), the values 1, 1, 1, 0 scale Y
                // from 0 up to 1 with X fixed at 1, over 500 ms.
                ScaleAnimation scaleAnim = new ScaleAnimToShow(1.0f, 1.0f, 1, 0, 500, panel1, true);
                panel1.startAnimation(scaleAnim);
                arrow1.setImageResource(R.drawable.v4_arrow_down);
                text1.setTextColor(getResources().getColor(R.color.v4_blue_2));

            } else {

                // Here the order is (fromX, toX, fromY, toY), so the same 1, 1, 1, 0 scales Y from
                // 1 down to 0, and vanishAfter true sets the panel GONE at the end.
                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel1, true);
                panel1.startAnimation(scaleAnim);
                arrow1.setImageResource(R.drawable.v4_arrow_left);
                text1.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

        }

        if(layoutView.getId() == R.id.text2 || layoutView.getId() == R.id.arrow2) {

            int visibilityStatus = panel2.getVisibility();

            if(visibilityStatus != View.VISIBLE) {

                ScaleAnimation scaleAnim = new ScaleAnimToShow(1.0f, 1.0f, 1, 0, 500, panel2, true);
                panel2.startAnimation(scaleAnim);
                arrow2.setImageResource(R.drawable.v4_arrow_down);
                text2.setTextColor(getResources().getColor(R.color.v4_blue_2));

            } else {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel2, true);
                panel2.startAnimation(scaleAnim);
                arrow2.setImageResource(R.drawable.v4_arrow_left);
                text2.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

        }

        if(layoutView.getId() == R.id.text3 || layoutView.getId() == R.id.arrow3) {

            int visibilityStatus = panel3.getVisibility();

            if(visibilityStatus != View.VISIBLE) {

                ScaleAnimation scaleAnim = new ScaleAnimToShow(1.0f, 1.0f, 1, 0, 500, panel3, true);
                panel3.startAnimation(scaleAnim);
                arrow3.setImageResource(R.drawable.v4_arrow_down);
                text3.setTextColor(getResources().getColor(R.color.v4_blue_2));

            } else {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel3, true);
                panel3.startAnimation(scaleAnim);
                arrow3.setImageResource(R.drawable.v4_arrow_left);
                text3.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

        }

        if(layoutView.getId() == R.id.text4 || layoutView.getId() == R.id.arrow4) {

            int visibilityStatus = panel4.getVisibility();

            if(visibilityStatus != View.VISIBLE) {

                ScaleAnimation scaleAnim = new ScaleAnimToShow(1.0f, 1.0f, 1, 0, 500, panel4, true);
                panel4.startAnimation(scaleAnim);
                arrow4.setImageResource(R.drawable.v4_arrow_down);
                text4.setTextColor(getResources().getColor(R.color.v4_blue_2));

            } else {

                ScaleAnimation scaleAnim = new ScaleAnimToHide(1.0f, 1.0f, 1, 0, 500, panel4, true);
                panel4.startAnimation(scaleAnim);
                arrow4.setImageResource(R.drawable.v4_arrow_left);
                text4.setTextColor(getResources().getColor(R.color.v4_light_blue_1));

            }

        }

    }

    /**
     * Grows a view into place: the constructor makes it VISIBLE and records its height, and each
     * frame scales it and slides its bottom margin from minus the height toward zero.
     */
    public class ScaleAnimToShow extends ScaleAnimation {

        private int mMarginBottomFromY, mMarginBottomToY;
        private boolean mVanishAfter = false;
        private View mView;
        private RelativeLayout.LayoutParams mLayoutParams;

        // Arguments are given as (toX, fromX, toY, fromY)
        public ScaleAnimToShow(float toX,float fromX, float toY, float fromY, int duration, View view, boolean vanishAfter) {

            // Reordered into ScaleAnimation's (fromX, toX, fromY, toY) order.
            super(fromX, toX, fromY, toY);

            openLayout = null;

            setDuration(duration);
            mView = view;
            mVanishAfter = vanishAfter;
            // The cast requires the animated view's parent to be a RelativeLayout; any other
            // parent throws ClassCastException.
            mLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // Made visible before the animation starts so its frames are drawn.
            mView.setVisibility(View.VISIBLE);
            int height = mView.getHeight();
            mMarginBottomFromY = 0;
            mMarginBottomToY = height;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {

            super.applyTransformation(interpolatedTime, transformation);

            // For height 200 the margin is (200 - 0) * t - 200: -200 at t = 0, -100 at t = 0.5,
            // and close to 0 just before t = 1.
            if (interpolatedTime < 1.0f) {

                // Calculating the new bottom margin, and setting it
                int newMarginBottom = (int)((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime) - mMarginBottomToY;
                mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, newMarginBottom);

                // Invalidating the layout, making us seeing the changes we made
                mView.getParent().requestLayout();

            }

        }

    }

    /**
     * Shrinks a view out of place: each frame scales it and slides its bottom margin from its
     * current value to minus (margin plus height), then sets it GONE after the last frame if
     * vanishAfter is true.
     */
    public class ScaleAnimToHide extends ScaleAnimation {

        private int mMarginBottomFromY, mMarginBottomToY;
        private boolean mVanishAfter = false;
        private View mView;
        private RelativeLayout.LayoutParams mLayoutParams;

        public ScaleAnimToHide(float fromX,float toX, float fromY, float toY, int duration, View view, boolean vanishAfter) {

            super(fromX, toX, fromY, toY);

            setDuration(duration);
            openLayout = null;
            mView = view;
            mVanishAfter = vanishAfter;
            mLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int height = mView.getHeight();
            // With fromY = 1 the start margin equals the current bottom margin, and with toY = 0
            // the end is -(bottomMargin + height). For example, height 200 and bottom margin 0 run
            // from 0 to -200.
            mMarginBottomFromY = (int)(height * fromY) + mLayoutParams.bottomMargin - height;
            mMarginBottomToY = (int)(0 - ((height * toY) + mLayoutParams.bottomMargin)) - height;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {

            super.applyTransformation(interpolatedTime, transformation);

            // Linear between the two ends from the constructor: with height 200 and margin 0, t =
            // 0.5 gives 0 + (-200 - 0) * 0.5 = -100.
            if (interpolatedTime < 1.0f) {

                // Calculating the new bottom margin, and setting it
                int newMarginBottom = mMarginBottomFromY + (int)((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
                mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, newMarginBottom);

                // Invalidating the layout, making us seeing the changes we made
                mView.getParent().requestLayout();

            } else if(mVanishAfter) {

                // Make it invisible when animation is done
                mView.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Must be called before the views are populated for the V4Tabs_ stack-size step to apply; the
     * connect click reads the delegate at click time.
     */
    public void setDelegate(V4HelpDelegate dlg) {

        delegate = dlg;

    }

}
