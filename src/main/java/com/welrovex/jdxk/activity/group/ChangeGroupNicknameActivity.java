/*
 * Lets the user edit their nickname in a group. The field is prefilled from the launching intent's
 * "name" extra, and saving sends a change request with the entered text and the "groupId" extra.
 * The request listener turns the response into message 1001 or 1002 on the handler. handleMessage
 * then dismisses the loading dialog and shows a toast; on success it returns the new nickname to
 * the caller before finishing. onCreate must bind the views before wiring listeners and loading
 * data, since both of those steps use the view fields.
 */
package com.welrovex.jdxk.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ChangeGroupNickData;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeGroupNicknameActivity extends BaseActivity implements View.OnClickListener, MessageCallback {

    private LinearLayout nicknameLayout;
    private EditText nicknameEdit;
    private ImageView clearButton;
    private TextView saveButton;
    /**
     * Built from this activity, which implements MessageCallback; the request listener posts
     * messages here instead of touching views itself.
     */
    private Handler handler = new WeakHandlers.WeakHandler(ChangeGroupNicknameActivity.this);

    private InputMethodManager inputMethodManager;

    /**
     * Set only when a non-empty save is attempted, and read again in handleMessage, so the
     * returned result holds the value that was sent.
     */
    private String nickname;
    /**
     * Holds -1 when the launching intent carries no "groupId" extra.
     */
    private long groupId;


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Success path: the caller receives RESULT_OK with the saved nickname under the "nick"
            // extra.
            case 1001:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastHelper.showToast(ChangeGroupNicknameActivity.this, "修改成功");

                Intent data = new Intent();
                data.putExtra("nick", nickname);
                setResult(Activity.RESULT_OK, data);
                // Finishing 300 ms later gives the success toast time to appear before the screen
                // closes.
                ChangeGroupNicknameActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
                break;
            case 1002:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // msg.obj is a non-empty String here, because the listener substitutes a default
                // text when the server message is null or empty.
                ToastHelper.showToast(ChangeGroupNicknameActivity.this, (String) msg.obj);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "群昵称修改页";
        setContentView(R.layout.activity_change_user_info);

        // The view fields stay null until this lookup runs, and setListeners and initData both
        // dereference them.
        cancelTasks();
        setListeners();
        initData();
    }


    /**
     * Binds the four view fields from the inflated layout.
     */
    private void cancelTasks() {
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon shows and saving is enabled only while the field holds at least
                // one character; clearing the field to empty hides the icon and disables saving.
                if (nicknameEdit.getText() != null && nicknameEdit.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
                    saveButton.setClickable(true);
                } else {
                    clearButton.setVisibility(View.GONE);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                    saveButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void initData() {
        groupId = getIntent().getLongExtra("groupId", -1);
        String name = getIntent().getStringExtra("name");
        inputMethodManager = (InputMethodManager) nicknameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("我的群昵称");

        nicknameLayout.setVisibility(View.VISIBLE);
        // A missing "name" extra becomes an empty field; the text watcher is already attached, so
        // this setText also triggers onTextChanged.
        nicknameEdit.setText(name == null ? "" : name);
        if (nicknameEdit.getText() != null) {
            // Places the cursor after the prefilled name.
            nicknameEdit.setSelection(nicknameEdit.getText().length());
            saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
            saveButton.setClickable(true);
        } else {
            saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            saveButton.setClickable(false);
        }
        // Open the soft keyboard after a short delay
        final Timer timer = new Timer();
        // Runs once on the Timer's own thread 200 ms after scheduling, so the keyboard is
        // requested after the layout is in place; cancelling the timer inside the task ends that
        // thread after its single run.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(nicknameEdit, 0);
                timer.cancel();
            }
        };
        timer.schedule(tt, 200);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_text:
                nicknameEdit.setText("");
                break;
            case R.id.save:
                saveNickname();
                break;
        }
    }

    private void saveNickname() {
        // Empty input only shows a prompt toast and sends no request.
        if (nicknameEdit.getText() != null && nicknameEdit.getText().toString().length() > 0) {
            nickname = nicknameEdit.getText().toString();
            showPermissionDialog(nickname);
        } else {
            ToastHelper.showToast(ChangeGroupNicknameActivity.this, "请输入昵称");
        }
    }

    public void showPermissionDialog(final String nickname) {
        // Sets the loading dialog's text and centering; loadingDialog is dereferenced without a
        // null check, so it must already exist at this point.
        cancelRequests();
        ChangeGroupNickData changeGroupNickData = new ChangeGroupNickData();
        changeGroupNickData.nickname = nickname;
        changeGroupNickData.groupId = groupId;
        BaseRequest changeNickDameRequst = ApiService.getInstance().changeGroupNickname(changeGroupNickData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int res, String message, BaseResponse<BaseResponseData> arg) {
                // Any code other than RESPONSE_CODE_OK is treated as failure, carrying the server
                // message or a default text when that message is null or empty.
                if (res == BaseResponse.RESPONSE_CODE_OK) {
                    handler.sendEmptyMessage(1001);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 1002;
                    msg.obj = (message != null && message.length() > 0) ? message : "修改昵称失败";
                    handler.sendMessage(msg);
                }
            }
        });
        // Passes the built request to the base class's addRequest.
        addRequest(changeNickDameRequst);
    }

    public void cancelRequests() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
