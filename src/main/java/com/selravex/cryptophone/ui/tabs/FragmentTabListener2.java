package com.selravex.cryptophone.ui.tabs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * The Class FragmentTabListener2.
 */
public final class FragmentTabListener2<T extends Fragment> implements ActionBar.TabListener {
	
	/** The activity. */
	private final Activity activity;
	
	/** The tag. */
	private final String tag;
	
	/** The fragment class. */
	private final Class fragmentClass;
 /** a fragment representing a tab. */
    Fragment fragment;
    
    /**
     * Instantiates a new fragment tab listener2.
     *
     * @param aActivity the activity
     * @param aTag the tag
     * @param aFragmentClass the fragment class
     */
    public FragmentTabListener2(Activity aActivity, String aTag, Class aFragmentClass) {
    	// The fragment is created on first selection and kept. Later selections reattach the same
    	// instance, so its state survives tab switches.
    	activity = aActivity;
    	tag = aTag;
    	fragmentClass = aFragmentClass;
    }
    
    /* The following are each of the ActionBar.TabListener callbacks */
    /* (non-Javadoc)
     * @see android.app.ActionBar.TabListener#onTabReselected(android.app.ActionBar.Tab, android.app.FragmentTransaction)
     */
    /**
     * Nothing todo on reselected callback.
     * 
     * @param tab
     *            the tab
     * @param ft
     *            the fragment transaction
     */
    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // User selected the already selected tab. Usually do nothing.
    }

    /* (non-Javadoc)
     * @see android.app.ActionBar.TabListener#onTabSelected(android.app.ActionBar.Tab, android.app.FragmentTransaction)
     */
    /**
     * on tab selected.
     * 
     * @param tab
     *            the tab
     * @param ft
     *            the fragment transaction
     */
    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment == null) {
            // If not, instantiate and add it to the activity
            fragment = Fragment.instantiate(activity, fragmentClass.getName());
            // Added to the activity's content view under the tag, so it can be found by that tag.
            ft.add(android.R.id.content, fragment, tag);
        } else {
            // If it exists, simply attach it in order to show it
            ft.attach(fragment);
            
        }
    }

    /* (non-Javadoc)
     * @see android.app.ActionBar.TabListener#onTabUnselected(android.app.ActionBar.Tab, android.app.FragmentTransaction)
     */
    /**
     * on tab unselected.
     * 
     * @param tab
     *            the tab
     * @param ft
     *            the fragment transaction
     */
    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            // Detach the fragment, because another one is being attached
            ft.detach(fragment);
        }
    	// Leaving the call tab stops proximity tracking, which unregisters the sensor and releases
    	// the wake lock.
    	if (fragment instanceof SecureCallFragment) {
    		((SecureCallFragment)fragment).disableProximity();
    	}

    }

}
