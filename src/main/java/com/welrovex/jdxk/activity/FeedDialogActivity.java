/*
 * Shows a feedback screen built from a JSON array of content items passed in the "array" extra.
 * onCreate reads the extras, adds a right or wrong image for the "mode" extra, wires the ok and
 * next buttons, parses the array into items and then calls populateItems. populateItems turns each
 * item into a view through ViewFactory according to its "type" and appends it to container,
 * followed by an AnswerView when answers were passed, all between two spacer views. The audio
 * player is put in HELP mode on create and stopped on destroy only if it is still in that mode.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.manager.AudioPlayerManager.Mode;
import com.welrovex.jdxk.util.ViewFactory;
import com.welrovex.jdxk.widget.AnswerView;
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

public class FeedDialogActivity extends BaseActivity {
	/**
	 * Receives the mode image from onCreate and then every view populateItems builds, in that
	 * order, so children appear in the same order as the JSON items.
	 */
	private LinearLayout container;
	private Button topButton;
	/**
	 * Stays null if the "array" extra fails to parse, in which case populateItems is never called.
	 */
	private JSONArray items = null;
	/**
	 * Null when the "answers" extra is absent; the AnswerView is added only when this holds at
	 * least one entry.
	 */
	private String[] answers;
	private Handler handler = new Handler();
	/**
	 * Defaults to -1 when the intent has no "courseId"; passed on to the image, voice, dialog and
	 * question factories.
	 */
	private long courseId;

	/**
	 * Appends, in order, a leading spacer, one or more views per JSON item, an optional AnswerView
	 * and a trailing spacer; items must already be parsed.
	 */
	private void populateItems(){
		View feedMargin = new View(this);
		LinearLayout.LayoutParams feedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
		container.addView(feedMargin,feedLayoutParams);
		try {	
			for(int i=0;i<items.length();i++){
				// Each item has its own try, so a missing "type" key or a missing resource drops
				// only that item and the loop moves on to the next.
				try {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The count is taken before this item is added and already includes the
					// leading spacer, so even the first item gets layout_topmargin.
					int childCount = container.getChildCount();
					layoutParams.topMargin = childCount == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
					JSONObject item = items.getJSONObject(i);
					
					// Types matching none of the branches below produce no view and are skipped
					// silently.
					String type = item.getString("type");
					if(type.equals("title")){
						TitleView title = ViewFactory.createTitleView(this, item);
						if(title != null){
							title.setLayoutParams(layoutParams);
							container.addView(title);
						}
					}else if(type.equals("star")){
						RatingBar rating = ViewFactory.createRatingBar(this, item);
						if(rating != null){
							layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
							container.addView(rating,layoutParams);
						}
					}else if(type.equals("image")){
						ImageItemView image = ViewFactory.createImageView(this,item, Gravity.CENTER,courseId,-1);
						if(image != null){
							image.setLayoutParams(layoutParams);
							container.addView(image);
						}
					}else if(type.equals("voice")){
						MediaCompoentView voice = ViewFactory.createVoiceView(this, item, courseId);
						if(voice != null){
							voice.setLayoutParams(layoutParams);
							container.addView(voice);
							// The container keeps a reference to the voice view under voice_tag; a
							// later voice item replaces it, so only the last one stays tagged.
							container.setTag(R.id.voice_tag,voice);
						}
					}else if(type.equals("text")){
						try{
							//没有data字段时退回空文本
                            JSONArray data = item.getJSONArray("data");
                            // Every entry of "data" becomes its own full-width TextItemView, and
                            // all of them reuse the childCount read before this item, so they get
                            // the same top margin.
                            for (int j = 0; j < data.length(); j++) {
                            	TextItemView text;
                            	text = ViewFactory.createTextView(this,data.getJSONObject(j));
                            	if (text != null){
                            		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            		textLayoutParams.topMargin = (childCount == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin));
                            		text.setLayoutParams(textLayoutParams);
                            		container.addView(text);
                            	}
                            }
                        }catch (Exception e) {
                        	// Any failure, such as a missing "data" array or a bad entry, adds one
                        	// empty centered text view with chat_loading_width side margins; text
                        	// views already added from earlier entries remain.
                        	e.printStackTrace();
                        	ArrayList<Text> textList = new ArrayList<Text>();
                        	TextItemView text = new TextItemView(this, textList ,Gravity.CENTER);
                        	LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        	textLayoutParams.topMargin = (childCount == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin));
                        	textLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.chat_loading_width);
                        	textLayoutParams.rightMargin = (int)getResources().getDimension(R.dimen.chat_loading_width);
                        	container.addView(text, textLayoutParams);
                        }
					}else if(type.equals("rectangle")){
						try {
							String alignment = "";
							try{
								// "text_align" is optional; a missing key is swallowed here and,
								// like an empty value, falls back to "center" below.
								alignment = item.getString("text_align");
							}catch(JSONException e){
								
							}
							if(alignment == null || alignment.length()<=0){
								alignment = "center";
							}
							// A missing "text" key throws here and is caught just below, so no
							// rectangle is added.
							TextView rectangle = ViewFactory.createRectangleView(this, item.getString("text"),alignment);
							rectangle.setLayoutParams(layoutParams);
							container.addView(rectangle);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(type.equals("circle")){
						try {
							// Without a "text" key the circle is skipped by the catch below.
							View circle = ViewFactory.createCircleView(this, item.getString("text"));
							circle.setLayoutParams(layoutParams);
							container.addView(circle);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(type.equals("dialog")){
						DialogItemView dialog = ViewFactory.createDialogView(this, item, courseId,-1);
						if(dialog != null){
							// Dialog, question and blank question views are stretched to full
							// width, unlike the wrap-content items above.
							layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
							layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							dialog.setLayoutParams(layoutParams);
							container.addView(dialog);
						}
					}else if(type.equals("question")){
						QuestionView question = ViewFactory.createQuestionView(this, item, false,courseId);
						if(question != null){
							layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
							layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							question.setLayoutParams(layoutParams);
							container.addView(question);
							// Only the last QuestionView stays tagged on the container under
							// question_tag; blank questions are never tagged.
							container.setTag(R.id.question_tag, question);
						}
					}else if(type.equals("blank_question")){
						BlankQuestionView question = ViewFactory.createBlankQuestionView(this, item, false,courseId,null);
						if(question != null){
							layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
							layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							question.setLayoutParams(layoutParams);
							container.addView(question);
						}
					}					
				} catch (Resources.NotFoundException e) {
					// Thrown by getDimension when a dimension resource is missing; only the
					// current item is lost.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}			
			if(answers != null && answers.length>0){	// 添加答案
				AnswerView mAnswerView = ViewFactory.createAnswerView(this,answers);
				LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The top margin is dropped only when the item array is empty.
				answerParams.topMargin = items.length()==0?0:(int)getResources().getDimension(R.dimen.layout_topmargin);
				answerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				answerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				mAnswerView.setLayoutParams(answerParams);
				container.addView(mAnswerView);
			}
		} catch (Exception e) {
			// Catches anything escaping the loop or the answer view, so the trailing spacer below
			// is still added.
			e.printStackTrace();
		}
		View feedMargin2 = new View(this);
		LinearLayout.LayoutParams feedLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
		container.addView(feedMargin2,feedLayoutParams2);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_feed);
		pageTitle = "做题反馈页";
		pageType = 1;
		// Marks playback as belonging to this screen so onDestroy knows it may stop it.
		AudioPlayerManager.getInstance().setMode(Mode.HELP);
		Intent intent = getIntent();
		String arrayString = intent.getStringExtra("array");
		courseId = intent.getLongExtra("courseId",-1);
		answers = intent.getStringArrayExtra("answers");
		container = (LinearLayout) findViewById(R.id.layout);
		
		topButton = (Button)findViewById(R.id.top);
		String mode = intent.getStringExtra("mode");
		// Only "right" and "wrong" add an image and set the top button text; any other mode leaves
		// both untouched.
		if(mode.equals("right")){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topButton.setText(getResources().getString(R.string.right_feed));
			ImageView image = new ImageView(this);
			image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.choice_right_feed));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setLayoutParams(layoutParams);
			container.addView(image,layoutParams);
		} else if(mode.equals("wrong")){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topButton.setText(getResources().getString(R.string.wrong_feed));
			ImageView image = new ImageView(this);
			image.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.choice_wrong_feed));
			container.addView(image,layoutParams);
		}
		// Note mode hides the next button and swaps the bottom bar background.
		if(intent.getBooleanExtra("isNote", false)){
			findViewById(R.id.next).setVisibility(View.GONE);
			findViewById(R.id.bottom).setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplicationContext(), R.drawable.help_bottom_bg));
		}
		
		findViewById(R.id.ok).setOnClickListener(new OkClickListener(this));
		findViewById(R.id.next).setOnClickListener(new NextClickListener(this));
		
		try {
			// If the array fails to parse, populateItems is not called, so neither items, answers
			// nor spacers are shown.
			items = new JSONArray(arrayString);
			populateItems();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy(){
		// If another screen has switched the player to a different mode since, playback is left
		// running.
		if(AudioPlayerManager.getInstance().getMode() == Mode.HELP){
			AudioPlayerManager.getInstance().stop();
		}
		super.onDestroy();
	}
}
