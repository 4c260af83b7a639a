/*
 * Fragment that lists the profiles returned by SmartToyProfiles.getProfiles in a ListView through
 * an inline BaseAdapter. Rows are built with V4ChooseProfileListItem_.build, and this fragment
 * becomes their delegate. A tapped row flows through profileTapped into the fragment delegate's
 * profileSelected. The connect button hands this fragment to the delegate's connectWithPlush.
 * viewsPopulated installs the adapter, sets the title and button text and fonts, and records the
 * active profile ID. It also hides the connect area when SmartToyAccounts reports an active
 * subscription. setDelegate must be called for taps or clicks to have any effect.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_choose_profiles)
public class V4ChooseProfiles extends BaseFragment implements V4ChooseProfileListItem.V4ChooseProfileListItemDelegate
{
	public interface V4ChooseProfilesDelegate
	{
		void profileSelected( Profile profile );
		void connectWithPlush( Fragment plushFragment );
	}

	// Private ivars.
	@ViewById TextView titleLabel;
	@ViewById LinearLayout connectToyLayout;
	@ViewById Button connectWithPlush;
	@ViewById ListView profilesList;
	private V4ChooseProfilesDelegate delegate;

	/**
	 * Holds the active profile ID read during viewsPopulated; it stays null when no profile is
	 * active at that point.
	 */
	private String _activeProfileIDOnLaunch;


	@Override
	@AfterViews
	public void viewsPopulated()
	{
		super.viewsPopulated();

		// The list starts asking mAdapter for its count and rows once it is attached.
		profilesList.setAdapter(mAdapter);

		// Setup the label fonts.
		Typeface antiqueOliveCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		titleLabel.setTypeface( antiqueOliveCompact );
		titleLabel.setText( ZalvivoUtil.getLocalizedString( R.string.whos_playing ) );

		// Setup the support plush button.
		if (SmartToy.isPlushAvailable())
		{
			connectWithPlush.setText( ZalvivoUtil.getLocalizedString( R.string.connect_with_plush ));
		}
		else
		{
			connectWithPlush.setText( ZalvivoUtil.getLocalizedString( R.string.zalvivo_coming_soon ));
		}
		connectWithPlush.setTypeface( ZalvivoActivity.getInstance().helveticaNeueLTStd );

		if ( SmartToyProfiles.activeProfile() != null )
		{
			_activeProfileIDOnLaunch = SmartToyProfiles.activeProfileID();
		}
		
		// With an active subscription the whole connect area is removed from layout; without one
		// it keeps its layout default.
		if(SmartToyAccounts.isActiveSubscription())
		{
			connectToyLayout.setVisibility( View.GONE );
		}

	}


	public void setDelegate( V4ChooseProfilesDelegate del )
	{
		delegate = del;
	}


	@Override
	public void profileTapped( Profile profile )
	{
		// Passes the row's profile up unchanged and does nothing when no delegate is set.
		if( delegate != null ) delegate.profileSelected( profile );
	}


	@Click
	public void connectWithPlush( View v )
	{
		// Passes this fragment itself to the delegate.
		if( delegate != null ) delegate.connectWithPlush( this );
	}


	// Adapter for the profiles list.
	private BaseAdapter mAdapter = new BaseAdapter() {

		public int getCount()
		{
			// The profile list is fetched again on each call rather than cached.
			ArrayList<Profile> profilesArray = SmartToyProfiles.getProfiles();
			return profilesArray.size();
		}


		// No item object or stable id is provided; rows get their profile only through getView by
		// position.
		public Object getItem(int position)
		{
			return null;
		}


		public long getItemId( int position )
		{
			return 0;
		}


		public View getView( int position, View convertView, ViewGroup parent )
		{
			ArrayList<Profile> profilesArray = SmartToyProfiles.getProfiles();

			// Recycled views are rows made by this adapter, so the cast holds. The delegate and
			// data are reapplied on every reuse.
			V4ChooseProfileListItem row = (V4ChooseProfileListItem) convertView;

			if( row == null )
			{
				// Rows are built with the activity instance as context, not the parent's context.
				row = V4ChooseProfileListItem_.build( ZalvivoActivity.getInstance() );
			}

			row.setDelegate( V4ChooseProfiles.this );
			row.setDataSource( profilesArray.get( position ) );
			return row;
		}
	};
}
