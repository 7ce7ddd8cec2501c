/*
 * Pages through a set of slide views the caller builds ahead of time. Each view carries a String
 * tag and a ClassSlides.Slide stored under the R.drawable.add_note key. instantiateItem fills the
 * view as an image when the slide type is 1 and as text otherwise. setPages swaps the array and
 * the tag set. getItemPosition keeps pages whose tag is still in the set and drops the rest, so
 * after a notifyDataSetChanged the ViewPager rebuilds only the pages that changed.
 */
package com.welrovex.jdxk.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.photo.BigPptActivity;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.HashMap;

/**
 * ppt播放adapter
 */
public class PptPagerAdapter extends PagerAdapter {
    private View[] pages;
    private HashMap<String,String> tagSet = new HashMap<String, String>();
    BigPptActivity.OnSlideLongClickListener pptListener;

    public PptPagerAdapter(View[] pages){
        // Clones the array only; the views themselves are shared with the caller.
        this.pages = pages.clone();
        tagSet.clear();
        for (View view : pages) {
            String tag = (String) view.getTag();
            // The constructor records every tag, even null or empty ones, while setPages skips
            // empty ones.
            tagSet.put(tag,tag);
        }
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages[position];
        // A view can have only one parent, so it is detached first; addView would throw otherwise.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        ClassSlides.Slide slide = (ClassSlides.Slide) view.getTag(R.drawable.add_note);
        if (slide.type == 1) {
            //图片
            ImageView imageView = (ImageView) view.findViewById(R.id.image_pic);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(pptListener!=null){
                        pptListener.onLongClick(v);
                    }
                    // Returning true consumes the long press.
                    return true;
                }
            });
            try {
                // The image is requested at the screen width, and fetch errors are swallowed.
                ImageFetcher3.getInstance().fetchImage(imageView, slide.content, CommonUtils.getScreenSizeFromApp()[0], 1, false);
            } catch (Exception e) {
            }
        } else {
            TextView textView = (TextView) view.findViewById(R.id.ppt_text);
            textView.setText(slide.content);
            textView.setVisibility(View.VISIBLE);
        }
        container.addView(view);
        return view;
    }

    /**
     * Doesn't notify the pager; the caller must call notifyDataSetChanged for getItemPosition to
     * be consulted.
     */
    public void setPages(View[] pages){
        this.pages = pages.clone();
        tagSet.clear();
        for (View view : pages) {
            String tag = (String) view.getTag();
            if(!TextUtils.isEmpty(tag)){
                tagSet.put(tag,tag);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        String tag = (String) view.getTag();
        // Example: a page tagged "s3" stays in place if "s3" is still in the new set. A tag that
        // is absent or null returns POSITION_NONE, and the pager destroys that page.
        if(tag!=null&&tagSet.get(tag)!=null){
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    public void setPptListener(BigPptActivity.OnSlideLongClickListener pptListener) {
        this.pptListener = pptListener;
    }
}
