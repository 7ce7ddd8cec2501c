/*
 * Pages through a caller-supplied list of fragments and supplies tab titles from either a string
 * array or a list.
 */
package com.welrovex.jdxk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments ;
    private FragmentManager fragmentManager;
    private String[] titles;
    private List<String> titleList;

    public TabFragmentAdapter(FragmentManager fm,ArrayList<Fragment> fragments ) {
        super(fm);
        this.fragmentManager = fm;
        // The list is held by reference, not copied. The pager picks up changes to it, or a list
        // set through setFragments, only after notifyDataSetChanged.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Any exception thrown while the page is removed is caught and ignored, so it does not
        // reach the pager.
        try {
            fragmentManager.beginTransaction().remove((Fragment) object);
            super.destroyItem(container, position, object);
        }catch (Exception e){
        }
    }

    public void setFragments(ArrayList<Fragment> fragments){
        this.fragments = fragments;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array is used when it covers the position. Otherwise titleList is tried, then
        // PagerAdapter's default, which is null. With three titles, position 3 falls through to
        // titleList.
        if(titles != null && titles.length >= position+1){
            return titles[position];
        }else if(titleList != null && titleList.size() >= position+1){
            return titleList.get(position);
        }else {
            return super.getPageTitle(position);
        }
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }
}
