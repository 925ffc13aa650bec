/*
 * Feeds a pager with three list fragments chosen by position, and records the tags the fragment
 * manager assigns so callers can fetch a live fragment later. Titles added through addFragments
 * set the page count, so they must be added in the order of the position mapping in getItem.
 */
package com.meldavik.monalisa_mobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ViewPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    /**
     * Maps each position to its fragment tag, filled only as pages are instantiated.
     */
    private Map<Integer, String> pFragTags;
    private ArrayList<String> tabTitles = new ArrayList<>();

    ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        pFragTags = new HashMap<>();
    }

    void addFragments(String tabTitle) {
        tabTitles.add(tabTitle);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Position 1 gives the private list and 2 the public list; 0 and any other position fall
        // back to the favorites list.
        switch (position) {
            case 1:
                fragment = new PrivateListFragment();
                break;
            case 2:
                fragment = new PublicListFragment();
                break;
            default:
                fragment = new FavoriteListFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

    /**
     * On each Fragment instantiation we are saving the reference of that Fragment in a Map
     * It will help us to retrieve the Fragment by position, for example: fragmentManager.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
     **/
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            String tag = fragment.getTag();
            pFragTags.put(position, tag);
        }
        return object;
    }

    public Fragment getFragment(int position) {
        String tag = pFragTags.get(position);
        // A position that was never instantiated has no tag, so null is returned without asking
        // the fragment manager.
        if (tag == null) {
            return null;
        }
        notifyDataSetChanged();
        return fragmentManager.findFragmentByTag(tag);
    }
}
