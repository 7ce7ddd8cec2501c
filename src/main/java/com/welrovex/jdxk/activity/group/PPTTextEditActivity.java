/*
 * Takes text for a text slide and returns it to the caller as the "text" extra with RESULT_OK;
 * publishing works only with non-empty text, and any touch-down hides the soft keyboard.
 */
package com.welrovex.jdxk.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;

/**
 * 文本幻灯片编辑页
 */
public class PPTTextEditActivity extends BaseActivity {
    private TextView publishView;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "文本幻灯片编辑页";
        setContentView(R.layout.activity_ppt_text_edit);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.title_text)).setText("文字");
        publishView = (TextView)findViewById(R.id.publish_text);
        editText = (EditText)findViewById(R.id.edittext);
        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnClickListener makes the button clickable before anything is typed, so this
                // check is what stops an empty result.
                if (editText.getText() != null && editText.getText().length() > 0) {
                    Intent data = new Intent();
                    data.putExtra("text", editText.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Rechecked on every edit: highlighted and clickable with at least one character,
                // gray and unclickable once cleared.
                if (editText.getText() != null && editText.getText().length() > 0) {
                    publishView.setBackgroundColor(getResources().getColor(R.color.selected));
                    publishView.setClickable(true);
                } else {
                    publishView.setBackgroundColor(getResources().getColor(R.color.btn_gray));
                    publishView.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ACTION_DOWN hides the keyboard and then uses normal activity dispatch. Other actions
        // follow the same route as Activity.dispatchTouchEvent, whose only extra step,
        // onUserInteraction, applies to ACTION_DOWN alone.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 按下时隐藏当前焦点View的软键盘
            View v = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && v != null) {
                // Flag 0 sets no restriction, so the keyboard is hidden however it was opened.
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        0);
            }
            return super.dispatchTouchEvent(ev);
        }
        // 其他事件交给窗口分发，未处理时交给onTouchEvent
        return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
    }
}
