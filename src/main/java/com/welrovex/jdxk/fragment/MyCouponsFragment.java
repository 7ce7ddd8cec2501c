/*
 * Shows the signed-in user's coupons of one type in a list, loading them through ApiService or
 * restoring them from saved state when the fragment is recreated. onCreateView first runs
 * initFooter, which creates the views, the adapter and the empty coupons list. It then either
 * restores saved coupons or calls requestCoupons. The response callback refills the shared coupons
 * list and posts MSG_RESET or MSG_FAIL to the inherited handler. The footer overrides copy coupons
 * into the adapter and switch the refresh and empty views.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CouponListAdapter;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.activity.CouponCoursesActivity;
import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetMyCouponsRequest;

import java.util.ArrayList;

public class MyCouponsFragment extends BaseLoadListFragment{

	private ArrayList<Coupon> coupons;
	private LinearLayout refreshView;
	private ImageView iconView;
	private LinearLayout loadingView;
	private CouponListAdapter adapter;
	private GetMyCouponsRequest couponRequest;
	private BaseRequest<BaseResponseData> request;

	@Override
	public String getPageName() {
		return "我的优惠券Fragment";
	}
	
	/**
	 * The type is read back in initFooter to set both couponRequest.type and the adapter's type.
	 */
	public static MyCouponsFragment newInstance(int type){
		MyCouponsFragment earningListFragment = new MyCouponsFragment();
		Bundle bd = new Bundle();
		bd.putInt("type", type);
		earningListFragment.setArguments(bd);
		
		return earningListFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_collect_course, null);	
		initFooter();
		// Coupons are saved only when the list is non-empty, so a missing entry means a fresh
		// load; a failed restore is printed and leaves the list empty without sending a request.
		if (savedInstanceState != null && savedInstanceState.getSerializable("coupons") != null){
			if (request != null){
				request.cancelRequest();
		       }
			try {
				coupons = (ArrayList<Coupon>) savedInstanceState.getSerializable("coupons");
				// Works only because initFooter has already created the adapter.
				adapter.setCoupons(coupons);
				adapter.notifyDataSetChanged();
				pageIndex = savedInstanceState.getInt("curPage");
				// The page count is derived from the saved page, e.g. curPage 2 gives pageCount 3.
				pageCount = pageIndex + 1;
				initHeader();

				hasMore = savedInstanceState.getBoolean("hasMore");
				if (!hasMore) {
					hideFooter();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			requestCoupons();
		}
		return rootView;
	}
	
	private    void	initFooter(){
		initView();
		addFooter();
		// spacer view at the bottom of the list
		View view = new View(getActivity());
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,(int)getResources().getDimension(R.dimen.compoent_layout_margin)));
		listView.addFooterView(view);
		
		refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
		refreshView.setVisibility(View.INVISIBLE);
		// Retry only shows the loading view when no request exists yet, for instance after a
		// logged-out load.
		rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                if (request != null) {
                    request.retry();
                }
            }
        });
		iconView = (ImageView) rootView.findViewById(R.id.icon);
		iconView.setVisibility(View.INVISIBLE);

		loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
		loadingView.setVisibility(View.GONE);
		// The one list the callback, the adapter and the saved state all share.
		coupons = new ArrayList<Coupon>();
		
		Bundle bd = getArguments();
		int type = bd.getInt("type");
		
		couponRequest = new GetMyCouponsRequest();
		couponRequest.type = type;
		
		adapter = new CouponListAdapter(getActivity(),type);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only type 0 coupons open their courses; the id range check skips rows with no
				// matching coupon, such as the spacer footer.
				if(couponRequest != null && couponRequest.type == 0){
					if (id >= 0 && id < adapter.getCount()) {
						Coupon coupon = (Coupon)adapter.getItem((int) id);
						
						Intent intent = new Intent(getActivity(), CouponCoursesActivity.class);
						intent.putExtra("couponId", coupon.id);
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected boolean isRefreshEnabled() {
		return true;
	}

	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		// Page counters go back to zero before reloading, so the reload restarts from the first
		// page.
		pageCount = 0;
		pageIndex = 0;
		if (request != null) {
			request.doGetMore(couponRequest);
		} else {
			requestCoupons();
		}
	}
	
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * When logged out it posts MSG_RESET and shows the empty view without creating a request, so
	 * request stays null.
	 */
	private synchronized void requestCoupons() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        }
        rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
       // Cancels the earlier request before replacing it, so two callbacks cannot both write to
       // coupons.
       if (request != null) {
           request.cancelRequest();
       }
       
       request = ApiService.getInstance().getMyCoupons(couponRequest, new BaseRequest.BaseResponseListener<GetMyCouponsRequest.MyCouponResponse>() {
           public void onResponse(BaseRequestData data, int reason, String msg2follow, BaseResponse<GetMyCouponsRequest.MyCouponResponse> response) {
		if (reason == BaseResponse.RESPONSE_CODE_OK) {
			// Each successful response replaces the whole list rather than appending; a null
			// result list leaves it empty.
			coupons.clear();
			if (response.data.couponResultList != null) {
				for (Coupon coupon : response.data.couponResultList) {
					coupons.add(coupon);
				}
            }
			handler.sendEmptyMessage(MSG_RESET);

		} else {
		    Message msg = handler.obtainMessage();
		    msg.what = MSG_FAIL;
		    // Prefers the server's message and falls back to the string resource when it is null
		    // or empty.
		    if (msg2follow != null && msg2follow.length() > 0) {
		        msg.obj = msg2follow;
		    } else {
		        msg.obj = getResources().getString(R.string.load_course_error);
		    }
		    handler.sendMessage(msg);
		}
           }
       });
       // Registers the request with the base fragment.
       addRequest(request);
   }

	public void initHeader() {
		loadingView.setVisibility(View.GONE);
		iconView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void cancelRequests() {
		super.cancelRequests();
		// After the base call, this resends the current request, or starts a new one if none
		// exists.
		if (request != null) {
			request.doGetMore(couponRequest);
	       } else {
	    	   requestCoupons();
	       }
	}

	@Override
	public void cancelTasks() {
		super.cancelTasks();
		// After the base call, this retries the current request, or starts a new one if none
		// exists.
		if (request != null) {
	           request.retry();
	       } else {
	    	   requestCoupons();
	       }
	}

	@Override
	public void showFooterLoading() {
		super.showFooterLoading();
		adapter.setCoupons(coupons);
	       adapter.notifyDataSetChanged();
		refreshView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showFooterFailed() {
		super.showFooterFailed();
		adapter.setCoupons(coupons);
		adapter.notifyDataSetChanged();
		iconView.setVisibility(View.INVISIBLE);
		// The refresh view appears only when nothing has loaded; with coupons shown, the failure
		// leaves the list visible.
		if (coupons != null && coupons.size() > 0) {
			refreshView.setVisibility(View.GONE);
		} else {
			refreshView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideFooter() {
		super.hideFooter();
		adapter.setCoupons(coupons);
	    adapter.notifyDataSetChanged();
		refreshView.setVisibility(View.INVISIBLE);
		// Shows the empty view when the final list has no coupons.
		if (coupons != null && coupons.size() > 0) {
			rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		// Every message hides the loading view and icon, whatever its type.
		initHeader();
        switch (msg.what) {
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An empty list saves nothing, so recreation triggers a new request instead of a restore.
		if (coupons != null && coupons.size() > 0) {
			outState.putSerializable("coupons", coupons);
			outState.putInt("curPage", pageIndex);
			outState.putBoolean("hasMore", hasMore);
		}
		super.onSaveInstanceState(outState);
	}
	
}
