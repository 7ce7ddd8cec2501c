/*
 * Loads the teacher categories from the server and shows them as swipeable tabs, each page backed
 * by a TeachersFragment. onCreate binds the views, attaches an EmptyView and calls onFinish, which
 * starts the category request; its response posts message 101 or 102 to the base page's handler.
 * cancelTasks builds the fragments, adapter and tab strip from the loaded categories, while
 * showFooterFail and hideFooter only switch the empty view's state. ViewPager events are forwarded
 * to the tab strip, and page selection tells the leaving and entering fragments they were hidden
 * or shown.
 */
package com.welrovex.jdxk.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.bean.TeacherCategory;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.TeachersFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetTeacherCategoriesData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeachersActivity extends RefreshListPage implements ViewPager.OnPageChangeListener,View.OnClickListener{

    private LinearLayout titleLeft;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private BaseRequest<BaseResponseData> categoryRequest;
    private GetTeacherCategoriesData categoryRequestData;
    private List<TeacherCategory> categories;
    private TextView titleView;
    /**
     * Appended to once per category in onPopupDismissed and never cleared here; index i matches
     * categories and categoryNames at i.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private boolean shouldExpandTabs=true;
    private List<String> categoryNames;
    private EmptyView emptyView;
    /**
     * Starts at 0 to match the ViewPager's first page; onPageSelected uses it to find the fragment
     * being left.
     */
    private int currentPage = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_recommend);
        bindViews();
        titleLeft.setOnClickListener(this);
        categoryRequestData = new GetTeacherCategoriesData();
        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(android.R.id.content));
        // Tapping the refresh layout inside the empty view reruns onFinish, so it acts as a retry
        // for the category load.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {

            @Override
            public void onEmptyViewClick(View v) {
                switch (v.getId()) {
                case R.id.empty_ll_refresh_layout:
                    onFinish();
                    break;
                default:
                    break;
                }
            }
        });
        // Starts the first load as soon as the views and empty view are ready.
        onFinish();
    }

    private void onFinish(){
        emptyView.setState(3);
        // Cancels any request still in flight so a retry does not leave two responses writing
        // categories.
        if(categoryRequest!=null){
            categoryRequest.cancelRequest();
        }
        categoryRequest = ApiService.getInstance().getTeacherCategories(categoryRequestData, new BaseRequest.BaseResponseListener<GetTeacherCategoriesData.TeacherCategoryResponseData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<GetTeacherCategoriesData.TeacherCategoryResponseData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // Arrays.asList gives a fixed-size list backed by the response array, which
                    // onPopupDismissed only reads.
                    categories = Arrays.asList(response.data.categories);
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    // An empty or missing server message is replaced by a fixed fallback text, so
                    // msg.obj is never null for message 102.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        msg.obj = errorMessage;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        // Hands the request to the base page's addRequest so it is tracked with the page's other
        // requests.
        addRequest(categoryRequest);
    }

    @Override
    public void cancelTasks(){
        // Reads categories, so it relies on a successful response having set that list first.
        onPopupDismissed();
        emptyView.setState(2);
    }

    private void onPopupDismissed(){
        Paint paint=new Paint();
        paint.setTextSize(CommonUtils.dpToPx(15.0F));
        categoryNames = new ArrayList<String>();
        // Sum of title widths measured at 15dp; the += casts each float width to int. Example:
        // three titles totalling 300 px with 20dp at 40 px give (3+1)*40+300 = 460, so tabs expand
        // only when the screen width minus 40 exceeds 460 px.
        int textLength=0;

        for (int i = 0; i < categories.size(); i++) {
            TeacherCategory category = categories.get(i);
            Bundle data = new Bundle();
            // TeachersFragment receives the category id under "category" and its name under
            // "categoryName".
            data.putLong("category", category.id);
            data.putString("categoryName", category.name);
            textLength+=paint.measureText(category.name);
            TeachersFragment fragment = TeachersFragment.newInstance(data);
            fragments.add(fragment);
            categoryNames.add(category.name);
        }

        // Expand the tabs only when all titles fit within the screen width
        shouldExpandTabs=(categories.size()+1)*CommonUtils.dpToPx(20.0F)+textLength<CommonUtils.getScreenSizeFromApp()[0]-CommonUtils.dpToPx(20.0F);

        // The adapter and tab strip both use the fragment and title lists built above, so their
        // order decides tab order.
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitleList(categoryNames);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.customStyle=true;
        tabStrip.setShouldExpand(shouldExpandTabs);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        // Styling is set before setViewPager so the strip's tabs are built with these settings.
        tabStrip.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    public void showFooterFail(){
        emptyView.setState(4);
    }

    @Override
    public void hideFooter() {
        emptyView.setState(2);
    }
    /**
     * Must run before onCreate attaches the click listener, since titleLeft is null until found
     * here.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_title_text);
        titleView.setText("全部老师");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.alr_rsts_tab);
        viewPager = (ViewPager) findViewById(R.id.alr_vp);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                // The left title area behaves like the system back button.
                onBackPressed();
                break;
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
        // Selecting the page already recorded does nothing; otherwise the old fragment is told it
        // is hidden before the new one is told it is shown, then currentPage is updated.
        if(currentPage!=position){
            if(fragments.get(currentPage) instanceof BaseFragment){
                ((BaseFragment)fragments.get(currentPage)).onPageHidden();
            }
            if(fragments.get(position) instanceof BaseFragment){
                ((BaseFragment)fragments.get(position)).onPageShown();
            }
            currentPage=position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }
}
