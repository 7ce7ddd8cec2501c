/*
 * Shows a list of strings that folds down to its first two rows plus a toggle row, and unfolds to
 * every row with the toggle row at the end. getCount works out how many rows exist from the
 * expanded flag. getView picks one of three row kinds for each position. The toggle row's click
 * listener flips expanded and calls notifyDataSetChanged, so the list runs getCount and getView
 * again. The flag is shared by all three, and getCount can also set it.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.utils.CommonUtils;

public class FoldableListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Cloned in the constructor, so later writes to the caller's array do not change the rows.
     */
    private String items[];
    /**
     * True when every item is shown. getCount forces it true when there are too few items to fold,
     * so no toggle row is built in that case.
     */
    private boolean expanded = false;
    /**
     * Number of item rows shown while folded. It is also the position of the toggle row in that
     * state.
     */
    private int collapsedCount = 2;
    private ListView listView;

    public FoldableListAdapter(Context context, ListView listView, String items[]){
        this.context = context;
        this.listView = listView;
        this.items = items.clone();
    }

    @Override
    public int getCount() {
        // With 5 items, this returns 3 when folded (two items plus the toggle) and 6 when unfolded
        // (five items plus the toggle at position 5). With 2 or fewer items, it returns the plain
        // length and there is no toggle row.
        int count = items.length;
        if(count <= collapsedCount){
            expanded = true;
        }else if(!expanded){
            count = collapsedCount+1;
        }else {
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the string at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row instead of reusing convertView, so a recycled row of
        // another kind never needs to be checked.
        View v;
        // The first row hides its line image. The other item rows keep it.
        if(position == 0){
            v = LayoutInflater.from(context).inflate(R.layout.item_order_item_list, null);
            ImageView line = (ImageView) v.findViewById(R.id.line);
            line.setVisibility(View.GONE);
            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(items[position]);
        }else if(position == getCount()-1 && position > collapsedCount || position == collapsedCount && !expanded){
            v = LayoutInflater.from(context).inflate(R.layout.layout_order_show_all, null);
            final ImageView turnImage = (ImageView) v.findViewById(R.id.turn_image);
            TextView text = (TextView) v.findViewById(R.id.text);
            // The row is new on every bind, so the arrow is turned and the label chosen to match
            // the current state.
            if(expanded){
                rotateUp(turnImage, 200);
                text.setText("收起");
            }else {
                text.setText("查看全部");
                rotateDown(turnImage, 200);
            }
            LinearLayout showAll = (LinearLayout) v.findViewById(R.id.show_all_layout);
            showAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the flag flips, notifyDataSetChanged rebuilds the rows, the listView
                    // is passed to CommonUtils.disallowParentIntercept, and this row's arrow is
                    // animated to the new state.
                    if(expanded){
                        expanded = false;
                        notifyDataSetChanged();
                        CommonUtils.disallowParentIntercept(listView);
                        rotateDown(turnImage, 200);
                    }else {
                        expanded = true;
                        notifyDataSetChanged();
                        CommonUtils.disallowParentIntercept(listView);
                        rotateUp(turnImage, 200);
                    }
                }
            });
        }else {
            v = LayoutInflater.from(context).inflate(R.layout.item_order_item_list, null);
            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(items[position]);
        }
        return v;
    }

    public void rotateUp(ImageView arrowImage, int duration){
        // Turns the image from 0 to 180 degrees about its own centre. setFillAfter keeps the final
        // angle once the animation ends.
        Animation anim2 = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim2.setFillAfter(true);
        anim2.setDuration(duration);
        arrowImage.startAnimation(anim2);
    }

    public void rotateDown(ImageView arrowImage, int duration){
        // The reverse of rotateUp: from 180 back to 0 degrees, with the end angle kept.
        Animation anim = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(duration);
        arrowImage.startAnimation(anim);
    }
}
