/*
 * A FrameLayout overlay that either hides itself or shows one of four placeholder panels (network
 * error, loading, refresh, no data) over other content. setState picks the panel after hiding the
 * others, and attachTo places the overlay over a target view, wrapping the target in a new
 * FrameLayout when its parent cannot stack children. Clicks on the setting and refresh buttons,
 * the refresh area and the no-data icon all go to one OnEmptyViewClickListener, which tells them
 * apart by the view it receives.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welrovex.jdxk.R;

/**
 * 空界面统一管理  非独立view
 */
public class EmptyView extends FrameLayout implements View.OnClickListener {

    public LinearLayout networkErrorRoot;
    public Button settingButton;
    public Button refreshButton;
    public LinearLayout refreshRoot;
    public LinearLayout refreshLayout;   //刷新按钮外层layout
    public OnEmptyViewClickListener clickListener;
    private RelativeLayout loadingRoot;
    private RelativeLayout noDataRoot;
    private ImageView noDataIcon;

    /**
     * Last state passed to setState; init sets it to 2, so a new view starts hidden.
     */
    public int state = -1;

    /**
     * Chooses the no-data look when state 5 is set: 1 gives a white background with one icon, 2 a
     * light grey background with another. It must be set before setState(5) to take effect.
     */
    public int noDataStyle = 1;

    public EmptyView(Context context) {
        super(context);
        init();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        View rootView = inflate(getContext(), R.layout.emptyview_layout, this);

        //网络异常
        networkErrorRoot = (LinearLayout) rootView.findViewById(R.id.empty_network_error_root);
        settingButton = (Button) rootView.findViewById(R.id.empty_bt_setting);
        refreshButton = (Button) rootView.findViewById(R.id.empty_bt_refresh);
        settingButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // 加载中
        loadingRoot = (RelativeLayout) rootView.findViewById(R.id.empty_loading_root);

        // 刷新
        refreshRoot = (LinearLayout) rootView.findViewById(R.id.empty_ll_refresh_root);
        refreshLayout = (LinearLayout) rootView.findViewById(R.id.empty_ll_refresh_layout);
        refreshLayout.setOnClickListener(this);

        // 无数据
        noDataRoot = (RelativeLayout) rootView.findViewById(R.id.empty_no_data_root);
        noDataIcon = (ImageView) rootView.findViewById(R.id.empty_iv_no_data_icon);
        noDataIcon.setOnClickListener(this);

        setState(2);

    }

    // 状态: 1 网络异常, 2 隐藏, 3 加载中, 4 刷新, 5 无数据
    public void setState(int stateFlag) {
        this.state = stateFlag;
        // A value outside 1 to 5 is stored in state but changes no visibility.
        switch (state) {
            case 2:
                hideAllRoots();
                setVisibility(GONE);
                break;
            case 1:
                setVisibility(VISIBLE);
                hideAllRoots();
                networkErrorRoot.setVisibility(VISIBLE);
                break;
            case 4:
                setVisibility(VISIBLE);
                hideAllRoots();
                refreshRoot.setVisibility(VISIBLE);
                break;
            case 3:
                setVisibility(VISIBLE);
                hideAllRoots();
                loadingRoot.setVisibility(VISIBLE);
                break;
            case 5:
                setVisibility(VISIBLE);
                hideAllRoots();
                // A noDataStyle other than 1 or 2 keeps whatever icon and background were set
                // before.
                switch (noDataStyle) {
                    case 1:
                        noDataIcon.setImageResource(R.drawable.empty_icon2);
                        noDataRoot.setBackgroundColor(Color.WHITE);
                        break;
                    case 2:
                        noDataIcon.setImageResource(R.drawable.coupon_empty_icon);
                        noDataRoot.setBackgroundColor(Color.parseColor("#f6f6f6"));
                        break;
                }
                noDataRoot.setVisibility(VISIBLE);
                break;
        }
    }

    public void attachTo(View attachedView) {
        if (attachedView == null) {
            return;
        }

        // A FrameLayout or RelativeLayout can hold the overlay directly, so it is added as a
        // full-size last child and drawn on top of the existing children.
        if (attachedView instanceof FrameLayout || attachedView instanceof RelativeLayout) {
            ViewGroup parent = (ViewGroup) attachedView;
            parent.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        } else {
            ViewGroup.LayoutParams lp = attachedView.getLayoutParams();
            ViewParent parent = attachedView.getParent();
            // A view without a parent gets nothing attached.
            if (parent != null) {

                ViewGroup group = (ViewGroup) parent;

                // A stacking parent gets the overlay as a sibling with the target's own layout
                // params, so it covers the same area.
                if (parent instanceof FrameLayout || parent instanceof RelativeLayout) {
                    group.addView(this, lp);
                } else {
                    // For other parents, such as a LinearLayout, the target is replaced by a new
                    // FrameLayout that takes its layout params and holds the target and then the
                    // overlay, both at full size.
                    group.removeView(attachedView);
                    FrameLayout frameLayout = new FrameLayout(getContext());
                    group.addView(frameLayout, lp);
                    frameLayout.addView(attachedView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    frameLayout.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    public void hideAllRoots() {
        //网络异常
        networkErrorRoot.setVisibility(GONE);

        // 加载中
        loadingRoot.setVisibility(GONE);

        // 刷新
        refreshRoot.setVisibility(GONE);

        // 无数据
        noDataRoot.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (clickListener != null) {
            clickListener.onEmptyViewClick(v);
        }
    }

    public void setEmptyViewClickListener(OnEmptyViewClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnEmptyViewClickListener {
        public void onEmptyViewClick(View view);
    }
}
