/*
 * Shows the post-course evaluation screen: a star rating, a comment box limited to 200 characters,
 * and a reward section with the student's own reward and avatars of up to 12 rewarders. onCreate
 * reads the course and cache flag from the intent, builds the views, then starts two network loads
 * whose callbacks post codes 101 and 102 to the handler, and handleMessage turns each code into
 * view updates. Submitting turns course.answers into JSON, shows a loading dialog, and on success
 * (code 0) opens the exercise report with request code 202; a failure posts -1 with a message. A
 * -1000 result from that report shows an error layout that message -1000 hides three seconds
 * later. The activity is a PayManager callback from onCreate to onDestroy and keeps a static
 * instance so other code can finish it.
 */
package com.welrovex.jdxk.activity.learn;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.pay.RewardPayActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.CourseReward;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetCourseRewardListData;
import com.welrovex.jdxk.net.data.GetMineCourseRewardData;
import com.welrovex.jdxk.net.data.PostAllAnswerQuesitonData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.CustomEditText;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价
 */
public class EvaluateActivity extends BaseActivity implements MessageCallback, PayManager.PayCallback {
	private FrameLayout rootView;
	private TextView titleRight;
	private TextView starText;
	private TextView evaluateTip;
	private CustomEditText answerEdit;
	private RatingBar ratingBar;
	private Course course;
	/**
	 * Last grade reported by the rating bar; stays 0 if the user never rates, and is passed to the
	 * report as "star".
	 */
	private int starCount = 0;
	/**
	 * Copied from the "getCache" extra (false when absent) and forwarded unchanged to the report
	 * screen.
	 */
	private boolean fromCache;
	private GridView avatarGrid;
	private TextView rewardCountText;
	/**
	 * Filled by loadCourseRewards; the adapter reads at most the first 12 entries.
	 */
	private CourseReward[] courseRewards;
	/**
	 * Kept after the first load so later calls to loadMyReward cancel and retry this request
	 * instead of building a new one.
	 */
	private BaseRequest mineRewardRequest;
	private AvatarAdapter avatarAdapter;
	private TextView myRewardStatus;
	private TextView rewardButtonText;
	private TextView rewardText2;
	private LinearLayout layoutReward;
	private FrameLayout rewardButton;
	private FrameLayout rewardButton2;
	private AlertDialog promptDialog;
	private AlertDialog loadingDialog2;
	/**
	 * Points at the message view of whichever dialog was built last, since createPromptDialog and
	 * createLoadingDialog both assign it.
	 */
	private TextView dialogMessage;
	/**
	 * Total reward count from the server, used for the "N人赞赏" text and as the switch for showing
	 * the avatar grid; it can exceed the 12 avatars shown.
	 */
	private int rewardCount;
	/**
	 * Created on the first submit; later submits resend through doGetMore with the new payload.
	 */
	private BaseJsonRequest answerRequest;
	private Handler handler = new WeakHandlers.WeakHandler(this);
	/**
	 * First nonzero gap between the window root height and the content height, used as the
	 * no-keyboard baseline.
	 */
	private int keyboardHeight = 0;
	/**
	 * Reward amount in hundredths of a yuan, as updateRewardViews divides it by 100.
	 */
	private int myReward = 0;
	/**
	 * Most recently created screen; onDestroy clears it only if it still points at that screen, so
	 * an older screen's destroy leaves a newer one reachable.
	 */
	private static EvaluateActivity instance;

	public static void finishInstance() {
		if (instance != null) instance.finish();
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes: -1 submit failed (obj is the message), 0 submit succeeded, -1000 hide error
		// layout, 101 reward list loaded, 102 own reward loaded.
		switch (msg.what) {
			case -1:
				if (loadingDialog2 != null) {
					loadingDialog2.dismiss();
				}
				ToastHelper.showToast(EvaluateActivity.this, (String) msg.obj);
				break;
			case 0:
				if (loadingDialog2 != null) {
					// Dismiss is wrapped so an exception from a dialog whose window is gone does
					// not stop the report from opening.
					try {
						loadingDialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(EvaluateActivity.this, ExerciseReportActivity.class);
				intent.putExtra("star", starCount);
				intent.putExtra("getCache", fromCache);
				// An empty or missing comment is sent as "" so the report always receives a
				// non-null "detail" extra.
				if (answerEdit.getText() != null && answerEdit.getText().toString().length() > 0) {
					intent.putExtra("detail", answerEdit.getText().toString());
				} else {
					intent.putExtra("detail", "");
				}
				intent.putExtra("course", course);
				// Request code 202 is the one onActivityResult checks for the -1000 error result.
				startActivityForResult(intent, 202);
				break;
			case -1000:
				findViewById(R.id.error_layout).setVisibility(View.GONE);
				break;
            case 101:
               if(rewardCount > 0){
                    rewardCountText.setVisibility(View.VISIBLE);
                    rewardCountText.setText(rewardCount + "人赞赏");
                    avatarGrid.setVisibility(View.VISIBLE);
                    avatarAdapter.notifyDataSetChanged();
                    // Grid height follows the capped adapter count of six per row: 0 items gives
                    // height 0, 1 to 6 one row of itemWidth, 7 to 12 two rows plus 5dip spacing;
                    // e.g. 8 avatars give 2*itemWidth + 5dip.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) avatarGrid.getLayoutParams();
                    if (avatarAdapter.getCount() <= 0) {
                        params.height = 0;
                    } else if (avatarAdapter.getCount() > 6) {
                        params.height = avatarAdapter.getItemWidth() * 2 + (int) getResources().getDimension(R.dimen.size_5dip);
                    } else {
                        params.height = avatarAdapter.getItemWidth();
                    }
                    avatarGrid.setLayoutParams(params);
                    avatarGrid.requestLayout();
                } else {
                    rewardCountText.setVisibility(View.GONE);
                    avatarGrid.setVisibility(View.GONE);
                }
                break;
            case 102:
                updateRewardViews();
                break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingTag = "评价页";
		pendingState = 1;
		instance = this;
		Intent intent = getIntent();
		fromCache = intent.getBooleanExtra("getCache", fromCache);
		course = (Course) intent.getSerializableExtra("course");
		setContentView(R.layout.activity_evaluate);
		initViews();
		// course must be non-null here, because both loads and the click handlers read course.id.
		loadCourseRewards();
		loadMyReward();
		// Removed again in onDestroy so the singleton PayManager does not keep calling a destroyed
		// screen.
		PayManager.getInstance().addCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PayManager.getInstance().removeCallback(this);
		if (instance == this) {
			instance = null;
		}
	}

	private void initViews() {
		titleRight = (TextView) findViewById(R.id.title_right);
		ratingBar = (RatingBar) findViewById(R.id.star);
		rewardCountText = (TextView) findViewById(R.id.text_reward_count);
		myRewardStatus = (TextView) findViewById(R.id.text_myreward_status);
		rewardButtonText = (TextView) findViewById(R.id.text_reward);
		rewardText2 = (TextView) findViewById(R.id.text_reward2);
		rewardButton2 = (FrameLayout) findViewById(R.id.layout_button_reward2);
		// Both reward buttons open the same payment screen with rewardType 4; rewardButton2 is the
		// compact one shown while the keyboard is open.
		rewardButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("source","done");
                MobclickAgent.onEvent(EvaluateActivity.this, "CoursePage_money", map);
				Intent intent = new Intent(EvaluateActivity.this, RewardPayActivity.class);
				intent.putExtra("id", course.id);
				intent.putExtra("rewardType", 4);
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.anim_no_anim);
			}
		});
		rewardButton = (FrameLayout) findViewById(R.id.layout_button_reward);
		rewardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("source","done");
                MobclickAgent.onEvent(EvaluateActivity.this, "CoursePage_money", map);
				Intent intent = new Intent(EvaluateActivity.this, RewardPayActivity.class);
				intent.putExtra("id", course.id);
				intent.putExtra("rewardType", 4);
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.anim_no_anim);
			}
		});
		starText = (TextView) findViewById(R.id.text_star);
		layoutReward = (LinearLayout) findViewById(R.id.layout_reward);
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Leaving through this button asks for confirmation first; only the dialog's "sure" button
		// finishes the screen.
		findViewById(R.id.out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPermissionDialog(getResources().getString(R.string.exit_hint));
			}
		});
		ratingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
			@Override
			public void onRatingChanged(int grade) {
				MobclickAgent.onEvent(EvaluateActivity.this, "CoursePage_rate");
				starCount = grade;
			}
		});
		titleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Over 200 characters only shows a toast and nothing is sent, while the report
				// analytics event is logged either way.
				if (answerEdit.getText() != null && answerEdit.getText().toString().length() > 200) {
					ToastHelper.showToast(EvaluateActivity.this, "评论字数已超过200字");
				} else {
					submitAnswers();
				}
                MobclickAgent.onEvent(EvaluateActivity.this,"CoursePage_report");
			}
		});
		avatarGrid = (GridView) findViewById(R.id.avatar_grid);
		avatarAdapter = new AvatarAdapter();
		avatarGrid.setAdapter(avatarAdapter);
		answerEdit = (CustomEditText) findViewById(R.id.et_evlaute);
		evaluateTip = (TextView) findViewById(R.id.tv_evlatue);
		rootView = (FrameLayout) findViewById(R.id.root_view);
		// Detects the soft keyboard from layout size. Example: a baseline gap of 75px that grows
		// to 900px is 825 over the baseline, above 100, so the rating and reward section hide and
		// the compact reward button shows; back near the baseline they swap again.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int heightDifference = rootView.getRootView().getHeight() - rootView.getHeight();
				if (heightDifference != 0 && keyboardHeight == 0) {
					keyboardHeight = heightDifference;
				}
				if (heightDifference - keyboardHeight > 100) {
					rewardButton2.setVisibility(View.VISIBLE);
					layoutReward.setVisibility(View.GONE);
					starText.setVisibility(View.GONE);
					ratingBar.setVisibility(View.GONE);
				} else {
					rewardButton2.setVisibility(View.GONE);
					layoutReward.setVisibility(View.VISIBLE);
					starText.setVisibility(View.VISIBLE);
					ratingBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Example: myReward 150 becomes 1.5f, so the status reads "老师已收到你的赞赏1.5元" and both buttons
	 * read "再赞一次"; 0 or less shows the invitation text instead.
	 */
	private void updateRewardViews() {
		if (myReward <= 0) {
			myRewardStatus.setText("喜欢老师的课程，给老师一个赞赏吧!");
			rewardButtonText.setText("赞赏");
			rewardText2.setText("赞赏");
		} else {
			// Float division keeps fractional yuan; String.valueOf yields e.g. "2.0" for 200
			// before trimTrailingZeros is applied.
			String reward = CommonUtils.trimTrailingZeros(String.valueOf(myReward / 100f));
			myRewardStatus.setText("老师已收到你的赞赏" + reward + "元");
			rewardButtonText.setText("再赞一次");
			rewardText2.setText("再赞一次");
		}
	}

	private void loadCourseRewards() {
		GetCourseRewardListData request = new GetCourseRewardListData();
		request.courseId = course.id;
		ApiService.getInstance().getCourseRewardList(request,
				new BaseRequest.BaseResponseListener<GetCourseRewardListData.CourseRewardListResponse>() {
					@Override
					public void onResponse(BaseRequestData requestData, int error, String msg,
										   BaseResponse<GetCourseRewardListData.CourseRewardListResponse> response) {
						// Only an OK response with a non-null list updates state; any other result
						// leaves the grid and count as they were.
						if (error == BaseResponse.RESPONSE_CODE_OK) {
							if (response.data.data != null){
                                courseRewards = response.data.data;
                                rewardCount = response.data.count;
                                handler.sendEmptyMessage(101);
                            }
						}
					}
				});
	}

	/**
	 * First call builds and registers the request; a later call, such as from cancelTasks, cancels
	 * and retries the stored one.
	 */
	private void loadMyReward() {
		if (mineRewardRequest != null) {
			mineRewardRequest.cancelRequest();
			mineRewardRequest.retry();
		} else {
			GetMineCourseRewardData request = new GetMineCourseRewardData();
			request.courseId = course.id;
			mineRewardRequest = ApiService.getInstance().getMineCourseReward(request,
					new BaseRequest.BaseResponseListener<GetMineCourseRewardData.MineCourseRewardResponse>() {
						@Override
						public void onResponse(BaseRequestData requestData, int error, String msg,
											   BaseResponse<GetMineCourseRewardData.MineCourseRewardResponse> response) {
							if (error == BaseResponse.RESPONSE_CODE_OK) {
								myReward = response.data.reward;
								// The reward is written before posting 102 so updateRewardViews
								// reads the new value.
								handler.sendEmptyMessage(102);
							}
						}
					});
			addRequest(mineRewardRequest);
		}
	}

	/**
	 * The first call builds the dialog, which shows it; later calls reshow the existing one. The
	 * text is set afterwards in both paths.
	 */
	private void showPermissionDialog(String message) {
		if (promptDialog == null) {
			createPromptDialog();
		} else {
			promptDialog.show();
		}
		dialogMessage.setText(message);
	}

	private void createPromptDialog() {

		View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
		dialogMessage = (TextView) view.findViewById(R.id.message);
		// show() runs before setContentView so the inflated layout replaces the AlertDialog's own
		// content once its window exists, and the width is then set from dialog_width.
		promptDialog = new AlertDialog.Builder(this).create();
		promptDialog.show();
		view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MobclickAgent.onEvent(EvaluateActivity.this,"CoursePage_back");
				finish();
			}
		});
		view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptDialog.dismiss();
			}
		});
		promptDialog.setContentView(view);
		Window window = promptDialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (getResources().getDimension(R.dimen.dialog_width));
		window.setAttributes(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A -1000 result from the report shows the error layout for three seconds, after which
		// message -1000 hides it again.
		if (requestCode == 202 && resultCode == -1000) {
			findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
			handler.sendEmptyMessageDelayed(-1000, 3000);
		}
	}

	/**
	 * 向后台上报答案
	 */
	private void submitAnswers() {
		// A new loading dialog is built on every submit; handleMessage dismisses it on both
		// success and failure.
		createLoadingDialog();
		JSONObject object = new JSONObject();
		try {
			// course.answers must be non-null, since its length is read directly.
			Course.Answer[] answers = course.answers;
            object.put("courseId",course.id);
			JSONArray array = new JSONArray();
			for (int i = 0; i < answers.length; i++) {
				try {
					Course.Answer answer = answers[i];
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("questionId", answer.questionId);
					jsonObject.put("answer", answer.answer);
					jsonObject.put("type", answer.type);
					JSONArray blankAnswers = new JSONArray();
					// Missing blank answers or correctness flags are sent as empty JSON arrays
					// rather than omitted.
					if (answer.blankAnswer != null) {
						for (int k = 0; k < answer.blankAnswer.length; k++) {
							blankAnswers.put(answer.blankAnswer[k]);
						}
					}
					jsonObject.put("blankAnswers", blankAnswers);
					JSONArray blankAnswersIsRight = new JSONArray();
					if (answer.blankAnswersIsRight != null) {
						for (int k = 0; k < answer.blankAnswersIsRight.length; k++) {
							blankAnswersIsRight.put(answer.blankAnswersIsRight[k]);
						}
					}
					jsonObject.put("blankAnswersIsRight", blankAnswersIsRight);
					jsonObject.put("isRight", answer.isRight);
					jsonObject.put("result", answer.result);
					jsonObject.put("score", answer.score);
					array.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			object.put("answerList", array);


			PostAllAnswerQuesitonData data = new PostAllAnswerQuesitonData();
			data.jsonObject = object;

			if (answerRequest == null) {
				answerRequest = ApiService.getInstance().answerAllQuestions(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
					@Override
					public void onResponse(BaseRequestData data, int error, String msg, BaseResponse<BaseResponseData> response) {
						if (error == BaseResponse.RESPONSE_CODE_OK) {
                               handler.sendEmptyMessage(0);
						} else {
							// An empty or missing server message is replaced so the toast always
							// has text.
							if (msg == null || msg.length() <= 0) {
								msg = "上报答案出错";
							}
							Message msg2 = handler.obtainMessage();
							msg2.obj = msg;
							msg2.what = -1;
							handler.sendMessage(msg2);
						}
					}
				});
			} else
				answerRequest.doGetMore(data);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Here cancelTasks reloads both reward sources rather than stopping work.
	 */
	@Override
	public void cancelTasks() {
		loadCourseRewards();
		loadMyReward();
	}

	/**
	 * Feeds the avatar grid; itemWidth is fixed at creation as the first element of the screen
	 * size minus twice 50dip and 15dip, split into six columns. Example: 1080px with 50dip=150px
	 * and 15dip=45px gives (1080-300-45)/6 = 122.
	 */
	private class AvatarAdapter extends BaseAdapter {
		private int itemWidth = (CommonUtils.getScreenSizeFromApp()[0]
				- (int) getResources().getDimension(R.dimen.size_50dip) * 2
				- (int) getResources().getDimension(R.dimen.size_15dip)) / 6;

		@Override
		public int getCount() {
			// Caps the grid at 12 avatars, two rows of six, matching the height set for code 101.
			return courseRewards == null ? 0 : courseRewards.length > 12 ? 12 : courseRewards.length;
		}

		@Override
		public Object getItem(int position) {
			return courseRewards[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built for each position without reusing convertView; it shows the
			// default avatar until the fetch, which asks for an image sized to itemWidth, replaces
			// it.
			RoundImageView imageView = new RoundImageView(EvaluateActivity.this);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_default));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			try {
				ImageFetcher3.getInstance().fetchImage(imageView, BitmapUtils.addImageWidthParam(courseRewards[position].studentAvatar, itemWidth),
						itemWidth, R.drawable.avatar_default, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageView;
		}

		public int getItemWidth() {
			return itemWidth;
		}
	}

	/**
	 * Same build order as the prompt dialog, with a fixed 100dip height; it also repoints
	 * dialogMessage at this dialog's message view.
	 */
	private void createLoadingDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_evaluate_loading, null);
		dialogMessage = (TextView) view.findViewById(R.id.message);
		loadingDialog2 = new AlertDialog.Builder(this).create();
		loadingDialog2.show();
		loadingDialog2.setContentView(view);
		Window window = loadingDialog2.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (getResources().getDimension(R.dimen.dialog_width));
		lp.height = (int) (getResources().getDimension(R.dimen.size_100dip));
		window.setAttributes(lp);
	}

}
