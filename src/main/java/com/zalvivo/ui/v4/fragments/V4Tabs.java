/*
 * Runs a three-tab container for settings, profiles and help, where each tab keeps its own stack
 * of child fragments in mStacks and shows the top one in android.R.id.tabcontent through the child
 * fragment manager. viewsPopulated builds the stacks and tabs, and onTabChanged then either seeds
 * an empty stack with a root screen chosen from account state or trims a filled stack back to its
 * root. Child screens call back through the delegate interfaces, and those callbacks push further
 * screens with pushFragment or unwind with popFragment and popReplacedFragment. Pops report the
 * reduced depth to the outer delegate through setActaulStackSize. A profile switch sets
 * mSetProfileCalled, so that a back press at a stack root runs follow-up work on a single
 * background thread.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.draletix.Pack;
import com.draletix.Profile;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.views.ZalvivoTabHost;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_tabs)
public class V4Tabs extends BaseFragment implements TabHost.OnTabChangeListener, V4EditLikes.V4EditLikesFragmentDelegate, V4Profiles.V4ProfilesDelegate, ZalvivoTabHost.OnTabButtonPressedListner, V4Settings.V4SettingsDelegate, V4Help.V4HelpDelegate, V4LanguagesList.V4LanguagesListDelegate, V4Signin.V4SigninDelegate, V4Register.V4RegisterDelegate, V4CreateChild.V4CreateChildDelegate {
	
	/**
	 * Keyed by the three tab tags, all created in viewsPopulated, so any lookup with another tag,
	 * or before views are populated, returns null.
	 */
	private HashMap<String, Stack<BaseFragment>> mStacks;
	/**
	 * Set only by onTabChanged; most stack operations act on this tab and assume a tab change has
	 * already happened.
	 */
	private String mCurrentTab;
	/**
	 * Set by setActiveProfile and never cleared here, so after one switch every later root back
	 * press queues the profile update again.
	 */
	private boolean mSetProfileCalled = false;
	
	/**
	 * These strings serve both as TabSpec tags and as mStacks keys, so they must match in both
	 * places.
	 */
	public static String SETTINGS_TAB = "Settings";
	public static String HELP_TAB = "Help";
	public static String PROFILE_TAB = "Profiles";

	@ViewById TabWidget tabs;
	@ViewById ZalvivoTabHost tabHost;
	@ViewById
	ImageButton backButton;
	private V4TabsDelegate delegate;
	/**
	 * Static and created lazily with one thread, so jobs from every instance run one at a time in
	 * the order they were queued.
	 */
	private static ExecutorService threadExecutorService = null;
	
	/**
	 * Index in addTab order: 0 settings, 1 profiles, 2 help; 2 also hides the tab bar and puts the
	 * help tab behind sign-in.
	 */
	private int startingTabID = 0;
	
	public interface V4TabsDelegate extends BaseFragment.BaseFragmentDelegate{
		public void playThisPack(Pack pack);
		public void logoutComplete();
		public void backButtonPressed(View view, Runnable actionAtAnimationComplete);
		public void backButtonAnimationComplete(Runnable actionAtAnimationComplete);
		public void connectWithPlush(Fragment fragment);
		public void setActaulStackSize(int size);
	}
	
	@Override
	@AfterViews
	public void viewsPopulated(){
		super.viewsPopulated();
		
		// The stacks must exist before the tab change listener registered below first fires,
		// because onTabChanged reads them right away.
		mStacks = new HashMap<String, Stack<BaseFragment>>();
		mStacks.put(SETTINGS_TAB, new Stack<BaseFragment>());
		mStacks.put(PROFILE_TAB, new Stack<BaseFragment>());
		mStacks.put(HELP_TAB, new Stack<BaseFragment>());
		
		// A TabHost that is not hosted by a TabActivity needs setup() before tabs can be added.
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		setupTab(SETTINGS_TAB, ZalvivoUtil.getLocalizedString(R.string.settings), android.R.id.tabcontent, R.drawable.tab_four_selector);
		
		setupTab(PROFILE_TAB, ZalvivoUtil.getLocalizedString(R.string.profiles_tab_text), android.R.id.tabcontent, R.drawable.tab_three_selector);
		
		setupTab(HELP_TAB, ZalvivoUtil.getLocalizedString(R.string.help), android.R.id.tabcontent, R.drawable.tab_two_selector);
		
		tabHost.setOnTabChangedListener(this);
		tabHost.setOnTabButtonPressedListner(this);
		
		// Switch away first so the change listener also fires for the starting tab
		tabHost.setCurrentTab(2);
		tabHost.setCurrentTab(this.startingTabID);
		// The tab bar is shown again by handleBackPressed and doneEditingLikes.
		if(this.startingTabID == 2){
			this.tabs.setVisibility(View.INVISIBLE);
		}
		
		// Posted to the main looper with a 500 ms delay; animateInBackButton reads the button's
		// layout edges, which are zero before the first layout pass.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				V4Tabs.this.showBackButton(true);
			}
		}, 500);
		
	}
	
	private void setupTab(final String tag, final String title, final int contentResID, int indicatorBGResID) {  

        View tabview = createTabView(tabHost.getContext(), title, indicatorBGResID);  

       // Every tab shares the same content view; the real screens are swapped into it by fragment
       // transactions, not by TabHost.
       TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(contentResID);

        tabHost.addTab(setContent);

    }

    private View createTabView(final Context context, final String text, int BGResID) {  

        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);

        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        
        tv.setText(text);  
        // Reads the typeface from the activity singleton, so the activity must already exist.
        tv.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
        ImageView iv = (ImageView) view.findViewById(R.id.tabBg);
        iv.setImageDrawable(getResources().getDrawable(BGResID));

        return view;  
    }  
    
    public void setDelegate(V4TabsDelegate delegate){
    	this.delegate = delegate;
    }
    
    @Override 
    public void connectWithPlush(Fragment fragment){
    	if(this.delegate != null){
    		// Passes this container rather than the fragment argument, so the delegate works with
    		// the tab host as a whole.
    		this.delegate.connectWithPlush(this);
    	}
    }
    
    
    public void setStartingTabID(int tabID){
    	this.startingTabID = tabID;
    }
    
	@Override
	public void onTabChanged(final String tabId) {
		
		ZalvivoActivity.hideKeyboard();
		
		this.mCurrentTab = tabId;
		
		// An empty stack means the tab has no root yet, so one is created and pushed.
		if(mStacks.get(tabId).size() == 0){
			if(tabId.equals(HELP_TAB)){
				// When entered on help, the help screen requires a logged-in, non-guest account;
				// an account that exists but is not logged in gets sign-in, and a guest or no
				// account gets registration.
				if(startingTabID == 2){
					if(SmartToyAccounts.isAccountExists() && SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn()) {
					    this.showHelpView();
					}else if((SmartToyAccounts.isAccountExists() && !SmartToyAccounts.isGuestLoggedIn())){
						swipeInSigninView(true);
					}else{
						swipeInCreateAccountView(true);
					}
				}else{
					this.showHelpView();
				}
			}else if(tabId.equals(PROFILE_TAB)){
				this.showProfilesFragment();
			}else if(tabId.equals(SETTINGS_TAB)){
				V4Settings fragment = new V4Settings_();
				fragment.setDelegate(this);
				this.pushFragment(tabId, fragment, false, true);
			}
		}else{
			// The root is the bottom entry; everything above it is popped and removed from the
			// fragment manager. For example, a settings stack holding settings and a languages
			// list loses the list and is left holding only settings, which is shown again.
			BaseFragment frag = mStacks.get(tabId).firstElement();
			if(mStacks.get(tabId).size() > 1){
				while(mStacks.get(tabId).size() > 1){
					BaseFragment fragment = mStacks.get(tabId).pop();
					if(fragment != null){
						this.popSilent(fragment);
					}
				}
			}
			// Not re-added to the stack, because the root stays in it rather than being newly
			// created.
			pushFragment(tabId, frag, false, false);
		}
		
	}
	
	public void showHelpView(){
		V4Help fragment = new V4Help_();
		fragment.setDelegate(this);
		pushFragment(HELP_TAB, fragment, false, true);
	}
	
	public void showProfilesView(boolean animate){
		V4Profiles fragment = new V4Profiles_();
		fragment.setDelegate(this);
		pushFragment(PROFILE_TAB, fragment, animate, true);
	}
	
	@Override
	public void logoutComplete(){
		if(delegate != null){
			delegate.logoutComplete();
		}
	}
	
	

	/**
	 * Pushes onto the stack named by tag but always fills the shared content view, whatever tab is
	 * current. The tag must be a key of mStacks when shouldAdd is true.
	 */
	public void pushFragment(String tag, BaseFragment fragment, boolean shouldAnimate, boolean shouldAdd){
		// False when re-showing a fragment that is still on the stack.
		if(shouldAdd){
			mStacks.get(tag).push(fragment);
		}
		
		FragmentManager manager = getChildFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		
		if(shouldAnimate){
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		
        ft.replace(android.R.id.tabcontent, fragment);
	    // The commit does not throw after state has been saved, but the change can then be lost on
	    // restore.
	    ft.commitAllowingStateLoss();
	}
	
	public void popFragment(){
		// Index of the entry under the top. With three entries it is 1: the top is popped and
		// entry 1 slides back in. With one entry it is -1 and nothing happens.
		int index = mStacks.get(mCurrentTab).size() - 2;
		if(index >= 0){
			Fragment fragment = mStacks.get(mCurrentTab).elementAt(index);
			
			mStacks.get(mCurrentTab).pop();
			
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			ft.replace(android.R.id.tabcontent, fragment);
			ft.commitAllowingStateLoss();
			
			if(this.delegate != null){
				// Only this path and popReplacedFragment report a smaller depth; pushes leave the
				// outer count unchanged here.
				this.delegate.setActaulStackSize(this.delegate.getActaulStackSize() - 1);
			}
		}
	}

	@Override
	public boolean handleBackPressed(){
		try {

			// Restores the tab bar that viewsPopulated hid for a help start.
			tabs.setVisibility(View.VISIBLE);

			if (mStacks.get(mCurrentTab).size() <= 1){
				
					// Leaving the container at its root is when queued profile work is started.
					completePendingActions();

					return false;

			}else{
				
				BaseFragment frag = mStacks.get(mCurrentTab).peek();
				
				// The top screen gets the first chance to handle back; the stack is popped only if
				// it declines.
				if(frag.handleBackPressed()){
					
				}else{
					this.popFragment();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	protected void onAnimationEnded(boolean enter){
		// Once an entering animation ends, the outer delegate is asked to drop the screen that was
		// replaced.
		if(this.delegate != null){
			if(enter){
				this.delegate.popReplacedFragment();
			}
		}
	}
	
	@Override
	public void popReplacedFragment(){
		// Removes the entry just under the top and keeps the top. A stack of A, B, C becomes A, C,
		// and B is removed from the fragment manager with no transition.
		if(mStacks.get(mCurrentTab).size() > 1){
			
			BaseFragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);
			BaseFragment current = mStacks.get(mCurrentTab).peek();
			
			mStacks.get(mCurrentTab).pop();
			mStacks.get(mCurrentTab).pop();
			mStacks.get(mCurrentTab).push(current);
			
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
			
			if(this.delegate != null){
				this.delegate.setActaulStackSize(this.delegate.getActaulStackSize() - 1);
			}
		}
	}
	
	/**
	 * Removes the fragment without touching mStacks; callers update the stacks themselves.
	 */
	public void popSilent(Fragment frag){
		FragmentManager manager = getChildFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.remove(frag);
		ft.commitAllowingStateLoss();
	}
	
	@Deprecated
	public void popFragment(Fragment frag){
	}
	
	@Deprecated
	@Override
	public void popCurrentFragment(boolean shouldAnimate) {
	}
	
	/**
	 *  Delegates
	 */
	
	@Override
	public void doneEditingLikes(V4EditLikes editLikesFragment) {
		

		// Clears the current tab's stack completely, root included, and then builds a new root:
		// help for a help start, otherwise the account-gated profiles root.
		int stackSize = mStacks.get(mCurrentTab).size();
		if(stackSize > 0){
			while(mStacks.get(mCurrentTab).size() > 0){
				BaseFragment fragment = mStacks.get(mCurrentTab).pop();
				if(fragment != null){
					this.popSilent(fragment);
				}
			}
		}
		
		this.tabs.setVisibility(View.VISIBLE);
		
		if(this.startingTabID == 2){

			this.showHelpView();
		}else{
			this.showProfilesFragment();
		}
	}
	


	@Override
	public void setActaulStackSize(int value) {
		if(this.delegate != null){
			this.delegate.setActaulStackSize(value);
		}
		
	}

	@Override
	public void addNewProfileTapped() {
		this.swipeInCreateProfileView();
	}

	@Override
	public void editProfileTapped(Profile activeProfile) {
		
		this.swipeInEditLikesView(activeProfile, false);
		
	}
	
	@Override
	public void doneAddingChildProfile(V4CreateChild createChildFragment) {
		
		// Drops the create-child entry from the stack only; the edit-likes screen pushed next
		// replaces it in the content view. Stack.remove throws if the stack is empty.
		int stackSize = this.mStacks.get(PROFILE_TAB).size();
		mStacks.get(PROFILE_TAB).remove(stackSize - 1);
		if(this.delegate != null){
			this.delegate.setActaulStackSize(this.delegate.getActaulStackSize() - 1);
		}
		
		Profile activeProfile = SmartToyProfiles.activeProfile();
		this.swipeInEditLikesView(activeProfile, true);
	}

	public void swipeInEditLikesView(Profile profile, boolean isNewProfile){
		V4EditLikes frag = new V4EditLikes_();
		frag.setProfile(profile);
		frag.setDelegate(this);
		frag.setNewProfile(isNewProfile);
		
		pushFragment(PROFILE_TAB, frag, true, true);
	}
	
	@Override
	public void setActiveProfile(Profile profile) {
		// An index of -1 means the profile is not in the list, and the call then does nothing.
		int index = SmartToyProfiles.getProfileIndex(profile);
		if(index > -1){
			// The previous profile's id is read before switching, so the notification below
			// reaches the observers of the old profile's view.
			String activeProfileID = SmartToyProfiles.activeProfileID();
			mSetProfileCalled =  true;
			SmartToyProfiles.setActiveProfileIndex(index, false);
			SmartToyProfiles.updateActiveProfileJsonOnServer();
			JavaScriptController.program().reload();
			Zalvivo.sharedFace().reloadZalvivoAppearance();
			Zalvivo.sharedFace().sleep();
			SmartToyObservationCenter.getInstance().notifyObservers("UpdateViewProfile-"+activeProfileID, null);
			
			// The main fragment can be null, and the refresh is then skipped.
			ZalvivoMainScreenFragment zalvivoMainScreenFragment = ((ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment());
			if(zalvivoMainScreenFragment != null)
				zalvivoMainScreenFragment.refreshCustomizationFragment();
			
		}
	}
	
	public void completePendingActions(){
		if (mSetProfileCalled) {
			
			try{
				if(threadExecutorService == null){
					threadExecutorService = Executors.newFixedThreadPool(1);
				}
				// The profile update runs on the background thread, not the UI thread.
				threadExecutorService.execute(new Runnable() {
			        @Override
			        public void run() {
			    		ZalvivoActivity.getInstance().updateForNewProfile();
			    		Zalvivo.sharedFace().updateCustomizationSprites();
			        }
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public int getActaulStackSize() {
		if(delegate != null){
			return delegate.getActaulStackSize();
		}else{
			return 1;
		}
	}
	

	@Override
	public void popCurrentFragmentOnSwip() {
		this.handleBackPressed();
	}

	@Override
	public void didPressedCurrentTab() {
		
		final int size = mStacks.get(mCurrentTab).size();
		if (size > 1){
			if(size > 2){
				final Stack<BaseFragment> stack = mStacks.get(mCurrentTab);
				
				while(stack.size() > 2){
					Fragment fragment = stack.elementAt(1);
					if(fragment != null){
						this.popSilent(fragment);
						stack.remove(1);
					}
				}
				
			}
			
			this.popFragment();
		}
	}
	
	@Override
	public boolean hidePaddingTop(){
		return true;
	}
	
	/**
	 * UI
	 */
	
	@Click public void backButton(View view){
		if(delegate != null){
			delegate.backButtonPressed(view, null);
		}
	}
	
	@Override
	public void animateOutBackButton(final Runnable actionAtAnimationComplete){
		// The button slides left by its own right edge, which puts it off the left side of its
		// parent, and is hidden at the end before the delegate continues with the runnable.
		TranslateAnimation moveAnimation = new TranslateAnimation(0, -backButton.getRight(), 0, 0);
		moveAnimation.setDuration(200);
		moveAnimation.setFillEnabled(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				backButton.setVisibility(View.INVISIBLE);
				backButton.clearAnimation();
				
				if(V4Tabs.this.delegate != null){
					V4Tabs.this.delegate.backButtonAnimationComplete(actionAtAnimationComplete);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
		});
		backButton.startAnimation(moveAnimation);
	}
	
	public void animateInBackButton(){
		final int oRight = backButton.getRight();
		final int oLeft = backButton.getLeft();
		// The button is laid out one measured width to the left before it slides right, and
		// onAnimationEnd puts it back at its saved edges.
		backButton.layout(oLeft-backButton.getMeasuredWidth(),backButton.getTop(),oLeft,backButton.getBottom());
		backButton.setVisibility(View.VISIBLE);
		TranslateAnimation moveAnimation = new TranslateAnimation(0, oRight, 0, 0);
		moveAnimation.setDuration(200);
		moveAnimation.setFillEnabled(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				backButton.layout(oLeft, backButton.getTop(), oRight, backButton.getBottom());
				backButton.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
		});
		backButton.startAnimation(moveAnimation);
	}
	
	public void showBackButton(boolean show){
		if(show){
			// Only a hidden button is animated, so repeated calls do not restart the slide.
			if(backButton.getVisibility() != View.VISIBLE){
				animateInBackButton();
			}
		}else{
			backButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void showLanguagesListTapped() {
		
		V4LanguagesList fragment = new V4LanguagesList_();
		fragment.setDelegate(this);
		pushFragment(SETTINGS_TAB, fragment, true, true);
		
	}
	
	/**
	 * V4Signin delegate
	 */
	
	public void showProfilesFragment(){
		// A logged-in, non-guest account gets the profile list, or child creation when it has no
		// profiles; an existing account that is not logged in gets sign-in; a guest or no account
		// gets registration.
		if(SmartToyAccounts.isAccountExists() && SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn()) {
			if(SmartToyProfiles.getProfiles() == null || SmartToyProfiles.getProfiles().size() == 0){
				swipeInCreateProfileView();
			}else{
				this.showProfilesView(false);
			}
		}else if((SmartToyAccounts.isAccountExists() && !SmartToyAccounts.isGuestLoggedIn())){
			swipeInSigninView(true);
		}else{
			swipeInCreateAccountView(true);
		}
	}
	
	@UiThread
	public void swipeInSigninView(boolean animate){
		
		
		V4Signin fragment = new V4Signin_();
		fragment.setAnimating(animate);
		fragment.setDelegate(this);
		pushFragment(mCurrentTab, fragment, animate, true);
	}
	
	public void swipeInCreateAccountView(boolean animate){
		V4Register fragment = new V4Register_();
		fragment.setAnimating(animate);
		fragment.setDelegate(this);
		// The registration screen is told whether it was opened for the help start.
		fragment.setShowingForHelp(this.startingTabID == 2);
		pushFragment(PROFILE_TAB, fragment, animate, true);
	}
	
	public void swipeInCreateProfileView(){
		V4CreateChild fragment = new V4CreateChild_();
		fragment.setDelegate(this);
		pushFragment(PROFILE_TAB, fragment, true, true);
	}

	@Override
	public void signinComplete(BaseFragment fragment) {
		
		// Removes the sign-in entry from the current stack only; the next push replaces it on
		// screen. The routing that follows matches showProfilesFragment, but the profile list
		// slides in.
		if(mStacks.get(mCurrentTab) != null){
			mStacks.get(mCurrentTab).pop();
		}

		if(SmartToyAccounts.isAccountExists() && SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn()) {
			if(SmartToyProfiles.getProfiles() == null || SmartToyProfiles.getProfiles().size() == 0){
				swipeInCreateProfileView();
			}else{
				this.showProfilesView(true);
			}
		}else if((SmartToyAccounts.isAccountExists() && !SmartToyAccounts.isGuestLoggedIn())){
			swipeInSigninView(true);
		}else{
			swipeInCreateAccountView(true);
		}
		
	}

	/**
	 * V4Register delegate
	 */
	
	@Override
	public void createAccountButtonPressed() {
		// Registration is pushed without animation on top of sign-in, which stays on the stack.
		swipeInCreateAccountView(false);
	}

	@Override
	public void newAccountCreated() {
		// A new account goes straight to child profile creation.
		swipeInCreateProfileView();
	}

	@Override
	public void haveAccountButtonPressed() {
		swipeInSigninView(false);
	}
	
}
