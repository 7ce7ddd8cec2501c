/*
 * Edits the user's nickname within one group. The current name and the group id arrive in the
 * intent, and the keyboard opens shortly after start. Saving shows a loading dialog and sends a
 * ChangeGroupNickData request whose reply goes to GroupNicknameResponseHandler. The save button is
 * greyed out and made unclickable whenever the field is empty, and submitNickname checks for empty
 * input again before sending.
 */
package com.welrovex.jdxk.activity;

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
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.ChangeGroupNickData;
import com.welrovex.jdxk.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeGroupNicknameActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout nicknameLayout;
	EditText nicknameEdit;
	ImageView clearButton;
	TextView saveButton;
	InputMethodManager inputMethodManager;

	String nickname;
	/**
	 * Set to -1 when the intent has no groupId, and sent unchanged with the request.
	 */
	private long groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pageName = "群昵称修改页";
		setContentView(R.layout.activity_change_user_info);
		bindViews();
		setListeners();
		initData();

	}

	private void bindViews() {
		nicknameLayout = (LinearLayout) findViewById(R.id.change_nickname);
		nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
		clearButton = (ImageView) findViewById(R.id.clear_text);

		saveButton = (TextView) findViewById(R.id.save);
	}

	private void setListeners() {
		clearButton.setOnClickListener(this);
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
				// Runs after every edit, including the setText in initData, so the button state
				// always follows whether the field holds any text.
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
		groupId = getIntent().getLongExtra("groupId", -1);
		String name = getIntent().getStringExtra("name");
		inputMethodManager = (InputMethodManager) nicknameEdit.getContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		findViewById(R.id.title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Finishes and also hides the keyboard, which may still be open from the
						// delayed show below.
						finish();
						inputMethodManager.hideSoftInputFromWindow(
								nicknameEdit.getApplicationWindowToken(), 0);
					}
				});
		((TextView) findViewById(R.id.title_text)).setText("我得群昵称");
		nicknameLayout.setVisibility(View.VISIBLE);
		// A missing name becomes empty text, and the cursor is placed at the end of whatever text
		// is set.
		nicknameEdit.setText(name == null ? "" : name);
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
		// The keyboard is requested 200 ms later on the timer's thread; the task cancels the Timer
		// after its single run so the timer thread ends.
		final Timer time = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(nicknameEdit, 0);
				time.cancel();
			}
		};
		time.schedule(task, 200);
	}

	private void submitNickname() {
		// Empty input gets a toast instead of a request.
		if (nicknameEdit.getText() != null
				&& nicknameEdit.getText().toString().length() > 0) {
			nickname = nicknameEdit.getText().toString();
			updateNickname(nickname);
		} else {
			ToastUtil.show(this, "请输入昵称");
		}
	}

	public void showLoading() {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show(Gravity.CENTER);
	}

	public void updateNickname(String name) {
		// Shows the loading dialog first, then sends the nickname and the group id in one request.
		showLoading();
		ChangeGroupNickData data = new ChangeGroupNickData();
		data.nickname = name;
		data.groupId = groupId;
		RequestManager.getInstance().changeGroupNick(data, new GroupNicknameResponseHandler(this));
	}

	Handler handler = new GroupNicknameHandler(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_text:
			// Clearing the text fires the watcher, which disables the save button.
			nicknameEdit.setText("");
			break;
		case R.id.save:
			submitNickname();
			break;
		}
	}
}
