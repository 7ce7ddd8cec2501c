/*
 * Hosts two child pages in a pager, bought courses first and bought live courses second, switched
 * by two tab buttons, plus a message entry and a notes entry that lead to login when the user is
 * logged out. onCreateView builds the pager and registers a broadcast receiver. A message-count
 * broadcast toggles the new-message icon, and a user-change broadcast makes each child that
 * implements RefreshListener reload. Page visibility is forwarded to the child BaseFragments
 * through onPageSelected, onPageShown and onPageHidden. The static instance, set in onCreate and
 * cleared in onDestroy, gates that forwarding.
 */
package com.welrovex.jdxk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MessageActivity;
import com.welrovex.jdxk.activity.NotesActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.listener.RefreshListener;
import com.welrovex.jdxk.manager.HeartBeatManager;
import com.welrovex.jdxk.widget.viewpager.NoneScrollViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class BoughtFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private TextView tabLeft;
    private TextView tabRight;
    private View rootView;
    private NoneScrollViewPager viewPager;
    /**
     * The order is fixed: index 0 is the course page and index 1 the live page, matching both the
     * pager positions and the tags of the two tabs.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * This is the position of the child last reported as shown; onPageSelected uses it to hide the
     * previous child.
     */
    private int currentPage;
    private ChangeReceiver changeReceiver;
    private ImageView newMessageIcon;
    private TextView notesButton;
    private FrameLayout messageLayout;

    /**
     * Non-null from onCreate until onDestroy. While it is null, onPageShown and onPageHidden
     * return without forwarding anything.
     */
    private static BoughtFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = View.inflate(context, R.layout.fragment_boughtfrg, null);
        tabLeft = (TextView) rootView.findViewById(R.id.fb_tv_left);
        // Each tab's tag is the pager position that onClick passes to setCurrentItem.
        tabLeft.setTag(0);
        tabRight = (TextView) rootView.findViewById(R.id.fb_tv_right);
        tabRight.setTag(1);
        viewPager = (NoneScrollViewPager) rootView.findViewById(R.id.fb_nsvp_viewpager);
        viewPager.setLocked(true);
        messageLayout = (FrameLayout) rootView.findViewById(R.id.fb_message_layout);
        notesButton = (TextView) rootView.findViewById(R.id.fb_notes);
        newMessageIcon = (ImageView) rootView.findViewById(R.id.fb_new_message);

        //初始化两个fragment --- 已买课程和已买公开课
        MyCourseFragment boughtCourseFrag = new MyCourseFragment();
        MyLiveFragment boughtLiveCourseFrag = new MyLiveFragment();
        fragments.add(boughtCourseFrag);
        fragments.add(boughtLiveCourseFrag);

        TabFragmentAdapter tabAdapter = new TabFragmentAdapter(getFragmentManager(), fragments);

        //viewpager缓存的数量
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(this);

        // Right after setAdapter this is the first position, so the bought-course page is the one
        // announced as shown.
        currentPage = viewPager.getCurrentItem();
        updateMessageVisibility(currentPage);
        onPageShown();

        // Registers the receiver with the hosting activity. It must be matched by the unregister
        // in onDestroy.
        cancelRequests();
        //设置默认选择的是第一个
        tabLeft.setSelected(true);
        tabLeft.setTextColor(Color.WHITE);
        tabRight.setSelected(false);
        tabRight.setTextColor(Color.parseColor("#0096FF"));
        tabLeft.setOnClickListener(this);
        tabRight.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        notesButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * On page 0 both entries are visible. On page 1 the notes button becomes INVISIBLE rather than
     * GONE, so it keeps its space and the message entry does not shift.
     */
    private void updateMessageVisibility(int currentPage) {
        if (currentPage == 0) {
            messageLayout.setVisibility(View.VISIBLE);
            notesButton.setVisibility(View.VISIBLE);
        } else {
            messageLayout.setVisibility(View.VISIBLE);
            notesButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getPageName()
    {
        return "我的_已购页";
    }


    // 当button点击的时候触发，切换 已买课程|已买公开课 fragment页面，或打开消息、笔记
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fb_tv_left:
                // Both tabs are cleared before one is selected. The selected tab gets white text
                // and the other gets #0096FF.
                tabLeft.setSelected(false);
                tabRight.setSelected(false);
                tabLeft.setSelected(true);
                tabLeft.setTextColor(Color.WHITE);
                tabRight.setTextColor(Color.parseColor("#0096FF"));

                //跳转到相应页面
                viewPager.setCurrentItem((Integer) view.getTag());
                break;

            case R.id.fb_tv_right:
                tabLeft.setSelected(false);
                tabRight.setSelected(false);
                tabRight.setSelected(true);
                tabRight.setTextColor(Color.WHITE);
                tabLeft.setTextColor(Color.parseColor("#0096FF"));

                //跳转到相应页面
                viewPager.setCurrentItem((Integer) view.getTag());
                break;
            case R.id.fb_message_layout:
                // The analytics event is sent before the login check, so taps from logged-out
                // users are counted too.
                HashMap<String,String> params = new HashMap<>();
                params.put("tab","mycourse");
                MobclickAgent.onEvent(getActivity(),"MyInfo_message",params);
                if(AppConfig.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }
                break;
            case R.id.fb_notes:

                if(!AppConfig.getInstance().isLoggedIn()){
                    startActivity(new Intent(getActivity(), LoginFirstActivity.class));
                }else{
                    startActivity(new Intent(getActivity(), NotesActivity.class));
                }
                break;
        }
    }

    /**
     * Creates the receiver only once and registers it for the user-change and message-count
     * actions. It is called from onCreateView.
     */
    private void cancelRequests()
    {
        if(changeReceiver == null)
        {
            changeReceiver = new ChangeReceiver();
        }

        IntentFilter filter = new IntentFilter();
        //添加过滤字符串，过滤action一样的广播，然后里面自己进行过滤
        filter.addAction("com.welrovex.jdxk.changeuser");
        filter.addAction("com.welrovex.jdxk.meeeagecountchange");
        getActivity().registerReceiver(changeReceiver,filter);
    }

    /**
     * Unregisters the receiver from the activity; this runs only from onDestroy.
     */
    private void cancelTasks()
    {
        if(changeReceiver != null)
        {
            getActivity().unregisterReceiver(changeReceiver);
        }
    }

    private class ChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.welrovex.jdxk.meeeagecountchange".equals(intent.getAction()))
            {
                // A missing extra defaults to 0, which hides the icon.
                int count = intent.getIntExtra("count",0);
                updateMessageBadge(count);
            } else if ("com.welrovex.jdxk.changeuser".equals(intent.getAction()))
            {
                //修改了用户，刷新数据
                for (Fragment fragment : fragments)
                {
                    if (fragment instanceof RefreshListener)
                    {
                        ((RefreshListener) fragment).onRefresh();
                    }
                }
            }
        }
    }

    /**
     * The icon only shows or hides. For example, a count of 3 and a count of 1 both make it
     * visible, while 0 or any negative count removes it with GONE.
     */
    private void updateMessageBadge(int count)
    {
        if (count <= 0)
        {
            newMessageIcon.setVisibility(View.GONE);
        } else {
            newMessageIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        cancelTasks();
        // Clearing the static reference makes later onPageShown and onPageHidden calls return
        // early.
        instance = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        
    }

    @Override
    public void onPageSelected(int position)
    {
        // Both casts require every child to be a BaseFragment. For example, tapping the right tab
        // from the left one gives position 1 with currentPage 0. The live page is shown, then the
        // course page is hidden, and currentPage becomes 1.
        BaseFragment nextFragment = (BaseFragment) fragments.get(position);
        BaseFragment currentFragment = (BaseFragment) fragments.get(currentPage);
        nextFragment.onPageShown();
        currentFragment.onPageHidden();
        currentPage = position;

        updateMessageVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Forwards "shown" to the current child and cancels the heartbeat's current task. onPageHidden
     * mirrors this by restarting it. If this runs before onCreateView, viewPager is null, and the
     * resulting exception is only printed.
     */
    @Override
    public void onPageShown() {
        super.onPageShown();
        try {
            if (instance == null) return;
            BaseFragment fragment = (BaseFragment) fragments.get(viewPager.getCurrentItem());
            fragment.onPageShown();
            HeartBeatManager.getInstance().cancelCurrentTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
        try {
            if (instance == null) return;
            BaseFragment fragment = (BaseFragment) fragments.get(viewPager.getCurrentItem());
            fragment.onPageHidden();
            HeartBeatManager.getInstance().restartCurrentTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
