/*
 * Shows a slide deck inside a frame that holds three panels (add, screen and preparing); each of
 * showAdd, showScreen and showPreparing makes one of them visible. setPageDatas inflates one page
 * view per ClassSlides.Slide, tags it, and hands the array to a PptPagerAdapter2 inside a
 * ViewPager. The page-change listener refreshes the "n/total" text and reports the selected index
 * to the ControlListener. Title clicks go to OnPptTitleClickListener, and setIndex, getIndex and
 * getSlideId move or read the pager within the bounds of the slide array.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.PptPagerAdapter2;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.listener.ControlListener;

public class PPTBlackBoard extends FrameLayout{
    /**
     * Kept so setPageDatas can inflate page views.
     */
    private Context context;
    private LinearLayout addLayout;
    private FrameLayout screenLayout;
    private LinearLayout preparingLayout;
    private ViewPager viewPager;
    private TextView pageNumText;
    private LinearLayout addButtonLayout;
    private TextView titleText;
    private RelativeLayout titleLayout;
    private TextView leftTitleText;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private FrameLayout rootLayout;

    /**
     * Starts as an empty array rather than null, so setPageDatas' check passes on the first call,
     * and setIndex and getSlideId treat the deck as having 0 slides.
     */
    private ClassSlides.Slide[] slides;
    private View[] pageViews;
    private PptPagerAdapter2 adapter;
    private ControlListener blackboardListener;
    private OnPptTitleClickListener titleClickListener;

    public PPTBlackBoard(Context context) {
        this(context, null);
    }

    public PPTBlackBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ppt_blackboard_view, this, true);

        rootLayout = (FrameLayout) view.findViewById(R.id.layout_root);
        addLayout = (LinearLayout) view.findViewById(R.id.layout_ppt_add);
        screenLayout = (FrameLayout) view.findViewById(R.id.layout_ppt_screen);
        preparingLayout = (LinearLayout) view.findViewById(R.id.layout_ppt_preparing);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pageNumText = (TextView) view.findViewById(R.id.text_ppt_page_num);
        addButtonLayout = (LinearLayout) view.findViewById(R.id.layout_add);
        titleText = (TextView) view.findViewById(R.id.title_text);

        titleLayout = (RelativeLayout) view.findViewById(R.id.layout_ppt_title);
        leftTitleText = (TextView) view.findViewById(R.id.text_ppt_title_left);
        // Both the left text and the left icon report onTitleLeftClick.
        leftTitleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleClickListener != null) {
                    titleClickListener.onTitleLeftClick();
                }
            }
        });
        leftIcon = (ImageView) view.findViewById(R.id.image_ppt_left_icon);
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleClickListener != null) {
                    titleClickListener.onTitleLeftClick();
                }
            }
        });
        rightIcon = (ImageView) view.findViewById(R.id.image_ppt_right_icon);
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleClickListener != null) {
                    titleClickListener.onTitleRightClick();
                }
            }
        });
        slides = new ClassSlides.Slide[0];
        pageViews = new View[0];
        // blackboardListener is still null here; setOnBlackboardChangeListener later hands the
        // listener to this adapter.
        adapter = new PptPagerAdapter2(pageViews, blackboardListener);
        viewPager.setAdapter(adapter);
        // Field initializers run before the constructor body, so pageChangeListener, declared
        // further down, is already assigned here.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * 准备阶段
     */
    public void showPreparing() {
        addLayout.setVisibility(GONE);
        screenLayout.setVisibility(GONE);
        preparingLayout.setVisibility(VISIBLE);
    }

    /**
     * 屏幕显示
     */
    public void showScreen() {
        addLayout.setVisibility(GONE);
        screenLayout.setVisibility(VISIBLE);
        preparingLayout.setVisibility(GONE);
    }

    /**
     * 上课页面加 +
     */
    public void showAdd() {
        addLayout.setVisibility(VISIBLE);
        screenLayout.setVisibility(GONE);
        preparingLayout.setVisibility(GONE);
        // Each call attaches a new listener; the add button reports onReset to the
        // ControlListener.
        addButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blackboardListener != null) {
                    blackboardListener.onReset();
                }
            }
        });
    }

    public void setPageDatas(ClassSlides.Slide[] slides) {
        // The check is on the field, not the argument. Example: 5 slides give 5 page views and the
        // text "1/5" while page 0 is current.
        if (this.slides != null) {
            this.slides = slides;
            pageViews = new View[this.slides.length];
            for (int i = 0; i < this.slides.length; i++) {
                ClassSlides.Slide slide = this.slides[i];
                View pageView = LayoutInflater.from(context).inflate(R.layout.item_ppt, null);
                pageView.setTag(slide.content);
                // The two drawable ids serve only as tag keys, for the page index and the Slide;
                // the plain tag holds the slide content.
                pageView.setTag(R.drawable.ic_launcher, i);
                pageView.setTag(R.drawable.add_note, slide);
                pageViews[i] = pageView;
            }
            adapter.setViews(pageViews);
            // Setting the adapter again makes the ViewPager drop its pages and rebuild them from
            // the new array.
            viewPager.setAdapter(adapter);
            pageNumText.setText((viewPager.getCurrentItem() + 1) + "/" + pageViews.length);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The display is 1-based; the current item equals position here.
            pageNumText.setText((viewPager.getCurrentItem() + 1) + "/" + pageViews.length);
            if (blackboardListener != null) {
                blackboardListener.onSelect(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setOnBlackboardChangeListener(ControlListener listener) {
        blackboardListener = listener;
        // Passed on to the adapter as well, since the adapter was created with a null listener.
        if (adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    public void setIndex(int index) {
        // Out-of-range indexes are ignored without any callback.
        if (slides == null || index < 0 || index >= slides.length) {
            return;
        }
        viewPager.setCurrentItem(index);
    }

    public long getSlideId() {
        int index = viewPager.getCurrentItem();
        // Returns 0 when there is no current slide, for example with an empty deck.
        if (index < 0 || slides == null){
            return 0;
        }
        if (index >= slides.length) {
            return 0;
        }
        return slides[index].id;
    }
    public int getIndex() {
        return viewPager.getCurrentItem();
    }

    public void setmOnPptTitleClickListener(OnPptTitleClickListener listener) {
        titleClickListener = listener;
    }


    public interface OnPptTitleClickListener {
        void onTitleLeftClick();

        void onTitleRightClick();
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour goes to the inner root layout instead of this frame.
        rootLayout.setBackgroundColor(color);
    }
}
