/*
 * Shows a teacher's description as a vertical stack of component views built from server page
 * items inside a custom scroll view, and scrolls that view to match a header offset passed in from
 * outside. onCreateView pads the content, starts a pre-draw observer that records the tallest
 * content height, and calls loadDescription. The response stores pageItems and posts 0 or the
 * error type to the handler. handleMessage then either hides the loading layout and calls
 * renderItems, or shows the retry text. renderItems parses each item's JSON content and adds a
 * view chosen by its type, with spacer views between them. The scroll listener reports y with
 * scrollY 8, and onScrollChanged uses shouldUpdateHeader and contentHeight to decide whether to
 * move the scroll view.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetTeacherDescData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDescriptionFragment extends BaseFragment implements MessageCallback,HeaderScrollListener {
    //老师内容详情页

    private Course.PageItem[] pageItems;
    private View rootView;
    private LinearLayout descLayout;
    private TextView loadFailView;
    /**
     * Holds the largest measured height of the scroll view's child. The pre-draw observer only
     * ever raises it.
     */
    private int contentHeight = 0;
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private CustomScorollView scrollView;
    private long teacherId;
    private HeaderScrollListener scrollListener;
    private Context context;
    /**
     * This is 0 until shouldUpdateHeader first computes it. Unlike the album list's viewport, the
     * top bar height is not subtracted.
     */
    private int viewportHeight;

    public static TeacherDescriptionFragment newInstance(long id){
        TeacherDescriptionFragment fragment = new TeacherDescriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teacherId",id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // Rendering happens only for code 0 with items present. Any other code, or code 0 with
        // null items, shows the load-fail text and hides the progress.
        if (msg.what == 0&&pageItems != null){
            rootView.findViewById(R.id.load_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
            renderItems();
        }else{
            rootView.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
            loadFailView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return "教师详情_简介页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_teacher_desc,null);
        teacherId = getArguments().getLong("teacherId");
        descLayout = (LinearLayout) rootView.findViewById(R.id.desc_layout);

        // Each side's padding is a fixed fraction of the screen width, halved. For example, a 1080
        // px width gives (int)(1080 * 0.147 / 2) = 79.
        int defaultPadding = (int) (CommonUtils.getScreenSizeFromApp()[0] * 0.14700001F / 2.0F);
        // Top padding equals teacher_max_header_height, so the first component starts below that
        // height. Bottom padding is kept from the layout.
        descLayout.setPadding(defaultPadding, (int) getResources().getDimension(R.dimen.teacher_max_header_height), defaultPadding,descLayout.getPaddingBottom());
        scrollView = (CustomScorollView) rootView.findViewById(R.id.scrollview);
        observeContentHeight();
        loadDescription();
        loadFailView = (TextView) rootView.findViewById(R.id.load_fail);
        loadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the fail text hides it, shows the progress, and requests the
                // description again.
                loadFailView.setVisibility(View.GONE);
                rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
                loadDescription();
            }
        });

        scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
            @Override
            public void onScrolled(int x, int y, int oldx, int oldy) {
                // The scroll view's y is passed as the offset argument.
                if (scrollListener != null) {
                    // The value 8 marks a scroll view origin.
                    // TeacherAlbumFragment.onScrollChanged tests for this same value.
                    scrollListener.onScrollChanged(y,8);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            this.context = context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setScrollListener(HeaderScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void observeContentHeight() {
        // The listener runs before each draw for as long as it stays registered. Returning true
        // lets every draw go ahead.
        scrollView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        View view = scrollView.getChildAt(0);
                        int height = view.getMeasuredHeight();
                        // Only a taller measurement replaces the stored height, so removed or
                        // shrunk content never lowers contentHeight.
                        if (height > contentHeight) {
                            contentHeight = height;
                        }
                        return true;
                    }
                });
    }

    private void loadDescription(){
        // Each load builds a fresh request for the same teacher and registers it through
        // addRequest.
        GetTeacherDescData requestData = new GetTeacherDescData();
        requestData.teacherId = teacherId;
        addRequest(ApiService.getInstance().getTeacherDesc(requestData, new BaseRequest.BaseResponseListener<GetTeacherDescData.GetTeacherDescReponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int type, String msg, BaseResponse<GetTeacherDescData.GetTeacherDescReponse> baseResponse) {
                if (type == BaseResponse.RESPONSE_CODE_OK){
                    // On OK, the items are stored and code 0 is posted, so rendering runs in
                    // handleMessage.
                    pageItems = baseResponse.data.items;
                    handler.sendEmptyMessage(0);
                }else{
                    // The response type itself is posted as the code. handleMessage treats any
                    // code other than 0 as a failure.
                    handler.sendEmptyMessage(type);
                }
            }
        }));
    }


    /**
     * 偏移高度
     */
    @Override
    public void onScrollChanged(int offset, int scrollY) {
        if (context == null) {
            // When no context was attached, the current activity is preferred, with the
            // application as the last fallback.
            if (BaseActivity.currentActivity() == null) {
                context = MyApplication.getInstance().getApplication();
            } else {
                context = BaseActivity.currentActivity();
            }
        }
        if (shouldUpdateHeader(offset, scrollY)) {
            scrollView.setUpdateHeader(false);
            // dimen is max header height minus scroll bar height. For example, 300 - 40 = 260.
            int dimen = (int) context.getResources().getDimension(R.dimen.teacher_max_header_height)
                    - (int) context.getResources().getDimension(R.dimen.scroll_bar_height);
            // If |offset| is within 3 px of dimen (an offset of -259 gives |260 - 259| = 1), the
            // view scrolls to minus its current scrollY. Otherwise, if it is scrolled less than
            // |offset|, it scrolls to dimen - offset. For example, an offset of 100 scrolls it to
            // 160.
            if (Math.abs(dimen - Math.abs(offset)) < 3) {
                scrollView.scrollTo(0, 0 - scrollView.getScrollY());
            } else if (scrollView.getScrollY() < Math.abs(offset)) {
                scrollView.scrollTo(0, dimen - offset);
            }
            scrollView.setUpdateHeader(true);
        } else {
            // When no update is needed and the host is TeacherActivity, its requests are
            // cancelled.
            if (getActivity() instanceof TeacherActivity) {
                ((TeacherActivity) getActivity()).cancelRequests();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollY) {

    }

    private boolean shouldUpdateHeader(int offset, int scrollY) {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        if (viewportHeight == 0) {
            viewportHeight = CommonUtils.getScreenSizeFromApp()[1] - CommonUtils.getStatusBarHeight(context);
        }
        int dimen = (int) context.getResources().getDimension(R.dimen.teacher_max_header_height);
        int originalHeight = dimen;

        dimen = (int) context.getResources().getDimension(R.dimen.teacher_header_height);
        int teacherHeaderHeight = dimen;

        // This returns true at once when content minus max header exceeds the viewport minus twice
        // the scroll bar height. For example, content 2000, header 300, viewport 1800 and bar 40
        // gives 1700 > 1720, which is false.
        if (contentHeight - originalHeight > viewportHeight - (int)context.getResources().getDimension(R.dimen.scroll_bar_height) * 2) {
            return true;
        }

        // Otherwise three tests must all hold. The offset must be at least 3 px short of the max
        // header. Content plus two bar heights must exceed viewport - offset. The overflow must
        // not be smaller than |teacherHeaderHeight - offset|.
        return originalHeight - Math.abs(offset) >= 3 && contentHeight + (int)context.getResources().getDimension(R.dimen.scroll_bar_height) * 2
                > viewportHeight - offset && !(Math.abs(contentHeight + (int)context.getResources().getDimension(R.dimen.scroll_bar_height) * 2
                - viewportHeight) < Math.abs(teacherHeaderHeight - offset));
    }

    private void renderItems() {
        // Rendering is skipped unless the fragment is added, because getResources is called
        // throughout the rest of the method.
        if (!isAdded()) {
            return;
        }
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        ChatView messageView;

        MediaCompoentView mediaVew;
        PhotoItemView imageView;
        TextView textView;
        RichTextView richTextView;
        RatingBar ratingBar;
        TitleView titleView;
        // A leading spacer compoent_layout_margin tall is added before any item.
        View marginView = new View(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.compoent_layout_margin));
        descLayout.addView(marginView, params);
        try {
            // Each item sits in its own JSONException catch, so a malformed item is skipped. Any
            // other exception leaves this loop through the outer catch, and the remaining items
            // are not rendered.
            for (int i = 0; i< pageItems.length; i++) {
                try {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The child count is taken before this item is added. Because the leading
                    // spacer is already present, size is at least 1, so topMargin is always
                    // layout_topmargin.
                    final int size = descLayout.getChildCount();
                    layoutParams.topMargin = size == 0 ?  0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
                    String type = pageItems[i].type;
                    // The content string is parsed as JSON. If the item has no type, the type is
                    // read from the JSON's "type" field, and a missing field throws into the
                    // per-item catch.
                    JSONObject json = new JSONObject(pageItems[i].content);
                    if (type == null) {
                        type = json.getString("type");
                    }
                    if (type.equals("title")) {

                        if ((titleView = ComponentFactory.createTitleView(context, json)) != null) {

                            titleView.setLayoutParams(layoutParams);
                            descLayout.addView(titleView, layoutParams);
                        }
                    } else if (type.equals("star")) {
                        if ((ratingBar = ComponentFactory.createRatingBar(context, json)) != null) {
                            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            descLayout.addView(ratingBar, layoutParams);
                        }
                    } else if (type.equals("image")) {
                        if ((imageView = ComponentFactory.createImageView(context, json, android.R.attr.mode, -1, -1, null)) != null) {
                            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            imageView.setLayoutParams(layoutParams);
                            descLayout.addView(imageView);
                        }
                    } else if (type.equals("voice")) {
                        if ((mediaVew = ComponentFactory.createMediaView(context, json, -1)) != null) {
                            mediaVew.setLayoutParams(layoutParams);
                            descLayout.addView(mediaVew);
                            // The layout is tagged with the media view. With several voice items,
                            // the last one added stays as the tag.
                            descLayout.setTag(R.id.voice_tag, mediaVew);
                        }
                    } else if (type.equals("text")) {
                        try {
                            // A text item holds a "data" array. Each entry becomes one rich-text
                            // view with chat_loading_width margins on both sides.
                            JSONArray array = json.getJSONArray("data");
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject object = array.getJSONObject(index);
                                RichTextView leftRichTextView = ComponentFactory.createLeftRichText(context, object);
                                if (leftRichTextView != null) {
                                    FrameLayout.LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    // A vertical spacer precedes the first line whenever earlier
                                    // children exist, which the leading spacer guarantees.
                                    if (index == 0 && size > 0) {
                                        View view = new View(getContext());
                                        FrameLayout.LayoutParams tmpLayoutParams = new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.scrollview_vertical_margin));
                                        view.setLayoutParams(tmpLayoutParams);
                                        descLayout.addView(view, tmpLayoutParams);

                                    }
                                    leftLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.chat_loading_width);
                                    leftLayoutParams.rightMargin = (int)getResources().getDimension(R.dimen.chat_loading_width);

                                    leftRichTextView.setLayoutParams(leftLayoutParams);
                                    descLayout.addView(leftRichTextView, leftLayoutParams);
                                    // Between lines, a gap view 0.8 times a height is added. That
                                    // height is the mean of the next line's font size and this
                                    // line's multiplier, or just the multiplier when the font size
                                    // is not positive. For example, font 30 and multiplier 20 give
                                    // 25, so the gap is 20 px.
                                    if (index != array.length() - 1) {
                                        float currentMultiplier = 0;
                                        float multiplier = 0;
                                        float fontSize = ComponentFactory.measureFontSize(array.getJSONObject(index + 1));
                                        if (fontSize > 0) {
                                            multiplier = leftRichTextView.getMultiplier();
                                            currentMultiplier = (fontSize + multiplier) / 2f;
                                        } else {
                                            currentMultiplier = leftRichTextView.getMultiplier();
                                        }
                                        float tmp = currentMultiplier;
                                        View view = new View(getContext());
                                        FrameLayout.LayoutParams tmpLayoutParams = new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,(int) (0.80f * (tmp)));
                                        view.setLayoutParams(tmpLayoutParams);
                                        descLayout.addView(view, tmpLayoutParams);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // On any failure inside a text item, an empty centred rich-text view
                            // is added. Lines already added before the failure stay in place.
                            ArrayList<Text> list = new ArrayList<Text>();
                            richTextView = new RichTextView(context, list, com.bluejamesbond.text.b.c_2.CENTER);
                            FrameLayout.LayoutParams tmpLayoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tmpLayoutParams.topMargin = size == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
                            tmpLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.chat_loading_width);
                            tmpLayoutParams.rightMargin = (int)getResources().getDimension(R.dimen.chat_loading_width);
                            descLayout.addView(richTextView, tmpLayoutParams);

                        }
                    } else if (type.equals("rectangle")) {
                        try {
                            String alignText;
                            try {
                                // A missing or empty "text_align" falls back to "center". A
                                // missing "text" is caught here and the item is skipped.
                                alignText = json.getString("text_align");
                            } catch (JSONException e) {
                                alignText = "center";
                            }
                            if (alignText == null || alignText.length() <= 0) {
                                alignText = "center";
                            }
                            String textContent = json.getString("text");
                            textView = ComponentFactory.createTextView(context, textContent, alignText);
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(layoutParams);
                            descLayout.addView(textView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("circle")) {
                        // A missing "text" throws JSONException to the per-item catch.
                        String textContent = json.getString("text");
                        View textCircle = ComponentFactory.createCircleTextView(context, textContent);
                        textCircle.setLayoutParams(layoutParams);
                        descLayout.addView(textCircle);
                    } else if (type.equals("dialog")) {
                        if ((messageView = ComponentFactory.createMessageView(context, json, -1, -1)) != null) {
                            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                            messageView.setLayoutParams(layoutParams);
                            descLayout.addView(messageView);
                        }
                    } else if (type.equals("group")) {
                        GroupItemView groupView;
                        if ((groupView = ComponentFactory.createGroupView(context, json)) != null) {
                            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            groupView.setLayoutParams(layoutParams);
                            descLayout.addView(groupView);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A trailing spacer scrollview_vertical_margin tall closes the stack, whether or not the
        // loop finished.
        View view = new View(context);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.scrollview_vertical_margin));
        descLayout.addView(view, params);
    }
}
