package com.selravex.cryptophone.ui.tabs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Tab listener for N action bar tabs, each corresponding with a single fragment.
 */
final class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener
{
    /**
     * Created lazily on the first selection and kept afterwards, so later selections reattach this
     * same instance instead of building a new one.
     */
    private Fragment fragment;
    private final Activity activity;
    private final String tag;
    private final Class fragmentClass;

    /**
     * Constructor used each time a new tab is created.
     *
     * @param activity The host Activity, used to instantiate the fragment
     * @param tag      The identifier tag for the fragment
     * @param clz      The fragment's Class, used to instantiate the fragment
     */
    public FragmentTabListener(KeyExchangeController controller, Activity activity, String tag, Class clz)
    {
        this.activity = activity;
        this.tag = tag;
        this.fragmentClass = clz;
    }

    /* The following are each of the ActionBar.TabListener callbacks */

    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Check if the fragment is already initialized
        if (fragment == null)
        {
            // If not, instantiate and add it to the activity
            fragment = Fragment.instantiate(activity, fragmentClass.getName());
            // The tag is stored with the fragment in the fragment manager; android.R.id.content is
            // the activity's root content view, so the fragment fills it.
            ft.add(android.R.id.content, fragment, tag);
        }
        else
        {
            // If it exists, simply attach it in order to show it
            ft.attach(fragment);
        }
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Stays null if this tab was never selected. Detach keeps the fragment in the manager and
        // only drops its view, so the attach in onTabSelected can restore it.
        if (fragment != null)
        {
            // Detach the fragment, because another one is being attached
            ft.detach(fragment);
        }
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // User selected the already selected tab. Nothing to do.
    }
}
