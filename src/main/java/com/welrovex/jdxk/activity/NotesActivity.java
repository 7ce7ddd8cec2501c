/*
 * Shows a grid of note pages for all courses, one album or one course, fed by a NotePageLoader
 * taken from NotePageLoaderCache and keyed by the "id" and "type" extras. The loader reports back
 * through the StatusListener and TimeListener callbacks, which post footer messages to the
 * base-class handler. The footer methods then copy the loader's pages into the adapter and switch
 * between the grid and an empty view. A delete request goes through ApiService, and its outcome is
 * applied on the handler thread; onSeek opens NoteDetailActivity, and its result scrolls the grid
 * back to the page last viewed.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshGridActivity;
import com.welrovex.jdxk.adapter.NoteGridAdapter;
import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.listener.TimeListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.NotePageLoader;
import com.welrovex.jdxk.manager.NotePageLoaderCache;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 笔记列表页
 * 
 */
public class NotesActivity extends RefreshGridActivity implements StatusListener,TimeListener {
	/**
	 * Tags the NoteDetailActivity launch in onSeek, so onActivityResult handles only that screen's
	 * result.
	 */
	private static final int REQUEST_CODE=1;
	/**
	 * Message codes posted by the delete response and handled in dispatchMessage.
	 */
	private static final int DELETE_SUCCESS=1001;
	private static final int DELETE_FAIL=1002;
	private TextView editButton;
	private NoteGridAdapter adapter;
	private View emptyView;
	private ImageView emptyIcon;
	private LinearLayout refreshLayout2;
	private NotePageLoader noteModel;
	private long courseId;
	/**
	 * True while the title button reads "完成" and the cards are deletable; it is forced back to
	 * false whenever the list becomes empty.
	 */
	private boolean editMode;
	/**
	 * 0 is all notes, 1 an album, 2 a course; together with courseId it selects the cached loader.
	 */
	private int noteType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		pendingTag="笔记列表页";
		pendingState=1;

		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		editButton=(TextView) findViewById(R.id.title_right);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editMode) {
					// 完成
					editButton.setText("编辑");
					editMode=false;
					adapter.setDeletable(false);
				} else {
					// 编辑
					editButton.setText("完成");
					editMode=true;
					adapter.setDeletable(true);
				}
			}
		});
		initRefreshView();

		// The footer spinner shows from the start, because the first page request is sent at the
		// end of onCreate unless the cached loader already holds pages.
		footerProgress.setVisibility(View.VISIBLE);

		// Inflated with no parent; it is attached to the grid only when hideFooter finds no pages.
		emptyView=LayoutInflater.from(this).inflate(R.layout.empty_view, null);

		emptyIcon=(ImageView) emptyView.findViewById(R.id.icon);
		refreshLayout2=(LinearLayout) emptyView.findViewById(R.id.refresh);
		// Both stay hidden until hideFooter or a finished deletion decides which of them to show.
		refreshLayout2.setVisibility(View.GONE);
		emptyIcon.setVisibility(View.GONE);
		refreshLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				// The retry goes through the same loader, and its outcome arrives through
				// onComplete or onError.
				noteModel.requestPage();
			}
		});
		// 添加1像素高的头部视图
		ImageView point=new ImageView(this);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		point.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
		point.setLayoutParams(params);
		gridView.addHeaderView(point);
		// Defaults to -1 when the extra is missing.
		courseId=getIntent().getLongExtra("id", -1);
		noteType=getIntent().getIntExtra("type", 0);
		if (noteType == 0) {// 全部笔记
			((TextView) findViewById(R.id.title_text)).setText("全部笔记");
			HashMap<String, String> label=new HashMap<String, String>();
			label.put("page", "all");
			MobclickAgent.onEvent(this, "MyCourse_note", label);
		} else if (noteType == 1) {// 专辑
			((TextView) findViewById(R.id.title_text)).setText("课程笔记");
			HashMap<String, String> label=new HashMap<String, String>();
			label.put("page", "album");
			MobclickAgent.onEvent(this, "MyCourse_note", label);
		} else if (noteType == 2) {// 课程
			((TextView) findViewById(R.id.title_text)).setText("课程笔记");
			HashMap<String, String> label=new HashMap<String, String>();
			label.put("page", "course");
			MobclickAgent.onEvent(this, "MyCourse_note", label);
		}
		// The loader comes from a shared cache, so pages loaded earlier are reused; the listener
		// is switched to this instance so its callbacks reach this screen.
		noteModel=NotePageLoaderCache.getInstance().getLoader(courseId, noteType);
		noteModel.setListener(this);
		adapter=new NoteGridAdapter(this, this, true);
		gridView.setAdapter(adapter);
		// With cached pages there is no request, and only the footer state is restored: it is
		// hidden if the loader reached the end, shown otherwise.
		if (noteModel.getPages().size() > 0) {
			if (noteModel.isReachedEnd()) {
				handler.sendEmptyMessage(MSG_HIDE_FOOTER);
			} else {
				handler.sendEmptyMessage(MSG_SHOW_FOOTER);
			}
		} else {
			noteModel.requestPage();
		}
	}

	@Override
	protected void cancelRequests() {
		super.cancelRequests();
		// Resets the base-class counters before the loader refresh, so counting starts again from
		// zero.
		loadedCount =0;
		totalCount =0;
		noteModel.refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-syncs the adapter to pick up changes made to the loader's pages while another screen
		// was in front.
		adapter.setNotes(noteModel.getPages());
		adapter.notifyDataSetChanged();
	}

	/**
	 * 删除笔记页
	 * 
	 * @param page
	 */
	private void deleteNote(final NotePage page) {
		showLoading();
		DeleteNotebookData data=new DeleteNotebookData();
		data.coursePageId =page.coursePageId;
		BaseRequest request=ApiService.getInstance().deleteNotebook(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {

			@Override
			public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {
				// On success the page is removed from every cached loader, then this loader drops
				// its deleted pages, and only then is the message posted, so the handler reads the
				// updated list.
				if (status == BaseResponse.RESPONSE_CODE_OK) {// 删除成功
					// 将对应course里面的该条笔记删除
					NotePageLoaderCache.getInstance().deletePageInAll(page.coursePageId,page.courseId);
					Message message=handler.obtainMessage();
					message.what=DELETE_SUCCESS;
					message.obj=page;
					noteModel.removeDeletedPages();
					handler.sendMessage(message);
				} else {
					// A null or empty server message is replaced by the default failure text
					// before it is toasted.
					if (msg == null || msg.length() <= 0) {
						msg="删除笔记失败";
					}
					Message message=handler.obtainMessage();
					message.obj=msg;
					message.what=DELETE_FAIL;
					handler.sendMessage(message);
				}
			}
		});
		// Registered with the base class so that cancelRequests can cancel it.
		addRequest(request);
	}

	@Override
	public void cancelTasks() {
		super.cancelTasks();
		noteModel.requestPage();
	}

	@Override
	public void retryLoadMore() {
		super.retryLoadMore();
		noteModel.requestPage();
	}

	@Override
	public void showFooterLoading() {
		super.showFooterLoading();
		// Each footer method dismisses the dialog opened by showLoading and reloads the adapter
		// from the loader.
		if (loadingDialog != null&&loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		adapter.setNotes(noteModel.getPages());
		adapter.notifyDataSetChanged();
		// The edit button is revealed once pages exist, but it is not hidden here.
		if(noteModel.getPages()!=null&&noteModel.getPages().size()>0){
			editButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showFooterError() {
		super.showFooterError();
		if (loadingDialog != null&&loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		adapter.setNotes(noteModel.getPages());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void hideFooter() {
		super.hideFooter();
		if (loadingDialog != null&&loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		adapter.setNotes(noteModel.getPages());
		adapter.notifyDataSetChanged();
		// When loading stops with pages, the grid stays and the empty view is detached; with none,
		// the empty icon shows, edit mode is left and the empty view is attached.
		if(noteModel.getPages()!=null&&noteModel.getPages().size()>0){
			emptyIcon.setVisibility(View.INVISIBLE);
			refreshLayout2.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);
			gridView.setEmptyView(null);
		}else{
			emptyIcon.setVisibility(View.VISIBLE);
			refreshLayout2.setVisibility(View.INVISIBLE);
			editButton.setVisibility(View.INVISIBLE);
			adapter.setDeletable(false);
			editMode=false;
			gridView.setEmptyView(emptyView);
		}
	}

	@Override
	public void dispatchMessage(Message msg) {
		// The base class handles its own messages first; this switch adds the delete results and
		// error toasts.
		super.dispatchMessage(msg);
		switch (msg.what) {
			case DELETE_SUCCESS:// 删除成功刷新列表
				loadingDialog.dismiss();
				NotePage page=(NotePage) msg.obj;
				if(page!=null){
					//在课程列表中删除相应的笔记对象
					CourseDownloader.getInstance().removeInNotePage(page.courseId, page.coursePageId);
				}
				adapter.setNotes(noteModel.getPages());
				adapter.notifyDataSetChanged();
				// If the last page was deleted, edit mode ends and the button hides; the grid's
				// empty view is not set here.
				if (noteModel.getPages() != null && noteModel.getPages().size() > 0) {
					emptyIcon.setVisibility(View.INVISIBLE);
					refreshLayout2.setVisibility(View.VISIBLE);
				} else {
					emptyIcon.setVisibility(View.VISIBLE);
					refreshLayout2.setVisibility(View.INVISIBLE);
					editButton.setVisibility(View.INVISIBLE);
					editMode=false;
					adapter.setDeletable(false);
				}
				break;
			case DELETE_FAIL:
				loadingDialog.dismiss();
				ToastHelper.showToast(this, (String) msg.obj);
				break;
			case MSG_SHOW_ERROR:
				showToast((String) msg.obj, false);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen returns "position"; when it is absent, the first visible grid position
		// is used.
		if (requestCode == REQUEST_CODE && resultCode == 0 && data != null) {
			int position=data.getIntExtra("position", gridView.getFirstVisiblePosition());
			// Clamps to the last index, for example 7 with 5 pages becomes 4; the size check below
			// guards the empty case, where the index would be -1.
			if (position > noteModel.getPages().size() - 1) {
				position=noteModel.getPages().size() - 1;
			}
			if (noteModel.getPages().size() > 0) {
				// The page at that index is captured before the adapter reloads, then looked up
				// again by coursePageId from that index forward; if it is not found, the scroll
				// falls back to the original index.
				NotePage notePage=noteModel.getPages().get(position);
				adapter.setNotes(noteModel.getPages());
				adapter.notifyDataSetChanged();
				int originPosition=position;
				for (; position < adapter.getCount(); position++) {
					if (position >= 0 && adapter.getCount() > position) {
						NotePage n=(NotePage) adapter.getItem(position);
						if (n != null && n.coursePageId == notePage.coursePageId) {
							break;
						}
					}
				}
				// 未找到时回到原位置
				if (position >= adapter.getCount()) {
					position=originPosition;
				}
				gridView.smoothScrollToPosition(position + 2);
			}
		}
	}

	/**
	 * Used before a delete or a manual retry; it is dismissed by the footer methods or the delete
	 * messages.
	 */
	public void showLoading() {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show(Gravity.CENTER);
	}

	@Override
	public void onPlay(long id) {
		if (noteModel != null) {
			for (int i=0; i < noteModel.getPages().size(); i++) {
				if (noteModel.getPages().get(i) != null && noteModel.getPages().get(i).id == id) {
					deleteNote(noteModel.getPages().get(i));
					break;
				}
			}
		}
	}

	@Override
	public void onSeek(long id) {
		if (noteModel.getPages() != null) {
			for (int i=0; i < noteModel.getPages().size(); i++) {
				if (noteModel.getPages().get(i) != null && noteModel.getPages().get(i).id == id) {
					Intent intent=new Intent(this, NoteDetailActivity.class);
					intent.putExtra("notePages", noteModel.getPages());
					intent.putExtra("position", i);
					intent.putExtra("id", courseId);
					intent.putExtra("type", noteType);
					startActivityForResult(intent, REQUEST_CODE);
					break;
				}
			}
		}
	}

	@Override
	public void onComplete() {
		// Both loader callbacks count a finished request; success shows the footer, and an error
		// hides it.
		totalCount ++;
		handler.sendEmptyMessage(MSG_SHOW_FOOTER);
	}

	@Override
	public void showPermissionDialog(String msg) {
		// Routed through the handler so that the text is shown as a toast in dispatchMessage.
		Message message=handler.obtainMessage();
		message.obj=msg;
		message.what=MSG_SHOW_ERROR;
		handler.sendMessage(message);
	}

	@Override
	public void onError() {
		totalCount ++;
		handler.sendEmptyMessage(MSG_HIDE_FOOTER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loader's work; the loader itself stays in the cache.
		if (noteModel != null) noteModel.cancel();
	}
}
