/*
 * Lets the user pick students of one group across two tab pages and returns the picked ids to the
 * caller. The group id comes from the intent and, with one HashMap of selected ids created here,
 * is handed to both page fragments, so a pick made on either tab lands in the same map. The
 * select-all button and the select-all state work only on the fragment of the current page. When
 * onLoad is invoked, the count badge and the select-all state are refreshed from the map and the
 * current page. The OK button returns the map's keys as a long array under "select" with
 * RESULT_OK.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.SelectAllStudentFragment;
import com.welrovex.jdxk.fragment.SelectPunchStudentFragment;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 学生选择界面
 */
public class SelectStudentActivity extends BaseActivity implements OnPageChangeListener, LoadListener {

    private TabFragmentAdapter adapter;
    // 标签栏
    private PagerSlidingTabStrip    tabStrip;
    private ViewPager               viewPager;
    private ArrayList<Fragment>     fragments;
    /**
     * Page that last received onPageShown, so onPageSelected knows which fragment to hide; starts
     * at 0 to match the pager's first item.
     */
    private int currentPage = 0;

    // 标签的名称
    private String[] tabTitles = new String[]{ "按打卡时间筛选", "群组全部成员"};

    // 已选学生, 由各页面共享
    private HashMap<Long, Boolean>  selectedStudents;
    /**
     * -1 when the intent carries no "groupId"; passed unchanged to both fragments.
     */
    private long                    groupId;
    // 全选相关控件
    private ImageView               selectAllImage;
    private TextView                selectAllText;
    private TextView                selectCountText;
    // 确定按钮
    private TextView                okText;
    // 标识是否全选
    private boolean allSelected = false;
    /**
     * 初始化标签和加载界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_student);
        pendingTag="学生选择页";
        // The views are bound first because initFragments uses viewPager and tabStrip, and
        // initListeners uses the select-all and OK views.
        cancelTasks();
        initFragments();
        initListeners();
    }

    @Override
    protected void onResume() {
        // The cast requires every page fragment to be a BaseFragment; only the visible page is
        // told it is shown or hidden.
        super.onResume();
        ((BaseFragment)fragments.get(viewPager.getCurrentItem())).onPageShown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((BaseFragment) fragments.get(viewPager.getCurrentItem())).onPageHidden();
    }

    /**
     * 初始化View
     */
    private void cancelTasks(){
        // Binds the pager, tab strip and footer controls. The back arrow finishes without setting
        // a result, so the caller gets RESULT_CANCELED.
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.show_tabs);

        findViewById(R.id.title_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.title_text)).setText("选择成员");
        selectAllImage = (ImageView)findViewById(R.id.image_select_all);
        selectAllText = (TextView)findViewById(R.id.text_select_all);
        selectCountText = (TextView)findViewById(R.id.text_select_count);
        okText = (TextView)findViewById(R.id.text_ok);
    }

    /**
     * Only renders allSelected; callers must update the flag before calling this.
     */
    private void updateSelectAllView(){
        if(allSelected){
            selectAllImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_select_icon));
            selectAllText.setText("取消全选");
        }else{
            selectAllImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_disselect_bg));
            selectAllText.setText("选择全部");
        }
    }
    /**
     * 初始化界面和设置监听
     */
    private void initFragments(){
        // One map instance shared by both fragments; the OK handler reads only its keys.
        selectedStudents = new HashMap<Long, Boolean>();
        groupId = getIntent().getLongExtra("groupId", -1);

        fragments = new ArrayList<Fragment>();
        // The order of adds sets the tab index (0 is the punch-time page, 1 the full-member page)
        // and must match the order of tabTitles.
        fragments.add(SelectPunchStudentFragment.newInstance(groupId, selectedStudents));
        fragments.add(SelectAllStudentFragment.newInstance(groupId, selectedStudents));

        adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        adapter.setTitles(tabTitles);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        tabStrip.setViewPager(viewPager);
        // tab 样式
        initTabStrip();
    }

    /**
     * 初始化点击事件
     */
    private void initListeners(){
        // 点击全选按钮
        OnClickListener selectAllListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles only the page on screen. Example: on tab 1 with allSelected false, a tap
                // sets it to true and calls selectAll on SelectAllStudentFragment.
                int current = viewPager.getCurrentItem();
                if (allSelected) {
                    allSelected = false;
                    if (fragments.get(current) instanceof SelectAllStudentFragment) {
                        ((SelectAllStudentFragment) fragments.get(current)).deselectAll();
                    }else if (fragments.get(current) instanceof SelectPunchStudentFragment) {
                        ((SelectPunchStudentFragment) fragments.get(current)).deselectAll();
                    }
                } else {
                    // 全选页面
                    allSelected = true;
                    if (fragments.get(current) instanceof SelectAllStudentFragment) {
                        ((SelectAllStudentFragment) fragments.get(current)).selectAll();
                    }else if (fragments.get(current) instanceof SelectPunchStudentFragment) {
                        ((SelectPunchStudentFragment) fragments.get(current)).selectAll();
                    }
                }
                updateSelectAllView();
            }
        };
        selectAllText.setOnClickListener(selectAllListener);
        selectAllImage.setOnClickListener(selectAllListener);

        // 确定按钮的点击事件
        okText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids come out in HashMap iteration order, not in the order they were picked; an
                // empty map still returns an empty array with RESULT_OK.
                long[] select = new long[selectedStudents.size()];
                Iterator iter = selectedStudents.entrySet().iterator();
                int index = 0;
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    select[index] = (Long) entry.getKey();
                    index++;
                }

                Intent intent = new Intent();
                intent.putExtra("select", select);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 初始化tab的样式
     */
    private void initTabStrip() {
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * pageView的监听
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The activity is the pager's listener, so it must pass scroll events on to the tab strip
        // itself.
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Show and hide are sent only on a real page change. Example: moving from 0 to 1 hides the
        // punch fragment, shows the full-member fragment and sets currentPage to 1.
        if(currentPage!=position){
            if(fragments.get(currentPage) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(currentPage)).onPageHidden();
            }
            if(fragments.get(position) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(position)).onPageShown();
            }

            currentPage=position;
        }
        tabStrip.onPageSelected(position);
        // 更新全选显示结果
        if (fragments.get(position) instanceof SelectAllStudentFragment) {
            // The flag is reloaded from the newly selected page, so the button reflects that page
            // rather than the page just left.
            allSelected = ((SelectAllStudentFragment) fragments.get(position)).initFooter();
        }else if(fragments.get(position) instanceof SelectPunchStudentFragment){
            allSelected = ((SelectPunchStudentFragment) fragments.get(position)).initFooter();
        }
        updateSelectAllView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }


    /**
     * 刷新已选数量和全选状态
     */
    @Override
    public void onLoad() {
        // The badge shows the number of keys in the shared map; INVISIBLE keeps its layout space
        // when nothing is picked.
        if(selectedStudents.size() > 0) {
            selectCountText.setVisibility(View.VISIBLE);
            selectCountText.setText(selectedStudents.size() + "");
        }else{
            selectCountText.setVisibility(View.INVISIBLE);
        }

        // The select-all state is taken again from the current page, because the load may have
        // changed what that page shows.
        int current = viewPager.getCurrentItem();
        if (fragments.get(current) instanceof SelectAllStudentFragment) {
            allSelected = ((SelectAllStudentFragment) fragments.get(current)).initFooter();
        }else if (fragments.get(current) instanceof SelectPunchStudentFragment) {
            allSelected = ((SelectPunchStudentFragment) fragments.get(current)).initFooter();
        }
        updateSelectAllView();
    }
}
