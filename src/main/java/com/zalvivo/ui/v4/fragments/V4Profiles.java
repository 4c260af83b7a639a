/*
 * Lists the profiles in a ListView through an adapter that reads SmartToyProfiles on every call,
 * so the list follows the store without being handed data. Each row sends its taps back to this
 * fragment, which forwards them to its own delegate. Before forwarding add or edit, it syncs
 * activity scores for the profile that was active when the views were set up, if another profile
 * has been made active since.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.draletix.ActivityScoringManager;
import com.draletix.Profile;
import com.draletix.SmartToyProfiles;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint ("NewApi")
@EFragment(R.layout.v4_profiles)
public class V4Profiles extends BaseFragment implements V4ProfileListItem.V4ProfileListItemDelegate
{
	
    @ViewById
    ListView profilesList;

    private V4ProfilesDelegate delegate;
    // Stays null if no profile was active when the views were set up, and then no score sync
    // happens.
    private String _activeProfileIDOnLaunch;

    public interface V4ProfilesDelegate extends BaseFragmentDelegate {
        void setActiveProfile(Profile profile);
        void addNewProfileTapped();
        void editProfileTapped(Profile profile);
    }

    @Override
    @AfterViews
    public void viewsPopulated() {
        super.viewsPopulated();

        profilesList.setAdapter(mAdapter);
        // setActaulStackSize(1) is called only when the delegate's class is V4Tabs_.
        if (delegate != null && delegate.getClass().getName().equals(V4Tabs_.class.getName())) {
            delegate.setActaulStackSize(1);
        }
        
        if (SmartToyProfiles.activeProfile() != null) {
        	_activeProfileIDOnLaunch = SmartToyProfiles.activeProfileID();
        }
    }

    public void setDelegate(V4ProfilesDelegate pDelegate)
    {
        delegate = pDelegate;
    }
    
    @Override
    public void addNewProfileTapped() {
    	if (delegate != null) {
        	// compareTo is non-zero when the IDs differ: set up with A active, then B made active,
        	// A's scores are synced before the delegate is told of the add tap.
        	if (_activeProfileIDOnLaunch != null && _activeProfileIDOnLaunch.compareTo(SmartToyProfiles.activeProfileID()) != 0) {
                ActivityScoringManager.sharedInstance().syncActivityScoresForProfileID(_activeProfileIDOnLaunch);
              }
            delegate.addNewProfileTapped();
        }
    }

    @Override
    public void editProfileTapped(Profile profile) {
    	if (delegate != null) {
    		if (_activeProfileIDOnLaunch != null && _activeProfileIDOnLaunch.compareTo(SmartToyProfiles.activeProfileID()) != 0) {
                ActivityScoringManager.sharedInstance().syncActivityScoresForProfileID(_activeProfileIDOnLaunch);
              }
            delegate.editProfileTapped(profile);
        }
    }

    @Override
    public void setActiveProfile(Profile profile) {
        // Forwarded without a score sync, unlike add and edit.
        if (delegate != null) {
            delegate.setActiveProfile(profile);
        }
    }

    private BaseAdapter mAdapter = new BaseAdapter()
    {
        // One row per profile plus a trailing "new profile" row
        @Override
        public int getCount()
        {
            ArrayList<Profile> profilesArray = SmartToyProfiles.getProfiles();
            // With three profiles the count is 4; with none, or a null list, it is 1, just the add
            // row.
            return (profilesArray == null || profilesArray.size() == 0 ) ? 1 :  profilesArray.size()+1;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ArrayList<Profile> profilesArray = SmartToyProfiles.getProfiles();

            // A reused row is cast back to V4ProfileListItem, since every row this adapter makes
            // is one.
            V4ProfileListItem row = (V4ProfileListItem) convertView;
            if(row == null) {
                row = V4ProfileListItem_.build(ZalvivoActivity.getInstance());
            }
            // Set on every call, so reused rows also report to this fragment.
            row.setDelegate(V4Profiles.this);
            // With three profiles, positions 0 to 2 show profiles and position 3, equal to the
            // size, shows the add row; a null list gives only the add row.
            if (profilesArray == null || position == profilesArray.size()) {
                row.setDataSource(null);
            } else {
                row.setDataSource(profilesArray.get(position));
            }
            return row;
        }
    };

}
