/*
 * Lets a signed-in user change their password. Three text fields are checked locally, then a
 * change request is queued through the shared API service, and the result comes back through a
 * handler as a toast. The activity is its own TextWatcher for all three fields, so every edit
 * rechecks whether the commit button should be enabled. The network listener never touches views
 * itself: it posts a Message whose what carries the outcome, and handleMessage turns that into a
 * toast and, on success, closes the screen.
 */
package com.welrovex.jdxk.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostChangePass;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePassActivity extends BaseActivity implements TextWatcher, MessageCallback {

    private Button commitButton;
    private EditText oldPassInput, newPassInput, repeatPassInput;
    private InputMethodManager inputMethodManager;
    /**
     * Receives the Messages built in submitChange's response listener. It is constructed with this
     * activity as its MessageCallback, so results surface in handleMessage.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // A what of 0 is the success case. Any other value is a failure code whose obj holds the
        // text to show, and a null obj shows nothing.
        switch (msg.what) {
            case 0:
                ToastHelper.showToast(ChangePassActivity.this, "修改密码成功");
                finish();
                break;
            default:
                String tips = (String) msg.obj;
                if (tips != null) {
                    ToastHelper.showToast(ChangePassActivity.this, tips);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        pendingTag = "修改密码页";
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("修改密码");
        oldPassInput = (EditText) findViewById(R.id.current_pass);
        inputMethodManager = (InputMethodManager) oldPassInput.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        newPassInput = (EditText) findViewById(R.id.new_pass);
        repeatPassInput = (EditText) findViewById(R.id.re_pass);
        oldPassInput.addTextChangedListener(this);
        newPassInput.addTextChangedListener(this);
        repeatPassInput.addTextChangedListener(this);
        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChange();
            }
        });
        // The keyboard is raised 200 ms after creation from a one-shot Timer. The task cancels the
        // timer after its single run, so the timer's background thread ends instead of lingering.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(oldPassInput, 0);
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 200);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: current password non-empty,
     * new password at least 6 characters, then repeat identical to new. A five-character new value
     * is rejected before the repeat is compared, and "abc123" against "abc124" fails only the
     * match check.
     */
    private void submitChange() {
        if (oldPassInput.getText() == null || oldPassInput.getText().toString().length() < 1) {
            ToastHelper.showToast(this, "请输入原密码");
            return;
        }
        if (newPassInput.getText() == null || newPassInput.getText().toString().length() < 6) {
            ToastHelper.showToast(this, "密码至少6位，请重新输入");
            return;
        }
        final String newPassText = newPassInput.getText().toString();
        if (repeatPassInput.getText() == null || !repeatPassInput.getText().toString().equals(newPassText)) {
            ToastHelper.showToast(this, "两次输入密码不一致,请重新输入");
            return;
        }
        PostChangePass changePass = new PostChangePass();
        changePass.oldPass = oldPassInput.getText().toString();
        changePass.newPass = newPassText;
        // The listener does no view work itself. It only posts to handler, leaving toasts and
        // finish() to handleMessage.
        addRequest(ApiService.getInstance().changePassword(changePass,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int code,
                                           String msg, BaseResponse<BaseResponseData> baseResponse) {
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            handler.sendEmptyMessage(code);
                        } else {
                            // A missing or empty server message is replaced by a generic failure
                            // text, so the failure toast is never blank.
                            if (msg == null || msg.length() < 1) {
                                msg = "修改密码失败";
                            }
                            Message message = handler.obtainMessage();
                            message.what = code;
                            message.obj = msg;
                            handler.sendMessage(message);
                        }
                    }
                }));

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enabling only needs all three fields to be non-empty, whichever field was just edited;
        // the length and match rules are left to submitChange. Any empty field greys the button
        // and makes it unclickable.
        if (oldPassInput.getText() == null || oldPassInput.getText().length() < 1) {
            commitButton.setClickable(false);
            commitButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            return;
        }
        if (newPassInput.getText() == null || newPassInput.getText().toString().length() < 1) {
            commitButton.setClickable(false);
            commitButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            return;
        }
        if (repeatPassInput.getText() == null || repeatPassInput.getText().toString().length() < 1) {
            commitButton.setClickable(false);
            commitButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
            return;
        }
        commitButton.setClickable(true);
        commitButton.setBackgroundColor(getResources().getColor(R.color.selected));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
