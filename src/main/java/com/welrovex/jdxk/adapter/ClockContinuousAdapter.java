/*
 * Adapts check-in ranking rows for a list and leaves out the first three entries of the item list:
 * getCount, getItem, getItemId and getView all shift the position by 3. Rows reuse recycled views
 * through ClockViewHolder, and setItems replaces the adapter's own copy of the data and asks the
 * list to redraw.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.ClockContinuousItem;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.ArrayList;

/**
 * 打卡排行榜
 */
public class ClockContinuousAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ClockContinuousItem> items;
    private int avatarSize;

    public ClockContinuousAdapter(Context context, ArrayList<ClockContinuousItem> items) {
        this.context = context;
        this.items = new ArrayList<ClockContinuousItem>();
        this.items.addAll(items);
        // The dimension in pixels is truncated to int before multiplying, so 27.5 becomes 27 and
        // the avatar size 108.
        avatarSize = (int)context.getResources().getDimension(R.dimen.size_10dip) * 4;
    }


    @Override
    public int getCount() {
        // Entries beyond the third become rows: 10 items give 7 rows, and any list of three or
        // fewer gives 0.
        if((items.size()-3)>=0){
            return items.size()-3;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position+3);
    }

    @Override
    public long getItemId(int position) {
        return position + 3 ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ClockViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_clock_continuous, null);
            viewHolder = new ClockViewHolder();
            viewHolder.positionView = (TextView) convertView.findViewById(R.id.position);
            viewHolder.avatarView = (RoundedImageView) convertView.findViewById(R.id.avatar);
            viewHolder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
            viewHolder.continuousCountView = (TextView) convertView.findViewById(R.id.text_continus_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ClockViewHolder) convertView.getTag();
        }
        // Shift by 3 so list position 0 binds items[3]; the rank text comes from item.order, not
        // from the position.
        ClockContinuousItem item = items.get(position + 3);
        viewHolder.positionView.setText("" + item.order);
        viewHolder.nicknameView.setText(item.nickname);
        viewHolder.continuousCountView.setText("连续打卡：" + item.punchContinuousCount);
        try {
            // A failed fetch is only logged, so the row still shows its texts.
            ImageFetcher3.getInstance().fetchImage(viewHolder.avatarView, BitmapUtils.addImageWidthParam(item.avatar, avatarSize), avatarSize, R.drawable.avatar_default,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void setItems(ArrayList<ClockContinuousItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ClockViewHolder {
        TextView positionView;
        RoundedImageView avatarView;
        TextView nicknameView;
        TextView continuousCountView;
    }
}
