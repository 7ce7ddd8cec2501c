/*
 * Lets the user file a complaint about a live session. onCreate binds the views and at once
 * requests a list of preset complaint texts, and the commit button sends either a chosen row or
 * the typed text as feedback. Both network listeners do no UI work: they only store data or post a
 * message to the shared handler. cancelTasks puts the loaded texts into the adapter, and
 * dispatchMessage handles the submit result, with 0 for success and -1 for failure. Tapping a row
 * hides the keyboard and selects it; tapping the text box sets the selection to -1.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.ComplainAdapter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetComplaintData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.PayFeedbackData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.viewpager.CustomListView;

import java.util.Arrays;
import java.util.List;

public class LiveComplainActivity extends RefreshListPage implements View.OnClickListener
{


    /**
     * Set from the response on success and handed to the adapter in cancelTasks, so it must be
     * assigned before that runs.
     */
    private List<String> complaints;

    private InputMethodManager imm;

    private CustomListView listView2;
    private ComplainAdapter adapter;
    private TextView titleText;
    private LinearLayout backView;
    private GetComplaintData complaintRequestData;
    /**
     * Kept so that a repeated load or submit can cancel the request still in flight before
     * starting a new one.
     */
    private BaseRequest<BaseResponseData> complaintRequest, submitRequest;

    private TextView commitButton;
    private EditText etComplaint;
    /**
     * Passed in under the extra liveListBean. Only its groupId is used, as the object id of the
     * complaint.
     */
    private GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean liveDetail;

    /**
     * Reused for every submit; each submit overwrites msg, objId, type and phone.
     */
    private PayFeedbackData feedbackData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_complain);
        liveDetail = (GetLiveDetailData.LiveDetailData.PubLiveDetailResultBean) getIntent().getSerializableExtra("liveListBean");
        listView2 = (CustomListView) findViewById(R.id.alc_clv_list);
        titleText = (TextView) findViewById(R.id.tv_title_text);
        commitButton = (TextView) findViewById(R.id.alc_tv_commit);
        etComplaint = (EditText) findViewById(R.id.alc_et_complaint);
        titleText.setText("直播投诉");
        backView = (LinearLayout) findViewById(R.id.title_left);
        imm = (InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE));
        adapter = new ComplainAdapter();
        listView2.setAdapter(adapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A row tap takes over from the text box, so the keyboard opened for typing is
                // closed first.
                imm.hideSoftInputFromWindow(etComplaint.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                adapter.setSelectedPosition(position);
            }
        });
        commitButton.setOnClickListener(this);
        etComplaint.setOnClickListener(this);
        backView.setOnClickListener(this);

        complaintRequestData = new GetComplaintData();
        feedbackData = new PayFeedbackData();
        // onFinish starts the request for the preset complaint texts.
        onFinish();
    }


    /**
     * Cancels any earlier list request and issues a new one. On success the listener stores the
     * list and posts 101; otherwise it posts 102 with the server message, or a default text when
     * that message is null or empty.
     */
    private void onFinish()
    {
        if (complaintRequest != null)
        {
            complaintRequest.cancelRequest();
        }
        complaintRequest = ApiService.getInstance().getComplaint(complaintRequestData, new BaseRequest.BaseResponseListener<GetComplaintData.ComplaintData>()
        {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<GetComplaintData.ComplaintData> response)
            {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK)
                {
                    // Arrays.asList wraps the response array as a fixed-size list, so adding to or
                    // removing from complaints would throw.
                    complaints = Arrays.asList(response.data.list);
                    handler.sendEmptyMessage(101);
                }
                else
                {
                    Message message = handler.obtainMessage();
                    message.what = 102;
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        message.obj = errorMessage;
                    }
                    else
                    {
                        message.obj = "加载失败";
                    }
                    handler.sendMessage(message);
                }
            }
        });
        addRequest(complaintRequest);

    }

    /**
     * Fills the adapter with the loaded complaint texts; if complaints was never set, addItems
     * receives null.
     */
    @Override
    public void cancelTasks()
    {
        adapter.addItems(complaints);
    }

    /**
     * No footer is used on this page, so the failure and hide hooks do nothing.
     */
    @Override
    public void showFooterFail()
    {

    }

    @Override
    public void hideFooter()
    {

    }


    @Override
    public void dispatchMessage(Message msg)
    {
        // The base dispatch runs first. Codes 101 and 102 from the list load have no case in this
        // switch, so only super.dispatchMessage can act on them.
        super.dispatchMessage(msg);
        switch (msg.what)
        {
            case 0:
                ToastHelper.showToast(LiveComplainActivity.this, "提交成功");
                // finish waits one second so the success toast is visible before the screen
                // closes.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, 1000L);
                break;
            case -1:
                ToastHelper.showToast(LiveComplainActivity.this, (String) msg.obj);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.alc_et_complaint:
                // Moving to the text box clears the row selection with -1, so the typed text
                // becomes the candidate complaint.
                adapter.setSelectedPosition(-1);
                break;
            case R.id.alc_tv_commit:
                // onPopupDismissed is the submit action for the commit button.
                onPopupDismissed();
                break;
        }
    }

    /**
     * Checks that some complaint text exists, fills feedbackData and sends it. The outcome comes
     * back to dispatchMessage as message 0 or -1.
     */
    private void onPopupDismissed()
    {
        // isEmpty tests only length, so text made of spaces counts as filled and will be sent.
        if (TextUtils.isEmpty(adapter.getItem(adapter.selectedPosition)) && TextUtils.isEmpty(etComplaint.getText().toString()))
        {
            ToastHelper.showToast(LiveComplainActivity.this, "请填写投诉信息");
        }
        else
        {

            // Type 2 and the live's groupId are what this screen sends. groupId becomes text
            // through string concatenation, and phone is always sent empty.
            feedbackData.type = 2;
            feedbackData.objId = liveDetail.groupId + "";
            // a selected preset reason takes precedence over the typed text
            String desc = "";
            if (!TextUtils.isEmpty(adapter.getItem(adapter.selectedPosition)))
            {
                desc = adapter.getItem(adapter.selectedPosition);
            }
            else if (!TextUtils.isEmpty(etComplaint.getText().toString()))
            {
                desc = etComplaint.getText().toString();
            }
            feedbackData.msg = desc;
            feedbackData.phone = "";
            // A second tap on commit cancels the earlier submit before starting another.
            if (submitRequest != null)
            {
                submitRequest.cancelRequest();
            }
            submitRequest = ApiService.getInstance().sendPayFeedback(feedbackData, new BaseRequest.BaseResponseListener<BaseResponseData>()
            {
                @Override
                public void onResponse(BaseRequestData requestData, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response)
                {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else
                    {
                        // On failure, the server message is shown if present; otherwise a fixed
                        // default text is shown.
                        Message message = handler.obtainMessage();
                        message.what = -1;
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            message.obj = errorMessage;
                        }
                        else
                        {
                            message.obj = "提交失败";
                        }
                        handler.sendMessage(message);
                    }
                }
            });
            addRequest(submitRequest);
        }
    }




}
