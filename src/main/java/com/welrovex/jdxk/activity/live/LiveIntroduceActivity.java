/*
 * Shows a live course's introduction either as plain text or as a column of rendered course
 * components. onCreate reads the desc, editable and description extras in cancelRequests, looks up
 * the views in cancelTasks, then loadContent picks the mode. With editable 1 it hides the scroll
 * view and puts desc in a text view; with any other value it hides that text view and parses
 * description as a JSON array. Each array element becomes a Course.PageItem holding its type and
 * its full JSON. renderItems turns those items into views built by ComponentFactory and appends
 * them to contentLayout between two spacers.
 */
package com.welrovex.jdxk.activity.live;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.ComposeCompoentView;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.SpeechAssessmentView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.video.JdxkVideoView;
import com.bluejamesbond.text.b.c_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveIntroduceActivity extends BaseActivity {
    /**
     * Column that receives the rendered components and the spacer views.
     */
    private LinearLayout contentLayout;
    private TextView     descTextView;
    /**
     * Hidden in plain-text mode, leaving only descTextView visible.
     */
    private CustomScorollView scrollView; //scrollview
    /**
     * Plain text shown as is when editable is 1.
     */
    private String desc;
    /**
     * 1 selects the plain-text view; the default 0 and any other value select component rendering.
     */
    private int    editable;
    /**
     * JSON array of component objects, each needing a string type key; parsed only when editable
     * is not 1.
     */
    private String description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "直播课简介";
        setContentView(R.layout.activity_live_introduce);
        // Extras must be read and views found before loadContent, which depends on both.
        cancelRequests();
        cancelTasks();
        loadContent();
    }

    private void cancelRequests() {
        desc = getIntent().getStringExtra("desc");
        editable = getIntent().getIntExtra("editable", 0);
        description = getIntent().getStringExtra("description");
    }

    private void cancelTasks() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_right).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_text)).setText("直播课简介");
        contentLayout = (LinearLayout) findViewById(R.id.layout);
        descTextView = (TextView) findViewById(R.id.text_desc);
        scrollView = (CustomScorollView) findViewById(R.id.ald_csv);
    }

    private void loadContent() {
        if (editable == 1) {
            scrollView.setVisibility(View.GONE);
            descTextView.setText(desc);
        } else {
            try {
                descTextView.setVisibility(View.GONE);
                // Any failure here, such as a null or malformed description or an element without
                // a string type, is caught below and printed, so no component is rendered while
                // the text view stays hidden.
                JSONArray jsonArray = new JSONArray(description);
                Course.PageItem[] pageItems = new Course.PageItem[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Course.PageItem pageItem = new Course.PageItem();
                    pageItem.type = jsonObject.getString("type");
                    // The whole object is kept as a string so renderItems can reparse it and read
                    // the keys specific to its type.
                    pageItem.content = jsonObject.toString();
                    pageItems[i] = pageItem;
                }
                renderItems(pageItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用循环方式加载页面组件,voice_tag(声音)为标记组件在contentLayout中的位置
     *
     * @param pageItems
     */
    private void renderItems(Course.PageItem[] pageItems) {
        // 增加scrollview_vertical_margin高度的间隔
        View view = new View(this);
        // Leading spacer of scrollview_vertical_margin height; a matching one is appended after
        // the loop.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(view, params);
        try {
            for (int i = 0; i < pageItems.length; i++) {
                // The inner catch skips only the item that throws a JSONException; any other
                // exception reaches the outer catch and stops the remaining items, but the
                // trailing spacer is still added.
                try {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    int index = contentLayout.getChildCount();
                    // The leading spacer is already a child, so index is at least 1 and every item
                    // gets the layout_topmargin top margin; the text branch also reads index.
                    layoutParams.topMargin = (index == 0) ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                    String type = pageItems[i].type;
                    JSONObject contentObj = new JSONObject(pageItems[i].content);
                    // loadContent always fills type; this fallback reads it from the JSON itself.
                    if (type == null) {
                        type = contentObj.getString("type");
                    }
                    // A type that matches no branch adds nothing to the layout.
                    if (type.equals("title")) {
                        TitleView titleView = ComponentFactory.createTitleView(this, contentObj);
                        if (titleView != null) {
                            titleView.setLayoutParams(layoutParams);
                            contentLayout.addView(titleView, layoutParams);
                        }
                    } else if (type.equals("star")) {
                        final RatingBar learningRatingBar = ComponentFactory.createRatingBar(this, contentObj);

                        if (learningRatingBar != null) {
                            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                            contentLayout.addView(learningRatingBar, layoutParams);
                        }
                    } else if (type.equals("image")) {
                        PhotoItemView photoItemView = ComponentFactory.createImageView(this, contentObj, android.R.attr.mode, -1, -1, null);

                        if (photoItemView != null) {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            photoItemView.setLayoutParams(layoutParams);
                            contentLayout.addView(photoItemView);
                        }
                    } else if (type.equals("video")) {
                        JdxkVideoView videoPlayer = new JdxkVideoView(this);

                        if (videoPlayer != null) {
                            // Width is 85% of the first entry of getScreenSizeFromApp, e.g. 1080
                            // gives 918 px, and height is 159 dp converted to pixels.
                            layoutParams.width = (int) (CommonUtils.getScreenSizeFromApp()[0] * 0.85);
                            layoutParams.height = CommonUtils.dpToPx(159);

                            videoPlayer.setLayoutParams(layoutParams);
                            contentLayout.addView(videoPlayer);
                            // The player is set up after it is added; a missing url or previewUrl
                            // throws JSONException, which skips the rest of this item while the
                            // player stays in the layout.
                            videoPlayer.onSetUp(contentObj.getString("url"), JdxkVideoView.SCREEN_NORMAL, contentObj.getString("previewUrl"));
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView mediaCompoentView = ComponentFactory.createMediaView(this, contentObj, -1);

                        if (mediaCompoentView != null) {
                            mediaCompoentView.setLayoutParams(layoutParams);
                            contentLayout.addView(mediaCompoentView);
                            // The tag points at the latest voice view, so with several voice items
                            // only the last remains reachable through voice_tag.
                            contentLayout.setTag(R.id.voice_tag, mediaCompoentView);
                        }
                    } else if (type.equals("text")) {
                        try {
                            // Each element of data becomes its own full-width RichTextView with
                            // chat_loading_width side margins.
                            JSONArray jsonArray = contentObj.getJSONArray("data");
                            for (int x = 0; x < jsonArray.length(); x++) {
                                RichTextView textView = ComponentFactory.createLeftRichText(this, jsonArray.getJSONObject(x));

                                if (textView != null) {
                                    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    // The gap before the first segment is a separate spacer view
                                    // rather than a margin, and it is added only when other
                                    // children precede it.
                                    if (x == 0 && index > 0) {
                                        View topMarginView = new View(this);
                                        FrameLayout.LayoutParams topMarginParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.layout_topmargin));
                                        topMarginView.setLayoutParams(topMarginParams);
                                        contentLayout.addView(topMarginView, topMarginParams);
                                    }

                                    layoutParams2.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    layoutParams2.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    textView.setLayoutParams(layoutParams2);
                                    contentLayout.addView(textView, layoutParams2);

                                    // Between segments a spacer goes in, sized 0.8 times the mean
                                    // of the next segment's measured font and this view's
                                    // multiplier, or the multiplier alone when the measure is not
                                    // positive; e.g. 40 and 30 average to 35 and give 28 px,
                                    // truncated by the int cast.
                                    if (x != jsonArray.length() - 1) {
                                        float nextFont = ComponentFactory.measureFontSize(jsonArray.getJSONObject(x + 1));
                                        nextFont = nextFont > 0 ? (nextFont + textView.getMultiplier()) / 2 : textView.getMultiplier();
                                        View view_tmp = new View(this);
                                        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (nextFont * 0.8f));
                                        view_tmp.setLayoutParams(param);
                                        contentLayout.addView(view_tmp, param);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Fallback when data is missing or a segment fails: an empty centred
                            // RichTextView with the usual margins is added, and any segments
                            // already added stay in place.
                            ArrayList<Text> arrayList = new ArrayList<Text>();
                            RichTextView textView = new RichTextView(this, arrayList, c_2.CENTER);
                            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.topMargin = (index == 0) ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                            layoutParams2.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            layoutParams2.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            contentLayout.addView(textView, layoutParams2);
                        }
                    } else if (type.equals("rectangle")) {
                        try {
                            // text_align is optional: a missing key leaves it empty, and it then
                            // defaults to center.
                            String text_align = "";
                            try {
                                text_align = contentObj.getString("text_align");
                            } catch (JSONException ex) {

                            }
                            if (text_align == null || text_align.length() <= 0) {
                                text_align = "center";
                            }
                            TextView textView = ComponentFactory.createTextView(this, contentObj.getString("text"), text_align);
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            textView.setLayoutParams(layoutParams);
                            contentLayout.addView(textView);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else if (type.equals("circle")) {
                        // A missing text key throws JSONException here and the per-item catch
                        // skips the circle.
                        View textView = ComponentFactory.createCircleTextView(this, contentObj.getString("text"));
                        textView.setLayoutParams(layoutParams);
                        contentLayout.addView(textView);
                    } else if (type.equals("dialog")) {
                        ChatView chatView = ComponentFactory.createMessageView(this, contentObj, -1, -1);
                        if (chatView != null) {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                            chatView.setLayoutParams(layoutParams);
                            contentLayout.addView(chatView);
                        }
                    } else if (type.equals("voice_review")) {
                        // voice_review items are built by createLinkView and stretched to full
                        // width.
                        SpeechAssessmentView speechAssessmentView = ComponentFactory.createLinkView(this, contentObj, -1, null);
                        if (speechAssessmentView != null) {
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            speechAssessmentView.setLayoutParams(layoutParams);
                            contentLayout.addView(speechAssessmentView);
                        }
                    } else if (type.equals("group")) {
                        GroupItemView groupItemView = ComponentFactory.createGroupView(this, contentObj);
                        if (groupItemView != null) {
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            groupItemView.setLayoutParams(layoutParams);
                            contentLayout.addView(groupItemView);
                        }
                    } else if (type.equals("composing")) {
                        // Composing views get no course page and no scroll listener here.
                        ComposeCompoentView composeCompoentView = ComponentFactory.createComposeView(LiveIntroduceActivity.this, contentObj, android.R.attr.mode, -1, (Course.CoursePage) null, (CustomScorollView.OnScrollOutTouchListener) null);
                        if (composeCompoentView != null) {
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            composeCompoentView.setLayoutParams(layoutParams);
                            contentLayout.addView(composeCompoentView);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Trailing spacer, added even when rendering stopped early.
        View view2 = new View(this);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(view2, params2);
    }
}
