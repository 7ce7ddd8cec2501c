/*
 * Lists a mixed set of goods in which Album and Course items share one exchange-style row layout
 * and Coupon items use a coupon layout. getItemViewType picks the type by the runtime class,
 * getView inflates the matching layout with a GoodsViewHolder stored under a tag key derived from
 * that type, and then fills the fields for that type. Prices are handled in hundredths and shown
 * with two decimals, or as free when zero or less. setItems replaces the whole list and redraws.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GoodsListAdapter extends BaseAdapter {
    private Context                 context;
    /**
     * Raw list of Album, Course and Coupon objects, copied in by setItems.
     */
    private ArrayList               items;
    private int                     itemSize;    // 图片的宽高
    /**
     * Formats coupon validity dates; this one instance is used for every row.
     */
    private SimpleDateFormat        dateFormat = new SimpleDateFormat("yyyy.MM.dd");     // 日期格式

    public GoodsListAdapter(Context context) {
        this.context = context;
        itemSize = (int) context.getResources().getDimension(R.dimen.size_75dip);
        items = new ArrayList();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Any class other than these three falls back to type 0, the Album type.
        int type = 0;
        if (items.get(position) instanceof Album) {
            type = 0;
        } else if (items.get(position) instanceof Course) {
            type = 1;
        } else if (items.get(position) instanceof Coupon) {
            type = 2;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsViewHolder holder;
        int itemType = getItemViewType(position);
        // 按条目类型区分的 tag key
        if (convertView != null && convertView.getTag(2130837882 + itemType) == null) {
            holder = (GoodsViewHolder) convertView.getTag(2130837882 + itemType);
        } else {
            // Types 0 and 1 fill only the exchange fields of the holder, and type 2 fills only the
            // coupon fields, so each branch below reads only the fields its layout set.
            holder = new GoodsViewHolder();
            if (itemType == 0 || itemType == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_exchange, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.cover);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.author = (TextView) convertView.findViewById(R.id.author_name);
                holder.courseCount = (TextView) convertView.findViewById(R.id.course_count);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.subscribeTag = (ImageView) convertView.findViewById(R.id.subscribe_tag);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_coupon, null);
                holder.couponPrice = (TextView) convertView.findViewById(R.id.isc_tv_price);
                holder.couponTitle = (TextView) convertView.findViewById(R.id.isc_tv_coupon_title);
                holder.couponDate = (TextView) convertView.findViewById(R.id.isc_tv_coupon_date);
                holder.couponButton = (TextView) convertView.findViewById(R.id.text_btn);
                holder.couponStatus = (ImageView) convertView.findViewById(R.id.image_coupon_status);
                holder.couponDescription = (TextView) convertView.findViewById(R.id.isc_tv_coupon_des);
            }
            convertView.setTag(2130837882 + itemType, holder);
        }

        if (itemType == 0) {
            Album album = (Album) items.get(position);
            holder.name.setText(album.name);
            holder.author.setText(album.author);
            // Album type 2 hides the lesson count and shows the subscribe tag instead; other
            // albums show the lesson count, for example 12 giving "共12节课".
            if (album.type == 2) {
                holder.courseCount.setVisibility(View.INVISIBLE);
                holder.subscribeTag.setVisibility(View.VISIBLE);
            } else {
                holder.courseCount.setText("共" + album.courseCount + "节课");
                holder.courseCount.setVisibility(View.VISIBLE);
                holder.subscribeTag.setVisibility(View.GONE);
            }
            // Price is stored in hundredths; for example, 1990 becomes 19.9 before
            // formatTwoDecimals, and 0 or less shows the free label.
            if (album.price <= 0) {
                holder.price.setText("免费");
            } else {
                holder.price.setText("￥" + CommonUtils.formatTwoDecimals(album.price / 100.0));
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(album.cover, itemSize), itemSize, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (itemType == 1) {
            Course course = (Course) items.get(position);
            holder.name.setText(course.name);
            holder.author.setText(course.author);
            // Courses never show a lesson count or subscribe tag, which also clears these when a
            // reused row held an album.
            holder.courseCount.setVisibility(View.INVISIBLE);
            holder.subscribeTag.setVisibility(View.GONE);
            if (course.price <= 0) {
                holder.price.setText("免费");
            } else {
                holder.price.setText("￥" + CommonUtils.formatTwoDecimals(course.price / 100.0));
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(course.cover, itemSize), itemSize, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Coupon coupon = (Coupon) items.get(position);
            // Same hundredths conversion as the album price, but shown without a currency sign or
            // a free label.
            holder.couponPrice.setText(CommonUtils.formatTwoDecimals(coupon.price / 100d));
            holder.couponDescription.setText(coupon.description);
            holder.couponTitle.setText(coupon.title);
            // startDate and endDate are taken as millisecond timestamps, giving a range such as
            // "2020.01.01-2020.03.31".
            holder.couponDate.setText(dateFormat.format(new Date(coupon.startDate)) + "-" + dateFormat.format(new Date(coupon.endDate)));
            holder.couponButton.setVisibility(View.VISIBLE);
            holder.couponStatus.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 加载数据
     */
    public void setItems(ArrayList newDatas) {
        // A null argument keeps the current items and skips the redraw.
        if (newDatas != null) {
            items.clear();
            items.addAll(newDatas);
            notifyDataSetChanged();
        }
    }

    private class GoodsViewHolder {

        ImageView   cover;
        TextView    name;
        TextView    author;
        TextView    courseCount;
        TextView    price;
        ImageView   subscribeTag;
        private TextView couponPrice;
        private TextView couponTitle;
        private TextView couponDate;
        private TextView couponButton;
        private ImageView couponStatus;
        private TextView couponDescription;
    }

}
