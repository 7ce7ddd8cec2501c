/*
 * Builds a help page from a JSON array passed in the launching intent under "array", together with
 * a course id under "courseId". onCreate puts the shared AudioPlayerManager into HELP mode, wires
 * the two buttons, parses the array and hands it to loadContent. loadContent turns each element
 * into a view according to its "type" field and appends it to one LinearLayout, between two spacer
 * views. onDestroy stops playback only while the player is still in HELP mode, so audio belonging
 * to a page that has since switched the mode keeps playing.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.util.ViewFactory;
import com.welrovex.jdxk.widget.BlankQuestionView;
import com.welrovex.jdxk.widget.DialogItemView;
import com.welrovex.jdxk.widget.ImageItemView;
import com.welrovex.jdxk.widget.MediaCompoentView;
import com.welrovex.jdxk.widget.QuestionView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.TextItemView;
import com.welrovex.jdxk.widget.TitleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 做题求助页
 */
public class HelpDialogActivity extends BaseActivity {

	private LinearLayout contentLayout;

	private Button bottomButton;

	private Button topButton;

	/**
	 * Stays null until onCreate parses the extra; if parsing throws, loadContent is never called
	 * and the page shows only its buttons.
	 */
	private JSONArray dataArray = null;

	/**
	 * Becomes -1 when the launching intent carries no "courseId"; it is handed unchanged to every
	 * ViewFactory call that takes a course id.
	 */
	private long courseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_help);
		pageTitle = "做题求助页";
		pageType = 1;
		// The mode is set before any content is built, so the mode check in onDestroy recognises
		// playback started from this page.
		AudioPlayerManager.getInstance().setMode(AudioPlayerManager.Mode.HELP);
		Intent intent = getIntent();
		String array = intent.getStringExtra("array");
		courseId = intent.getLongExtra("courseId", -1);
		contentLayout = (LinearLayout) findViewById(R.id.layout);
		topButton = (Button) findViewById(R.id.top);
		topButton.setText(getResources().getString(R.string.exercise_help));
		bottomButton = (Button) findViewById(R.id.bottom);
		bottomButton.setOnClickListener(new BottomButtonListener(this));
		// A malformed "array" extra makes the JSONArray constructor throw; the exception is only
		// printed, and the content area stays empty.
		try {
			dataArray = new JSONArray(array);
			loadContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {

		// Another page may have switched the player to its own mode after this one opened;
		// stopping unconditionally would cut off that page's audio.
		if (AudioPlayerManager.getInstance().getMode() == AudioPlayerManager.Mode.HELP) {
			AudioPlayerManager.getInstance().stop();
		}
		super.onDestroy();
	}

	/**
	* 按数据中每项的type生成对应视图，前后各加一段留白
	*/
	private void loadContent() {
		// Leading spacer whose height is scrollview_vertical_margin, so the first real item does
		// not touch the top edge; a matching spacer closes the list.
		View v = new View(this);
		int dp = (int) getResources().getDimension(R.dimen.scrollview_vertical_margin);
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, dp);
		contentLayout.addView(v, p);
		try {
			// Each element gets its own try block, so an item with no "type" or a missing resource
			// is skipped and later items still render. Types not named below add nothing.
			for (int i = 0; i < dataArray.length(); i++) {
				try {
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					int index = contentLayout.getChildCount();
					// The current child count decides the gap: a view added after an existing
					// child gets the layout_topmargin top margin.
					params.topMargin = index == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
					JSONObject jb = dataArray.getJSONObject(i);
					String type = jb.getString("type");
					if (type.equals("title")) {
						TitleView view = ViewFactory.createTitleView(this, jb);
						if (view != null) {
							view.setLayoutParams(params);
							contentLayout.addView(view);
						}
					} else if (type.equals("star")) {
						RatingBar view = ViewFactory.createRatingBar(this, jb);
						if (view != null) {
							params.width = LayoutParams.WRAP_CONTENT;
							contentLayout.addView(view,params);
						}
					} else if (type.equals("image")) {
						ImageItemView view = ViewFactory.createImageView(this, jb,
								Gravity.CENTER, courseId, -1);
						if (view != null) {
							params.width = LayoutParams.MATCH_PARENT;
							view.setLayoutParams(params);
							contentLayout.addView(view);
						}
					} else if (type.equals("voice")) {
							MediaCompoentView view = ViewFactory.createVoiceView(this, jb, courseId);
							if (view != null) {
								view.setLayoutParams(params);
								contentLayout.addView(view);
								// The voice view is also stored on the container under voice_tag
								// so it can be looked up later; if several voice items appear, the
								// last one wins.
								contentLayout.setTag(R.id.voice_tag, view);
							}
					} else if (type.equals("text")) {
						// A "text" item holds a "data" array, and each entry becomes its own
						// full-width TextItemView with the same top margin.
						try {
							JSONArray textArray = jb.getJSONArray("data");
							for (int j = 0; j < textArray.length(); j++) {
								TextItemView view = ViewFactory.createTextView(this, textArray.getJSONObject(j));
								if (view != null) {
									LayoutParams paramsText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									paramsText.topMargin = index == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
									view.setLayoutParams(paramsText);
									contentLayout.addView(view);
								}
							}
							
						} catch (Exception e) {
							// A missing or unreadable "data" array, or a failure inside the loop,
							// still adds an empty centred TextItemView inset by chat_loading_width
							// on both sides. Any text views added before the failure stay in
							// place.
							e.printStackTrace();
							ArrayList<Text> list = new ArrayList<Text>();
							TextItemView view = new TextItemView(this, list, Gravity.CENTER);
							LayoutParams paramsText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							paramsText.topMargin = index == 0 ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
							paramsText.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
							paramsText.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
							contentLayout.addView(view, paramsText);
						}
					} else if (type.equals("rectangle")) {
						try {
							// "text_align" is optional: when it is absent or empty the rectangle
							// text is centred.
							String align = "";
							try {
								align = jb.getString("text_align");
							} catch (JSONException e) {
							}
							if (align == null || align.length() <= 0) {
								align = "center";
							}
							// A missing "text" field throws here and is caught just below, so that
							// rectangle is skipped without affecting other items.
							TextView rectangle = ViewFactory.createRectangleView(this,
									jb.getString("text"), align);
							rectangle.setLayoutParams(params);
							contentLayout.addView(rectangle);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (type.equals("circle")) {
						try {
							View view = ViewFactory.createCircleView(this,
									jb.getString("text"));
							view.setLayoutParams(params);
							contentLayout.addView(view);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (type.equals("dialog")) {
						DialogItemView dialog = ViewFactory.createDialogView(this, jb, courseId, -1);
						if (dialog != null) {
							params.width = LayoutParams.MATCH_PARENT;
							params.height = LayoutParams.WRAP_CONTENT;
							dialog.setLayoutParams(params);
							contentLayout.addView(dialog);
						}
					} else if (type.equals("question")) {
						// Like the voice view, the question view is tagged on the container under
						// question_tag, and a later question item replaces the tag.
						QuestionView question = ViewFactory.createQuestionView(this, jb, false, courseId);
						if (question != null) {
							params.width = LayoutParams.MATCH_PARENT;
							params.height = LayoutParams.WRAP_CONTENT;
							question.setLayoutParams(params);
							contentLayout.addView(question);
							contentLayout.setTag(R.id.question_tag,question);
						}
					} else if (type.equals("blank_question")) {
						BlankQuestionView question = ViewFactory.createBlankQuestionView(this, jb, false, courseId, null);
						if (question != null) {
							params.width = LayoutParams.MATCH_PARENT;
							params.height = LayoutParams.WRAP_CONTENT;
							question.setLayoutParams(params);
							contentLayout.addView(question);
						}
					}
				} catch (NotFoundException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The trailing spacer is added even when the loop failed part way, so the bottom margin is
		// always present.
		View v2 = new View(this);
		int dp2 = (int) getResources().getDimension(R.dimen.scrollview_vertical_margin);
		LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, dp2);
		contentLayout.addView(v2, p2);
	}

}
