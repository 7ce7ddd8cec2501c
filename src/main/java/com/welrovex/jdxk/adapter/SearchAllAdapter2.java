/*
 * Renders one mixed search-result list in which albums, courses, groups, teachers, section titles,
 * "more" rows and live lessons sit side by side. getItemViewType maps each entry's class to a type
 * from 0 to 6. getView inflates or reuses a layout for that type, fills only the fields that type
 * uses, and then sets the divider margin by comparing the row's type with the next row's. setItems
 * replaces the whole list, and setViewMode changes what album rows show in their popularity slot.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.SearchListMore;
import com.welrovex.jdxk.bean.SearchListTitle;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.ArrayList;

public class SearchAllAdapter2 extends BaseAdapter {
    private Context context;
    /**
     * Raw list of mixed item classes; each entry's class alone decides its row type.
     */
    private ArrayList items;
    private int coverSize;

    /**
     * A value of 1 makes album rows show their category name in the popularity slot; any other
     * value shows the view count.
     */
    private int viewMode;

    public SearchAllAdapter2(Context cxt) {
        context = cxt;
        items = new ArrayList();
        coverSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
    }

    public void setViewMode(int mode) {
        this.viewMode = mode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Checks the classes in order and returns a type from 0 to 6; an object of any other class
     * falls back to 0, the album type.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Object obj = items.get(position);
        if (obj instanceof Album) {
            type = 0;
        } else if (obj instanceof Course) {
            type = 1;
        } else if (obj instanceof Teacher) {
            type = 3;
        } else if (obj instanceof Group) {
            type = 2;
        } else if (obj instanceof SearchListTitle) {
            type = 4;
        } else if (obj instanceof SearchListMore) {
            type = 5;
        } else if (obj instanceof GetLiveRecommedListData.LiveRecommedListData.LiveListBean) {
            type = 6;
        }
        return type;
    }

    /**
     * ListView needs every value from getItemViewType to be below this count, so it must stay
     * above the largest type, 6.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        int type = getItemViewType(position);
        SearchAllHolder holder = null;
        // 每种类型的 holder 用各自的 tag key 缓存
        if (view == null || view.getTag(2130837882 + type) == null) {
            holder = new SearchAllHolder();
            // Each case fills only the holder fields its own layout has and leaves the rest null,
            // so the bind code below must touch only the fields of its own type.
            switch (type) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.item_searchall_album, null);
                    holder.cover = (RoundedImageView) view.findViewById(R.id.image_album_cover);
                    holder.nameText = (TextView) view.findViewById(R.id.text_album_name);
                    holder.teacherNameText = (TextView) view.findViewById(R.id.text_teacher_name);
                    holder.priceText = (TextView) view.findViewById(R.id.text_album_price);
                    holder.courseCountText = (TextView) view.findViewById(R.id.text_album_coursecount);
                    holder.popularityText = (TextView) view.findViewById(R.id.text_album_renqi);
                    holder.dividerImage = (ImageView) view.findViewById(R.id.image_divider);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.item_searchall_course, null);
                    holder.cover = (RoundedImageView) view.findViewById(R.id.image_course_cover);
                    holder.nameText = (TextView) view.findViewById(R.id.text_course_name);
                    holder.teacherNameText = (TextView) view.findViewById(R.id.text_teacher_name);
                    holder.priceText = (TextView) view.findViewById(R.id.text_course_price);
                    holder.dividerImage = (ImageView) view.findViewById(R.id.image_divider);
                    break;
                case 2:
                    view = LayoutInflater.from(context).inflate(R.layout.item_searchall_group, null);
                    holder.avatarImage = (RoundedImageView) view.findViewById(R.id.image_group_cover);
                    holder.nameText = (TextView) view.findViewById(R.id.text_group_name);
                    holder.priceText = (TextView) view.findViewById(R.id.isg_text_price);
                    holder.popularityText = (TextView) view.findViewById(R.id.isg_text_category);
                    holder.teacherNameText = (TextView) view.findViewById(R.id.text_teacher_name);
                    holder.dividerImage = (ImageView) view.findViewById(R.id.image_divider);
                    break;
                case 3:
                    view = LayoutInflater.from(context).inflate(R.layout.item_searchall_teacher, null);
                    holder.avatarImage = (RoundedImageView) view.findViewById(R.id.teacher_avatar);
                    holder.nameText = (TextView) view.findViewById(R.id.teacher_name);
                    holder.categoryText = (TextView) view.findViewById(R.id.text_teacher_category);
                    holder.ratingBar = (RatingBar) view.findViewById(R.id.teacher_ratingbar);
                    holder.evaluateCountText = (TextView) view.findViewById(R.id.teacher_evaluate_count);
                    holder.dividerImage = (ImageView) view.findViewById(R.id.image_divider);
                    break;
                case 4:
                    view = LayoutInflater.from(context).inflate(R.layout.item_search_list_title, null);
                    holder.nameText = (TextView) view.findViewById(R.id.text_title);
                    holder.titleIcon = (ImageView) view.findViewById(R.id.iv_image_title);
                    break;
                case 5:
                    view = LayoutInflater.from(context).inflate(R.layout.item_search_list_more, null);
                    holder.nameText = (TextView) view.findViewById(R.id.text_more);
                    break;
                case 6:
                    view = LayoutInflater.from(context).inflate(R.layout.item_searchall_live, null);
                    holder.avatarImage = (RoundedImageView) view.findViewById(R.id.image_live_cover);
                    holder.nameText = (TextView) view.findViewById(R.id.text_live_name);
                    holder.priceText = (TextView) view.findViewById(R.id.text_live_price);
                    holder.popularityText = (TextView) view.findViewById(R.id.isl_text_category);
                    holder.startTimeText = (TextView) view.findViewById(R.id.text_live_starttime);
                    holder.teacherNameText = (TextView) view.findViewById(R.id.text_teacher_name);
                    holder.dividerImage = (ImageView) view.findViewById(R.id.image_divider);
                    break;
            }
            // Stores the holder under the type's key, so the check above finds it when this view
            // comes back for the same type.
            view.setTag(2130837882 + type, holder);
        } else {
            holder = (SearchAllHolder) view.getTag(2130837882 + type);
        }
        if (type == 1) {
            // 课
            final Course course = (Course) items.get(position);
            holder.nameText.setText(course.name);
            holder.teacherNameText.setText(course.author);
            // Prices are in hundredths: 1999 becomes 19.99 and is shown after the yuan sign, while
            // zero or a negative price shows the free label.
            if (course.price > 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals((double) course.price / 100));
            } else {
                holder.priceText.setText("免费");
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(course.cover, coverSize), coverSize, R.drawable.album_default_icon, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 0) {
            // 课单
            final Album album = (Album) items.get(position);
            holder.nameText.setText(album.name);
            holder.courseCountText.setText("(" + album.courseCount + "课)");
            holder.teacherNameText.setText(album.author);
            if (album.price > 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals((double) album.price / 100));
            } else {
                holder.priceText.setText("免费");
            }
            if (viewMode == 1) {
                holder.popularityText.setText(album.categoryName);
            } else {
                holder.popularityText.setText("人气 " + album.viewCount);
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.album_default_icon, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 3) {
            // 老师
            final Teacher teacher = (Teacher) items.get(position);
            holder.nameText.setText(teacher.title);
            holder.evaluateCountText.setText("(" + teacher.feedbackNum + ")");
            // Splits the rating into its whole part and its first decimal digit, working in
            // tenths. For 4.5, evaluateInt is 45, evaluateTenInt is 4 and the digit is 5.
            int evaluateInt = (int) (teacher.feedbackStar * 10);
            int evaluateTenInt = (int) teacher.feedbackStar;
            // A rating below 1 hides both the bar and the feedback count; INVISIBLE is used, so
            // their space stays in the layout.
            if (evaluateTenInt < 1) {
                holder.ratingBar.setVisibility(View.INVISIBLE);
                holder.evaluateCountText.setVisibility(View.INVISIBLE);
            } else {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.evaluateCountText.setVisibility(View.VISIBLE);
                int evaluateOneInt = evaluateInt - evaluateTenInt * 10;
                // A digit of 8 or 9 rounds up to the next whole star, and 0 to 2 keeps the whole
                // part. From 3 to 7 the whole part is passed with true. For example, 1.875 gives
                // 18 and 1, digit 8, so 2 stars; 4.5 gives 4 with true.
                if (evaluateOneInt >= 8) {
                    //不低于8，进一颗整星
                    holder.ratingBar.setRating(evaluateTenInt + 1, false);
                } else if (evaluateOneInt <= 2) {
                    //不超过2，按整数
                    holder.ratingBar.setRating(evaluateTenInt, false);
                } else {
                    holder.ratingBar.setRating(evaluateTenInt, true);
                }
            }

            StringBuilder text = new StringBuilder();
            // Joins at most the first three direction names with a bar separator, so names a, b, c
            // give a | b | c. A null or empty array leaves the text empty.
            if (teacher.direction != null && teacher.direction.length > 0) {
                int length;
                if (teacher.direction.length >= 3) {
                    length = 3;
                } else {
                    length = teacher.direction.length;
                }
                for (int i = 0; i < length; i++) {
                    text.append(teacher.direction[i].name);
                    if (i < length - 1) {
                        text.append(" | ");
                    }
                }
            }
            // Empty text hides the category line instead of showing a blank, and VISIBLE is set
            // again for a reused row that was hidden before.
            if (text.length() > 0) {
                holder.categoryText.setText(text);
                holder.categoryText.setVisibility(View.VISIBLE);
            } else {
                holder.categoryText.setVisibility(View.INVISIBLE);
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatarImage, BitmapUtils.addImageWidthParam(teacher.avatar, coverSize), coverSize, R.drawable.avatar_default, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 2) {
            // 学习群
            final Group group = (Group) items.get(position);
            holder.nameText.setText(group.name);
            // The creator is read without a null check, so every group passed in needs one.
            holder.teacherNameText.setText(group.creator.name);
            // A missing category clears the slot, so text from a recycled row is not shown.
            if (group.category != null) {
                holder.popularityText.setText(group.category.name);
            } else {
                holder.popularityText.setText("");
            }
            if (group.price > 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals((double) group.price / 100));
            } else {
                holder.priceText.setText("免费");
            }
            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatarImage, BitmapUtils.addImageWidthParam(group.cover, coverSize), coverSize, R.drawable.avatar_default, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 4) {
            String title = ((SearchListTitle) items.get(position)).title;
            // The title is compared with the known section names to choose an icon; any other
            // title clears the icon, so a reused header does not keep the last one.
            if ("老师".equalsIgnoreCase(title)) {
                holder.titleIcon.setImageResource(R.drawable.islt_teacher);
            } else if ("学习群".equalsIgnoreCase(title)) {
                holder.titleIcon.setImageResource(R.drawable.islt_group);
            } else if ("直播课".equalsIgnoreCase(title)) {
                holder.titleIcon.setImageResource(R.drawable.islt_live);
            } else if ("课单".equalsIgnoreCase(title)) {
                holder.titleIcon.setImageResource(R.drawable.islt_abulm);
            } else if ("课".equalsIgnoreCase(title)) {
                holder.titleIcon.setImageResource(R.drawable.islt_course);
            } else if ("私密课单".equalsIgnoreCase(title)) {
                holder.titleIcon.setImageResource(R.drawable.islt_private);
            } else {
                holder.titleIcon.setImageDrawable(null);
            }
            holder.nameText.setText(title);
        } else if (type == 5) {

            String title = ((SearchListMore) items.get(position)).text;
            holder.nameText.setText(title);
        } else if (type == 6) {
            // 直播
            GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveBean = (GetLiveRecommedListData.LiveRecommedListData.LiveListBean) items.get(position);
            holder.nameText.setText(liveBean.name);
            holder.teacherNameText.setText(liveBean.teacherName);
            holder.popularityText.setText(liveBean.categoryName);

            if (liveBean.price > 0) {
                holder.priceText.setText("￥ " + CommonUtils.formatTwoDecimals((double) liveBean.price / 100));
            } else {
                holder.priceText.setText("免费");
            }
            // The start shows month, day and time, and the end shows only hours and minutes, so
            // the text reads as one date followed by a time range.
            holder.startTimeText.setText("时间：" + CalendarUtils.formatTime(liveBean.startTime, "MM月dd日 HH:mm") + "-" + CalendarUtils.formatTime(liveBean.endTime, "HH:mm"));
            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatarImage, BitmapUtils.addImageWidthParam(liveBean.cover, coverSize), coverSize, R.drawable.avatar_default, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Title and "more" rows have no divider, so their holders have none to adjust.
        if (type != 4 && type != 5) {
            // The cast assumes the divider sits in a RelativeLayout in every row layout that has
            // one.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerImage.getLayoutParams();
            // The divider runs full width under the last row of a section, where the next row has
            // another type. It is indented on every other row, including the last row of the whole
            // list, since that row has no next row to compare.
            if (position + 1 < getCount() && type != getItemViewType(position + 1)) {
                // 下一个类型不同
                params.leftMargin = 0;
            } else {
                // The indent is the size_10dip dimension truncated to int and then doubled.
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.size_10dip) * 2;
            }
            // Setting the params again applies the changed margin to a view that may already have
            // been laid out with another margin.
            holder.dividerImage.setLayoutParams(params);
        }
        return view;
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the rows are replaced and the
     * list is told to redraw.
     */
    public void setItems(ArrayList list) {
        if (list != null) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * One holder class serves all seven layouts; each row type fills a different subset of these
     * fields.
     */
    private class SearchAllHolder {
        RoundedImageView avatarImage;
        RoundedImageView cover;
        TextView nameText;
        TextView teacherNameText;
        TextView priceText;
        TextView popularityText;
        TextView courseCountText;
        RatingBar ratingBar;
        TextView evaluateCountText;
        TextView categoryText;
        TextView startTimeText;
        ImageView dividerImage;

        ImageView titleIcon;


    }


}
