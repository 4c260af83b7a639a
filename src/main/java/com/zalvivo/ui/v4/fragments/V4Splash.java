package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.SmartToy;
import com.draletix.android.SmartToyApplication;
import com.draletix.audio.SmartToyAudio;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * This class implements the functionality related to Splash animation of Zalvivo app during startup,
 */
@SuppressLint("NewApi")
@EFragment(R.layout.v4_splash)
public class V4Splash extends BaseFragment implements Animation.AnimationListener
{
    @ViewById LinearLayout deviceIconLayout;
    @ViewById ImageView arrowImage;
    @ViewById ImageView deviceIcon;
    @ViewById FrameLayout rootView;
    @ViewById TextView versionLabel;
    
    private V4SplashDelegate delegate;
    private boolean _isBlinking;
    
    
    /* 
     * Call the super implementation after views are populated 
     */
    @AfterViews public void viewsPopulated()
    {
        super.viewsPopulated();
        
        //Setting the custom font to Version label
        Typeface placardFont = ZalvivoActivity.getInstance().gotham_medium;
        versionLabel.setTypeface(placardFont);
        versionLabel.setText(SmartToy.bundleVersion());
        
        // Starts the drop-in on the main looper after a 500 ms pause.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
			@Override
			public void run() 
			{
				showInsertDeviceAnimation();
			}
		}, 500);
    }
    
    
    /**
     * Sets the delegate so that the SuperView can act as delegate for V4Splash
     * @param delegate The delegate to be set for V4Splash
     */
    public void setDelegate(V4SplashDelegate delegate)
    {
        this.delegate = delegate;
    }
    
    
    //Device Icon is animated to drop-in 
    public void showInsertDeviceAnimation()
    {
        // Posted to the main thread because it lays out views and starts animations.
        SmartToyApplication.getInstance().runOnMainThread(new Runnable()
        {
			@Override
			public void run() 
			{
				arrowImage.setVisibility(View.INVISIBLE);
		  	  	deviceIcon.setVisibility(View.VISIBLE);
		  	  	
		  	  	//Actual Y position of device icon when it touches the device slot. So device will move from its current position to this positon
		  	  	//Device icon is lowered by amount specified by child Y value within parent
		  	  	LinearLayout slotView = deviceIconLayout;
		  	  	// Places the icon so 75% of its height is above the slot top. For example, a
		  	  	// height of 100 and a slot top of 400 give a top of 325 and a bottom of 425.
		  	  	deviceIcon.layout(deviceIcon.getLeft(),
                                    (int)(slotView.getTop()-deviceIcon.getMeasuredHeight()*0.75), 
                                    deviceIcon.getRight(), 
                                    (int)(slotView.getTop()+deviceIcon.getMeasuredHeight()*0.25));
		  	  	// Moves the icon down by slot bottom minus its current bottom. For example, a slot
		  	  	// of 400 to 500 with a height of 100 gives 500 - 425 = 75, so the icon ends flush
		  	  	// with the slot bottom.
		  	  	TranslateAnimation translationAnim = new TranslateAnimation(0, 0, 0, slotView.getBottom()-(int)(slotView.getTop()+deviceIcon.getMeasuredHeight()*0.25));
		  	  	translationAnim.setDuration(300);
		  	  	translationAnim.setFillEnabled(true);
                
		  	  	translationAnim.setAnimationListener(new Animation.AnimationListener()
		  	  	{
					@Override
					public void onAnimationStart(Animation animation){}

					@Override
					public void onAnimationRepeat(Animation animation){}

					@Override
					public void onAnimationEnd(Animation animation)
                    {
                    	LinearLayout slotView = deviceIconLayout;
                    	
			  	  		// Re-lays out the icon at the translated position so its frame matches
			  	  		// where the animation left it. The icon is then hidden until the blink.
			  	  		deviceIcon.layout(deviceIcon.getLeft(),
                                            slotView.getBottom()-deviceIcon.getMeasuredHeight(),
                                            deviceIcon.getRight(), 
                                            slotView.getBottom());
			  	  		deviceIcon.setVisibility(View.INVISIBLE);
			  	  		
			  	  		showBlinkingArrow();
		            }
                });
		  	  	
		  	  	deviceIcon.startAnimation(translationAnim);
			}
        });
    }
    
    
    //Arrow is made to blink 
    private void showBlinkingArrow()
    {
    	final V4Splash splash = this;
        SmartToyApplication.getInstance().runOnMainThread(new Runnable()
        {
			@Override
			public void run() 
			{
				arrowImage.setVisibility(View.VISIBLE);
		  	  	deviceIcon.setVisibility(View.VISIBLE);
		  	  	
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_blink);
                
                if(animation != null)
                {
                	arrowImage.startAnimation(animation);
                    animation.setAnimationListener(splash);
                    _isBlinking = true;
                }
			}
        });
    }
    
    
    @Override
    public void onAnimationStart(Animation animation) 
    {
    }
    
    
    @Override
    public void onAnimationEnd(Animation animation) 
    {
        // The blink and the insertion both report to this listener, and _isBlinking tells them
        // apart.
        if (_isBlinking) 
        {
            // The flag is cleared before starting the insertion, so the insertion's end reaches
            // the else branch.
            _isBlinking = false;
            arrowImage.setVisibility(View.INVISIBLE);
            showDeviceInsertionAnimation();
        }
        //When device insertion animation ends, play the intro effect and notify the delegate after a delay
        else 
        {
            arrowImage.setVisibility(View.INVISIBLE);
            _isBlinking = false;
            
            //Play the intro Effect
            SmartToyAudio.sharedAudioManager().playBackgroundEffect("IntroRiff");
            final V4Splash splash = this;
            // The delegate is notified only after the 4.0 delay given to scheduleOnExecutor, once
            // the intro riff has started.
            SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable()
            {
				@Override
				public void run() 
				{
                    if (delegate != null)
                    {
                    	// Notify the device animation completed event.
                    	delegate.insertDeviceAnimationCompleted(splash);
                    }
				}
			}, 4.0d);
        }
    }
    
    
    @Override
    public void onAnimationRepeat(Animation animation) 
    {
    }
    
    
    //Animate Device so it drops into UI's Device slot
    private void showDeviceInsertionAnimation()
    {
        deviceIcon.setVisibility(View.VISIBLE);
        
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.v4_image_insert);
        
        if(animation != null)
        {
        	deviceIcon.startAnimation(animation);
            animation.setAnimationListener(this);
        }
    }
    
    public interface V4SplashDelegate
    {
        //Creating an interface so that SuperView, that uses V4Splash fragment, can implement V4Splash SuperViewDelegate Functionality
        public void insertDeviceAnimationCompleted(BaseFragment baseFragment);
    }
}
