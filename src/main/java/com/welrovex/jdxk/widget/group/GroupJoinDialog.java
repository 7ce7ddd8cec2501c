package com.welrovex.jdxk.widget.group;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetOrderData;
import com.welrovex.jdxk.utils.ToastHelper;

/**
 * Gets a free item without paying: an album (type 1), course (2), group (3), live (5) or package
 * (8). It shows the loading dialog and places the order; an order that opens at once (code 6) or
 * costs nothing is the item got, and PayManager.dispatchPayResult then marks the pay order key
 * (set by the caller before) paid and broadcasts it, as a finished payment does.
 */
public class GroupJoinDialog {
    private static final int MSG_FAIL = 0;
    private static final int MSG_SUCCESS = 1;

    private Context context;
    private LoadingDialog loadingDialog;

    /**
     * Created with the constructing thread's looper, so this object must be built on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            String message = (String) msg.obj;
            switch (msg.what) {
                case MSG_FAIL:
                    if (message == null || message.length() <= 0) {
                        message = "领取失败";
                    }
                    ToastHelper.showToast(context, message);
                    break;
                case MSG_SUCCESS:
                    if (message == null || message.length() <= 0) {
                        message = "领取成功";
                    }
                    ToastHelper.showToast(context, message);
                    PayManager.getInstance().dispatchPayResult();
                    break;
            }
        }
    };

    public GroupJoinDialog(Context context) {
        this.context = context;
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setCancelable(false);
    }

    public BaseRequest show(long id, int type) {
        loadingDialog.showLoadingMessage("正在加载");
        loadingDialog.show(Gravity.CENTER);
        GetOrderData data = new GetOrderData();
        data.type = type;
        data.id = id;
        return ApiService.getInstance().getOrder(data, new BaseRequest.BaseResponseListener<GetOrderData.OrderData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<GetOrderData.OrderData> response) {
                Message message = handler.obtainMessage();
                message.obj = msg;
                if (code == 6 || (code == BaseResponse.RESPONSE_CODE_OK && response != null && response.data != null
                        && response.data.totalFee <= 0)) {
                    message.what = MSG_SUCCESS;
                } else {
                    message.what = MSG_FAIL;
                }
                handler.sendMessage(message);
            }
        });
    }

    public BaseRequest join(long id, int type) {
        return show(id, type);
    }

    public BaseRequest joinGroup(long id, int type) {
        return show(id, type);
    }

    public BaseRequest addToBought(long id, int type) {
        return show(id, type);
    }

    public BaseRequest subscribe(long id, int type) {
        return show(id, type);
    }

    public BaseRequest open(long id, int type) {
        return show(id, type);
    }
}
