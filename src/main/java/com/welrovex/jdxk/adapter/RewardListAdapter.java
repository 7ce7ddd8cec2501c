/*
 * Abstract item store behind a RewardView: subclasses build each item's view in getView, and every
 * change that adds or removes items calls rewardView.start() through notifyDataChanged. The list
 * is created lazily, either by setRewardView or by addItem. The reward view must be attached
 * before addItem, or a clear of a non-empty list, triggers that notification.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.welrovex.jdxk.widget.RewardView;

import java.util.ArrayList;
import java.util.List;

public abstract class RewardListAdapter<T> {

    private List<T> items;

    private RewardView rewardView;

    public void setRewardView(RewardView rewardView) {
        this.rewardView = rewardView;
        if(items==null)
            items = new ArrayList<T>();
    }

    public int getCount() {
        // Needs items to exist, which setRewardView or a first addItem ensures.
        return items.size();
    }

    public T getItem(int position) {
        // An out-of-range index yields null instead of throwing.
        if(position<0 || position>=items.size())
            return null;
        return items.get(position);
    }

    /**
     * Lets the attached reward view refresh after the items changed.
     */
    public void notifyDataChanged() {
        rewardView.start();
    }

    private void ensureItems() {
        if(items==null)
            items = new ArrayList<T>();
    }

    public void addItem(T data) {
        ensureItems();
        items.add(data);
        notifyDataChanged();
    }

    public void clear(){
        // Notifies only when something was actually removed; clearing an empty or never-created
        // list does nothing.
        if(items!=null && !items.isEmpty()){
            items.clear();
            notifyDataChanged();
        }
    }

    public abstract View getView(int position, ViewGroup rewardView);
}
