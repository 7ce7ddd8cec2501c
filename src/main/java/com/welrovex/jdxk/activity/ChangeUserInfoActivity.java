/*
 * Edits one field of the signed-in user's profile, chosen by the mode extra: nickname, gender or
 * interest range. initData shows only the matching section and pre-fills it from the last_login
 * preferences. The two gender rows act as a two-way choice while the four interest rows toggle
 * independently, and each choice is held by the visibility of an indicator image. submit reads the
 * choice back from those indicators, fills a PostStudentProfile with just that field and passes it
 * to updateProfile, which shows a loading dialog and hands the reply to UserInfoResponseHandler.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class ChangeUserInfoActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout nicknameLayout;
	EditText nicknameEdit;
	ImageView clearButton;

	private LinearLayout sexLayout;
	private RelativeLayout manLayout, womenLayout;
	private ImageView manSelected, womenSelected;

	private LinearLayout interestLayout;
	private RelativeLayout juniorLayout, seniorLayout;
	private RelativeLayout universityLayout, incumbentLayout;
	private ImageView juniorSelected, seniorSelected;
	private ImageView universitySelected, incumbentSelected;

	TextView saveButton;
	InputMethodManager inputMethodManager;

	/**
	 * Which section is being edited, read from the intent in initData; it also decides whether the
	 * back button hides the keyboard.
	 */
	int mode;
	String nickname;
	/**
	 * Set by submit from the chosen indicator, 1 for man and 2 for woman, matching the string sent
	 * in the request.
	 */
	int gender;
	/**
	 * The interests array as JSON text, recorded by submit only when at least one interest is
	 * chosen.
	 */
	String interestingJson;

	/**
	 * Opens the editor from another activity, with the mode placed in the intent extras.
	 */
	public static void start(Activity activity, int mode, int count) {
		Intent intent = new Intent(activity, ChangeUserInfoActivity.class);
		intent.putExtra("mode", mode);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pageName = "修改用户信息";
		setContentView(R.layout.activity_change_user_info);
		bindViews();
		setListeners();
		initData();

	}

	private void bindViews() {
		nicknameLayout = (LinearLayout) findViewById(R.id.change_nickname);
		nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
		clearButton = (ImageView) findViewById(R.id.clear_text);

		sexLayout = (LinearLayout) findViewById(R.id.change_sex);
		manLayout = (RelativeLayout) findViewById(R.id.layout_man);
		womenLayout = (RelativeLayout) findViewById(R.id.layout_women);
		manSelected = (ImageView) findViewById(R.id.select_man);
		womenSelected = (ImageView) findViewById(R.id.select_women);

		interestLayout = (LinearLayout) findViewById(R.id.change_interest);
		juniorLayout = (RelativeLayout) findViewById(R.id.layout_junior);
		seniorLayout = (RelativeLayout) findViewById(R.id.layout_senior);
		universityLayout = (RelativeLayout) findViewById(R.id.layout_university);
		incumbentLayout = (RelativeLayout) findViewById(R.id.layout_incumbeny);

		juniorSelected = (ImageView) findViewById(R.id.select_junior);
		seniorSelected = (ImageView) findViewById(R.id.select_senior);
		universitySelected = (ImageView) findViewById(R.id.select_university);
		incumbentSelected = (ImageView) findViewById(R.id.select_incumbeny);
		saveButton = (TextView) findViewById(R.id.save);
	}

	private void setListeners() {
		clearButton.setOnClickListener(this);

		manLayout.setOnClickListener(this);
		womenLayout.setOnClickListener(this);

		juniorLayout.setOnClickListener(this);
		seniorLayout.setOnClickListener(this);
		universityLayout.setOnClickListener(this);
		incumbentLayout.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		nicknameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText in initData, so the save button is
				// enabled only while the nickname field is non-empty.
				if (nicknameEdit.getText() != null
						&& nicknameEdit.getText().toString().length() > 0) {
					saveButton.setBackgroundColor(getResources().getColor(
							R.color.selected));
					saveButton.setClickable(true);
				} else {
					saveButton.setBackgroundColor(getResources().getColor(
							R.color.disclickable));
					saveButton.setClickable(false);
				}
			}
		});
	}

	private void initData() {
		inputMethodManager = (InputMethodManager) nicknameEdit.getContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		findViewById(R.id.title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						// The keyboard is opened only in nickname mode, so only that mode needs to
						// close it.
						if (mode == 0) {
							inputMethodManager.hideSoftInputFromWindow(
									nicknameEdit.getApplicationWindowToken(), 0);
						}
					}
				});
		// Read after the back listener is set; this order is fine because the listener reads mode
		// only when it is clicked.
		mode = getIntent().getIntExtra("mode", 0);
		// 0:昵称 1:性别 2:兴趣
		if (mode == 0) {
			((TextView) findViewById(R.id.title_text)).setText("昵称");
			nicknameLayout.setVisibility(View.VISIBLE);
			sexLayout.setVisibility(View.GONE);
			interestLayout.setVisibility(View.GONE);
			// Pre-fills the field from the last_login preference group, defaulting to empty text.
			String name = PreferenceHelper.getInstance().getString(
					"last_login", "name", "");
			nicknameEdit.setText(name);
			if (nicknameEdit.getText() != null) {
				nicknameEdit.setSelection(nicknameEdit.getText().length());
				saveButton.setBackgroundColor(getResources().getColor(
						R.color.selected));
				saveButton.setClickable(true);
			} else {
				saveButton.setBackgroundColor(getResources().getColor(
						R.color.disclickable));
				saveButton.setClickable(false);
			}
			// Shows the keyboard 200 ms later from the timer's thread, then cancels the timer so
			// its thread ends after that one run.
			final Timer time = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					inputMethodManager.showSoftInput(nicknameEdit, 0);
					time.cancel();
				}
			};
			time.schedule(task, 200);
		} else if (mode == 1) {
			((TextView) findViewById(R.id.title_text)).setText("性别");
			nicknameLayout.setVisibility(View.GONE);
			sexLayout.setVisibility(View.VISIBLE);
			interestLayout.setVisibility(View.GONE);

			// Defaults to 1 when unset; any value other than 1 or 2 leaves both indicators as the
			// layout defines them.
			int sex = PreferenceHelper.getInstance().getInt(
					"last_login", "sex", 1);
			if (sex == 1) {
				manSelected.setVisibility(View.VISIBLE);
				womenSelected.setVisibility(View.INVISIBLE);
			} else if (sex == 2) {
				manSelected.setVisibility(View.INVISIBLE);
				womenSelected.setVisibility(View.VISIBLE);
			}

		} else if (mode == 2) {
			((TextView) findViewById(R.id.title_text)).setText("兴趣范围");
			nicknameLayout.setVisibility(View.GONE);
			sexLayout.setVisibility(View.GONE);
			interestLayout.setVisibility(View.VISIBLE);

			// Stored as a JSON array of interest labels; each known label turns on its indicator
			// and unknown labels are skipped. Text that fails to parse throws and is caught, so no
			// interest is preselected.
			String interesting = PreferenceHelper.getInstance().getString(
					"last_login", "interesting", "");
			try {
				JSONArray jar = new JSONArray(interesting);
				if (jar != null && jar.length() > 0) {
					for (int i = 0; i < jar.length(); i++) {
						if ("初中".equals(jar.getString(i))) {
							juniorSelected.setVisibility(View.VISIBLE);
						} else if ("高中".equals(jar.getString(i))) {
							seniorSelected.setVisibility(View.VISIBLE);
						} else if ("大学".equals(jar.getString(i))) {
							universitySelected.setVisibility(View.VISIBLE);
						} else if ("在职".equals(jar.getString(i))) {
							incumbentSelected.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void submit() {
		final PostStudentProfile data = new PostStudentProfile();
		if (mode == 0) {
			if (nicknameEdit.getText() != null
					&& nicknameEdit.getText().toString().length() > 0) {
				nickname = nicknameEdit.getText().toString();
				data.nick = nickname;
				updateProfile(data);
			} else {
				ToastUtil.show(this, "请输入昵称");
			}
		} else if (mode == 1) {
			// The choice is read back from which indicator is visible; GONE and INVISIBLE both
			// count as not chosen.
			if (manSelected.getVisibility() == View.VISIBLE) {
				data.gender = "1";
				gender = 1;
			} else if (womenSelected.getVisibility() == View.VISIBLE) {
				data.gender = "2";
				gender = 2;
			} else {
				ToastUtil.show(this, "请选择性别");
				// Returns without a request when neither indicator is shown, for example when the
				// stored sex was neither 1 nor 2 and no row was tapped.
				return;
			}
			updateProfile(data);
		} else if (mode == 2) {
			// Labels are added in a fixed order whatever the tap order; for example, checking
			// senior and incumbent gives ["高中","在职"].
			JSONArray jar = new JSONArray();
			if (juniorSelected.getVisibility() == View.VISIBLE) {
				jar.put("初中");
			}
			if (seniorSelected.getVisibility() == View.VISIBLE) {
				jar.put("高中");
			}
			if (universitySelected.getVisibility() == View.VISIBLE) {
				jar.put("大学");
			}
			if (incumbentSelected.getVisibility() == View.VISIBLE) {
				jar.put("在职");
			}
			// An empty selection is refused with a toast, so a sent request always carries at
			// least one interest.
			if (jar.length() <= 0) {
				ToastUtil.show(this, "请选择兴趣范围");
			} else {
				interestingJson = jar.toString();
				// The request carries the JSONArray itself, while interestingJson keeps its text
				// form.
				data.interesting = jar;
				updateProfile(data);
			}
		}
	}

	public void showLoading() {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show(Gravity.CENTER);
	}

	public void updateProfile(PostStudentProfile data) {
		// Shows the loading dialog before sending; all three modes go through this one call.
		showLoading();
		RequestManager.getInstance().postStudentProfile(data, new UserInfoResponseHandler(this));
	}

	Handler handler = new UserInfoHandler(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_text:
			nicknameEdit.setText("");
			break;
		case R.id.save:
			submit();
			break;
		case R.id.layout_man:
			// Man and woman exclude each other: choosing one hides the other's indicator.
			manSelected.setVisibility(View.VISIBLE);
			womenSelected.setVisibility(View.GONE);
			break;
		case R.id.layout_women:
			manSelected.setVisibility(View.GONE);
			womenSelected.setVisibility(View.VISIBLE);
			break;
		case R.id.layout_junior:
			// Each interest row flips only its own indicator, so any combination of the four can
			// be chosen.
			if (juniorSelected.getVisibility() == View.VISIBLE) {
				juniorSelected.setVisibility(View.GONE);
			} else {
				juniorSelected.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.layout_senior:
			if (seniorSelected.getVisibility() == View.VISIBLE) {
				seniorSelected.setVisibility(View.GONE);
			} else {
				seniorSelected.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.layout_university:
			if (universitySelected.getVisibility() == View.VISIBLE) {
				universitySelected.setVisibility(View.GONE);
			} else {
				universitySelected.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.layout_incumbeny:
			if (incumbentSelected.getVisibility() == View.VISIBLE) {
				incumbentSelected.setVisibility(View.GONE);
			} else {
				incumbentSelected.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

}
