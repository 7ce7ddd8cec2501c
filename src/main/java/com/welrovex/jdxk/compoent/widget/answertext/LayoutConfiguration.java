/*
 * Holds the flow layout settings and normalizes each one on the way in, so readers only ever see a
 * valid value. Orientation and secondary orientation collapse to HORIZONTAL unless VERTICAL is
 * given, weight is clamped to zero or more, and gravity gains LEFT or TOP on any axis left unset.
 * The constructor fixes the defaults and does not read the context or the attributes.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

class LayoutConfiguration{

    private int orientation;
    private boolean reversed;
    private float weight;
    private int gravity;
    private int secondaryOrientation;
    private int maxLines;
    /**
     * -1 means no line limit; hasLineLimit is true only for a positive value.
     */
    private int lineLimit = -1 ;


    public LayoutConfiguration(Context context, AttributeSet attrs){

        setOrientation(LinearLayout.HORIZONTAL);
        setReversed(false);
        setWeight(0.0F);
        setGravity(Gravity.NO_GRAVITY);
        setSecondaryOrientation(LinearLayout.HORIZONTAL);
        lineLimit = -1;
        // Copied once here, so getMaxLines reflects lineLimit as it stood at construction.
        maxLines = this.lineLimit;
    }

    public boolean hasLineLimit() {
        return this.lineLimit > 0;
    }

    public int getMaxLines() {
        return this.maxLines;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int orientation) {
        if(orientation == LinearLayout.VERTICAL) {
            this.orientation = orientation;
        } else {
            this.orientation = LinearLayout.HORIZONTAL;
        }

    }

    public boolean isReversed() {
        return this.reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setWeight(float weight) {
        // Negative weights become 0, so a weight of -2 is stored as 0.
        this.weight = Math.max(0.0F, weight);
    }

    public int getGravity() {
        return this.gravity;
    }

    public void setGravity(int gravity) {
        // Fills each axis separately: CENTER_HORIZONTAL alone gets TOP added, while 0 becomes LEFT
        // | TOP.
        if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.LEFT;
        }

        if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }

        this.gravity = gravity;
    }

    public int getSecondaryOrientation() {
        return this.secondaryOrientation;
    }

    public void setSecondaryOrientation(int secondaryOrientation) {
        if(secondaryOrientation == LinearLayout.VERTICAL) {
            this.secondaryOrientation = secondaryOrientation;
        } else {
            this.secondaryOrientation = LinearLayout.HORIZONTAL;
        }
    }
}
