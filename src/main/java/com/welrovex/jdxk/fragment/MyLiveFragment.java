/*
 * Shows the signed-in user's own lives in a paged list whose rows are copied from the shared
 * LiveListManager. The base class drives loading: its footer callbacks copy the manager's whole
 * list into the adapter and pick the empty-view state. Tapping a row opens its detail screen. A
 * long press leads through an options dialog and a confirm dialog to a delete request, whose reply
 * reaches dispatchMessage as message 401 or 402 on the handler. A static instance, set in onCreate
 * and cleared in onDestroy, lets other code trigger a reload while the fragment exists, and every
 * load first checks the login state.
 */
package com.welrovex.jdxk.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.adapter.LiveListAdapter;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.db.LiveDao;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.listener.RefreshListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteMyLiveData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的直播
 */
public class MyLiveFragment extends BaseLoadListFragment implements StatusListener, RefreshListener {
    /**
     * Holds the most recently created fragment; it is null before any onCreate and after
     * onDestroy.
     */
    private static MyLiveFragment instance;

    /**
     * Reloads the whole list from page zero instead of a single live, and does nothing when no
     * fragment is alive.
     */
    public static void refreshIfAlive(long liveId) {
        if (instance != null) {
            instance.onRefresh2();
        }
    }

    /**
     * Shown when the user is logged out or a finished load left the list empty.
     */
    private LinearLayout emptyContainer;//空白提示

    /**
     * Created in onCreate, so it already exists when onCreateView attaches it to the list.
     */
    private LiveListAdapter liveAdapter;

    private EmptyView emptyView;

    /**
     * Shared singleton, and its list is the source every refill of the adapter copies from.
     */
    private LiveListManager liveManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this fragment so refreshIfAlive can reach it.
        instance = this;
        liveAdapter = new LiveListAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(context, R.layout.fragment_my_live, null);
        emptyContainer = (LinearLayout) rootView.findViewById(R.id.empty_view);
        liveManager=LiveListManager.getInstance();
        initView();
        addFooter();
        
        // Adds a blank 65dp footer after the base footer; its position lies beyond the adapter
        // count, so the click range checks below ignore it.
        View localView=new View(getActivity());
        localView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(65.0F)));
        listView.addFooterView(localView);
        listView.setAdapter(liveAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Converts the list position to an adapter index; with one header, position 3
                // becomes index 2, and a tap on the header gives -1 and is ignored.
                int position = pos - listView.getHeaderViewsCount();
                if (position >= 0 && position < liveAdapter.getCount()) {
                    GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveListBean = liveAdapter
                            .getItem(position);
                    MobclickAgent.onEvent(getActivity(), "MyCourse_live");
                    Intent intent = new Intent(context, LiveDetailActivity.class);
                    // The detail screen receives the row's groupId under the key "liveId".
                    intent.putExtra("liveId", liveListBean.groupId);
                    context.startActivity(intent);
                }
            }

        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                int position = pos - listView.getHeaderViewsCount();
                // Indexes the manager's list, not the adapter; the two hold the same order because
                // every footer callback refills the adapter from that list.
                if (position >= 0 && position < liveManager.getLiveList().size()) {
                    final GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveListBean = liveManager.getLiveList().get(position);
                    showLiveOptionsDialog(liveListBean);
                    return true;
                }
                return false;
            }
        });

        // Registers this fragment with the manager; onDestroy removes the registration.
        liveManager.addListener(MyLiveFragment.this);
        emptyView = new EmptyView(getContext());
        emptyView.attachTo(rootView.findViewById(R.id.fml_fl_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                // The settings button opens the system Wi-Fi settings, and the refresh button
                // repeats the initial load.
                switch (v.getId()) {
                    case R.id.empty_bt_setting:
                        getActivity().startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        break;
                    case R.id.empty_bt_refresh:
                        initHeader();
                        break;
                    default:
                        break;
                }
            }
        });

        // Starts the first load once the views and listeners are in place.
        initHeader();
        return rootView;
    }

    /**
     * 长按Item弹框
     */
    private void showLiveOptionsDialog(final GetLiveRecommedListData.LiveRecommedListData.LiveListBean liveListBean) {
        // The dialog is shown before its content is set, and the width from the dimen resource is
        // applied to its window afterwards.
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.my_live_clearcache_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();

        // 删除直播按钮
        dailogView.findViewById(R.id.delete_live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closes the options dialog before asking for confirmation, passing on the
                // captured groupId.
                showDeleteDialog(liveListBean.groupId);
            }
        });

        // 取消按钮
        dailogView.findViewById(R.id.live_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(dailogView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(lp);
    }

    /**
     * 点击删除直播弹框
     */
    private void showDeleteDialog(final long groupId) {
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.my_live_deletelive_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();

        // 确定按钮
        dailogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeleteMyLiveData deleteMyLiveData = new DeleteMyLiveData();
                deleteMyLiveData.groupId = groupId;
                // The reply only builds a handler message, so removing the row happens later in
                // dispatchMessage.
                ApiService.getInstance().deleteMyLive(deleteMyLiveData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int code, String desc, BaseResponse<BaseResponseData> baseResponse) {
                        Message msg = handler.obtainMessage();
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            // Message 401 carries the groupId as a boxed Long. Message 402 carries
                            // the server text, or a default text when desc is null or empty.
                            msg.obj = groupId;
                            msg.what = 401;
                        } else {
                            msg.what = 402;
                            msg.obj = desc != null && desc.length() > 0 ? desc : "删除直播失败";
                        }
                        handler.sendMessage(msg);
                    }
                });
            }
        });

        // 取消按钮
        dailogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dailogView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(lp);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base class handles its own message codes first, and only 401 and 402 are handled
        // here.
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 401:
                long groupId = (Long) msg.obj;
                // Linear search by groupId that stops at the first match. If no row matches,
                // nothing is removed. Index i is also used for the adapter, since it mirrors the
                // manager's order.
                for (int i = 0; i < liveManager.getLiveList().size(); i++) {
                    if (liveManager.getLiveList().get(i).groupId == groupId) {
                        liveAdapter.removeItem(i);
                        // The row is dropped from the adapter, the local database and the
                        // manager's list, so a later refill does not bring it back.
                        new LiveDao(getActivity()).deleteByGroupId(groupId);
                        liveManager.getLiveList().remove(i);
                        break;
                    }
                }
                break;
            case 402:
                String errcode = (String) msg.obj;
                ToastHelper.showToast(getActivity(), errcode);
                break;
        }
    }

    /**
     * When logged out, the list is reset and the empty container shown without any request.
     * Otherwise the manager is asked for the list, with this fragment as the callback target.
     */
    private synchronized void initHeader() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            liveManager.requestLiveList(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        liveManager.removeListener(MyLiveFragment.this);
        instance = null;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the adapter's current items whenever the fragment resumes after
        // onCreate.
        if (instance != null) {
            liveAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        // Redraws rows when this page becomes visible, as onResume does.
        if (instance != null) {
            liveAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
        if (instance == null) {

        }

    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        // Resets the paging counters before a fresh load, and onComplete and onError increment
        // pageCount again.
        pageCount = 0;
        pageIndex = 0;
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            // Uses the manager's refresh path here, while initHeader uses requestLiveList.
            liveManager.refresh(this);
        }
    }

    @Override
    public void cancelRequests() {
        // After the base cancellation, starts a new load through initHeader, or resets when logged
        // out.
        super.cancelRequests();
        initHeader();
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        initHeader();
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        // Replaces the adapter contents with a full copy of the manager's list rather than
        // appending one page.
        liveAdapter.clearItems();
        liveAdapter.addItems(liveManager.getLiveList());
        // The empty view gets state 1 when no network is available and state 2 otherwise,
        // following the pattern in the failure and hide callbacks.
        emptyView.setState(2);
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        // With a null or empty list, only the empty view state changes. With items, the adapter is
        // refilled so rows loaded earlier stay visible.
        if (liveManager.getLiveList() == null || liveManager.getLiveList().size() <= 0) {
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                emptyView.setState(1);
            } else {
                emptyView.setState(2);
            }
        } else {
            liveAdapter.clearItems();
            liveAdapter.addItems(liveManager.getLiveList());
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        // Sets state 2 first, which the empty-list branch may then change to 1 when offline.
        liveAdapter.clearItems();
        liveAdapter.addItems(liveManager.getLiveList());
        emptyView.setState(2);
        if (liveManager.getLiveList() == null || liveManager.getLiveList().size() <= 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                emptyView.setState(1);
            } else {
                emptyView.setState(2);
            }
        } else {
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        // Reports an empty page name to the base class.
        return "";
    }

    @Override
    public void onComplete() {
        // Counts a finished page and posts MSG_END for the base handler.
        pageCount++;
        handler.sendEmptyMessage(MSG_END);
    }

    @Override
    public void showPermissionDialog(String msg) {
        // Forwards the text in obj with MSG_FAIL so the base handler deals with it.
        Message message=handler.obtainMessage();
        message.obj=msg;
        message.what=MSG_FAIL;
        handler.sendMessage(message);
    }

    @Override
    public void onError() {
        // A failed request still counts as a page, and it posts MSG_RESET.
        pageCount++;
        handler.sendEmptyMessage(MSG_RESET);
    }

    @Override
    public void onRefresh() {
        // Empties the manager's list, refills the adapter from that empty list to clear the
        // screen, then reloads from page zero.
        if (instance != null) {
            liveManager.clearLiveList();
            liveAdapter.clearItems();
            liveAdapter.addItems(liveManager.getLiveList());
            onRefresh2();
        }
    }
}
