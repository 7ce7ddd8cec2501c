/*
 * Runs a keyword search for one kind of item, picked by the "type" intent extra (1, 2, 4, 11 or
 * 13), with suggestions as the user types and results loaded page by page. Each change of text
 * schedules a suggestion query 300 ms later, and each further change cancels the one before. The
 * reply is stored in suggestions and shown through handler message 201. A search from the intent,
 * the search button or a tapped suggestion goes through onFinish, which keeps one reusable search
 * request and adds each page to the shared results list. For both suggestions and searches, a
 * reply is dropped if its keyword no longer matches the current one. The base-page callbacks
 * switch between the result list and the empty layout, and tapping a row opens the detail screen
 * for that type.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.adapter.SearchAllAdapter;
import com.welrovex.jdxk.adapter.WordListAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.manager.SearchHistory;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoSearchData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.QuerySuggestData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 搜索全部Activity
 */
public class SearchAllActivity extends RefreshListPage {

    // 初始化相关，UI
    private ImageView clearButton;// 清除按钮
    private TextView searchButton;// 搜索按钮
    private EditText searchInput;// 搜索框
    private ListView suggestList;// 智能提示列表

    /**
     * Built in initViews3 and filled by showSuggestions; its word-click callback starts a new
     * search for the chosen word.
     */
    private WordListAdapter suggestAdapter;// 智能提示适配器

    /**
     * Shown in place of the result list when a finished search holds no results; hidden while the
     * user taps or clears the input.
     */
    private FrameLayout emptyLayout;

    /** /////////////////////////////搜索入口////////////////////////////////// */
    private int searchType;
    /**
     * Keyword and type for suggestion queries; its qw is compared with each reply's keyword, so a
     * late reply for older text is dropped.
     */
    private QuerySuggestData suggestData;// 智能提示接口用
    /**
     * Keyword, page number, page size and type for searches; pageNo 1 makes the next reply replace
     * results instead of appending.
     */
    private DoSearchData searchData;// 搜索结果接口用
    /**
     * Created on the first suggestion query and reused through doGetMore after that.
     */
    private BaseRequest suggestRequest;// 智能提示选择用
    /**
     * Created on the first onFinish call and reused; onFinish cancels it before each new search.
     */
    private BaseRequest searchRequest;// 搜索结果请求
    /**
     * Advanced only when a reply brings a non-empty page, and reset to 1 when a first-page reply
     * arrives.
     */
    private int currentPage = 1;// 当前页码

    /**
     * Shares the results list, and setItems pushes it in again whenever the layout is updated.
     */
    private SearchAllAdapter resultAdapter;
    /**
     * Raw list whose element class follows the search type (Album, Course, Teacher, Group or live
     * list bean); onItemClick casts each row back to that class.
     */
    private ArrayList results;
    /**
     * Last suggestion words received; reused when the input is tapped again with the same text,
     * and emptied by the clear button.
     */
    private String[] suggestions;

    /**
     * Header title and icon shown above the results, set from the search type.
     */
    private TextView titleText; // 标题
    private ImageView titleIcon;// 标题图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three init steps must run in this order: views first, then listeners on those views,
        // then initData, whose setText fires the text watcher added by bindListeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        initViews3();
        bindListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each request exists only after its first use, hence the null checks before releasing it.
        if (searchRequest != null) {
            searchRequest.destory();
        }
        if (suggestRequest != null) {
            suggestRequest.destory();
        }
        // The loading dialog may still be showing if a search was started and no result callback
        // has closed it yet.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews3() {
        // 设置左上角的点击事件
        findViewById(R.id.text_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchAllActivity.this.finish();
            }
        });
        // 搜索输入框
        searchInput = (EditText) findViewById(R.id.search_content);
        // 清除按钮
        clearButton = (ImageView) findViewById(R.id.delete_content);
        // 搜索按钮
        searchButton = (TextView) findViewById(R.id.search);
        // 空白提示
        emptyLayout = (FrameLayout) findViewById(R.id.layout_search_empty);
        TextView emptyText = (TextView) findViewById(R.id.text_search_empty);
        // The empty-state text is an HTML string resource, so Html.fromHtml turns its markup into
        // styled text.
        emptyText.setText(Html.fromHtml(getResources().getString(R.string.search_empty_desc)));
        // initViews and addFooter come from the base page and run before listView is used below.
        initViews();
        addFooter();
        // 搜索结果的标题
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_searchall_list, null);
        titleText = (TextView) headerView.findViewById(R.id.text_title);
        titleIcon = (ImageView) headerView.findViewById(R.id.iv_image_title);
        listView.addHeaderView(headerView);

        // 搜索提示列表
        suggestList = (ListView) findViewById(R.id.listview_suggest);
        suggestAdapter = new WordListAdapter(this);
        // 提示列表选中
        suggestAdapter.setOnWordClickListener(new WordListAdapter.OnWordClickListener() {
            @Override
            public void onWordClick(String word) {
                MobclickAgent.onEvent(SearchAllActivity.this, "Search_suggest");// 搜索提示点击
                suggestList.setVisibility(View.GONE);
                // Filling the input fires the text watcher, which schedules a new suggestion
                // query; cancelSuggestRequest at the end removes it, so the list stays hidden
                // after a pick.
                searchInput.setText(word);
                // Puts the cursor after the chosen word.
                searchInput.setSelection(word.length());
                hideKeyboard();
                // Starts a first-page search for the chosen word and shows the loading dialog.
                showPermissionDialog(word);
                cancelSuggestRequest();
            }
        });
        // Touching the suggestion list hides the keyboard; returning false lets the list still
        // scroll and receive word clicks.
        suggestList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        suggestList.setAdapter(suggestAdapter);
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        // 清除按钮点击事件
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text runs the watcher's else branch, which hides the suggestion list and
                // disables both buttons.
                searchInput.setText("");
                // Clearing qw and suggestions stops a later tap on the input from showing the old
                // words.
                suggestData.qw = "";
                suggestions = new String[] {};
                // Both the result and empty layouts are hidden, leaving only the bare input.
                emptyLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
            }
        });

        // 搜索框文字变化时的行为
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change first drops any pending or running suggestion query, so only a pause
                // in typing sends one; typing three letters 100 ms apart sends a single query 300
                // ms after the third.
                cancelSuggestRequest();
                // Text made only of whitespace counts as empty: the buttons are disabled and no
                // suggestions are asked for.
                if (s != null && s.length() > 0 && s.toString().trim().length() > 0) {
                    clearButton.setClickable(true);
                    clearButton.setVisibility(View.VISIBLE);
                    searchButton.setClickable(true);
                    // Blue text marks the enabled search button and grey marks it disabled.
                    searchButton.setTextColor(Color.parseColor("#47B3FF"));
                    // The untrimmed text is queried, and it is the value later compared with each
                    // reply's keyword.
                    suggestData.qw = searchInput.getText().toString();
                    handler.postDelayed(suggestRunnable, 300);
                } else {
                    if (suggestList.getVisibility() == View.VISIBLE) {
                        suggestList.setVisibility(View.GONE);
                    }
                    clearButton.setClickable(false);
                    clearButton.setVisibility(View.GONE);
                    searchButton.setClickable(false);
                    searchButton.setTextColor(Color.parseColor("#CCCCCC"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 点击搜索框的事件
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果搜索结果和搜索词一致，则显示提示；否则拉取提示
                if (suggestData != null && suggestData.qw != null && searchInput.getText() != null && suggestData.qw.length() > 0
                        && suggestData.qw.equals(searchInput.getText().toString()) && suggestions != null && suggestions.length > 0) {
                    // Cached words are reused without a network call only when they were fetched
                    // for exactly this text and are not empty.
                    showSuggestions();
                } else if (searchInput.getText() != null && searchInput.getText().toString().length() > 0) {
                    // Otherwise any non-empty text schedules a fresh query after the same 300 ms
                    // delay.
                    suggestData.qw = searchInput.getText().toString();
                    handler.postDelayed(suggestRunnable, 300);
                }
                // Tapping the input hides both the results and the empty state, leaving room for
                // suggestions.
                emptyLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
            }
        });
        // 点击搜索按钮进行搜索的事件
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs a first-page search for the raw input text; pageNo 1 also makes onFinish
                // add the keyword to history and makes the reply replace results.
                suggestList.setVisibility(View.GONE);
                hideKeyboard();
                searchData.pageNo = 1;
                searchData.qw = searchInput.getText().toString();
                onFinish();
                // Shows the loading dialog for this search.
                onPopupDismissed();
            }
        });
        // 结果列表的触摸事件
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the results hides the keyboard and the suggestions; returning false
                // keeps scrolling and item clicks working.
                hideKeyboard();
                suggestList.setVisibility(View.GONE);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include header rows, so with one header position 1 maps to results
                // index 0; the bounds check also skips the header and any row past the data.
                int newPosition = position - listView.getHeaderViewsCount();
                if (newPosition >= 0 && results.size() > newPosition) {
                    // Sets the header title and icon for the search type again, with the same
                    // values initData sets, before the detail screen opens.
                    if (searchType == 1) {
                        titleText.setText("课单");
                        titleIcon.setImageResource(R.drawable.islt_abulm);
                    } else if (searchType == 2) {
                        titleText.setText("课");
                        titleIcon.setImageResource(R.drawable.islt_course);
                    } else if (searchType == 4) {
                        titleText.setText("老师");
                        titleIcon.setImageResource(R.drawable.islt_teacher);
                    } else if (searchType == 11) {
                        titleText.setText("学习群");
                        titleIcon.setImageResource(R.drawable.islt_group);
                    } else if (searchType == 13) {
                        titleText.setText("直播课");
                        titleIcon.setImageResource(R.drawable.islt_live);
                    }
                    // Each type casts the row to its bean class and passes both its id and the
                    // object; the live type passes only the bean's groupId, as liveId.
                    if (searchType == 1) {
                        MobclickAgent.onEvent(SearchAllActivity.this, "Search_album");// 搜索点击专辑
                        Intent intent = new Intent(SearchAllActivity.this, AlbumActivity.class);
                        Album album = (Album) results.get(newPosition);
                        intent.putExtra("albumId", album.id);
                        intent.putExtra("album", album);
                        startActivity(intent);
                    } else if (searchType == 2) {
                        MobclickAgent.onEvent(SearchAllActivity.this, "Search_course");// 搜索点击课程
                        Intent intent = new Intent(SearchAllActivity.this, CourseActivity.class);
                        Course course = (Course) results.get(newPosition);
                        intent.putExtra("courseId", course.id);
                        intent.putExtra("course", course);
                        startActivity(intent);
                    } else if (searchType == 4) {
                        MobclickAgent.onEvent(SearchAllActivity.this, "Search_teacher");// 搜索点击老师
                        Intent intent = new Intent(SearchAllActivity.this, TeacherActivity.class);
                        Teacher teacher = (Teacher) results.get(newPosition);
                        intent.putExtra("teacherId", teacher.id);
                        intent.putExtra("teacher", teacher);
                        startActivity(intent);
                    } else if (searchType == 11) {
                        MobclickAgent.onEvent(SearchAllActivity.this, "Search_group");// 搜索点击学习群
                        Intent intent = new Intent(SearchAllActivity.this, GroupActivity.class);
                        Group group = (Group) results.get(newPosition);
                        intent.putExtra("groupId", group.id);
                        intent.putExtra("group", group);
                        startActivity(intent);
                    } else if (searchType == 13) {
                        MobclickAgent.onEvent(SearchAllActivity.this, "Search_live");// 搜索点击直播课
                        Intent intent = new Intent(SearchAllActivity.this, LiveDetailActivity.class);
                        intent.putExtra("liveId", ((GetLiveRecommedListData.LiveRecommedListData.LiveListBean) results.get(newPosition)).groupId);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Both query objects are created before setText below, because that call fires the text
        // watcher, which writes suggestData.qw.
        suggestData = new QuerySuggestData();
        searchData = new DoSearchData();
        // 获取搜索结果的类型
        searchType = getIntent().getIntExtra("type", 1);
        searchData.qw = getIntent().getStringExtra("qw");
        searchData.pageNo = 1;
        searchData.type = searchType;
        suggestData.type = searchType;
        // The hint starts with the four-character placeholder "icon", which the ImageSpan over
        // indices 0 to 4 draws as the search drawable, then a space and the type label.
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.search);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("icon");
        ssb.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(" ");
        if (searchType == 1) {
            ssb.append("搜索课单");
        } else if (searchType == 2) {
            ssb.append("搜索课");
        } else if (searchType == 4) {
            ssb.append("搜索老师");
        } else if (searchType == 11) {
            ssb.append("搜索群组");
        } else if (searchType == 13) {
            ssb.append("搜索直播课");
        }
        searchInput.setHint(ssb);
        // Each search asks for pages of 10 items.
        searchData.pageSize = 10;
        // setText fires the watcher and posts a suggestion query; cancelSuggestRequest right after
        // removes it, so opening the screen does not pop up suggestions.
        searchInput.setText(searchData.qw);
        cancelSuggestRequest();
        if (searchData.qw != null) {
            // The cursor goes to the end of the prefilled keyword, and this is skipped when there
            // is none.
            searchInput.setSelection(searchData.qw.length());
        }
        // 返回数据列表
        results = new ArrayList();
        resultAdapter = new SearchAllAdapter(this, results);
        listView.setAdapter(resultAdapter);
        if (searchType == 1) {
            titleText.setText("课单");
            titleIcon.setImageResource(R.drawable.islt_abulm);
        } else if (searchType == 2) {
            titleText.setText("课");
            titleIcon.setImageResource(R.drawable.islt_course);
        } else if (searchType == 4) {
            titleText.setText("老师");
            titleIcon.setImageResource(R.drawable.islt_teacher);
        } else if (searchType == 11) {
            titleText.setText("学习群");
            titleIcon.setImageResource(R.drawable.islt_group);
        } else if (searchType == 13) {
            titleText.setText("直播课");
            titleIcon.setImageResource(R.drawable.islt_live);
        }
        // Starts the first search as soon as the screen opens, using the keyword from the intent.
        onFinish();
    }

    /**
     * 以给定关键词从第一页重新搜索，并显示加载提示
     */
    private void showPermissionDialog(String keyword) {
        // Same steps as the search button, but with the given keyword instead of the input text.
        searchData.qw = keyword;
        searchData.pageNo = 1;
        onFinish();
        onPopupDismissed();
    }

    public void onFinish() {
        // Any running search is cancelled before the next one is sent.
        if (searchRequest != null) {
            searchRequest.cancelRequest();
        }
        // Only first-page searches add the keyword to history, so loading more pages does not add
        // it again.
        if (searchData.qw != null && searchData.pageNo == 1) {
            SearchHistory.getInstance().addKeyword(searchData.qw);
        }
        // The request is created once with its listener and then reused through doGetMore with the
        // current searchData.
        if (searchRequest == null) {
            searchRequest = ApiService.getInstance().search(searchData, new BaseRequest.BaseResponseListener<DoSearchData.SearchResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int code, String message, BaseResponse<DoSearchData.SearchResponseData> response) {
                    final DoSearchData searchRequestData = (DoSearchData) request;
                    // A reply is used only if its keyword still equals the current one;
                    // TextUtils.equals also counts two null keywords as equal.
                    if (TextUtils.equals(searchRequestData.qw, searchData.qw)) {
                        // A first-page reply replaces results: the list is emptied and paging
                        // restarts at 1 before the new items are added.
                        if (searchRequestData.pageNo == 1) {
                            results.clear();
                            currentPage = 1;
                        }
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            ArrayList tmpList = null;
                            if (response.data == null) {
                                handler.sendEmptyMessage(105);
                            } else {
                                // Example: a first page of 10 items sets loadedCount to 1, then
                                // currentPage and totalCount to 2; a later empty page sets
                                // loadedCount to 2, leaves totalCount at 2 and sends 105.
                                loadedCount = currentPage;
                                // The reply's list field is chosen by searchType and matches the
                                // bean classes cast in onItemClick.
                                if (searchType == 1) {
                                    tmpList = new ArrayList(Arrays.asList(response.data.albumList));
                                } else if (searchType == 2) {
                                    tmpList = new ArrayList(Arrays.asList(response.data.courseList));
                                } else if (searchType == 4) {
                                    tmpList = new ArrayList(Arrays.asList(response.data.teacherList));
                                } else if (searchType == 11) {
                                    tmpList = new ArrayList(Arrays.asList(response.data.groupList));
                                } else if (searchType == 13) {
                                    tmpList = new ArrayList(Arrays.asList(response.data.liveList));
                                }
                                if (tmpList.size() <= 0) {
                                    handler.sendEmptyMessage(105);
                                } else {
                                    currentPage++;
                                    totalCount = currentPage;
                                    results.addAll(tmpList);
                                    // Writes the next page number back onto the request data that
                                    // produced this reply.
                                    searchRequestData.pageNo = currentPage;
                                    // 缓存直播课信息
                                    if (searchType == 13) {
                                        LiveListManager.getInstance().cacheGroupInfos(tmpList);
                                    }
                                    handler.sendEmptyMessage(101);
                                }
                            }
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 102;
                            // A failed reply sends 102 with the server's message, or the default
                            // failure text when that message is null or empty.
                            String text = "搜索失败";
                            if (message != null && message.length() > 0) {
                                text = message;
                            }
                            msg.obj = text;
                            handler.sendMessage(msg);
                        }
                    }
                }
            });
        } else {
            searchRequest.doGetMore(searchData);
        }
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // After the base handling, the dialog is closed and the results or the empty layout are
        // shown, depending on whether any results are held.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (results.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            resultAdapter.setItems(results);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();
        // Same layout choice as cancelTasks: the result list when results exist, otherwise the
        // empty layout.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (results.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            resultAdapter.setItems(results);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadMore() {
        // Loading more reuses the current searchData, so it asks for whatever page pageNo last
        // held.
        super.onLoadMore();
        onFinish();
    }

    @Override
    public void showLoading() {
        // Each base loading call also starts a search with the current searchData.
        super.showLoading();
        onFinish();
    }

    @Override
    public void showFooterFail() {
        // Unlike cancelTasks, a failed page keeps the result list visible and the empty layout
        // hidden, even with no results.
        super.showFooterFail();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        emptyLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        resultAdapter.setItems(results);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Refresh goes back to page 1, so the reply replaces results instead of adding to them.
        searchData.pageNo = 1;
        onFinish();
    }

    /**
     * 集中控制消息分发
     */
    @Override
    public void dispatchMessage(Message msg) {
        // The base page handles every message first; only 201, sent by the suggestion reply, is
        // handled here.
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 201: {
                showSuggestions();
                break;
            }
            default:
                break;
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard using the search input's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * 智能提示
     */

    private Runnable suggestRunnable = new Runnable() {
        // A single instance, so postDelayed and removeCallbacks refer to the same pending task.
        @Override
        public void run() {
            requestSuggest();
        }
    };

    private void requestSuggest() {
        // Created on first use with its reply listener; later queries reuse it with the current
        // suggestData.
        if (suggestRequest == null) {
            suggestRequest = ApiService.getInstance().querySuggest(suggestData, new BaseRequest.BaseResponseListener<QuerySuggestData.QuerySuggestResponse>() {

                @Override
                public void onResponse(BaseRequestData request, int code, String message, BaseResponse<QuerySuggestData.QuerySuggestResponse> response) {
                    // Only successful replies for the current text are used; the words go to the
                    // handler as message 201 so that showSuggestions updates the list.
                    if (code == BaseResponse.RESPONSE_CODE_OK && ((QuerySuggestData) request).qw.equals(suggestData.qw)) {
                        suggestions = response.data.list;
                        handler.sendEmptyMessage(201);
                    }
                }
            });
        } else {
            suggestRequest.doGetMore(suggestData);
        }
    }

    private void cancelSuggestRequest() {// 取消待发出和进行中的智能提示请求
        // Removing the runnable stops a query still waiting out its 300 ms delay, and
        // cancelRequest handles one already sent.
        handler.removeCallbacks(suggestRunnable);
        if (suggestRequest != null) {
            suggestRequest.cancelRequest();
        }
    }

    private void showSuggestions() {// 搜索推荐
        // The adapter gets the words even when they are null or empty, but the list is shown only
        // when there is at least one word.
        suggestAdapter.setWords(suggestions);
        if (suggestions != null && suggestions.length > 0) {
            suggestList.setVisibility(View.VISIBLE);
        } else {
            suggestList.setVisibility(View.GONE);
        }
    }

    public void onPopupDismissed() {
        // Shows the base page's loading dialog, centred and with the loading text, for each new
        // search.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show(Gravity.CENTER);
    }
}
