/*
 * Edits a single profile field per launch, chosen by the mode extra, with the nickname and name
 * modes sharing one text field. initMode shows the matching panel and preloads the current value
 * from the "last_login" group in SharedPrefs. onClick updates the on-screen selection, and the
 * save click runs submitInput, which builds a PostStudentProfile carrying only that field and
 * sends it. The response listener posts 1001 or 1002 to handler, and handleMessage dismisses the
 * loading dialog; on success it writes the new value back to the same preferences and closes the
 * screen. Selection state lives only in the visibility of the check icons, which submitInput reads
 * back.
 */
package com.welrovex.jdxk.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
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
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户信息页面(mode
 * 0----昵称
 * 1-----性别
 * 2-----兴趣范围
 * 3-----姓名
 */

public class ChangeUserInfoActivity extends BaseActivity implements View.OnClickListener, MessageCallback {

    private LinearLayout nicknameLayout, sexLayout, interestLayout;
    private EditText nicknameEdit;
    private ImageView clearTextIcon;
    private RelativeLayout manLayout, womenLayout, juniorLayout, seniorLayout;
    private RelativeLayout universityLayout, incumbentLayout;
    private ImageView manSelectedIcon, womenSelectedIcon, juniorSelectedIcon;
    private ImageView seniorSelectedIcon, universitySelectedIcon, incumbentSelectedIcon;
    private TextView saveButton;
    private InputMethodManager inputMethodManager;
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * mode is read once from the intent in initMode and steers every later branch. gender is set
     * to 1 or 2 in submitInput and is only persisted after the server accepts it.
     */
    private int mode, gender;
    /**
     * Text submitted in mode 0 or 3. It is kept so handleMessage stores exactly what was sent,
     * even if the field is edited while the request is pending.
     */
    private String inputValue;

    /**
     * Serialized JSON array of the interest labels chosen in the last mode 2 submit. handleMessage
     * stores it under the interesting key, which initMode parses on the next launch.
     */
    private String interestsJson;

    /**
     * Launches the editor with mode as its only extra. The screen is started with startActivity,
     * so no result is delivered back to the caller.
     */
    public static void start(Activity a, int mode, int requestCode) {
        Intent intent = new Intent(a, ChangeUserInfoActivity.class);
        intent.putExtra("mode", mode);
        a.startActivity(intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // 1001 and 1002 are the codes posted by submitProfile's listener, and both dismiss the
        // loading dialog raised by showLoading.
        switch (msg.what) {
            case 1001:
                if (loadingDialog != null)
                    loadingDialog.dismissLoading();
                ToastHelper.showToast(this, "修改成功");
                if (mode == 0) {
                    // For a nickname, the name key is updated. If a login_last_status JSON string
                    // is stored, its nickName property is replaced and the object is saved again.
                    // Stored JSON that fails to parse leaves that entry unchanged.
                    SharedPrefs.getInstance().putString2("last_login", "name", inputValue);
                    String loginInfo = SharedPrefs.getInstance().getString("last_login", "login_last_status", "");
                    if (!TextUtils.isEmpty(loginInfo)) {
                        try {
                            JSONObject object = new JSONObject(loginInfo);
                            object.put("nickName", inputValue);
                            SharedPrefs.getInstance().putString2("last_login", "login_last_status", object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mode == 1) {
                    SharedPrefs.getInstance().putInt2("last_login", "sex", gender);
                } else if (mode == 2) {
                    SharedPrefs.getInstance().putInt2("last_login", "interests_state", 2);

                    SharedPrefs.getInstance().putString2("last_login", "interesting", interestsJson.toString());
                } else if (mode == 3) {
                    SharedPrefs.getInstance().putString2("last_login", "comment_name", inputValue);
                }
                // finish() is posted through the handler with a 300 ms delay, so it runs after the
                // preference writes above and after the toast has been queued.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
                break;
            case 1002:
                if (loadingDialog != null)
                    loadingDialog.dismissLoading();
                // submitProfile puts a non-empty String in obj for 1002, falling back to a default
                // failure text.
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "修改用户信息";
        // The layout must be set before findViews, findViews must run before setListeners and
        // initMode, and listeners are attached before initMode so the text watcher also reacts to
        // the text initMode preloads.
        setContentView(R.layout.activity_change_user_info);
        findViews();
        setListeners();
        initMode();
    }

    /**
     * Looks up every view once. Later code uses these fields without null checks, so each id must
     * exist in activity_change_user_info.
     */
    private void findViews() {
        nicknameLayout = (LinearLayout) findViewById(R.id.change_nickname);
        nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
        clearTextIcon = (ImageView) findViewById(R.id.clear_text);
        sexLayout = (LinearLayout) findViewById(R.id.change_sex);
        manLayout = (RelativeLayout) findViewById(R.id.layout_man);
        womenLayout = (RelativeLayout) findViewById(R.id.layout_women);
        manSelectedIcon = (ImageView) findViewById(R.id.select_man);
        womenSelectedIcon = (ImageView) findViewById(R.id.select_women);
        interestLayout = (LinearLayout) findViewById(R.id.change_interest);
        juniorLayout = (RelativeLayout) findViewById(R.id.layout_junior);
        seniorLayout = (RelativeLayout) findViewById(R.id.layout_senior);
        universityLayout = (RelativeLayout) findViewById(R.id.layout_university);
        incumbentLayout = (RelativeLayout) findViewById(R.id.layout_incumbeny);
        juniorSelectedIcon = (ImageView) findViewById(R.id.select_junior);
        seniorSelectedIcon = (ImageView) findViewById(R.id.select_senior);
        universitySelectedIcon = (ImageView) findViewById(R.id.select_university);
        incumbentSelectedIcon = (ImageView) findViewById(R.id.select_incumbeny);
        saveButton = (TextView) findViewById(R.id.save);
    }

    private void setListeners() {
        clearTextIcon.setOnClickListener(this);
        manLayout.setOnClickListener(this);
        womenLayout.setOnClickListener(this);
        juniorLayout.setOnClickListener(this);
        seniorLayout.setOnClickListener(this);
        universityLayout.setOnClickListener(this);
        incumbentLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Shared by modes 0 and 3. Any non-empty text shows the clear icon and enables save;
        // emptying the field, for example through the clear icon, hides the icon and disables
        // save.
        nicknameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (nicknameEdit.getText() != null && nicknameEdit.getText().toString().length() > 0) {
                    clearTextIcon.setVisibility(View.VISIBLE);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
                    saveButton.setClickable(true);
                } else {
                    clearTextIcon.setVisibility(View.GONE);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                    saveButton.setClickable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Also wires the back arrow and fetches the InputMethodManager used by the delayed keyboard
     * tasks in modes 0 and 3.
     */
    private void initMode() {
        inputMethodManager = (InputMethodManager) nicknameEdit.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra falls back to 0, the nickname editor.
        mode = getIntent().getIntExtra("mode", 0);
        if (mode == 0) {
            ((TextView) findViewById(R.id.title_text)).setText("昵称");
            nicknameLayout.setVisibility(View.VISIBLE);
            sexLayout.setVisibility(View.GONE);
            interestLayout.setVisibility(View.GONE);
            String nickName = SharedPrefs.getInstance().getString("last_login", "name", "");
            nicknameEdit.setText(nickName);
            // submitInput rejects empty text on its own, so enabling save here cannot send an
            // empty value.
            if (nicknameEdit.getText() != null) {
                nicknameEdit.setSelection(nicknameEdit.getText().length());
                saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
                saveButton.setClickable(true);
            } else {
                saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                saveButton.setClickable(false);
            }
            // Raises the keyboard 200 ms later from a one-shot Timer that cancels itself after its
            // single run.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(nicknameEdit, 0);
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 200);
        } else if (mode == 1) {
            ((TextView) findViewById(R.id.title_text)).setText("性别");
            nicknameLayout.setVisibility(View.GONE);
            sexLayout.setVisibility(View.VISIBLE);
            interestLayout.setVisibility(View.GONE);
            // Stored sex defaults to 1, so with nothing saved the man option starts checked.
            // Values other than 1 or 2 leave both icons as the layout declares them.
            int sex = SharedPrefs.getInstance().getInt2("last_login", "sex", 1);
            if (sex == 1) {
                manSelectedIcon.setVisibility(View.VISIBLE);
                womenSelectedIcon.setVisibility(View.INVISIBLE);
            } else if (sex == 2) {
                manSelectedIcon.setVisibility(View.INVISIBLE);
                womenSelectedIcon.setVisibility(View.VISIBLE);
            }
        } else if (mode == 2) {
            ((TextView) findViewById(R.id.title_text)).setText("兴趣范围");
            nicknameLayout.setVisibility(View.GONE);
            sexLayout.setVisibility(View.GONE);
            interestLayout.setVisibility(View.VISIBLE);
            // The stored value is a JSON array string. Each element matching one of the four
            // labels checks its icon, and unknown elements are ignored; for example, an array
            // holding the junior and university labels checks just those two. A missing value
            // defaults to an empty string, which fails to parse and is swallowed by the catch,
            // leaving the icons as laid out.
            String interestings = SharedPrefs.getInstance().getString("last_login", "interesting", "");
            try {
                JSONArray interestingArr = new JSONArray(interestings);
                if (interestingArr != null && interestingArr.length() > 0) {
                    for (int i = 0; i < interestingArr.length(); i++) {
                        if ("初中".equals(interestingArr.getString(i))) {
                            juniorSelectedIcon.setVisibility(View.VISIBLE);
                        } else if ("高中".equals(interestingArr.getString(i))) {
                            seniorSelectedIcon.setVisibility(View.VISIBLE);
                        } else if ("大学".equals(interestingArr.getString(i))) {
                            universitySelectedIcon.setVisibility(View.VISIBLE);
                        } else if ("在职".equals(interestingArr.getString(i))) {
                            incumbentSelectedIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else if (mode == 3) {
            ((TextView) findViewById(R.id.title_text)).setText("姓名");
            nicknameLayout.setVisibility(View.VISIBLE);
            sexLayout.setVisibility(View.GONE);
            interestLayout.setVisibility(View.GONE);
            String commentName = SharedPrefs.getInstance().getString("last_login", "comment_name", "");
            nicknameEdit.setText(commentName);
            if (nicknameEdit.getText() != null) {
                nicknameEdit.setSelection(nicknameEdit.getText().length());
                saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
                saveButton.setClickable(true);
            } else {
                saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                saveButton.setClickable(false);
            }
            // Same delayed, self-cancelling keyboard timer as in mode 0.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(nicknameEdit, 0);
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 200);
        }
    }

    @Override
    public void onClick(final View v) {
        // The gender rows are mutually exclusive, since checking one hides the other. Each
        // interest row toggles on its own, so any combination of the four can be selected.
        switch (v.getId()) {
            case R.id.clear_text:
                nicknameEdit.setText("");
                break;
            case R.id.layout_man:
                manSelectedIcon.setVisibility(View.VISIBLE);
                womenSelectedIcon.setVisibility(View.GONE);
                break;
            case R.id.layout_women:
                manSelectedIcon.setVisibility(View.GONE);
                womenSelectedIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.layout_junior:
                if (juniorSelectedIcon.getVisibility() == View.VISIBLE) {
                    juniorSelectedIcon.setVisibility(View.GONE);
                } else {
                    juniorSelectedIcon.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.layout_senior:
                if (seniorSelectedIcon.getVisibility() == View.VISIBLE) {
                    seniorSelectedIcon.setVisibility(View.GONE);
                } else {
                    seniorSelectedIcon.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.layout_university:
                if (universitySelectedIcon.getVisibility() == View.VISIBLE) {
                    universitySelectedIcon.setVisibility(View.GONE);
                } else {
                    universitySelectedIcon.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.layout_incumbeny:
                if (incumbentSelectedIcon.getVisibility() == View.VISIBLE) {
                    incumbentSelectedIcon.setVisibility(View.GONE);
                } else {
                    incumbentSelectedIcon.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.save:
                submitInput();
                break;
            default:
                break;
        }
    }

    /**
     * Each mode fills only its own profile field and stops with a prompt when nothing valid is
     * entered or selected. The value is stashed in inputValue, gender or interestsJson before
     * sending, so handleMessage can persist it after success.
     */
    private void submitInput() {
        PostStudentProfile postStudentProfile = new PostStudentProfile();
        if (mode == 0) {
            if (nicknameEdit.getText() == null || nicknameEdit.getText().toString().length() <= 0) {
                ToastHelper.showToast(this, "请输入昵称");
                return;
            }
            inputValue = nicknameEdit.getText().toString();
            postStudentProfile.nick = inputValue;
            submitProfile(postStudentProfile);
        } else if (mode == 1) {
            // The man icon is checked first. initMode hides the unchosen option with INVISIBLE and
            // onClick hides it with GONE, and either one counts as unselected here.
            if (manSelectedIcon.getVisibility() == View.VISIBLE) {
                postStudentProfile.gender = "1";
                gender = 1;
            } else if (womenSelectedIcon.getVisibility() == View.VISIBLE) {
                postStudentProfile.gender = "2";
                gender = 2;
            } else {
                ToastHelper.showToast(this, "请选择性别");
                return;
            }
            submitProfile(postStudentProfile);
        } else if (mode == 2) {
            // Labels are added in the fixed order junior, senior, university, incumbent,
            // regardless of click order. Clicking university and then junior still yields the
            // junior label first, then the university label.
            JSONArray interestsJsonArr = new JSONArray();
            if (juniorSelectedIcon.getVisibility() == View.VISIBLE) {
                interestsJsonArr.put("初中");
            }
            if (seniorSelectedIcon.getVisibility() == View.VISIBLE) {
                interestsJsonArr.put("高中");
            }
            if (universitySelectedIcon.getVisibility() == View.VISIBLE) {
                interestsJsonArr.put("大学");
            }
            if (incumbentSelectedIcon.getVisibility() == View.VISIBLE) {
                interestsJsonArr.put("在职");
            }
            if (interestsJsonArr.length() <= 0) {
                ToastHelper.showToast(this, "请选择兴趣范围");
                return;
            } else {
                interestsJson = interestsJsonArr.toString();
            }
            postStudentProfile.interesting = interestsJsonArr;
            submitProfile(postStudentProfile);
        } else if (mode == 3) {
            if (nicknameEdit.getText() == null || nicknameEdit.getText().toString().length() <= 0) {
                ToastHelper.showToast(this, "请输入姓名");
                return;
            }
            inputValue = nicknameEdit.getText().toString();
            postStudentProfile.commentName = inputValue;
            submitProfile(postStudentProfile);
        }
    }

    /**
     * Shows the loading dialog, then queues the request through addRequest. The listener maps the
     * OK code to 1001 and anything else to 1002, carrying the server message or a default failure
     * text when that message is null or empty.
     */
    public void submitProfile(PostStudentProfile profile) {
        showLoading();
        addRequest(ApiService.getInstance().postStudentProfile(profile,
                new BaseRequest.BaseResponseListener<PostStudentProfile.StudentProfileData>() {

                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int code, String msg,
                                           BaseResponse<PostStudentProfile.StudentProfileData> baseResponse) {
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            handler.sendEmptyMessage(1001);
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = 1002;
                            message.obj = (msg == null || msg.length() <= 0) ? "修改用户信息失败" : msg;
                            handler.sendMessage(message);
                        }
                    }
                }));
    }

    /**
     * Centers the shared loadingDialog with the app's loading string. handleMessage dismisses it
     * on either outcome.
     */
    public void showLoading() {
        loadingDialog.setLoadingText(getString(R.string.loading));
        loadingDialog.showWithGravity(Gravity.CENTER);
    }
}
