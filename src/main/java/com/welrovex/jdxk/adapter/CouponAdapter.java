/*
 * Lists the items a coupon applies to, mixing five kinds in one untyped list: albums, groups, live
 * sessions, try-study packages and section titles from CouponCoursesActivity. getItemViewType maps
 * each element's class to a type number from 0 to 4, and getViewTypeCount reports five so the list
 * recycles rows per type. getView then inflates or reuses the layout for that type and binds the
 * element's fields. The adapter keeps its own copy of the items, filled by the constructor and
 * replaced by setItems.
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
import com.welrovex.jdxk.activity.CouponCoursesActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.GetTryStudyEntrenceData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RoundImageView;

import java.util.ArrayList;

public class CouponAdapter extends BaseAdapter {
    private Context context;
    /**
     * A raw list, so elements of any class can be added; getView casts each one back using the
     * type that getItemViewType picked.
     */
    private ArrayList items = new ArrayList();
    private int coverSize;
    /**
     * A null list leaves the adapter empty instead of failing.
     */
    public CouponAdapter(Context context,ArrayList couponAlbum) {
        this.context=context;
        coverSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
        if(couponAlbum!= null){
            this.items.addAll(couponAlbum);
        }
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


    /**
     * Returned numbers must stay within 0 to getViewTypeCount()-1 for list recycling. An element
     * of any other class falls back to 1, so it must be an Album or the cast in getView fails.
     */
    @Override
    public int getItemViewType(int position) {
        Object data = items.get(position);
        if(data instanceof Album){
            return 1;
        }else if (data instanceof Group) {
            return 2;
        } else if (data instanceof GetLiveRecommedListData.LiveRecommedListData.LiveListBean) {
            return 3;
        } else if (data instanceof GetTryStudyEntrenceData.TryStudyEntrenceData) {
            return 0;
        }else if (data instanceof CouponCoursesActivity.ListSection){
            return 4;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the five type numbers 0 to 4 that getItemViewType returns.
        return 5;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Computed once, because the type decides both the tag key used for recycling and the
        // binding branch below.
        final int type=getItemViewType(position);
        CouponViewHolder holder;
        // each view type keeps its holder under its own tag key
        if(convertView==null||convertView.getTag(2130837882+type)==null) {
            holder=new CouponViewHolder();
            if (type == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_album, null);
                holder.iconImage=(ImageView)convertView.findViewById(R.id.image_album_cover);
                holder.titleText=(TextView)convertView.findViewById(R.id.text_album_name);
                holder.teacherText=(TextView)convertView.findViewById(R.id.text_teacher_name);
                holder.priceText=(TextView)convertView.findViewById(R.id.text_album_price);
                holder.courseCountText=(TextView)convertView.findViewById(R.id.text_album_coursecount);
                holder.categoryText=(TextView)convertView.findViewById(R.id.text_album_renqi);
            } else if (type == 2) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_group, null);
                holder.coverImage=(RoundImageView)convertView.findViewById(R.id.image_group_cover);
                holder.titleText=(TextView)convertView.findViewById(R.id.text_group_name);
                holder.priceText=(TextView)convertView.findViewById(R.id.isg_text_price);
                holder.categoryText=(TextView)convertView.findViewById(R.id.isg_text_category);
                holder.teacherText=(TextView)convertView.findViewById(R.id.text_teacher_name);
            } else if (type == 3) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_live, null);
                holder.coverImage=(RoundImageView) convertView.findViewById(R.id.image_live_cover);
                holder.titleText=(TextView)convertView.findViewById(R.id.text_live_name);
                holder.priceText=(TextView)convertView.findViewById(R.id.text_live_price);
                holder.categoryText=(TextView)convertView.findViewById(R.id.isl_text_category);
                holder.startTimeText=(TextView)convertView.findViewById(R.id.text_live_starttime);
                holder.teacherText=(TextView)convertView.findViewById(R.id.text_teacher_name);
            } else if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_package, null);
                holder.titleText=(TextView)convertView.findViewById(R.id.text_package_name);
                holder.priceText=(TextView)convertView.findViewById(R.id.text_package_price);
            }else if (type==4) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_list_title, null);
                holder.iconImage=(ImageView)convertView.findViewById(R.id.iv_image_title);
                holder.titleText=(TextView)convertView.findViewById(R.id.text_title);
            }
            // getItemViewType only returns 0 to 4, so one branch above has always inflated a view
            // before the holder is stored.
            convertView.setTag(2130837882+type,holder);
        } else{
            holder=(CouponViewHolder)convertView.getTag(2130837882+type);
        }
        // Each branch touches only the holder fields its own layout filled in, because the fields
        // for the other types stay null.
        if (type == 1) {
            Album album = (Album) items.get(position);
            holder.titleText.setText(album.name);
            holder.courseCountText.setText("(" + album.courseCount + "课)");
            holder.teacherText.setText(album.author);
            if (album.price > 0) {
                // Prices are in hundredths, so 1990 is divided to 19.9 before formatting, and 0 or
                // less shows "免费".
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals(album.price / (double) 100));
            } else {
                holder.priceText.setText("免费");
            }
            holder.categoryText.setText("人气 " + album.viewCount);
            try {
                ImageFetcher3.getInstance().fetchImage(holder.iconImage,
                        BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.album_default_icon, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 2) {// 圈子的图标用RoundImg

            Group group = (Group) items.get(position);
            holder.titleText.setText(group.name);
            // A missing creator or category sets empty text, so a recycled row never keeps the
            // previous group's names.
            if (group.creator != null) {
                holder.teacherText.setText(group.creator.name);
            } else {
                holder.teacherText.setText("");
            }
            if(group.category!=null){
                holder.categoryText.setText(group.category.name);
            } else {
                holder.categoryText.setText("");
            }
            if (group.price > 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals(group.price / (double) 100));
            } else {
                holder.priceText.setText("免费");
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.coverImage,
                        BitmapUtils.addImageWidthParam(group.cover, coverSize), coverSize, R.drawable.avatar_default, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 3) {
            GetLiveRecommedListData.LiveRecommedListData.LiveListBean live =
                    (GetLiveRecommedListData.LiveRecommedListData.LiveListBean) items.get(position);
            holder.titleText.setText(live.name);
            holder.teacherText.setText(live.teacherName);
            holder.categoryText.setText(live.categoryName);
            if (live.price > 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals(live.price / (double) 100));
            } else {
                holder.priceText.setText("免费");
            }
            // The start is shown with month, day and time, and the end with hour and minute only,
            // both through CalendarUtils.formatTime.
            holder.startTimeText.setText("时间：" + CalendarUtils.formatTime(live.startTime, "MM月dd日 HH:mm") + "-" + CalendarUtils.formatTime(live.endTime, "HH:mm"));
            try {
                ImageFetcher3.getInstance().fetchImage(holder.coverImage,
                        BitmapUtils.addImageWidthParam(live.cover, coverSize), coverSize, R.drawable.avatar_default, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 0) {
            GetTryStudyEntrenceData.TryStudyEntrenceData package_=(GetTryStudyEntrenceData.TryStudyEntrenceData) items.get(position);
            holder.titleText.setText(package_.title);
            // Packages use originPrice for the price, with the same hundredths rule as the other
            // kinds.
            if (package_.originPrice> 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals(package_.originPrice / (double) 100));
            } else {
                holder.priceText.setText("免费");
            }
        } else if (type == 4) {
            CouponCoursesActivity.ListSection listSection=(CouponCoursesActivity.ListSection) items.get(position);
            // Section rows show an icon from the drawable resource id carried in the section and
            // its title.
            holder.iconImage.setImageResource(listSection.iconRes);
            holder.titleText.setText(listSection.title);
        }
        return convertView;
    }
    /**
     * A null argument is ignored and the current items stay; otherwise the items are replaced and
     * the list is told to redraw.
     */
    public void setItems(ArrayList items){
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
    /**
     * Holds a superset of child views for all five layouts; each type fills only the fields its
     * layout has.
     */
    private class CouponViewHolder{
        RoundImageView coverImage;
        TextView titleText;
        TextView teacherText;
        TextView priceText;
        TextView courseCountText;
        TextView categoryText;
        TextView startTimeText;
        ImageView iconImage;
    }
}
