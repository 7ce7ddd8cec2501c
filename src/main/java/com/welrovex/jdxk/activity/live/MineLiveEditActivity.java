/*
 * Screen for creating a live session or editing an existing one, chosen by whether a detail bean
 * arrives in the launching intent. onCreate binds the views through cancelRequests, attaches the
 * listeners through cancelTasks, then pre-fills the fields in edit mode. Text edits and picker
 * confirmations feed updateCommitState, which turns the commit button on or off; commit builds a
 * JSON body and calls updateChatroom to create or updateLive to edit. The network listeners send
 * codes 101 to 103 through handler, and handleMessage turns those codes into toasts and a
 * RESULT_OK finish. The fields startTime, lengthMinutes and liveDetail are shared by the pickers,
 * the validation, commit and the result.
 */
package com.welrovex.jdxk.activity.live;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.UpdateChatroomData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.wheelpicker.WheelTimeLengthPicker;
import com.welrovex.jdxk.widget.wheelpicker.WheelTimeLengthPicker2;
import com.welrovex.jdxk.widget.wheelpicker.WheelTimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TextWatcher for the name, price and description fields, so any edit in them re-runs
 * the form validation.
 */
public class MineLiveEditActivity extends BaseActivity implements TextWatcher, MessageCallback {

    private WheelTimeLengthPicker2 lengthPicker;
    private WheelTimePicker timePicker;
    private LinearLayout pickerLayout;
    private TextView pickTitle, pickFinish;

    private FrameLayout rootView;
    private EditText nameEdit;
    private EditText priceEdit;
    private EditText descEdit;
    private TextView nameTitle;
    private TextView startTimeTitle;
    private TextView lengthTitle;
    private TextView priceTitle;
    private TextView descTitle;
    private TextView startTimeText;
    private TextView lengthText;
    private TextView commitButton;

    /**
     * Null means create mode; otherwise it holds the session being edited. After a successful
     * update it is replaced by the bean the server returns.
     */
    private GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean liveDetail;
    /**
     * Start time in epoch milliseconds, as formatted through Date; it stays 0 in create mode until
     * the time picker is confirmed.
     */
    private long startTime = 0;
    /**
     * Length in minutes; it is sent to the server in seconds (times 60) and turned into the end
     * time of the result.
     */
    private int lengthMinutes = 0;

    /**
     * Last request issued by commit, kept so onDestroy can release it.
     */
    private BaseJsonRequest request;

    private Handler handler = new WeakHandlers.WeakHandler(this);

    /**
     * Y position of the last ACTION_DOWN on the scroll view, used to tell a tap from a scroll.
     */
    private float touchDownY;

    /**
     * First nonzero difference between the root view height and the content height, used as the
     * baseline for spotting a later shrink of the content.
     */
    private int keyboardHeight = 0;

    private int errorColor = Color.parseColor("#FF6262");

    /**
     * Opens this screen for a result. The bean goes in as a Serializable extra under "liveDetail",
     * which onCreate reads back; passing null opens the screen in create mode.
     */
    public static void start(Activity activity, GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean liveDetail, int requestCode) {
        Intent intentH5 = new Intent(activity, MineLiveEditActivity.class);
        intentH5.putExtra("liveDetail", liveDetail);
        activity.startActivityForResult(intentH5, requestCode);
    }



    /**
     * Dismisses any loading dialog first, then handles the codes the commit listeners send: 101
     * means create succeeded, 102 means a failure with its text in obj, 103 means update
     * succeeded. Both success cases finish with RESULT_OK after one second.
     */
    @Override
    public void handleMessage(Message msg) {
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        switch (msg.what) {
            case 101:
                ToastHelper.showToast(MineLiveEditActivity.this, "发起直播成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intentData = new Intent();
                        MineLiveEditActivity.this.setResult(RESULT_OK, intentData);
                        MineLiveEditActivity.this.finish();
                    }
                }, 1000);
                break;
            case 102:
                ToastHelper.showToast(MineLiveEditActivity.this, (String) msg.obj);
                break;
            case 103:
                ToastHelper.showToast(MineLiveEditActivity.this, "修改直播成功");
                handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         Intent intentData = new Intent();
                         intentData.putExtra("name", nameEdit.getText().toString());
                         // The end time is the start plus the length in milliseconds; for example,
                         // 60 minutes adds 3,600,000.
                         intentData.putExtra("endTime", startTime + lengthMinutes * 60 * 1000);
                         // The price goes back in cents: "12.5" parses to 12.5, and times 100 it
                         // rounds to 1250.
                         intentData.putExtra("price", (int) Math.round(Double.parseDouble(priceEdit.getText().toString()) * 100));
                         // At this point liveDetail is the bean returned by updateLive, not the
                         // one passed in.
                         intentData.putExtra("desc", liveDetail.description);
                         MineLiveEditActivity.this.setResult(RESULT_OK, intentData);
                         MineLiveEditActivity.this.finish();
                     }
                 }, 1000);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine_live_edit);

        // Binds the view fields. This must run before cancelTasks and before the pre-fill below,
        // because both dereference those fields.
        cancelRequests();
        // Attaches the touch, click, text and layout listeners.
        cancelTasks();

        liveDetail = (GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean) getIntent().getSerializableExtra("liveDetail");
        if (liveDetail != null) {
            // A flag of 0 locks the description, and updateCommitState and commit then leave it
            // out.
            if (liveDetail.isDescEditable == 0) {
                descEdit.setEnabled(false);
                descEdit.setHint(getResources().getString(R.string.live_desc_uneditable));
            } else if(liveDetail.descStr != null && liveDetail.descStr.length() > 0){
                descEdit.setText(liveDetail.descStr);
            }
            startTime = liveDetail.startTime;
            // The length is the stored span in minutes; for example, endTime minus startTime of
            // 5,400,000 ms gives 90.
            lengthMinutes = (int) (liveDetail.endTime - liveDetail.startTime) / (60 * 1000);
            nameEdit.setText(liveDetail.name);
            lengthText.setText(WheelTimeLengthPicker.formatLength(lengthMinutes));
            // The stored price is in cents and is divided by 100 before formatting, so 1250
            // becomes 12.5.
            double price = liveDetail.price / 100.0;
            priceEdit.setText(CommonUtils.formatTwoDecimals(price));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startTimeText.setText(format.format(liveDetail.startTime));
            // Turns off the start-time picker in edit mode. This must come after cancelTasks,
            // whose setOnClickListener makes the view clickable. commit never sends startTime for
            // an edit.
            startTimeText.setClickable(false);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // request stays null if commit was never called.
        if (request != null) {
            request.destory();
        }
    }

    /**
     * Looks up every view field and fills the title labels from HTML string resources. No
     * listeners are attached here.
     */
    private void cancelRequests() {

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("直播详情");

        lengthPicker = (WheelTimeLengthPicker2) findViewById(R.id.picker_time_length);
        timePicker = (WheelTimePicker) findViewById(R.id.picker_time);
        pickerLayout = (LinearLayout) findViewById(R.id.layout_picker);
        pickTitle = (TextView) findViewById(R.id.text_pick_title);
        pickFinish = (TextView) findViewById(R.id.text_pick_finish);
        nameTitle = (TextView)findViewById(R.id.text_live_name_title);
        nameTitle.setText(Html.fromHtml(getString(R.string.live_edit_name)));
        startTimeTitle = (TextView)findViewById(R.id.text_live_start_time_title);
        startTimeTitle.setText(Html.fromHtml(getString(R.string.live_edit_start_time)));
        lengthTitle = (TextView)findViewById(R.id.text_live_length_title);
        lengthTitle.setText(Html.fromHtml(getString(R.string.live_edit_time_length)));
        priceTitle = (TextView)findViewById(R.id.text_live_price_title);
        priceTitle.setText(Html.fromHtml(getString(R.string.live_edit_price)));
        descTitle = (TextView)findViewById(R.id.text_live_desc_title);
        descTitle.setText(Html.fromHtml(getString(R.string.live_edit_desc)));
        rootView = (FrameLayout)findViewById(R.id.root_view);
        nameEdit = (EditText)findViewById(R.id.edit_live_name);
        priceEdit = (EditText)findViewById(R.id.edit_live_price);
        descEdit = (EditText)findViewById(R.id.edit_live_desc);
        startTimeText = (TextView)findViewById(R.id.text_start_time);
        lengthText = (TextView)findViewById(R.id.text_length);
        commitButton = (TextView)findViewById(R.id.text_commit);
    }

    /**
     * Installs all listeners and relies on the view fields set by cancelRequests.
     */
    private void cancelTasks() {
        View scrollView = findViewById(R.id.scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP within touch slop of the matching ACTION_DOWN counts as a tap. A
                // tap hides the keyboard and, if it lands at or above the top edge of the picker,
                // closes the open picker.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getY() - touchDownY) < (ViewConfiguration.get(MineLiveEditActivity.this).getScaledTouchSlop())) {
                    hideKeyboard();
                    if(pickerLayout.getVisibility() == View.VISIBLE && event.getY() <= pickerLayout.getY()){
                        pickerLayout.setVisibility(View.GONE);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownY = event.getY();
                }
                // Returning false leaves the event to the scroll view, so scrolling still works.
                return false;
            }
        });

        findViewById(R.id.text_profit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentH5 = new Intent(MineLiveEditActivity.this, WebActivity.class);
                intentH5.putExtra("title", "直播收益说明");
                intentH5.putExtra("url", AppConfig.profitWebUrl);
                startActivity(intentH5);
            }
        });

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MineLiveEditActivity.this.finish();
            }
        });

        nameEdit.addTextChangedListener(this);
        priceEdit.addTextChangedListener(this);
        descEdit.addTextChangedListener(this);

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The picker shows 500 ms after the keyboard is hidden. If it appeared while the
                // keyboard was still open, the layout listener below could hide it again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pickerLayout.setVisibility(View.VISIBLE);
                        lengthPicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.VISIBLE);
                        pickTitle.setText("选择直播开始时间");
                    }
                }, 500);
            }
        });

        lengthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pickerLayout.setVisibility(View.VISIBLE);
                        lengthPicker.setVisibility(View.VISIBLE);
                        timePicker.setVisibility(View.GONE);
                        pickTitle.setText("选择直播时长");
                    }
                }, 500);
            }
        });

        pickFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the visible picker's value is taken, so whichever picker was opened last
                // decides which field changes.
                if(timePicker.getVisibility() == View.VISIBLE){
                    startTime = timePicker.getSelectTime();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    startTimeText.setText(format.format(new Date(startTime)));
                } else if(lengthPicker.getVisibility() == View.VISIBLE){
                    lengthMinutes = lengthPicker.getCurrentSelect();
                    lengthText.setText(WheelTimeLengthPicker.formatLength(lengthMinutes));
                }
                pickerLayout.setVisibility(View.GONE);

                // Re-validates the form, because startTime or lengthMinutes may have changed.
                updateCommitState();
            }
        });

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        // This is set after setOnClickListener, which makes a view clickable. The button stays off
        // until updateCommitState enables it.
        commitButton.setClickable(false);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Difference between the height of the window's root view and the height of this
                // layout.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                // Only the first nonzero difference is kept, as the baseline.
                if(heightDiff != 0 &&  keyboardHeight == 0){
                    keyboardHeight = heightDiff;
                }
                // A further shrink of more than 100 pixels, as when the soft keyboard opens, hides
                // the picker.
                if (heightDiff - keyboardHeight > 100) {
                    pickerLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Shared by all three edit fields, so any edit re-validates the whole form.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateCommitState();
    }

    /**
     * Turns the button off at the first failed rule and on only when every rule passes. The price
     * must parse, lie between 0 and 10000, have no leading dot and have at most two decimals. The
     * name must not be empty, the description must not be empty unless editing with it locked, and
     * the length and start must not be negative.
     */
    private void updateCommitState(){

        String priceStr = priceEdit.getText().toString();
        try{
            double price = Double.parseDouble(priceStr);
            // For example, "10000.01" exceeds the cap, and ".5" is rejected by the prefix rule
            // even though it parses.
            if(price > 10000 || price < 0 || priceStr.startsWith(".")){
                priceEdit.setTextColor(errorColor);
                commitButton.setClickable(false);
                commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_unclickable);
                return;
            } else if(priceStr.contains(".")){
                // split drops trailing empty strings, so "12." yields one part and is accepted as
                // 12.
                String decimalStr[] = priceStr.split("\\.");
                 // "3.456" gives ["3","456"] and fails the two-decimal limit.
                 if(decimalStr.length == 2 && decimalStr[1] != null && decimalStr[1].length() > 2){
                     priceEdit.setTextColor(errorColor);
                     commitButton.setClickable(false);
                     commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_unclickable);
                     return;
                 } else if(decimalStr.length > 2){
                     priceEdit.setTextColor(errorColor);
                     commitButton.setClickable(false);
                     commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_unclickable);
                     return;
                 }
                else{
                    priceEdit.setTextColor(Color.BLACK);
                 }
            }else{
                priceEdit.setTextColor(Color.BLACK);
            }
        }catch(Exception e){
            // Empty or non-numeric text, such as "" or "1.2.3", lands here and turns the button
            // off.
            e.printStackTrace();
            priceEdit.setTextColor(errorColor);
            commitButton.setClickable(false);
            commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_unclickable);
            return;
        }


        // In create mode (liveDetail null) the description is required; in edit mode it is
        // required only when isDescEditable is 1.
        if(nameEdit.getText().length() <= 0 || (descEdit.getText().length() <= 0 && liveDetail != null && liveDetail.isDescEditable == 1) ||
                (descEdit.getText().length() <=0 && liveDetail == null)){
            commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_unclickable);
            commitButton.setClickable(false);
        }else{
            if(lengthMinutes < 0 || startTime < 0){
                commitButton.setClickable(false);
                commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_unclickable);
            }else{
                commitButton.setClickable(true);
                commitButton.setBackgroundResource(R.drawable.live_edit_commit_bg_clickable);
            }
        }
    }

    /**
     * Builds the request body from the current fields and sends it. Create mode sends the
     * description, the duration in seconds, the name, the price in cents and startTime. Edit mode
     * sends groupId instead of startTime, and the description only when it is editable.
     */
    private void commit(){
        showToastMessage("正在加载...");
        if(liveDetail == null){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("description", descEdit.getText().toString());
                jsonObject.put("duration", lengthMinutes * 60);
                jsonObject.put("name", nameEdit.getText().toString());
                String priceStr = priceEdit.getText().toString();
                int priceInt = 0;

                // Converts the validated price text to cents without floating point: it pads to
                // two decimals, then drops the dot. "12.5" pads to "12.50" and becomes 1250, and
                // "12." pads to "12.00" and becomes 1200.
                if(priceStr.contains(".")){
                    int decimalPointIndex = priceStr.indexOf(".");
                    while(decimalPointIndex + 3 > priceStr.length()){
                        priceStr = priceStr + "0";
                    }
                    StringBuilder optString = new StringBuilder();
                    for (char c : priceStr.toCharArray()) {
                        if(c != '.'){
                            optString.append(c);
                        }
                    }
                    priceInt =  Integer.parseInt(optString.toString());
                }else{
                    // Whole amounts just get "00" appended, so "12" becomes 1200.
                    priceInt = Integer.parseInt(priceStr + "00");
                }


                jsonObject.put("price", priceInt);
                jsonObject.put("startTime", startTime);
                UpdateChatroomData data = new UpdateChatroomData();
                data.jsonObject = jsonObject;
                // The listener reports back through handler with code 101 or 102.
                request = ApiService.getInstance().updateChatroom(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<BaseResponseData> response) {
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            handler.sendEmptyMessage(101);
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = 102;
                            // The server's text is preferred; the fixed fallback covers a null or
                            // empty message.
                            message.obj = (errorMsg != null && errorMsg.length() > 0) ? errorMsg : "发起直播失败";
                            handler.sendMessage(message);
                        }
                    }
                });
            } catch (JSONException e) {
                // A JSONException means no request was sent, so the dialog is dismissed here
                // instead of in handleMessage.
                e.printStackTrace();
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
            }
        }else{

            try {
                JSONObject jsonObject = new JSONObject();
                // A locked description is left out of the body.
                if(liveDetail.isDescEditable == 1){
                    jsonObject.put("description", descEdit.getText().toString());
                }
                jsonObject.put("duration", lengthMinutes * 60);
                jsonObject.put("name", nameEdit.getText().toString());

                String priceStr = priceEdit.getText().toString();
                int priceInt = 0;
                if(priceStr.contains(".")){
                    int decimalPointIndex = priceStr.indexOf(".");
                    while(decimalPointIndex + 3 > priceStr.length()){
                        priceStr = priceStr + "0";
                    }
                    StringBuilder optString = new StringBuilder();
                    for (char c : priceStr.toCharArray()) {
                        if(c != '.'){
                            optString.append(c);
                        }
                    }
                    priceInt =  Integer.parseInt(optString.toString());
                }else{
                    priceInt = Integer.parseInt(priceStr + "00");
                }
                jsonObject.put("price", priceInt);
                // groupId identifies the session being edited.
                jsonObject.put("groupId", liveDetail.groupId);
                UpdateChatroomData data = new UpdateChatroomData();
                data.jsonObject = jsonObject;
                request = ApiService.getInstance().updateLive(data, new BaseRequest.BaseResponseListener<UpdateChatroomData.UpdateChatroomResponse>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int code, String errorMsg, BaseResponse<UpdateChatroomData.UpdateChatroomResponse> response) {
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            // Replaces liveDetail with the server's copy before posting 103, so
                            // handleMessage reads its description.
                            liveDetail  = response.data.pubLiveDetailResult;
                            handler.sendEmptyMessage(103);
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = 102;
                            message.obj = (errorMsg != null && errorMsg.length() > 0) ? errorMsg : "修改直播失败";
                            handler.sendMessage(message);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
            }
        }
    }



    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view's window token stands for the whole window, so this hides the keyboard
        // whichever field has focus.
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

}
