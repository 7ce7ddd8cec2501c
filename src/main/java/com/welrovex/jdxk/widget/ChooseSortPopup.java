/*
 * Shows a full-screen popup whose grid lists page ranges of 20 and reports the chosen range by its
 * grid position. getInstance keeps one cached popup and rebuilds it when a different Context is
 * passed. buildPageRanges must run before the grid shows anything, since it refills the adapter.
 * Tapping a cell calls onItemSelected, marks the cell selected and dismisses. Each dismissal then
 * calls onDismissed through the window's dismiss listener, whether it comes from a cell tap or a
 * tap on the background.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.SortChoiceAdapter;

import java.util.ArrayList;

/**
 * Description 分组 顺序选择popup
 */
public class ChooseSortPopup implements GridView.OnItemClickListener,PopupWindow.OnDismissListener {

    /**
     * The popup is built for the Context passed. Later calls with the same Context return the same
     * popup; a different Context gets a newly built popup.
     */
    public static ChooseSortPopup instance;
    private Context ownerContext;
    public SortChoiceAdapter adapter;
    public PopupWindow popupWindow;
    private OnSortListener listener;

    private ChooseSortPopup(Context context) {
        ownerContext = context;
        View root = View.inflate(context, R.layout.header_album_choose_sort, null);
        GridView gridView = (GridView) root.findViewById(R.id.hacs_gv_grid);
        LinearLayout rl_bg = (LinearLayout) root.findViewById(R.id.hacs_rl_bg);

        adapter = new SortChoiceAdapter();
        gridView.setAdapter(adapter);

        // Both dimensions match the parent, so the background layout fills the screen and a tap
        // anywhere outside the grid reaches its click handler.
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A background drawable is set, even a transparent one, because on older platform versions
        // a PopupWindow without one ignores outside touches and the back key.
        ColorDrawable drawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(drawable);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOnDismissListener(this);
        gridView.setOnItemClickListener(this);
        rl_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    public static ChooseSortPopup getInstance(Context context) {
        // The Context is compared by reference, so any other object causes a rebuild, and the old
        // popup's listener and selection are not carried over.
        if (instance == null || instance.ownerContext != context) {
            instance = new ChooseSortPopup(context);
        }
        return instance;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener sees the position before the adapter marks it selected. When the popup is
        // showing, the dismiss that follows triggers onDismiss, so onDismissed comes after
        // onItemSelected.
        if(listener!=null){
            listener.onItemSelected(position);
        }
        adapter.setSelectedIndex(position);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

    }

    public void setListener(OnSortListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        if(listener!=null){
            listener.onDismissed();
        }
    }

    public interface OnSortListener {
        void onItemSelected(int position);

        void onDismissed();
    }

    /**
     * rem is count divided by 20, rounded up. For count 45, rem is 3 and the ranges are 1-20,
     * 21-40 and 41-45, with the last end clipped to count. A count of 0 gives no ranges and leaves
     * the adapter empty.
     */
    public void buildPageRanges(int count){
        //20集一组,有多少组计算出来
        int rem = count/20 + (count%20 == 0 ? 0 : 1);
        //组起始页
        ArrayList<PageRange> pageRanges=new ArrayList<>();
        for(int i=0;i<rem;i++){
            int start = 0;//组开始页(包含)
            int end = 0;//组结束页(包含)
            // The first group gets 1-20, the same values the general formula below would give for
            // i equal to 0.
            if(i==0){
                start=1;
                end=20;
            }else{
                start = i*20+1;
                end = start+20-1;
            }
            if(end>count){
                end=count;
            }
            PageRange pageRange=new PageRange();
            pageRange.start=start;
            pageRange.end=end;
            pageRanges.add(pageRange);
        }
        adapter.clearItems();
        adapter.addItems(pageRanges);
    }

    public static class PageRange {
        public int start;// 开始页
        public int end;// 结束页
    }
}
