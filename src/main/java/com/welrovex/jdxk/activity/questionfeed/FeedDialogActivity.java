/*
 * Feedback dialog shown after a question: it shows a right or wrong banner and image from the mode
 * extra, then builds a vertical stack of content views from a JSON array of typed components.
 * onCreate pads the content from the screen width, reads the extras, wires the ok and next
 * buttons, parses the array and calls cancelRequests, which creates each view through
 * ComponentFactory and appends an options view for any answers extra. MediaManager is switched to
 * HELP mode on create, and onDestroy stops playback only if the mode is still HELP. The next
 * button returns result code 900 with nextpage=true and the received isMainPage flag.
 */
package com.welrovex.jdxk.activity.questionfeed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.compoentview.BlankQuestionView;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.OptionsCompoentView;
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

public class FeedDialogActivity extends BaseActivity {
    
    /**
     * Parsed from the array extra in onCreate; it stays null when parsing fails, and
     * cancelRequests is then never called.
     */
    private JSONArray dataArray = null;
    
    private LinearLayout layoutContainer;
    private RelativeLayout contentLayout;
    
    private Button topButton;
    
    private long courseId;
    /**
     * Answer strings from the caller; when non-null and non-empty they are shown as an options
     * view below all components.
     */
    private String[] answers;
    
    private boolean isMainPage = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_feed);
        pendingTag = "做题反馈页";
        pendingState = 1;
        
        // Playback started while this screen is open runs under HELP mode, which onDestroy checks
        // before stopping playback.
        MediaManager.getInstance().setMode(MediaManager.PlayMode.HELP);
        
        contentLayout = (RelativeLayout)findViewById(R.id.layout_content);
        int[] screenSize = CommonUtils.getScreenSizeFromApp();
        // Horizontal padding on each side, derived from the screen width
        int leftMagin = (int)(screenSize[0] * 0.14700001f / 2);
        // screenSize[0] × 0.147 is split over both sides: a 1080-pixel width gives 1080 × 0.147 /
        // 2 ≈ 79.4, truncated to 79 pixels left and right, while top and bottom padding keep their
        // layout values.
        contentLayout.setPadding(leftMagin, contentLayout.getPaddingTop(), leftMagin, contentLayout.getPaddingBottom());
        
        Intent intent = getIntent();
        String array = intent.getStringExtra("array");
        courseId = intent.getLongExtra("courseId", -1);
        answers = intent.getStringArrayExtra("answers");
        isMainPage = intent.getBooleanExtra("isMainPage", true);
        
        layoutContainer = (LinearLayout)findViewById(R.id.layout);
        
        topButton = (Button)findViewById(R.id.top);
        String mode = intent.getStringExtra("mode");
        
        // The mode extra must be present, since equals is called on it; a value other than right
        // or wrong adds no image and keeps the layout's top button text.
        if (mode.equals("right")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            topButton.setText(getResources().getString(R.string.right_feed));
            
            ImageView iv = new ImageView(FeedDialogActivity.this);
            iv.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),R.drawable.choice_right_feed));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(params);
            layoutContainer.addView(iv, params);

        } else if (mode.equals("wrong")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            topButton.setText(getResources().getString(R.string.wrong_feed));
            
            ImageView iv = new ImageView(FeedDialogActivity.this);
            iv.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),R.drawable.choice_wrong_feed));
            layoutContainer.addView(iv, params);

        }
        
        // Note mode hides next so only ok remains, and swaps the bottom bar background.
        if (intent.getBooleanExtra("isNote", false)) {
            findViewById(R.id.next).setVisibility(View.GONE);
            findViewById(R.id.bottom).setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(),R.drawable.help_bottom_bg));
        }
        
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedDialogActivity.this.finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
        
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("nextpage", true);
                intent.putExtra("isMainPage", isMainPage);
                // Result code 900 with nextpage=true is how the caller learns to advance; the ok
                // button finishes with no result.
                setResult(900, intent);
                FeedDialogActivity.this.finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
        // A parse failure only logs, leaving the content with just the mode image, if any, and no
        // component views.
        try {
            dataArray = new JSONArray(array);
            // cancelRequests fills layoutContainer from dataArray and answers; it needs dataArray
            // set, so it runs only after a successful parse.
            cancelRequests();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Only playback still in HELP mode is stopped; if the mode was switched to another one
        // elsewhere, that playback is left running.
        if (MediaManager.getInstance().getMode() == MediaManager.PlayMode.HELP) {
            MediaManager.getInstance().stopPlayback();
        }
        super.onDestroy();
    }
    
    /**
     * Appends a leading spacer, one view per dataArray entry chosen by its type, an optional
     * options view and a closing spacer. A JSON or resource error inside one entry is logged and
     * skips only that entry, unknown types add nothing, and any other exception ends the loop and
     * the options step but still reaches the closing spacer.
     */
    private void cancelRequests() {
        View v = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.scrollview_vertical_margin));
        layoutContainer.addView(v, layoutParams);
        try {
            for (int i = 0; i < dataArray.length(); i ++) {
                try {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // count is read before this entry's view is added, so it counts the views
                    // already in the container, spacers included.
                    int count = layoutContainer.getChildCount();
                    params.topMargin = count == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
                    
                    JSONObject jo = dataArray.getJSONObject(i);
                    // A missing type key throws JSONException here, which skips just this entry.
                    String key = jo.getString("type");
                    if (key.equals("title")) {
                        TitleView titleView = ComponentFactory.createTitleView(this, jo);
                        // Each factory call may return null, in which case the entry adds nothing
                        // and the loop moves on.
                        if (titleView != null) {
                            titleView.setLayoutParams(params);
                            layoutContainer.addView(titleView);
                        }
                    } else if (key.equals("star")) {
                        RatingBar bar = ComponentFactory.createRatingBar(this, jo);
                        if (bar != null) {
                            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            layoutContainer.addView(bar, params);
                        }

                    } else if (key.equals("image")) {
                        PhotoItemView view = ComponentFactory.createImageView(
                                this, jo, 1, courseId, -1);
                        if (view != null) {
                            view.setLayoutParams(params);
                            layoutContainer.addView(view);
                        }
                    } else if (key.equals("voice")) {
                        MediaCompoentView view = ComponentFactory.createMediaView(this, jo, courseId);
                        if (view != null) {
                            view.setLayoutParams(params);
                            layoutContainer.addView(view);
                            // The media view is stored on the container under voice_tag; a later
                            // voice entry replaces the stored view.
                            layoutContainer.setTag(R.id.voice_tag, view);
                        }
                    } else if (key.equals("text")) {
                        try {
                            // Each item of the data array becomes its own RichTextView; only the
                            // first one takes the top margin, and items for which the factory
                            // returns null are skipped.
                            JSONArray array = jo.getJSONArray("data");
                            for (int j = 0; j < array.length(); j++) {
                                RichTextView view = ComponentFactory.createLeftRichText(this, array.getJSONObject(j));
                                if (view != null) {
                                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    if (j == 0) {
                                        layoutParam.topMargin = count == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
                                    }
                                    view.setLayoutParams(layoutParam);
                                    layoutContainer.addView(view);
                                    // Spacers go only between items, never after the last one.
                                    if (j != array.length() - 1) {
                                        // Spacer between text blocks, based on the average of both font multipliers
                                        float nextSize = ComponentFactory.measureFontSize(array.getJSONObject(j + 1));
                                        float padding = nextSize > 0 ? ((nextSize + view.getMultiplier())/2) : view.getMultiplier();
                                        View vv = new View(this);
                                        // Scaled to 80 percent: a next size of 20 and a multiplier
                                        // of 30 give (20 + 30) / 2 = 25, then 25 × 0.8 = 20 pixels
                                        // high; a next size of 0 or less uses the multiplier
                                        // alone.
                                        padding = padding * 0.8f;
                                        FrameLayout.LayoutParams prams = new FrameLayout.LayoutParams
                                                (FrameLayout.LayoutParams.MATCH_PARENT, (int)padding);
                                        vv.setLayoutParams(prams);
                                        layoutContainer.addView(vv, prams);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any failure in a text entry, items already added stay in place
                            // and an empty RichTextView with chat_loading_width margins on both
                            // sides is appended after them.
                            ArrayList<Text> texts = new ArrayList<Text>();
                            RichTextView view = new RichTextView(this, texts, c_2.CENTER);
                            LinearLayout.LayoutParams layoutParams1 =
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams1.topMargin = count == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
                            layoutParams1.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            layoutParams1.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                            layoutContainer.addView(view, layoutParams1);
                        }

                    } else if (key.equals("rectangle")) {
                        try {
                            // text_align is optional: a missing key is swallowed, and an empty
                            // value falls back to center.
                            String align = "";
                            try {
                                align = jo.getString("text_align");
                            } catch (JSONException e) {
                            }
                            if (align == null || align.length() <= 0) {
                                align = "center";
                            }
                            // A missing text key throws here and drops only this rectangle entry.
                            TextView tv = ComponentFactory.createTextView(this, jo.getString("text"), align);
                            params.width = LayoutParams.MATCH_PARENT;
                            tv.setLayoutParams(params);
                            layoutContainer.addView(tv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (key.equals("circle")) {
                        try {
                            // As with rectangles, a circle without a text key is logged and
                            // skipped.
                            View view = ComponentFactory.createCircleTextView(this, jo.getString("text"));
                            view.setLayoutParams(params);
                            layoutContainer.addView(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (key.equals("dialog")) {
                        ChatView view = ComponentFactory.createMessageView(this, jo, courseId, -1);
                        if (view != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            params.height = LayoutParams.WRAP_CONTENT;
                            view.setLayoutParams(params);
                            layoutContainer.addView(view);
                        }
                    } else if (key.equals("question")) {
                        ChoiceQuestionView view = ComponentFactory.createChoiceView(this, jo, 0, courseId);
                        if (view != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            params.height = LayoutParams.WRAP_CONTENT;
                            view.setLayoutParams(params);
                            layoutContainer.addView(view);
                            // The choice view is stored under question_tag; as with voice, a later
                            // question entry replaces it.
                            layoutContainer.setTag(R.id.question_tag, view);
                        }
                    } else if (key.equals("blank_question")) {
                        BlankQuestionView view = ComponentFactory.createBlankView(this, jo, 0, courseId, null);
                        if (view != null) {
                            params.width = LayoutParams.MATCH_PARENT;
                            params.height = LayoutParams.WRAP_CONTENT;
                            view.setLayoutParams(params);
                            layoutContainer.addView(view);
                        }

                    }
                } catch (Resources.NotFoundException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // The options view comes after every entry; its top margin is zero only when dataArray
            // is empty.
            if (answers != null && answers.length > 0) {
                OptionsCompoentView view = ComponentFactory.createOptionsView(this, answers);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = dataArray.length() == 0 ? 0:(int)getResources().getDimension(R.dimen.layout_topmargin);
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
                layoutContainer.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The closing spacer sits outside the outer try, so it is added even when building stopped
        // early.
        View v1 = new View(this);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.scrollview_vertical_margin));
        layoutContainer.addView(v1, layoutParams1);
    }
}
