/*
 * Inflates the title layout into this LinearLayout and fills its title and subtitle text views
 * from the constructor arguments.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class TitleView extends LinearLayout {
    private TextView titleView;
    private TextView subTitleView;

    public TitleView(Context context, String title, String subTitle) {
        this(context, null, title, subTitle);
    }

    public TitleView(Context context, AttributeSet attrs, String title, String subTitle) {
        super(context, attrs);
        // With attachToRoot true, the inflated views are added to this view and inflate returns
        // this, so the lookups below search its children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.compoent_title_view, this, true);
        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(title);
        subTitleView = (TextView) rootView.findViewById(R.id.subTitle);
        subTitleView.setText(subTitle);
    }
}
