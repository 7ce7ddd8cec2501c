/*
 * Lets the user choose albums to send to a group, pick the receiving members and a send type, and
 * then either send the choice to the server or return it to the caller. onCreate builds the views,
 * wires the clicks and calls loadGroupGifts, whose callback fills the shared albums list. The load
 * hooks then push that list into the adapter and switch between the empty icon and the refresh
 * layout. selectedAlbums, selectedMembers and sendType are shared by the adapter, the bottom bar,
 * submitSelection and the results coming back from child screens.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.GiftAlbumAdapter;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.listener.AlbumSelectCallback;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupGiftListData;
import com.welrovex.jdxk.net.data.GetMessageListData;
import com.welrovex.jdxk.net.data.PostSendCourseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAlbumActivity extends BaseListActivity implements AlbumSelectCallback{
    Handler handler = new SelectAlbumHandler(this);
    /**
     * Taken from the "groupId" extra; if the extra is missing it keeps its prior value, which is 0
     * for a new field.
     */
    long groupId;
    /**
     * Keyed by album id; an entry means the album is selected, and each GiftAlbum tracks which of
     * its courses are chosen.
     */
    HashMap<Long, GiftAlbum> selectedAlbums;
    long[] selectedMembers;
    ArrayList<GiftAlbum> albums;
    private BaseRequest<BaseResponseData> request;
    private LinearLayout bottomLayout;
    private TextView rightTitle;
    GetMessageListData messageListData;
    LinearLayout memberLayout;
    ImageView freeSendIcon;
    ImageView originPriceIcon;
    TextView sendButton;
    private TextView studentCountText;
    GiftAlbumAdapter albumAdapter;
    private TextView selectCountText;
    private LinearLayout refreshLayout;
    private ImageView emptyIcon;
    private RelativeLayout studentLayout;
    LinearLayout loadingLayout;
    /**
     * Starts at -1; refreshBottomBar only treats 0 specially, as the mode that requires members to
     * be chosen before sending.
     */
    int sendType = -1;
    HashMap<String, Gift> gifts = new HashMap<>();

    /**
     * Hands the selection back to the caller instead of sending it: the HashMap and long array are
     * put as serializable extras, and the activity finishes with RESULT_OK.
     */
    final void returnResult(){
        Intent intent = new Intent();
        intent.putExtra("courses", selectedAlbums);
        intent.putExtra("members", selectedMembers);
        intent.putExtra("sendType", sendType);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews(){
        Intent intent = getIntent();
        groupId = intent.getLongExtra("groupId", groupId);
        ((TextView)findViewById(R.id.title_text)).setText("发送课程");
        findViewById(R.id.title_left).setOnClickListener(new SelectAlbumBackClickListener(this));
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        memberLayout = (LinearLayout) findViewById(R.id.layout_select_member);
        rightTitle = (TextView) findViewById(R.id.title_right);
        studentLayout = (RelativeLayout) findViewById(R.id.layout_select_student);
        freeSendIcon = (ImageView) findViewById(R.id.image_send_free);
        originPriceIcon = (ImageView) findViewById(R.id.image_send_origin_price);
        selectCountText = (TextView) findViewById(R.id.text_select_count);
        studentCountText = (TextView) findViewById(R.id.text_select_student_count);
        sendButton = (TextView) findViewById(R.id.text_send);

        setupListView();
        setupRefreshMode();
        View view = new View(this);
        // The empty footer, as high as the index_list_padding dimension, leaves space below the
        // last row, presumably so it can scroll clear of the bottom bar.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(view);

        refreshLayout = (LinearLayout) findViewById(R.id.refresh);
        refreshLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new SelectAlbumRefreshClickListener(this));
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);


        albums = new ArrayList<>();
        selectedAlbums = new HashMap<>();
        // The adapter receives both the album list and the selection map, and this activity as the
        // AlbumSelectCallback, so toggling a row ends in onSelectionChanged.
        albumAdapter = new GiftAlbumAdapter(this, albums, selectedAlbums, this);

        // Built with a page size of 10 and order id 0, but no method here sends it.
        messageListData = new GetMessageListData();
        messageListData.pageSize = 10;
        messageListData.orderId = 0L;

        refreshListView.setOnRefreshListener(new SelectAlbumRefreshListener(this));
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new SelectAlbumItemClickListener(this));
    }

    private void bindClicks(){
        studentLayout.setOnClickListener(new SelectAlbumStudentClickListener(this));
        freeSendIcon.setOnClickListener(new SelectAlbumFreeClickListener(this));
        originPriceIcon.setOnClickListener(new SelectAlbumOriginPriceClickListener(this));
        sendButton.setOnClickListener(new SelectAlbumSendClickListener(this));
    }

    /**
     * The bottom bar is shown only while at least one album is selected. Send stays disabled when
     * sendType is 0 and no members are chosen. Example: two albums, sendType 0, selectedMembers
     * null gives count "2" and a gray, unclickable button. The same albums with sendType 1, or -1,
     * make the button black and clickable.
     */
    final void refreshBottomBar(){
        if (selectedAlbums.size() > 0){
            bottomLayout.setVisibility(View.VISIBLE);
            selectCountText.setText(selectedAlbums.size()+"");
            if (sendType==0 && (selectedMembers == null || selectedMembers.length <= 0)){
                sendButton.setTextColor(getResources().getColor(R.color.btn_gray));
                sendButton.setClickable(false);
            }else {
                sendButton.setTextColor(getResources().getColor(R.color.black));
                sendButton.setClickable(true);
            }
        }else {
            bottomLayout.setVisibility(View.GONE);
            sendButton.setTextColor(getResources().getColor(R.color.btn_gray));
            sendButton.setClickable(false);
        }
    }

    /**
     * synchronized, and it cancels any request still in flight first, so a pull-refresh and a
     * reload cannot both deliver results into the albums list.
     */
    final synchronized void loadGroupGifts(){
        if (request != null){
            request.cancelRequest();
        }
        GetGroupGiftListData giftListData = new GetGroupGiftListData();
        giftListData.groupId = groupId;
        request = RequestManager.getInstance().sendRequest(giftListData, new SelectAlbumGiftCallback(this));

    }

    /**
     * Builds the send payload {"albums":[...],"groupId":...,"uids":[...]} and posts it;
     * SelectAlbumSendCallback handles the reply. showLoadingDialog only sets the dialog's message
     * and gravity.
     */
    final void submitSelection(){
//        提交发送消息
        showLoadingDialog();
        PostSendCourseData courseData = new PostSendCourseData();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray albumArray = new JSONArray();
            for (Map.Entry<Long, GiftAlbum> entry : selectedAlbums.entrySet()){
                long id = entry.getKey();
                GiftAlbum album = entry.getValue();
                ArrayList<GiftAlbum.GiftCourse> selectGifts = album.getSelectCourses();
                JSONObject albumObject = new JSONObject();
                // Albums of type 1 or 2 are sent by id alone, whatever their courses. Other albums
                // are included only when at least one of their courses is selected.
                if (album.type == 2 || album.type == 1){
                    albumObject.put("albumId", id);
                    albumArray.put(albumObject);
                }else if (selectGifts != null && selectGifts.size() > 0){
                    albumObject.put("albumId", id);
                    // Example: an album with 5 courses and 2 selected, ids 11 and 12, gives
                    // {"albumId":id,"courseIds":[11,12]}. With all 5 selected it gives just
                    // {"albumId":id}, which stands for the whole album.
                    if (selectGifts.size() >= album.courses.length){
//                    全选，不提交课程id
                    }else {
//                    单个选择，需要提交课程id
                        try {
                            JSONArray courseArray = new JSONArray();
                            for (GiftAlbum.GiftCourse course : selectGifts){
                                courseArray .put(course.id);
                            }
                            albumObject.put("courseIds", courseArray);
                        }catch (Exception e){}
                    }
                    albumArray.put(albumObject);
                }
            }
            jsonObject.put("albums", albumArray);
            jsonObject.put("groupId", groupId);
            JSONArray jsonArray = new JSONArray();
            // Reads selectedMembers.length without a null check; any exception thrown inside this
            // try is swallowed, and the request is still sent with whatever was built so far.
            for (int i = 0; i < selectedMembers.length; i++){
                jsonArray.put(selectedMembers[i]);
            }
            jsonObject.put("uids", jsonArray);
        }catch (Exception e){

        }
        courseData.jsonObject = jsonObject;
        RequestManager.getInstance().sendRequest(courseData, new SelectAlbumSendCallback(this));

    }
    @Override
    public void handleMessage(Message msg) {
        // Both indicators are hidden before the base class handles the message. Code 102 carries
        // the tip text as a String in msg.obj.
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);
        super.handleMessage(msg);
        switch (msg.what) {

            case 102:
                showTip((String) msg.obj, false);
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        loadGroupGifts();
    }

    @Override
    public void onLoadMoreComplete() {
        super.onLoadMoreComplete();
        emptyIcon.setVisibility(View.INVISIBLE);
        albumAdapter.setData(albums);
        albumAdapter.notifyDataSetChanged();
        refreshListView.onRefreshComplete();
        refreshLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadError() {
        // On failure, the refresh prompt appears only if there is nothing to show; an already
        // loaded list stays visible.
        super.onLoadError();
        albumAdapter.setData(albums);
        albumAdapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        if (albums == null || albums.size() <= 0){
            refreshLayout.setVisibility(View.VISIBLE);
        }else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionChanged() {
        refreshBottomBar();
    }

    @Override
    public void onLoadSuccess() {
        super.onLoadSuccess();
        // The adapter gets the current albums list again and redraws. On success the refresh
        // prompt is removed, and an empty result shows the empty icon instead.
        albumAdapter.setData(albums);
        albumAdapter.notifyDataSetChanged();
        refreshListView.onRefreshComplete();
        refreshLayout.setVisibility(View.GONE);
        if (albums == null || albums.size() <= 0){
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReload() {
        super.onReload();
        loadGroupGifts();
    }

    public void showLoadingDialog() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 returns a course selection. The keys read here match those SelectCourseActivity
        // sets, and its returnResult adds "finished"=true. With "finished" set, that result is
        // passed straight up to this activity's caller.
        if (requestCode == 100 && resultCode == RESULT_OK){
//            选择课单
            if (data != null){
//                是否完成选择
                boolean finished = data.getBooleanExtra("finished", false);
                if (finished){
//                    完成返回
                    setResult(RESULT_OK, data);
                    finish();
                }else {
                    // putAll only adds or replaces entries, so an album id missing from the
                    // returned map keeps its current entry here.
                    HashMap<Long, GiftAlbum> selected = (HashMap<Long, GiftAlbum>) data.getSerializableExtra("courses");
                    long[] members = data.getLongArrayExtra("members");
                    selectedAlbums.putAll(selected);
                    albumAdapter.notifyDataSetChanged();
                    if (members != null){
                        selectedMembers = members;
                        // Non-empty members enable the send button here. An empty array only shows
                        // the not-chosen label and leaves the button as it was; onResume later
                        // runs refreshBottomBar.
                        if (selectedMembers.length > 0){
                            selectCountText.setVisibility(View.VISIBLE);
                            selectCountText.setText(selectedAlbums.size() + "");
                            studentCountText.setText("已选:" + selectedMembers.length + "人");
                            sendButton.setTextColor(getResources().getColor(R.color.black));
                            sendButton.setClickable(true);
                        }else {
                            selectCountText.setVisibility(View.VISIBLE);
                            studentCountText.setText("未选择");
                        }
                    }
                }

            }
        }else if (requestCode == 101 && resultCode == RESULT_OK){

            if (data != null){
//                选择成员

                long[] selects = data.getLongArrayExtra("select");
                if (selects != null){
                    selectedMembers = selects;
                    if (selectedMembers.length > 0){
                        selectCountText.setVisibility(View.VISIBLE);
                        selectCountText.setText(selectedAlbums.size() + "");
                        studentCountText.setText("已选:" + selectedMembers.length + "人");
                        sendButton.setTextColor(getResources().getColor(R.color.black));
                        sendButton.setClickable(true);
                    }else {
                        selectCountText.setVisibility(View.VISIBLE);
                        studentCountText.setText("未选择");
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "课单选择页";
        pageType = 1;
        setContentView(R.layout.activity_select_album);
        initViews();
        bindClicks();
        loadGroupGifts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBottomBar();
    }
}
