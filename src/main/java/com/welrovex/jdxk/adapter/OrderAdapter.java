/*
 * Binds orders from a private copy of the list to rows of item_order_list, caching each row's
 * child views in a holder kept as the view's tag. A bind fills in the price, name, cover, a label
 * and tag icon chosen by order type, a pay-type icon, and the creation date and time. Rows are
 * recycled, so every type branch sets both the label and the tag's visibility.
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
import com.welrovex.jdxk.bean.Order;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderAdapter extends BaseAdapter {

    private ArrayList<Order> orders;
    private Context context;
    private int coverSize;

    public OrderAdapter(ArrayList<Order> orders, Context context) {
        // Copied, so later changes to the caller's list do not reach the rows until setOrders is
        // called.
        this.orders = new ArrayList<>();
        this.orders.addAll(orders);
        this.context = context;
        // size_75dip converted to pixels. It is used both as the URL width parameter and as the
        // size passed to the fetcher.
        coverSize = (int) context.getResources().getDimension(R.dimen.size_75dip);
    }


    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder ;
        if(convertView == null){
            holder = new OrderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_order_list,null);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.payTypeIcon = (ImageView) convertView.findViewById(R.id.pay_type);
            holder.courseCount = (TextView) convertView.findViewById(R.id.course_count);
            holder.date = (TextView) convertView.findViewById(R.id.data);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.subscribeTag = (ImageView) convertView.findViewById(R.id.subscribe_tag);
            convertView.setTag(holder);
        }else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        Order order = orders.get(position);
        // Zero or less shows "免费". Otherwise totalPay is divided by 100: 1990 becomes 19.9 before
        // formatTwoDecimals.
        if(order.totalPay <= 0){
            holder.price.setText("免费");
        }else {
            double temp = order.totalPay / 100d;
            holder.price.setText("￥" + CommonUtils.formatTwoDecimals(temp));
        }
        holder.name.setText(order.name);
        try {
            // Type 8 uses the bundled package_cover drawable. Every other type loads its cover
            // URL. Any exception here is dropped so the rest of the row still binds.
            if (order.type != 8) {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(order.cover, coverSize), coverSize, R.drawable.ic_launcher, false);
            } else {
                holder.cover.setImageResource(R.drawable.package_cover);
            }
        } catch (Exception e) {
        }
        // Types 2 and 3 also choose the tag image. Types not listed fall through to the last
        // branch, which shows the course count, for example "共12节课" for 12.
        if (order.type == 2) {
            holder.courseCount.setText("");
            holder.subscribeTag.setVisibility(View.VISIBLE);
            holder.subscribeTag.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.album_subscribe_icon));
        } else if (order.type == 3) {
            holder.courseCount.setText("");
            holder.subscribeTag.setVisibility(View.VISIBLE);
            holder.subscribeTag.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_pay_group));
        } else if (order.type == 0) {
            holder.courseCount.setText("");
            holder.subscribeTag.setVisibility(View.GONE);
        } else if (order.type == 4 || order.type == 6|| order.type == 7) {
            holder.courseCount.setText("赞赏");
            holder.subscribeTag.setVisibility(View.GONE);
        } else if(order.type == 5){
            holder.courseCount.setText("直播课");
            holder.subscribeTag.setVisibility(View.GONE);
        } else if (order.type == 8) {
            holder.courseCount.setText("合辑");
            holder.subscribeTag.setVisibility(View.GONE);
        } else {
            holder.subscribeTag.setVisibility(View.GONE);
            holder.courseCount.setText("共"+order.courseCount+"节课");
        }

        // Must come after the price is set, because payType 4 replaces the price with "兑换". Any
        // other payType clears the icon.
        if (order.payType == 1) {
            holder.payTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.order_wechat_icon));
        } else if (order.payType == 2) {
            holder.payTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.order_alipat_icon));
        } else if (order.payType == 3) {
            holder.payTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.order_balance_icon));
        }else if(order.payType == 4){
            holder.payTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.order_exchange_icon));
            holder.price.setText("兑换");
        } else {
            holder.payTypeIcon.setImageDrawable(null);
        }

        // Formats the creation time with "&" between the date and the time, then splits on it, so
        // one format call fills both views. yyyy-MM-dd goes to date and HH:mm:ss to time, in the
        // default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd&HH:mm:ss");
        String dataString = df.format(new Date(order.createTime));
        if(dataString != null){
            String[] temp = dataString.split("&");
            if(temp != null && temp.length >= 2){
                holder.date.setText(temp[0]);
                holder.time.setText(temp[1]);
            }
        }
        return convertView;
    }

    /**
     * Replaces the contents without notifying. The list redraws only after notifyDataSetChanged.
     */
    public void setOrders(ArrayList<Order> orders){
        this.orders.clear();
        this.orders.addAll(orders);
    }

    private class OrderViewHolder{
        ImageView cover;
        ImageView payTypeIcon;
        TextView courseCount;
        TextView date;
        TextView time;
        TextView price;
        TextView name;
        ImageView subscribeTag;
    }
}
