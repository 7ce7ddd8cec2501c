/*
 * Builds the home page's daily-recommendation block from a DailyRecommends object:
 * setDailyRecommends sets the title and rebuilds one inflated row per recommendation inside
 * item_layout. Each row shows the course name, the teacher name and an avatar sized to a 60dip row
 * height. Tapping the teacher name opens the teacher page. Tapping the row first reports the click
 * (an analytics event plus a request through ApiService) and then opens a page chosen by the
 * item's targetType.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.bean.DailyRecommends;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ClickDailyData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class DailyRecommendView extends LinearLayout {

    private Context context;

    private TextView titleView;
    private LinearLayout itemLayout;

    private String title;
    private DailyRecommends.DailyRecommend[] recommendItems;

    private int itemHeight;

    public DailyRecommendView(Context context) {
        this(context, null);
    }

    public DailyRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Row height in pixels, used both as the avatar size and as the width passed when building
        // the avatar URL.
        itemHeight = (int) getResources().getDimension(R.dimen.size_60dip);
        View view = LayoutInflater.from(context).inflate(R.layout.header_index_daily_recommend, this, true);
        itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
        titleView = (TextView) view.findViewById(R.id.title_text);

        // Starts as an empty array so the field is non-null before any data arrives.
        recommendItems = new DailyRecommends.DailyRecommend[]{};
    }

    /**
     * recommends must be non-null; its list replaces the current items and the rows are rebuilt at
     * once.
     */
    public void setDailyRecommends(DailyRecommends recommends) {
        this.recommendItems = recommends.recommendList;
        this.title = recommends.title;
        titleView.setText(title);
        addItemViews();
    }

    private void addItemViews() {
        LinearLayout.LayoutParams itemLayoutParams;
        View itemView;
        ImageView divideView;

        // A null or empty list returns before removeAllViews, so rows from an earlier call stay on
        // screen.
        if (recommendItems != null && recommendItems.length > 0) {
            itemLayout.removeAllViews();
            for (int i = 0; i < recommendItems.length; i++) {
                itemView = createItemView(recommendItems[i]);
                divideView = (ImageView) itemView.findViewById(R.id.ilid_divide);
                RelativeLayout.LayoutParams divideLayoutParams = (RelativeLayout.LayoutParams) divideView.getLayoutParams();
                // The first row's divider spans the full width; each later row's divider starts
                // 15dp in from the left.
                if (i == 0) {
                    divideLayoutParams.leftMargin = 0;
                } else {
                    divideLayoutParams.leftMargin = CommonUtils.dpToPx(15);
                }
                divideView.setLayoutParams(divideLayoutParams);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                itemLayout.addView(itemView);
            }
        }
    }

    private View createItemView(final DailyRecommends.DailyRecommend recommend) {
        // Inflated with a null parent; addItemViews gives it MATCH_PARENT width and WRAP_CONTENT
        // height layout params afterwards.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_list_index_daily_recommend, null);
        RoundedImageView avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);

        TextView courseName = (TextView) itemView.findViewById(R.id.name);
        TextView teacherName = (TextView) itemView.findViewById(R.id.teacher_name);

        courseName.setText(recommend.courseName);
        teacherName.setText(recommend.teacherName);

        teacherName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the item's teacherId, not targetId, so the teacher link opens whatever the
                // row's target type is.
                Intent intent = new Intent(context, TeacherActivity.class);
                intent.putExtra("teacherId", recommend.teacherId);
                context.startActivity(intent);
            }
        });

        String avatarUrl = recommend.teacherAvatar;

        // A failure while starting the avatar load is swallowed so that one bad item does not stop
        // the list from being built.
        try {
            ImageFetcher3.getInstance().fetchImage(avatar, BitmapUtils.addImageWidthParam(avatarUrl, itemHeight), itemHeight, R.drawable.album_default_icon, false);
        } catch (Exception e) {
            // 头像加载失败时忽略
        }

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap is reported, including taps on target types that open nothing.
                reportClick(recommend.id);
                // Target types: 1 opens a course, 2 an album, 4 a teacher and 5 a topic, each with
                // targetId in the matching extra; 0, 3 and any other value open nothing.
                if (recommend.targetType == 3) {
                    return;
                } else if (recommend.targetType == 0) {
                    return;
                } else if (recommend.targetType == 1) {
                    Intent intent = new Intent(context, CourseActivity.class);
                    intent.putExtra("courseId", recommend.targetId);
                    context.startActivity(intent);
                } else if (recommend.targetType == 2) {
                    Intent intent = new Intent(context, AlbumActivity.class);
                    intent.putExtra("albumId", recommend.targetId);
                    context.startActivity(intent);
                } else if (recommend.targetType == 4) {
                    Intent intent = new Intent(context, TeacherActivity.class);
                    intent.putExtra("teacherId", recommend.targetId);
                    context.startActivity(intent);
                } else if (recommend.targetType == 5) {
                    Intent intent = new Intent(context, TopicActivity.class);
                    intent.putExtra("topicId", recommend.targetId);
                    context.startActivity(intent);
                }
            }
        });

        return itemView;
    }

    /**
     * Sends an analytics event tagged pos=recommend and posts the item id to the daily-recommend
     * click endpoint; the response is ignored.
     */
    private void reportClick(long id) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("pos", "recommend");
        MobclickAgent.onEvent(context, "Home_daily", param);

        ClickDailyData clickData = new ClickDailyData();
        clickData.id = id;

        ApiService.getInstance().clickDailyRecommend(clickData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }
}
