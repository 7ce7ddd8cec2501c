/*
 * Displays one pop-up ad as a rounded cover image. On tap it opens the screen chosen by the ad's
 * type, records the click and then notifies an optional listener. The ad bean comes from the
 * "eventBean" argument set by the hosting dialog, and the image is fetched at the same width the
 * dialog gives its ViewPager. The listener is set by the dialog before the fragment is shown, and
 * it is how the dialog learns to dismiss itself.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ClickStatisData;
import com.welrovex.jdxk.net.data.EventInforData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

/**
 * 弹窗广告fragment
 */
public class EventFragment extends BaseLoadListFragment {
    /**
     * Read once in onCreate from "eventBean"; it stays null when the fragment has no arguments.
     */
    private EventInforData.EventInforBean.ListBean event;
    private RoundedImageView coverImage;

    @Override
    public String getPageName() {
        return "广告弹窗";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            event = (EventInforData.EventInforBean.ListBean) bundle.getSerializable("eventBean");
        }

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the inherited context and stores the view in the inherited rootView field.
        rootView = View.inflate(context, R.layout.event_fragment_layout, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化内容区域
        coverImage = (RoundedImageView) view.findViewById(R.id.efl_ri_event_cover);

        try {
            // The width, screen width minus 60 dp, matches the ViewPager width set in
            // EventDialogFragment. It is both appended to the image URL through addImageWidthParam
            // and passed to the fetcher.
            ImageFetcher3.getInstance().fetchImage(coverImage, BitmapUtils.addImageWidthParam(event.pic,CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(60.0F)), CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(60.0F), -1, false);
        } catch (Exception e) {
            // Any exception here, such as one caused by a null event, is only printed, so the
            // cover still gets its click handler below.
            e.printStackTrace();
        }
        //封面点击事件
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type selects the target screen. For types 1, 2, 4, 5, 11, 13 and 14, target must
                // parse as a long. Otherwise Long.parseLong throws NumberFormatException out of
                // this handler before the click is recorded or the listener runs. Type 3 uses
                // target as a URL.
                if (event.type == 1) {
                    // Each branch builds an Intent, starts it and then calls recordClick, so a new
                    // type needs all three steps to be counted.
                    Intent intent = new Intent(getActivity(), CourseActivity.class);
                    intent.putExtra("courseId", Long.parseLong(event.target));
                    startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 2) {
                    Intent intent = new Intent(getActivity(), AlbumActivity.class);
                    intent.putExtra("albumId", Long.parseLong(event.target));
                    startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 3) {
                    // Besides the URL, this branch also passes the ad title under "title".
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", event.target);
                    intent.putExtra("title", event.title);
                    startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 4) {
                    Intent intent = new Intent(getActivity(), TeacherActivity.class);
                    intent.putExtra("teacherId", Long.parseLong(event.target));
                    startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 5) {
                    Intent intent = new Intent(getActivity(), TopicActivity.class);
                    intent.putExtra("topicId", Long.parseLong(event.target));
                    startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 11) {
                    Intent intent = new Intent(getActivity(), GroupActivity.class);
                    intent.putExtra("groupId", Long.parseLong(event.target));
                    startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 13) {
                    // Types 13 and 14 start their activity through the inherited context field
                    // rather than the fragment.
                    Intent intent = new Intent(context, LiveDetailActivity.class);
                    intent.putExtra("liveId", Long.parseLong(event.target));
                    context.startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                } else if (event.type == 14) {
                    Intent intent = new Intent(context, TryStudyEntrenceActivity.class);
                    intent.putExtra("packageId", Long.parseLong( event.target));
                    context.startActivity(intent);
                    //点击广告后需要记录一下
                    recordClick(event.id);
                }
                // Reached on every tap, including types that match no branch, so the host dialog
                // is dismissed even when nothing was opened.
                if (clickListener != null) {
                    clickListener.onAdClick(v);
                }
            }
        });

    }

    //记录广告点击情况
    private void recordClick(long id) {
        // Builds a click-statistics body tagged "popupAd" with the ad id and sends it through
        // ApiService. The response listener is empty, so the result is never inspected.
        ClickStatisData body = new ClickStatisData();
        body.id = id;
        body.key = "popupAd";
        ApiService.getInstance().clickStatis(body, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int i, String s, BaseResponse<BaseResponseData> baseResponse) {

            }
        });
    }

    //设置点击事件监听接口
    private OnAdClickListener clickListener;

    /**
     * Holds a single listener and replaces any earlier one. EventDialogFragment sets it right
     * after constructing the fragment.
     */
    public void setOnAdClickListener(OnAdClickListener listener) {
        clickListener = listener;
    }

    /**
     * Fired by the cover's click handler with the tapped view, after any navigation and click
     * recording.
     */
    public  interface OnAdClickListener{
        void onAdClick(View v);
    }
}
