/*
 * Shows the reference answer for a blank-type question and lets the user either close it or ask
 * the caller to move on. onCreate reads a JSON string extra, takes question.text from it, turns
 * that into blanks with BlankParser and adds one ReferenceAnswerView to the container. The ok
 * button just closes the screen; the next button returns result code 900 with nextpage=true and
 * the received isMainPage flag, and both close with anim_no_anim for enter and exit.
 */
package com.welrovex.jdxk.activity.questionfeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.compoent.factory.BlankParser;
import com.welrovex.jdxk.compoent.widget.ReferenceAnswerView;

import org.json.JSONObject;

public class BlankSelectFeedActivity extends BaseActivity {
    
    private LinearLayout layoutContainer; 
    /**
     * Read from the launching intent (default true) and only echoed back in the next result.
     */
    private boolean isMainPage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank_select_feed);
        pendingTag = "选择填空题答案页";
        pendingState = 1;
        
        layoutContainer = (LinearLayout)findViewById(R.id.layout);
        
        String json = getIntent().getStringExtra("json");
        isMainPage = getIntent().getBooleanExtra("isMainPage", true);
        // Any exception here, such as a missing extra or a missing question or text key, is only
        // logged; the screen then shows no answer view but both buttons still work.
        try {
            JSONObject jsonObject = new JSONObject(json);
            // json is reused to hold just question.text, which is the string BlankParser reads.
            json = jsonObject.getJSONObject("question").getString("text");
            
            ReferenceAnswerView view = new ReferenceAnswerView(BlankSelectFeedActivity.this, BlankParser.parseBlanks(json));
            layoutContainer.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlankSelectFeedActivity.this.finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
        
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("nextpage", true);
                intent.putExtra("isMainPage", isMainPage);
                // Only the next path sets a result; the ok path finishes without one.
                setResult(900, intent);
                BlankSelectFeedActivity.this.finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
    }
}
