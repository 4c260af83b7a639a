/*
 * Runs the app's first-run screens as one shared delegate for the onboarding, signup,
 * child-profile and plush-code fragments. Each show method builds the generated fragment subclass,
 * sets this object as its delegate and swaps the fragment into the activity's fragment manager.
 * Each delegate callback then picks the next screen: onboarding, then signup or sign-in, then
 * child profile, likes, download or start, and finally the main page. Onboarding progress is kept
 * as an integer under ONBOARDING_FLOW_SHOWN in SmartToyUserDefaults; continueTapped writes it and
 * insertDeviceAnimationCompleted reads it on the next launch. Login, guest and startup-download
 * state decide the branches, and every transaction goes through ZalvivoActivity.getInstance().
 */
package com.zalvivo.managers;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyStartupManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyVolumeControl;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4CreateChild;
import com.zalvivo.ui.v4.fragments.V4CreateChild_;
import com.zalvivo.ui.v4.fragments.V4EditLikes;
import com.zalvivo.ui.v4.fragments.V4EditLikes_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFive;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFive_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFour;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFour_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingOne;
import com.zalvivo.ui.v4.fragments.V4OnBoardingOne_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSeven;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSeven_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSix;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSix_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingThree;
import com.zalvivo.ui.v4.fragments.V4OnBoardingThree_;
import com.zalvivo.ui.v4.fragments.V4OnBoardingTwo;
import com.zalvivo.ui.v4.fragments.V4OnBoardingTwo_;
import com.zalvivo.ui.v4.fragments.V4PlushConnected;
import com.zalvivo.ui.v4.fragments.V4PlushConnected_;
import com.zalvivo.ui.v4.fragments.V4PlushFlow;
import com.zalvivo.ui.v4.fragments.V4PlushFlow_;
import com.zalvivo.ui.v4.fragments.V4PlushInputCode;
import com.zalvivo.ui.v4.fragments.V4PlushInputCode_;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragment;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragment_;
import com.zalvivo.ui.v4.fragments.V4PlushWhereCode;
import com.zalvivo.ui.v4.fragments.V4PlushWhereCode_;
import com.zalvivo.ui.v4.fragments.V4SignupBirthDate;
import com.zalvivo.ui.v4.fragments.V4SignupBirthDate_;
import com.zalvivo.ui.v4.fragments.V4SignupDownload;
import com.zalvivo.ui.v4.fragments.V4SignupDownload_;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount_;
import com.zalvivo.ui.v4.fragments.V4SignupSignin;
import com.zalvivo.ui.v4.fragments.V4SignupSignin_;
import com.zalvivo.ui.v4.fragments.V4SignupStart;
import com.zalvivo.ui.v4.fragments.V4SignupStart_;
import com.zalvivo.ui.v4.fragments.V4Splash;
import com.zalvivo.ui.v4.fragments.V4Splash_;

public class V4ZalvivoScreensManger implements
        V4Splash.V4SplashDelegate,
        V4OnBoardingOne.V4OnBoardingOneDelegate,
        V4OnBoardingTwo.V4OnBoardingTwoDelegate,
        V4OnBoardingThree.V4OnBoardingThreeDelegate,
        V4OnBoardingFour.V4OnBoardingFourDelegate,
        V4OnBoardingSeven.V4OnBoardingSevenDelegate,
        V4OnBoardingFive.V4OnBoardingFiveDelegate,
        V4OnBoardingSix.V4OnBoardingSixDelegate,
        V4SignupBirthDate.V4SignupBirthDateDelegate,
        V4SignupNewAccount.V4SignupNewAccountDelegate,
        V4SignupSignin.V4SignupSigninDelegate,
        V4SignupDownload.V4SignupDownloadDelegate,
        V4SignupStart.V4SignupStartDelegate,
        V4CreateChild.V4CreateChildDelegate,
        V4EditLikes.V4EditLikesFragmentDelegate,
        V4PlushFlow.V4PlushFlowDelegate,
        V4PlushInputCode.V4PlushInputCodeDelegate,
        V4PlushWhereCode.V4PlushWhereCodeDelegate,
        V4PlushConnected.V4PlushConnectedDelegate
{
    /**
     * The one shared instance is created on the first sharedInstance() call and reused after that.
     * The private constructor forces callers through that method, so every fragment gets the same
     * delegate object.
     */
    private static V4ZalvivoScreensManger sharedInstance;
    private V4ZalvivoScreensManger(){

    }

    public static V4ZalvivoScreensManger sharedInstance(){
        if(sharedInstance == null){
            sharedInstance = new V4ZalvivoScreensManger();
        }

        return sharedInstance;
    }

    /**
     * These numbers are both the progress values stored under ONBOARDING_FLOW_SHOWN and the value
     * argument of continueTapped. 7 marks onboarding as finished, and
     * insertDeviceAnimationCompleted treats 0 as never started.
     */
    public static final int SCREEN_SPLASH              = 0;
    public static final int SCREEN_ONBOARDING_ONE      = 1;
    public static final int SCREEN_ONBOARDING_TWO      = 2;
    public static final int SCREEN_ONBOARDING_THREE    = 3;
    public static final int SCREEN_ONBOARDING_FOUR     = 4;
    public static final int SCREEN_ONBOARDING_FIVE     = 5;
    public static final int SCREEN_ONBOARDING_SIX      = 6;
    public static final int SCREEN_ONBOARDING_SEVEN    = 7;
    /**
     * 8 and 9 only route signup steps in continueTapped and are never saved as onboarding
     * progress.
     */
    public static final int SCREEN_SIGNUP_BIRTHDATE    = 8;
    public static final int SCREEN_SIGNUP_BIRTHDATE_SKIP = 9;

    /**
     * Key for the number of the last onboarding screen whose continue was tapped.
     */
    public static String ONBOARDING_FLOW_SHOWN = "ONBOARDING_FLOW_SHOWN";

    public void showSplash()
    {
        // pushFragment adds no back stack entry, so back cannot return to whatever sat in
        // content_view before the splash.
        V4Splash fragment = new V4Splash_();
        fragment.setDelegate(this);
        pushFragment("V4Splash",fragment,false);
    }

    /**
     * Picks the next screen once the insert-device animation has finished.
     * 1. Migration: if the intro slides of the previous app version were shown, ONBOARDING_FLOW_SHOWN is set to finished (7).
     * 2. If the onboarding flow isn't finished: on first run (0) it starts at 1; at low volume onboarding screen one is shown,
     *    otherwise the flow continues after the saved screen.
     * 3. If it is finished: a logged-in, non-guest user goes to the download screen or the main page,
     *    anyone else to the new account signup screen.
     */
    @Override
    public void insertDeviceAnimationCompleted(BaseFragment fragment){
        // Worked case: saved value 3 and volume at or above the threshold lead to
        // continueTapped(fragment, 3), which shows screen four and saves 3 again. A relaunch
        // therefore resumes at four until four's own continue is tapped.
        int value = SmartToyUserDefaults.getIntValue(ONBOARDING_FLOW_SHOWN);

        //Migration Code
        if (value != SCREEN_ONBOARDING_SEVEN ){
            // Once the older flag is found true, 7 is written, so later launches skip this lookup
            // because they read 7 directly.
            boolean shown = SmartToyUserDefaults.getBooleanValue("INTRO_SLIDES_SHOWN_1");
            if (shown){
                SmartToyUserDefaults.putInt(ONBOARDING_FLOW_SHOWN, SCREEN_ONBOARDING_SEVEN);
                value = SCREEN_ONBOARDING_SEVEN;
            }
        }

        //Checking to see if post setup slides are *still* shown
        if (value != SCREEN_ONBOARDING_SEVEN){
            // First run maps 0 to 1. With normal volume, continueTapped(fragment, 1) then shows
            // onboarding two and saves 1.
            if(value == 0){
                value =SCREEN_ONBOARDING_ONE;
            }

            float volumne = SmartToyVolumeControl.sharedVolumeControl().getVolume();
            // Below LOW_VOLUME_THRESHHOLD the flow always shows onboarding one, whatever progress
            // was saved, and nothing is written here.
            if(volumne < SmartToy.LOW_VOLUME_THRESHHOLD){
                showOnBoardingOne(fragment);
            }
            else{
                continueTapped(fragment,value);
            }
        }else{
            // A guest login counts as not logged in, so guests land on the new account screen.
            if(SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn()){

                if(SmartToyStartupManager.isStartupDownloadInProgress_){
                    showSignupDownload(fragment,true);
                }else{
                    showMainPage();
                }
            }else{
                showSignupNewAccount(fragment,true);
            }
        }
    }

    public void showMainPage(){
        // Until _imageAssetsLoaded is true, this retries itself every 500 ms on the main looper
        // with no retry limit. The main page appears only once that flag turns true.
        if(ZalvivoActivity._imageAssetsLoaded){
            ZalvivoActivity.getInstance().showMainPage();
            // The badge check is handed to the application's executor with a delay argument of
            // 2.0, so it runs after the main page has been asked to show.
            SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
               @Override
                public void run() {
                   UnlockItemAnimationController.sharedUnlockItemAnimationController().addBadgeOnCustomizationIconIfNeeded();
                }
            },2.0 );
        }else{
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMainPage();
                }
            },500);

        }
    }

    /**
     * Every onboarding show method replaces the calling fragment with a slide and a back stack
     * entry, so back returns to the previous onboarding screen.
     */
    public void showOnBoardingOne(BaseFragment fragment)
    {
        V4OnBoardingOne next = new V4OnBoardingOne_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4OnBoardingOne", true);
    }

    public void showOnBoardingTwo(BaseFragment fragment)
    {

        V4OnBoardingTwo next = new V4OnBoardingTwo_();
        next.setDelegate(this);
        replaceFragment(fragment, next,"V4OnBoardingTwo",true);
    }

    public void showOnBoardingThree(BaseFragment fragment)
    {
        V4OnBoardingThree next = new V4OnBoardingThree_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4OnBoardingThree", true);
    }

    public void showOnBoardingFour(BaseFragment fragment)
    {
        V4OnBoardingFour next = new V4OnBoardingFour_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4OnBoardingFour", true);

    }

    public void showOnBoardingFive(BaseFragment fragment)
    {
        V4OnBoardingFive next = new V4OnBoardingFive_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4OnBoardingFive", true);

    }

    public void showOnBoardingSix(BaseFragment fragment)
    {
        V4OnBoardingSix next = new V4OnBoardingSix_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4OnBoardingSix", true);
    }


    public void showOnBoardingSeven(BaseFragment fragment)
    {
        V4OnBoardingSeven next = new V4OnBoardingSeven_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4OnBoardingSeven", true);
    }

    public void showSignupBirthDate(BaseFragment fragment)
    {
        V4SignupBirthDate next = new V4SignupBirthDate_();
        next.setDelegate(this);
        replaceFragment(fragment, next,"V4SignupBirthDate",true);
    }
    /**
     * The animating flag goes both to the fragment and to the transaction. Callers pass false when
     * the user switches between new account and sign-in.
     */
    public void showSignupNewAccount(BaseFragment fragment, boolean animating)
    {
        V4SignupNewAccount next = new V4SignupNewAccount_();
        next.setDelegate(this);
        next.setAnimating(animating);
        replaceFragment(fragment, next, "V4SignupNewAccount", animating);
    }

    public void showSignupSignin(BaseFragment fragment, boolean animating)
    {
        V4SignupSignin next = new V4SignupSignin_();
        next.setDelegate(this);
        next.setAnimating(animating);
        replaceFragment(fragment,next,"V4SignupSignin",animating);
    }

    /**
     * The download and start screens are not given the flag; here it only chooses whether the
     * slide plays.
     */
    public void showSignupDownload(BaseFragment fragment, boolean animating)
    {
        V4SignupDownload next = new V4SignupDownload_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4SignupDownload", animating);
    }

    public void showSignupStart(BaseFragment fragment, boolean animating)
    {
        V4SignupStart next = new V4SignupStart_();
        next.setDelegate(this);
        replaceFragment(fragment,next,"V4SignupStart",animating);
    }

    public void showCreateChild(BaseFragment fragment)
    {
        V4CreateChild next = new V4CreateChild_();
        next.setDelegate(this);
        replaceFragment(fragment, next, "V4CreateChild", true);
    }

    /**
     * Reached from doneAddingChildProfile with the active profile and isNew true; the likes screen
     * reports back through doneEditingLikes.
     */
    public void showEditChild(BaseFragment fragment, Profile profile, boolean isNew)
    {
        V4EditLikes next = new V4EditLikes_();
        next.setProfile(profile);
        next.setDelegate(this);
        next.setNewProfile(isNew);
        replaceFragment(fragment,next,"V4EditLikes",true);
    }

    /**
     * Replaces everything in content_view without a back stack entry, so this swap cannot be
     * undone with back.
     */
    public void pushFragment(String tag,Fragment fragment,boolean animation){
        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(animation){
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        ft.replace(R.id.content_view, fragment, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * add(fragment, tag) passes no container id, so the fragment is only registered under the tag
     * and gets no place in content_view.
     */
    public void pushAddFragment(String tag,Fragment fragment,boolean animation){
        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(animation){
            ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
        }
        ft.add(fragment, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Uses the reverse slide pair of pushFragment. The removal is not on the back stack.
     */
    public void popFragment(Fragment fragment,boolean animation){
        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(animation){
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }


    /**
     * With a null current, the new fragment goes into content_view. Otherwise current is detached
     * and the new fragment takes current's container id, so it appears where the caller was.
     */
    public void replaceFragment( Fragment current, Fragment fragment, String tag,boolean animation){

        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if(animation){
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        if(current != null){
            ft.detach(current);
            ft.replace(current.getId(),fragment,tag);
        }else{
            ft.replace(R.id.content_view, fragment, tag);
        }

        // The unnamed back stack entry lets one back press undo this swap and bring the caller
        // back.
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the swap run even after the activity saved its state, but
        // such a transaction is not part of that saved state.
        ft.commitAllowingStateLoss();
    }


    @Override
    public void continueTapped(BaseFragment frag,int value) {
        boolean saveFlow = false;
        switch (value) {
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_ONE:
                saveFlow = true;
                showOnBoardingTwo(frag);
                break;
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_TWO:
                saveFlow = true;
                showOnBoardingThree(frag);
                break;
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_THREE:
                saveFlow = true;
                showOnBoardingFour(frag);
                break;
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_FOUR:
                saveFlow = true;
                showOnBoardingFive(frag);
                break;
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_FIVE:
                saveFlow = true;
                showOnBoardingSix(frag);
                break;
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_SIX:
                saveFlow = true;
                showOnBoardingSeven(frag);
                break;
            // A logged-in non-guest goes to the main page, and a user with no account goes to the
            // birth date screen. When an account exists but only a guest or nobody is logged in,
            // no screen is shown from here, yet 7 is still saved.
            case V4ZalvivoScreensManger.SCREEN_ONBOARDING_SEVEN: {
                saveFlow = true;
                if(SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn()){
                    showMainPage();
                }else{
                    if(!SmartToyAccounts.isAccountExists()){
                        showSignupBirthDate(frag);
                    }
                }

                }
                break;
            // Cases 8 and 9 leave saveFlow false, so the stored progress stays at the 7 written
            // when the birth date screen was reached.
            case V4ZalvivoScreensManger.SCREEN_SIGNUP_BIRTHDATE:{
                showSignupNewAccount(frag,true);
               }
                break;
            case V4ZalvivoScreensManger.SCREEN_SIGNUP_BIRTHDATE_SKIP:{
                if(SmartToyStartupManager.isStartupDownloadInProgress_){
                    showSignupDownload(frag,true);
                }else{
                    showMainPage();
                }
                }
                break;
            default:
                break;
        }

        // Only cases 1 to 7 set saveFlow, so the stored value is always an onboarding screen
        // number; 0 or any unknown value does nothing and writes nothing.
        if(saveFlow){
            SmartToyUserDefaults.putInt(ONBOARDING_FLOW_SHOWN, value);
            SmartToyUserDefaults.synchronize();
        }
    }

    @Override
    public void newAccountCreated(BaseFragment frag) {
        // After a new account, the child profile and likes screens come before download or start.
        showCreateChild(frag);
    }

    @Override
    public void haveAccountButtonPressed(BaseFragment frag) {
        // Switching between sign-in and new account uses no slide, because animating is false in
        // both directions.
        showSignupSignin(frag, false);
    }

    @Override
    public void downloadComplete(BaseFragment frag) {
        showSignupStart(frag,true);
    }

    @Override
    public void signinComplete(BaseFragment frag) {
        // Sign-in skips the child profile steps. A pending startup download shows the download
        // screen first, and its downloadComplete then leads to start.
        if(SmartToyStartupManager.isStartupDownloadInProgress_){
            showSignupDownload(frag, true);
        }else{
            showSignupStart(frag, true);
        }
    }

    @Override
    public void createAccountButtonPressed(BaseFragment frag) {
        showSignupNewAccount(frag, false);
    }

    @Override
    public void startTapped(BaseFragment frag) {
        // The start screen is the last signup step; showMainPage may still wait for the image
        // assets.
        showMainPage();
    }

    @Override
    public void doneAddingChildProfile(V4CreateChild createChildFragment) {
        // go to edit child profile page
        showEditChild(createChildFragment, SmartToyProfiles.activeProfile(), true);
    }

    /**
     * This and the next five delegate members do nothing here. setActaulStackSize keeps nothing,
     * so getActaulStackSize returns 0 whatever was set.
     */
    @Override
    public void popCurrentFragmentOnSwip() {

    }

    @Override
    public void popCurrentFragment(boolean animation) {

    }

    @Override
    public void setActaulStackSize(int size) {

    }

    @Override
    public int getActaulStackSize() {
        return 0;
    }

    @Override
    public void popReplacedFragment() {

    }

    @Override
    public boolean hidePaddingTop() {
        // false is returned in every case.
        return false;
    }

    @Override
    public void doneEditingLikes(V4EditLikes editLikesFragment) {

        // Same branch as signinComplete: a pending download goes first, otherwise the start
        // screen.
        if (SmartToyStartupManager.isStartupDownloadInProgress_) {
            showSignupDownload(editLikesFragment, true);

        } else {
            showSignupStart(editLikesFragment, true);
        }
    }

    @Override
    public void popReplacedFragment(BaseFragment callerFragment, String tag) {

        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        // A null result from the tag lookup means nothing to remove.
        Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        // The caller is never removed even when it carries the tag. The removal uses no transition
        // and no back stack entry, so back does not bring the old fragment back.
        if (oldFragment != null && oldFragment != callerFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.remove(oldFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void signUpUser(BaseFragment frag) {
        // Leads to the same animated new account screen that continueTapped shows for case 8.
        showSignupNewAccount(frag, true);
    }

    @Override
    public void playWithOutAccount(BaseFragment frag) {

        // Playing without an account skips account creation and the child profile steps.
        if (SmartToyStartupManager.isStartupDownloadInProgress_) {
            showSignupDownload(frag, true);

        } else {
            showMainPage();
        }
    }

    public void showPlushFlow(Fragment callerFragment){

        // Nothing happens when isPlushAvailable() is false.
        if(SmartToy.isPlushAvailable()){
            V4PlushFlow flowFragment = new V4PlushFlow_();
            flowFragment.setDelegate(this);
            FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            // add rather than replace keeps the current screen in content_view under the plush
            // flow. The back stack entry lets back remove the flow again.
            ft.add(R.id.content_view, flowFragment, "V4PlushFlow");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void showPurchasePlushFlow(Fragment frag) {
        V4PlushPurchaseFragment fragment = new V4PlushPurchaseFragment_();
        fragment.setDelegate(this);
        // The plush steps replace inside the caller's container. For the flow fragment that is
        // content_view, and replace there swaps out every fragment added to it, including the
        // screen underneath.
        replaceFragment(frag, fragment, "V4PlushPurchaseFragment", true);
    }

    @Override
    public void showEnterCode(Fragment frag) {
        V4PlushInputCode fragment = new V4PlushInputCode_();
        fragment.setDelegate(this);
        // A back stack entry is kept for each plush step, so back walks through the steps in
        // reverse order.
        replaceFragment(frag, fragment, "V4PlushInputCode", true);
    }

    @Override
    public void enteredPlushInputCode(Fragment frag) {
        V4PlushConnected fragment = new V4PlushConnected_();
        fragment.setDelegate(this);
        // Reached once a code has been entered, from the input code screen's callback.
        replaceFragment(frag,fragment,"V4PlushConnected",true);
    }

    /**
     * Leaves the plush flow by putting the main fragment, tagged "main", into the caller's
     * container with no animation. The main fragment must be an ZalvivoMainScreenFragment for the
     * cast that opens the help tab.
     */
    @Override
    public void contactEmailSupport(Fragment fragment) {

        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Both animations are R.anim.none, so the main fragment appears without a slide.
        ft.setCustomAnimations(R.anim.none, R.anim.none);
        ft.detach(fragment);
        ft.replace(fragment.getId(), ZalvivoActivity.getInstance().getMainFragment(), "main");
        ft.addToBackStack(null);
        // commitAllowingStateLoss only schedules the transaction, so showHelpTab below runs before
        // the main fragment is actually back in place.
        ft.commitAllowingStateLoss();

        ((ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment()).showHelpTab();
    }

    @Override
    public void showWhereisCode(Fragment frag) {
        V4PlushWhereCode fragment = new V4PlushWhereCode_();
        fragment.setDelegate(this);
        // Like the other plush steps, it replaces the caller with a slide and a back stack entry.
        replaceFragment(frag, fragment, "V4PlushWhereCode", true);
    }

    @Override
    public void closePlushFlow(Fragment fragment) {

        FragmentManager fragmentManager = ZalvivoActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The main fragment enters without animation while the plush screen slides out to the
        // right. The back stack entry means back can restore the plush screen.
        ft.setCustomAnimations(R.anim.none, R.anim.slide_out_right);
        ft.detach(fragment);
        ft.replace(fragment.getId(), ZalvivoActivity.getInstance().getMainFragment(), "main");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }
}
