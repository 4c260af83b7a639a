/*
 * Draws and animates a character face in a cocos2d scene and acts as the view for a scripted
 * JavaScriptController program. setup builds a layered sprite tree once: world background and
 * foreground, body, ears, clipped eyes, mouth and nose frame sets, an animated face copy and
 * customization sprites. A tick every 0.02 seconds then drives the zoom toward the physical toy,
 * eye clipping, blinking, ear twitches, pupil wandering and audio-driven lip sync. The program
 * calls animate and notifyView to start feature animations, background slides and control hints,
 * and the layer calls back with pause, resume, skip, rewind, sleep and wake. Feature animations
 * record the nodes they touch in two shared lists so stopCurrentFeatureAnimation can undo one
 * before the next starts. Touches feed a hold-to-open control wheel that pauses the program and
 * offers play, sleep, rewind and forward, and a double tap asks to skip the activity.
 */
package com.zalvivo.layers;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyController;
import com.draletix.SmartToyUserPreferences;
import com.draletix.SmartToyView;
import com.draletix.android.SmartToyApplication;
import com.draletix.audio.SmartToyAudio;
import com.draletix.http.SmartToyServer;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.common.GameInfo;
import com.zalvivo.common.Macros;
import com.zalvivo.managers.ZalvivoCustomizationManager;
import com.zalvivo.managers.ZalvivoStatsManager;
import com.zalvivo.managers.UnlockItemAnimationController;
import com.zalvivo.objects.CustomizationItem;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.utils.LoadableLayer;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

/**
 * Single scene layer that is both the drawing and the SmartToyView delegate: the program calls
 * animate, notifyView, the brightness methods and the listening hooks, while this layer calls into
 * the program for pause, resume, skip, rewind, sleep and wake. Public methods named as strings in
 * CCCallFunc actions or menu item selectors are found by those names, so they must keep their
 * names and stay public.
 */
public class Zalvivo extends LoadableLayer implements SmartToyView {

	/**
	 * Tags for handleTouchEvent. The menu callbacks map play, sleep, rewind and forward to these,
	 * and any other value falls through to the default resume branch. The blank tag also marks the
	 * faint circle sprite inside the control wheel holder, so it can be found and removed when the
	 * fill animation starts.
	 */
	public static final int kControlAnimBlankTag = 10;
	public static final int kControlAnimPlayTag = 11;
	public static final int kControlAnimSleepTag = 12;
	public static final int kControlAnimFwdTag = 13;
	public static final int kControlAnimRevTag = 14;

	/**
	 * Tags that let animateCurtainsOut and removeCurtainSprites find the four curtain sprites
	 * again inside _worldBGHolder; they must differ from any other child tag used in that holder.
	 */
	public static final int kCurtainSpriteTopTag = 401;
	public static final int kCurtainSpriteLeftTag = 402;
	public static final int kCurtainSpriteRightTag = 403;
	public static final int kCurtainSpriteBackgroundTag = 404;

	/**
	 * Shared instance returned by sharedFace. setup also assigns it, so constructing another
	 * Zalvivo directly replaces the shared one.
	 */
	private static Zalvivo instance = null;
	/**
	 * Scene wrapping the shared layer, built on the first faceScene call and reused afterwards; it
	 * holds whichever instance existed at that moment.
	 */
	private static CCScene faceScene = null;

	/**
	 * Static flags read by outside code through the accessors below. The preview flag is what
	 * silentMode reports, which sends touches straight to the superclass and keeps reload from
	 * putting the face to sleep.
	 */
	public static boolean _showInstructionTip = false;
	public static boolean _rotateToPortraitUpsideDown = false;
	public static boolean _customizeZalvivoPreviewMode = false;

	/**
	 * Scripted program driving the face, taken from JavaScriptController.program() in setup with
	 * this layer as its delegate, and cleaned up and cleared in onExit. Several methods call
	 * JavaScriptController.program() directly instead of reading this field.
	 */
	protected SmartToyController _program = null;

	protected CCLayer _zalvivo;
	protected CCSprite _fur;
	protected CCSprite _furHL;
	protected CCSprite _faceWhite;
	protected CCLayer _ears;
	protected CCSprite _leftEarHigh;
	protected CCSprite _leftEarMid;
	protected CCSprite _leftEarLow;
	protected CCSprite _rightEarHigh;
	protected CCSprite _rightEarMid;
	protected CCSprite _rightEarLow;
	protected CCSprite _tummyWhite;
	protected CCSprite _tummyShadow;
	protected CCLayer _faceAnimationLayer;
	protected CCLayer _faceFGAnimationLayer;

	/**
	 * Child tags for customization sprites, one per category, plus one for the optional hair
	 * shadow. updateCustomizationSprites finds the previous sprite by tag and removes it before
	 * adding the new one, so each tag may appear at most once per holder.
	 */
	private static final int kAccessorySpriteTag = 86;
	private static final int kHairSpriteTag = 66;
	private static final int kHairShadowSpriteTag = 67;
	private static final int kFaceSpriteTag = 76;
	private static final int kOutfitSpriteTag = 96;

	protected CCLayer _mouthHolder;
	protected CCSprite _mouthClosed;
	/**
	 * Open-mouth sprites currently used by openMouth and closeMouth. It points at either
	 * _mouthOpenArray or _sadMouthOpenArray; setup makes both refer to the same list, so switching
	 * to the sad face changes only which closed mouth is shown.
	 */
	protected ArrayList<CCSprite> _mouthOpen;

	protected CCSprite _sadMouthClosed;
	protected CCLayer _sadMouthHolder;
	protected ArrayList<CCSprite> _sadMouthOpenArray;

	/**
	 * The five open-mouth sprites built in setup, added in the frame order 4, 2, 3, 5, 1; the
	 * index into this list is what the audio level in tick selects.
	 */
	protected ArrayList<CCSprite> _mouthOpenArray;

	/**
	 * Nose sprites paired index for index with the mouth sprites; openMouth shows the mouth and
	 * the nose at the same index together.
	 */
	protected ArrayList<CCSprite> _noseOpen;
	protected ArrayList<CCSprite> _noseOpenArray;
	protected ArrayList<CCSprite> _sadNoseOpenArray;

	protected CCLayer _normalFaceHolder;
	protected CCSprite _leftEyeBase;
	protected CCSprite _leftEyePupil;

	protected CCSprite _rightEyeBase;
	protected CCSprite _rightEyePupil;

	protected CCSprite _leftEyeHighlight;
	protected CCSprite _rightEyeHighlight;

	protected CCSprite _leftEyeShade;
	protected CCSprite _rightEyeShade;

	protected CCSprite _leftEyeClosed;
	protected CCSprite _rightEyeClosed;

	protected CCSprite _leftEyeHappy;
	protected CCSprite _rightEyeHappy;

	protected CCSprite _leftEyeDizzy;
	protected CCSprite _rightEyeDizzy;

	protected CCSprite _leftEyeLove;
	protected CCSprite _rightEyeLove;

	protected CCSprite _leftEyeMusic;
	protected CCSprite _rightEyeMusic;

	protected CCSprite _mouthMusic;

	protected CCSprite _leftCheekBlush;
	protected CCSprite _rightCheekBlush;

	protected boolean _shouldResumeZalvivo;

	/**
	 * Ear twitch state: twitchEars starts the timer, and tick steps the ear poses through 0.05
	 * second stages until normalEars restores the middle pose after 0.2 seconds.
	 */
	protected boolean _earsTwitching;
	protected float _twitchTimer;
	/**
	 * How long blink has kept the eyes shut; tick reopens them after 0.1 seconds.
	 */
	protected float _blinkTimer;
	/**
	 * Seconds accumulated while isPhysicalToy is true; when the toy is left, tick adds them to a
	 * per-user preference total on the executor.
	 */
	protected float _timeInPhysicalToy;

	/**
	 * Eye clipping shapes. tick turns the selected type into kLeftEyeFeatureRect and
	 * kRightEyeFeatureRect each frame; default shows the whole eye, the others clip it to a band
	 * around the eye centre, and yawn is closed further by yawnEyeScheduler.
	 */
	public enum kEyeRectType {
		kEyeRectTypeDefault,
		kEyeRectTypeYawn,
		kEyeRectTypeLaugh,
		kEyeRectTypeBottomSquint,
		kEyeRectTypeTopSquint,
		kEyeRectTypeBothSquint,
		kEyeRectTypeSad
	};

	/**
	 * Set by the feature animations and reset to default by normalFace. Only default and yawn let
	 * openEyes restore the full clip; tick reapplies the other types every frame.
	 */
	public kEyeRectType _selectedEyeRect = kEyeRectType.kEyeRectTypeDefault;
	/**
	 * How far yawnEyeScheduler has raised the bottom edge of the yawn clip; reset to zero when a
	 * yawn starts and whenever tick applies a non-yawn feature rect.
	 */
	protected float _eyeClosingDisp;

	/**
	 * Targets chosen at the start of each pupil movement in tick. Pupil, shade and highlight all
	 * head toward the same random projection at full, half and quarter size respectively, so the
	 * three layers shift by different amounts.
	 */
	protected float _leftPupilTargetX;
	protected float _leftPupilTargetY;
	protected float _rightPupilTargetX;
	protected float _rightPupilTargetY;
	protected float _rightHighlightTargetX;
	protected float _rightHighlightTargetY;
	protected float _rightShadeTargetX;
	protected float _rightShadeTargetY;
	protected float _leftHighlightTargetX;
	protected float _leftHighlightTargetY;
	protected float _leftShadeTargetX;
	protected float _leftShadeTargetY;
	/**
	 * _pupilTimer counts down the current movement; when it goes negative a new _pupilPause is
	 * drawn, and the pupils hold still until that pause runs out.
	 */
	protected float _pupilTimer;
	protected float _pupilPause;
	//The speed at which the pupil moves to the target
	protected float _pupilMoveSpeed;
	/**
	 * Face, face white and face foreground targets follow the pupil projection on screen and stay
	 * at their rest positions on the physical toy, so the face drifts with the gaze only off the
	 * toy.
	 */
	protected float _faceTargetX;
	protected float _faceTargetY;

	protected float _faceWhiteTargetX;
	protected float _faceWhiteTargetY;

	protected float _faceFGTargetX;
	protected float _faceFGTargetY;
	
	/**
	 * Time since the mouth last changed to a new open frame; while open, lip sync changes at most
	 * every 0.05 seconds. The closed and open timers only accumulate in tick and are reset by the
	 * mouth methods.
	 */
	protected float _mouthAnimatiomTimer;
	protected float _mouthClosedTimer;
	protected float _mouthOpenTimer;

	/**
	 * Set by thinkingEyes; it freezes pupil wandering and ear pose changes until
	 * stopCurrentFeatureAnimation clears it.
	 */
	protected boolean _isPupilStopped;
	/**
	 * True during a yawn; it blocks audio-driven openMouth calls and pupil wandering so the
	 * animated face is not disturbed.
	 */
	protected boolean _isMouthAnimationRunning;
	/**
	 * True only between blink and the reopening in tick.
	 */
	protected boolean _eyesBlinking;

	protected CCLayer _eyeHolder;
	/**
	 * Each eye's base, pupil, shade and highlight are children of a ClippingNode; changing its
	 * clipping region is how squints, laughs and yawns hide part of the eye without touching the
	 * sprites.
	 */
	protected ClippingNode _leftEyeHolder;
	protected ClippingNode _rightEyeHolder;

	/**
	 * Layers above the normal eyes and mouth holding the dizzy, heart, music and blush sprites,
	 * hidden until a feature animation shows them.
	 */
	protected CCLayer _featureEyeHolder;
	protected CCLayer _featureMouthHolder;
	protected CCLayer _swipeAnimationHolder;
	protected CCSprite _controlUIAnimationHolder;
	protected CCSprite _swipeHolder;
	protected CCSprite _playControlImage;
	protected CCSprite _rewindForwardControlImage;
	/**
	 * Touch point where the current gesture began, in the MotionEvent's coordinates;
	 * ccTouchesMoved moves it forward every time a drag passes kMinimumGestureLength, so each
	 * further 20 units of travel counts as a new step.
	 */
	public float startPositionX = 0;
	public float startPositionY = 0;

	/**
	 * Movement in either axis of at least this many units counts as a drag in ccTouchesMoved.
	 */
	public final int kMinimumGestureLength = 20;
	public final int kMaximumVariance = 50;
	/**
	 * Chooses between the normal and sad closed mouth in openMouth and closeMouth; the open
	 * sprites are the same in both states.
	 */
	protected FACESTATE state;

	/**
	 * Hidden copy of the face used by yawn, laugh, smile, frown and surprise: its eye, mouth and
	 * nose sprites have their frames replaced by CCAnimate while the normal mouth is hidden.
	 */
	protected CCLayer _faceAnimationHolder;
	protected CCSprite _leftEyeAnimationHolder;
	protected CCSprite _rightEyeAnimationHolder;
	protected CCSprite _mouthAnimationHolder;
	protected CCSprite _noseAnimationHolder;

	/**
	 * True once the enter transition has finished and tick is scheduled.
	 */
	boolean _isEntered = false;

	/**
	 * Double-tap state: _singleTapDone marks that one quick tap has ended, and _timeSinceTap
	 * counts seconds since the first tap of the pair began; two taps ending within 0.5 seconds of
	 * that start count as a double tap.
	 */
	private boolean _singleTapDone;
	private float _timeSinceTap;
	/**
	 * Guards closeMouth so its resets happen only on the open-to-closed transition.
	 */
	protected boolean _mouthIsClosed;
	/**
	 * Last lip-sync index and how many consecutive updates chose it; tick nudges the index after
	 * five repeats.
	 */
	protected int _previousMouthPosition;
	protected int _samePositionCount;

	protected CCSprite _worldBGHolder;
	protected CCSprite _worldFGHolder;
	protected CCSprite _worldBG;
	protected CCSprite _worldFG;
	/**
	 * Outgoing background and foreground during a slide; they stay in the holders until the next
	 * slideNewBackground removes them.
	 */
	protected CCSprite _worldBGTransition;
	protected CCSprite _worldFGTransition;
	/**
	 * Name of the current background, the part between homeBG_ and .png in its frame name;
	 * slideNewBackground ignores a request for the name already shown.
	 */
	protected String _background;
	protected CCLayer _worldHolder;

	/**
	 * Rest positions recorded in setup; normalFace moves the body parts back to these after
	 * bounces, and tick adds the pupil projection to them to get the face targets.
	 */
	protected CGPoint _furPosition;
	protected CGPoint _tummyPosition;
	protected CGPoint _facePosition;
	protected CGPoint _faceWhitePosition;
	protected CGPoint _faceAnimationLayerPosition;
	protected CGPoint _faceFGPosition;
	/**
	 * Half of the logical size; tick multiplies it by the current world scale to keep the world
	 * centred while zooming.
	 */
	protected CGPoint _screenCenteredPosition;

	protected CCLayer _face_fg;
	protected CCSprite _face_fg_fur;
	protected CCSprite _tummyHL;

	/**
	 * Flat body sprites that tick swaps in once zoomed fully into the physical toy and removes
	 * again on leaving it; a non-null _staticFur means the swap is active.
	 */
	protected CCSprite _staticFur;
	protected CCSprite _staticTummyHL;
	protected CCSprite _staticFace;
	protected CCSprite _facePlateTummy;

	/**
	 * Black overlay above the world whose opacity is (1 - brightness) x 255, so lower brightness
	 * darkens the scene. Control images sit at a higher z and are not dimmed.
	 */
	protected CCColorLayer _brightnessLayer;

	/**
	 * Frame animations built once in setup and replayed by the feature methods through CCAnimate.
	 */
	protected CCAnimation _yawnMouthAnimation;
	protected CCAnimation _yawnNoseAnimation;
	protected CCAnimation _exaggeratedSmileNoseAnimation;
	protected CCAnimation _exaggeratedFrownNoseAnimation;
	protected CCAnimation _laughMouthAnimation;
	protected CCAnimation _laughNoseAnimation;
	protected CCAnimation _surpriseMouthAnimation;
	protected CCAnimation _surpriseNoseAnimation;
	/**
	 * Built by setupSwipeAnimation and played once per turnSwipeAnimation(true).
	 */
	protected CCAnimation _swipeAnimation;
	protected CCAnimation _coinAnimation;
	protected CCAnimation _progressIconAnimation;

	/**
	 * Wheel fill animation ending on the play frame, built by setupControlUIAnimation and run by
	 * controlUICircleFillAction.
	 */
	protected CCAnimation _controlUIAnimation;
	/**
	 * Control wheel state: established once the wheel has filled and its buttons show,
	 * drag-disabled once the fill starts so dragging no longer restarts it, and detect-touch once
	 * the finger has lifted from an established wheel so the next tap dismisses it.
	 */
	private boolean _controlUIEstablished;
	private boolean _controlUIDetectTouch;
	private boolean _controlUIDragDisable;

	/**
	 * _touchStarted marks a touch that began as a plain tap rather than one taken by the fragment
	 * or by a waiting program; _ignoreTap is switched by the IgnoreTap and ResumeHandleTap
	 * messages and by ignoreTap.
	 */
	protected boolean _touchStarted;
	protected boolean _ignoreTap;

	/**
	 * Brightness in the 0 to 1 range last given to setBrightness.
	 */
	protected float _brightness;

	/**
	 * Largest horizontal body scale before setup doubles it; the scale-back computations in
	 * animationForControl divide by it.
	 */
	private static float _zalvivoBaseScale = 0.9f;

	/**
	 * World scales used in and out of the physical toy. setup may overwrite kZoomedInScale for
	 * tablets and wide screens, and since it is static the change carries over to any later
	 * instance.
	 */
	public static float kZoomedInScale = 1.1f;
	public static float kZoomedOutScale = 0.48f;

	/**
	 * Width compared with the screen width in setup; wider screens whose body scale was barely
	 * reduced zoom only to 1.0.
	 */
	public static float kToyFaceWidthInch = 1.8f;

	/**
	 * Tags put on the animated mouth during a yawn so stopCurrentFeatureAnimation can recognise an
	 * interrupted yawn and still run its completion handler.
	 */
	public static int kYawnSleepMouthTag = 987;
	public static int kYawnAwakeMouthTag = 988;

	/* This value is used to lower the sound levels for smoother animation on the lower-powered device*/
	public static float kMaxAveragePower = 0.5f;

	/* Used to adjust the number of open mouth sprites*/
	public static int kNumOpenMouth = 5;

	private int tickcount = 0;

	/**
	 * Pupil randomness: pauses last up to 6 seconds, movements up to 1 second, the projection
	 * spans 2 percent of the logical width horizontally and 3 percent vertically, and the speed
	 * divisor ranges from 1 to just under 11.
	 */
	public static float kPupilPauseTimeRange = 6f;
	public static float kPupilMoveTimeRange = 1f;
	public static float kPupilMovePercentRange = 2;
	public static float kPupilMoveSpeedRange = 10;
	public static float kReadBatteryLevelDelay = 30f;

	/**
	 * Set while the pause icon pulses; animationForControl clears it at the start of every call.
	 */
	private boolean _blinkingPause = false;

	/**
	 * Nodes touched by the running feature animation. When stopCurrentFeatureAnimation runs, nodes
	 * in the first list are stopped and hidden, and nodes in the second only have their actions
	 * stopped; a new feature that starts actions must register its nodes here or they keep
	 * running.
	 */
	protected ArrayList<CCNode> _currentFeatureSprites;
	protected ArrayList<CCNode> _currentFeatureAnimations;

	protected CCSprite _splash;

	/**
	 * Holder for hair, accessory and outfit sprites, added to the body at z 12 so they draw above
	 * the tummy and face.
	 */
	protected CCSprite _customisationHolder;

	/**
	 * Initial placeholders; setup replaces both with a window-sized rect starting at the origin,
	 * which leaves the eyes unclipped.
	 */
	public static CGRect kLeftEyeDefaultRect = CGRect.make(0, 0, 1000, 1000);
	public static CGRect kRightEyeDefaultRect = CGRect.make(100, 0, 1000, 1000);

	/**
	 * Recomputed by tick every frame from the selected eye rect type and read by the yawn code.
	 */
	public static CGRect kLeftEyeFeatureRect;
	public static CGRect kRightEyeFeatureRect;

	/**
	 * Normal or sad closed mouth; both states share the same open-mouth sprites.
	 */
	public enum FACESTATE {
		NORMAL_FACE,
		SAD_FACE
	};

	/**
	 * Control feedback kinds for animationForControl; kNone only clears any control image shown,
	 * and controlImageForType returns null for it.
	 */
	public enum ControlType {
		kControlPlay,
		kControlPause,
		kControlRewind,
		kControlForward,
		kNone
	};

	/**
	 * All building happens in setup, which also makes this the shared instance.
	 */
	public Zalvivo() {
		setup();
	}

	/**
	 * Creates the shared layer on first use and returns the same one afterwards, unless another
	 * instance's setup has replaced it.
	 */
	public static Zalvivo sharedFace() {
		if (instance == null) {
			instance = new Zalvivo();
		}

		return instance;
	}
	

	/**
	 * Lets callers check for the shared layer without creating it.
	 */
	public static boolean isSharedFacePresent() { 
		return (instance != null); 
	} 

	/**
	 * Builds the wrapping scene on the first call; adding sharedFace here may construct the layer.
	 */
	public static CCScene faceScene() {
		if (faceScene == null) {
			faceScene = CCScene.node();
			faceScene.addChild(sharedFace());
		}
		return faceScene;
	}

	@Override
	public void startLoading() {
		super.startLoading();
	}

	/**
	 * Starts the 0.02 second (50 per second) tick only once the scene transition has ended, so no
	 * face updates run during the transition.
	 */
	@Override
	public void onEnterTransitionDidFinish()
	{
		schedule("tick", 0.02f);
		_isEntered = true;
	}

	public boolean isEntered() {
		return _isEntered;
	}

	/**
	 * Builds the scene tree back to front and then wires the program. Inside the body layer the z
	 * orders are fur 3, face foreground 4, face layer 5, tummy 8 and customization 12; the world
	 * foreground at z 14 and the brightness layer at 15 sit above the character. tick reads almost
	 * every sprite made here, so this must finish before the tick is scheduled.
	 */
	@Override
	public void setup() {
		_isEntered = false;
		_isMouthAnimationRunning = false;
		state = FACESTATE.NORMAL_FACE;

		UnlockItemAnimationController.sharedUnlockItemAnimationController().addBadgeOnCustomizationIconIfNeeded();

		// Overwritten near the end by setBrightness(GameInfo.kMinBrightness).
		_brightness = 1.0f;

		CGSize s = Macros.m_szLogical;

		// The setIsTouchEnabled override passes true to the superclass whatever the argument, so
		// this call leaves touch enabled.
		setIsTouchEnabled(false);

		// Opaque white base layer filling the logical size, behind the world.
		CCColorLayer whiteLayer = CCColorLayer.node(new ccColor4B(255, 255, 255, 255), s.width, s.height);
		addChild(whiteLayer);

		//world holder, zoomed out by default
		_worldHolder = CCLayer.node();
		_worldHolder.setContentSize(s);
		_worldHolder.setScale(kZoomedOutScale);
		// Position is half the logical size times the scale; for example 320x480 at 0.48 gives
		// (76.8, 115.2). tick recomputes this every frame as the scale changes.
		_worldHolder.setPosition(s.width*0.5f*_worldHolder.getScale(), s.height*0.5f*_worldHolder.getScale());
		_screenCenteredPosition = CGPoint.ccp(s.width*0.5f, s.height*0.5f);
		addChild(_worldHolder);

		// Must match the grass frames loaded just below so that slideNewBackground skips a slide
		// to the same background.
		_background = "grass";

		_worldBGHolder = new CCSprite();
		_worldHolder.addChild(_worldBGHolder);
		_worldBG = ZalvivoUtil.spriteWithFrameName("homeBG_grass.png");

		// Non-HD art is drawn at half scale: the holder gets 4.25 on HD and 2.125 otherwise, and
		// its y offset is twice the frame height divided by the same factor, minus the logical
		// height.
		float nonHDFactor = 1.0f;
		if(Macros.isHD){
			nonHDFactor = 1.0f;
		}else{
			nonHDFactor = 2.0f;
		}

		_worldBGHolder.setScale(4.25f/nonHDFactor);
		_worldBGHolder.addChild(_worldBG);
		_worldBGHolder.setPosition(0, _worldBG.getContentSize().height*2.0f/nonHDFactor - s.height);

		_worldFGHolder = new CCSprite();
		// Foreground at z 14 so it draws over the character, with the same scale and position as
		// the background holder.
		_worldHolder.addChild(_worldFGHolder, 14);
		_worldFGHolder.setScale(_worldBGHolder.getScale());
		_worldFGHolder.setPosition(_worldBGHolder.getPosition());
		_worldFG = ZalvivoUtil.spriteWithFrameName("homeFG_grass.png");
		_worldFGHolder.addChild(_worldFG);

		// Transparent at first; setBrightness raises its opacity.
		_brightnessLayer = CCColorLayer.node(new ccColor4B(0, 0, 0, 0), s.width, s.height);
		addChild(_brightnessLayer, 15);

		_zalvivo = CCLayer.node();
		_worldHolder.addChild(_zalvivo);

		//scale the zalvivo to the physical aspect ratio of the screen
		CGSize winSize = CCDirector.sharedDirector().winSize();
		// Ratio of logical aspect to window aspect. For a 320x480 logical size in a 480x800 window
		// it is 0.667 / 0.6 = 1.11, giving 1.0, which is clamped back to 0.9; a 600x800 window
		// gives 0.667 / 0.75 = 0.89 and an X scale of 0.8.
		float aspectDiffPhysical = (s.width/s.height)/(winSize.width/winSize.height);
		float zalvivoScaleX = _zalvivoBaseScale*aspectDiffPhysical;
		if(zalvivoScaleX > _zalvivoBaseScale){
			zalvivoScaleX = _zalvivoBaseScale;
		}
		// The Y scale follows X through the Macros.m_szScale aspect, so the body keeps that aspect
		// whatever clamping applied to X.
		float zalvivoScaleY = (Macros.m_szScale.width/Macros.m_szScale.height)*zalvivoScaleX;

		// The body layer is drawn at twice the corrected scale. Code that reads _zalvivo's scale
		// back divides by 2.0 to undo this.
		_zalvivo.setScaleX(2.0f*zalvivoScaleX);
		_zalvivo.setScaleY(2.0f*zalvivoScaleY);

		_fur = ZalvivoUtil.spriteWithFrameName("zalvivo_body.png");
		// The body sits 16 percent of its height below the layer origin; the tummy and face
		// foreground reuse this position.
		_furPosition = CGPoint.ccp(0, -_fur.getContentSize().height*0.16f);
		_fur.setPosition(_furPosition);
		_fur.setColor(ZalvivoStatsManager.getZalvivoColor());
		_fur.setScale(1.0f);

		// Shifts the body left by 5 percent of the window width plus half the X scale reduction,
		// corrected by half the content width at that scale, and lowers it in proportion to 1 -
		// scaleY; with no reduction only the 5 percent and content terms remain.
		float scaleDiffX = _zalvivoBaseScale - zalvivoScaleX;
		_zalvivo.setAnchorPoint(0.5f, 0.0f);
		_zalvivo.setPosition(-(winSize.width*0.05f + winSize.width*scaleDiffX/2.0f - _zalvivo.getContentSizeRef().width/2.0f*zalvivoScaleX),
				-_fur.getContentSizeRef().height*(1.0f - zalvivoScaleY)*2.5f);

		// Tablets zoom to 1.3; screens wider than kToyFaceWidthInch whose X scale was reduced by
		// less than 5 percent (above 0.855) zoom to 1.0; all others keep the current value, 1.1
		// unless an earlier setup changed it.
		if(SmartToy.isTablet()){
			kZoomedInScale = 1.3f;
		}else if(SmartToy.getScreenWidthInches() > kToyFaceWidthInch && zalvivoScaleX > _zalvivoBaseScale*0.95f){
			kZoomedInScale = 1.0f;
		}

		_furHL = ZalvivoUtil.spriteWithFrameName("zalvivo_body_HL.png");
		// Overlay children are placed at half their content size so they cover the parent, whose
		// local origin is its bottom-left corner.
		_furHL.setPosition(_furHL.getContentSize().width*0.5f, _furHL.getContentSize().height*0.5f);

		_faceWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_whiteFace.png");
		// Scale 2 inside _faceAnimationLayer's 0.5 gives the face white a net scale of 1.
		_faceWhite.setScale(2.0f);
		_faceWhitePosition = CGPoint.ccp(0, -_fur.getContentSize().height*0.32f);
		_faceWhite.setPosition(_faceWhitePosition);

		//ears
		_ears = CCLayer.node();
		// The ear layer is centred on the fur, and every ear pose is added to it.
		_ears.setPosition(_fur.getContentSize().width*0.5f, _fur.getContentSize().height*0.5f);

		// Each ear pose is a fur-tinted ear with highlight and white overlays. Three poses per
		// side are built and only the middle pair stays visible; twitching and the listening pose
		// swap which pair shows.
		_leftEarHigh = ZalvivoUtil.spriteWithFrameName("zalvivo_EarUpL.png");
		_leftEarHigh.setColor(_fur.getColor());
		CCSprite leftEarHighHL = ZalvivoUtil.spriteWithFrameName("zalvivo_HLUpL.png");
		leftEarHighHL.setPosition(leftEarHighHL.getContentSize().width*0.5f, leftEarHighHL.getContentSize().height*0.5f);
		_leftEarHigh.addChild(leftEarHighHL);
		CCSprite leftEarHighWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_WhiteUpL.png");
		leftEarHighWhite.setPosition(leftEarHighWhite.getContentSize().width*0.5f, leftEarHighWhite.getContentSize().height*0.5f);
		_leftEarHigh.addChild(leftEarHighWhite);

		_leftEarMid = ZalvivoUtil.spriteWithFrameName("zalvivo_EarL.png");
		_leftEarMid.setColor(_fur.getColor());
		CCSprite leftEarMidHL = ZalvivoUtil.spriteWithFrameName("zalvivo_HLL.png");
		leftEarMidHL.setPosition(leftEarMidHL.getContentSize().width*0.5f, leftEarMidHL.getContentSize().height*0.5f);
		_leftEarMid.addChild(leftEarMidHL);
		CCSprite leftEarMidWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_WhiteL.png");
		leftEarMidWhite.setPosition(leftEarMidWhite.getContentSize().width*0.5f, leftEarMidWhite.getContentSize().height*0.5f);
		_leftEarMid.addChild(leftEarMidWhite);

		_leftEarLow = ZalvivoUtil.spriteWithFrameName("zalvivo_EarDownL.png");
		_leftEarLow.setColor(_fur.getColor());
		CCSprite leftEarLowHL = ZalvivoUtil.spriteWithFrameName("zalvivo_HLDownL.png");
		leftEarLowHL.setPosition(leftEarLowHL.getContentSize().width*0.5f, leftEarLowHL.getContentSize().height*0.5f);
		_leftEarLow.addChild(leftEarLowHL);
		CCSprite leftEarLowWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_WhiteDownL.png");
		leftEarLowWhite.setPosition(leftEarLowWhite.getContentSize().width*0.5f, leftEarLowWhite.getContentSize().height*0.5f);
		_leftEarLow.addChild(leftEarLowWhite);

		_rightEarHigh = ZalvivoUtil.spriteWithFrameName("zalvivo_EarUpR.png");
		_rightEarHigh.setColor(_fur.getColor());
		CCSprite rightEarHighHL = ZalvivoUtil.spriteWithFrameName("zalvivo_HLUpR.png");
		rightEarHighHL.setPosition(rightEarHighHL.getContentSize().width*0.5f, rightEarHighHL.getContentSize().height*0.5f);
		_rightEarHigh.addChild(rightEarHighHL);
		CCSprite rightEarHighWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_WhiteUpR.png");
		rightEarHighWhite.setPosition(rightEarHighWhite.getContentSize().width*0.5f, rightEarHighWhite.getContentSize().height*0.5f);
		_rightEarHigh.addChild(rightEarHighWhite);

		_rightEarMid = ZalvivoUtil.spriteWithFrameName("zalvivo_EarR.png");
		_rightEarMid.setColor(_fur.getColor());
		CCSprite rightEarMidHL = ZalvivoUtil.spriteWithFrameName("zalvivo_HLR.png");
		rightEarMidHL.setPosition(rightEarMidHL.getContentSize().width*0.5f, rightEarMidHL.getContentSize().height*0.5f);
		_rightEarMid.addChild(rightEarMidHL);
		CCSprite rightEarMidWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_WhiteR.png");
		rightEarMidWhite.setPosition(rightEarMidWhite.getContentSize().width*0.5f, rightEarMidWhite.getContentSize().height*0.5f);
		_rightEarMid.addChild(rightEarMidWhite);

		_rightEarLow = ZalvivoUtil.spriteWithFrameName("zalvivo_EarDownR.png");
		_rightEarLow.setColor(_fur.getColor());
		CCSprite rightEarLowHL = ZalvivoUtil.spriteWithFrameName("zalvivo_HLDownR.png");
		rightEarLowHL.setPosition(rightEarLowHL.getContentSize().width*0.5f, rightEarLowHL.getContentSize().height*0.5f);
		_rightEarLow.addChild(rightEarLowHL);
		CCSprite rightEarLowWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_WhiteDownR.png");
		rightEarLowWhite.setPosition(rightEarLowWhite.getContentSize().width*0.5f, rightEarLowWhite.getContentSize().height*0.5f);
		_rightEarLow.addChild(rightEarLowWhite);

		_ears.addChild(_leftEarHigh);
		_ears.addChild(_leftEarMid);
		_ears.addChild(_leftEarLow);
		_ears.addChild(_rightEarHigh);
		_ears.addChild(_rightEarMid);
		_ears.addChild(_rightEarLow);

		_leftEarHigh.setVisible(false);
		_leftEarLow.setVisible(false);
		_rightEarHigh.setVisible(false);
		_rightEarLow.setVisible(false);

		//tummy
		_tummyPosition = _fur.getPosition();
		_tummyWhite = ZalvivoUtil.spriteWithFrameName("zalvivo_whiteTummy.png");
		_tummyWhite.setPosition(_tummyPosition);

		_tummyShadow = ZalvivoUtil.spriteWithFrameName("zalvivo_tummyShadow.png");
		_tummyShadow.setColor(_fur.getColor());
		_tummyShadow.setPosition(_tummyShadow.getContentSize().width*0.5f, _tummyShadow.getContentSize().height*0.5f);

		// Scaled by half and offset by half its content size times the scale, which centres the
		// layer on the body origin; normalFace returns it to this position.
		_faceAnimationLayer = CCLayer.node();
		_faceAnimationLayer.addChild(_faceWhite, 5);
		_faceAnimationLayer.setScale(0.5f);
		_faceAnimationLayerPosition = CGPoint.ccp(-_faceAnimationLayer.getContentSizeRef().width/2.0f*_faceAnimationLayer.getScaleX(),
				-_faceAnimationLayer.getContentSizeRef().height/2.0f*_faceAnimationLayer.getScaleY());
		_faceAnimationLayer.setPosition(_faceAnimationLayerPosition);

		_customisationHolder = new CCSprite();

		_fur.addChild(_furHL);
		_fur.addChild(_ears);
		_tummyWhite.addChild(_tummyShadow);

		_zalvivo.addChild(_fur, 3);
		_zalvivo.addChild(_faceAnimationLayer, 5);
		_zalvivo.addChild(_tummyWhite, 8);
		_zalvivo.addChild(_customisationHolder, 12);

		//face
		_facePosition = CGPoint.ccp(0, 0);
		_normalFaceHolder = CCLayer.node();
		_normalFaceHolder.setPosition(_facePosition);
		_faceAnimationLayer.addChild(_normalFaceHolder, 10);

		_mouthHolder = CCLayer.node();
		_normalFaceHolder.addChild(_mouthHolder, 7);

		_mouthClosed = ZalvivoUtil.spriteWithFrameName("mouthclosed.png");
		// Wide-format devices place the mouth higher, 17.7 instead of 20 percent of the logical
		// height below the face centre; the eyes below use 5.7 instead of 6.8 percent above.
		if(ZalvivoUtil.isWideFormatDevice()){
			_mouthClosed.setPosition(0, s.height*-0.177f);
		}else{
			_mouthClosed.setPosition(0, s.height*-0.2f);
		}
		_mouthHolder.addChild(_mouthClosed);
		_mouthIsClosed = true;

		//eyes
		_eyeHolder = CCLayer.node();
		_normalFaceHolder.addChild(_eyeHolder, 8);

		// Window-sized rects from the origin leave the eyes fully visible; openEyes restores these
		// for the default and yawn types.
		kLeftEyeDefaultRect = CGRect.make(0, 0, winSize.width, winSize.height);
		kRightEyeDefaultRect = CGRect.make(0, 0, winSize.width, winSize.height);

		_leftEyeBase = ZalvivoUtil.spriteWithFrameName("eyebase.png");
		if(ZalvivoUtil.isWideFormatDevice()){
			_leftEyeBase.setPosition(-s.width*0.27f, s.height*0.057f);
		}else{
			_leftEyeBase.setPosition(-s.width*0.27f, s.height*0.068f);
		}

		// tick computes the eye centre in world space through this holder and builds the clip
		// rects around it; the holder is reset to the origin after every clipping change.
		_leftEyeHolder = new ClippingNode();
		_leftEyeHolder.setClippingRegion(kLeftEyeDefaultRect);
		_leftEyeHolder.setPosition(CGPoint.ccp(0, 0));
		_eyeHolder.addChild(_leftEyeHolder);
		_leftEyeHolder.addChild(_leftEyeBase);

		_rightEyeBase = ZalvivoUtil.spriteWithFrameName("eyebase.png");
		if(ZalvivoUtil.isWideFormatDevice()){
			_rightEyeBase.setPosition(s.width*0.27f, s.height*0.057f);
		}else{
			_rightEyeBase.setPosition(s.width*0.27f, s.height*0.068f);
		}

		_rightEyeHolder = new ClippingNode();
		_rightEyeHolder.setClippingRegion(kRightEyeDefaultRect);
		_rightEyeHolder.setPosition(CGPoint.ccp(0, 0));
		_eyeHolder.addChild(_rightEyeHolder);
		_rightEyeHolder.addChild(_rightEyeBase);

		// Pupil, shade and highlight start centred on the eye base; tick later moves each toward
		// its own target at a different rate.
		_leftEyePupil = ZalvivoUtil.spriteWithFrameName("pupil.png");
		_leftEyePupil.setPosition(_leftEyeBase.getPosition());
		_leftEyeHolder.addChild(_leftEyePupil);

		_leftEyeShade = ZalvivoUtil.spriteWithFrameName("eyeshade.png");
		_leftEyeShade.setPosition(_leftEyeBase.getPosition());
		_leftEyeHolder.addChild(_leftEyeShade);

		_leftEyeHighlight = ZalvivoUtil.spriteWithFrameName("highlight.png");
		_leftEyeHighlight.setPosition(_leftEyeBase.getPosition());
		_leftEyeHolder.addChild(_leftEyeHighlight);

		// Closed and happy eyes live in _eyeHolder outside the clip nodes, so squint and yawn
		// regions never cut them.
		_leftEyeClosed = ZalvivoUtil.spriteWithFrameName("closedeye.png");
		_leftEyeClosed.setPosition(_leftEyeBase.getPosition());
		_eyeHolder.addChild(_leftEyeClosed);
		_leftEyeClosed.setVisible(false);

		_leftEyeHappy = ZalvivoUtil.spriteWithFrameName("happyeye.png");
		_leftEyeHappy.setPosition(_leftEyeBase.getPosition());
		_eyeHolder.addChild(_leftEyeHappy);
		_leftEyeHappy.setVisible(false);

		_rightEyePupil = ZalvivoUtil.spriteWithFrameName("pupil.png");
		_rightEyePupil.setPosition(_rightEyeBase.getPosition());
		_rightEyeHolder.addChild(_rightEyePupil);

		_rightEyeShade = ZalvivoUtil.spriteWithFrameName("eyeshade.png");
		_rightEyeShade.setPosition(_rightEyeBase.getPosition());
		_rightEyeHolder.addChild(_rightEyeShade);

		_rightEyeHighlight = ZalvivoUtil.spriteWithFrameName("highlight.png");
		_rightEyeHighlight.setPosition(_rightEyeBase.getPosition());
		_rightEyeHolder.addChild(_rightEyeHighlight);

		_rightEyeClosed = ZalvivoUtil.spriteWithFrameName("closedeye.png");
		_rightEyeClosed.setPosition(_rightEyeBase.getPosition());
		_eyeHolder.addChild(_rightEyeClosed);
		_rightEyeClosed.setVisible(false);

		_rightEyeHappy = ZalvivoUtil.spriteWithFrameName("happyeye.png");
		_rightEyeHappy.setPosition(_rightEyeBase.getPosition());
		_eyeHolder.addChild(_rightEyeHappy);
		_rightEyeHappy.setVisible(false);

		//feature eyes
		_featureEyeHolder = CCLayer.node();
		_normalFaceHolder.addChild(_featureEyeHolder, 9);

		_leftEyeDizzy = ZalvivoUtil.spriteWithFrameName("dizzyeye.png");
		_leftEyeDizzy.setPosition(_leftEyeBase.getPosition());
		_featureEyeHolder.addChild(_leftEyeDizzy);
		_leftEyeDizzy.setVisible(false);

		_rightEyeDizzy = ZalvivoUtil.spriteWithFrameName("dizzyeye.png");
		_rightEyeDizzy.setPosition(_rightEyeBase.getPosition());
		_featureEyeHolder.addChild(_rightEyeDizzy);
		_rightEyeDizzy.setVisible(false);

		_leftEyeLove = ZalvivoUtil.spriteWithFrameName("hearteye.png");
		_leftEyeLove.setPosition(_leftEyeBase.getPosition());
		_featureEyeHolder.addChild(_leftEyeLove);
		_leftEyeLove.setVisible(false);

		_rightEyeLove = ZalvivoUtil.spriteWithFrameName("hearteye.png");
		_rightEyeLove.setPosition(_rightEyeBase.getPosition());
		_featureEyeHolder.addChild(_rightEyeLove);
		_rightEyeLove.setVisible(false);

		// Music eyes reuse the happy eye frame; playMusicAnimation drops them slightly and bobs
		// them.
		_leftEyeMusic = ZalvivoUtil.spriteWithFrameName("happyeye.png");
		_leftEyeMusic.setPosition(_leftEyeBase.getPosition());
		_featureEyeHolder.addChild(_leftEyeMusic);
		_leftEyeMusic.setVisible(false);

		_rightEyeMusic = ZalvivoUtil.spriteWithFrameName("happyeye.png");
		_rightEyeMusic.setPosition(_rightEyeBase.getPosition());
		_featureEyeHolder.addChild(_rightEyeMusic);
		_rightEyeMusic.setVisible(false);

		//feature mouth
		_featureMouthHolder = CCLayer.node();
		_normalFaceHolder.addChild(_featureMouthHolder, 10);

		_mouthMusic = ZalvivoUtil.spriteWithFrameName("mouthclosed.png");
		_mouthMusic.setPosition(_mouthClosed.getPosition());
		_featureMouthHolder.addChild(_mouthMusic);
		_mouthMusic.setVisible(false);

		// Blush sprites are placed over the eyes here; playBlushAnimation and stopBlushAnimation
		// only toggle visibility.
		_leftCheekBlush = ZalvivoUtil.spriteWithFrameName("blush.png");
		_leftCheekBlush.setPosition(_leftEyeLove.getPosition());
		_featureEyeHolder.addChild(_leftCheekBlush);
		_leftCheekBlush.setVisible(false);

		_rightCheekBlush = ZalvivoUtil.spriteWithFrameName("blush.png");
		_rightCheekBlush.setPosition(_rightEyeBase.getPosition());
		_featureEyeHolder.addChild(_rightCheekBlush);
		_rightCheekBlush.setVisible(false);

		//animated face
		_faceAnimationHolder = CCLayer.node();
		_faceAnimationLayer.addChild(_faceAnimationHolder, 9);
		_faceAnimationHolder.setPosition(_normalFaceHolder.getPosition());
		_faceAnimationHolder.setVisible(false);

		_leftEyeAnimationHolder = ZalvivoUtil.spriteWithFrameName("closedeye.png");
		_leftEyeAnimationHolder.setPosition(_leftEyeBase.getPosition().x, _leftEyeBase.getPosition().y + 1.0f);
		_faceAnimationHolder.addChild(_leftEyeAnimationHolder);

		_rightEyeAnimationHolder = ZalvivoUtil.spriteWithFrameName("closedeye.png");
		_rightEyeAnimationHolder.setPosition(_rightEyeBase.getPosition().x, _rightEyeBase.getPosition().y + 1.0f);
		_faceAnimationHolder.addChild(_rightEyeAnimationHolder);

		_mouthAnimationHolder = ZalvivoUtil.spriteWithFrameName("mouthclosed.png");
		_mouthAnimationHolder.setPosition(_mouthClosed.getPosition().x, _mouthClosed.getPosition().y + 1.0f);
		_faceAnimationHolder.addChild(_mouthAnimationHolder);

		_noseAnimationHolder = ZalvivoUtil.spriteWithFrameName("mouthclosed.png");
		_noseAnimationHolder.setPosition(_mouthClosed.getPosition().x, _mouthClosed.getPosition().y + 1.0f);
		_faceAnimationHolder.addChild(_noseAnimationHolder);

		//face foreground
		_faceFGPosition = _fur.getPosition();
		_face_fg = CCLayer.node();
		_face_fg.setPosition(_faceFGPosition);

		_face_fg_fur = ZalvivoUtil.spriteWithFrameName("zalvivo_faceFrame.png");
		_face_fg_fur.setColor(_fur.getColor());
		_face_fg.addChild(_face_fg_fur);

		_tummyHL = ZalvivoUtil.spriteWithFrameName("zalvivo_Tummy_HL.png");
		_tummyHL.setOpacity(90);
		_face_fg.addChild(_tummyHL);

		_faceFGAnimationLayer = CCLayer.node();
		_faceFGAnimationLayer.addChild(_face_fg);
		_zalvivo.addChild(_faceFGAnimationLayer, 4);

		//open mouth and nose sprites
		float factorLD = 1.0f;
		if(Macros.isLD){
			factorLD = 0.5f;
		}else{
			factorLD = 1.0f;
		}

		CGPoint mouthOpenPos = CGPoint.ccpAdd(_mouthClosed.getPosition(), CGPoint.ccp(0, -2.0f*factorLD));

		_mouthOpenArray = new ArrayList<CCSprite>();
		_noseOpenArray = new ArrayList<CCSprite>();

		// Mouth and nose sprites are added in matching pairs; the list order decides which frame
		// tick shows at each rising audio level, from index 0 at the quietest to index 4 at the
		// loudest.
		_mouthOpenArray.add(ZalvivoUtil.spriteWithFrameName("mouthopen0004.png"));
		_noseOpenArray.add(ZalvivoUtil.spriteWithFrameName("nose0004.png"));
		_mouthOpenArray.add(ZalvivoUtil.spriteWithFrameName("mouthopen0002.png"));
		_noseOpenArray.add(ZalvivoUtil.spriteWithFrameName("nose0002.png"));
		_mouthOpenArray.add(ZalvivoUtil.spriteWithFrameName("mouthopen0003.png"));
		_noseOpenArray.add(ZalvivoUtil.spriteWithFrameName("nose0003.png"));
		_mouthOpenArray.add(ZalvivoUtil.spriteWithFrameName("mouthopen0005.png"));
		_noseOpenArray.add(ZalvivoUtil.spriteWithFrameName("nose0005.png"));
		_mouthOpenArray.add(ZalvivoUtil.spriteWithFrameName("mouthopen0001.png"));
		_noseOpenArray.add(ZalvivoUtil.spriteWithFrameName("nose0001.png"));

		// Spreads the frames vertically by (i % 5 - 2) units, giving -2, -1, 0, 1 and 2 for i from
		// 0 to 4, halved on LD. kNumOpenMouth must not exceed five, the number of sprites added
		// above.
		for( int i = 0; i<kNumOpenMouth; ++i ){
			float y = mouthOpenPos.y + (i%5 - 2)*factorLD;

			CCSprite mouth = _mouthOpenArray.get(i);
			mouth.setPosition(CGPoint.ccp(mouthOpenPos.x, y));
			mouth.setVisible(false);
			_mouthHolder.addChild(mouth);

			CCSprite nose = _noseOpenArray.get(i);
			nose.setPosition(CGPoint.ccp(mouthOpenPos.x, y));
			nose.setVisible(false);
			_mouthHolder.addChild(nose);
		}

		// The active lists start as the normal ones; playSadMouthAnimation and normalFace swap
		// them.
		_mouthOpen = _mouthOpenArray;
		_noseOpen = _noseOpenArray;

		setAnchorPoint(CGPoint.ccp(0, 0));
		Macros.CORRECT_SCALE(this);

		// Makes this the shared layer even when it was built directly rather than through
		// sharedFace.
		instance = this;

		//yawn animation: key frames advance on selected steps, other steps repeat the previous frame
		ArrayList<CCSpriteFrame> animFrames = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> yawnNoseFrames = new ArrayList<CCSpriteFrame>();
		CCSpriteFrame yawnFrame = null;
		CCSpriteFrame yawnNoseFrame = null;
		int yawnFrameNumber = 0;

		// The 45 steps trace as follows: steps 1, 2, 4, 5, 6 and 13 load frames 1 to 6, steps 3, 7
		// to 12 and 14 to 43 repeat the last loaded frame, step 44 returns to frame 4 and step 45
		// to frame 1. At 0.04 seconds a step the yawn lasts 1.8 seconds; a step is skipped while
		// either lookup is null.
		for( int i = 1; i<=45; ++i ){
			if(i == 1 || i == 2 || i == 4 || i == 5 || i == 6 || i == 13){
				yawnFrameNumber++;
				yawnFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("mouthyawn_%04d.png", yawnFrameNumber));
				yawnNoseFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("noseyawn_%04d.png", yawnFrameNumber));
			}else if(i == 44){
				yawnFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("mouthyawn_%04d.png", 4));
				yawnNoseFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("noseyawn_%04d.png", 4));
			}else if(i == 45){
				yawnFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("mouthyawn_%04d.png", 1));
				yawnNoseFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("noseyawn_%04d.png", 1));
			}

			if(yawnFrame != null && yawnNoseFrame != null){
				animFrames.add(yawnFrame);
				yawnNoseFrames.add(yawnNoseFrame);
			}
		}

		_yawnMouthAnimation = CCAnimation.animation("animFrames", 0.04f, animFrames);
		_yawnNoseAnimation = CCAnimation.animation("animFrames", 0.04f, yawnNoseFrames);
		animFrames.clear();

		//laugh animation
		ArrayList<CCSpriteFrame> laughMouthFrames = new ArrayList<CCSpriteFrame>();
		ArrayList<CCSpriteFrame> laughNoseFrames = new ArrayList<CCSpriteFrame>();
		int laughFrameNumber = 0;
		CCSpriteFrame laughMouthFrame = null;
		CCSpriteFrame laughNoseFrame = null;

		// Frames 1 and 2 are loaded at steps 1 and 4, giving the sequence 1, 1, 1, 2, 2, 2, 2; at
		// 1/24 second each, one loop lasts about 0.29 seconds.
		for( int i = 1; i<=7; ++i ){
			if(i == 1 || i == 4){
				laughFrameNumber++;
				laughMouthFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("mouthopen%04d.png", laughFrameNumber));
				laughNoseFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("nose%04d.png", laughFrameNumber));
			}

			if(laughMouthFrame != null && laughNoseFrame != null){
				laughMouthFrames.add(laughMouthFrame);
				laughNoseFrames.add(laughNoseFrame);
			}
		}

		_laughMouthAnimation = CCAnimation.animation("animFrames", 1/24.0f, laughMouthFrames);
		_laughNoseAnimation = CCAnimation.animation("animFrames", 1/24.0f, laughNoseFrames);

		//sad mouth
		_sadMouthOpenArray = _mouthOpenArray;
		_sadNoseOpenArray = _noseOpenArray;

		_sadMouthHolder = CCLayer.node();
		_normalFaceHolder.addChild(_sadMouthHolder, 11);

		_sadMouthClosed = ZalvivoUtil.spriteWithFrameName("mouthsadclosed.png");
		_sadMouthClosed.setPosition(_mouthClosed.getPosition());
		_sadMouthHolder.addChild(_sadMouthClosed);
		_sadMouthClosed.setVisible(false);

		//exaggerated smile
		ArrayList<CCSpriteFrame> smileFrames = new ArrayList<CCSpriteFrame>();
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("nose0001.png");
		smileFrames.add(frame);
		_exaggeratedSmileNoseAnimation = CCAnimation.animation("animFrames", 1/24.0f, smileFrames);
		smileFrames.clear();

		//exaggerated frown
		ArrayList<CCSpriteFrame> frownFrames = new ArrayList<CCSpriteFrame>();
		frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("noseyawn_0001.png");
		frownFrames.add(frame);
		_exaggeratedFrownNoseAnimation = CCAnimation.animation("animFrames", 1/24.0f, frownFrames);
		frownFrames.clear();

		//surprise
		ArrayList<CCSpriteFrame> surpriseMouthFrames = new ArrayList<CCSpriteFrame>();
		frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("mouthopen0005.png");
		surpriseMouthFrames.add(frame);
		_surpriseMouthAnimation = CCAnimation.animation("animFrames", 1/24.0f, surpriseMouthFrames);

		ArrayList<CCSpriteFrame> surpriseNoseFrames = new ArrayList<CCSpriteFrame>();
		frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("nose0005.png");
		surpriseNoseFrames.add(frame);
		_surpriseNoseAnimation = CCAnimation.animation("animFrames", 1/24.0f, surpriseNoseFrames);

		_swipeAnimationHolder = CCLayer.node();
		addChild(_swipeAnimationHolder);
		_swipeAnimationHolder.setVisible(false);

		// Starts dimmed at the minimum brightness; any exception from setBrightness is ignored
		// here.
		try {
			setBrightness(GameInfo.kMinBrightness);
		} catch (Exception e) {
		}

		// The face starts with its eyes closed; later animate calls or a wake decide whether they
		// open.
		closeEyes();

		_currentFeatureSprites = new ArrayList<CCNode>();
		_currentFeatureAnimations = new ArrayList<CCNode>();

		// Registers this layer as the program's view, so the program's animate and notify calls
		// arrive here.
		_program = JavaScriptController.program();
		_program.setDelegate(this);

		// Runs last because these need the holders built above; the wheel animation must exist
		// before any touch can start the wheel.
		updateCustomizationSprites();
		setupSwipeAnimation();
		loadControlAnimationSprites();
		setupControlUIAnimation();
	}

	/**
	 * Rebuilds the hair, face, accessory and outfit sprites from the selected customizations. The
	 * work is handed to GLResourceHelper and runs in perform with the GL10 handle, so the sprites
	 * may change after this method returns. Inside perform, this refers to the anonymous task, so
	 * the lock is held on the task instance.
	 */
	public void updateCustomizationSprites()
	{
		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {

			@Override
			public void perform(GL10 gl) 
			{
				synchronized(this){

					// categories: 0 = accessories, 1 = face, 2 = hair, 3 = outfit
					for( int i = 0; i<= 3; ++i){

						// org.json's optString gives an empty string when the category has no
						// selection; the removal below still runs, so clearing a selection removes
						// the old sprite.
						String itemID =	ZalvivoCustomizationManager.selectedCustomizations().optString(ZalvivoCustomizationManager.stringKeyForCategoryType(i));

						int customizationSpriteTag = 0;

						switch (i) {
						case 1:
							customizationSpriteTag = kFaceSpriteTag;
							break;
						case 2:
							customizationSpriteTag = kHairSpriteTag;
							break;
						case 0:
							customizationSpriteTag = kAccessorySpriteTag;
							break;
						default:
							customizationSpriteTag = kOutfitSpriteTag;
							break;
						}
						CCSprite existingSprite = null;
						CCSprite existingSprite2 = null;

						// Hair and its shadow live in the customization holder; face sprites have
						// one copy in each face holder; accessories and outfits use the
						// customization holder.
						if(i == 2){
							existingSprite = (CCSprite) _customisationHolder.getChildByTag(customizationSpriteTag);
							if(existingSprite != null){
								existingSprite.removeFromParentAndCleanup(true);
							}
							existingSprite2 = (CCSprite) _customisationHolder.getChildByTag(kHairShadowSpriteTag);

							if(existingSprite2 != null){
								existingSprite2.removeFromParentAndCleanup(true);
							}
						}else
							if(i != 3 && i != 0)
							{
								existingSprite = (CCSprite) _faceAnimationHolder.getChildByTag(customizationSpriteTag);
								if(existingSprite != null){
									existingSprite.removeFromParentAndCleanup(true);
								}

								existingSprite = (CCSprite) _normalFaceHolder.getChildByTag(customizationSpriteTag);
								if(existingSprite != null){
									existingSprite.removeFromParentAndCleanup(true);
								}
							}else{

								existingSprite = (CCSprite) _customisationHolder.getChildByTag(customizationSpriteTag);
								if(existingSprite != null){
									existingSprite.removeFromParentAndCleanup(true);
								}
							}

						// An item whose category does not match the slot is skipped after the
						// removal above, which leaves that slot empty.
						CustomizationItem item = ZalvivoCustomizationManager.getItemWithItemId(itemID); 
						//make sure the selected item exists and is in the category
						if( TextUtils.isEmpty(itemID) || item == null || item.getCategory() != i){
							continue;
						}

						//ignore all "c0xxx" item ids
						if( itemID.startsWith("c0")){
							continue;
						}

						// The frame prefix is the icon name before _ICON.png, so an icon named
						// hat_ICON.png gives hat and loads hat.plist, hat-hd.plist or hat-ld.plist
						// by resolution before the hat.png frame is used.
						String itemSpriteFramePrefix = ZalvivoCustomizationManager.iconNameForCustomizationItemID(itemID);
						itemSpriteFramePrefix = itemSpriteFramePrefix.split("_ICON.png")[0];

						if(Macros.isHD)
						{
							CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(itemSpriteFramePrefix+"-hd.plist");
						}
						else
							if(Macros.isLD)
							{
								CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(itemSpriteFramePrefix+"-ld.plist");
							}
							else
							{
								CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(itemSpriteFramePrefix+".plist");
							}

						// Two identical sprites are made; only the face category uses the second
						// one, for the normal face holder.
						CCSprite customizationSprite = ZalvivoUtil.spriteWithFrameName(itemSpriteFramePrefix+".png");
						customizationSprite.setTag(customizationSpriteTag);

						CCSprite customizationSprite2 = ZalvivoUtil.spriteWithFrameName(itemSpriteFramePrefix+".png");
						customizationSprite2.setTag(customizationSpriteTag);

						// Face sprites draw at z 6 within their holders, hair at 12, accessories
						// and outfits at 13.
						int z = 13;
						if(i == 1)
						{
							z = 6;
						}else
							if(i == 2)
							{
								z = 12;
							}else
							{
								z = 13;
							}

						// The final placement is set further down for hair, accessories and
						// outfits: hair ends at half of 1.5 scale and 9 percent of its own height
						// below centre, accessories and outfits at scale 0.86 and 15 percent of
						// the fur height below. Face sprites keep scale 1.65 at 26 percent below.
						if(customizationSpriteTag == kHairSpriteTag)
						{
							customizationSprite.setPosition(0, -customizationSprite.getContentSize().height*0.18f);
							customizationSprite2.setPosition(0, -customizationSprite2.getContentSize().height*0.18f);
						}

						if(customizationSpriteTag == kAccessorySpriteTag)
						{
							customizationSprite.setPosition(0, -customizationSprite.getContentSize().height*0.22f);
							customizationSprite2.setPosition(0, -customizationSprite2.getContentSize().height*0.22f);
						}

						customizationSprite.setScale(1.5f);
						customizationSprite2.setScale(1.5f);

						if(customizationSpriteTag == kFaceSpriteTag)
						{
							customizationSprite.setPosition(0, -customizationSprite.getContentSize().height*0.26f);
							customizationSprite.setScale(1.65f);

							customizationSprite2.setPosition(0, -customizationSprite2.getContentSize().height*0.26f);
							customizationSprite2.setScale(1.65f);
						}

						// Hair is tinted with the fur colour so it matches the body.
						if(i == 2)
						{
							customizationSprite.setColor( ZalvivoStatsManager.getZalvivoColor()  );

							customizationSprite.setScale(customizationSprite.getScale()/2.0f);
							customizationSprite.setPosition( CGPoint.ccp(0, -customizationSprite.getContentSize().height*0.09f));

						    // An optional <prefix>shadow.png frame adds a shadow with the same
						    // position and scale; it is added first at the same z, so it draws
						    // beneath the hair.
						    String shadowSpriteName = String.format("%sshadow.png", itemSpriteFramePrefix);
						    if( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( shadowSpriteName ) != null )
						    {
						        CCSprite shadowSprite = ZalvivoUtil.spriteWithFrameName(shadowSpriteName);
						        shadowSprite.setTag(kHairShadowSpriteTag);
						        shadowSprite.setPosition(customizationSprite.getPosition() );
						        shadowSprite.setScale(customizationSprite.getScale());
						        _customisationHolder.addChild( shadowSprite, z );
						    }
						    _customisationHolder.addChild( customizationSprite, z );
						}else if( i != 3 && i != 0){
							_faceAnimationHolder.addChild(customizationSprite, z);
							_normalFaceHolder.addChild(customizationSprite2, z);
						}
						else{
							customizationSprite.setScale(0.86f);
							customizationSprite.setPosition( CGPoint.ccp(0, -_fur.getContentSize().height*0.15f));

							_customisationHolder.addChild(customizationSprite, z);
						}
					}
				}

			}
		});

	}
	
	public static boolean shouldShowInstructionTip(){
		return _showInstructionTip;
	}

	/**
	 * Preview mode is what silentMode reports; while it is on, touches pass straight to the
	 * superclass and reload keeps the face awake.
	 */
	public static void setCustomizeZalvivoPreviewMode(boolean isPreviewMode){
		_customizeZalvivoPreviewMode = isPreviewMode;
	}
	
	public static void showInstructionTip(boolean shouldShowInstructionTip){
		_showInstructionTip = shouldShowInstructionTip;
	}

	public static boolean shouldRotateToPortraitUpsideDown(){
		return _rotateToPortraitUpsideDown;
	}

	public static void rotateToPortraitUpsideDown(boolean shouldRotate){
		_rotateToPortraitUpsideDown = shouldRotate;
	}

	/**
	 * Full restart: stop interrupts the current activity and clears the delegate, which is set
	 * again straight away, and tick is unscheduled before rescheduling so only one tick runs.
	 * Outside preview the face ends asleep, dimmed to 0.3 with eyes closed; closeEyes comes last
	 * because normalFace opens the eyes.
	 */
	public void reload(){
		stop();

		_program.setDelegate(this);

		unschedule("tick");
		schedule("tick", 0.020f);

		//Reload customization
		reloadZalvivoAppearance();

		JavaScriptController.program().reload();

		if(silentMode())
		{
			setBrightness(0.8f);

			normalFace();
		}else{
			normalFace();

			sleep();

			setBrightness(0.3f);
			closeEyes();
		}
	}

	/**
	 * Like reload but keeps the current activity and picks the final look from the program's sleep
	 * state: asleep means 0.3 brightness and closed eyes, awake means 0.8 brightness and the
	 * normal face.
	 */
	public void reloadState(){

		reloadZalvivoAppearance();

		JavaScriptController.program().setDelegate(this);

		unschedule("tick");
		schedule("tick", 0.02f);

		updateCustomizationSprites();

		JavaScriptController.program().reload();

		if (silentMode())
		{
			setBrightness(0.8f);

			normalFace();
		}else if(JavaScriptController.program().isSleeping()){

			normalFace();

			sleep();

			setBrightness(0.3f);
			closeEyes();
		}
		else
		{
			normalFace();

			setBrightness(0.8f );
		}
	}
	
	public void abortAndClearInterruptedStatus() {
		JavaScriptController.program().abortAndClearInterruptedStatus();
	}

	/**
	 * Interrupts the running activity and removes this layer as the program's delegate until it is
	 * set again.
	 */
	public void stop(){
		JavaScriptController.program().interruptCurrentActivity();
		JavaScriptController.program().setDelegate(null);
	}

	public void skip(){
		JavaScriptController.program().skipActivity();
	}

	/**
	 * Handles text messages from the program. Fixed names are compared ignoring case, and
	 * WaitingForTap shows the pulsing pause icon. Background slides match by substring and take
	 * the text after the first colon, so SlideBGForward:beach slides the beach background in from
	 * the right.
	 */
	@Override
	public void notifyView(String message) {

		if (message.equalsIgnoreCase("PlaySwipeAnimation")) {
			turnSwipeAnimation(true);
		}
		else if (message.equalsIgnoreCase("StopSwipeAnimation")) {
			turnSwipeAnimation(false);
		}
		else if (message.equalsIgnoreCase("WaitingForTap")) {
			animationForControl(ControlType.kControlPause);
		}
		else if (message.equalsIgnoreCase("NotWaitingForTap")) {
			animationForControl(ControlType.kNone);
		}
		else if (message.equalsIgnoreCase("IgnoreTap")) { 
			_ignoreTap = true;
		}
		else if (message.equalsIgnoreCase("ResumeHandleTap")) { 
			_ignoreTap = false;
		}
		else if (message.contains("SlideBGForward:")) {
			String byColon[] = message.split(":");

			String backgroundName  = byColon[1];
			slideNewBackground(backgroundName, true);

		}else if (message.contains("SlideBGBackward:")) {
			String byColon[] = message.split(":");

			String backgroundName  = byColon[1];
			slideNewBackground(backgroundName, false);
		}
	}

	/**
	 * False when no program is attached.
	 */
	@Override
	public boolean isPhysicalToy(){
		return _program != null && _program.isPhysicalToy();
	}

	/**
	 * Clears a running yawn flag before waking so lip sync and pupil movement can resume, and
	 * drops any control icon.
	 */
	public void wakeUp(){
		if(_program != null){
			_isMouthAnimationRunning = false;
			((JavaScriptController)_program).wakeUp();
			animationForControl(ControlType.kNone);
		}
	}

	/**
	 * Clears any control image and the yawn flag even when there is no program.
	 */
	public void sleep(){
		if(_program != null){
			((JavaScriptController)_program).goToSleep(false, false);
		}

		animationForControl(ControlType.kNone);
		_isMouthAnimationRunning = false;
	}

	@Override
	public void hideInsertText(){
	}

	@Override
	public void showInsertText(){
	}

	public void hideSplash(){
		if(_splash != null){
			_splash.setVisible(false);
		}
	}

	@Override
	public boolean silentMode(){
		return _customizeZalvivoPreviewMode;
	}

	/**
	 * Acts only when the open eyes are showing; tick reopens them 0.1 seconds later unless the
	 * program is sleeping.
	 */
	public void blink(){
		if(_leftEyeBase.getVisible() ){

			_eyesBlinking = true;
			_blinkTimer = 0;
			_leftEyeBase.setVisible(false);
			_leftEyePupil.setVisible(false);
			_leftEyeShade.setVisible(false);
			_leftEyeHighlight.setVisible(false);
			_rightEyeBase.setVisible(false);
			_rightEyePupil.setVisible(false);
			_rightEyeShade.setVisible(false);
			_rightEyeHighlight.setVisible(false);
			_leftEyeClosed.setVisible(true);
			_rightEyeClosed.setVisible(true);
		}
	}

	/**
	 * Starts an endless bob for music. normalFace runs after the holder swap, so the normal face
	 * holder ends visible with its feature layers, and the music eyes and mouth inside them show
	 * while the normal eyes and mouth are hidden. One cycle is 2 x 0.418 = 0.836 seconds, and all
	 * bobbing nodes are registered so the next feature stops them.
	 */
	public void playMusicAnimation(){

		this.stopCurrentFeatureAnimation();
		_normalFaceHolder.setVisible(false);
		_faceAnimationHolder.setVisible(true);

		this.normalFace();
		this.hideNormalEyeSprites();
		this.hideNormalMouthSprites();

		// Body parts move by 0.8 percent of the tummy height (the tummy by half of that), and the
		// music eyes and mouth by 1.75 times it so they bounce more than the face.
		float h = 0.418f;
		float shift = _tummyWhite.getContentSize().height*0.008f;

		//body bounce is skipped for the physical toy
		if( !this.isPhysicalToy() ){ 

			_tummyWhite.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift*0.5f)),CCMoveBy.action(h, CGPoint.ccp(0, shift*0.5f)))));
			_faceAnimationLayer.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );
			_faceFGAnimationLayer.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );
			_fur.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(h, 1.0f, 0.985f),CCScaleTo.action(h, 1.0f, 1.0f))));
			_fur.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );

		}

		_leftEyeMusic.setVisible(true);
		_rightEyeMusic.setVisible(true);
		_mouthMusic.setVisible(true);

		_rightEyeMusic.setPosition(CGPoint.ccp(_rightEyeBase.getPosition().x,_rightEyeBase.getPosition().y - _rightEyeMusic.getContentSize().height*0.1f));
		_leftEyeMusic.setPosition(CGPoint.ccp(_leftEyeBase.getPosition().x, _leftEyeBase.getPosition().y  - _leftEyeMusic.getContentSize().height*0.1f));
		_mouthMusic.setPosition(_mouthClosed.getPosition());

		_faceWhite.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );
		_face_fg.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );

		_customisationHolder.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );

		shift = (float) (shift*1.75);
		_rightEyeMusic.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );
		_leftEyeMusic.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );
		_mouthMusic.runAction(CCRepeatForever.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift)))) );

		_currentFeatureSprites.add(_leftEyeMusic);
		_currentFeatureSprites.add(_rightEyeMusic);
		_currentFeatureSprites.add(_mouthMusic);

		_currentFeatureAnimations.add(_faceWhite);
		_currentFeatureAnimations.add(_face_fg);
		_currentFeatureAnimations.add(_tummyWhite);
		_currentFeatureAnimations.add(_faceAnimationLayer);
		_currentFeatureAnimations.add(_faceFGAnimationLayer);
		_currentFeatureAnimations.add(_fur);
		_currentFeatureAnimations.add(_customisationHolder);

	}

	/**
	 * Bounces the body parts ten times at 0.12 seconds each way, 2.4 seconds in all, while the
	 * laugh mouth and nose loop until the next feature stops them; the laugh eye rect makes tick
	 * clip the eyes to a band.
	 */
	public void playLaughAnimation(){

		this.stopCurrentFeatureAnimation();

		float h = 0.12f;
		float shift = _tummyWhite.getContentSize().height*0.006f;

		_tummyWhite.runAction(CCRepeat.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift*0.7f)),CCMoveBy.action(h, CGPoint.ccp(0, shift*0.7f))),10));
		_faceAnimationLayer.runAction(CCRepeat.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift))),10) );
		_faceFGAnimationLayer.runAction(CCRepeat.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift))),10) );
		_fur.runAction(CCRepeat.action(CCSequence.actions(CCScaleTo.action(h, 1.0f, 0.985f),CCScaleTo.action(h, 1.0f, 1.0f)),10));
		_fur.runAction(CCRepeat.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift))),10 )	);
		_customisationHolder.runAction(CCRepeat.action(CCSequence.actions(CCMoveBy.action(h, CGPoint.ccp(0, -shift)),CCMoveBy.action(h, CGPoint.ccp(0, shift))),10) );

		_selectedEyeRect = kEyeRectType.kEyeRectTypeLaugh;

		_mouthAnimationHolder.runAction(CCRepeatForever.action(CCAnimate.action(_laughMouthAnimation, false)));
		_noseAnimationHolder.runAction(CCRepeatForever.action(CCAnimate.action(_laughNoseAnimation, false)));

		_currentFeatureAnimations.add(_mouthAnimationHolder);
		_currentFeatureAnimations.add(_noseAnimationHolder);
		_currentFeatureAnimations.add(_customisationHolder);

	}

	/**
	 * The tummy rises by 1 percent of its height over 1.3 seconds and drops back in 0.3 (skipped
	 * on the physical toy); then the shared yawn sequence runs and any control image is cleared.
	 */
	public void playYawnAwakeAnimation(){	
		stopCurrentFeatureAnimation();

		if( !this.isPhysicalToy())
		{
			float shift = _tummyWhite.getContentSize().height*0.01f;
			CCSequence tummySequence = CCSequence.actions(
					CCMoveBy.action(1.3f, CGPoint.ccp(0, shift)),
					CCMoveBy.action(0.3f, CGPoint.ccp(0, -shift))
					) ;

			_tummyWhite.runAction(tummySequence);
		}

		playYawnAnimationType("awake");
		animationForControl(ControlType.kNone);
	}

	/**
	 * Same as the awake yawn with a 2 percent rise over 1.9 seconds, ending with the eyes closed.
	 */
	public void playYawnSleepAnimation(){
		stopCurrentFeatureAnimation();

		if( !this.isPhysicalToy())
		{
			float shift = _tummyWhite.getContentSize().height*0.02f;
			CCSequence tummySequence = CCSequence.actions(
					CCMoveBy.action(1.9f, CGPoint.ccp(0, shift)),
					CCMoveBy.action(0.3f, CGPoint.ccp(0, -shift))
					) ;

			_tummyWhite.runAction(tummySequence);
		}

		playYawnAnimationType("sleep");
		animationForControl(ControlType.kNone);
	}

	/**
	 * Sets visibility on direct children only; grandchildren keep their own flags. A null node or
	 * one without children is left alone.
	 */
	public void setAllChildren(CCNode pNode, boolean isVisible){

		int count = 0;
		if (pNode != null && pNode.getChildren() != null) {
			count = pNode.getChildren().size();
			for( int i=0;i<count;i++){
				CCNode child = pNode.getChildren().get(i);
				child.setVisible(isVisible);
			}	
		}
	}

	/**
	 * Any value other than sleep plays the awake variant. The face rises by 40.6 percent of the
	 * eye height in 0.3 seconds and settles over 1.5, matching the 1.8 second yawn animation. The
	 * mouth tag marks the yawn as pending, so an interruption still calls its completion handler.
	 */
	public void playYawnAnimationType(String pAwakeOrSleep){
		float yawnDuration = 0.3f;
		float yawnSettleDuration = 1.5f;

		_selectedEyeRect = kEyeRectType.kEyeRectTypeYawn;
		// With the yawn type, openEyes restores the full clip and stops any earlier scheduler
		// before the feature rect kept by tick is applied below.
		openEyes();

		_isMouthAnimationRunning = true;

		hideNormalMouthSprites();

		_faceAnimationHolder.setVisible(true);
		_leftEyeAnimationHolder.setVisible(false);
		_rightEyeAnimationHolder.setVisible(false);

		_noseAnimationHolder.setVisible(true);
		_mouthAnimationHolder.setVisible(true);

		// Hides every direct child of the normal face, then shows the eye holder again, so only
		// the normal eyes remain while the animated mouth and nose play.
		this.setAllChildren(_normalFaceHolder, false);
		_eyeHolder.setVisible(true);

		float yDisp = _leftEyeBase.getContentSize().height*0.406f;

		_normalFaceHolder.setPosition(_facePosition);
		_faceAnimationHolder.setPosition(_normalFaceHolder.getPosition());

		if(pAwakeOrSleep.equals("sleep")){
			_noseAnimationHolder.runAction(	CCSequence.actions( CCAnimate.action(_yawnNoseAnimation, false))  );

			_mouthAnimationHolder.runAction(
					CCSequence.actions
					(
							CCAnimate.action(_yawnMouthAnimation, false), 
							CCCallFunc.action(this, "yawnSleepAnimationComplete")
							)		
					);
			_mouthAnimationHolder.setTag(kYawnSleepMouthTag);
		}
		else 
		{
			_mouthAnimationHolder.runAction(	
					CCSequence.actions( 
							CCAnimate.action(_yawnMouthAnimation, false),
							CCCallFunc.action(this, "yawnAwakeAnimationComplete"))  
			);

			_noseAnimationHolder.runAction(
					CCSequence.actions
					(
							CCAnimate.action(_yawnNoseAnimation, false)
							)		
					);
			_mouthAnimationHolder.setTag(kYawnAwakeMouthTag);
		}

		_faceAnimationHolder.runAction(CCSequence.actions(
				CCMoveBy.action(yawnDuration, CGPoint.ccp(0, yDisp)),
				CCMoveBy.action(yawnSettleDuration, CGPoint.ccp(0, -yDisp))
				));

		_normalFaceHolder.runAction(CCSequence.actions(
				CCMoveBy.action(yawnDuration, CGPoint.ccp(0, yDisp)),
				CCMoveBy.action(yawnSettleDuration, CGPoint.ccp(0, -yDisp))
				));

		_customisationHolder.runAction( CCSequence.actions(
				CCMoveBy.action(yawnDuration, CGPoint.ccp(0, yDisp/10)),
				CCMoveBy.action(yawnSettleDuration, CGPoint.ccp(0, -yDisp/10))
				) );

		_eyeClosingDisp = 0;

		_leftEyeHolder.setClippingRegion(kLeftEyeFeatureRect);
		_leftEyeHolder.setPosition(CGPoint.ccp(0, 0));
		_rightEyeHolder.setClippingRegion(kRightEyeFeatureRect);
		_rightEyeHolder.setPosition(CGPoint.ccp(0, 0));

		// Every 0.025 seconds the eye clip closes a little further, until openEyes unschedules it.
		schedule("yawnEyeScheduler", 0.025f);

		_currentFeatureSprites.add(_mouthAnimationHolder);
		_currentFeatureSprites.add(_noseAnimationHolder);
		_currentFeatureSprites.add(_faceAnimationHolder);

		_currentFeatureAnimations.add(_normalFaceHolder);
		_currentFeatureAnimations.add(_customisationHolder);

	}

	/**
	 * Raises the clip's bottom edge while its top stays fixed. With a 30 unit rect on screen the
	 * displacement grows by 1 per call and stops at 25, leaving 5 units; on the physical toy it
	 * grows by 3 and stops at 21, leaving 9.
	 */
	public void yawnEyeScheduler(float dt){

		float factor = isPhysicalToy() ? 9f : 5f;

		//close the eye clipping region step by step
		if(_eyeClosingDisp < kLeftEyeFeatureRect.size.height-factor){
			_eyeClosingDisp += (isPhysicalToy() ? 3.0f : 1f);
		}

		CGRect newRect = CGRect.make(kLeftEyeFeatureRect.origin.x, kLeftEyeFeatureRect.origin.y+_eyeClosingDisp, kLeftEyeFeatureRect.size.width, kLeftEyeFeatureRect.size.height-_eyeClosingDisp );
		_leftEyeHolder.setClippingRegion(newRect);
		_leftEyeHolder.setPosition(CGPoint.ccp(0, 0));


		newRect = CGRect.make(kRightEyeFeatureRect.origin.x, kRightEyeFeatureRect.origin.y+_eyeClosingDisp, kRightEyeFeatureRect.size.width, kRightEyeFeatureRect.size.height-_eyeClosingDisp );
		_rightEyeHolder.setClippingRegion(newRect);
		_rightEyeHolder.setPosition(CGPoint.ccp(0, 0));
	}

	/**
	 * Called by name at the end of the awake yawn, or from stopCurrentFeatureAnimation if the yawn
	 * is cut short; tells the program the animation finished and restores the open face.
	 */
	public void yawnAwakeAnimationComplete(){
		_program.animationComplete();

		normalFace();
		openEyes();

		_isMouthAnimationRunning = false;
	}

	/**
	 * Counterpart for the sleep yawn: tells the program the animation finished and leaves the
	 * neutral face with the eyes closed.
	 */
	public void yawnSleepAnimationComplete(){
		_program.animationComplete();

		normalFace();
		closeEyes();

		_isMouthAnimationRunning = false;
	}

	/**
	 * Adds a new black layer at z 40, above the brightness overlay but under the control images,
	 * and fades it in over 1.8 seconds.
	 */
	public void playFadeAnimation(){
		CGSize winSize = CCDirector.sharedDirector().winSize();

		CCColorLayer l = CCColorLayer.node(new ccColor4B(0, 0, 0, 0), winSize.width, winSize.height);
		l.setOpacity(0);
		this.addChild(l,40);
		l.runAction(CCFadeIn.action(1.8f));
	}

	/**
	 * Swaps every open and closed eye sprite for the happy eyes; openEyes and closeEyes hide them
	 * again.
	 */
	public void happyEyes(){
		_leftEyeBase.setVisible(false);
		_leftEyePupil.setVisible(false);
		_leftEyeShade.setVisible(false);
		_leftEyeHighlight.setVisible(false);
		_rightEyeBase.setVisible(false);
		_rightEyePupil.setVisible(false);
		_rightEyeShade.setVisible(false);
		_rightEyeHighlight.setVisible(false);
		_leftEyeClosed.setVisible(false);
		_rightEyeClosed.setVisible(false);
		_leftEyeHappy.setVisible(true);
		_rightEyeHappy.setVisible(true);
	}

	/**
	 * Ends a twitch by showing the middle ears, unless the listening pose is holding the ears.
	 */
	public void normalEars(){
		_earsTwitching = false;
		_twitchTimer = 0;
		if(!_isPupilStopped){
			hideEars();
			_rightEarMid.setVisible(true);
			_leftEarMid.setVisible(true);
		}
	}

	/**
	 * Starts a twitch with the raised ears; tick steps through the remaining poses.
	 */
	public void twitchEars(){
		if(!_isPupilStopped){
			_earsTwitching = true;
			_twitchTimer = 0;
			hideEars();
			_rightEarHigh.setVisible(true);
			_leftEarHigh.setVisible(true);
		}
	}

	public void hideEars(){
		_leftEarHigh.setVisible(false);
		_leftEarMid.setVisible(false);
		_leftEarLow.setVisible(false);
		_rightEarHigh.setVisible(false);
		_rightEarMid.setVisible(false);
		_rightEarLow.setVisible(false);
	}

	public void normalEyes(){
		this.normalFace();
	}

	/**
	 * Resets to the neutral face: stops feature and holder actions, restores the normal mouth
	 * after a sad face, shows the normal face again and eases the body parts back to their rest
	 * positions over 0.1 seconds. Most feature animations call it first so they start from a known
	 * state.
	 */
	public void normalFace(){

		this.stopCurrentFeatureAnimation();

		_tummyWhite.stopAllActions();
		_faceAnimationHolder.stopAllActions();

		_leftEyeAnimationHolder.stopAllActions();
		_leftEyeAnimationHolder.setScaleX(1);

		_rightEyeAnimationHolder.stopAllActions();
		_rightEyeAnimationHolder.setScaleX(1);

		_mouthAnimationHolder.stopAllActions();
		_noseAnimationHolder.stopAllActions();

		_faceAnimationHolder.setVisible(false);

		// Hides every open sprite through the sad lists before swapping back, so no sprite from
		// the sad phase stays visible.
		if(state == FACESTATE.SAD_FACE){
			state = FACESTATE.NORMAL_FACE;

			_mouthClosed.setVisible(true);
			_sadMouthClosed.setVisible(false);
			for( int i = 0; i<Zalvivo.kNumOpenMouth ; ++i ){
				_mouthOpen.get(i).setVisible(false);
				_noseOpen.get(i).setVisible(false);
			}
			_mouthOpen = _mouthOpenArray;
			_noseOpen = _noseOpenArray;
		}

		_normalFaceHolder.setVisible(true);
		this.setAllChildren(_normalFaceHolder, true);

		_mouthHolder.setVisible(true);

		_selectedEyeRect = kEyeRectType.kEyeRectTypeDefault;
		this.openEyes();

		_tummyWhite.runAction(CCMoveTo.action(0.1f, _tummyPosition));
		_faceAnimationLayer.runAction(CCMoveTo.action(0.1f, _faceAnimationLayerPosition));
		_faceFGAnimationLayer.runAction(CCMoveTo.action(0.1f, CGPoint.ccp(0, 0)));

		_fur.runAction(CCScaleTo.action(0.1f, 1.0f, 1.0f ));
		_fur.runAction(CCMoveTo.action(0.1f, _furPosition));

		_customisationHolder.runAction(CCMoveTo.action(0.1f, CGPoint.ccp(0, 0) ));

	}

	/**
	 * Shows the open eyes and stops the yawn scheduler. The clip is reset only for the default and
	 * yawn types; other types keep the band that tick applies each frame.
	 */
	public void openEyes(){
		_eyesBlinking = false;
		_blinkTimer = 0;
		_leftEyeBase.setVisible(true);
		_leftEyePupil.setVisible(true);
		_leftEyeShade.setVisible(true);
		_leftEyeHighlight.setVisible(true);
		_rightEyeBase.setVisible(true);
		_rightEyePupil.setVisible(true);
		_rightEyeShade.setVisible(true);
		_rightEyeHighlight.setVisible(true);
		_leftEyeClosed.setVisible(false);
		_rightEyeClosed.setVisible(false);
		_leftEyeHappy.setVisible(false);
		_rightEyeHappy.setVisible(false);
		unschedule("yawnEyeScheduler");
		if(_selectedEyeRect == kEyeRectType.kEyeRectTypeDefault || _selectedEyeRect == kEyeRectType.kEyeRectTypeYawn){
			_leftEyeHolder.setClippingRegion(CGRect.make(kLeftEyeDefaultRect));
			_leftEyeHolder.setPosition(CGPoint.ccp(0, 0));
			_rightEyeHolder.setClippingRegion(CGRect.make(kRightEyeDefaultRect));
			_rightEyeHolder.setPosition(CGPoint.ccp(0, 0));
		}
	}

	/**
	 * Leaves the clip unchanged; the closed sprites sit outside the clip nodes.
	 */
	public void closeEyes(){
		_eyesBlinking = false;
		_blinkTimer = 0;
		_leftEyeBase.setVisible(false);
		_leftEyePupil.setVisible(false);
		_leftEyeShade.setVisible(false);
		_leftEyeHighlight.setVisible(false);
		_rightEyeBase.setVisible(false);
		_rightEyePupil.setVisible(false);
		_rightEyeShade.setVisible(false);
		_rightEyeHighlight.setVisible(false);
		_leftEyeClosed.setVisible(true);
		_rightEyeClosed.setVisible(true);
		_leftEyeHappy.setVisible(false);
		_rightEyeHappy.setVisible(false);
	}

	/**
	 * Hides the open and closed eyes but leaves the happy eyes as they are.
	 */
	public void hideNormalEyeSprites(){
		_leftEyeBase.setVisible(false);
		_leftEyePupil.setVisible(false);
		_leftEyeShade.setVisible(false);
		_leftEyeHighlight.setVisible(false);
		_rightEyeBase.setVisible(false);
		_rightEyePupil.setVisible(false);
		_rightEyeShade.setVisible(false);
		_rightEyeHighlight.setVisible(false);
		_leftEyeClosed.setVisible(false);
		_rightEyeClosed.setVisible(false);
	}

	public void hideNormalMouthSprites(){
		_mouthHolder.setVisible(false);
	}

	/**
	 * Each heart pulses between 1.1 and 0.9 scale, 1.4 seconds per cycle, with its own action
	 * instance because a running action is bound to one node.
	 */
	public void playLoveEyesAnimation(){
		normalFace();
		hideNormalEyeSprites();

		stopCurrentFeatureAnimation();		
		float pulsing = 0.7f;

		_leftEyeLove.setVisible(true);
		_rightEyeLove.setVisible(true);

		CCRepeatForever r1 = CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(pulsing, 1.1f), CCScaleTo.action(pulsing, 0.9f)));
		CCRepeatForever r2 = CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(pulsing, 1.1f), CCScaleTo.action(pulsing, 0.9f))); 

		_leftEyeLove.runAction(r1);
		_rightEyeLove.runAction(r2);

		_currentFeatureSprites.add(_leftEyeLove);
		_currentFeatureSprites.add(_rightEyeLove);
	}	

	/**
	 * Listening pose: the pupils are held 2 units right and 3 up from the eye centre, with
	 * wandering and ear changes frozen until the next stopCurrentFeatureAnimation.
	 */
	private void thinkingEyes() {

		normalFace();
		stopCurrentFeatureAnimation();

		_isPupilStopped = true;

		_leftEyePupil.setPosition(CGPoint.ccpAdd(_leftEyeBase.getPosition(),CGPoint.ccp(2,3)));
		_rightEyePupil.setPosition(CGPoint.ccpAdd(_rightEyeBase.getPosition(),CGPoint.ccp(2,3)));
	}

	/**
	 * The dizzy eyes turn a full circle every 2 seconds until the next feature stops them.
	 */
	public void playDizzyEyesAnimation(){
		normalFace();
		hideNormalEyeSprites();

		stopCurrentFeatureAnimation();
		
		float duration = 2.0f;

		_leftEyeDizzy.setVisible(true);
		_rightEyeDizzy.setVisible(true);
		_rightEyeDizzy.setPosition(_rightEyeBase.getPosition());
		_leftEyeDizzy.setPosition(_leftEyeBase.getPosition());

		CCRepeatForever r1 = CCRepeatForever.action(CCRotateBy.action(duration, 360));
		CCRepeatForever r2 = CCRepeatForever.action(CCRotateBy.action(duration, 360)); 

		_leftEyeDizzy.runAction(r1);
		_rightEyeDizzy.runAction(r2);

		_currentFeatureSprites.add(_leftEyeDizzy);
		_currentFeatureSprites.add(_rightEyeDizzy);
	}

	/**
	 * Only clears the running feature; animate sends emotionalsquint to playTopSquintEyes instead.
	 */
	public void playEmotionalSquintEyes(){
		stopCurrentFeatureAnimation();
	}

	/**
	 * The rect type is set after normalEyes, which would otherwise reset it to default; tick then
	 * clips both eyes to the squint band.
	 */
	public void playBottomSquintEyes(){
		stopCurrentFeatureAnimation();
		normalEyes();
		_selectedEyeRect = kEyeRectType.kEyeRectTypeBottomSquint;
	}

	public void playTopSquintEyes(){

		stopCurrentFeatureAnimation();

		this.normalEyes();
		_selectedEyeRect = kEyeRectType.kEyeRectTypeTopSquint;
	}

	/**
	 * Does not stop other features; registering the cheeks lets the next feature hide them.
	 */
	public void playBlushAnimation(){
		_leftCheekBlush.setVisible(true);
		_rightCheekBlush.setVisible(true);

		_currentFeatureSprites.add(_leftCheekBlush);
		_currentFeatureSprites.add(_rightCheekBlush);
	}

	public void stopBlushAnimation(){
		_leftCheekBlush.setVisible(false);
		_rightCheekBlush.setVisible(false);
	}

	/**
	 * Hides the open sprites through the current lists before switching state, then marks the face
	 * sad so openMouth and closeMouth use the sad closed mouth.
	 */
	public void playSadMouthAnimation(){

		this.stopCurrentFeatureAnimation();

		_normalFaceHolder.setVisible(true);

		_mouthAnimationHolder.setVisible(false);

		state = FACESTATE.SAD_FACE;

		_mouthClosed.setVisible(false);
		_sadMouthClosed.setVisible(true);

		for( int i = 0; i<Zalvivo.kNumOpenMouth ; ++i )
		{
			_mouthOpen.get(i).setVisible(false);
			_noseOpen.get(i).setVisible(false);
		}

		_selectedEyeRect = kEyeRectType.kEyeRectTypeSad;

		_mouthOpen = _sadMouthOpenArray;
		_noseOpen = _noseOpenArray;

	}

	/**
	 * Nose-only smile: the whole normal mouth holder is hidden and a single nose frame is held,
	 * while tick clips the eyes to the laugh band.
	 */
	public void playExaggeratedSmileAnimation(){

		this.stopCurrentFeatureAnimation();

		this.hideNormalMouthSprites();

		_noseAnimationHolder.setVisible(true);
		_faceAnimationHolder.setVisible(true);
		_mouthAnimationHolder.setVisible(false);
		_leftEyeAnimationHolder.setVisible(false);
		_rightEyeAnimationHolder.setVisible(false);

		_selectedEyeRect = kEyeRectType.kEyeRectTypeLaugh;

		_noseAnimationHolder.runAction(
				CCRepeatForever.action(CCAnimate.action(_exaggeratedSmileNoseAnimation, false))
				);

		_currentFeatureAnimations.add(_noseAnimationHolder);
		_currentFeatureAnimations.add(_faceAnimationHolder);

	}

	/**
	 * Same as the smile with the frown nose frame and the sad eye band.
	 */
	public void playExaggeratedFrownAnimation(){

		this.stopCurrentFeatureAnimation();

		this.hideNormalMouthSprites();

		_noseAnimationHolder.setVisible(true);
		_faceAnimationHolder.setVisible(true);
		_mouthAnimationHolder.setVisible(false);
		_leftEyeAnimationHolder.setVisible(false);
		_rightEyeAnimationHolder.setVisible(false);

		_selectedEyeRect = kEyeRectType.kEyeRectTypeSad;

		_noseAnimationHolder.runAction(
				CCRepeatForever.action(CCAnimate.action(_exaggeratedFrownNoseAnimation, false))
				);

		_currentFeatureAnimations.add(_noseAnimationHolder);
		_currentFeatureAnimations.add(_faceAnimationHolder);
	}


	/**
	 * Holds one open mouth and nose frame and narrows both eyes to the both-squint band.
	 */
	public void playSurprisedMouthAnimation(){

		this.stopCurrentFeatureAnimation();

		this.hideNormalMouthSprites();

		_mouthAnimationHolder.setVisible(true);
		_noseAnimationHolder.setVisible(true);
		_faceAnimationHolder.setVisible(true);

		_leftEyeAnimationHolder.setVisible(false);
		_rightEyeAnimationHolder.setVisible(false);
		_mouthAnimationHolder.runAction(	CCRepeatForever.action(CCAnimate.action(_surpriseMouthAnimation, false)));
		_noseAnimationHolder.runAction(	CCRepeatForever.action(CCAnimate.action(_surpriseNoseAnimation, false)));
		_selectedEyeRect = kEyeRectType.kEyeRectTypeBothSquint;
		_currentFeatureAnimations.add(_mouthAnimationHolder);
		_currentFeatureAnimations.add(_noseAnimationHolder);
		_currentFeatureAnimations.add(_faceAnimationHolder);
	}

	/**
	 * Indexes outside 0 to kNumOpenMouth - 1 and calls during a yawn are ignored, so index 5 does
	 * nothing. It reshows the mouth holder, which the nose-only animations hide.
	 */
	public void openMouth(int index){
		if(index<Zalvivo.kNumOpenMouth && !_isMouthAnimationRunning && index>=0){
			_mouthHolder.setVisible(true);
			_mouthIsClosed = false;
			if(state == FACESTATE.NORMAL_FACE){
				_mouthClosed.setVisible(false);
			}
			else
			{
				_sadMouthClosed.setVisible(false);
			}
			for( int i = 0; i<Zalvivo.kNumOpenMouth ; ++i ){
				_mouthOpen.get(i).setVisible(false);
				_noseOpen.get(i).setVisible(false);
			}
			
			_mouthOpen.get(index).setVisible(true);
			_noseOpen.get(index).setVisible(true);
			_mouthClosedTimer = 0;
		}
	}

	/**
	 * Acts only on the open-to-closed transition, resetting the lip-sync timers and repeat count
	 * so the next opening starts fresh.
	 */
	public void closeMouth(){

		if(!_mouthIsClosed){
			_mouthIsClosed = true;
			for( int i = 0; i<Zalvivo.kNumOpenMouth ; ++i )
			{
				_mouthOpen.get(i).setVisible(false);
				_noseOpen.get(i).setVisible(false);
			}

			if(state == FACESTATE.NORMAL_FACE)
			{
				_mouthClosed.setVisible(true);
			}
			else 
			{
				_sadMouthClosed.setVisible(true);
			}

			_mouthOpenTimer = 0;

			_mouthAnimatiomTimer = 0;
			_samePositionCount = 0;
		}
	}

	/**
	 * Undoes the running feature. A sprite still carrying a yawn tag has the tag cleared before
	 * its completion handler runs, because that handler calls normalFace, which calls back into
	 * this method and must not fire the handler again.
	 */
	public void stopCurrentFeatureAnimation() {

		_isMouthAnimationRunning = false;
		_isPupilStopped = false;

		if(_currentFeatureSprites != null && _currentFeatureSprites.size() > 0)
		{
			for (int i=0; i<_currentFeatureSprites.size();i++)
			{
				CCNode sprite = _currentFeatureSprites.get(i);
				if(sprite.getTag() ==kYawnSleepMouthTag){

					sprite.setTag(0);
					yawnSleepAnimationComplete();

				}else if(sprite.getTag() == kYawnAwakeMouthTag){

					sprite.setTag(0);
					yawnAwakeAnimationComplete();

				}

				sprite.stopAllActions();
				sprite.setVisible(false);
			}

			_currentFeatureSprites.clear();

		}

		if(_currentFeatureAnimations != null && _currentFeatureAnimations.size() > 0){

			for(int i=0;i<_currentFeatureAnimations.size();i++){
				CCNode sprite = _currentFeatureAnimations.get(i);
				sprite.stopAllActions();
			}

			_currentFeatureAnimations.clear();
		}
	}

	/**
	 * Per-frame update every 0.02 seconds: zoom toward the physical-toy or on-screen scale, swap
	 * the static body art, position the world, update the eye clipping, then run blinking, ear
	 * twitching, pupil wandering and lip sync.
	 */
	public void tick(float dt)
	{      
		/*
		 * Zoom in while in the physical toy, zoom out otherwise
		 */
		if(isPhysicalToy()){

			// Zooms at 1.0 scale unit per second, so going from 0.48 to 1.1 takes about 0.62
			// seconds; the clamp lands exactly on kZoomedInScale so the equality branch below is
			// reached.
			if( _worldHolder.getScale() < kZoomedInScale){

				_worldHolder.setScale(_worldHolder.getScale()+ (1.0f * dt));

				if(_worldHolder.getScale() > kZoomedInScale){
					_worldHolder.setScale(kZoomedInScale);
				}
			}else
				if( _worldHolder.getScale() == kZoomedInScale)
				{

					ZalvivoMainScreenFragment mainScreen = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();

					if(mainScreen != null){

						mainScreen.updateZoomButton(true);
					}

					//swap in the static body sprites
					if(_staticFur == null){

						// Built once on reaching full zoom. On LD the face frame and tummy
						// highlight become static too and the animated face foreground is removed;
						// the animated fur and tummy shadow are removed on every resolution.
						_staticFur = ZalvivoUtil.spriteWithFrameName("staticFur.png");
						
						_staticFur.setColor(ZalvivoStatsManager.getZalvivoColor());
						float scaling = 1.0f;
						if(Macros.isLD){
							scaling = 0.5f;
						}
						// The static fur sits 6.5 percent of its height below centre, halved on LD
						// along with the 0.5 scale.
						_staticFur.setPosition( CGPoint.ccp(0, -_staticFur.getContentSizeRef().height*0.065f*scaling ));
						_staticFur.setScale(scaling);

						_zalvivo.addChild(_staticFur, 3);


						_facePlateTummy = ZalvivoUtil.spriteWithFrameName("staticTummy.png");
						_facePlateTummy.setPosition(_staticFur.getPositionRef());
						_facePlateTummy.setScale(_staticFur.getScale() );
						_zalvivo.addChild(_facePlateTummy, 8);

						if(Macros.isLD){
							_staticFace = ZalvivoUtil.spriteWithFrameName("staticFaceFrame.png");
							_staticFace.setColor(ZalvivoStatsManager.getZalvivoColor());
							_staticFace.setPosition(_face_fg.getPositionRef());
							_staticFace.setScale(_staticFur.getScale());
							_zalvivo.addChild(_staticFace, 8);

							_staticTummyHL = ZalvivoUtil.spriteWithFrameName("staticTummyHL.png");
							_staticTummyHL.setOpacity(90);
							_staticTummyHL.setPosition(_face_fg.getPositionRef());
							_staticTummyHL.setScale(_staticFur.getScale());
							_zalvivo.addChild( _staticTummyHL, 8);
							
							_faceFGAnimationLayer.removeChild(_face_fg, true);
							
						}
						
						_zalvivo.removeChild(_fur, true);
						_tummyWhite.removeChild(_tummyShadow, true);
					}
				}
			_timeInPhysicalToy+=dt;
		}else{

			// Leaving the toy undoes the swap in reverse, re-adding the fur at z 3 and its rest
			// position.
			if(_staticFur != null){

				_staticFur.removeFromParentAndCleanup(true);
				_staticFur = null;

				_facePlateTummy.removeFromParentAndCleanup(true);
				_facePlateTummy = null;

				if(Macros.isLD){
					_staticFace.removeFromParentAndCleanup(true);
				    _staticFace = null;
				    
					_staticTummyHL.removeFromParentAndCleanup(true);
					_staticTummyHL = null;
					
					_faceFGAnimationLayer.addChild(_face_fg);
				}
				
				_zalvivo.addChild(_fur, 3);
				_fur.setPosition(_furPosition);
				
				_tummyWhite.addChild(_tummyShadow);
								
			}else
			{

				ZalvivoMainScreenFragment mainScreen = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();

				if(mainScreen != null){

					mainScreen.updateZoomButton(false);
				}

				// Zooms out at the same rate of 1.0 per second and clamps at kZoomedOutScale.
				if( _worldHolder.getScale() > kZoomedOutScale){

					_worldHolder.setScale(_worldHolder.getScale()-(1.0f*dt));

					if(_worldHolder.getScale() < kZoomedOutScale){

						_worldHolder.setScale(kZoomedOutScale);
					}
				}

				if(_timeInPhysicalToy > 0)
				{

					// Adds this session's seconds to the stored per-user total on the executor,
					// and reports the toy once the total passes 600 seconds.
					SmartToyApplication.getInstance().runOnExecutor(new Runnable(){

						@Override
						public void run() {

							String timeInToyKey = "TimeInPhysicalToy_"+SmartToyAccounts.getUserID();

							float time = SmartToyUserPreferences.getFloat(timeInToyKey,0);

							SmartToyUserPreferences.putFloat(timeInToyKey, _timeInPhysicalToy+time);

							SmartToyUserPreferences.synchronize();

							if( _timeInPhysicalToy + time > 600 ){
								SmartToyServer.reportHasToy();
							}

							_timeInPhysicalToy = 0;
						}

					});
				}
			}	
		}

		CGSize s = Macros.m_szLogical;

		//Calculate the zalvivo screen position

		//Progress of the zoom between zoomed out and zoomed in
		float scaleFactor = (_worldHolder.getScale() - kZoomedOutScale)/(kZoomedInScale - kZoomedOutScale);
		CGSize winSize = CCDirector.sharedDirector().winSize();
		// Aspect correction of at least 1, applied to the target height below.
		float scaling = (s.width/s.height)/(winSize.width / winSize.height);

		if(scaling < 1)
		{
			scaling = 1;
		}

		// Moves the world y from the centred position to 95 percent (tablet) or 75.5 percent
		// (phone) of the corrected logical height as scaleFactor goes from 0 to 1; x stays centred
		// for the current scale.
		if(SmartToy.isTablet()){

			_worldHolder.setPosition(_screenCenteredPosition.x*_worldHolder.getScale(), _screenCenteredPosition.y*_worldHolder.getScale() + (((s.height*scaling)*0.95f) - _screenCenteredPosition.y*_worldHolder.getScale())*scaleFactor );	

		}else{
			_worldHolder.setPosition(_screenCenteredPosition.x*_worldHolder.getScale(), _screenCenteredPosition.y*_worldHolder.getScale() + (((s.height*scaling)*0.755f) - _screenCenteredPosition.y*_worldHolder.getScale())*scaleFactor );	
		}

		//Calculate feature region for eye clipping
		
		CGPoint eyeCnt = _leftEyeHolder.convertToWorldSpace(_leftEyeBase.getPositionRef().x, _leftEyeBase.getPositionRef().y);
		// Eye centres in world space; the feature rects below are built around these y values and
		// span the full default width.
		CGPoint rightEyeCnt = _rightEyeHolder.convertToWorldSpace(_rightEyeBase.getPositionRef().x, _rightEyeBase.getPositionRef().y);

		// Larger values give narrower bands. Fully zoomed out it depends on resolution: 1.6, 2.0
		// on HD, 0.5 on LD; otherwise 0.8, or 0.3 on LD.
		float div =0;
		
		if(scaleFactor == 0)
		{
			div = 1.6f;
			if(Macros.isHD)
			{
				div = 2.0f;
			}
			else if(Macros.isLD)
			{
				div = 0.5f;
			}
		}
		else
		{
			
			div = 0.8f;
			if(Macros.isLD)
			{
				div = .3f;
			}
			
		}

		// Half band height from the eye base height, the zoomed-out scale and the body's Y scale.
		// For example an eye 100 high with a Y scale of 1.8 and div 1.6 gives 100 x 0.48 x 1.8 / 2
		// / 1.6 = 27.
		float hWidth = _leftEyeBase.getContentSizeRef().height*kZoomedOutScale*_zalvivo.getScaleY()/2.0f/div;

		// With that 27, yawn covers from 27 below the centre up to it, laugh from 13.5 below to
		// 40.5 above, top squint from 54 below to the centre, and sad from 40.5 below to 13.5
		// above. Bottom squint multiplies the laugh band's lower edge and height by 1.03;
		// both-squint multiplies the lower edge by 0.99 and keeps 60 percent of the height.
		switch (_selectedEyeRect) {

		case kEyeRectTypeYawn:{
			//top to bottom
			kLeftEyeFeatureRect = CGRect.make(0, eyeCnt.y-hWidth, kLeftEyeDefaultRect.size.width, hWidth);
			kRightEyeFeatureRect = CGRect.make(0, rightEyeCnt.y-hWidth, kRightEyeDefaultRect.size.width, hWidth);

			break;
		}

		case kEyeRectTypeLaugh:{
			//top to bottom
			kLeftEyeFeatureRect = CGRect.make(0, eyeCnt.y-hWidth/2.0f, kLeftEyeDefaultRect.size.width, 2*hWidth);
			kRightEyeFeatureRect = CGRect.make(0, rightEyeCnt.y-hWidth/2.0f, kRightEyeDefaultRect.size.width, 2*hWidth);
			break;

		}

		case kEyeRectTypeTopSquint:{

			//top to bottom
			kLeftEyeFeatureRect = CGRect.make(0, eyeCnt.y-2*hWidth, kLeftEyeDefaultRect.size.width, 2*hWidth);
			kRightEyeFeatureRect = CGRect.make(0, rightEyeCnt.y-2*hWidth, kRightEyeDefaultRect.size.width, 2*hWidth);
			break;

		}

		case kEyeRectTypeBottomSquint:{
			//top to bottom
			kLeftEyeFeatureRect = CGRect.make(0, (eyeCnt.y-hWidth/2.0f)*1.03f, kLeftEyeDefaultRect.size.width, 2*hWidth*1.03f);
			kRightEyeFeatureRect = CGRect.make(0, (rightEyeCnt.y-hWidth/2.0f)*1.03f, kRightEyeDefaultRect.size.width, 2*hWidth*1.03f);
			break;

		}

		case kEyeRectTypeBothSquint:{
			//top to bottom
			kLeftEyeFeatureRect = CGRect.make(0, (eyeCnt.y-hWidth/2.0f)*0.99f, kLeftEyeDefaultRect.size.width, 2*hWidth*0.60f );
			kRightEyeFeatureRect = CGRect.make(0, (rightEyeCnt.y-hWidth/2.0f)*0.99f, kRightEyeDefaultRect.size.width, 2*hWidth*0.60f);
			break;

		}

		case kEyeRectTypeSad:{
			//top to bottom
			kLeftEyeFeatureRect = CGRect.make(0, eyeCnt.y-1.5f*hWidth, kLeftEyeDefaultRect.size.width, 2*hWidth);
			kRightEyeFeatureRect = CGRect.make(0, rightEyeCnt.y-1.5f*hWidth, kRightEyeDefaultRect.size.width, 2*hWidth);
			break;

		}

		default:{
			kLeftEyeFeatureRect = kLeftEyeDefaultRect;
			kRightEyeFeatureRect = kLeftEyeDefaultRect;
			break;
		}
		}

		// Bands other than default and yawn are reapplied every frame so they follow the zoom; the
		// yawn band is left to yawnEyeScheduler.
		if( _selectedEyeRect != kEyeRectType.kEyeRectTypeDefault && _selectedEyeRect != kEyeRectType.kEyeRectTypeYawn){

			_eyeClosingDisp = 0;	

			_leftEyeHolder.setClippingRegion(kLeftEyeFeatureRect);

			_leftEyeHolder.setPosition(CGPoint.ccp(0, 0));

			_rightEyeHolder.setClippingRegion(kRightEyeFeatureRect);

			_rightEyeHolder.setPosition(CGPoint.ccp(0, 0));
		}

		// Reopens after 0.1 seconds only if the program is awake; a sleeping program keeps the
		// eyes shut.
		if( _eyesBlinking ){

			_blinkTimer+= dt;
			if(_blinkTimer > 0.1f){
				
				if(!JavaScriptController.program().isSleeping()){
					openEyes();
				}
				
				_eyesBlinking = false;
				_blinkTimer = 0;
			}
		}

		// Keeps a sleeping face's eyes closed even if something reopened them, except during a
		// yawn or while the normal face is hidden.
		if( !_isMouthAnimationRunning && _normalFaceHolder.getVisible() ){

			if( _leftEyeBase.getVisible() && JavaScriptController.program().isSleeping() ){

				closeEyes();
			}
		}

		// Twitch timeline after twitchEars shows the raised ears: low after 0.05 seconds, raised
		// after 0.1, low after 0.15, and the middle pose after 0.2 through normalEars; the
		// listening pose blocks these changes.
		if( _earsTwitching ){

			_twitchTimer+=dt;

			if(_twitchTimer>0.2f){

				normalEars();
			}
			else
				if(_twitchTimer>0.15f)
				{
					if(!_isPupilStopped){

						hideEars();
						_rightEarLow.setVisible(true);
						_leftEarLow.setVisible(true);
					}
				}
				else
					if(_twitchTimer>0.1f)
					{
						if(!_isPupilStopped){

							hideEars();
							_rightEarHigh.setVisible(true);
							_leftEarHigh.setVisible(true);
						}
					}
					else
						if(_twitchTimer > 0.05f){

							if(!_isPupilStopped){

								hideEars();

								_rightEarLow.setVisible(true);
								_leftEarLow.setVisible(true);
							}
						}
		}

		if(_mouthIsClosed){

			_mouthClosedTimer += dt;

		}else{
			_mouthOpenTimer += dt;
		}


		// With ticks every 0.02 seconds, a match of 1 in 300 gives about one blink every 6
		// seconds, and 1 in 450 an ear twitch about every 9 seconds, if the random values are
		// evenly spread.
		if(SmartToy.random()%300 == 1){

			this.blink();

		}

		if(SmartToy.random()%450 == 1)
		{
			twitchEars();
		}

		//Make sure to stop all the face movements during music playback
		if(_pupilPause > 0 && !_isPupilStopped && !JavaScriptController.program().isPlayingMusic() && !_isMouthAnimationRunning)
		{

			// Pause phase: counts the pause down and, once it passes zero, draws a new movement.
			_pupilPause -= dt;
			if(_pupilPause < 0)
			{

				// For a logical width of 320 the ranges are 6.4 and 9.6 units; the int casts make
				// them 6 and 9, so for non-negative random values the X projection falls between
				// -3.2 and 1.8 and the Y projection between -4.8 and 3.2.
				float pupilWidth = (kPupilMovePercentRange*s.width)/100;
				float pupilHeight = (kPupilMovePercentRange*1.5f*s.width)/100;

				// Movement time from 0 to 0.99 seconds and speed divisor from 1 to 10.99.
				_pupilTimer = (SmartToy.random()%((int)(kPupilMoveTimeRange*100)))/100.0f;

				float pupilXProjection = (SmartToy.random()%((int) pupilWidth)) - (0.5f*pupilWidth);
				float pupilYProjection = (SmartToy.random()%((int) pupilHeight)) - (0.5f*pupilHeight);

				_pupilMoveSpeed = (SmartToy.random()%((int) (kPupilMoveSpeedRange*100)))/100.0f + 1; 

				// The left pupil target is moved right and the right one left by half a percent of
				// the pupil width, so the pupils pull slightly toward each other.
				_leftPupilTargetX = _leftEyeBase.getPosition().x+(_leftEyePupil.getContentSize().width*0.005f)+pupilXProjection;
				_leftPupilTargetY = _leftEyeBase.getPosition().y+pupilYProjection;

				_rightPupilTargetX = _rightEyeBase.getPosition().x-(_rightEyePupil.getContentSize().width*0.005f)+pupilXProjection;
				_rightPupilTargetY = _rightEyeBase.getPosition().y+pupilYProjection;

				_leftShadeTargetX = _leftEyeBase.getPosition().x+pupilXProjection*0.5f;
				_leftShadeTargetY = _leftEyeBase.getPosition().y+pupilYProjection*0.5f;

				_rightShadeTargetX = _rightEyeBase.getPosition().x+pupilXProjection*0.5f;
				_rightShadeTargetY = _rightEyeBase.getPosition().y+pupilYProjection*0.5f;

				_leftHighlightTargetX = _leftEyeBase.getPosition().x+pupilXProjection*0.25f;
				_leftHighlightTargetY = _leftEyeBase.getPosition().y+pupilYProjection*0.25f;

				_rightHighlightTargetX = _rightEyeBase.getPosition().x+pupilXProjection*0.25f ;
				_rightHighlightTargetY = _rightEyeBase.getPosition().y+pupilYProjection*0.25f;

				if( !isPhysicalToy() ){
					_faceTargetX = _facePosition.x+pupilXProjection;
					_faceTargetY = _facePosition.y+pupilYProjection;
					_faceWhiteTargetX = _faceWhitePosition.x+pupilXProjection;
					_faceWhiteTargetY = _faceWhitePosition.y+pupilYProjection;
					_faceFGTargetX = _faceFGPosition.x+pupilXProjection;
					_faceFGTargetY = _faceFGPosition.y+pupilYProjection;
				}else
				{
					_faceTargetX = _facePosition.x;
					_faceTargetY = _facePosition.y;
					_faceWhiteTargetX = _faceWhitePosition.x;
					_faceWhiteTargetY = _faceWhitePosition.y;
					_faceFGTargetX = _faceFGPosition.x;
					_faceFGTargetY = _faceFGPosition.y;
				}
			}
		}else if((_isPupilStopped == false) && JavaScriptController.program().isPlayingMusic()==false  && !_isMouthAnimationRunning){

			// Movement phase: when the timer expires a new pause is drawn, which sends the next
			// tick back to the pause branch.
			_pupilTimer-=dt;

			if(_pupilTimer < 0){

				_pupilPause = (SmartToy.random()%((int) (kPupilPauseTimeRange*100)))/100.0f ;
			}
			else
			{
				//Move pupils
				float newLeftPupilX =_leftEyePupil.getPosition().x+(_leftPupilTargetX-_leftEyePupil.getPosition().x)/_pupilMoveSpeed;
				float newLeftPupilY =_leftEyePupil.getPosition().y+(_leftPupilTargetY-_leftEyePupil.getPosition().y)/_pupilMoveSpeed;

				// Each tick covers 1/_pupilMoveSpeed of the remaining gap: with a divisor of 2 the
				// pupil closes half the gap per tick, the shade a quarter and the highlight an
				// eighth, so all three ease out toward their targets.
				_leftEyePupil.setPosition(CGPoint.ccp(newLeftPupilX,newLeftPupilY));

				float newRightPupilX = _rightEyePupil.getPosition().x+(_rightPupilTargetX-_rightEyePupil.getPosition().x)/_pupilMoveSpeed;
				float newRightPupilY = _rightEyePupil.getPosition().y+(_rightPupilTargetY-_rightEyePupil.getPosition().y)/_pupilMoveSpeed;

				_rightEyePupil.setPosition(CGPoint.ccp(newRightPupilX,newRightPupilY));

				//move shadows
				float newLeftShadeX = _leftEyeShade.getPosition().x+(_leftShadeTargetX-_leftEyeShade.getPosition().x)/(_pupilMoveSpeed*2);
				float newLeftShadeY = _leftEyeShade.getPosition().y+(_leftShadeTargetY-_leftEyeShade.getPosition().y)/(_pupilMoveSpeed*2);

				_leftEyeShade.setPosition(CGPoint.ccp(newLeftShadeX,newLeftShadeY));

				float newRightShadeX = _rightEyeShade.getPosition().x+(_rightShadeTargetX-_rightEyeShade.getPosition().x)/(_pupilMoveSpeed*2);
				float newRightShadeY = _rightEyeShade.getPosition().y+(_rightShadeTargetY-_rightEyeShade.getPosition().y)/(_pupilMoveSpeed*2);

				_rightEyeShade.setPosition(CGPoint.ccp(newRightShadeX,newRightShadeY));

				//move highlights
				float newLeftHighlightX = _leftEyeHighlight.getPosition().x+(_leftHighlightTargetX-_leftEyeHighlight.getPosition().x)/(_pupilMoveSpeed*4);
				float newLeftHighlightY = _leftEyeHighlight.getPosition().y+(_leftHighlightTargetY-_leftEyeHighlight.getPosition().y)/(_pupilMoveSpeed*4);

				_leftEyeHighlight.setPosition(CGPoint.ccp(newLeftHighlightX,newLeftHighlightY));

				float newRightHighlightX = _rightEyeHighlight.getPosition().x+(_rightHighlightTargetX-_rightEyeHighlight.getPosition().x)/(_pupilMoveSpeed*4);
				float newRightHighlightY = _rightEyeHighlight.getPosition().y+(_rightHighlightTargetY-_rightEyeHighlight.getPosition().y)/(_pupilMoveSpeed*4);

				_rightEyeHighlight.setPosition(CGPoint.ccp(newRightHighlightX,newRightHighlightY));

				//move face texture 
				float newFacePositionX = _normalFaceHolder.getPosition().x+(_faceTargetX-_normalFaceHolder.getPosition().x)/_pupilMoveSpeed;
				float newFacePositionY = _normalFaceHolder.getPosition().y+(_faceTargetY-_normalFaceHolder.getPosition().y)/_pupilMoveSpeed;

				_normalFaceHolder.setPosition(newFacePositionX, newFacePositionY);

				// During a yawn the animated face keeps its own position; otherwise it follows the
				// normal face.
				if(_isMouthAnimationRunning==false)
				{
					_faceAnimationHolder.setPosition(_normalFaceHolder.getPosition());
				}

				//move the white of the face
				float newFaceWhitePositionX = _faceWhite.getPosition().x+(_faceWhiteTargetX-_faceWhite.getPosition().x)/_pupilMoveSpeed;
				float newFaceWhitePositionY = _faceWhite.getPosition().y+(_faceWhiteTargetY-_faceWhite.getPosition().y)/_pupilMoveSpeed;

				_faceWhite.setPosition(newFaceWhitePositionX, newFaceWhitePositionY);

				//move foreground of face
				float newFaceFGPositionX = _face_fg.getPosition().x+(_faceFGTargetX-_face_fg.getPosition().x)/_pupilMoveSpeed;
				float newFaceFGPositionY = _face_fg.getPosition().y+(_faceFGTargetY-_face_fg.getPosition().y)/_pupilMoveSpeed;

				_face_fg.setPosition(newFaceFGPositionX, newFaceFGPositionY);
			}
		}

		//	mouth change, driven by the audio level

		int num = kNumOpenMouth;

		// Lip sync is evaluated every tick while the mouth is closed, and at most every 0.05
		// seconds while it is open.
		_mouthAnimatiomTimer += dt;

		if( _mouthIsClosed == true ||  _mouthAnimatiomTimer >= 0.05f )
		{            
			if( SmartToyAudio.sharedAudioManager().isAudioPlaying() ){

				// Levels of 0.12 or more open the mouth; levels from 0.09 reopen it only after it
				// has stayed closed for at least 0.2 seconds; quieter audio, or no audio, closes
				// it.
				double avgPower = SmartToyAudio.sharedAudioManager().getAudioLevel();

				//filters values too close to zero
				if( avgPower >= 0.12f  || ( avgPower >= 0.09 && _mouthIsClosed && _mouthAnimatiomTimer >= 0.2))
				{
					_mouthAnimatiomTimer = 0;

					// Maps the level minus 0.09, capped at kMaxAveragePower, onto indexes 0 to 4:
					// a level of 0.34 gives 0.25 / 0.5 x 4 = 2, a level of 0.6 caps to index 4,
					// and 0.12 gives floor(0.24) = 0.
					avgPower -= 0.0900000000000000f;

					if(avgPower > kMaxAveragePower)
					{
						avgPower = kMaxAveragePower;
					}

					float p = (float)Math.floor((avgPower/kMaxAveragePower)*(num-1));

					int newPos = (int)p;

					// Counts repeated picks; on the sixth consecutive update at the same index the
					// mouth steps one index up, or down from the top index, and the count
					// restarts.
					if(newPos == _previousMouthPosition){

						_samePositionCount+=1;

						//to avoid constant unnatural poses we limit the static position count to 5, and flip to another position after this
						if(_samePositionCount >= 5){

							_samePositionCount = 0;

							if(newPos < num - 1)
								newPos+=1;
							else 
								newPos-=1;
						}
					}
					else{

						_samePositionCount = 0;
					}

					_previousMouthPosition = newPos;

					openMouth(newPos);
				}else{
					closeMouth();
				}
			}else{
				closeMouth();
			}
		}

		if(tickcount == 0)
		{
			tickcount++;
			
			if(_program != null){
				
				_program.tick(dt*2);
			}
		}

		_timeSinceTap+=dt;

		if(_timeSinceTap == Float.MAX_VALUE) {
			_timeSinceTap = 0;
		}
	}

	/**
	 * In preview mode touches go straight to the superclass. Otherwise the main screen fragment
	 * gets the touch first; a touch it handles dismisses an established wheel and resumes, and an
	 * unhandled touch on a sleeping program only wakes it. Remaining touches resume a program
	 * waiting for a tap, or start the wheel countdown and the double-tap window.
	 */
	@Override
	public boolean ccTouchesBegan(MotionEvent event)
	{
		if(silentMode()){
			return super.ccTouchesBegan(event);
		}

		ZalvivoMainScreenFragment fr = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();

		boolean handledTouch = false;

		if(fr != null){

			handledTouch = fr.touchDetected();
		}

		if(handledTouch ){

			if( _controlUIDetectTouch){

				showControlUIAnimation(false);
				_program.resume();
			}

			return super.ccTouchesBegan(event);
		}else
		{
			if( _program != null && JavaScriptController.program().isSleeping() ){

				JavaScriptController.program().wakeUp();
				return super.ccTouchesBegan(event);
			}
		}

		// Recorded for drag detection in ccTouchesMoved.
		startPositionX = event.getX();
		startPositionY = event.getY();

		if(_ignoreTap == false || ( _program != null && _program.isWaitingForTap()) )
		{

			if( _program.isWaitingForTap() )
			{
				_program.resume();
				showControlUIAnimation(false);
			}else{
				_touchStarted = true;

				if(!_controlUIDetectTouch){

					showControlUIAnimation(true);

					// Opens a new double-tap window unless a first quick tap is still inside its
					// 0.5 second window.
					if(_singleTapDone == false || _timeSinceTap > 0.5){
						_singleTapDone = false;
						_timeSinceTap = 0;
					}
				}
			}
		}

		return super.ccTouchesBegan(event);
	}

	/**
	 * Drags of kMinimumGestureLength or more while an activity runs restart the wheel countdown
	 * from the new point, until the wheel fill has begun; touches the fragment will handle are
	 * passed through.
	 */
	@Override
	public boolean ccTouchesMoved(MotionEvent event)
	{
		ZalvivoMainScreenFragment fr = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();

		if(fr != null && fr.willHandleThisTouch()){
			return super.ccTouchesMoved(event);
		}

		float currentX = event.getX();
		float currentY = event.getY();

		// Calculate travel distance
		float xDist = Math.abs(startPositionX-currentX);
		float yDist = Math.abs(startPositionY-currentY);  

		if( _program != null && (xDist >= kMinimumGestureLength || yDist >= kMinimumGestureLength )){

			if(_ignoreTap == false && _customizeZalvivoPreviewMode == false && JavaScriptController.program().isRunning())
			{
				if( !_controlUIDragDisable)
				{
					startPositionX = currentX;
					startPositionY = currentY;

					showControlUIAnimation(true);
				}
			}
		}

		return super.ccTouchesMoved(event);
	}

	/**
	 * A cancelled plain tap hides the wheel and resumes the program.
	 */
	@Override
	public boolean ccTouchesCancelled(MotionEvent event)
	{

		if(silentMode()){
			return super.ccTouchesCancelled(event);
		}

		if(_touchStarted && _program != null){

			showControlUIAnimation(false);
			_program.resume();
		}

		_touchStarted = false;

		return super.ccTouchesCancelled(event);
	}

	/**
	 * Pairs quick taps: the first end within 0.5 seconds of its start arms the double tap, and a
	 * second end still inside that window fires it. _timeSinceTap is then set to 2.0 so a third
	 * tap cannot pair with the second.
	 */
	@Override
	public boolean ccTouchesEnded(MotionEvent event)
	{

		if(_timeSinceTap <= 0.5f)
		{
			if(_singleTapDone)
			{
				doubleTapDetected();

				_timeSinceTap = 2.0f;
				_singleTapDone = false;
			}else
				_singleTapDone = true;

		}
		else
		{
			_singleTapDone = false;
		}


		// Lifting the finger before the wheel has filled cancels it.
		if( !_controlUIEstablished){

			showControlUIAnimation(false);
		}

		// Once the wheel is established, the first lift only arms touch detection; the next plain
		// tap then acts as play while the wheel is still established, or just resumes otherwise.
		if( _controlUIDetectTouch)
		{
			if( _touchStarted && _program != null && (_ignoreTap == false || _program.isWaitingForTap() )){

				if(_controlUIEstablished){
					handleTouchEvent(kControlAnimPlayTag);
				}else
				{
					_program.resume();
				}
			}

		}else
			if(_controlUIEstablished){

				_controlUIDetectTouch = true;
			}

		_touchStarted = false;

		return super.ccTouchesEnded(event);
	}

	/**
	 * Carries out a wheel choice and then hides the wheel; exceptions are printed and swallowed.
	 * Rewind and forward resume first and show their arrow only when the program reports the jump
	 * succeeded.
	 */
	public void handleTouchEvent(int ui){

		try
		{
			switch (ui) {
			case kControlAnimSleepTag:{
				JavaScriptController.program().goToSleep(true, false);
				break;
			}
			case kControlAnimFwdTag:{

				_program.resume();

				if(_program.skipForward()){
					animationForControl(ControlType.kControlForward);
				}
				break;
			}
			case kControlAnimRevTag:{

				_program.resume();
				if(_program.rewind()){

					animationForControl(ControlType.kControlRewind);
				}

				break;
			}

			default:
				_program.resume();
				break;
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}

		showControlUIAnimation(false);
	}

	/*
	 * Check two taps
	 */
	private void doubleTapDetected(){

		// Ignored unless an activity runs, the tap was a plain one and taps are accepted. If the
		// fragment does not take it and the activity allows interruption, the activity is
		// interrupted and menu.checkForSkip is loaded.
		if( _program == null ||  !JavaScriptController.program().isRunning() || !_touchStarted || _ignoreTap )
		{
			return;
		}

		boolean handledTouch = false;

		ZalvivoMainScreenFragment fr = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();
		if(fr != null && fr.willHandleThisTouch()){

			handledTouch = fr.touchDetected();
		}

		if( !handledTouch ){

			if( !JavaScriptController.program().allowInterruption() ){
				return;
			}

			JavaScriptController.program().interruptCurrentActivity();
			JavaScriptController.program().loadActivity("menu.checkForSkip");
		}
	}

	/**
	 * Maps program animation names to face methods. face.normal must match exactly and also
	 * restores 0.8 brightness unless the program is waiting for a tap; the others match as
	 * suffixes, so a prefixed name still works. face.eyes.laugh shows happy eyes,
	 * face.eyes.emotionalsquint plays the top squint, and unknown names do nothing.
	 */
	@Override
	public void animate(String animationType) {

		if( animationType.equals("face.normal")){

			if( _program !=null && !_program.isWaitingForTap()){
				setBrightness(0.8f, true);
			}

			normalFace();
		}else if( animationType.endsWith("face.laugh")){
			playLaughAnimation();
		}
		else if( animationType.endsWith("face.music")){
			playMusicAnimation();
		}
		else if( animationType.endsWith("face.yawnAwake")){
			playYawnAwakeAnimation();
		}
		else if( animationType.endsWith("face.yawnSleep"))	{
			playYawnSleepAnimation();
		}
		else if( animationType.endsWith("face.sadMouth")){
			playSadMouthAnimation();
		}
		else if( animationType.endsWith("face.exaggeratedFrown"))	{
			playExaggeratedFrownAnimation();
		}
		else if( animationType.endsWith("face.exaggeratedSmile")){
			playExaggeratedSmileAnimation();
		}
		else if( animationType.endsWith("face.surprisedMouth"))	{
			playSurprisedMouthAnimation();
		}
		else if( animationType.endsWith("face.blush"))	{
			playBlushAnimation();
		}
		else if( animationType.endsWith("face.stopBlush")){
			stopBlushAnimation();
		}
		else if( animationType.endsWith("face.eyes.blink"))	{
			blink();
		}
		else if( animationType.endsWith("face.eyes.close"))	{
			closeEyes();
		}
		else if( animationType.endsWith("face.eyes.happy"))	{
			happyEyes();
		}
		else if( animationType.endsWith("face.eyes.open")){
			openEyes();
		}
		else if( animationType.endsWith("face.eyes.normal"))	{
			normalEyes();
		}
		else if( animationType.endsWith("face.eyes.laugh"))	{
			happyEyes();
		}
		else if( animationType.endsWith("face.eyes.dizzy")){
			playDizzyEyesAnimation();
		}
		else if( animationType.endsWith("face.eyes.love")){
			playLoveEyesAnimation();
		}
		else if( animationType.endsWith("face.eyes.bottomsquint"))	{
			playBottomSquintEyes();
		}
		else if( animationType.endsWith("face.eyes.topsquint"))	{
			playTopSquintEyes();
		}
		else if( animationType.endsWith("face.eyes.emotionalsquint"))	{
			playTopSquintEyes();
		}
		else if( animationType.endsWith("screen.fade"))	{
			playFadeAnimation();
		}
	}

	/**
	 * Shows thinking eyes with mismatched ears, right raised and left lowered; _isPupilStopped
	 * keeps tick from changing them.
	 */
	@Override
	public void showListeningIndicator() {

		thinkingEyes();
		hideEars();
		_rightEarHigh.setVisible(true);
		_leftEarLow.setVisible(true);
	}

	/**
	 * Restores the neutral face, which clears _isPupilStopped, and the middle ears.
	 */
	@Override
	public void hideListeningIndicator() {

		normalEyes();
		hideEars();
		_rightEarMid.setVisible(true);
		_leftEarMid.setVisible(true);
	}

	@Override
	public boolean canSetBrightness() {
		return true;
	}

	@Override
	public float getBrightness() {

		return _brightness;
	}

	@Override
	public void setBrightness(float brightness) {
		setBrightness(brightness,false);
	}

	/**
	 * Clamps to 0 to 1 and sets the overlay opacity to (1 - brightness) x 255, truncated: 0.8
	 * gives 51 and 0.3 gives 178. The animated form fades over 0.1 seconds.
	 */
	@Override
	public void setBrightness(float brightness, boolean bAnimated) {
		
		if( brightness > 1){
			brightness = 1;
		}else
			if(brightness < 0){
				brightness = 0;
			}

		_brightness = brightness;

		if( bAnimated )
		{
			_brightnessLayer.runAction(CCFadeTo.action(0.1f, (int)((1.0f-_brightness)*255.0f)));
		}else{
			_brightnessLayer.setOpacity((int)((1.0f-_brightness)*255.0f));
		}
	}

	/**
	 * Drops the yawn flag and returns to the neutral face; normalFace also opens the eyes.
	 */
	@Override
	public void stopAnimation() {

		_isMouthAnimationRunning = false;
		this.normalEyes();
		this.normalFace();
	}

	/**
	 * True for a plain touch in progress while taps are accepted.
	 */
	@Override
	public boolean isTouching() {

		return _touchStarted && !_ignoreTap;
	}

	@Override
	public void checkForInterruption() {
	}

	/**
	 * Shows control feedback on the layer itself, after clearing whatever control image was
	 * showing. Pause shows the play icon pulsing between opacity 80 and 255 every half second and
	 * dims to 0.3; play fades the icon out over a second; rewind and forward slide a fresh arrow
	 * 30 units while it fades, then remove it.
	 */
	public synchronized void animationForControl(final ControlType controlType) {

		_blinkingPause = false;

		stopControlsAnimation();

		switch (controlType) {
		case kControlPause:
		{
			// No pause icon is shown while taps are ignored.
			if( !_ignoreTap)
			{
				if( _playControlImage == null )
				{

					_playControlImage = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_play.png"));
					this.addChild(_playControlImage,10000);
				}

				_playControlImage.setAnchorPoint(0.5f, 0.5f);
				_playControlImage.setPosition(Macros.m_szLogical.width/2.0f, Macros.m_szLogical.height/2.0f);
				// _zalvivo carries twice the base-relative scale, so this gives zalvivoScale/0.9. It
				// is 1 when the X scale was not reduced, and about 0.89 for an X scale of 0.8.
				float scalingX = (_zalvivo.getScaleX()/2.0f)/_zalvivoBaseScale;
				float scalingY = (_zalvivo.getScaleY()/2.0f)/_zalvivoBaseScale;

				scalingX*=1.0f;
				scalingY*=1.0f;

				_playControlImage.setScaleX(scalingX);
				_playControlImage.setScaleY(scalingY);

				_playControlImage.setVisible(true);
				_playControlImage.setOpacity(255);
				_playControlImage.setVisible(true);

				_blinkingPause = true;

				CCFiniteTimeAction fadeOut = CCFadeTo.action(0.5f, 80);
				CCFiniteTimeAction fadeIn = CCFadeTo.action(0.5f, 255);

				CCSequence s = CCSequence.actions(fadeOut, fadeIn);
				CCRepeatForever e = CCRepeatForever.action(s);

				_playControlImage.runAction(e);

				setBrightness(0.3f, true);

				if(JavaScriptController.program().isRunning()){
					animate("face.eyes.laugh");
				}
			}
			break;
		}
		case kControlPlay:
		{

			if(_playControlImage == null )
			{

				_playControlImage = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_play.png"));

				this.addChild(_playControlImage,10000);
			}

			_playControlImage.setAnchorPoint(0.5f, 0.5f);
			_playControlImage.setPosition(Macros.m_szLogical.width/2.0f, Macros.m_szLogical.height/2.0f);

			float scalingX = (_zalvivo.getScaleX()/2.0f)/_zalvivoBaseScale;
			float scalingY = (_zalvivo.getScaleY()/2.0f)/_zalvivoBaseScale;

			scalingX*=1.0f;
			scalingY*=1.0f;

			_playControlImage.setScaleX(scalingX);
			_playControlImage.setScaleY(scalingY);

			_playControlImage.setVisible(true);
			_playControlImage.setOpacity(255);

			// stopControlsAnimation is called by name when the fade ends.
			CCFiniteTimeAction fadeOut = CCFadeTo.action(1.0f, 0);
			CCCallFunc f = CCCallFunc.action(this, "stopControlsAnimation");
			CCSequence s = CCSequence.actions(fadeOut, f);

			_playControlImage.runAction(s);

			if(JavaScriptController.program().isRunning()){
				animate("face.eyes.normal");
			}
			break;
		}
		case kControlRewind:
		case kControlForward:
		{
			// Removes any swipe hint first so it does not overlap the arrow; HD art is shown at
			// full scale and other art at half.
			turnSwipeAnimation(false);

			_rewindForwardControlImage = controlImageForType(controlType);
			_rewindForwardControlImage.setScale(Macros.isHD ? 1.0f : 0.5f);
			_rewindForwardControlImage.setAnchorPoint(0.5f, 0.5f);
			_rewindForwardControlImage.setPosition(Macros.m_szLogical.width/2.0f, Macros.m_szLogical.height/2.0f);
			this.addChild(_rewindForwardControlImage,10000);
			_rewindForwardControlImage.setVisible(true);
			_rewindForwardControlImage.setOpacity(255);

			int offsetCP = controlType == ControlType.kControlForward ? 30 : -30;

			CCFiniteTimeAction move = CCMoveTo.action(1.0f, CGPoint.ccp((Macros.m_szLogical.width/2.0f)+offsetCP, Macros.m_szLogical.height/2.0f));
			CCFiniteTimeAction fadeOut = CCFadeTo.action(1.0f, 0);

			CCCallFunc f = CCCallFunc.action(this, "stopControlsAnimation");

			CCFiniteTimeAction m = CCSpawn.actions(move, fadeOut);

			CCSequence sequence = CCSequence.actions(m,f);

			_rewindForwardControlImage.runAction(sequence);

			break;
		}

		default:
			break;		

		}
	}

	/**
	 * The rewind or forward arrow is removed and dropped; the play icon is only hidden and stopped
	 * so it can be reused.
	 */
	public void stopControlsAnimation(){

		if( _rewindForwardControlImage != null )
		{
			_rewindForwardControlImage.setVisible(false);
			_rewindForwardControlImage.stopAllActions();

			this.removeChild(_rewindForwardControlImage, true);
			_rewindForwardControlImage = null;
		}

		if( _playControlImage != null ){

			_playControlImage.setVisible(false);
			_playControlImage.stopAllActions();
		}
	}

	/**
	 * Loads control_<name> as a file sprite; returns null for kNone or when loading throws.
	 */
	public CCSprite controlImageForType(ControlType controlType)
	{
		String controlString = "pause.png";

		switch (controlType) {
		case kControlPause:
			controlString = "pause.png";
			break;
		case kControlPlay:
			controlString = "play.png";
			break;
		case kControlRewind:
			controlString = "rewind.png";
			break;
		case kControlForward:
			controlString = "forward.png";
			break;
		default:
			return null;
		}

		CCSprite s = null;

		try {
			s = CCSprite.sprite("control_" + controlString); 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Releases lists and animations when leaving the scene and cleans up the program. The mouth
	 * and nose lists are aliased, so clearing one name also empties the others.
	 */
	@Override
	public void onExit()
	{

		if(_mouthOpen!=null){
			_mouthOpen.clear();
			_mouthOpen = null;
		}

		if(_noseOpen!=null)
		{
			_noseOpen.clear();
			_noseOpen = null;
		}

		if(_program != null){
			_program.cleanUp();
			_program = null;
		}

		_laughMouthAnimation = null;
		_laughNoseAnimation = null;

		_yawnMouthAnimation = null;
		_yawnNoseAnimation = null;

		_surpriseMouthAnimation = null;
		_exaggeratedSmileNoseAnimation = null;
		_exaggeratedFrownNoseAnimation = null;

		if(_sadMouthOpenArray != null)
		{
			_sadMouthOpenArray.clear();
			_sadMouthOpenArray = null;
		}

		if(_mouthOpenArray != null){
			_mouthOpenArray.clear();
			_mouthOpenArray = null;
		}

		if(_sadNoseOpenArray != null){
			_sadNoseOpenArray.clear();
			_sadNoseOpenArray = null;
		}

		if(_noseOpenArray != null)
		{
			_noseOpenArray.clear();
			_noseOpenArray = null;
		}

		if(_currentFeatureSprites != null){
			_currentFeatureSprites.clear();
			_currentFeatureSprites = null;
		}

		if(_currentFeatureAnimations != null){

			_currentFeatureAnimations.clear();
			_currentFeatureAnimations = null;
		}

		if(_coinAnimation!=null){
			_coinAnimation = null;
		}

	}

	@Override
	public boolean instructionsVisible() {
		return false;
	}

	/**
	 * Wakes the face with 0.8 brightness and the normal look only when the program is sleeping.
	 */
	@Override
	public void silentWake() {

		if(JavaScriptController.program().isSleeping() )
		{
			setBrightness(0.8f);
			wakeUp();
			this.animate("face.normal");
		}
	}

	/**
	 * Removes the current hint first; with true it adds a new one at the centre and plays the 17
	 * swipe frames once, about 0.71 seconds, leaving the last frame showing until the next call.
	 */
	public void turnSwipeAnimation(boolean onOff){

		if( _swipeHolder != null)
		{
			_swipeHolder.setVisible(false);
			_swipeHolder.stopAllActions();

			this.removeChild(_swipeHolder, true);
			_swipeHolder = null;
		}

		if( onOff )
		{
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("SwipeAnimation0001.png");
			_swipeHolder = CCSprite.sprite(frame);
			_swipeHolder.setAnchorPoint(0.5f, 0.5f);
			_swipeHolder.setPosition(Macros.m_szLogical.width/2.0f, Macros.m_szLogical.height/2.0f);
			this.addChild(_swipeHolder,10000);

			_swipeHolder.runAction(
					CCSequence.actions(
							CCAnimate.action(_swipeAnimation, false)
							) 
					);		
		}
	}

	/**
	 * Frames SwipeAnimation0001 to SwipeAnimation0017 at 1/24 second each.
	 */
	public void setupSwipeAnimation(){
		_swipeAnimation = CCAnimation.animation("animFrames",1/24.0f);

		for( int i = 1; i<18; ++i ){

			CCSpriteFrame f = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("SwipeAnimation%04d.png",i));
			_swipeAnimation.addFrame(f);
		}
	} 

	/**
	 * Collects wheel frames 0 to 12, skipping missing ones, and appends the play frame so the fill
	 * ends on the play button; 14 frames at 1/15 second last about 0.93 seconds.
	 */
	public void setupControlUIAnimation(){

		ArrayList<CCSpriteFrame> animFrames = new ArrayList<CCSpriteFrame>();

		for( int i = 0; i<=12; ++i )
		{
			CCSpriteFrame f = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(String.format("controlUI_wheel_%d.png",i));
			if(f == null){
				continue;
			}

			animFrames.add(f);
		}

		CCSpriteFrame f = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_play.png");
		animFrames.add(f);

		_controlUIAnimation = CCAnimation.animation("animFrames",0.06666667f,animFrames);
	}  

	/**
	 * Resets the wheel flags, restores 0.8 brightness unless sleeping, and removes any wheel. With
	 * true it starts the countdown: the blank circle waits 4.5 seconds, appears at opacity 50,
	 * fades in over 0.3 and then fills, so the buttons appear about 5.7 seconds after the touch.
	 * The holder's X scale is the body's X scale over its Y scale; on failure it calls itself with
	 * false to clear the partial wheel.
	 */
	public void showControlUIAnimation(boolean flag){

		this._controlUIEstablished = false;
		_controlUIDragDisable = false;
		_controlUIDetectTouch = false;

		if( !JavaScriptController.program().isSleeping() ){
			this.setBrightness(0.8f);
		}

		if( _controlUIAnimationHolder != null )
		{
			_controlUIAnimationHolder.setVisible(false);
			_controlUIAnimationHolder.stopAllActions();

			this.removeChild(_controlUIAnimationHolder, true);
			_controlUIAnimationHolder = null;
		}

		if(flag){

			try
			{
				_controlUIAnimationHolder = new CCSprite();

				float relativeScale = _zalvivo.getScaleX()/_zalvivo.getScaleY();

				_controlUIAnimationHolder.setScaleX(relativeScale);
				_controlUIAnimationHolder.setAnchorPoint(0.5f,0.5f);
				_controlUIAnimationHolder.setPosition(CGPoint.ccp((Macros.m_szLogical.width/2.0f) , Macros.m_szLogical.height/2.0f));
				this.addChild(_controlUIAnimationHolder, 10000);

				CCSprite s = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_wheel_0.png"));
				_controlUIAnimationHolder.addChild(s);
				s.setTag(kControlAnimBlankTag);
				s.setOpacity(0); 

				CCFiniteTimeAction fadeIn = CCFadeTo.action(0.3f, 255);
				CCCallFunc f = CCCallFunc.action(this, "controlUICircleFillAction");
				CCCallFunc fv = CCCallFunc.action(this, "setUICircleVisible");
				CCSequence a = CCSequence.actions(CCDelayTime.action(4.5f), fv , fadeIn, f);

				s.runAction(a);
			}
			catch (Exception e) {

				e.printStackTrace();

				showControlUIAnimation(false);
			}
		}	
	} 

	/**
	 * Called by name after the 4.5 second delay.
	 */
	public void setUICircleVisible(){
		((CCSprite)_controlUIAnimationHolder.getChildByTag(kControlAnimBlankTag)).setOpacity(50);
	}

	/**
	 * From here dragging no longer restarts the wheel. The fill runs on the holder sprite itself,
	 * and controlUIMoveAction follows by name.
	 */
	public void controlUICircleFillAction(){
		this._controlUIDragDisable = true;

		_controlUIAnimationHolder.removeChildByTag( kControlAnimBlankTag, true);	
		CCAnimate circleFill = CCAnimate.action( this._controlUIAnimation, false );
		_controlUIAnimationHolder.runAction(CCSequence.actions(circleFill,CCCallFunc.action(this, "controlUIMoveAction") ));
	}

	/**
	 * Pauses the program and rebuilds the holder at the same spot as a menu: play in the centre,
	 * sleep above, rewind left and forward right. Items start at radius 140, 70 or 45 by
	 * resolution and slide a further 40, 20 or 10 outward over 0.1 seconds, so 70 becomes 90 on
	 * standard art.
	 */
	public void controlUIMoveAction(){
		_program.pause();
		_controlUIEstablished = true;

		CGPoint touchDownPosition = _controlUIAnimationHolder.getPositionRef(); 

		_controlUIAnimationHolder.stopAllActions();
		this.removeChild(_controlUIAnimationHolder, true);
		_controlUIAnimationHolder = new CCSprite();
		_controlUIAnimationHolder.setScaleX(_zalvivo.getScaleX()/_zalvivo.getScaleY());
		
		_controlUIAnimationHolder.setAnchorPoint(0.5f,0.5f);
		_controlUIAnimationHolder.setPosition(touchDownPosition);
		this.addChild(_controlUIAnimationHolder, 10000);

		// Pressed buttons are tinted grey at 150 per channel.
		ccColor3B color = ccColor3B.ccc3(150, 150, 150) ;

		CCSprite normal = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_play.png"));
		CCSprite selected = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_play.png"));
		selected.setColor(color);	

		CCMenuItem playMenuItem = CCMenuItemImage.item(normal, selected, this, "controlUIHandleTouchEventPlay");	

		normal = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_sleep.png"));
		selected = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_sleep.png"));
		selected.setColor(color);	

		CCMenuItem sleepMenuItem = CCMenuItemImage.item(normal,selected, this, "controlUIHandleTouchEventSleep");			

		normal = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_back.png"));
		selected = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_back.png"));
		selected.setColor(color);	

		CCMenuItem revMenuItem = CCMenuItemImage.item(normal, selected, this, "controlUIHandleTouchEventRewind");	

		normal = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_forward.png"));
		selected = CCSprite.sprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_forward.png"));
		selected.setColor(color);	
		CCMenuItem forwardMenuItem = CCMenuItemImage.item( normal, selected, this, "controlUIHandleTouchEventForward");	

		CCMenu menu = CCMenu.menu(playMenuItem,sleepMenuItem,revMenuItem,forwardMenuItem);
		menu.setPosition(0, 0);
		_controlUIAnimationHolder.addChild(menu);

		//distance of the buttons from the center
		int r = 0;
		if( Macros.isHD ){
			r = 140;
		}
		else
			if(Macros.isLD){
				r = 45;
			}else{
				r = 70;
			}

		sleepMenuItem.setPosition(0, r);
		revMenuItem.setPosition(-r, 0);
		forwardMenuItem.setPosition(r, 0);

		float t = .1f;
		int sc = 0;
		if( Macros.isHD ){
			sc = 40;
		}else

			if(Macros.isLD){
				sc = 10;
			}else{
				sc = 20;
			}

		CCFiniteTimeAction s = CCMoveTo.action(t, CGPoint.ccp(sleepMenuItem.getPositionRef().x,sleepMenuItem.getPositionRef().y+sc));
		sleepMenuItem.runAction(s);

		s = CCMoveTo.action(t, CGPoint.ccp(revMenuItem.getPositionRef().x+-sc,revMenuItem.getPositionRef().y));
		revMenuItem.runAction(s);

		s = CCMoveTo.action(t,CGPoint.ccp(forwardMenuItem.getPositionRef().x+sc,forwardMenuItem.getPositionRef().y));
		forwardMenuItem.runAction( CCSequence.actions(s));

		this.setBrightness(0.3f, true);
	}

	/**
	 * Menu selectors invoked by name through the menu items; each maps to one handleTouchEvent
	 * tag.
	 */
	public void controlUIHandleTouchEventPlay(Object sender){
		this.handleTouchEvent(kControlAnimPlayTag);
	}

	public void controlUIHandleTouchEventSleep(Object sender){
		this.handleTouchEvent(kControlAnimSleepTag);
	}

	public void controlUIHandleTouchEventRewind(Object sender){
		this.handleTouchEvent(kControlAnimRevTag);
	}

	public void controlUIHandleTouchEventForward(Object sender){
		this.handleTouchEvent(kControlAnimFwdTag);
	}

	/**
	 * Pre-creates the play icon at z 10000 when its frame is loaded, so animationForControl can
	 * reuse it.
	 */
	private void loadControlAnimationSprites(){
		CCSpriteFrame f = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("controlUI_play.png");
		if(f !=null )
		{
			_playControlImage = CCSprite.sprite(f);
			this.addChild(_playControlImage,10000);		    
		}
	}

	/**
	 * Passes true to the superclass whatever the argument, and prints any exception.
	 */
	@Override
	public void setIsTouchEnabled(boolean enabled){
		try {
			super.setIsTouchEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Rebuilds the customization sprites, which may happen later on the GL thread, and retints
     * every fur-coloured part from the current colour, including the static fur while zoomed in.
     */
    public void reloadZalvivoAppearance(){
        
    	this.updateCustomizationSprites();
    	
        //update the color on the fur/layers
    	_fur.setColor(ZalvivoStatsManager.getZalvivoColor());
    	_face_fg_fur.setColor(_fur.getColor());
    	_tummyShadow.setColor(_fur.getColor());
    	_leftEarHigh.setColor(_fur.getColor());
    	_leftEarMid.setColor(_fur.getColor());
    	_leftEarLow.setColor(_fur.getColor());
    	_rightEarHigh.setColor(_fur.getColor());
    	_rightEarMid.setColor(_fur.getColor());
    	_rightEarLow.setColor(_fur.getColor());
    	
    	if(_staticFur != null){
    		_staticFur.setColor(_fur.getColor());
    	}

    }

	/**
	 * Slides a new background and foreground in over one second: forward brings the new pair in
	 * from the right and pushes the old pair left, backward does the reverse. Requests for the
	 * current name or for a background without a homeBG frame are ignored, and the previous
	 * outgoing pair is removed first so at most one old pair remains.
	 */
	public void slideNewBackground(String backgroundName, boolean forward){
		int direction = forward ? -1 : 1;

		try {

			if( _background.equals(backgroundName) || CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( "homeBG_" + backgroundName + ".png" ) == null )
			{
				return;
			}

			_background = backgroundName;
			if(_worldFGTransition != null)
			{
				_worldFGTransition.removeFromParentAndCleanup(true);
			}

			if(_worldBGTransition != null)
			{
				_worldBGTransition.removeFromParentAndCleanup(true);			
			}

			_worldFGTransition = _worldFG;
			_worldBGTransition = _worldBG;

			_worldFG = null;
			_worldBG = null;

			CCSpriteFrame spFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("homeBG_" + _background + ".png" );

			if(spFrame != null){

				_worldBG = CCSprite.sprite(spFrame);

				spFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("homeFG_" + _background + ".png" );

				if(spFrame != null){

					_worldFG = CCSprite.sprite(spFrame);
				}
			}
			else
			{
				_background = "grass";
				spFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("homeBG_" + _background + ".png" );

				if(spFrame != null){

					_worldBG = CCSprite.sprite(spFrame);
				}

				spFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("homeFG_" + _background + ".png" );

				if(spFrame != null){

					_worldFG = CCSprite.sprite(spFrame);
				}
			}

			if(_worldBG != null){

				_worldBGHolder.addChild( _worldBG );
				// The new background starts one width to the side at the old one's height, so both
				// move by one width together and stay edge to edge.
				_worldBG.setPosition( CGPoint.ccp( direction*-1*_worldBG.getContentSize().width, _worldBGTransition.getPosition().y ));

				if(_worldFG != null){

					_worldFGHolder.addChild(_worldFG);
					_worldFG.setPosition( _worldBG.getPosition() );

					_worldFG.runAction( CCMoveBy.action(1, CGPoint.ccp( direction * _worldBG.getContentSize().width, 0 )));
				}

				_worldBG.runAction( CCMoveBy.action(1, CGPoint.ccp( direction * _worldBG.getContentSize().width, 0 )));
				_worldBGTransition.runAction( CCMoveBy.action(1, CGPoint.ccp( direction * _worldBG.getContentSize().width, 0 )));

				if(_worldFGTransition != null){
					_worldFGTransition.runAction( CCMoveBy.action(1, CGPoint.ccp( direction * _worldBG.getContentSize().width, 0 )));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same effect as the IgnoreTap and ResumeHandleTap messages.
	 */
	public void ignoreTap(boolean ignoreTap){

		_ignoreTap = ignoreTap;
	}

	/**
	 * Pauses or resumes only while an activity runs.
	 */
	public void pauseActivity(){

		if( _program != null && JavaScriptController.program().isRunning())
		{
			_program.pause();
		}
	}

	public void resumeActivity(){

		if( _program != null && JavaScriptController.program().isRunning() ){

			_program.resume();
		}
	}
	
	/**
	 * Adds four curtain sprites to the background holder at z 200 and drops them in: the backdrop
	 * falls from two heights up over 0.3 seconds, then the side curtains close from one width
	 * outside and the top drops one height, each over a further 0.3 seconds. The right curtain is
	 * the left art flipped.
	 */
	public void animateCurtainsIn()
	{
		
		 CCSpriteFrame curtainBGFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("curtainBackground.png");
		 CCSprite curtainBGSprite = CCSprite.sprite(curtainBGFrame);
		 curtainBGSprite.setTag(kCurtainSpriteBackgroundTag);
		 
		 CCSpriteFrame curtainLeftFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("curtainLeft.png");
		 CCSprite curtainLeftSprite = CCSprite.sprite(curtainLeftFrame);
		 curtainLeftSprite.setTag(kCurtainSpriteLeftTag);
		 
		 CCSpriteFrame curtainRightFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("curtainLeft.png");
		 CCSprite curtainRightSprite = CCSprite.sprite(curtainRightFrame);
		 curtainRightSprite.setFlipX(true);
		 curtainRightSprite.setTag(kCurtainSpriteRightTag);
		 
		 CCSpriteFrame curtainTopFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("curtainTop.png");
		 CCSprite curtainTopSprite = CCSprite.sprite(curtainTopFrame);
		 curtainTopSprite.setTag(kCurtainSpriteTopTag);

		 // HD divides the holder scale by 4, so 4.25 becomes about 1.06; other resolutions use the
		 // holder scale itself.
		 float spriteFactor = 1;
		 if(Macros.isHD){
			 spriteFactor = 4;
		 }
		 
		 float baseScale = _worldBGHolder.getScale();
		 float scaleX= baseScale/spriteFactor;
		 
		 curtainBGSprite.setScale(scaleX);
		 curtainLeftSprite.setScale(scaleX);
		 curtainTopSprite.setScale(scaleX);
		 curtainRightSprite.setScale(scaleX);
		 
		 Log.e("Zalvivo", "scale x="+scaleX);
		 
		 curtainBGSprite.setPosition(CGPoint.ccpAdd(curtainBGSprite.getPositionRef(), CGPoint.ccp(0, curtainBGSprite.getContentSizeRef().height*2)));
		 curtainLeftSprite.setPosition(CGPoint.ccpAdd(curtainLeftSprite.getPositionRef(), CGPoint.ccp(-curtainLeftSprite.getContentSize().width, 0)));
		 curtainRightSprite.setPosition(CGPoint.ccpAdd(curtainRightSprite.getPositionRef(), CGPoint.ccp(curtainLeftSprite.getContentSize().width,0)));
		 curtainTopSprite.setPosition(CGPoint.ccpAdd(curtainTopSprite.getPositionRef(), CGPoint.ccp(0, curtainTopSprite.getContentSize().height)));
		 
		 // Added to the background holder, which precedes the body in the world holder, so the
		 // curtains draw behind the character and under the world foreground.
		 _worldBGHolder.addChild(curtainBGSprite , 200);
		 _worldBGHolder.addChild(curtainLeftSprite,200);
		 _worldBGHolder.addChild(curtainTopSprite,200);
		 _worldBGHolder.addChild(curtainRightSprite,200);
		
		 float movementTime = 0.3f;		 
		 curtainBGSprite.runAction(CCMoveBy.action(movementTime, CGPoint.ccp(0, -curtainBGSprite.getContentSizeRef().height*2)));
		 
		 curtainLeftSprite.runAction(CCSequence.actions(CCDelayTime.action(movementTime), 
				 CCMoveBy.action(movementTime, CGPoint.ccp(curtainLeftSprite.getContentSizeRef().width, 0))));
		 
		 curtainRightSprite.runAction(CCSequence.actions(CCDelayTime.action(movementTime), 
				 CCMoveBy.action(movementTime, CGPoint.ccp(-curtainLeftSprite.getContentSizeRef().width, 0))));
		
		 curtainTopSprite.runAction(CCSequence.actions(CCDelayTime.action(movementTime), 
				 CCMoveBy.action(movementTime, CGPoint.ccp(0, -curtainTopSprite.getContentSizeRef().height))));
		 
}
	
	/**
	 * Reverses the curtains: top and sides leave first over 0.3 seconds, then the backdrop rises
	 * two heights and removeCurtainSprites runs by name. Missing curtains are skipped, and without
	 * the backdrop nothing is removed.
	 */
	public void animateCurtainsOut(){
		
		float movementTime = 0.3f;

		CCSprite curtainBGSprite = (CCSprite)_worldBGHolder.getChildByTag(kCurtainSpriteBackgroundTag);
		if(curtainBGSprite != null)
		{
			CCCallFunc call = CCCallFunc.action(this,"removeCurtainSprites");
			curtainBGSprite.runAction(CCSequence.actions(CCDelayTime.action(movementTime), CCMoveBy.action(movementTime, CGPoint.ccp(0, curtainBGSprite.getContentSizeRef().height*2)),call));
	
		}
		
		 CCSprite curtainTopSprite = (CCSprite)_worldBGHolder.getChildByTag(kCurtainSpriteTopTag);
		 if(curtainTopSprite != null){
			 curtainTopSprite.runAction(CCSequence.actions(CCMoveBy.action(movementTime, CGPoint.ccp(0, curtainTopSprite.getContentSizeRef().height))));
		 }
		
		 CCSprite curtainLeftSprite = (CCSprite)_worldBGHolder.getChildByTag(kCurtainSpriteLeftTag);
		 if(curtainLeftSprite != null){
			 curtainLeftSprite.runAction(CCSequence.actions(CCMoveBy.action(movementTime, CGPoint.ccp(-curtainLeftSprite.getContentSizeRef().width, 0))));		 
		 }
		 
		 CCSprite curtainRightSprite = (CCSprite)_worldBGHolder.getChildByTag(kCurtainSpriteRightTag);
		 if(curtainRightSprite != null){
			 curtainRightSprite.runAction(CCSequence.actions(CCMoveBy.action(movementTime, CGPoint.ccp(curtainLeftSprite.getContentSizeRef().width, 0))));		 
		 }
	}
	
	/**
	 * Removes all four curtains by tag; a tag with no matching child is left alone.
	 */
	public void removeCurtainSprites(){
		
		_worldBGHolder.removeChildByTag(kCurtainSpriteBackgroundTag, true);
		_worldBGHolder.removeChildByTag(kCurtainSpriteTopTag, true);
		_worldBGHolder.removeChildByTag(kCurtainSpriteLeftTag, true);
		_worldBGHolder.removeChildByTag(kCurtainSpriteRightTag, true);
	}
}
