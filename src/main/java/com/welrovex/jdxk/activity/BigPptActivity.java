/*
 * Shows a deck of slides full-screen in a ViewPager, one page per slide, starting at the page
 * index passed in the intent and keeping an "n/total" counter in step with swipes. Slides arrive
 * as a serializable object array, and populateSlides inflates one page per slide: type 1 is drawn
 * as an image through ImageLoader and any other type as text. Touch coordinates are recorded on
 * every dispatched event, so a long press on an image can open a popup panel near the finger,
 * clamped inside the pager and the screen. The panel is built once by createPanel and only moved
 * afterwards, and its save button is rebound on every press to the current slide's URL and cached
 * file.
 */
package com.welrovex.jdxk.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.SlidePagerAdapter;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BigPptActivity extends BaseActivity {
    private SlidePagerAdapter adapter;
    ViewPager viewPager;
    /**
     * Page views in slide order; starts as an empty array and is replaced by populateSlides, so
     * its length is the total shown in the counter.
     */
    View[] pageViews;
    TextView pageNumText;
    private ClassSlides.Slide[] slides;

    // long click panel
    private FrameLayout rootView;
    private View panelView;
    PopupWindow popupWindow;
    /**
     * Panel size in pixels, read from dimension resources in createPanel before the first clamp is
     * computed.
     */
    private int popupWidth;
    private int popupHeight;
    private ImageView topImage, bottomImage;
    private TextView saveText;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Positions are zero-based, so the first of five pages reads "1/5".
            pageNumText.setText(position + 1 + "/" + pageViews.length);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 点击的坐标
     */
    float touchX = 500, touchY = 500;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded before child views see the event, so when a long click fires these fields hold
		// the latest touch point rather than the 500,500 default.
		touchX = ev.getX();
		touchY = ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		touchX = ev.getX();
		touchY = ev.getY();
		return super.onTouchEvent(ev);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_ppt);
        this.pageName = "幻灯片大图页";

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageNumText = (TextView) findViewById(R.id.text_page_num);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        // Entries that are not Slide instances are skipped and leave a null slot at that index; if
        // the extra is missing or empty, slides stays null.
        Object[] objs = (Object[]) getIntent().getSerializableExtra("slides");
        if (objs != null && objs.length > 0) {
            slides = new ClassSlides.Slide[objs.length];
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof ClassSlides.Slide) {
                    slides[i] = (ClassSlides.Slide) objs[i];
                }
            }
        }

        int position = getIntent().getIntExtra("position", 0);
        // The adapter must exist before populateSlides, which hands it the built pages; it starts
        // with an empty array so an intent with no slides still gives a valid, empty pager.
        pageViews = new View[0];
        adapter = new SlidePagerAdapter(pageViews);
        populateSlides(slides);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Called after the listener is registered, so a non-zero start position updates the
        // counter; for position 0 the text set in populateSlides already reads 1/total.
        viewPager.setCurrentItem(position);
    }

    /**
     * 长按监听
     */
    final void showLongClickPanel(View v, float x, float y) {
        // Uses the slide under the current page, so the saved image matches what is on screen.
        ClassSlides.Slide slide = slides[viewPager.getCurrentItem()];
        final String url = slide.content;
        final File f = ImageLoader.getInstance().getCachedFile(url);
        // The first press builds and shows the panel; later presses reuse the same PopupWindow and
        // only move it, centring it horizontally on the clamped point with its bottom edge at the
        // clamped y.
        if (popupWindow == null) {
            createPanel(v, x, y);
        } else {
            int arr[] = clampPanelPosition(x, y);
            popupWindow.showAtLocation(rootView, 0, arr[0] - popupWidth / 2, arr[1] - popupHeight);
        }

        saveText.setText("保存图片");
        // Rebound on every press because the URL and cached file change with the current slide.
        saveText.setOnClickListener(new SaveImageClickListener(this, url, f));
    }

    public void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            // A missing source file does nothing and shows no toast; any I/O error is caught below
            // and reported with a failure toast.
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                try {
                    FileOutputStream fs = new FileOutputStream(newPath);
                    try {
                        byte[] buffer = new byte[1444];
                        while ((byteread = inStream.read(buffer)) != -1) {
                            bytesum += byteread;
                            System.out.println(bytesum);
                            fs.write(buffer, 0, byteread);
                        }
                    } finally {
                        fs.close();
                    }
                } finally {
                    inStream.close();
                }
                ToastUtil.show(this, "保存成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "保存失败");
        }
    }

    private void populateSlides(ClassSlides.Slide[] slides) {
        // Returns before touching pageViews when no slides were received, leaving the pager empty
        // and the counter unset.
        if (this.slides == null)
            return;
        this.slides = slides;
        pageViews = new View[this.slides.length];
        for (int i = 0; i < this.slides.length; i++) {
            ClassSlides.Slide slide = this.slides[i];
            View pageView = LayoutInflater.from(this).inflate(R.layout.layout_bit_ppt, null);
            if (slide.type == 1) {
                ImageView imageView = (ImageView) pageView.findViewById(R.id.image_pic);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Passes the last recorded touch point, then resets it to the 500,500
                        // default so a later long press without a fresh touch still has a
                        // position.
                        showLongClickPanel(view, touchX, touchY);
                        touchX = 500;
                        touchY = 500;
                        return true;
                    }
                });
                // Any exception from the loader is caught, so page building continues with the
                // next slide.
                try {
                    ImageLoader.getInstance().displayImage(imageView, slide.content, PriceFormatter.getScreenSize()[0], 1, false);
                } catch (Exception e) {
                }
            } else {
                TextView textView = (TextView) pageView.findViewById(R.id.ppt_text);
                textView.setText(slide.content);
                textView.setVisibility(View.VISIBLE);
            }
            // Each page is tagged with its slide content, which is either the image URL or the
            // text.
            pageView.setTag(slide.content);
            pageViews[i] = pageView;
        }
        adapter.setViews(pageViews);
        // Called from onCreate before the adapter is attached, when the current item is 0, so the
        // counter first shows 1/total.
        pageNumText.setText(viewPager.getCurrentItem() + 1 + "/" + pageViews.length);
    }

    /**
     * Keeps the point far enough from the pager's top and left edges and from the screen's bottom
     * and right edges for the panel to fit. For example, with popupWidth 300 on a 1080-wide
     * screen, x 1000 gives finalX 930, so the panel spans 780 to 1080.
     */
    private int[] clampPanelPosition(float x, float y) {
        int[] location = new int[2];
        viewPager.getLocationOnScreen(location);
        float finalY = y;
        // Example: popupHeight 100, pager top 200 and touch y 250 give 50, which is less than 100,
        // so finalY becomes 100 and the panel's top lands at y 0.
        if (y - location[1] < popupHeight) {
            finalY = popupHeight;
        } else if (y > PriceFormatter.getScreenSize()[1] - popupHeight) {
            finalY = PriceFormatter.getScreenSize()[1] - popupHeight;
        }
        float finalX = x;
        if (x - location[0] < popupWidth / 2) {
            finalX = popupWidth / 2;
        } else if (x > PriceFormatter.getScreenSize()[0] - popupWidth / 2) {
            finalX = PriceFormatter.getScreenSize()[0] - popupWidth / 2;
        }
        return new int[] { (int) finalX, (int) finalY };
    }

    private void createPanel(View v, float x, float y) {
        popupWidth = (int) getResources().getDimension(R.dimen.chat_long_click_image_width);
        popupHeight = (int) getResources().getDimension(R.dimen.chat_long_click_panel_height);
        panelView = LayoutInflater.from(this).inflate(R.layout.popup_chat_longclick_panel, null);
        // Focusable popup with wrap-content height; setting a background drawable together with
        // outside-touchable lets a touch outside the panel dismiss it.
        popupWindow = new PopupWindow(panelView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        saveText = (TextView) panelView.findViewById(R.id.text);
        topImage = (ImageView) panelView.findViewById(R.id.image_top);
        bottomImage = (ImageView) panelView.findViewById(R.id.image_bottom);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Only the bottom indicator image is visible; the panel is always placed with its bottom
        // edge at the clamped y.
        topImage.setVisibility(View.INVISIBLE);
        bottomImage.setVisibility(View.VISIBLE);
        int[] arr = clampPanelPosition(x, y);
        popupWindow.showAtLocation(rootView, 0, arr[0] - popupWidth / 2, arr[1] - popupHeight);
        popupWindow.update();
    }
}
