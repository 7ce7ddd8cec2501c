/*
 * Draws a horizontal row of star ImageViews whose count, size, padding, drawables and clickability
 * come from the RatingBar styleable attributes. setRating shows the filled drawable on the first
 * stars and the empty one on the rest, with an optional half star. When the bar is clickable,
 * tapping a star calls setRating with that star's 1-based place and reports it to
 * OnRatingChangeListener.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;

public class RatingBar extends LinearLayout{
    private float starSize;
    private int starCount;
    private float starPadding;
    private Drawable normalDrawable;
    private Drawable highlightDrawable;
    private boolean clickable;
    private OnRatingChangeListener ratingChangeListener;

    public void setOnRatingChangeListener(OnRatingChangeListener ratingChangeListener) {
        this.ratingChangeListener = ratingChangeListener;
    }

    public interface OnRatingChangeListener{
        void onRatingChanged(int rating);
    }

    public void setStarImageSize(float starImageSize) {
        // Resizes only the existing stars to a square side of round(size + 2 × padding); for
        // example, size 20 and padding 2.5 give 25 pixels. The padding of each star is left
        // unchanged.
        this.starSize = starImageSize;
        int side = Math.round(starSize + starPadding * 2);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = side;
            lp.height = side;
            child.setLayoutParams(lp);
        }
    }

    public RatingBar(Context context) {
        this(context, null);

    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatingBar);
        // Defaults are the compoent_star_size dimension, 6 stars and no padding.
        starSize = typedArray.getDimension(R.styleable.RatingBar_starSize, context.getResources().getDimension(R.dimen.compoent_star_size));
        starCount = typedArray.getInteger(R.styleable.RatingBar_starCount, 6);
        starPadding = typedArray.getDimension(R.styleable.RatingBar_starPadding, 0);
        normalDrawable = typedArray.getDrawable(R.styleable.RatingBar_starEmpty);
        highlightDrawable = typedArray.getDrawable(R.styleable.RatingBar_starFill);
        // Without attributes, the typed array yields no drawables, so fixed star resources are
        // used instead.
        if (attrs == null) {
            normalDrawable = getResources().getDrawable(R.drawable.rating_star);
            highlightDrawable = getResources().getDrawable(R.drawable.rating_star_hl);
        }
        clickable = typedArray.getBoolean(R.styleable.RatingBar_clickable, false);
        typedArray.recycle();

        for (int i = 0; i < starCount; i++) {
            final ImageView starImageView = createStarView(context, attrs);
            // clickable is read once, so listeners are attached only when it is true at
            // construction.
            if (clickable) {
                starImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (clickable) {
                            // indexOfChild is evaluated at click time; tapping the third star
                            // gives a rating of 3 with no half star.
                            setRating(indexOfChild(starImageView) + 1, false);
                            if (ratingChangeListener != null) {
                                ratingChangeListener.onRatingChanged(indexOfChild(starImageView) + 1);
                            }
                        }

                    }
                });
            }
            addView(starImageView);
        }
    }

    private ImageView createStarView(Context context, AttributeSet attrs) {
        ImageView starImageView = new ImageView(context);
        // The width uses the rounded total while setPadding truncates: padding 2.5 gives a
        // 25-pixel view with 2 pixels on each side.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(Math.round(starSize + starPadding * 2 ), Math.round(starSize + starPadding * 2));
        starImageView.setLayoutParams(layoutParams);
        starImageView.setPadding((int) starPadding, 0, (int) starPadding, 0);
        starImageView.setImageDrawable(normalDrawable);
        return starImageView;
    }

    /**
     * Highlights the first stars up to rating; isHalf shows a half star right after them.
     */
    public void setRating(int rating, boolean isHalf) {
        // Clamped to the range 0 to starCount; with 5 stars, 7 becomes 5 and -1 becomes 0.
        if (rating > starCount) {
            rating = starCount;
        }
        if (rating < 0) {
            rating = 0;
        }

        for (int i = 0; i < rating; i++) {
            ImageView itemImgView = (ImageView) getChildAt(i);
            itemImgView.setImageDrawable(highlightDrawable);
        }
        // Resets every star from rating upward, which clears stars left filled by an earlier,
        // higher rating.
        for (int i = starCount -1; i >= rating; i--) {
            ImageView itemImgView = (ImageView) getChildAt(i);
            itemImgView.setImageDrawable(normalDrawable);
        }
        // Example with 5 stars: rating 3 with isHalf gives three full stars, a half fourth and an
        // empty fifth; when rating equals starCount, no half star is drawn.
        if(isHalf && rating < starCount){
            ImageView itemImgView = (ImageView) getChildAt(rating);
            itemImgView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.yellow_star_half));
        }
    }

}
