/*
 * Shows live courses as tabbed pages. onCreate binds the views and requests the live categories,
 * and cancelTasks builds one LiveRecommendFragment per stored category behind a fixed first tab
 * for all categories. The activity forwards every ViewPager scroll and selection callback to the
 * tab strip, and onPageSelected tells BaseFragment pages when they are hidden or shown. An
 * EmptyView over the content is set to state 3 when a load starts, then to 2 or 4, and tapping its
 * refresh layout loads again.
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
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.LiveRecommendFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveCategoriesData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveRecommendActivity extends RefreshListPage implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    /**
     * Parallel to fragments: index i in both lists is the same tab.
     */
    private List<String> tabTitles;
    /**
     * Fixed-size list over the response array, set by the load listener and read when the tabs are
     * built.
     */
    private List<GetLiveCategoriesData.LiveCategoriesData.CategoriesBean> categories;

    private EmptyView emptyView;
    private LinearLayout backView;
    private TextView titleText;

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Pages in tab order; index 0 is the all-categories page added first in onPopupDismissed.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private TabFragmentAdapter pagerAdapter;
    /**
     * Decides whether tabs stretch to fill the strip. It is computed from measured title widths
     * when the tabs are built.
     */
    private boolean shouldExpandTabs = true;

    /**
     * Index of the page last reported selected, starting at the first tab, so the page being left
     * can be notified.
     */
    private int currentPage = 0;

    private GetLiveCategoriesData categoriesRequestData;
    private BaseRequest<BaseResponseData> categoriesRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_recommend);
        initViews2();

        backView.setOnClickListener(this);

        categoriesRequestData = new GetLiveCategoriesData();

        emptyView = new EmptyView(this);
        // Attached to the activity's content root so its states cover the tab layout.
        emptyView.attachTo(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener()
        {
            @Override
            public void onEmptyViewClick(View view)
            {
                switch (view.getId())
                {
                    case R.id.empty_ll_refresh_layout:
                        // The refresh layout reruns the category load; other views in the empty
                        // view are ignored.
                        onFinish();
                        break;
                    default:
                        break;
                }
            }
        });

        onFinish();
    }


    /**
     * Sets the empty view to state 3, cancels any earlier category request and starts a new one.
     * On success the listener stores the categories and posts 101; otherwise it posts 102 with the
     * server message, or a default text when none is given.
     */
    private void onFinish()
    {
        emptyView.setState(3);
        if (categoriesRequest != null)
        {
            categoriesRequest.cancelRequest();
        }
        categoriesRequest = ApiService.getInstance().getLiveCategories(categoriesRequestData, new BaseRequest.BaseResponseListener<GetLiveCategoriesData.LiveCategoriesData>()
        {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<GetLiveCategoriesData.LiveCategoriesData> response)
            {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK)
                {
                    // categories must be set here before the tabs are built, since
                    // onPopupDismissed loops over it.
                    categories = Arrays.asList(response.data.categories);
                    handler.sendEmptyMessage(101);
                }
                else
                {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        message.obj = errorMessage;
                    }
                    else
                    {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(categoriesRequest);
    }

    /**
     * Builds the tabs from the stored categories, then sets the empty view to state 2.
     */
    @Override
    public void cancelTasks()
    {
        onPopupDismissed();
        emptyView.setState(2);
    }

    /**
     * Builds the tab pages and titles and attaches them to the pager and strip. Titles are
     * measured at a 15dp text size to decide whether the tabs should expand.
     */
    private void onPopupDismissed()
    {
        Paint paint = new Paint();
        paint.setTextSize(CommonUtils.dpToPx(15.0F));

        tabTitles = new ArrayList<>();

        // The first tab always uses category 0 with the name all, ahead of the categories from the
        // server.
        Bundle bundle = new Bundle();
        bundle.putInt("category", 0);
        bundle.putString("categoryName", "all");
        LiveRecommendFragment fragment = LiveRecommendFragment.newInstance(bundle);
        fragments.add(fragment);
        tabTitles.add("推荐");

        // The width sum starts with the first title; each category below adds its own title.
        int width = (int) (0 + paint.measureText("推荐"));

        // After the loop the sum is tested with 20dp per tab. For example, if dpToPx(20) gives 60
        // and four categories bring the titles to 600px, then 600 + 5×60 = 900 is below 1080 - 60
        // = 1020 on a 1080px-wide screen, so the tabs expand.
        for (int i = 0; i < categories.size(); i++)
        {
            GetLiveCategoriesData.LiveCategoriesData.CategoriesBean category = categories.get(i);


            bundle = new Bundle();
            bundle.putInt("category", category.code);
            bundle.putString("categoryName", category.name);
            // The cast runs after each addition, so fractional pixels are dropped at every step.
            width = (int) (width + paint.measureText(category.name));
            fragment = LiveRecommendFragment.newInstance(bundle);
            fragments.add(fragment);
            tabTitles.add(category.name);

        }
        // expand the tabs only when all titles plus spacing fit on the screen
        shouldExpandTabs = width + (categories.size() + 1) * CommonUtils.dpToPx(20.0F) < CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(20.0F);
        // The adapter and the title list share tab order with fragments.
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitleList(tabTitles);
        viewPager.setAdapter(pagerAdapter);

        tabStrip.customStyle = true;
        tabStrip.setShouldExpand(shouldExpandTabs);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);

        tabStrip.setViewPager(viewPager);
        // The activity forwards scroll and selection events to the strip itself in the callbacks
        // below.
        viewPager.addOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive, so nearby tabs are not
        // rebuilt on each swipe.
        viewPager.setOffscreenPageLimit(2);
    }


    @Override
    public void showFooterFail()
    {
        // Load failure shows the empty view in state 4, where the refresh layout can retry.
        emptyView.setState(4);
    }

    @Override
    public void hideFooter()
    {
        emptyView.setState(2);
    }

    /**
     * Finds the title, back button, tab strip and pager. The title text is set here as well.
     */
    private void initViews2()
    {
        titleText = (TextView) findViewById(R.id.tv_title_text);
        titleText.setText("精选直播课");
        backView = (LinearLayout) findViewById(R.id.title_left);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.alr_rsts_tab);
        viewPager = (ViewPager) findViewById(R.id.alr_vp);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.title_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Repeat selection of the same page sends no hide or show. For example, moving from tab 0 to
     * tab 2 calls onPageHidden on page 0 and onPageShown on page 2, then records 2. Pages that are
     * not a BaseFragment are skipped.
     */
    @Override
    public void onPageSelected(int position)
    {
        tabStrip.onPageSelected(position);
        if (currentPage != position)
        {
            if (fragments.get(currentPage) instanceof BaseFragment)
            {
                ((BaseFragment) fragments.get(currentPage)).onPageHidden();
            }
            if (fragments.get(position) instanceof BaseFragment)
            {
                ((BaseFragment) fragments.get(position)).onPageShown();
            }
            currentPage = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        tabStrip.onPageScrollStateChanged(state);
    }

}
