/*
 * Subclass of V4Settings that inflates the v4_settings layout, binds each @ViewById field by id,
 * attaches click listeners for the @Click methods and then runs viewsPopulated. onCreate installs
 * this instance's notifier so that init_ registers the fragment on it. onViewCreated later fires
 * that notifier, which calls onViewChanged. The builder creates this subclass, so instances made
 * through it get this wiring.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4Settings_
  extends V4Settings
  implements HasViews, OnViewChangedListener
{

  /**
   * Root view: null before onCreateView and after onDestroyView, which findViewById relies on.
   */
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installs this fragment's notifier only for init_ and super.onCreate, so the registration
    // lands on it. The previous notifier is then restored so later registrations go elsewhere.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View findViewById(int id) {
    // Returns null rather than failing when no view exists yet or it has been destroyed.
    return ((contentView_ == null)?null:contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      // Inflates only when the superclass supplies no view. attachToRoot is false because the
      // fragment manager adds the returned view to the container.
      contentView_ = inflater.inflate(R.layout.v4_settings, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Cleared before super, so lookups during and after teardown return null.
    contentView_ = null;
    super.onDestroyView();
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after super, when contentView_ is already set, so the notifier's onViewChanged call can
    // find the views.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup yields null if the layout lacks that id. The listener setup below skips null views,
    // but viewsPopulated uses these fields directly.
    musicLabel = ((TextView) hasViews.findViewById(R.id.musicLabel));
    connectWithPlushLayout = ((LinearLayout) hasViews.findViewById(R.id.connectWithPlushLayout));
    logoutProgressIndicator = ((ProgressBar) hasViews.findViewById(R.id.logoutProgressIndicator));
    updateInfoButton = ((Button) hasViews.findViewById(R.id.updateInfoButton));
    languageName = ((TextView) hasViews.findViewById(R.id.languageName));
    editEmailTextField = ((EditText) hasViews.findViewById(R.id.editEmailTextField));
    connectWithPlush = ((Button) hasViews.findViewById(R.id.connectWithPlush));
    specialUnlockLabel = ((TextView) hasViews.findViewById(R.id.specialUnlockLabel));
    editAccountLabel = ((TextView) hasViews.findViewById(R.id.editAccountLabel));
    notificationLabel = ((TextView) hasViews.findViewById(R.id.notificationLabel));
    unlockCodeInput = ((EditText) hasViews.findViewById(R.id.unlockCodeInput));
    unlockFeatureButton = ((ImageButton) hasViews.findViewById(R.id.unlockFeatureButton));
    notificationToggleButton = ((ImageView) hasViews.findViewById(R.id.notificationToggleButton));
    musicToggleButton = ((ImageView) hasViews.findViewById(R.id.musicToggleButton));
    editPasswordTextField = ((EditText) hasViews.findViewById(R.id.editPasswordTextField));
    logoutButton = ((Button) hasViews.findViewById(R.id.logoutButton));
    updateAccountLayout = ((LinearLayout) hasViews.findViewById(R.id.updateAccountLayout));
    unlockFeatureLayout = ((RelativeLayout) hasViews.findViewById(R.id.unlockFeatureLayout));
    unlockCodeProgressIndicator = ((ProgressBar) hasViews.findViewById(R.id.unlockCodeProgressIndicator));
    languageLabel = ((TextView) hasViews.findViewById(R.id.languageLabel));
    // Both the label and the toggle image route to the same handler, so tapping the text also
    // flips the setting.
    if (notificationLabel != null) {
      notificationLabel.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.notificationToggleClicked();
        }

      }
      );
    }
    if (notificationToggleButton != null) {
      notificationToggleButton.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.notificationToggleClicked();
        }

      }
      );
    }
    if (musicToggleButton != null) {
      musicToggleButton.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.musicToggleClicked();
        }

      }
      );
    }
    if (musicLabel != null) {
      musicLabel.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.musicToggleClicked();
        }

      }
      );
    }
    // The language row has no field; it is looked up only to attach its listener.
    View view_languageLayout = hasViews.findViewById(R.id.languageLayout);
    if (view_languageLayout!= null) {
      view_languageLayout.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.languageLayout();
        }

      }
      );
    }
    if (updateInfoButton != null) {
      updateInfoButton.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.updateInfoButton(view);
        }

      }
      );
    }
    if (logoutButton != null) {
      logoutButton.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.logoutButton(view);
        }

      }
      );
    }
    if (unlockFeatureButton != null) {
      unlockFeatureButton.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.unlockFeatureButton(view);
        }

      }
      );
    }
    if (connectWithPlush != null) {
      connectWithPlush.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          V4Settings_.this.connectWithPlush(view);
        }

      }
      );
    }
    // Called last, so every field and listener is set before viewsPopulated reads them. It runs
    // again each time a new view is created.
    viewsPopulated();
  }

  public static class FragmentBuilder_
    extends FragmentBuilder<FragmentBuilder_, V4Settings>
  {


    @Override
    public V4Settings build() {
      V4Settings_ fragment_ = new V4Settings_();
      // The builder's arguments are attached before return, so they are available when the
      // fragment is created.
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
