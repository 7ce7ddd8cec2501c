/*
 * Full-screen pager over class slides, showing a page counter and letting a long press save the
 * current slide's image to the public Pictures folder. onCreate reads the slides and start
 * position from the Intent, setSlides inflates one page view per slide for PptPagerAdapter, and
 * the page listener keeps the "n/total" counter current. The activity records the last touch
 * position in dispatchTouchEvent so the long-press callback can place a popup there; the popup is
 * created once by createPopup and repositioned on later presses. Saving copies the image's file
 * from the ImageFetcher3 cache to the Pictures folder, registers it with MediaStore and asks the
 * media scanner to index it.
 */
package com.welrovex.jdxk.activity.photo;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.PptPagerAdapter;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.viewpager.ViewPagerFixed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 幻灯片大图页
 */
public class BigPptActivity extends BaseActivity {

    private PptPagerAdapter pagerAdapter;

    /**
     * Slides in display order; index i matches page i of the pager and is used to find the content
     * to save.
     */
    private ClassSlides.Slide[] slides;

    /**
     * Page views handed to pagerAdapter; starts empty so the adapter has an array before setSlides
     * runs.
     */
    private View[] pageViews;

    private ViewPagerFixed viewPager;

    private TextView pageNumText;

    private FrameLayout rootView;

    private PopupWindow popupWindow;

    /**
     * Read from dimensions in createPopup and used by computePopupPosition, together with
     * popupHeight; both stay 0 until the first popup is built.
     */
    private int popupWidth;

    private int popupHeight;

    private View popupView;

    private ImageView topImage;

    private ImageView bottomImage;

    private TextView saveText;

    /**
     * Handed to the adapter through setPptListener; onCreate's implementation opens the save popup
     * for a long-pressed slide.
     */
    public interface OnSlideLongClickListener {
        public void onLongClick(View v);
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Shows the one-based page against the total, e.g. index 2 of 5 pages reads "3/5".
            pageNumText.setText((viewPager.getCurrentItem() + 1) + "/" + pageViews.length);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_ppt);
        pendingTag = "幻灯片大图页";
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        pageNumText = (TextView) findViewById(R.id.text_page_num);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        // An array extra comes back as Object[], so each element is checked and cast; non-Slide
        // entries stay null in slides.
        Object[] tempSlides = (Object[]) getIntent().getSerializableExtra("slides");
        if (tempSlides != null && tempSlides.length > 0) {
            slides = new ClassSlides.Slide[tempSlides.length];
            for (int i = 0; i < tempSlides.length; i++) {
                if (tempSlides[i] instanceof ClassSlides.Slide) {
                    slides[i] = (ClassSlides.Slide) tempSlides[i];
                }
            }
        }
        int position = getIntent().getIntExtra("position", 0);
        pageViews = new View[]{};
        pagerAdapter = new PptPagerAdapter(pageViews);
        pagerAdapter.setPptListener(new OnSlideLongClickListener() {
            @Override
            public void onLongClick(View v) {
                showSavePopup(v, touchX, touchY);
            }
        });
        // Called with the field itself, so with no slides in the Intent nothing is built and the
        // pager stays empty.
        setSlides(slides);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setCurrentItem(position);
    }

    /**
     * Inflates one page per slide, tagging it with the slide content and, under the add_note key,
     * the slide itself.
     */
    private void setSlides(ClassSlides.Slide[] slides) {
        if (this.slides != null) {
            this.slides = slides;
            pageViews = new View[this.slides.length];
            for (int i = 0; i < this.slides.length; i++) {
                ClassSlides.Slide slide = this.slides[i];
                View v = LayoutInflater.from(this).inflate(R.layout.layout_bit_ppt, null);
                v.setTag(slide.content);
                v.setTag(R.drawable.add_note, slide);
                pageViews[i] = v;
            }
            pagerAdapter.setPages(pageViews);
            // The counter is set here because the page listener is not attached yet when the first
            // page appears.
            pageNumText.setText((viewPager.getCurrentItem() + 1) + "/" + pageViews.length);
        }
    }

    /**
     * Uses the slide under the current page, not sourceView, to find the image, and shows the
     * popup at the last touch position.
     */
    private void showSavePopup(View sourceView, float x, float y) {
        final String content = slides[viewPager.getCurrentItem()].content;

        // The slide content is the key into ImageFetcher3's cache; if that file does not exist,
        // saving does nothing.
        final File cacheFile = ImageFetcher3.getInstance().getCacheFile(content);
        if (popupWindow == null) {
            createPopup(sourceView, x, y);
        } else {
            int[] loc = computePopupPosition(x, y);
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, loc[0] - popupWidth / 2, loc[1] - popupHeight);
        }
        saveText.setText("保存图片");
        // The listener is replaced on each show so it captures this press's content and cache
        // file.
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Naming by the content's md5 means saving the same slide twice overwrites one
                // file.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), CommonUtils.md5(content) + ".png");
                saveImage(cacheFile.getAbsolutePath(), file.getPath(), file.getName());
            }
        });
    }

    /**
     * Copies strFilePath to targetPath and reports the result by toast; a missing source file
     * produces no copy and no toast.
     */
    public void saveImage(String strFilePath, String targetPath, String filename) {
        try {
            File myCaptureFile = new File(strFilePath);
            if (myCaptureFile.exists()) {
                InputStream inputStream = new FileInputStream(strFilePath);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(targetPath);
                    byte[] buffer = new byte[1444];
                    int length;
                    int s = 0;//总大小
                    while ((length = inputStream.read(buffer)) != -1) {
                        s += length;
                        System.out.println(s);
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    // The nested finally closes the input stream even if closing the output
                    // throws.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                }
                //插入系统相册并通知媒体库扫描
                try {
                    // A FileNotFoundException from MediaStore is only logged, and the scan
                    // broadcast and success toast still follow.
                    MediaStore.Images.Media.insertImage(getContentResolver(), targetPath, System.currentTimeMillis() + "", null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetPath)));
                ToastHelper.showToast(this, "保存成功");
            }
        } catch (Exception e) {
            // Any other failure in opening, copying or closing shows the failure toast.
            e.printStackTrace();
            ToastHelper.showToast(this, "保存失败");
        }
    }

    /**
     * Builds the popup once, focusable and popupWidth wide, with its save text and hidden top and
     * bottom images, then shows it above the touch point.
     */
    private void createPopup(View sourceView, float x, float y) {
        popupWidth = (int) getResources().getDimension(R.dimen.chat_long_click_image_width);
        popupHeight = (int) getResources().getDimension(R.dimen.chat_long_click_panel_height);
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_chat_longclick_panel, null);
        popupWindow = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        saveText = (TextView) popupView.findViewById(R.id.text);
        topImage = (ImageView) popupView.findViewById(R.id.image_top);
        bottomImage = (ImageView) popupView.findViewById(R.id.image_bottom);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with setOutsideTouchable lets a touch outside dismiss the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        topImage.setVisibility(View.INVISIBLE);
        bottomImage.setVisibility(View.INVISIBLE);
        int[] loc = computePopupPosition(x, y);
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, loc[0] - popupWidth / 2, loc[1] - popupHeight);
        popupWindow.update();
    }

    /**
     * Clamps the touch point so the popup, centred on it horizontally and popupHeight above it,
     * stays on screen. Example: popupWidth 300 on a 1080 px screen, x = 1000 exceeds 1080 - 150 =
     * 930, so x becomes 930 and the popup spans 780 to 1080.
     */
    private int[] computePopupPosition(float x, float y) {
        int[] result = new int[2];
        int[] location = new int[2];
        viewPager.getLocationOnScreen(location);
        // Too close to the pager's top: y becomes popupHeight, so the popup's top lands at screen
        // row 0.
        if (y - location[1] < popupHeight) {
            y = popupHeight;
        } else if (y > CommonUtils.getScreenSizeFromApp()[1] - popupHeight) {
            y = CommonUtils.getScreenSizeFromApp()[1] - popupHeight;
        }
        if (x - location[0] < popupWidth / 2) {
            x = popupWidth / 2;
        } else if (x > CommonUtils.getScreenSizeFromApp()[0] - popupWidth / 2) {
            x = CommonUtils.getScreenSizeFromApp()[0] - popupWidth / 2;
        }

        result[0] = (int) x;
        result[1] = (int) y;
        return result;
    }

    /**
     * Default touch point, used if a long press arrives before any touch has been recorded.
     */
    private float touchX = 500;

    private float touchY = 500;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    /**
     * Every event passes through here before children consume it, so the coordinates stay current
     * even when the pager handles the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.dispatchTouchEvent(event);
    }
}
