/*
 * Runs the app's home screen: a packs rope button, a customisations rope button, a menu button and
 * a zoom toggle, plus the child screens it adds to the activity's content view through the support
 * FragmentManager (profile chooser, parents gate, grown-ups container, packs list, unlock screen,
 * customisation panel). Button actions run as chains of AnimationListener callbacks, and the
 * shared _buttonAnimating flag makes a new button action do nothing while a chain is running.
 * Several _isShowing and _isMenuOpen flags record which overlay is up, and touchDetected reads
 * them to decide whether a touch on the face should close an overlay. The class also receives the
 * child screens' delegate callbacks, and playSelectedPack sends a chosen pack to the helper,
 * lesson or pack launcher and then wakes the face.
 */
package com.zalvivo.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.Pack;
import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.audio.SmartToyAudio;
import com.draletix.http.SmartToyServer;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.ZalvivoHelperManager;
import com.zalvivo.managers.ZalvivoLessonManager;
import com.zalvivo.managers.ZalvivoOrientationManager;
import com.zalvivo.managers.ZalvivoPackLauncher;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.v4.fragments.V4ChooseProfiles;
import com.zalvivo.ui.v4.fragments.V4ChooseProfiles_;
import com.zalvivo.ui.v4.fragments.V4PacksFragment;
import com.zalvivo.ui.v4.fragments.V4PacksFragment_;
import com.zalvivo.ui.v4.fragments.V4ParentsGate;
import com.zalvivo.ui.v4.fragments.V4ParentsGate_;
import com.zalvivo.ui.v4.fragments.V4UIContainer;
import com.zalvivo.ui.v4.fragments.V4UIContainer_;
import com.zalvivo.ui.v4.fragments.V4UnlockCustomizations;
import com.zalvivo.ui.v4.fragments.V4UnlockCustomizations_;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.ArrayList;

/**
 * Each child screen this class creates gets setDelegate(this), so its callbacks (profile chosen,
 * pack chosen, gate passed, screen closed) come back here through these interfaces.
 */
@SuppressLint("NewApi")
public class ZalvivoMainScreenFragment extends BaseFragment implements View.OnClickListener,
        V4ParentsGate.V4ParentsGateDelegate, V4UIContainer.V4UIContainerDelegate,
        V4ChooseProfiles.V4ChooseProfilesDelegate, V4PacksFragment.V4PacksFragmentDelegate,
        V4UnlockCustomizations.V4UnlockCustomizationsDelegate {

    /**
     * Tag used when setupCustomizationFragment adds the customisation panel.
     */
    public static final String TAG_TAB_MOUSTACHE = "tab_moustache";
    public static final String TAG_TOP_BAR = "tag_top_bar";

    private LinearLayout _menuLayout;
    private ImageButton _menuButton;
    private ImageView _packsButton;
    private FrameLayout _customisationsButton;
    /**
     * Set to true just before a button animation starts and back to false in the last
     * onAnimationEnd of its chain. Every button handler checks it first and returns without acting
     * while it is true, so taps made during an animation are dropped.
     */
    private boolean _buttonAnimating;
    /**
     * True from showParentVerificationLayout until the gate is closed; while it is set,
     * touchDetected treats a touch on the face as closing the grown-ups menu.
     */
    private boolean _isMenuOpen;
    /**
     * Tracks whether the customisation panel is shown, not merely added. It is only changed inside
     * animation-end callbacks, after the show or hide transaction has been committed.
     */
    private boolean _isShowingCustomFragment;
    private boolean _isShowingPacksFragment;
    private boolean _isShowingAddEditChildFragment;
    private boolean _isShowingSettingsFragment;
    private boolean _isShowingHelpFragment;
    private boolean _isShowingKidsPackFragment;

    private V4UIContainer _grownUpsUIContainer;
    private V4ParentsGate _parentsGate;
    private CustomizationFragment _customizationFragment;
    /**
     * Id of the fragment last pushed into content_view, or -1 when none is tracked. popFragment
     * and pushOrReplaceFragment branch on -1.
     */
    private int _currentFragmentID = -1;

    private SurfaceView _photoSurfaceView;

    private TextView _childNameLabel;
    private ImageView _parentsIndicator;
    private Button _loginCreateAcctButton;

    private ImageView _newItemBadge;
    private TextView _newItemBadgeTextView;

    private ImageView helpButton;

    /**
     * Set by the delayed runnable once the profile chooser has been pushed, so a later
     * onActivityCreated on the same instance does not push it again.
     */
    private boolean haveShownChooseProfileView = false;
    /**
     * Last isPhysicalToy value applied by updateZoomButton. It starts at false, so a first call
     * with false changes nothing.
     */
    private boolean _currentZoomValue = false;

    /**
     * Inflates R.layout.main and wires each button to onClick. It then puts the face into its
     * interactive state, hands the surface view to the activity for camera auto-zoom, starts guest
     * login in the background, and adds the customisation panel hidden so that it already exists
     * before the first customisation tap.
     */
    @Override
    public View uOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = (ViewGroup) inflater.inflate(R.layout.main, container, false);

        // Built in code rather than found in the inflated layout; onActivityCreated only sets its
        // visibility.
        _parentsIndicator = new ImageView( ZalvivoActivity.getInstance() );

        _menuLayout = (LinearLayout)_rootView.findViewById(R.id.menu_layout);
        _menuButton = (ImageButton)_menuLayout.findViewById(R.id.menu_dropdown_btn);
        _menuButton.setOnClickListener(this);

        _packsButton = (ImageView)_rootView.findViewById(R.id.packs_rope_btn);
        _packsButton.setOnClickListener(this);

        _customisationsButton = (FrameLayout)_rootView.findViewById(R.id.customization_rope_btn);
        _customisationsButton.setOnClickListener(this);
        // The badge views are looked up inside the customisation button, so they are children of
        // that button and move with its rope animations.
        _newItemBadge = (ImageView)_customisationsButton.findViewById(R.id.new_item_badge);
        _newItemBadgeTextView = (TextView) _customisationsButton.findViewById(R.id.new_item_badge_label);

        _menuLayout = (LinearLayout)_rootView.findViewById(R.id.menu_layout);

        _photoSurfaceView = (SurfaceView) _rootView.findViewById(R.id.photoSurfaceView);
        helpButton = (ImageView) _rootView.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(this);

        // Runs before any child screen is added, so the screen opens with touch enabled and
        // preview mode off.
        showEmptyFragment(true);
        ((ZalvivoActivity)getActivity()).enableCameraForAutoZoomIfNeeded(_photoSurfaceView);
        createGuestModeIfNeeded();
        // Passing false adds the panel and hides it in the same transaction. Later taps show it
        // with ft.show, unless refreshCustomizationFragment has cleared the reference, in which
        // case a new panel is built.
        setupCustomizationFragment(false);

        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _activity = (ZalvivoActivity) getActivity();

        // The indicator is visible only when the language is "en" and the "LoggedInOnce" flag is
        // not set. For example, language "fr" hides it whatever the flag says.
        if (SmartToy.getLanguage().equals("en") && !SmartToyUserDefaults.getBooleanValue("LoggedInOnce")) {
            _parentsIndicator.setVisibility(View.VISIBLE);
        } else {
            _parentsIndicator.setVisibility(View.INVISIBLE);
        }

        // The chooser is pushed only when at least one profile exists and it has not yet been
        // shown by this instance. A null profile list is treated the same as an empty one.
        if(!haveShownChooseProfileView && SmartToyProfiles.getProfiles()!= null && SmartToyProfiles.getProfiles().size() > 0) {

            // new Handler() binds to the looper of the calling thread. The push runs 100 ms later
            // as a separate message, after this lifecycle callback has returned.
            Handler handler = new Handler();
            // Kept in a local variable because inside the anonymous Runnable, this refers to the
            // Runnable and not to the fragment.
            final ZalvivoMainScreenFragment fragment = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    haveShownChooseProfileView = true;
                    V4ChooseProfiles profilesFragment = new V4ChooseProfiles_();
                    profilesFragment.setDelegate(fragment);
                    pushFragment(profilesFragment, "V4ChooseProfiles");
                }
            }, 100);
        }

    }

    /**
     * Removes the fragment tracked by _currentFragmentID before handing control to the screens
     * manager's plush flow.
     */
    @Override
    public void connectWithPlush(Fragment fragment) {
        popFragment();
        V4ZalvivoScreensManger.sharedInstance().showPlushFlow(fragment);
    }

    /**
     * Closes the unlock screen and starts the packs rope chain. That chain finishes asynchronously
     * and, if the active profile has packs, ends by pushing the packs list. The plush flow is
     * requested at once, before the rope animation ends.
     */
    @Override
    public void learnMore(Fragment fragment) {
        closeUnlockCustomizations(fragment);
        packsButtonClicked(false, false);
        V4ZalvivoScreensManger.sharedInstance().showPlushFlow(fragment);

    }

    /**
     * Slides the unlock screen down over content_view and adds it to the back stack. It does not
     * update _currentFragmentID, so popFragment leaves it in place; closeUnlockCustomizations
     * removes it instead.
     */
    public void showUnlockCustomizations() {
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        V4UnlockCustomizations fragment = new V4UnlockCustomizations_();
        fragment.setDelegate(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top);
        ft.add(R.id.content_view, fragment, "V4UnlockCustomizations");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Removes the given fragment directly with the same slide-to-top animation used when it was
     * shown.
     */
    @Override
    public void closeUnlockCustomizations(Fragment fragment) {
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top);
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Closes the chooser first. Then, if the profile is found (index 0 or above), it makes that
     * profile active, pushes the change to the server, reloads the program and the face's
     * appearance, and puts the face to sleep. An unknown profile (index -1) only closes the
     * chooser.
     */
    @Override
    public void profileSelected(Profile profile) {
        popFragment();

        int profileIndex = SmartToyProfiles.getProfileIndex(profile);
        if (profileIndex >= 0) {
            SmartToyProfiles.setActiveProfileIndex(profileIndex, false);
            SmartToyProfiles.updateActiveProfileJsonOnServer();
            JavaScriptController.program().reload();
            Zalvivo.sharedFace().reloadZalvivoAppearance();
            Zalvivo.sharedFace().sleep();
            // Drops the panel reference so that the next customisations tap builds a new panel for
            // the newly active profile.
            refreshCustomizationFragment();
        }
    }

    @Override
    public void onAppear(Object object) {
        super.onAppear(object);
    }

    /**
     * Acts only when a program exists, is running and is not waiting for a tap. A program that is
     * paused is resumed first, and then the face's activity is paused. When the program is waiting
     * for a tap, nothing changes.
     */
    public void pauseZalvivoIfPlaying() {
        if (JavaScriptController.program() != null && JavaScriptController.program().isRunning()) {
            if (!JavaScriptController.program().isWaitingForTap()) {
                if (JavaScriptController.program().isPaused()) {
                    JavaScriptController.program().resume();
                }
                Zalvivo.sharedFace().pauseActivity();
            }
        }
    }

    /**
     * Calls resumeActivity without checking any state, so callers such as removeGrownupMenuLayout
     * and touchDetected can call it whether or not anything was paused.
     */
    public void resumeZalvivoIfPaused() {
        Zalvivo.sharedFace().resumeActivity();
    }

    /**
     * Requires JavaScriptController.program() to be non-null, since it is called without the check
     * used in pauseZalvivoIfPlaying(). Ends by resuming the program.
     */
    public void showEmptyFragment(boolean isSleeping) {
        // Order of the reset: touch is turned back on and preview mode off, then the face state is
        // reloaded and the control animation stopped. The program is resumed last.
        Zalvivo.sharedFace().setIsTouchEnabled(true);
        Zalvivo.setCustomizeZalvivoPreviewMode(false);

        Zalvivo.sharedFace().reloadState();

        Zalvivo.sharedFace().stopControlsAnimation();

        JavaScriptController.program().resume();
    }

    /**
     * Adds a fragment with no container id under the tag "flash_anim" and puts it on the back
     * stack. The method is synchronized, so concurrent callers build and commit their transactions
     * one at a time.
     */
    public synchronized void showFlashAnimationFragment() {
        FlashAnimationFragment animationfragment = new FlashAnimationFragment();

        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(animationfragment, "flash_anim");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public boolean isShowingCustomizationView() {
        return _isShowingCustomFragment;
    }

    /**
     * Views may only be changed on the main thread, so the update is posted there and the method
     * can be called from any thread. A count of 3 shows "3"; a count of 0 or less clears the text
     * and hides both badge views.
     */
    public void showBadgeOnCustomizationButton(final int count) {
        SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    // String concatenation turns the int into text, e.g. 12 becomes "12".
                    _newItemBadgeTextView.setText("" + count);
                    _newItemBadge.setVisibility(View.VISIBLE);
                    _newItemBadgeTextView.setVisibility(View.VISIBLE);
                } else {
                    _newItemBadgeTextView.setText("");
                    _newItemBadge.setVisibility(View.INVISIBLE);
                    _newItemBadgeTextView.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    public SurfaceView getPhotoSurfaceView() {
        return _photoSurfaceView;
    }

    /**
     * Each rope or menu tap first calls showControlUIAnimation(false) on the face and then runs
     * that button's animation chain. A menu tap while the menu is already open does nothing. The
     * helpButton view acts as the zoom toggle.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.packs_rope_btn) {
            Zalvivo.sharedFace().showControlUIAnimation(false);
            packsButtonClicked(false, false);
        } else if( id == R.id.customization_rope_btn) {
            Zalvivo.sharedFace().showControlUIAnimation(false);
            customisationsButtonClicked(false, false);
        } else if (id == R.id.menu_dropdown_btn) {
            Zalvivo.sharedFace().showControlUIAnimation(false);
            if (!_isMenuOpen) {
                onDrawerWillOpen();
            }
        }
        else if(id == R.id.helpButton) {
            zoomButtonClicked();

        }
    }

    /**
     * Does work only when the value changes. With no physical toy, camera auto-zoom is allowed to
     * resume; the orientation manager is told which face mode applies. The icon swap is posted to
     * the main looper so the method can be called from any thread. For example, going from false
     * to true shows the unzoom icon.
     */
    public void updateZoomButton(final boolean isPhysicalToy) {
        if(isPhysicalToy != _currentZoomValue) {
            _currentZoomValue = isPhysicalToy;
            ZalvivoActivity.getInstance().shouldResumeCameraForAutoZoom(!isPhysicalToy);
            ZalvivoOrientationManager.fixToFaceMode(isPhysicalToy);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if(isPhysicalToy) {
                        helpButton.setImageResource(R.drawable.v4_toggle_unzoom);
                    } else {
                        helpButton.setImageResource(R.drawable.v4_toggle_zoom);
                    }
                }
            });
        }
    }

    // Advances the stored per-user app mode (0, 1 or 2) depending on whether a physical toy is in use.
    private void zoomButtonClicked() {
        boolean isPhysicalToy = JavaScriptController.program().isPhysicalToy();
        // The key includes the user ID, so each account keeps its own mode under "AppMode-"
        // followed by that ID.
        int currentMode = SmartToyUserDefaults.getIntValue(String.format("AppMode-%s", SmartToyAccounts.getUserID()));
        int newMode = 0;

        // Worked cases: with a physical toy, mode 0 becomes 1 and 1 becomes 0, so repeated taps
        // alternate between them, and mode 2 becomes 1. Without a toy, modes 0 and 1 become 2, and
        // mode 2 becomes 0 because no branch matches and newMode keeps its default of 0. Any
        // stored value outside 0 to 2 also becomes 0.
        if (currentMode == 0 && isPhysicalToy) {
            newMode = 1;
        } else if (currentMode == 0 && !isPhysicalToy) {
            newMode = 2;
        } else if (currentMode == 1 && isPhysicalToy) {
            newMode = 0;
        } else if (currentMode == 1 && !isPhysicalToy) {
            newMode = 2;
        } else if (currentMode == 2 && isPhysicalToy) {
            newMode = 1;
        }

        // Written back under the same per-user key, then synchronize is called so the stored value
        // is updated.
        SmartToyUserDefaults.putInt(String.format("AppMode-%s", SmartToyAccounts.getUserID()), newMode);
        SmartToyUserDefaults.synchronize();
    }


    /**
     * Adds a new grown-ups container over content_view and opens tab 2 on it 200 ms later. The
     * delay is needed because commitAllowingStateLoss is asynchronous, so the container is not yet
     * attached when the commit returns. _isMenuOpen is not set here, but the non-null container
     * makes isAnyMenuOpen return true.
     */
    public void showHelpTab() {
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();

        _grownUpsUIContainer = new V4UIContainer_();
        _grownUpsUIContainer.setDelegate(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.content_view, _grownUpsUIContainer, "ui_container");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                _grownUpsUIContainer.showGrownUpsMenu(2, true);
            }
        }, 200);
    }

    /**
     * Commits two transactions into content_view, each on the back stack: first the grown-ups
     * container with no animation, then the parents gate sliding down from the top. Because the
     * gate is added second, it sits above the container until it is passed. _isMenuOpen is set
     * first so that touches on the face close this layout.
     */
    public void showParentVerificationLayout() {
        _isMenuOpen = true;
        _parentsGate = new V4ParentsGate_();
        _parentsGate.setDelegate(this);

        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();

        _grownUpsUIContainer = new V4UIContainer_();
        _grownUpsUIContainer.setDelegate(this);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.content_view, _grownUpsUIContainer, "ui_container");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top);
        ft.add(R.id.content_view, _parentsGate, "V4ParentsGate");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * When enter is true, a new grown-ups container is added. Otherwise the rope buttons are
     * brought back: packsButtonClicked(true, false) plays rope_btn_move on the packs button, and
     * when it ends, customisationsButtonClicked(true, false) plays the same move on the
     * customisation button and makes it visible.
     */
    public void onEnterAnimationEnded(boolean enter) {
        if (enter) {
            _grownUpsUIContainer = new V4UIContainer_();
            _grownUpsUIContainer.setDelegate(this);
            FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.add(R.id.content_view, _grownUpsUIContainer, "ui_container");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();

        } else {
            packsButtonClicked(true, false);
        }
    }

    public void setupAfterLogout() {
    }

    /**
     * The flags choose the path. If the customisation panel is showing, the tap hides it instead.
     * With animatForMenu false, the button drops, then the packs list is pushed or a loading alert
     * is shown. With animatForMenu true and menuIn true, the button moves out and nothing follows.
     * With menuIn false, the button moves and then the customisation button's chain runs.
     */
    public void packsButtonClicked(final boolean animatForMenu, final boolean menuIn) {

        if (!_buttonAnimating) {

            if (_isShowingCustomFragment){
                hideCustomizationFragment();

            } else {

                Animation ropeDropAnimation = null;
                if(animatForMenu) {
                    if (menuIn) {
                        ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);
                    } else {
                        ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move);
                    }
                }
                else
                {
                    ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move);
                }

                if (ropeDropAnimation != null) {
                    ropeDropAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {

                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationEnd(Animation animation) {
                            // Cleared before the follow-up call, because
                            // customisationsButtonClicked checks this flag and would otherwise
                            // return without doing anything.
                            _buttonAnimating = false;

                            if (animatForMenu){
                                if( !menuIn ){
                                    customisationsButtonClicked(animatForMenu, menuIn);
                                }
                            }else{
                                // Packs are looked up for the active profile when the animation
                                // ends. A null or empty list shows an alert built from the loading
                                // strings instead of opening an empty list.
                                ArrayList<Pack> array = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
                                if( array != null && array.size()>0) {
                                    // The list pushed here is tracked through
                                    // _isShowingKidsPackFragment, which pushPlayPackFragment sets.
                                    _isShowingPacksFragment = false;
                                    pushPlayPackFragment();
                                } else {
                                    ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.loading),
                                            ZalvivoUtil.getLocalizedString(R.string.loading_packs_msg), null,
                                            ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
                                }
                            }

                        }
                    });

                    // Set before startAnimation so that any tap made while the rope drops is
                    // ignored.
                    _buttonAnimating = true;
                    _packsButton.startAnimation(ropeDropAnimation);
                }
            }
        }

    }

    /**
     * Runs in three stages. The packs button, which shows an X while the panel is open, moves out.
     * When it ends, the panel is hidden and the curtains animate out. Then the customisation
     * button and the packs button (with its icon set back) move in, and when the packs button
     * arrives the flag is cleared and the menu and help buttons reappear.
     */
    public void hideCustomizationFragment() {

        if (!_buttonAnimating) {
            final Animation packsButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_in);
            final Animation customisationButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_in_delayed);
            Animation crossButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);
            if (packsButtonAnimation != null && crossButtonAnimation != null && customisationButtonAnimation != null) {
                crossButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                        // Posted to the main thread. The _isShowingCustomFragment check inside
                        // means that if another path has already hidden the panel, it is not
                        // hidden a second time.
                        SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
                            public void run() {
                                if (_isShowingCustomFragment) {
                                    FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.hide(_customizationFragment);
                                    ft.commitAllowingStateLoss();
                                    _isShowingCustomFragment = false;
                                    Zalvivo.sharedFace().animateCurtainsOut();
                                }
                            }
                        });

                        // The listener is attached before the animation starts below, so the end
                        // callback cannot be missed.
                        packsButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {

                            }

                            public void onAnimationRepeat(Animation animation) {

                            }

                            public void onAnimationEnd(Animation animation) {
                                _buttonAnimating = false;
                                _menuButton.setVisibility(View.VISIBLE);
                                helpButton.setVisibility(View.VISIBLE);

                            }
                        });

                        _customisationsButton.startAnimation(customisationButtonAnimation);
                        _packsButton.setImageResource(R.drawable.v4_rope_btn_packs);
                        _packsButton.startAnimation(packsButtonAnimation);
                    }
                });

                // Set before the first animation starts; it stays true until the packs button's
                // move-in ends.
                _buttonAnimating = true;
                _packsButton.startAnimation(crossButtonAnimation);
            }
        }
    }

    /**
     * Only clears the reference. The panel added earlier stays in the FragmentManager, and the
     * next customisations tap goes through the null branch and builds a new one.
     */
    public void refreshCustomizationFragment(){
        _customizationFragment = null;
    }

    /**
     * With animatForMenu true, only the customisation button moves. With menuIn true it is hidden
     * and the chain continues into packsButtonClicked(true, true); with menuIn false it is shown
     * again. Otherwise, both buttons move out and the menu and help buttons are hidden. The packs
     * button then returns as an X, and the panel is shown or hidden.
     */
    public void customisationsButtonClicked(final boolean animatForMenu, final boolean menuIn) {

        if (!_buttonAnimating) {
            if(animatForMenu){
                Animation ropeDropAnimation = null;
                if( menuIn ){
                    ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);
                }else{
                    ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move);
                }

                ropeDropAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                    public void onAnimationRepeat(Animation animation) {

                    }

                public void onAnimationEnd(Animation animation) {

                    if( animatForMenu ) {

                        // Cleared first so the guard in packsButtonClicked passes when it is
                        // called next.
                        _buttonAnimating = false;
                        if ( menuIn ){
                            _customisationsButton.setVisibility(View.INVISIBLE);
                            packsButtonClicked(animatForMenu, menuIn);
                        } else{
                            _customisationsButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                });

                _buttonAnimating = true;
                _customisationsButton.startAnimation(ropeDropAnimation);

            } else {

            // The cast requires rope_btn_move_out to be an AnimationSet. The end is watched on the
            // set's first child (get(0)), so the set must have at least one child.
            AnimationSet packsButtonAnimation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);
            Animation customisationButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);

            Animation packsAnimation = packsButtonAnimation.getAnimations().get(0);
            packsAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

                public void onAnimationRepeat(Animation animation) {

                }

            public void onAnimationEnd(Animation animation) {
                    // Hidden while its image changes from the packs icon to the X, before the
                    // move-in starts.
                    _packsButton.setVisibility(View.INVISIBLE);
                AnimationSet crossButtonAnimation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_in);

                _packsButton.setImageResource(R.drawable.v4_dressup_x);
                Animation crossAnimation = crossButtonAnimation.getAnimations().get(0);
                    crossAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {

                    }

                        public void onAnimationRepeat(Animation animation) {

                        }

                    public void onAnimationEnd(Animation animation) {
                        _buttonAnimating = false;
                        // The reference is null either because refreshCustomizationFragment was
                        // called or because the panel has never been built.
                        if (_customizationFragment == null) {

                            if (!_isShowingCustomFragment) {

                                // Builds a new panel and adds it already visible, in place of the
                                // one cleared earlier.
                                setupCustomizationFragment(true);
                                _isShowingCustomFragment = true;
                                Zalvivo.sharedFace().animateCurtainsIn();

                            } else {

                                FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.hide(_customizationFragment);
                                ft.commitAllowingStateLoss();
                                _isShowingCustomFragment = false;
                                Zalvivo.sharedFace().animateCurtainsOut();
                            }

                        } else {
                            FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();

                            // An existing panel is toggled. onAppear(null) is called right after
                            // the show transaction is committed, so the panel is notified each
                            // time it reappears; hiding has no matching call.
                            if (!_isShowingCustomFragment) {
                                ft.show(_customizationFragment);
                                ft.commitAllowingStateLoss();
                                _customizationFragment.onAppear(null);
                                _isShowingCustomFragment = true;
                                Zalvivo.sharedFace().animateCurtainsIn();
                            } else {
                                ft.hide(_customizationFragment);
                                ft.commitAllowingStateLoss();
                                _isShowingCustomFragment = false;
                                Zalvivo.sharedFace().animateCurtainsOut();
                            }
                        }
                    }
                    });
                _packsButton.startAnimation(crossButtonAnimation);
            }
            });

                // Both buttons start moving out together. Only the packs button's set has a
                // listener, so it drives the rest of the chain.
                _buttonAnimating = true;
                _customisationsButton.startAnimation(customisationButtonAnimation);
                _packsButton.startAnimation(packsButtonAnimation);
                _menuButton.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each call creates a new panel and adds it with getId(), this fragment's own id, as the
     * container id, under TAG_TAB_MOUSTACHE. When show is false, the same transaction hides it, so
     * it never appears on screen.
     */
    private void setupCustomizationFragment(boolean show) {
        _customizationFragment = new CustomizationFragment();
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(getId(), _customizationFragment, TAG_TAB_MOUSTACHE);
        if (!show) {
            ft.hide(_customizationFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Pushes when no fragment is tracked (-1); otherwise it replaces the tracked fragment in
     * place.
     */
    public void pushOrReplaceFragment(Fragment frag, String tag) {

        if (_currentFragmentID == -1) {
            pushFragment(frag, tag);
        } else {
            replaceFragment(_currentFragmentID, frag, tag);
        }
    }

    /**
     * Adds the fragment over content_view on the back stack and records its id for popFragment and
     * replaceFragment.
     */
    public void pushFragment(Fragment frag, String tag) {

        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.content_view, frag, tag);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        _currentFragmentID = frag.getId();
    }

    /**
     * pushOrReplaceFragment passes _currentFragmentID as currentId, so the lookup and the replace
     * target use the same id. The old fragment is detached, the new one replaces it, and the new
     * one's id becomes the tracked id.
     */
    public void replaceFragment(int currentId, Fragment newFrag, String tag) {
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        Fragment currentFrag = fm.findFragmentById(_currentFragmentID);
        ft.detach(currentFrag);
        ft.replace(currentId, newFrag, tag);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        _currentFragmentID = newFrag.getId();
    }

    /**
     * Does nothing when no fragment is tracked. Otherwise it removes the tracked fragment directly
     * instead of popping the back stack, then resets the id to -1.
     */
    public void popFragment() {
        if (_currentFragmentID != -1) {
            FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            Fragment frag = fm.findFragmentById(_currentFragmentID);
            ft.remove(frag);
            ft.commitAllowingStateLoss();
            _currentFragmentID = -1;
        }
    }

    /**
     * Only when the network is available and no account is logged in. The account call runs on the
     * application's executor, away from the calling thread. The "GuestExists" flag chooses between
     * logging in the existing guest and creating a new one; when offline, nothing happens.
     */
    public void createGuestModeIfNeeded() {
        if (SmartToy.isNetworkAvailable() && !SmartToyAccounts.isLoggedIn()) {
            SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
                public void run() {
                    if (SmartToyUserDefaults.getBooleanValue("GuestExists")) {
                        SmartToyAccounts.loginGuestUserAccount();
                    } else {
                        SmartToyAccounts.createGuestUserAccount();
                    }
                }
            });
        }
    }

    /**
     * Uses the same condition as touchDetected's return value but has no side effects, so a caller
     * can ask before handing a touch over.
     */
    public boolean willHandleThisTouch() {
        return (_isShowingCustomFragment || _isShowingPacksFragment || _isMenuOpen);

    }

    /**
     * The return value is computed on the calling thread from the flags as they are at the moment
     * of the touch. The closing work is posted to the main thread. For example, with only the menu
     * open it removes the tracked fragment, clears the container, resumes the face and returns
     * true.
     */
    public boolean touchDetected() {

        boolean touchHandled = _isShowingCustomFragment || _isShowingPacksFragment || _isMenuOpen;
        // Captured now so that the posted Runnable uses the state at touch time. Closing only the
        // customisation panel does not resume the face.
        final boolean resumeOnClose = _isShowingPacksFragment || _isMenuOpen;

        SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                if (_isShowingCustomFragment) {
                    hideCustomizationFragment();
                }
                if (_isMenuOpen) {
                    popFragment();
                    _grownUpsUIContainer = null;
                }
                if (resumeOnClose) {
                    resumeZalvivoIfPaused();
                }
            }
        });

        return touchHandled;
    }

    /**
     * Called once the gate is passed. The chosen tab opens on the container at once while the gate
     * slides left by its container's right edge over 250 ms. Then the gate is hidden, the menu
     * flag cleared and the gate removed without animation. Nothing happens if no gate exists;
     * _grownUpsUIContainer must already be set, as showParentVerificationLayout does.
     */
    @Override
    public void showGrownUpsMenu(int tabID) {
        if (_parentsGate != null) {
            // The x offset runs from 0 to minus the right edge. For example, with getRight() at
            // 1080 px, the gate moves to x = -1080, fully past the left side.
            TranslateAnimation moveAnimation = new TranslateAnimation(0, -_parentsGate.getContainerView().getRight(),0, 0);
            moveAnimation.setDuration(250);
            moveAnimation.setFillEnabled(true);
            moveAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _isMenuOpen = false;
                    _parentsGate.getContainerView().clearAnimation();
                    _parentsGate.getContainerView().setVisibility(View.INVISIBLE);
                    closeParentVerificationView(false);
                }
            });
            _grownUpsUIContainer.showGrownUpsMenu(tabID, true);
            _parentsGate.getContainerView().startAnimation(moveAnimation);
        }
    }

    public void showHomeScreenButtons() {
        _packsButton.setVisibility(View.VISIBLE);
        _customisationsButton.setVisibility(View.VISIBLE);
        _menuButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the tracked fragment and forgets the container. It then brings the rope buttons
     * back, either through the animated packs chain or by making them visible at once, and always
     * resumes the face.
     */
    @Override
    public void removeGrownupMenuLayout(boolean showMenuButtonAnimations) {
        popFragment();
        _grownUpsUIContainer = null;

        if (showMenuButtonAnimations) {
            packsButtonClicked(true, false);
        } else {
            _packsButton.setVisibility(View.VISIBLE);
            _customisationsButton.setVisibility(View.VISIBLE);
        }
        resumeZalvivoIfPaused();
    }

    /**
     * The packs button moves out; when it ends, the customisation button moves out; when that
     * ends, hideCustomizationFragment is called if the panel is flagged as showing, the face is
     * paused and the gate layout is added. _buttonAnimating stays true through all three steps.
     */
    public void onDrawerWillOpen() {
        if (!_buttonAnimating) {

            Animation ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);
            if (ropeDropAnimation != null) {
                ropeDropAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {
                        // A second Animation is loaded for the customisation button rather than
                        // reusing the packs button's instance, because an Animation object holds
                        // its own timing state.
                        Animation ropeDropAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rope_btn_move_out);

                        if (ropeDropAnimation != null) {
                            ropeDropAnimation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {

                                }

                                public void onAnimationRepeat(Animation animation) {

                                }

                                public void onAnimationEnd(Animation animation) {

                                    if (_isShowingCustomFragment) {
                                        hideCustomizationFragment();
                                    }

                                    pauseZalvivoIfPlaying();
                                    showParentVerificationLayout();
                                    // Cleared last, after the gate layout has been added, so the
                                    // menu button cannot start a second chain in the meantime.
                                    _buttonAnimating = false;
                                }
                            });

                            _customisationsButton.startAnimation(ropeDropAnimation);
                        }
                    }
                });

                _buttonAnimating = true;
                _packsButton.startAnimation(ropeDropAnimation);

            }
        }
    }

    /**
     * Sets the kids pack flag, pauses the face and slides the packs list in from the right over
     * content_view, on the back stack. The list's id becomes the tracked id, so
     * popPlayPackFragment and popFragment can find it.
     */
    public void pushPlayPackFragment() {

        _isShowingKidsPackFragment = true;
        pauseZalvivoIfPlaying();

        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        V4PacksFragment playPackFragment = new V4PacksFragment_();
        playPackFragment.setDelegate(this);
        ft.add(R.id.content_view, playPackFragment, "Play_Pack_Fragment");
        ft.commitAllowingStateLoss();
        _currentFragmentID = playPackFragment.getId();
    }

    /**
     * Resumes the face before removing the list. If the tracked id finds no fragment, nothing is
     * removed and the id is left unchanged.
     */
    public void popPlayPackFragment() {

        _isShowingKidsPackFragment = false;
        resumeZalvivoIfPaused();

        FragmentManager manager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        final Fragment frag = manager.findFragmentById(_currentFragmentID);
        if (frag != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.remove(frag);
            ft.commitAllowingStateLoss();
            _currentFragmentID = -1;
        }

    }

    /**
     * Removes the gate with animation (which also resumes the face) and removes the container. 500
     * ms later, packsButtonClicked(true, false) brings both rope buttons back.
     */
    @Override
    public void closeParentVerificationMainView() {
        closeParentVerificationView(true);
        closeUIContainer();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                packsButtonClicked(true, false);
            }
        }, 500);}

    /**
     * Only the animated path resumes the face. The non-animated path is used from
     * showGrownUpsMenu, where the grown-ups container stays open.
     */
    public void closeParentVerificationView(boolean animate) {
        if(animate) {
            resumeZalvivoIfPaused();
        }
        _isMenuOpen = false;
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(animate) {
            ft.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top);
        }
        else{
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        ft.remove(_parentsGate);
        ft.commitAllowingStateLoss();
        _parentsGate = null;
    }

    /**
     * Removes the grown-ups container without animation and forgets it, so isAnyMenuOpen stops
     * counting it.
     */
    public void closeUIContainer() {
        FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.remove(_grownUpsUIContainer);
        ft.commitAllowingStateLoss();
        _grownUpsUIContainer = null;

    }

    /**
     * A non-null pack stops whatever is running, logs the launch, replays the lesson if needed,
     * activates the pack, and registers it with the helper, lesson or pack launcher before waking
     * the face. A null pack clears all three launchers and loads either the toddler pack or the
     * menu.
     */
    public void playSelectedPack (final Pack pack){

        // The face is aborted and the program marked not running and not started before the new
        // pack is registered, so it starts from a stopped program.
        Zalvivo.sharedFace().abortAndClearInterruptedStatus();

        JavaScriptController.program().setRunning(false);
        JavaScriptController.program().setActivityStarted(false);

        if (pack != null) {

            final String packId = pack.getPackID();

            // Server logging runs on the executor and does not hold up the launch.
            SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
                public void run() {
                    SmartToyServer.logPackLaunched(SmartToyProfiles.activeProfileID(), packId);
                }
            });

            if (ZalvivoLessonManager.shouldReplayLesson(packId)) {
                ZalvivoLessonManager.replayLesson(packId);
            }

            // The activated flag is set locally before the server call runs in the background.
            if (!pack.isActivated()) {

                pack.setActivated(true);

                SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
                    public void run() {
                        SmartToyServer.activatePack(packId);
                    }
                });

            }

            // A pack tagged both "helper" and "lesson" takes the helper path, because that check
            // comes first below.
            final boolean isHelperPack = (pack.getTags().indexOf("helper") != -1);
            final boolean isLesson = (pack.getTags().indexOf("lesson") != -1);

            Zalvivo.sharedFace().ignoreTap(false);
            Zalvivo.showInstructionTip(true);

            // Each launcher is given the pack id first; the face is woken afterwards.
            if (isHelperPack) {
                ZalvivoHelperManager.launchHelperOnWake(packId);
            } else if (isLesson) {
                ZalvivoLessonManager.launchLessonOnWake(packId);
            } else {
                ZalvivoPackLauncher.launchPackOnWake(packId);
            }

            Zalvivo.sharedFace().wakeUp();

            if (pack != null) {
                ZalvivoActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        // Posted to the UI thread because it animates the pack name on screen.
                        ZalvivoActivity.getInstance().showAndAnimatePackName(pack);
                    }
                });
            }
            SmartToyAccounts.setPackInRecentlyPlayedPacks(pack);
        } else {

            // With no pack, all three launchers are cleared before the face is woken.
            ZalvivoHelperManager.clearHelper();
            ZalvivoLessonManager.clearLesson();
            ZalvivoPackLauncher.clearPack();

            Zalvivo.sharedFace().ignoreTap(false);
            Zalvivo.sharedFace().wakeUp();

            // The key is per profile, "ToddlerMode-" followed by the active profile ID. When it is
            // set, "pack.123" is loaded instead of "menu".
            boolean toddlerModeIsOn = SmartToyUserDefaults.getBooleanValue(String.format("ToddlerMode-%s", SmartToyProfiles.activeProfileID()));
            if (toddlerModeIsOn) {
                JavaScriptController.program().loadActivity("pack.123");
            } else {
                JavaScriptController.program().loadActivity("menu");
            }
        }

    }

    public void setIsShowingHelpFragment(boolean value){
        _isShowingHelpFragment = value;
    }

    /**
     * True if any overlay flag is set or a grown-ups container exists, including the one added by
     * showHelpTab, which sets no flag.
     */
    public boolean isAnyMenuOpen() {
        return (_isMenuOpen || _isShowingPacksFragment || _isShowingSettingsFragment || _isShowingAddEditChildFragment || _isShowingHelpFragment
                ||
                _grownUpsUIContainer != null ||
                _isShowingKidsPackFragment );
    }

    /**
     * Order of steps: the selection sound plays, the pack is launched, the grown-ups layout is
     * removed without button animations (which also resumes the face), and finally
     * showEmptyFragment puts the face back into its interactive state.
     */
    @Override
    public void playPack(final Pack pack, final BaseFragment frag)
    {
        SmartToyAudio.sharedAudioManager().playBackgroundEffect("PackSelect");

        playSelectedPack(pack);
        removeGrownupMenuLayout( false );
        showEmptyFragment(false);
    }

    /**
     * The packs list's close button removes the list and resumes the face through
     * popPlayPackFragment.
     */
    @Override
    public void closePackScreen(BaseFragment frag) {
        popPlayPackFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
