/*
 * Feeds fragments from a held list to a state-saving fragment pager by position, and matches pages
 * back to list slots by class name when the pager asks whether a page moved.
 */
package com.zalvivo.ui.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;
import java.util.Vector;

public class V3PagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments= new Vector<Fragment>();
 
    public V3PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments= fragments;
    }
    
    /**
     * The constructor accepts null, so the list is created on first add.
     */
    public void addItem(Fragment fragment){
    	if( fragments == null )
    		fragments  = new Vector<Fragment>();
    	
    	this.fragments.add(fragment);
    }
 
    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }
 
    @Override
    public int getCount() {
        return (fragments != null)?this.fragments.size():0;
    }

    @Override
    public int getItemPosition(Object object) {
    	// Example: a page of class B against [A, B] gives 1; no match or no list gives
    	// POSITION_NONE.
    	Fragment item = (Fragment)object;
    	if( fragments != null ){
    		int notFound = -1;
    		for (int i=0; i< fragments.size(); i++){
    			Fragment f = fragments.get(i);
    			if( f == null )
    				continue;
    			
    			if( f.getClass().getName().equals(item.getClass().getName()) ){
    				notFound = i;
    				break;
    			}
    		}
    		
    		if( notFound >= 0 ){
    			return notFound;
    		}
    	}
    		
        return POSITION_NONE;
    }
    
    public void removeUnnecessaryFragment(int maxCount){
    	int count = this.fragments.size() ; 
    	// Walks backward so removals don't shift unvisited indices; only index maxCount survives.
    	for (int i=count-1; i>-1; i--){
    		if( i != maxCount ){
    			fragments.remove(i);    			
    		}
    	}
    }
}
