/*
 * Asks the user to mark any of four learner categories and records the choice before moving on.
 * Each row click flips that row's check icon between visible and invisible and recolors its label;
 * icon visibility is the only selection state, and it is read back when start is pressed. With a
 * network connection, start stores the picked labels in shared preferences and opens the main
 * screen if the user is logged in, or the first-login page otherwise. The back key is swallowed,
 * so start is the only way forward.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;

import org.json.JSONArray;

/**
 * 类描述：兴趣分类选择页
 */
public class SelectInterestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Label colors for checked and unchecked rows, resolved once when the views are bound.
     */
    private int selectedColor;
    private int normalColor;
    private LinearLayout juniorHighLayout;
    private LinearLayout seniorHighLayout;
    private LinearLayout universityLayout;
    private LinearLayout incumbencyLayout;
    private ImageView juniorHighCheck;
    private ImageView seniorHighCheck;
    private ImageView universityCheck;
    private ImageView incumbencyCheck;
    private TextView juniorHighText;
    private TextView seniorHighText;
    private TextView universityText;
    private TextView incumbencyText;
    private TextView start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "兴趣分类选择页";
        setContentView(R.layout.activity_select_interest);
        // Binds the rows and the start button; it must follow setContentView, since every lookup
        // searches the layout set there.
        cancelTasks();
    }

    private void cancelTasks(){
        selectedColor = getResources().getColor(R.color.selected);
        normalColor = getResources().getColor(R.color.text_black);
        juniorHighLayout = (LinearLayout) findViewById(R.id.layout_junior_hig);
        // Only the row layouts and the start button get listeners; the check icons and labels are
        // changed from onClick.
        juniorHighLayout.setOnClickListener(this);
        seniorHighLayout = (LinearLayout) findViewById(R.id.layout_senior_high);
        seniorHighLayout.setOnClickListener(this);
        universityLayout = (LinearLayout) findViewById(R.id.layout_university);
        universityLayout.setOnClickListener(this);
        incumbencyLayout = (LinearLayout) findViewById(R.id.layout_incumbency);
        incumbencyLayout.setOnClickListener(this);
        juniorHighCheck = (ImageView) findViewById(R.id.select_junior_high);
        seniorHighCheck = (ImageView) findViewById(R.id.select_senior_high);
        universityCheck = (ImageView) findViewById(R.id.select_university);
        incumbencyCheck = (ImageView) findViewById(R.id.select_incumbeny);
        juniorHighText = (TextView) findViewById(R.id.text_junior_high);
        seniorHighText = (TextView) findViewById(R.id.text_senior_high);
        universityText = (TextView) findViewById(R.id.text_university);
        incumbencyText = (TextView) findViewById(R.id.text_incumbeny);
        start = (TextView)findViewById(R.id.start);
        start.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // With no network a dialog is shown and nothing is saved or opened, so the user
                // can press start again.
                if (!CommonUtils.isNetworkAvailable(this)) {
                    AppConfig.getInstance().showNetworkErrorDialog();
                } else {
                    cancelRequests();
                }
                break;
            case R.id.layout_university:
                // Each row toggles on its own, so any combination can be picked, including none.
                // Whatever visibility the layout gives an icon at start counts as its initial
                // state.
                if (universityCheck.getVisibility() == View.VISIBLE) {
                    universityCheck.setVisibility(View.INVISIBLE);
                    universityText.setTextColor(normalColor);
                } else {
                    universityCheck.setVisibility(View.VISIBLE);
                    universityText.setTextColor(selectedColor);
                }
                break;
            case R.id.layout_junior_hig:
                if (juniorHighCheck.getVisibility() == View.VISIBLE) {
                    juniorHighCheck.setVisibility(View.INVISIBLE);
                    juniorHighText.setTextColor(normalColor);
                } else {
                    juniorHighCheck.setVisibility(View.VISIBLE);
                    juniorHighText.setTextColor(selectedColor);
                }
                break;
            case R.id.layout_senior_high:
                if (seniorHighCheck.getVisibility() == View.VISIBLE) {
                    seniorHighCheck.setVisibility(View.INVISIBLE);
                    seniorHighText.setTextColor(normalColor);
                } else {
                    seniorHighCheck.setVisibility(View.VISIBLE);
                    seniorHighText.setTextColor(selectedColor);
                }
                break;
            case R.id.layout_incumbency:
                if (incumbencyCheck.getVisibility() == View.VISIBLE) {
                    incumbencyCheck.setVisibility(View.INVISIBLE);
                    incumbencyText.setTextColor(normalColor);
                } else {
                    incumbencyCheck.setVisibility(View.VISIBLE);
                    incumbencyText.setTextColor(selectedColor);
                }
                break;
        }
    }

    public void cancelRequests() {
        // Labels are appended in fixed row order, not tap order: tapping university and then
        // junior high gives ["初中","大学"].
        JSONArray jsonArray = new JSONArray();
        if (juniorHighCheck.getVisibility() == View.VISIBLE){
            jsonArray.put("初中");
        }
        if (seniorHighCheck.getVisibility() == View.VISIBLE){
            jsonArray.put("高中");
        }
        if (universityCheck.getVisibility() == View.VISIBLE){
            jsonArray.put("大学");
        }
        if (incumbencyCheck .getVisibility() == View.VISIBLE){
            jsonArray.put("在职");
        }
        // With at least one pick, the JSON text goes under "interesting" and interests_state
        // becomes 1. With none, only interests_state is written, as 2, and any earlier
        // "interesting" value stays in place.
        if (jsonArray.length()>0){
            SharedPrefs.getInstance().putString2("last_login", "interesting", jsonArray.toString());
            SharedPrefs.getInstance().putInt2("last_login", "interests_state", 1);
        }else {
            SharedPrefs.getInstance().putInt2("last_login", "interests_state", 2);
        }

        // Logged-in users also run uploadInterests after the preferences above are written;
        // logged-out users get the login page with firstlogin set to true.
        if (AppConfig.getInstance().isLoggedIn()){
            AppConfig.getInstance().uploadInterests();
            startActivity(new Intent(this, MainActivity.class));
            // In both branches, finish follows the start of the next page so this one leaves the
            // back stack, and the transition animation is suppressed.
            finish();
            overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
        }else {
            Intent intent = new Intent(this, LoginFirstActivity.class);
            intent.putExtra("firstlogin", true);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
        }

    }
}
