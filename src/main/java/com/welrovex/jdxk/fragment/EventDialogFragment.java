/*
 * Shows a full-screen, transparent dialog that pages through pop-up ads, one EventFragment per ad,
 * in a ViewPager sized from the screen width. The ads arrive as a serialized array under the
 * "eventList" argument, which onCreate reads and onCreateView turns into child fragments. The
 * dialog reference is captured in onStart, and both the close button and any ad tap dismiss the
 * dialog through that shared field.
 */
package com.welrovex.jdxk.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.net.data.EventInforData;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventDialogFragment extends DialogFragment {

    private FragmentActivity activity;
    private List<EventInforData.EventInforBean.ListBean> eventList;
    private TabFragmentAdapter adapter;
    //创建集合充当adapter的数据源
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ViewPager viewPager;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Set in onStart from getDialog() and null before then, which is why both dismiss paths check
     * it first.
     */
    private Dialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
        activity = getActivity();
        Bundle bundle = getArguments();
        // Without a non-empty argument bundle, eventList stays null, and the loop in onCreateView
        // iterates it unchecked, so callers must supply "eventList".
        if (bundle != null && !bundle.isEmpty()) {
            EventInforData.EventInforBean.ListBean[] listBeen = (EventInforData.EventInforBean.ListBean[]) bundle.getSerializable("eventList");
            //将数组转换为列表
            eventList = Arrays.asList(listBeen);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(activity, R.layout.event_dialog_layout, null);
        ImageView iv_close = (ImageView) view.findViewById(R.id.edl_iv_close);
        viewPager = (ViewPager) view.findViewById(R.id.edl_vp_event);
        //初始化fragment
        for (EventInforData.EventInforBean.ListBean eventBean : eventList) {
            // Each ad gets its own EventFragment holding one bean under "eventBean", the key that
            // EventFragment.onCreate reads back.
            Bundle bundle = new Bundle();
            bundle.putSerializable("eventBean", eventBean);
            EventFragment eventFragment = new EventFragment();
            eventFragment.setArguments(bundle);
            //设置广告条目点击事件
            eventFragment.setOnAdClickListener(new EventFragment.OnAdClickListener() {
                @Override
                public void onAdClick(View v) {
                    //广告条目被点击时，dialog关闭
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            fragments.add(eventFragment);
        }
        // getChildFragmentManager is used because the pages are fragments nested inside this
        // dialog fragment.
        adapter = new TabFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        //根据屏幕宽度决定广告条目布局大小
        layoutParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        // The cast above throws unless the ViewPager's parent is a LinearLayout. Width is the
        // screen width minus 60 dp, and height keeps a 3:4 ratio using integer division: on a 1080
        // px screen where 60 dp is 180 px, width is 900 and height is 900*4/3 = 1200.
        // EventFragment requests its cover image at this same width.
        layoutParams.width = CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(60.0F);
        layoutParams.height = layoutParams.width * 4 / 3;
        viewPager.setLayoutParams(layoutParams);

        //给关闭按钮添加事件
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog's window is available by then. The transparent
        // background, zero dim and MATCH_PARENT size leave the inflated layout as the only visible
        // content over an undimmed screen.
        dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                //设置透明
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //设置动画
                window.setWindowAnimations(R.style.dialog_style);
                //设置背景色（暗）,范围0～1，1为全暗
                window.setDimAmount(0f);
                //设置宽高
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
