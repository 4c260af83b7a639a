/*
 * Plays the unlock celebration for a customization item. On the Android main thread it plays a
 * sound and shows a flash screen. Inside a GL resource task it puts a framed card with the item
 * icon and a localized label on the face layer, and starts a burst of randomly timed sparkles. The
 * card is found again only through its tag. removeUnlockedItemUIWithAnimation is scheduled after
 * the card is built; it slides and fades the card out, then calls unlockAnimationFinished by name
 * to detach it. addBadgeOnCustomizationIconIfNeeded separately pushes the pending unlock count
 * onto the main screen's customization button.
 */
package com.zalvivo.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draletix.SmartToy;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.common.Macros;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.objects.CustomizationItem;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.sound.SoundEngine;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * This class controls the unlock item animations.
 */
public class UnlockItemAnimationController {

    /**
     * Frame image for the card, loaded by name through CCSprite.sprite.
     */
    public static final String UNLOCK_ITEM_UI_BG = "unlockedFrame.png";
    /**
     * removeUnlockedItemUIWithAnimation and unlockAnimationFinished find the card on the face
     * layer only by this tag, not through a stored reference.
     */
    public static final int UNLOCK_ITEM_UI_BG_TAG = 1239;
    /**
     * Name format for sparkle frames; singleRandomSparkle fills %d with the index from
     * randomIntBetween(1, 6).
     */
    public static final String UNLOCK_SPARKLE_IMAGE = "itemSparkle000%d.png";
    public static final String UNLOCK_ADD_BADGE_KEY = "UNLOCK_ADD_BADGE_KEY_%s";

    /**
     * Created on the first call to sharedUnlockItemAnimationController and kept in this static
     * field from then on.
     */
    private static UnlockItemAnimationController sharedInstance_ = null;
    @SuppressWarnings("unused")
    private HashMap<String,CCSprite> spritesMap = new HashMap<String, CCSprite>();

    //"static" method to get the instance
    public static UnlockItemAnimationController sharedUnlockItemAnimationController() 
    {
        if(UnlockItemAnimationController.sharedInstance_ == null){
            UnlockItemAnimationController.sharedInstance_ = new UnlockItemAnimationController();
        }
        return UnlockItemAnimationController.sharedInstance_;
    }

    public void preloadTexture() 
    {
    }

    /**
     * Reads the unlock count from ZalvivoCustomizationManager and shows it on the customization
     * button; does nothing while the activity has no main fragment.
     */
    public void addBadgeOnCustomizationIconIfNeeded() 
    {
        //Check if Zalvivo is starting up with unlocked Item.
        ZalvivoMainScreenFragment mainScreen = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();
        if(mainScreen != null)
        {
            int unlockBadgeCount = ZalvivoCustomizationManager.getItemUnlockCount();
            mainScreen.showBadgeOnCustomizationButton(unlockBadgeCount);
        }
    }

    /**
     * Work is split across two threads with no ordering between them: the sound and flash run on
     * the main thread, while the card and sparkles are built in a GLResourceHelper task whose
     * perform receives the GL10 context.
     */
    public void startUnlockAnimationWithItemId(final String pItemId) 
    {    	
        //This view shows when Zalvivo unlock an item from customization.
        //The 'unlockAnimationFinished' method will remove this from the face.
        SmartToyApplication.getInstance().runOnMainThread (new Runnable(){
            public void run(){
                SoundEngine.sharedEngine().playSound(ZalvivoActivity.getInstance().getBaseContext(), R.raw.unlock_01, false);
                runFlashAnimation();
            }});

        GLResourceHelper.sharedHelper().setInUpdate(false);
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
			
			public void perform(GL10 gl) 
			{	
				System.gc();
                showUnlockedItemUI(pItemId);
                showSparkleAnimation();
			}
		});
    }
    
    /**
     * Builds the card only when the id resolves to a CustomizationItem, so an unknown id adds
     * nothing and schedules no removal.
     */
    public void showUnlockedItemUI(String pItemId)
    {
    	CustomizationItem currentItem = ZalvivoCustomizationManager.getItemWithItemId(pItemId);
    	
        if (currentItem != null) 
        {        	
            //Create the background image
            CCSprite sprite = CCSprite.sprite(UNLOCK_ITEM_UI_BG);
            
            // Frame scale is 1.0 on HD, 0.25 on LD and 0.5 otherwise; HD wins if both flags are
            // set.
            sprite.setScale(Macros.isHD?1.0f:Macros.isLD?0.25f:0.5f);
            sprite.setAnchorPoint(.5f, .5f);
            // Centred horizontally, at height/1.3, about 77% of the way up the logical screen.
            sprite.setPosition(Macros.m_szLogical.width /2, Macros.m_szLogical.height/1.3f);
            sprite.setTag(UNLOCK_ITEM_UI_BG_TAG);
            // Z-order 10000; sparkles use 10001 so they draw over the card.
            Zalvivo.sharedFace().addChild(sprite, 10000);

            // The bounding box includes the scale set above, but the sprite's children are placed
            // in its unscaled local space. That is why sizes taken from this box are multiplied by
            // scaleFactor below.
            CGRect bgBounds = sprite.getBoundingBox();
            
            String iconName = currentItem.getIconName();
            InputStream is = null;
    		try {
    			is = ZalvivoActivity.getInstance().getResources().getAssets().open(iconName);
    		} catch (Exception e) 
    		{
    			e.printStackTrace();
    		}     
    		
    		// Inverse of the frame scale: 1, 4 or 2 against 1.0, 0.25 and 0.5, so box size ×
    		// scaleFactor gives local units. For example, on LD a box 50 high is 200 local units.
    		int scaleFactor = Macros.isHD?1:Macros.isLD?4:2;
            Bitmap bm = BitmapFactory.decodeStream(is);
            // The stream is needed only for decoding, so it is closed right after decodeStream,
            // whether or not a bitmap came back.
            if (is != null) {
            	try {
            		is.close();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            // When the decoded bitmap is null, the icon is skipped and the frame and label are
            // still shown.
            if(bm != null){
            	// The icon is a square whose side is the box height in local units. The cast
            	// truncates before the multiply, so a height of 50.7 on LD gives 50 × 4 = 200
            	// pixels per side.
            	CCSprite iconSprite = CCSprite.sprite(Bitmap.createScaledBitmap(bm, (int)bgBounds.size.height*scaleFactor, (int)bgBounds.size.height*scaleFactor ,true),iconName);
                iconSprite.setAnchorPoint(.5f, .5f);
                // In local units, x is 55% of the frame width (half × 1.1) and y is the frame's
                // top edge, so the icon's centre sits on the upper border.
                iconSprite.setPosition(bgBounds.size.width / 2 * 1.1f * scaleFactor, bgBounds.size.height * scaleFactor);
                sprite.addChild(iconSprite);
            }
              
            // Add label
            String tapAndHoldText = String.format(Locale.ENGLISH, ZalvivoUtil.getLocalizedString(R.string.unlock_item), "");
            
            String fName = "fonts/Antique Olive Compact.ttf";
            float fSize = 25f;
            // Font and size depend on language: Japanese gets an empty font name at 25, English
            // 40, Spanish 22, and any other language the Antique Olive font at 25.
            String lang = SmartToy.getLanguage();
            if (lang.equalsIgnoreCase("ja"))
            {
            	fName = "";
            	fSize = 25f;
            }else if (lang.equalsIgnoreCase("en"))
            {
            	fSize = 40f;
            }else if (lang.equalsIgnoreCase("es"))
            {
            	fSize = 22f;
            }
            
            CCLabel label = CCLabel.makeLabel(tapAndHoldText, CGSize.make(0, 0), CCLabel.TextAlignment.CENTER, fName, fSize);
            label.setColor(ccColor3B.ccBLACK);
            label.setAnchorPoint(.5f, .5f);
            // Same horizontal offset as the icon, a quarter of the local height up, in the lower
            // part of the frame.
            label.setPosition(bgBounds.size.width / 2 * 1.1f * scaleFactor, bgBounds.size.height / 4 * scaleFactor);
            sprite.addChild(label);

            //Start the removing animation
			SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable(){
				public void run() {
					removeUnlockedItemUIWithAnimation();
				}}, 5d);
    	}
	}
    
    /**
     * Runs a 0.3 s spawn that moves the card 15 points up while fading it to zero opacity. It then
     * calls unlockAnimationFinished through CCCallFunc, which finds that method by name on this
     * instance.
     */
    public void removeUnlockedItemUIWithAnimation()
    {
    	CCSprite sprite = (CCSprite) Zalvivo.sharedFace().getChildByTag(UNLOCK_ITEM_UI_BG_TAG);
    	if (sprite != null)
    	{
	    	CCFiniteTimeAction move = CCMoveBy.action(0.3f, CGPoint.ccp(0f, 15f));
	    	CCFiniteTimeAction fadeAct = CCFadeTo.action(0.3f, 0);
	    	CCCallFunc funcCall = CCCallFunc.action(this, "unlockAnimationFinished");
	    	CCSequence sequenc = CCSequence.actions(CCSpawn.actions(move,fadeAct), funcCall);
	    	sprite.runAction(sequenc);
    	}
    }

    /**
     * Schedules 20 sparkles at cumulative delays, each gap randomIntBetween(5, 15)/100. The delay
     * grows after each call, so the first sparkle starts at 0. For example, gaps of 5, 10 and 15
     * put the next three at 0.05, 0.15 and 0.30.
     */
    public void showSparkleAnimation() 
    {
        float delay = 0f;

        // sec
        for (int i = 0; i < 20; i++) {
        	SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable(){
	            public void run(){
	                singleRandomSparkle();
	            }}, delay);
            int randomNumber = SmartToy.randomIntBetween(5, 15);
            delay += ((float)randomNumber)/100f;
        }
    }

    /**
     * Takes a sparkle frame from the shared CCSpriteFrameCache by name, so the frames are expected
     * to be in that cache. Places it at a random point between 30 and width−60 horizontally and
     * between 90 and height−200 vertically.
     */
    public void singleRandomSparkle()
    {
        int nameIndex = SmartToy.randomIntBetween(1, 6);
        String imageName = String.format(UNLOCK_SPARKLE_IMAGE,nameIndex);

        CGSize winSize = Macros.m_szLogical;

        CGPoint randomPosition = CGPoint.make(SmartToy.randomIntBetween(30, (int) (winSize.width - 60)), 
                                              SmartToy.randomIntBetween(90, (int) (winSize.height - 200)));

        CCSprite particlSprite = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(imageName));
        particlSprite.setAnchorPoint(.5f, .5f);
        particlSprite.setPosition(randomPosition.x, randomPosition.y);
        Zalvivo.sharedFace().addChild(particlSprite,10001);
        
        // Target scale is the random integer times 0.1; for example, 7 gives 0.7, reached over 0.3
        // s.
        float size = (float)SmartToy.randomIntBetween(5, 10)*0.1f;
        CCFiniteTimeAction scale = CCScaleTo.action(0.3f, size);
        // CCCallFunc calls removeSelf by name on the sparkle itself, so each sparkle detaches once
        // its scale finishes.
        CCCallFunc funcCall = CCCallFunc.action(particlSprite, "removeSelf");
        CCSequence sequenc = CCSequence.actions(scale, funcCall);
        particlSprite.runAction(sequenc);
    }


    /**
     * Called from the main-thread runnable in startUnlockAnimationWithItemId; skipped while there
     * is no main fragment.
     */
    public void runFlashAnimation() 
    {
    	ZalvivoMainScreenFragment mainScreen = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();
        if(mainScreen != null){
        	mainScreen.showFlashAnimationFragment();
        }
    }

    /**
     * Target of the CCCallFunc queued by removeUnlockedItemUIWithAnimation, so it must keep this
     * name and empty parameter list. It removes the icon and label first, then the card, both with
     * cleanup.
     */
    public void unlockAnimationFinished() {

        //Delete subviews from itemNode.
        CCSprite iconItemNode = (CCSprite)Zalvivo.sharedFace().getChildByTag(UNLOCK_ITEM_UI_BG_TAG);
        if (iconItemNode != null) {
            iconItemNode.removeAllChildren(true);
            iconItemNode.removeFromParentAndCleanup(true);
        }            
    }
}
