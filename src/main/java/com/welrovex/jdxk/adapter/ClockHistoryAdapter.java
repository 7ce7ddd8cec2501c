/*
 * Shows check-in history rows grouped by calendar day, with a date header only where a row's day
 * differs from the row above it. An item with noPunchedDays greater than zero is a missed-days
 * row: its body is hidden and the header shows the missed range in red. Like and reject taps are
 * only forwarded to the PairListener with the item id; the adapter's data does not change until
 * the caller passes new items to setItems. The mode given at construction decides whether rows
 * offer reject.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.photo.ImagePagerActivity;
import com.welrovex.jdxk.bean.ClockHistoryItem;
import com.welrovex.jdxk.listener.PairListener;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.widget.photo.MultiImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ClockHistoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned copy of the rows; a null list passed to the constructor gives an empty adapter.
     */
    private ArrayList<ClockHistoryItem> items;
    private PairListener listener;
    /**
     * Values 0 and 1 show the reject action on every row; any other value hides it.
     */
    private int mode;
    private int imageSize;
    private SimpleDateFormat dateFormat;

    public ClockHistoryAdapter(Context context, ArrayList<ClockHistoryItem> items,PairListener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
        this.context = context;
        this.items = new ArrayList<>();
        if (items != null) {
            this.items.addAll(items);
        }
        // Size read from a dimension resource; the cast drops the fraction, and getView does not
        // use it.
        imageSize = (int) context.getResources().getDimension(R.dimen.size_50dip);
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ClockHistoryViewHolder holder;
        if (view == null) {
            holder = new ClockHistoryViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_punch_history_member_list, null);
            holder.dayView = (TextView) view.findViewById(R.id.clock_day) ;
            holder.weekView = (TextView) view.findViewById(R.id.clock_week) ;
            holder.hourView = (TextView) view.findViewById(R.id.clock_hour) ;
            holder.nameView = (TextView) view.findViewById(R.id.student_name) ;
            holder.positionView = (TextView) view.findViewById(R.id.clock_position) ;
            holder.contentView = (TextView) view.findViewById(R.id.clock_content) ;
            holder.rejectView = (TextView) view.findViewById(R.id.clock_reject) ;
            holder.imagesView = (MultiImageView) view.findViewById(R.id.multiImagView);
            holder.timeView = (TextView) view.findViewById(R.id.clock_time) ;
            holder.likeCountView = (TextView) view.findViewById(R.id.parise_num) ;
            holder.likeImageView = (ImageView) view.findViewById(R.id.parise_image) ;
            holder.teacherLikeView = (ImageView) view.findViewById(R.id.image_teacher_liked) ;
            holder.dateLayout = (LinearLayout) view.findViewById(R.id.ll_date_layout);
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.iph_rl_root);
            view.setTag(holder);
        }else {
            holder = (ClockHistoryViewHolder) view.getTag();
        }

        final ClockHistoryItem item = this.items.get(position);

        // Compares the year, month and day of the previous row using the device time zone; for
        // example 23:59 followed by 00:01 the next day falls on different days, so the header
        // shows. Row 0 always shows its header.
        if (position>0){
            Date d1 = new Date(items.get(position-1).createTime);
            Date d2 = new Date(item.createTime);
            if (d1.getYear() != d2.getYear()||d1.getMonth() != d2.getMonth() || d1.getDate() != d2.getDate()) {
                holder.dateLayout.setVisibility(View.VISIBLE);
            }else {
                holder.dateLayout.setVisibility(View.GONE);
            }
        }else {
            holder.dateLayout.setVisibility(View.VISIBLE);
        }

        // Missed-days rows reuse the header views: the weekday is cleared, the hour line becomes
        // the red missed count, and the day line shows the start and end.
        if (item.noPunchedDays > 0) {
            holder.rootLayout.setVisibility(View.GONE);
            holder.weekView.setVisibility(View.INVISIBLE);
            holder.weekView.setText("");
            holder.hourView.setTextColor(Color.parseColor("#ff6262"));
            holder.hourView.setText("漏打卡（"+item.noPunchedDays+"天）");
            holder.dayView.setText(item.start + " -  "+ item.end);
        }else {
            // Normal rows must reset every view changed by the missed branch, because the recycled
            // row may have been a missed-days row before.
            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.weekView.setVisibility(View.VISIBLE);
            holder.weekView.setText(TimeUtils.getWeekdayName(item.createTime));
            holder.hourView.setTextColor(Color.parseColor("#9b9b9b"));
            holder.hourView.setText(CalendarUtils.formatTime(item.createTime, "HH:mm:ss"));
            holder.dayView.setText(dateFormat.format(new Date(item.createTime)));
        }

        final String content = item.getContent();
        final String[] pictures = item.getPictures();
        // Only null hides the content; an empty string keeps the view visible with no text.
        if (content != null) {
            holder.contentView.setText(content);
            holder.contentView.setVisibility(View.VISIBLE);
        }else {
            holder.contentView.setText("");
            holder.contentView.setVisibility(View.GONE);
        }
        // Tapping an image opens the pager with all picture URLs and the tapped index; finalHolder
        // exists because holder is assigned in two branches and so cannot be captured by the
        // anonymous class.
        if (pictures != null && pictures.length > 0) {
            holder.imagesView.setVisibility(View.VISIBLE);
            holder.imagesView.setList(item.getPicturesInfo());
            final ClockHistoryViewHolder finalHolder = holder;
            holder.imagesView.setOnItemClickListener(new MultiImageView.OnImageClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    ImagePagerActivity.start(context, Arrays.asList(pictures), i, finalHolder.imagesView);
                }
            });
        }else {
            holder.imagesView.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE, so the teacher badge's space stays reserved.
        if (item.teacherLiked == 1) {
            holder.teacherLikeView.setVisibility(View.VISIBLE);
        }else {
            holder.teacherLikeView.setVisibility(View.INVISIBLE);
        }
        // The tap sends the opposite of the current state: a liked item sends false (unlike) and
        // an unliked item sends true, each with the item id.
        if (item.liked == 1) {
            holder.likeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_clock_praise_hl));
            holder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onToggled(false, item.id);
                    }
                }
            });
        }else {
            holder.likeImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_clock_parise));
            holder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onToggled(true, item.id);
                    }
                }
            });
        }
        // Reject reports both the row position and the item id; when the mode hides reject, the
        // listener from an earlier bind stays on the hidden view.
        if (this.mode ==0 || this.mode == 1) {
            holder.rejectView.setVisibility(View.VISIBLE);
            holder.rejectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemChanged(position, item.id);
                    }
                }
            });
        }else {
            holder.rejectView.setVisibility(View.GONE);
        }

        holder.positionView.setText("第"+item.punchOrder+"个打卡");
        holder.nameView.setText(item.nickname);
        holder.timeView.setText(item.timeView);
        holder.likeCountView.setText(item.likeCount+"赞");
        return view;
    }

    private class ClockHistoryViewHolder {
        public TextView weekView;
        public TextView hourView;
        public TextView dayView;
        public TextView nameView;
        public TextView positionView;
        public TextView contentView;
        public MultiImageView imagesView;
        public TextView timeView;
        public TextView likeCountView;
        public ImageView likeImageView;
        public ImageView teacherLikeView;
        public TextView rejectView;
        public LinearLayout dateLayout;
        public RelativeLayout rootLayout;
    }

    /**
     * Needs a non-null list, because ArrayList.addAll throws NullPointerException on null; it
     * redraws the list right away.
     */
    public void setItems(ArrayList<ClockHistoryItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
