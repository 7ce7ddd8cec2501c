/*
 * Edit screen for a text slide: it hides the soft keyboard on every touch-down and wires the back,
 * publish and text-change listeners, whose logic lives in their own classes.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class PPTTextEditActivity extends BaseActivity
{
    TextView    publishText;
    EditText    editText;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // On touch-down the keyboard is hidden from whichever view has focus, then normal dispatch
        // runs, so tapping outside the field closes the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            View current = this.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && current != null)
            {
                inputManager.hideSoftInputFromWindow(current.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions follow the same window-then-onTouchEvent order that
        // Activity.dispatchTouchEvent uses.
        if (getWindow().superDispatchTouchEvent(ev))
        {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pageTitle = "文本幻灯片编辑页";
        setContentView(R.layout.activity_ppt_text_edit);
        findViewById(R.id.title_left).setOnClickListener(new PPTTextBackListener(this));
        ((TextView) findViewById(R.id.title_text)).setText("文字");
        publishText = (TextView) findViewById(R.id.publish_text);
        editText = (EditText) findViewById(R.id.edittext);
        publishText.setOnClickListener(new PPTPublishClickListener(this));
        editText.addTextChangedListener(new PPTTextWatcher(this));
    }
}
