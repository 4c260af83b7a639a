/*
 * Shows the active profile's visible packs in a horizontal gallery, grouped by the category read
 * from each pack's tags, with two packs per gallery item. prepareDataSource fills the position and
 * category tables that the anonymous adapter, the indicator index lookup and the padding check
 * read. When an item reaches the center, the category heading slides to the new category and the
 * page indicator follows. An "UpdateChildPacksView" notification schedules a delayed
 * "UpdateViewIfPossible" broadcast, which rebuilds the tables and refreshes the adapter. Taps
 * either hand a pack to the delegate to play or slide up the connect prompt, and every close path
 * goes through the delegate.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draletix.ContentPackDownloadManager;
import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_packs_fragment)
public class V4PacksFragment extends BaseFragment implements SmartToyObservationCenter.SmartToyObserver, EcoGalleryAdapterView.OnItemClickListener, EcoGallery.OnEmptySpaceClickListener, EcoGalleryAdapterView.OnItemReachedCenterListener, EcoGallery.OnScrollListener{
	/**
	 * Callbacks to the host screen; each one receives this fragment so the host knows which screen
	 * made the call.
	 */
	public interface V4PacksFragmentDelegate
	{
		public void connectWithPlush(Fragment caller);
		public void closePackScreen(BaseFragment packFragment);
		public void playPack(Pack pack, BaseFragment packFragment);
	}

	//Member variables
	@ViewById RelativeLayout rootView;
    @ViewById TextView categoryLabel;
    @ViewById TextView categoryLabelDummy;
    @ViewById TextView detailLabel;
    @ViewById TextView detailLabelDummy;
    @ViewById V4CirclePageIndicator indicator;
    @ViewById EcoGallery packsList;
    @ViewById LinearLayout connectPlushLayout;
    @ViewById Button connectWithPlush;
    @ViewById ImageView connectImage;
    @ViewById ImageButton closeButton;

	/**
	 * Sub-heading text keyed by the uppercase category name; a category without an entry yields
	 * null when looked up.
	 */
	private HashMap<String, String> _categoryeSubHeading = new HashMap<String, String>(4);
    private ArrayList<ArrayList<Pack>> _dataSource = new ArrayList<ArrayList<Pack>>();
    /**
     * Category name mapped to that category's packs, in the order packsForProfile returned them;
     * because it is a HashMap, the category order in the gallery follows its key iteration order,
     * not insertion order.
     */
    private HashMap<String, ArrayList<Pack>> _categoriesDict = new HashMap<String, ArrayList<Pack>>();
    private V4PacksFragmentDelegate delegate;
    /**
     * True while a delayed refresh is pending, so repeated update requests are ignored until
     * updateViewCalledFromNotification clears it.
     */
    private boolean _alreadyCalled;

    /**
     * Posts the delayed refresh; onDestroy removes its pending callbacks.
     */
    private Handler _handler = new Handler();

    @Override
    @AfterViews
    public void viewsPopulated(){
    	final Typeface antiqueTypeFace = ZalvivoActivity.getInstance().antiqueOliveCompact;
    	final Typeface helveticaNeueLTStdTypeFace = ZalvivoActivity.getInstance().helveticaNeueLTStd;

		this.categoryLabel.setTypeface(antiqueTypeFace);
        this.detailLabelDummy.setTypeface(helveticaNeueLTStdTypeFace);
        this.categoryLabelDummy.setTypeface(antiqueTypeFace);
        this.detailLabel.setTypeface(helveticaNeueLTStdTypeFace);
        this.connectWithPlush.setTypeface(helveticaNeueLTStdTypeFace);

        // The button label depends on whether a plush is available.
        if(SmartToy.isPlushAvailable())
			this.connectWithPlush.setText(ZalvivoUtil.getLocalizedString(R.string.connect_with_toy));
		else
			this.connectWithPlush.setText(ZalvivoUtil.getLocalizedString(R.string.zalvivo_coming_soon));

        this._categoryeSubHeading.put("LESSON", "I love to learn new things!");
        this._categoryeSubHeading.put("GAMES", "Are you ready for a challenge?");
        this._categoryeSubHeading.put("HELPER", "We can do this together.");
        this._categoryeSubHeading.put("ADVENTURES", "Play pretend is a lot of fun.");

        // Built before the adapter is attached, so getCount already sees the filled
        // positionsSource; it also writes the first category into the heading labels, so the views
        // must already be injected.
        prepareDataSource();

        indicator.setViewPager(this);
        indicator.setCurrentItem(0);

        this.packsList.setOnItemClickListener(this);
        this.packsList.setOnItemReachedCenterListener(this);
        this.packsList.setOnEmptySpaceClickListener(this);
        this.packsList.setOnScrollListener(this);
        
        packsList.setAdapter(mAdapter);

        // Registered last, once views and data exist; onDestroy undoes this.
        registerForNotification();
    }
    
    /**
     * Any gallery scroll hides the connect prompt.
     */
    @Override
    public void viewDidScroll()
    {
    	hideConnectPlushLayout();
    }
    
    @Click
    public void connectWithPlush(View v)
    {
    	if(delegate != null)
    	{
    		delegate.connectWithPlush(this);
    	}
    }
    
    @Click
    public void closeButton(View v)
    {
    	// Uses the same close path as a backdrop tap.
    	rootView();
    }
    
    /**
     * The number of distinct categories found by the last prepareDataSource call.
     */
    public int getCategoriesCount()
    {
    	return this._categoriesDict.size();
    }

    public BaseAdapter getAdapter()
    {
    	return mAdapter;
    }
    
	/**
	 * One gallery item per entry in positionsSource, that is, per pair of packs.
	 */
	private BaseAdapter mAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return positionsSource.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed here; getView reads positionsSource directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			V4PlayPackItem packItem;
			if (convertView == null)
			{
				packItem = V4PlayPackItem_.build(ZalvivoActivity.getInstance());
			}
			else
			{
				// A recycled item first gets registerForNotifications(false, ...) for the packs it
				// showed before, and only then is it bound to new packs.
				packItem = (V4PlayPackItem)convertView;
				packItem.getFirstItem().registerForNotifications(false, packItem.getFirstItem().getPack());
				packItem.getSecondItem().registerForNotifications(false, packItem.getSecondItem().getPack());
				
			}
			packItem.setVisibility(true);

			boolean shouldAddPadding = false;
			// Keys are the position written as a decimal string; each list holds two entries, and
			// the second is null when a category has an odd pack count.
			ArrayList<Pack> packs = positionsSource.get(""+position);
			Pack firstPack = packs.get(0);
			Pack secondPack = packs.get(1);
			String categoryName = getCategoryNameForPack(firstPack);
			// Index 0 is skipped, so only the start of the second and later categories gets
			// padding; with starts [0, 3, 5], positions 3 and 5 are padded but 0 is not.
			for(int i = 1;i < categoryStartPositions.length;i++)
			{
				if(categoryStartPositions[i] == position)
				{
					shouldAddPadding = true;
				}
			}
			packItem.setDataSource(categoryName, firstPack, secondPack, shouldAddPadding);
			
			return packItem;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}
	};

	/**
	 * Gallery position as a string, mapped to a [first pack, second pack or null] pair; rebuilt by
	 * prepareDataSource.
	 */
	HashMap<String, ArrayList<Pack>> positionsSource = new HashMap<String, ArrayList<Pack>>();
	/**
	 * categoryStartPositions[k] is the first gallery position of the k-th category in build order,
	 * and categoryNames[k] is that category's name.
	 */
	private int[] categoryStartPositions = null;
	private String[] categoryNames = null;

    /**
     * After 3 seconds it broadcasts "UpdateViewIfPossible" to every observer of that key, this
     * fragment included. For example, three "UpdateChildPacksView" notifications within that
     * window lead to a single rebuild.
     */
    public void updateView(Object data)
    {    	
    	// Coalesce repeated update requests into a single delayed refresh
        if (_alreadyCalled == false)
        {
        	_alreadyCalled = true;
        	_handler.postDelayed(new Runnable() {
				
	            @Override
	            public void run() { 
	            	SmartToyObservationCenter.getInstance().notifyObservers("UpdateViewIfPossible", null);
	            }
	        }, 3000);
        }
    }

    public void updateViewCalledFromNotification(Object data)
    {
    	// The rebuild, the adapter refresh and the flag reset happen together; clearing the flag
    	// reopens the window for the next delayed refresh.
    	synchronized (this) {
    		prepareDataSource();
    		mAdapter.notifyDataSetChanged();
			_alreadyCalled = false;		
		}
    }

    //Misc functions
    public void setDelegate(V4PacksFragmentDelegate dele) 
    {
    	delegate = dele;
    }

    /**
     * Takes the text after the last "category:" marker up to the next comma and uppercases it:
     * "status:visible,category:games,x" splits into "status:visible," and "games,x", which gives
     * "games" and then "GAMES". It returns null when there is no marker or the name is empty.
     */
    public String getCategoryNameForPack(Pack pack)
    {
		String tags = pack.getTags();

		if (tags.indexOf("category:") != -1)
		{
			String[] attr = tags.split("category:");
			String[] attr2 = attr[attr.length - 1].split(",");

			String category = attr2[0].toUpperCase();
			if (category != null && category.length() > 0)
			{
				return category;
			}
		}

    	return null;
    }

    private boolean isCategoryNameAnimating = false;

    /**
     * Rebuilds the category map, the position map and the category start and name arrays from
     * scratch on every call.
     */
    private void prepareDataSource()
    {
		_dataSource.clear();
		_categoriesDict.clear();
		positionsSource.clear();

    	ArrayList<Pack> allPacksArray = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
    	for(Pack currentPack : allPacksArray)
    	{
    		// Packs that are hidden or have no category never reach the gallery.
    		if (isPackVisible(currentPack))
    		{
    			String categoryName = getCategoryNameForPack(currentPack);
    			if (categoryName != null && categoryName.length() > 0)
    			{
    				ArrayList<Pack> array = _categoriesDict.get(categoryName);
    				if (array == null)
    				{
    					array = new ArrayList<Pack>();
    				}
    				array.add(currentPack);
    				// The put is needed only the first time a category appears; after that it
    				// stores the same list again.
    				_categoriesDict.put(categoryName, array);
    			}
    		}
    	}

		int position = 0;
        int catIndex = 0;
        // Every category in the map holds at least one pack, so every slot is filled by the loop
        // below.
        categoryStartPositions = new int[_categoriesDict.size()];
        categoryNames = new String[_categoriesDict.size()];
        
    	for(String key : _categoriesDict.keySet())
    	{
    		ArrayList<Pack> cat = _categoriesDict.get(key);
    		// Packs are paired: 5 packs give ceil(2.5) = 3 items, [p0,p1], [p2,p3] and [p4,null].
    		int size = (int)Math.ceil(cat.size() / 2.0);
    		for(int i = 0;i < size;i++)
    		{
        		Pack p1 = cat.get(i * 2);
        		Pack p2 = null;
        		if(((i * 2) + 1) < cat.size())
        		{
        			p2 = cat.get((i * 2) + 1);
        		}

        		ArrayList<Pack> tempArray = new ArrayList<Pack>(2);
        		tempArray.add(p1);
        		tempArray.add(p2);

                positionsSource.put(""+position, tempArray);

        		// The first item built sets the initial heading text and resets the indicator to
        		// page 0.
        		if(position == 0){
        			String category = getCategoryNameForPack(p1);
                    categoryLabel.setText(category);
                    categoryLabelDummy.setText(category);
                    indicator.setCurrentItem(0);
        		}

        		// Records where each category starts: if GAMES has 3 packs and LESSON has 4,
        		// positions 0 and 1 are GAMES, 2 and 3 are LESSON, and the starts are [0, 2].
        		if(i == 0)
        		{
        			categoryStartPositions[catIndex] = position;
        			categoryNames[catIndex] = getCategoryNameForPack(p1);
        			catIndex++;
        		}
        		
        		position++;
    		}
    	}
    }

    /**
     * Substring checks on the whole tag string: the pack must carry neither coming-soon nor hidden
     * status, and must contain "helper", "lesson" or "status:visible" anywhere, so
     * "category:lesson" also qualifies.
     */
    private boolean isPackVisible(Pack pack)
    {
		String tags = pack.getTags();
        
		return (tags.indexOf("status:comingsoon") == -1 &&
                tags.indexOf("status:hidden") == -1 &&
                (tags.indexOf("helper") != -1 || tags.indexOf("lesson") != -1 || tags.indexOf("status:visible") != -1));
    }
    
    private boolean isPackNotDownloaded(Pack pack)
	{
    	boolean result = false;
    	String packID = pack.getPackID();
    	
    	boolean folderAlreadyCreated = SmartToyFileManager.fileExist(SmartToyFileManager.pathToPackFolder(packID));
		if(folderAlreadyCreated == false)
		{
			result = true;
		}
		
		ContentPackDownloadManager.PackDownloader pd = ContentPackDownloadManager.downloaderForPackID(packID);
		
		if(result == false && (pd == null || pd.isUpdating()))//has pack folder; check for a content pack entry
		{
			Object json = SmartToyFileManager.contentPacks().opt(packID);
			if(json != null)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}

    /**
     * Handles taps on the backdrop and is also called by the close button and by empty-space taps
     * in the gallery.
     */
    @Click
    public void rootView()
    {
    	if(delegate != null)
    	{
    		delegate.closePackScreen(this);
    	}
    }

    public void playThisPack(Pack pack)
    {
    	if(delegate != null)
    	{
    		delegate.playPack(pack, this);
    	}
    }

	/**
	 * The pack is not used; the only effect is showing the connect prompt.
	 */
	public void childClickedLockOnPack(Pack pack)
	{
		showConnectPlushLayout();
	}

	@Override
	protected void onAnimationEnded(boolean isInAnimation)
	{
		// Only the entering animation darkens the backdrop; other calls leave it unchanged.
		if(isInAnimation)
		{
			rootView.setBackgroundColor(getResources().getColor(R.color.bg_transparent_black));
		}
	}
	
    /**
     * registerForNotification
     */
    private void registerForNotification()
    {
    	SmartToyObservationCenter.getInstance().addObserver("UpdateChildPacksView", this);
    	SmartToyObservationCenter.getInstance().addObserver("UpdateViewIfPossible", this);    	
    }

    /**
     * unregisterForNotification
     */
    private void unregisterForNotification()
    {
    	SmartToyObservationCenter.getInstance().removeObserver("UpdateChildPacksView", this);
    	SmartToyObservationCenter.getInstance().removeObserver("UpdateViewIfPossible", this);    	
    }
    
    @Override
    public void onDestroy()
    {
    	// Dropping the pending runnable first means no late "UpdateViewIfPossible" broadcast is
    	// sent after this fragment stops observing.
    	this._handler.removeCallbacksAndMessages(null);
    	unregisterForNotification();
    	super.onDestroy();
    }
    
	@Override
	public void handleNotification(String key, Object... data) 
	{
		// The first key schedules a delayed refresh and the second performs it.
		if (key.equals("UpdateChildPacksView"))
		{
			updateView(data);
		}
		else if(key.equals("UpdateViewIfPossible"))
		{
			updateViewCalledFromNotification(data);	
		}
	}

	@Override
	public void onItemClick(EcoGalleryAdapterView<?> parent, View view,
			int position, long id, int x, int y) 
	{
		V4PlayPackItem item = (V4PlayPackItem)view;
		// The item decides which of its two packs was hit from the touch point and the gallery's
		// vertical center; a miss gives null and nothing happens.
		Pack p = item.getSelectedPackForTouch(x, y, packsList.getVerticalCenterOfGallery());
		
		if(p != null)
		{
			if(SmartToy.isPackPurchased(p)) //pack is purchased so it is ready to play
			{	
				ContentPackDownloadManager.PackDownloader pd = ContentPackDownloadManager.downloaderForPackID(p.getPackID());
				// A purchased pack plays only when it is not downloading, its folder exists and
				// contentPacks has an entry for it; otherwise the tap does nothing.
				if((pd == null || !pd.isDownloading()) && SmartToyFileManager.fileExist(SmartToyFileManager.pathToPackFolder(p.getPackID())) && //not downloading currently, has pack folder and a content pack entry
						SmartToyFileManager.contentPacks().opt(p.getPackID()) != null)
				{
					playThisPack(p);
				}
			}
			else//pack is not owned, show the connect prompt
			{	
				childClickedLockOnPack(p);
			}
		}
	}

	@Override
	public void emptySpaceClicked() 
	{
		rootView();
	}
	
	@Override
	public void onItemReachedCenter(EcoGalleryAdapterView<?> parent, View view,
			int position, boolean toLeft) 
	{
		V4PlayPackItem packView = (V4PlayPackItem)view;
		final String categoryName = packView.getCategoryName();
		// The dummy label holds the category most recently animated to, or the one set by
		// prepareDataSource, so re-centering inside the same category does nothing.
		if(categoryName.equals(this.categoryLabelDummy.getText().toString())) return;
		
		this.categoryLabel.clearAnimation();
		this.categoryLabelDummy.setVisibility(View.INVISIBLE);
		this.categoryLabelDummy.clearAnimation();
		
		TranslateAnimation moveAnimationDummy = null;
		TranslateAnimation moveAnimation = null;
		
		// Moving left, the dummy labels are placed just past the right edge and slide left by
		// rootView's right edge, while the visible labels slide off to the left by their own
		// width; the else branch mirrors this.
		if(toLeft)
		{
			this.categoryLabelDummy.layout(this.rootView.getRight(), this.categoryLabelDummy.getTop(), this.rootView.getRight() + this.categoryLabelDummy.getMeasuredWidth(), this.categoryLabelDummy.getBottom());
			this.detailLabelDummy.layout(this.rootView.getRight(), this.detailLabelDummy.getTop(), this.rootView.getRight() + this.detailLabelDummy.getMeasuredWidth(), this.detailLabelDummy.getBottom());
			
			moveAnimationDummy = new TranslateAnimation(0, -this.rootView.getRight(), 0, 0);
			moveAnimation = new TranslateAnimation(0, -this.categoryLabel.getMeasuredWidth(), 0, 0);
		}
		else
		{
			this.categoryLabelDummy.layout(-this.rootView.getRight(), this.categoryLabelDummy.getTop(), this.rootView.getLeft(), this.categoryLabelDummy.getBottom());
			this.detailLabelDummy.layout(-this.rootView.getRight(), this.detailLabelDummy.getTop(), this.rootView.getLeft(), this.detailLabelDummy.getBottom());
			
			moveAnimationDummy = new TranslateAnimation(0, this.rootView.getRight(), 0, 0);
			moveAnimation = new TranslateAnimation(0, this.categoryLabel.getMeasuredWidth(), 0, 0);
		}
		
		this.categoryLabelDummy.setText(categoryName);
		this.categoryLabelDummy.setVisibility(View.VISIBLE);
		
		// A category without a sub-heading entry sets null text here.
		this.detailLabelDummy.setText(this._categoryeSubHeading.get(categoryName));
		this.detailLabelDummy.setVisibility(View.VISIBLE);
		
		moveAnimationDummy.setDuration(500);
		moveAnimationDummy.setFillEnabled(true);
		moveAnimationDummy.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				categoryLabelDummy.setVisibility(View.INVISIBLE);
				detailLabelDummy.setVisibility(View.INVISIBLE);
			}
		});
		
		moveAnimation.setDuration(500);
		moveAnimation.setFillEnabled(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The real labels take the new text only at the end, so they carry the old
				// category while they slide out.
				categoryLabel.setText(categoryName);
				detailLabel.setText(_categoryeSubHeading.get(categoryName));
				categoryLabel.clearAnimation();
				detailLabelDummy.clearAnimation();
				
				int newPageIndex = -1;

				// Matched case-insensitively; the index in categoryNames is the indicator page,
				// since categories are stored in gallery order.
				for(int i = 0;i < categoryNames.length;i++)
				{
					if(categoryNames[i].equalsIgnoreCase(categoryName))
					{
						newPageIndex = i;
						break;
					}
				}
				
				if(newPageIndex != -1)
				{
					indicator.setCurrentItem(newPageIndex);
				}
				
				isCategoryNameAnimating = false;
				
			}
		});
		
		isCategoryNameAnimating = true;
		
		// Each animation object drives two views: one for the category label and one for its
		// detail label.
		this.categoryLabel.startAnimation(moveAnimation);
		this.categoryLabelDummy.startAnimation(moveAnimationDummy);
		
		this.detailLabelDummy.startAnimation(moveAnimationDummy);
		this.detailLabel.startAnimation(moveAnimation);
	}
	
	public void showConnectPlushLayout()
	{
		// Runs only when the prompt is not already visible, so repeated lock taps do not restart
		// the slide.
		if(connectPlushLayout.getVisibility() != View.VISIBLE)
		{
			final int oTop = connectImage.getTop();
			final int oBottom = connectImage.getBottom();
			
			// The prompt is first laid out just below rootView's bottom, then translated up by its
			// own height.
			connectPlushLayout.layout(connectPlushLayout.getLeft(), rootView.getBottom(), connectPlushLayout.getRight(), rootView.getBottom() + connectPlushLayout.getHeight()); 
			connectPlushLayout.setVisibility(View.VISIBLE);
			
			//slide this in from below the layout
			TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, -connectPlushLayout.getHeight());
			moveAnimation.setDuration(400);
			moveAnimation.setFillEnabled(true);
			moveAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) 
				{
	
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
	
				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					// After the slide, the prompt's top and bottom are set to connectImage's top
					// and bottom, captured before the move.
					connectPlushLayout.layout(connectPlushLayout.getLeft(), oTop, connectPlushLayout.getRight(), oBottom);
					connectPlushLayout.clearAnimation();
				}
			});
			connectPlushLayout.startAnimation(moveAnimation);
		}
	}

	public void hideConnectPlushLayout()
	{
		// Skips the slide when the prompt is already invisible, which is the common case on every
		// scroll.
		if(connectPlushLayout.getVisibility() != View.INVISIBLE)
		{
			//slide this out below the layout
			TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, connectPlushLayout.getHeight());
			moveAnimation.setDuration(400);
			moveAnimation.setFillEnabled(true);
			moveAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) 
				{
	
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
	
				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					connectPlushLayout.clearAnimation();
					connectPlushLayout.setVisibility(View.INVISIBLE);
				}
			});
			connectPlushLayout.startAnimation(moveAnimation);
		}
	}
}
