/*
 * Shows one topic as a header (image, title, teacher grid and a description built from typed JSON
 * blocks) above a paged list of albums. onCreate reads the topic id from the intent, builds the
 * views, then starts two separate requests: a paged album request and a one-time topic-info
 * request. Both callbacks post message codes to the base page's handler, and dispatchMessage hides
 * the loading views and fills the header once the topic has arrived. The footer hooks inherited
 * from RefreshListPage each rebind the adapter to the shared albums list and switch the retry
 * layout and the empty icon.
 */
package com.welrovex.jdxk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.adapter.AlbumAdapter;
import com.welrovex.jdxk.adapter.TeacherGridAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.bean.Topic;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetTopicAlbumsData;
import com.welrovex.jdxk.net.data.GetTopicInfoData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.CustomGridView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.video.JdxkVideoView;
import com.bluejamesbond.text.b.c_2;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends RefreshListPage {

    /**
     * Read from the "topicId" intent extra, -1 when absent; sent with both requests and passed to
     * the share dialog.
     */
    private long topicId;
    /**
     * Shared with albumListAdapter; cleared only when a response arrives while no page has yet
     * been counted, otherwise each accepted page is appended.
     */
    private ArrayList<Album> albums;
    private AlbumAdapter albumListAdapter;
    /**
     * Reused for every album request; pageNo is moved to totalCount + 1 after each successful load
     * that leaves albums non-empty.
     */
    private GetTopicAlbumsData albumsParams;

    /**
     * Retry layout; made visible only by showFooterFail when no albums are loaded, hidden by
     * cancelTasks and hideFooter.
     */
    private LinearLayout refreshLayout3;
    private LinearLayout loadingView;

    private ImageView iconView;
    private ImageView headerImage;
    /**
     * Stored screen width, 800 when missing; the header image height is two fifths of it, so 800
     * gives 320 pixels.
     */
    private int screenWidth;
    private TextView descView;
    private TextView titleView;
    private LinearLayout descriptionLayout;

    private TeacherGridAdapter teacherAdapter;
    private CustomGridView teacherGrid;
    /**
     * Cancelled and replaced on every loadAlbums call, so at most one album request is live from
     * this page.
     */
    private BaseRequest<BaseResponseData> albumsRequest;
    /**
     * Built once by loadTopicInfo; later calls retry this same request instead of building a new
     * one.
     */
    private BaseRequest topicInfoRequest;
    /**
     * Null until topic info succeeds; the share button and header binding check it before use.
     */
    private Topic topic;
    /**
     * From the "jump" intent extra; when true, leaving the page starts MainActivity in a fresh
     * task instead of returning a result.
     */
    private boolean fromJump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "发现_课程页";
        pendingState = 1;
        setContentView(R.layout.activity_topic);
        // Must run before loadAlbums, because it creates albumsParams and the albums list that the
        // album callback reads and fills.
        setupPage();
        loadAlbums();

        loadTopicInfo();
    }

    private void setupPage() {

        Intent intent = getIntent();

        // Both extras have defaults, so a missing extra gives topicId -1 and fromJump false rather
        // than an error.
        topicId = intent.getLongExtra("topicId", -1);
        fromJump = intent.getBooleanExtra("jump", false);

        albumsParams = new GetTopicAlbumsData();
        albumsParams.topicId = topicId;
        albumsParams.pageNo = 1;
        // The stored interests are a JSON array joined with "-", so ["a","b"] becomes "a-b"; an
        // empty array, a parse failure or the empty default leaves interest unset.
        String interest = SharedPrefs.getInstance().getString("last_login", "interesting", "");
        try {
            JSONArray interests = new JSONArray(interest);
            if (interests != null && interests.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < interests.length(); i++) {
                    if (i > 0) {
                        sb.append("-");
                    }
                    sb.append(interests.getString(i));
                }
                albumsParams.interest = sb.toString();
            }
        } catch (Exception e) {
            //ignored
        }

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        initViews();
        addFooter();
        refreshLayout3 = (LinearLayout) findViewById(R.id.refresh);
        // Hidden at start; only a footer failure with an empty list shows it.
        refreshLayout3.setVisibility(View.INVISIBLE);
        // Retry tap: reloads topic info, shows the loading view and requests albums again with the
        // current albumsParams.
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTopicInfo();
                loadingView.setVisibility(View.VISIBLE);
                if (albumsRequest == null) {
                    albumsRequest.doGetMore(albumsParams);
                } else {
                    loadAlbums();
                }
            }
        });
        iconView = (ImageView) findViewById(R.id.icon);
        loadingView = (LinearLayout) findViewById(R.id.loading);

        // Inflated with no parent and added to the list below as a header row, so the image,
        // description and teacher grid scroll with the albums.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_topic_album_list, null);
        headerImage = (ImageView) headerView.findViewById(R.id.image);
        screenWidth = SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800);
        // Header height is screenWidth * 2 / 5 in integer math, so a width of 1080 gives 432.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth * 2 / 5);
        headerImage.setLayoutParams(layoutParams);
        // Placeholder shown until onPopupDismissed loads topic.pic into this view.
        headerImage.setImageResource(R.drawable.ic_launcher);
        descView = (TextView) headerView.findViewById(R.id.desc);
        titleView = (TextView) findViewById(R.id.title_text);
        teacherGrid = (CustomGridView) headerView.findViewById(R.id.gridview);
        descriptionLayout = (LinearLayout) headerView.findViewById(R.id.htal_ll_des_layout);

        teacherAdapter = new TeacherGridAdapter(this);
        teacherGrid.setAdapter(teacherAdapter);

        // Header and footer are added before setAdapter below, the order ListView needs on older
        // platform versions.
        listView.addHeaderView(headerView);

        // Empty footer row that only adds bottom padding equal to the index_list_padding
        // dimension.
        View footerView = new View(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(footerView);

        albums = new ArrayList<Album>();
        albumListAdapter = new AlbumAdapter(this, albums, new HashMap<>());
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topic != null) {
                    ShareDialog dialog = new ShareDialog(TopicActivity.this, 3, topic.pic, topic.title, topicId);
                    dialog.show();
                }
            }
        });
        listView.setAdapter(albumListAdapter);

        // The row id is used as the index into albums; the bounds check drops any click whose id
        // is outside the list, such as header or footer rows, which ListView reports with id -1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id < 0 || id >= albums.size()) {
                    return;
                }
                Intent intent = new Intent(TopicActivity.this, AlbumActivity.class);
                intent.putExtra("albumtype", 0);
                intent.putExtra("albumId", albums.get((int) id).id);
                intent.putExtra("album", (Serializable) albums.get((int) id));
                startActivity(intent);
                // Each album open is reported to the analytics service as "Home_album" with tab
                // "project".
                HashMap<String, String> stringHashMap = new HashMap<String, String>();
                stringHashMap.put("tab", "project");
                MobclickAgent.onEvent(TopicActivity.this, "Home_album", stringHashMap);
            }
        });
        // The grid position indexes topic.teachers directly; the length check drops a click when
        // the array is shorter than the grid.
        teacherGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Teacher[] teachers = topic.teachers;
                if (teachers != null && teachers.length > position) {
                    Teacher teacher = teachers[position];
                    Intent intent = new Intent(TopicActivity.this, TeacherActivity.class);
                    intent.putExtra("teacherId", teacher.id);
                    intent.putExtra("teacher", teacher);
                    startActivity(intent);

                    HashMap<String, String> stringHashMap = new HashMap<String, String>();
                    stringHashMap.put("tab", "project");
                    MobclickAgent.onEvent(TopicActivity.this, "Home_teacher", stringHashMap);
                }
            }
        });
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Resetting totalCount to 0 makes the album callback accept page 1 next and clear the old
        // albums before appending.
        loadedCount = totalCount = 0;
        albumsParams.pageNo = 1;
        if (albumsRequest == null) {
            albumsRequest.doGetMore(albumsParams);
        } else {
            loadAlbums();
        }
        // Topic info is reloaded with every pull-to-refresh, through retry once the request
        // exists.
        loadTopicInfo();
    }

    /**
     * Runs on message 201, after topic info succeeded; fills the title, header image and teacher
     * grid, then the description. Structured descriptionJSON wins, and plain description text is
     * shown only when that array is null or empty.
     */
    private void onPopupDismissed() {
        if (topic != null) {
            headerImage.setVisibility(View.VISIBLE);
            titleView.setText(topic.title);
            try {
                // Image loading errors are swallowed so the rest of the header still binds.
                ImageFetcher3.getInstance().fetchImage(headerImage, topic.pic, screenWidth, 0, false);
            } catch (Exception e) {
                //ignored
            }
            if (topic.teachers != null && topic.teachers.length > 0) {
                teacherGrid.setVisibility(View.VISIBLE);
                teacherAdapter.setTeachers(topic.teachers);
                teacherAdapter.notifyDataSetChanged();
            }
            if (topic.descriptionJSON != null && topic.descriptionJSON.length > 0) {
                bindDescription();
            } else if (topic.description != null && topic.description.length() > 0) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(topic.description);
            }
        }
    }

    /**
     * Rebuilds descriptionLayout from topic.descriptionJSON: a top spacer, one view per entry
     * chosen by its type, then a bottom spacer. Each entry's content is parsed as a JSON object
     * and its type taken from the entry, or from the object's "type" key when the entry has none.
     * A JSONException skips only that entry, and an unknown type adds nothing.
     */
    private void bindDescription() {
        if (topic.descriptionJSON != null && topic.descriptionJSON.length > 0) {
            descriptionLayout.setVisibility(View.VISIBLE);
            // Clears views from an earlier bind so a repeated topic response doesn't duplicate the
            // description.
            if (descriptionLayout.getChildCount() > 0) {
                descriptionLayout.removeAllViews();
            }
            View topView = new View(this);
            ViewGroup.LayoutParams topLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
            descriptionLayout.addView(topView, topLayoutParams);
            try {
                for (int i = 0; i < topic.descriptionJSON.length; i++) {
                    try {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Counts the views already in the layout, including the top spacer, to
                        // decide whether this block gets a top margin.
                        int childCount = descriptionLayout.getChildCount();
                        if (childCount > 0) {
                            // not first
                            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.layout_topmargin);
                        } else {
                            layoutParams.topMargin = 0;
                        }
                        JSONObject jsonObject = null;
                        String type = topic.descriptionJSON[i].type;
                        jsonObject = new JSONObject(topic.descriptionJSON[i].content);
                        if (type == null) {
                            type = jsonObject.getString("type");
                        }
                        if (type.equals("title")) {
                            TitleView titleView = ComponentFactory.createTitleView(this, jsonObject);
                            if (titleView != null) {
                                titleView.setLayoutParams(layoutParams);
                                descriptionLayout.addView(titleView, layoutParams);
                            }
                        } else if (type.equals("star")) {
                            RatingBar ratingBar = ComponentFactory.createRatingBar(this, jsonObject);
                            if (ratingBar != null) {
                                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                descriptionLayout.addView(ratingBar, layoutParams);
                            }
                        } else if (type.equals("image")) {
                            PhotoItemView photoItemView = ComponentFactory.createImageView(this, jsonObject, android.R.attr.mode, -100, -1, null);
                            if (photoItemView != null) {
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                photoItemView.setLayoutParams(layoutParams);
                                descriptionLayout.addView(photoItemView);
                            }
                        } else if (type.equals("video")) {
                            // Video blocks are 85 percent of the screen width (1080 gives 918) and
                            // 159dp high, loaded from the "url" and "previewUrl" keys.
                            JdxkVideoView jdxkVideoView = new JdxkVideoView(this);
                            if (jdxkVideoView != null) {
                                int[] sreenSize = CommonUtils.getScreenSizeFromApp();
                                layoutParams.width = (int) (sreenSize[0] * 0.85);
                                layoutParams.height = CommonUtils.dpToPx(159);
                                jdxkVideoView.setLayoutParams(layoutParams);
                                descriptionLayout.addView(jdxkVideoView);
                                jdxkVideoView.onSetUp(jsonObject.getString("url"), JdxkVideoView.SCREEN_NORMAL, jsonObject.getString("previewUrl"));
                            }
                        } else if (type.equals("voice")) {
                            MediaCompoentView mediaCompoentView = ComponentFactory.createMediaView(this, jsonObject, -1);
                            if (mediaCompoentView != null) {
                                mediaCompoentView.setLayoutParams(layoutParams);
                                descriptionLayout.addView(mediaCompoentView);
                                // Stores this voice view on the layout under voice_tag; with
                                // several voice blocks the last one replaces the earlier ones.
                                descriptionLayout.setTag(R.id.voice_tag, mediaCompoentView);
                            }
                        } else if (type.equals("text")) {
                            try {
                                // A text block holds a "data" array of runs, each becoming its own
                                // rich text view with side margins of the chat_loading_width
                                // dimension.
                                JSONArray textArray = jsonObject.getJSONArray("data");
                                for (int textStartPosition = 0; textStartPosition < textArray.length(); textStartPosition++) {
                                    RichTextView richTextView = ComponentFactory.createLeftRichText(this, textArray.getJSONObject(textStartPosition));
                                    if (richTextView != null) {
                                        FrameLayout.LayoutParams tlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        // Before the first run of a block that follows other
                                        // views, a spacer of layout_topmargin height is added in
                                        // place of a top margin.
                                        if (textStartPosition == 0 && childCount > 0) {
                                            View spaceView = new View(this);
                                            FrameLayout.LayoutParams layoutParamsS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.layout_topmargin));
                                            spaceView.setLayoutParams(layoutParamsS);
                                            descriptionLayout.addView(spaceView, layoutParamsS);
                                        }
                                        tlayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                        tlayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                        richTextView.setLayoutParams(tlayoutParams);
                                        descriptionLayout.addView(richTextView, tlayoutParams);
                                        if (textStartPosition != textArray.length() - 1) {
                                            // The gap after a run is 0.8 times the average of this
                                            // run's multiplier and the next run's measured font
                                            // size; 20 and 30 give 25, so 20 pixels. If the next
                                            // size is zero or less, this run's multiplier alone is
                                            // used.
                                            float nextFontSize = ComponentFactory.measureFontSize(textArray.getJSONObject(textStartPosition + 1));
                                            float curFontSize;
                                            if (nextFontSize > 0) {
                                                curFontSize = (richTextView.getMultiplier() + nextFontSize) / 2;
                                            } else {
                                                curFontSize = richTextView.getMultiplier();
                                            }
                                            View spaceView = new View(this);
                                            FrameLayout.LayoutParams layoutParamsS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.8f * curFontSize));
                                            spaceView.setLayoutParams(layoutParamsS);
                                            descriptionLayout.addView(spaceView, layoutParamsS);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // If "data" is missing or any run fails, an empty centered rich
                                // text view is added so the block still takes its place.
                                ArrayList<Text> texts = new ArrayList<Text>();
                                RichTextView richTextView = new RichTextView(this, texts, c_2.CENTER);
                                FrameLayout.LayoutParams tlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                if (childCount > 0) {
                                    tlayoutParams.topMargin = (int) getResources().getDimension(R.dimen.layout_topmargin);
                                } else {
                                    tlayoutParams.topMargin = 0;
                                }

                                tlayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                tlayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                descriptionLayout.addView(richTextView, tlayoutParams);
                            }
                        } else if (type.equals("rectangle")) {
                            try {
                                String textAlign = "";
                                try {
                                    // "text_align" is optional; when it is missing or empty the
                                    // text is centered.
                                    textAlign = jsonObject.getString("text_align");
                                } catch (JSONException je) {
                                }
                                TextView tv = null;
                                if (textAlign != null && textAlign.length() > 0) {
                                    tv = ComponentFactory.createTextView(this, jsonObject.getString("text"), textAlign);
                                } else {
                                    tv = ComponentFactory.createTextView(this, jsonObject.getString("text"), "center");
                                }
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                tv.setLayoutParams(layoutParams);
                                descriptionLayout.addView(tv);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (type.equals("circle")) {
                            View circleView = ComponentFactory.createCircleTextView(this, jsonObject.getString("text"));
                            circleView.setLayoutParams(layoutParams);
                            descriptionLayout.addView(circleView);
                        } else if (type.equals("dialog")) {
                            ChatView chatView = ComponentFactory.createMessageView(this, jsonObject, -1, -1);
                            if (chatView != null) {
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                chatView.setLayoutParams(layoutParams);
                                descriptionLayout.addView(chatView);
                            }
                        } else if (type.equals("group")) {
                            GroupItemView groupItemView = ComponentFactory.createGroupView(this, jsonObject);
                            if (groupItemView != null) {
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                groupItemView.setLayoutParams(layoutParams);
                                descriptionLayout.addView(groupItemView);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            View bottomView = new View(this);
            ViewGroup.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.scrollview_vertical_margin));
            descriptionLayout.addView(bottomView, bottomLayoutParams);
        } else {
            descriptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses shared audio playback and every video view, including ones created by description
     * blocks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaManager.getInstance().pause();
        JdxkVideoView.pauseAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped and the video views released for good when the page is destroyed.
        MediaManager.getInstance().stopPlayback();
        JdxkVideoView.releaseAll();
    }

    /**
     * Cancels any album request in flight and issues one for albumsParams. The callback accepts a
     * response only when its pageNo equals totalCount + 1, so late or repeated pages are dropped;
     * with two pages counted, only page 3 is accepted. Success posts 105 for an empty page or
     * missing data and 101 otherwise; failure posts 102 with the server message.
     */
    private synchronized void loadAlbums() {
        if (albumsRequest != null) {
            albumsRequest.cancelRequest();
        }
        albumsRequest = ApiService.getInstance().getTopicAlbums(albumsParams, new BaseRequest.BaseResponseListener<GetTopicAlbumsData.TopicAlbumsData>() {
            @Override
            public void onResponse(BaseRequestData pageRequest, int errorCode, String errorMessage, BaseResponse<GetTopicAlbumsData.TopicAlbumsData> response) {
                if (((GetTopicAlbumsData) pageRequest).pageNo == totalCount + 1) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        // totalCount is 0 only before the first counted page, so this clears the
                        // list on a first load or after a refresh.
                        if (totalCount == 0) {
                            albums.clear();
                        }
                        if (response.data != null && response.data.albums != null) {
                            ArrayList<Album> result = new ArrayList<Album>(Arrays.asList(response.data.albums));
                            albums.addAll(result);
                            // A first page that comes back empty leaves totalCount at 0, so a
                            // retry of page 1 is still accepted.
                            if (albums.size() > 0) {
                                // only record success load albums count if load albums success
                                totalCount++;
                                albumsParams.pageNo = totalCount + 1;
                            }
                            Message msg = handler.obtainMessage();
                            if (result.size() <= 0) {
                                msg.what = 105;
                            } else {
                                msg.what = 101;
                            }
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(105);
                        }
                    } else {
                        // A failed first page empties the list, so the footer hooks then show the
                        // retry layout instead of stale albums.
                        if (totalCount == 0) {
                            albums.clear();
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = 102;
                        msg.obj = errorMessage;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
        addRequest(albumsRequest);
    }

    /**
     * The first call builds and queues the topic-info request with the same "-"-joined interests
     * as the album request; later calls retry it. Success stores the project as topic and posts
     * 201; failure posts 202 with the server message or a fixed fallback text when that message is
     * null or empty.
     */
    private void loadTopicInfo() {
        if (topicInfoRequest == null) {
            GetTopicInfoData getTopicInfoData = new GetTopicInfoData();
            getTopicInfoData.topicId = topicId;
            String interest = SharedPrefs.getInstance().getString("last_login", "interesting", "");
            try {
                JSONArray interests = new JSONArray(interest);
                if (interests != null && interests.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < interests.length(); i++) {
                        if (i > 0) {
                            sb.append("-");
                        }
                        sb.append(interests.getString(i));
                    }
                    getTopicInfoData.interest = sb.toString();
                }
            } catch (Exception e) {
                //ignored
            }
            topicInfoRequest = ApiService.getInstance().getTopicInfo(getTopicInfoData, new BaseRequest.BaseResponseListener<GetTopicInfoData.TopicInfoData>() {
                @Override
                public void onResponse(BaseRequestData pageRequest, int errorCode, String errorMessage, BaseResponse<GetTopicInfoData.TopicInfoData> baseResponse) {
                    if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                        // topic is replaced on every successful response; the header reads it only
                        // when message 201 is handled.
                        topic = baseResponse.data.project;
                        handler.sendEmptyMessage(201);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 202;
                        msg.obj = errorMessage == null || errorMessage.length() <= 0 ? "加载专题信息失败" : errorMessage;
                        handler.sendMessage(msg);
                    }
                }
            });
            addRequest(topicInfoRequest);
        } else {
            topicInfoRequest.retry();
        }
    }

    /**
     * Opened by a jump: MainActivity is started with NEW_TASK and CLEAR_TASK so the task restarts
     * at the main screen. Otherwise the caller gets RESULT_CANCELED; finish runs in both cases.
     */
    private void exitPage() {
        if (fromJump) {
            Intent intent = new Intent();
            intent.setClass(TopicActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }
        finish();
    }

    /**
     * Back goes through exitPage so the jump case also restarts MainActivity.
     */
    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * Requests the next page; albumsParams.pageNo is already one past the counted pages after each
     * accepted load.
     */
    @Override
    public void onLoadMore() {
        super.onLoadMore();
        if (albumsRequest == null) {
            albumsRequest.doGetMore(albumsParams);
        } else {
            loadAlbums();
        }
    }

    /**
     * Shows the base loading state, then reissues the album request for the current page.
     */
    @Override
    public void showLoading() {
        super.showLoading();
        if (albumsRequest == null) {
            albumsRequest.retry();
        } else {
            loadAlbums();
        }
    }

    /**
     * After the base page cancels its tasks, the adapter is rebound to whatever albums are held
     * and the retry layout is hidden.
     */
    @Override
    public void cancelTasks() {
        super.cancelTasks();
        albumListAdapter.setAlbumsAndCategories(albums, new HashMap<>());
        albumListAdapter.notifyDataSetChanged();
        refreshLayout3.setVisibility(View.INVISIBLE);
    }

    /**
     * Every message first hides the loading view and the empty icon, then the base page handles it
     * before the error toasts and header binding below.
     */
    @Override
    public void dispatchMessage(Message msg) {
        loadingView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 102:
                showToast((String) msg.obj, false);
                break;
            // Topic info arrived: fill the header from topic.
            case 201:
                onPopupDismissed();
                break;
            case 202:
                showToast((String) msg.obj, false);
                break;
            default:
                break;
        }
    }

    /**
     * On a failed load, the albums already loaded stay listed and the retry layout appears only
     * when none are loaded.
     */
    @Override
    public void showFooterFail() {
        super.showFooterFail();
        albumListAdapter.setAlbumsAndCategories(albums, new HashMap<>());
        albumListAdapter.notifyDataSetChanged();
        iconView.setVisibility(View.INVISIBLE);
        if (albums != null && albums.size() > 0) {
            refreshLayout3.setVisibility(View.GONE);
        } else {
            refreshLayout3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On a finished load the retry layout is hidden, and the empty icon is shown when no albums
     * were loaded.
     */
    @Override
    public void hideFooter() {
        super.hideFooter();
        albumListAdapter.setAlbumsAndCategories(albums, new HashMap<>());
        albumListAdapter.notifyDataSetChanged();
        refreshLayout3.setVisibility(View.INVISIBLE);
        if (albums == null || albums.size() <= 0) {
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
