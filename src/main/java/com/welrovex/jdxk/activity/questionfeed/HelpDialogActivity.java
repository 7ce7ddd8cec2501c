/*
 * Shows a help screen for an exercise, built from a JSON array passed in the launching intent
 * under "array", with the course id under "courseId". onCreate sets the media mode to HELP, pads
 * the content root, makes the bottom button close the screen, parses the array and then calls
 * cancelRequests. cancelRequests turns each array element into a view chosen by its "type" field
 * and appends it to itemLayout between a leading and a trailing spacer. Voice and choice-question
 * views are also stored as tags on itemLayout. onDestroy stops playback only while the mode is
 * still HELP.
 */
package com.welrovex.jdxk.activity.questionfeed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.compoentview.BlankQuestionView;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.bluejamesbond.text.b.c_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpDialogActivity extends BaseActivity {
    // 布局容器
    private LinearLayout itemLayout;
    // 顶部按钮
    private Button topButton;
    // 底部按钮
    private Button bottomButton;
    // json 数据
    private JSONArray dataArray = null;
    // 课程 id
    private long courseId;
    // 根布局
    private RelativeLayout contentRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_help);
        pendingTag = "做题求助页";
        pendingState = 1;
        // Setting HELP here is what lets onDestroy tell that playback still belongs to this
        // screen; if another screen changes the mode later, onDestroy leaves playback alone.
        MediaManager.getInstance().setMode(MediaManager.PlayMode.HELP);
        contentRoot = (RelativeLayout) findViewById(R.id.layout_content);
        // Each side gets 7.35% of the first value from getScreenSizeFromApp, truncated to int; for
        // example, 1080 gives 1080 * 0.147 / 2 = 79.38, so 79 px of left and right padding.
        int space = (int) (CommonUtils.getScreenSizeFromApp()[0] * 0.14700001f / 2);
        contentRoot.setPadding(space, contentRoot.getPaddingTop(), space, contentRoot.getPaddingBottom());
        Intent intent = getIntent();
        String data = intent.getStringExtra("array");
        // -1 is the fallback when no course id was passed, and it is handed unchanged to the
        // component factory calls.
        courseId = intent.getLongExtra("courseId", -1);
        itemLayout = (LinearLayout) findViewById(R.id.layout);
        topButton = (Button) findViewById(R.id.top);
        topButton.setText(getResources().getString(R.string.exercise_help));
        bottomButton = (Button) findViewById(R.id.bottom);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing sets no result, and the no-op animation pair replaces the default
                // transition.
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
        try {
            // If parsing throws, the exception is only logged, cancelRequests is never reached,
            // and the screen shows no items; so whenever cancelRequests runs, dataArray has parsed
            // successfully.
            dataArray = new JSONArray(data);
            cancelRequests();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // 关闭声音
        if (MediaManager.getInstance().getMode() == MediaManager.PlayMode.HELP) {
            // Playback is stopped only when the mode is still HELP, so sound started by another
            // screen that has since switched modes is not cut off.
            MediaManager.getInstance().stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * Builds the whole item list: first a spacer of scrollview_vertical_margin, then one or more
     * views per JSON element in array order, then a matching spacer at the end. It reads dataArray
     * and courseId set in onCreate, so it must run after both are assigned.
     */
    private void cancelRequests() {
        View tabView = new View(this);
        LayoutParams tabParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        itemLayout.addView(tabView, tabParams);
        try {
            // Each element has its own try, so an element with a missing key or resource is logged
            // and skipped while later elements still render. Any other exception stops the loop,
            // but the end spacer is still added.
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    LayoutParams layoutParam = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The leading spacer is already a child, so this count is at least 1. Every
                    // item below therefore gets layout_topmargin, the first text piece included.
                    int chilsize = itemLayout.getChildCount();
                    layoutParam.topMargin = chilsize == 0 ? 0 : (int) getResources().getDimension(
                            R.dimen.layout_topmargin);
                    JSONObject obj = dataArray.getJSONObject(i);
                    // A missing "type" throws JSONException and skips the element; a type matching
                    // none of the branches below adds nothing.
                    String type = obj.getString("type");
                    if (type.equals("title")) { // 题头
                        TitleView titleView = ComponentFactory
                                .createTitleView(this, obj);
                        if (titleView != null) {
                            titleView.setLayoutParams(layoutParam);
                            itemLayout.addView(titleView);
                        }
                    } else if (type.equals("star")) {
                        RatingBar rank = ComponentFactory.createRatingBar(this, obj);
                        if (rank != null) {
                            // The view goes in through addView with the params, not
                            // setLayoutParams, and its width stays WRAP_CONTENT.
                            layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            itemLayout.addView(rank, layoutParam);
                        }
                    } else if (type.equals("image")) {
                        PhotoItemView imageView = ComponentFactory.createImageView(this, obj, 1, courseId, -1);
                        if (imageView != null) {
                            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            imageView.setLayoutParams(layoutParam);
                            itemLayout.addView(imageView);
                        }
                    } else if (type.equals("voice")) {
                        MediaCompoentView mediaView = ComponentFactory.createMediaView(this, obj, courseId);
                        if (mediaView != null) {
                            mediaView.setLayoutParams(layoutParam);
                            itemLayout.addView(mediaView);
                            // Only one view is kept under voice_tag, so if several voice items
                            // occur, the last one added replaces earlier ones.
                            itemLayout.setTag(R.id.voice_tag, mediaView);
                        }
                    } else if (type.equals("text")) { // 文本
                        try {
                            // Each entry of "data" becomes its own left-aligned rich text view.
                            // Pieces for which the factory returns null are skipped, and so is the
                            // spacer after them.
                            JSONArray textArray = obj.getJSONArray("data");
                            for (int j = 0; j < textArray.length(); j++) {
                                RichTextView rich = ComponentFactory.createLeftRichText(this,
                                        textArray.getJSONObject(j));
                                if (rich != null) {
                                    LayoutParams textParam = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Only the first piece gets the top margin; the pieces after
                                    // it are separated by the spacer views added below instead.
                                    if (j == 0) {
                                        textParam.topMargin = chilsize == 0 ? 0 : (int) getResources().getDimension(
                                                R.dimen.layout_topmargin);
                                    }
                                    rich.setLayoutParams(textParam);
                                    itemLayout.addView(rich);
                                }
                                // 相邻两段文本之间的间隔
                                if (rich != null && j != textArray.length() - 1) {
                                    // Spacer height is 0.8 of the average of this piece's
                                    // multiplier and the next piece's measured font size. For
                                    // example, multiplier 30 and next size 40 give (30 + 40) / 2 =
                                    // 35, then 28 px. No spacer follows the last piece.
                                    float currSize = ComponentFactory.measureFontSize(textArray
                                            .getJSONObject(j + 1));
                                    float finalSize = rich.getMultiplier();
                                    // A next size of zero or less is ignored, and the gap then
                                    // uses this piece's multiplier alone, scaled by 0.8.
                                    if (currSize > 0) {
                                        finalSize = (rich.getMultiplier() + currSize) / 2;
                                    }
                                    View view = new View(this);
                                    finalSize = finalSize * 0.8f;
                                    FrameLayout.LayoutParams viewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) finalSize);
                                    view.setLayoutParams(viewParam);
                                    itemLayout.addView(view, viewParam);
                                }
                            }
                        } catch (Exception e2) {
                            // Pieces added before the failure stay in the layout; after them, an
                            // empty centered rich text view is appended.
                            e2.printStackTrace();
                            ArrayList<Text> texts = new ArrayList<Text>();
                            RichTextView rich = new RichTextView(this, texts, c_2.CENTER);
                            LayoutParams textParam = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParam.topMargin = chilsize == 0 ? 0 : (int) getResources().getDimension(
                                    R.dimen.layout_topmargin);
                            // The chat_loading_width dimension serves as both side margins of this
                            // placeholder.
                            textParam.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            textParam.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            itemLayout.addView(rich, textParam);
                        }

                    } else if (type.equals("rectangle")) { // 长方形
                        try {
                            String alignStr = "";
                            try {
                                // A missing text_align throws and is ignored here, leaving the
                                // empty string, which the next check turns into "center".
                                alignStr = obj.getString("text_align");
                            } catch (JSONException e2) {
                            }
                            if (alignStr == null || alignStr.length() <= 0) {
                                alignStr = "center";
                            }
                            // A missing "text" key throws JSONException, which the surrounding
                            // catch logs, so no view is added for this element.
                            TextView text = ComponentFactory.createTextView(this,
                                    obj.getString("text"), alignStr);
                            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            text.setLayoutParams(layoutParam);
                            itemLayout.addView(text);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    } else if (type.equals("circle")) { // 圆圈
                        try {
                            // As with rectangles, a missing "text" key skips the element. The view
                            // keeps the shared params, including the top margin, with wrap-content
                            // size.
                            View text = ComponentFactory.createCircleTextView(this, obj.getString("text"));
                            text.setLayoutParams(layoutParam);
                            itemLayout.addView(text);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    } else if (type.equals("dialog")) { // 对话
                        ChatView chat = ComponentFactory.createMessageView(this, obj, courseId, -1);
                        if (chat != null) {
                            // Dialog, choice and blank question views are stretched to the full
                            // width and sized to their content height.
                            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            chat.setLayoutParams(layoutParam);
                            itemLayout.addView(chat);
                        }
                    } else if (type.equals("question")) { // 选择题
                        ChoiceQuestionView choice = ComponentFactory.createChoiceView(this, obj, 0, courseId);
                        if (choice != null) {
                            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            choice.setLayoutParams(layoutParam);
                            itemLayout.addView(choice);
                            // As with voice_tag, a later choice question replaces the one stored
                            // earlier under question_tag.
                            itemLayout.setTag(R.id.question_tag, choice);
                        }
                    } else if (type.equals("blank_question")) { // 填空题
                        BlankQuestionView vsBlank = ComponentFactory.createBlankView(this, obj, 0, courseId, null);
                        if (vsBlank != null) {
                            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            vsBlank.setLayoutParams(layoutParam);
                            itemLayout.addView(vsBlank);
                        }
                    }
                } catch (Resources.NotFoundException e2) {
                    // A missing dimension or string resource for this element lands here, so the
                    // element is skipped like a malformed JSON one.
                    e2.printStackTrace();
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e1) {
            // Reached only by exceptions the per-element catches do not handle; the items already
            // added stay on screen.
            e1.printStackTrace();
        }
        // The trailing spacer mirrors the leading one, so the list has equal space at its top and
        // bottom.
        View tabEndView = new View(this);
        LayoutParams tabEndParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
        itemLayout.addView(tabEndView, tabEndParams);
    }

}
