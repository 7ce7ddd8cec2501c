/*
 * A LinearLayout that inflates the emoji layout into itself and hands its pager and bottom strip
 * to an EmojiPanel. The panel is created on the first bind call, using whatever MessageListener is
 * stored at that moment, and is refreshed then. Later bind calls only replace the stored listener
 * and do not rebuild the panel.
 */
package com.welrovex.jdxk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.listener.MessageListener;

public class EmotionPickerView extends LinearLayout {

    private LinearLayout bottomLayout;
    private ViewPager emotionPager;
    private MessageListener emotionListener;
    private EmojiPanel panelController;
    private Context context;
    private View rootView;
    /**
     * Set by the first bind so that the panel is set up once per view instance.
     */
    private boolean initialized = false;

    public EmotionPickerView(Context context) {
        super(context);
        initView(context);
    }

    public EmotionPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @TargetApi(11)
    public EmotionPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with this view as root attaches the layout's views to it and returns this
        // view, so rootView is the picker itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Child views are found here, and again in onFinishInflate when this view comes from XML.
        rootView = inflater.inflate(R.layout.emoji_layout, this);
        findViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void bind(MessageListener listener) {
        setListener(listener);
        if (!initialized) {
            initialized = true;
            initPanel();
        }
    }

    public void setListener(MessageListener listener) {
        // A null listener is ignored, leaving the previous one in place.
        if (listener != null) {
            this.emotionListener = listener;
        }
    }

    protected void findViews() {
        emotionPager = (ViewPager) rootView.findViewById(R.id.scrPlugin);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.layout_scr_bottom);
        // Also makes the top divider visible each time the views are looked up.
        rootView.findViewById(R.id.top_divider_line).setVisibility(VISIBLE);
    }

    private void showPanel() {
        // Created once and reused; each call refreshes the existing panel.
        if (panelController == null) {
            panelController = new EmojiPanel(this.context, emotionListener, emotionPager, bottomLayout);
        }
        panelController.refresh();
    }

    private void initPanel() {
        showPanel();
    }
}
