/*
 * Lists live classes from LiveListBean records: name, sign-up count, price, category, a cover
 * loaded through ImageFetcher3, and a divider. The start-time line is finally set from the state
 * string returned by CalendarUtils.getLiveState, so ended and running classes show a fixed label
 * and any other state shows a highlighted prefix before the start time. The adapter starts empty;
 * setItems replaces the rows and redraws.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LiveChatroomAdapter extends BaseAdapter {
    private ArrayList<LiveListBean> items;

    /**
     * Cover size in whole pixels, used as both the URL width parameter and the fetch size.
     */
    private int avatarSize;

    private Context context;

    public LiveChatroomAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.avatarSize = (int) this.context.getResources().getDimension(R.dimen.size_60dip);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ChatroomViewHolder chatroomViewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_mine_chatrooms, null);
            chatroomViewHolder = new ChatroomViewHolder();
            chatroomViewHolder.nameView = (TextView) view.findViewById(R.id.text_chatroom_name);
            chatroomViewHolder.studentNumView = (TextView) view.findViewById(R.id.text_student_num);
            chatroomViewHolder.priceView = (TextView) view.findViewById(R.id.text_chatroom_price);
            chatroomViewHolder.startTimeView = (TextView) view.findViewById(R.id.text_start_time);
            chatroomViewHolder.categoryView = (TextView) view.findViewById(R.id.text_category_name);
            chatroomViewHolder.avatarView = (RoundImageView) view.findViewById(R.id.avatar);
            chatroomViewHolder.dividerView = view.findViewById(R.id.divider);
            view.setTag(chatroomViewHolder);
        }else {
            chatroomViewHolder = (ChatroomViewHolder) view.getTag();
        }

        LiveListBean item = this.items.get(position);
        chatroomViewHolder.nameView.setText(item.name);
        chatroomViewHolder.studentNumView.setText(item.memberCount + "人报名");
        // Price is in cents; for example 990 becomes 9.9 and is formatted with two decimals, while
        // zero or negative shows as free.
        double price = item.price / 100.0;
        if (price > 0) {
            chatroomViewHolder.priceView.setText("价格: ￥" + CommonUtils.formatTwoDecimals(price));
        }else {
            chatroomViewHolder.priceView.setText("价格: 免费");
        }

        Date date = new Date(item.startTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        chatroomViewHolder.startTimeView.setText(simpleDateFormat.format(date));
        chatroomViewHolder.categoryView.setText(item.categoryName);

        // Any failure while fetching the cover is printed and ignored, so the rest of the row
        // still binds.
        try {
            ImageFetcher3.getInstance().fetchImage(
                    chatroomViewHolder.avatarView,
                    BitmapUtils.addImageWidthParam(item.cover, avatarSize),
                    avatarSize,
                    R.drawable.avatar_default,
                    false);
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The first row's divider spans the full width, and later rows are indented by 20dip; both
        // cases are set because the view may be recycled.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatroomViewHolder.dividerView.getLayoutParams();
        if (position == 0) {
            layoutParams.leftMargin = 0;
        }else {
            layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.size_20dip);
        }

        // "live_end" and "live_ing" are matched ignoring case, and every branch rewrites the
        // start-time text set above.
        String str = CalendarUtils.getLiveState(item.startTime, item.endTime);

        if ("live_end".equalsIgnoreCase(str)) {
            str = str + " " + CalendarUtils.formatTime(item.startTime, "MM-dd HH:mm");
            chatroomViewHolder.startTimeView.setText("直播已结束");
        }else if ("live_ing".equalsIgnoreCase(str)) {
            chatroomViewHolder.startTimeView.setText("直播中");
        }else {
            // Any other state string is colored with the selected color over its own length, then
            // followed by the start time as MM-dd HH:mm and the start-of-class label.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.selected));
            sb.append(str);
            sb.setSpan(foregroundColorSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String startDate = CalendarUtils.formatTime(item.startTime, "MM-dd HH:mm");
            sb.append(" ");
            sb.append(startDate);
            sb.append(" ");
            sb.append("开始上课");

            chatroomViewHolder.startTimeView.setText(sb);
        }

        return view;
    }

    private class ChatroomViewHolder {
        TextView nameView;
        TextView studentNumView;
        TextView priceView;
        TextView startTimeView;
        TextView categoryView;
        RoundImageView avatarView;
        View dividerView;
    }

    /**
     * Needs a non-null list, because ArrayList.addAll throws NullPointerException on null.
     */
    public void setItems(ArrayList<LiveListBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
