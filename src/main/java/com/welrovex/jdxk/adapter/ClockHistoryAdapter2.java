/*
 * Binds punch history entries to list rows and groups consecutive entries under a date header.
 * Each row shows the entry's avatar, text, picture grid, like state and punch order. Child views
 * are cached in a holder kept in each row's tag. Praise taps and the reject action are not handled
 * here; they are passed to the PairListener with the entry id. New data comes back through
 * setItems, which replaces the list and notifies the view.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.photo.ImagePagerActivity;
import com.welrovex.jdxk.bean.ClockHistoryItem;
import com.welrovex.jdxk.listener.PairListener;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.RoundImageView;
import com.welrovex.jdxk.widget.photo.MultiImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ClockHistoryAdapter2 extends BaseAdapter {

    /**
     * Public and refilled in place by setItems. getView reads it by position, so anyone who
     * changes it directly must notify the adapter themselves.
     */
    public ArrayList<ClockHistoryItem> items;
    private Context                    context;
    private int                        avatarSize;
    private PairListener               listener;
    private SimpleDateFormat           dateFormat;
    /**
     * Only modes 0 and 1 show the reject control on rows.
     */
    private int mode;

    public ClockHistoryAdapter2(Context context, ArrayList<ClockHistoryItem> items,
                                PairListener listener, int mode) {
        this.listener = listener;
        this.context = context;
        this.items = new ArrayList<>();
        // A null list gives an empty adapter instead of failing.
        if (items != null) {
            this.items.addAll(items);
        }
        this.avatarSize = (int) context.getResources().getDimension(R.dimen.size_50dip);
        this.mode=mode;
        // Formats the day header as year, month and day, using the default locale and time zone.
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClockHistoryHolder holder = null;
        if (convertView == null) {
            holder = new ClockHistoryHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_punch_history_list, null);
            holder
                    .clockDay = (TextView) convertView.findViewById(R.id.clock_day);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            holder.studentName = (TextView) convertView.findViewById(R.id.student_name);
            holder.clockPosition = (TextView) convertView.findViewById(R.id.clock_position);

            holder.clockContent = (TextView) convertView.findViewById(R.id.clock_content);
            holder.clockReject = (TextView) convertView.findViewById(R.id.clock_reject);
            holder.images = (MultiImageView) convertView.findViewById(R.id.multiImagView);
            holder.clockTime = (TextView) convertView.findViewById(R.id.clock_time);
            holder.pariseCount = (TextView) convertView.findViewById(R.id.parise_num);
            holder.pariseImage = (ImageView) convertView.findViewById(R.id.parise_image);
            holder.teacherLikedIcon = (ImageView) convertView.findViewById(R.id.image_teacher_liked);
            holder.itemPadding = (ImageView) convertView.findViewById(R.id.image_item_padding);
            convertView.setTag(holder);
        } else {
            holder = (ClockHistoryHolder) convertView.getTag();
        }

        final ClockHistoryItem item = items.get(position);

        // A header appears only where the day changes from the previous row, so grouping is
        // correct only when entries are in time order. Entries at 23:50 and at 00:10 the next day
        // get separate headers. Two entries on the same day share one header, and the second shows
        // the padding image instead.
        if (position > 0) {
            ClockHistoryItem preItem = items.get(position - 1);
            Date date = new Date(preItem.createTime);
            Date date2 = new Date(item.createTime);
            // Year, month and day are compared through the deprecated Date getters, which work in
            // the device's default time zone.
            if (date.getYear() == date2.getYear() &&
                    date.getMonth() == date2.getMonth() &&
                    date.getDate() == date2.getDate()) {
                holder.clockDay.setVisibility(View.GONE);
                holder.itemPadding.setVisibility(View.VISIBLE);
            } else {
                holder.clockDay.setVisibility(View.VISIBLE);
                holder.clockDay.setText(dateFormat.format(new Date(item.createTime)));
                holder.itemPadding.setVisibility(View.GONE);
            }
        } else {
            // The first row always starts with a header.
            holder.clockDay.setVisibility(View.VISIBLE);
            holder.clockDay.setText(dateFormat.format(new Date(item.createTime)));
            holder.itemPadding.setVisibility(View.GONE);
        }

        // avatarSize serves as both the URL width parameter and the fetch size. Load errors are
        // printed and skipped so that the row still binds.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(item.avatar, avatarSize), avatarSize, R.drawable.avatar_default, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = item.getContent();
        final String[] pictures = item.getPictures();
        // Null content clears the text and hides the view, so a recycled row shows nothing stale.
        // An empty string still leaves a visible, empty view.
        if (content != null) {
            holder.clockContent.setText(content);
            holder.clockContent.setVisibility(View.VISIBLE);
        } else {
            holder.clockContent.setText("");
            holder.clockContent.setVisibility(View.GONE);
        }

        // A separate local reference is captured by the click listener below, because holder is
        // reassigned above and so cannot be used inside the anonymous class.
        ClockHistoryHolder itemHolder = holder;
        if (pictures != null && pictures.length > 0) {// 如果图片链接不为空

            holder.images.setVisibility(View.VISIBLE);
            holder.images.setList(item.getPicturesInfo());
            // Tapping a picture opens the pager on all of this entry's picture URLs at the tapped
            // index, and the grid view is passed along to ImagePagerActivity.start.
            holder.images.setOnItemClickListener(new MultiImageView.OnImageClickListener() {
                @Override
                public void onItemClick(View view, int index) {
                    ImagePagerActivity.start(context,
                            Arrays.asList(pictures),
                            index,
                            itemHolder.images);
                }
            });
        } else {
            holder.images.setVisibility(View.GONE);
        }

        if (item.teacherLiked == 1) {
            holder.teacherLikedIcon.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between liked and unliked entries.
            holder.teacherLikedIcon.setVisibility(View.INVISIBLE);
        }

        // The flag passed to onToggled is the opposite of the current state: a liked entry reports
        // false and an unliked one reports true, each with the entry id. Both the icon and the
        // listener are reset on every bind for recycled rows.
        if (item.liked == 1) {
            holder.pariseImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_clock_praise_hl));
            // 点击赞的事件 给外部回调

            holder.pariseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onToggled(false, item.id);
                    }
                }
            });
        } else {
            holder.pariseImage
                    .setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_clock_parise));
            // 点击赞的事件 给外部回调
            holder.pariseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onToggled(true, item.id);

                    }
                }
            });
        }

        // The reject listener reports both the row position and the entry id; rows in other modes
        // hide the control.
        if (mode==0||mode==1) {
            holder.clockReject.setVisibility(View.VISIBLE);
            holder.clockReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onItemChanged(position, item.id);
                    }
                }
            });
        }else{
            holder.clockReject.setVisibility(View.GONE);
        }
        // These texts are set on every bind, so no stale value survives recycling.
        holder.clockPosition.setText("第" + item.punchOrder
                + "个打卡");
        holder.studentName.setText(item.nickname);
        holder.clockTime.setText(item.timeView);
        holder.pariseCount.setText(item.likeCount + "赞");

        return convertView;
    }

    /**
     * Unlike the constructor, this method does not guard against null, and addAll would throw on a
     * null list.
     */
    public void setItems(ArrayList<ClockHistoryItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    private class ClockHistoryHolder {
        private TextView      clockDay;
        private RoundImageView    avatar;
        private TextView                clockPosition;
        private TextView                studentName;
        private TextView                clockContent;
        private TextView                clockReject;
        public MultiImageView   images;
        private TextView                clockTime;
        private TextView                pariseCount;
        private ImageView               pariseImage;
        private ImageView               teacherLikedIcon;
        private ImageView itemPadding;

    }

}
