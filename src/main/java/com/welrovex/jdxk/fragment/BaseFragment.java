/*
 * Base for app fragments: it keeps a context, tracks network requests and async tasks, owns a
 * loading dialog, and reports page start and end to analytics. onCreate must run before addRequest
 * or any show method, because it creates the lists and the dialog. onDestroy dismisses the dialog,
 * destroys requests, cancels tasks and clears context.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.widget.group.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {
	public Context context;
	private ArrayList<BaseRequest> requests;
	private ArrayList<AsyncTask> asyncTasks;
	public LoadingDialog loadingDialog;

	public String pageName = "";

	/**
	 * Falls back to the activity, then to the application context, when the passed context is
	 * null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context != null) {
			this.context = context;
		} else if (getActivity() != null) {
			this.context = getActivity();
		} else {
			this.context = MyApplication.getInstance().getApplication();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requests = new ArrayList<BaseRequest>();
		asyncTasks = new ArrayList<AsyncTask>();
		loadingDialog = new LoadingDialog(getActivity());
		// The dialog cannot be dismissed with the back button.
		loadingDialog.setCancelable(false);
	}

	public void showErrorMessage(String errorMessage) {
		loadingDialog.showMessageWithIcon(errorMessage, R.drawable.loading_error);
		loadingDialog.show(Gravity.CENTER);
	}

	public void showMessage(String message, int resId) {
		loadingDialog.showMessageWithIcon(message, resId);
		loadingDialog.show(Gravity.CENTER);
	}

	public void showLoading() {
		loadingDialog.showLoadingMessage("正在加载");
		loadingDialog.show(Gravity.CENTER);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions from dismiss are swallowed so the cleanup after it still runs.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {

			}
		}
		cancelRequests();
		cancelTasks();
		// The context is cleared, so subclasses must handle a null context after destruction.
		context = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public abstract String getPageName();

	/**
	 * The page name is resolved from getPageName the first time it is empty. The same name is then
	 * used for the matching onPageStart and onPageEnd calls.
	 */
	public void onPageShown()
	{
		if (pageName == null || pageName.length() <= 0)
		{
			pageName = getPageName();
		}
		MobclickAgent.onPageStart(pageName);
	}

	public void onPageHidden()
	{
		if (pageName == null || pageName.length() <= 0)
		{
			pageName = getPageName();
		}
		MobclickAgent.onPageEnd(pageName);
	}

	public void addRequest(BaseRequest request) {
		requests.add(request);
	}

	/**
	 * Destroys every registered non-null request and empties the list, so a request is never
	 * destroyed twice.
	 */
	private void cancelRequests() {
		for (BaseRequest request : requests) {
			if (request != null) {
				request.destory();
			}
		}
		requests.clear();
	}

	/**
	 * Cancels each task with interruption allowed, then clears the list.
	 */
	private void cancelTasks() {
		for (AsyncTask task : asyncTasks) {
			if (task != null) {
				task.cancel(true);
			}
		}
		asyncTasks.clear();
	}
}
