/*
 * Draws one tab as a title followed by an arrow icon. Its checked state swaps the arrow to a down
 * icon and the title to black. init lays out both children in the unchecked look, and setChecked
 * redraws both on every call. title mirrors the shown text, and selectObj is a plain holder.
 */
package com.welrovex.jdxk.widget.expandtab;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class TabItem extends LinearLayout {
    /**
     * 标题
     */
    private String title;
    private TextView titleView;
    private ImageView arrowView;
    /**
     * Starts false, matching the unchecked look that init draws.
     */
    private boolean checked = false;
    /**
     * These are the colors swapped by setChecked: black when checked, and the text_black resource
     * otherwise.
     */
    private int checkedColor;
    private int uncheckedColor;
    private Object selectObj;

    private Context context;

    public TabItem(Context context) {
        super(context);
        init(context);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setBackgroundColor(Color.WHITE);
        checkedColor = Color.BLACK;
        uncheckedColor = getResources().getColor(R.color.text_black);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        titleView = new TextView(context);
        // The size is read in pixels from a resource, so it matches size_14sp as resolved for the
        // device.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.size_14sp));
        titleView.setTextColor(uncheckedColor);
        titleView.setMaxLines(1);
        titleView.setSingleLine();
        // Together with the single-line and ellipsis settings, this shows one line of at most
        // about seven ems, ending in an ellipsis when the title is longer.
        titleView.setMaxEms(7);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);
        arrowView = new ImageView(context);
        arrowView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_category_tab_up));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) getResources().getDimension(R.dimen.size_10dip);
        arrowView.setLayoutParams(params);
        addView(arrowView);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Reloads the drawable on every call, even when the state is unchanged.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            arrowView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_category_tab_down));
            titleView.setTextColor(checkedColor);
        } else {
            arrowView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_category_tab_up));
            titleView.setTextColor(uncheckedColor);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The field keeps the raw string, so getTitle returns it as given.
        this.title = title;
        titleView.setText(title);
    }

    public Object getSelectObj() {
        return selectObj;
    }

    public void setSelectObj(Object selectObj) {
        this.selectObj = selectObj;
    }
}
