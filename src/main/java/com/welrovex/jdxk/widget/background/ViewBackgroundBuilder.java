/*
 * Builds a Drawable that paints one filled round rectangle, with an optional blurred shadow, and
 * sets it as a view's background. Builder gathers colours and sizes through chained setters, and
 * build() hands the builder to ShadowDrawable. ShadowDrawable copies the values it needs once in
 * its constructor, so calling setters again after build() does not change a background already
 * set. Each draw works out the rectangle again from the drawable's current bounds minus the
 * insets.
 */
package com.welrovex.jdxk.widget.background;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Gives a view a rounded background with a drop shadow:
 * {@code ViewBackgroundBuilder.Builder.of(view).setBackgroundColor(..).setShadowColor(..)
 * .setCornerRadius(..).setShadowRadius(..).build()}. The shape is inset from the view's edges by
 * the shadow inset so the shadow, moved by the shadow offset, stays inside the view.
 */
public class ViewBackgroundBuilder {

    public static class Builder {
        private final View view;
        /**
         * Fill colour of the shape, opaque white unless set; the shadow takes its own colour from
         * shadowColor.
         */
        private int backgroundColor = 0xFFFFFFFF;
        /**
         * The default shadow is black at alpha 0x25, which is 37 of 255.
         */
        private int shadowColor = 0x25000000;
        private float cornerRadius;
        /**
         * A radius of 0 or less means no shadow layer is put on the paint at all.
         */
        private float shadowRadius;
        private float shadowOffsetX;
        private float shadowOffsetY;
        /**
         * Subtracted from both the left and the right edge: with a width of 200 and insetX 10, the
         * shape runs from 10 to 190, which leaves room for the shadow.
         */
        private float shadowInsetX;
        private float shadowInsetY;

        private Builder(View view) {
            this.view = view;
        }

        public static Builder of(View view) {
            return new Builder(view);
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setShadowColor(int color) {
            shadowColor = color;
            return this;
        }

        public Builder setCornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder setShadowRadius(float radius) {
            shadowRadius = radius;
            return this;
        }

        public Builder setShadowOffsetX(float offset) {
            shadowOffsetX = offset;
            return this;
        }

        public Builder setShadowOffsetY(float offset) {
            shadowOffsetY = offset;
            return this;
        }

        public Builder setShadowInsetX(float inset) {
            shadowInsetX = inset;
            return this;
        }

        public Builder setShadowInsetY(float inset) {
            shadowInsetY = inset;
            return this;
        }

        /**
         * Sets the background on the view. The shadow is drawn in software.
         */
        public void build() {
            // Paint shadow layers on shapes are not drawn by hardware acceleration on many
            // platform versions, so the whole view, children included, is drawn into a software
            // layer.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            view.setBackground(new ShadowDrawable(this));
        }
    }

    private static class ShadowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF shape = new RectF();
        private final float cornerRadius;
        private final float insetX;
        private final float insetY;

        ShadowDrawable(Builder builder) {
            cornerRadius = builder.cornerRadius;
            insetX = builder.shadowInsetX;
            insetY = builder.shadowInsetY;
            paint.setColor(builder.backgroundColor);
            // With a radius of 0 or less, the shadow offsets and shadow colour are ignored.
            if (builder.shadowRadius > 0) {
                paint.setShadowLayer(builder.shadowRadius, builder.shadowOffsetX, builder.shadowOffsetY, builder.shadowColor);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Rebuilt on every draw so a change of bounds is picked up; bounds 0,0,300,100 with
            // insets 8 and 6 give the shape 8,6,292,94.
            shape.set(bounds.left + insetX, bounds.top + insetY, bounds.right - insetX, bounds.bottom - insetY);
            canvas.drawRoundRect(shape, cornerRadius, cornerRadius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Changes the alpha bits of the fill colour that the constructor set.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Always translucent, since the corners and the shadow leave transparent pixels
            // whatever the colours.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
