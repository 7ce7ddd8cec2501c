/*
 * Adds a course to an album, or collects an album, through ApiService and shows the result as a
 * toast. Each listener callback posts a Message to a handler, which hides the loading dialog and
 * shows a success or failure toast, calling the success listener on success. Code -1000 only hides
 * the dialog.
 */
package com.welrovex.jdxk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.data.AddCourseToAlbumData;
import com.welrovex.jdxk.net.data.DoCollectAlbumData;
import com.welrovex.jdxk.widget.group.CollectToast;
import com.welrovex.jdxk.widget.group.LoadingDialog;

public class CollectCourseToAlbumRequest {
	private LoadingDialog mCommonPopUp;
	/**
	 * Created with no looper, so it uses the looper of the thread that builds this object; the
	 * request callbacks run on other threads and post here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message hides the loading dialog, including -1000, which matches no case and
			// shows no toast.
			mCommonPopUp.dismiss();
			String message = (String) msg.obj;
			switch (msg.what) {
			case 0:
				// An empty server message is replaced by a default failure text; success does the
				// same with a default success text.
				if (message.length() <= 0) {
					message = "收藏失败";
				}
				new CollectToast(context, false, message);
				break;

			case 1:
				if (mOnCollectSuccessListener != null) {
					mOnCollectSuccessListener.onCollectSuccess();
				}

				if (message.length() <= 0) {
					message = "收藏成功";
				}
				new CollectToast(context, true, message);
				break;
			}
		}
	};

	private Context context;
	private OnCollectSuccessListener mOnCollectSuccessListener;

	public CollectCourseToAlbumRequest(Context ctx) {
		mCommonPopUp = new LoadingDialog(ctx);
		mCommonPopUp.setCancelable(false);
		context = ctx;
	}

	/**
	 * Only courseId is sent; albumId plays no part in the request.
	 */
	public void onAlbumSelected(long albumId, long courseId) {
		addCourseToAlbum(courseId);
	}

	//收藏课程到专辑
	public void addCourseToAlbum(long courseId) {
		AddCourseToAlbumData data = new AddCourseToAlbumData();
		data.courseId = courseId;

		ApiService.getInstance().addCourseToAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
			@Override
			public void onResponse(BaseRequestData data, int code, String msg, BaseResponse<BaseResponseData> baseResponse) {
				if (code == BaseResponse.RESPONSE_CODE_OK) {
					Message message = handler.obtainMessage();
					message.obj = msg;
					message.what = 1;
					handler.sendMessage(message);
				} else if (code == -1000) {
					// Sent as an empty message, so what is -1000 and obj is null, and the handler
					// only dismisses the dialog.
					handler.sendEmptyMessage(code);
				} else {
					Message message = handler.obtainMessage();
					message.obj = msg;
					message.what = 0;
					handler.sendMessage(message);
				}
			}
		});
	}

	public void collectAlbum(long albumId) {
		DoCollectAlbumData data = new DoCollectAlbumData();
		data.albumId = albumId;

		ApiService.getInstance().collectAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
			@Override
			public void onResponse(BaseRequestData data, int code, String msg, BaseResponse<BaseResponseData> baseResponse) {
				Message message = handler.obtainMessage();
				message.obj = msg;

				if (code == BaseResponse.RESPONSE_CODE_OK) {
					message.what = 1;
				} else if (code == -1000) {
					// -1000 still carries msg but matches no case in the handler, so only the
					// dialog is dismissed.
					message.what = code;
				} else {
					message.what = 0;
				}

				handler.sendMessage(message);
			}
		});
	}

	public void setOnCollectSuccessListener(OnCollectSuccessListener listener) {
		mOnCollectSuccessListener = listener;
	}

	public interface OnCollectSuccessListener {
		void onCollectSuccess();
	}


	/**
	 * Callers show this before a call, and the handler dismisses it when the reply arrives.
	 */
	public void showLoading() {
		mCommonPopUp.show(Gravity.CENTER);
	}

	public void hideLoading() {
		mCommonPopUp.dismiss();
	}
}
