/*
 * Runs a search screen. As the user types, a suggestion request is sent 300 ms after the last edit
 * and fills a word list. Submitting a word sends one search request, and its response is flattened
 * into titled sections of rows for a list. A word can come from the keyboard action, the button, a
 * suggestion, a hot tag or a history row. Hot words and recommended albums are requested once at
 * creation. Request callbacks only store data in fields and send message codes through handler;
 * handleMessage then changes the views, and each path switches the hot, history, empty, recommend,
 * suggestion and result areas by hand.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.SearchAllAdapter2;
import com.welrovex.jdxk.adapter.TagHotSearchAdapter;
import com.welrovex.jdxk.adapter.WordListAdapter;
import com.welrovex.jdxk.adapter.WordListAdapter.OnWordClickListener;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.SearchListMore;
import com.welrovex.jdxk.bean.SearchListTitle;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.manager.SearchHistory;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequest.BaseResponseListener;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.DoSearchData;
import com.welrovex.jdxk.net.data.DoSearchData.SearchResponseData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean;
import com.welrovex.jdxk.net.data.QueryHotWordsData;
import com.welrovex.jdxk.net.data.QueryHotWordsData.QueryHotWordsResponse;
import com.welrovex.jdxk.net.data.QuerySuggestCourseData;
import com.welrovex.jdxk.net.data.QuerySuggestCourseData.QuerySuggestCourseResponse;
import com.welrovex.jdxk.net.data.QuerySuggestData;
import com.welrovex.jdxk.net.data.QuerySuggestData.QuerySuggestResponse;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.SearchHistoryTextView;
import com.welrovex.jdxk.widget.SearchHistoryTextView.OnHistoryClickListener;
import com.welrovex.jdxk.widget.tagview.TagView;
import com.welrovex.jdxk.widget.tagview.TagView.OnTagClickListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SearchActivity extends BaseActivity implements OnClickListener,MessageCallback,OnHistoryClickListener {
    /**
     * Message codes sent by the request callbacks and dispatched in handleMessage; they only need
     * to differ from one another.
     */
    private static final int MSG_SHOW_SEARCH_RESULT = 103;
    private static final int MSG_SHOW_SEARCH_ERROR = 104;
    private static final int MSG_SHOW_HOTWORDS = 101;
    private static final int MSG_SHOW_SUGGEST = 102;
    private static final int MSG_SHOW_RECOMMEND = 105;
    
    private EditText searchEditText;
    private TextView clearHistoryText;
    private TextView historyTitleText;
    private ImageView deleteContentButton;
    private TextView searchButton;
    private FrameLayout emptyLayout;
    private LinearLayout historyLayout;
    private LinearLayout recommendLayout;
    private FrameLayout rootLayout;
    private ScrollView scrollView;
    private TagView hotTagView;
    private TextView hotTitleText;
    private TextView emptyTextView;
    private ListView searchListView;
    private ListView suggestListView;
    
    /**
     * Receives searchResults through setItems after every search reply, so its positions match
     * that list's indexes.
     */
    private SearchAllAdapter2 searchResultAdapter;
    private WordListAdapter suggestAdapter;
    private TagHotSearchAdapter hotWordsAdapter;
    
    /**
     * Each request is created at most once and kept so onDestroy can release it; search and
     * suggest reuse theirs with doGetMore for later queries.
     */
    private BaseRequest searchRequest;
    private BaseRequest hotWordsRequest;
    private BaseRequest suggestRequest;
    private BaseRequest recommendRequest;
    
	/**
	 * Carries the message codes and the delayed suggestion runnable; request callbacks reach the
	 * views only through it.
	 */
	private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);
	/**
	 * One query object reused for every search; its qw is the latest submitted word, and each
	 * reply is compared against it so answers for older words are dropped.
	 */
	private DoSearchData doSearchData;
	private ArrayList<Album> recommendAlbums;
	/**
	 * Untyped list of mixed rows: section titles, Teacher, Group, live entries, Album, Course and
	 * more rows, in the order the search callback builds them.
	 */
	private ArrayList searchResults;
    /**
     * Holds the latest typed text in qw; the delayed suggestion runnable and the suggestion reply
     * check both read it.
     */
    private QuerySuggestData querySuggestData;
    
    /**
     * Words from SearchHistory in its order; refreshHistoryViews keeps one row per word.
     */
    private ArrayList<String> historyWords;
    /**
     * Set only by the hot words callback; the tag click checks its bounds before indexing.
     */
    private String[] hotWords;
    /**
     * Last suggestion list received, possibly null; the delete button replaces it with an empty
     * array so a later tap on the box asks again.
     */
    private String[] suggestWords;
    /**
     * Cover size in pixels, read from a dimension resource each time the recommend list is built.
     */
    private int recommendCoverSize;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Looks up the views first; initListeners must follow because it attaches listeners to
		// hotTagView, searchEditText and other views bound here.
		cancelTasks();
		initListeners();
		// Creates querySuggestData, doSearchData, the result list and its adapter, which the
		// listeners and search write into, then loads history.
		initData();
		// Both requests start once per creation; their callbacks fill hotWords and recommendAlbums
		// and post MSG_SHOW_HOTWORDS and MSG_SHOW_RECOMMEND.
		requestHotWords();
		requestRecommendCourses();
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
        // hotWordsAdapter is created only in showHotWords, so history is reloaded on resume only
        // after hot words have been shown once; on first creation initData loads it.
        if(hotWordsAdapter!=null){
            historyWords = SearchHistory.getInstance().getHistory();
            refreshHistoryViews();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideSoftKeyboard();
		// Every stored request is destroyed so no reply is handled after the screen closes;
		// loadingDialog comes from BaseActivity and is dismissed as well.
		if(searchRequest!=null){
			searchRequest.destory();
		}
		if(hotWordsRequest!=null){
            hotWordsRequest.destory();
		}
		if(suggestRequest!=null){
            suggestRequest.destory();
		}
		if(recommendRequest!=null){
            recommendRequest.destory();
		}
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Binds every view field from activity_search and wires the suggestion list; tapping a
	 * suggestion hides the list, puts the word in the box with the cursor at its end, hides the
	 * keyboard and searches it.
	 */
	private void cancelTasks() {
		rootLayout = (FrameLayout) findViewById(R.id.root_view);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		emptyTextView = (TextView) findViewById(R.id.text_search_empty);
		// The empty-result description is an HTML string resource, so Html.fromHtml turns its
		// markup into styled text.
		emptyTextView.setText(Html.fromHtml(getResources().getString(R.string.search_empty_desc)));
		hotTagView = (TagView) findViewById(R.id.tagview_hot);
		hotTitleText = (TextView) findViewById(R.id.text_title_hotsearch);
		emptyLayout = (FrameLayout) findViewById(R.id.layout_search_empty);
		hotLayout = (LinearLayout) findViewById(R.id.layout_search_hot);
		historyLayout = (LinearLayout) findViewById(R.id.layout_history);
		historyTitleText = (TextView) findViewById(R.id.text_title_search_history);
		clearHistoryText = (TextView)findViewById(R.id.text_clear_search_history);
		
		searchButton = (TextView) findViewById(R.id.search);
		searchEditText = (EditText) findViewById(R.id.search_content);
		deleteContentButton = (ImageView) findViewById(R.id.delete_content);
		recommendLayout = (LinearLayout) findViewById(R.id.list_recommend);
		searchListView = (ListView) findViewById(R.id.search_listview);
		suggestListView = (ListView) findViewById(R.id.listview_suggest);
		suggestAdapter = new WordListAdapter(this);
		suggestAdapter.setOnWordClickListener(new OnWordClickListener() {
			
			@Override
			public void onWordClick(String word) {
				MobclickAgent.onEvent(SearchActivity.this, "Search_suggest");
				suggestListView.setVisibility(View.GONE);
				searchEditText.setText(word);
				searchEditText.setSelection(word.length());
				hideSoftKeyboard();
				search(word);
			}
		});
		// Returning false lets the list still scroll and deliver clicks after the keyboard is
		// hidden.
		suggestListView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });
		// A tap on the hot area only hides the keyboard.
		hotLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
            }
        });
		suggestListView.setAdapter(suggestAdapter);
	}
	
	private void initListeners() {
		// The back control in the title bar closes the screen.
		findViewById(R.id.text_title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		hotTagView.setOnTagClickListener(new OnTagClickListener() {
            
            @Override
            public void onTagClick(int position) {
                // The bounds check covers taps before hot words arrive or a position outside the
                // array; the analytics parameter is a fixed string, not the tapped word.
                if(hotWords!=null && position<hotWords.length && position>=0){
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("query", "热词的query");
                    MobclickAgent.onEvent(SearchActivity.this, "Search_hot", params);
                    hideSoftKeyboard();
                    search(hotWords[position]);
                }
            }
        });
		clearHistoryText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showClearHistoryDialog();
            }
        });
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit drops the pending runnable and any suggestion request in flight
				// first, so typing a, ab, abc less than 300 ms apart leaves one request, fired 300
				// ms after the last key with qw set to abc.
				cancelSuggestRequests();
				// Blank or whitespace-only text counts as empty: suggestions give way to the hot
				// area only if they were showing, the clear icon hides, and the search button is
				// disabled and greyed.
				if (s==null || s.length()<=0 || s.toString().trim().length()<=0) {
					if(suggestListView.getVisibility() == View.VISIBLE){
					    suggestListView.setVisibility(View.GONE);
					    hotLayout.setVisibility(View.VISIBLE);
					}
					deleteContentButton.setVisibility(View.GONE);
					
					searchButton.setClickable(false);
					searchButton.setTextColor(Color.parseColor("#CCCCCC"));
					
				}else {
					deleteContentButton.setVisibility(View.VISIBLE);
					
					searchButton.setClickable(true);
					searchButton.setTextColor(Color.parseColor("#47B3FF"));
					
					// qw is overwritten on each non-blank edit, so the runnable that finally runs
					// reads the latest text.
					querySuggestData.qw = searchEditText.getText().toString();
					handler.postDelayed(suggestRunnable,300);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search, yet returning true consumes
				// every editor action. Blank input just clears the box, which the text watcher
				// answers by disabling the button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String word = searchEditText.getText().toString().trim();
					if (TextUtils.isEmpty(word)) {
						searchEditText.setText("");
					}else {
						if(suggestListView.getVisibility() == View.VISIBLE){
						    suggestListView.setVisibility(View.GONE);
						}
						// The trimmed copy only decides whether to search; search receives the box
						// text as typed.
						search(searchEditText.getText().toString());
					}
				}
				return true;
			}
		});
		searchEditText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Cached suggestions are shown without a request only when they were fetched for
                // exactly the current text; otherwise non-empty text schedules a fresh 300 ms
                // lookup.
                if(querySuggestData!=null
                        &&querySuggestData.qw!=null
                        &&searchEditText.getText()!=null
                        &&querySuggestData.qw.length()>0
                        &&querySuggestData.qw.equals(searchEditText.getText().toString())
                        &&suggestWords!=null
                        &&suggestWords.length>0){
                    showSuggestList();
                }else if(searchEditText.getText()!=null && searchEditText.getText().toString().length()>0){
                    querySuggestData.qw = searchEditText.getText().toString();
                    handler.postDelayed(suggestRunnable,300);
                }
                // Tapping the box returns to the browse state: history shows if it has words, and
                // the result, empty and recommend areas hide.
                if(historyWords!=null && historyWords.size()>0){
                    showHistoryLayout();
                }
                emptyLayout.setVisibility(View.GONE);
                searchListView.setVisibility(View.GONE);
                recommendLayout.setVisibility(View.GONE);
            }
        });
		deleteContentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText fires the text watcher, which hides the suggestions and this icon and
				// disables search; the next lines reset the cached suggestion state.
				searchEditText.setText("");
				querySuggestData.qw = "";
				suggestWords = new String[0];
				if(historyWords!=null && historyWords.size()>0){
				    showHistoryLayout();
				}
				// The hot area is shown again directly, since the watcher restores it only when
				// suggestions were visible.
				hotLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				searchListView.setVisibility(View.GONE);
				recommendLayout.setVisibility(View.GONE);
			}
		});
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reachable only while the box holds non-blank text, because the watcher toggles
				// clickability.
				if(suggestListView.getVisibility() == View.VISIBLE){
				    suggestListView.setVisibility(View.GONE);
				}
				search(searchEditText.getText().toString());
			}
		});
		// Starts disabled because the box starts empty and the watcher runs only on changes.
		searchButton.setClickable(false);
		// Touching the results hides suggestions and keyboard; false keeps scrolling and item
		// clicks working.
		searchListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				suggestListView.setVisibility(View.GONE);
				hideSoftKeyboard();
				return false;
			}
		});
		scrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    hideSoftKeyboard();
				return false;
			}
		});
		
		searchListView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes searchResults directly, and the adapter's view type decides the
                // cast: 0 Album, 1 Course, 2 Group, 3 Teacher, 6 live entry, 5 more row; any other
                // type does nothing.
                if(position>=0 && position < searchResults.size()){
                    int itemType = searchResultAdapter.getItemViewType(position);
                    // Each branch logs a Search_result event with a tab value, then opens the
                    // detail screen with both the id and the object.
                    if(itemType == 1){
                        HashMap<String,String> params = new HashMap<String,String>();
                        params.put("tab", "course");
                        MobclickAgent.onEvent(SearchActivity.this, "Search_result", params);
                        
                        Course course = (Course) searchResults.get(position);
                        Intent intent = new Intent(SearchActivity.this, CourseActivity.class);
                        intent.putExtra("courseId", course.id);
                        intent.putExtra("course", course);
                        startActivity(intent);
                    }else if(itemType == 0){
                        Album album = (Album) searchResults.get(position);
                        HashMap<String,String> params = new HashMap<String,String>();
                        // Private albums are logged under their own tab value but open the same
                        // album screen.
                        if(album.isPrivate){
                            params.put("tab", "private");
                        }else{
                            params.put("tab", "album");
                        }
                        MobclickAgent.onEvent(SearchActivity.this, "Search_result", params);
                        Intent intent = new Intent(SearchActivity.this, AlbumActivity.class);
                        intent.putExtra("albumId", album.id);
                        intent.putExtra("album", album);
                        startActivity(intent);
                    }else if(itemType == 2){
                        HashMap<String,String> params = new HashMap<String,String>();
                        params.put("tab", "group");
                        MobclickAgent.onEvent(SearchActivity.this, "Search_result", params);
                        Group group = (Group) searchResults.get(position);
                        Intent intent = new Intent(SearchActivity.this,GroupActivity.class);
                        intent.putExtra("groupId", group.id);
                        intent.putExtra("group", group);
                        startActivity(intent);
                    }else if(itemType == 3){
                        HashMap<String,String> params = new HashMap<String,String>();
                        params.put("tab", "teacher");
                        MobclickAgent.onEvent(SearchActivity.this, "Search_result", params);
                        Teacher teacher = (Teacher) searchResults.get(position);
                        Intent intent = new Intent(SearchActivity.this, TeacherActivity.class);
                        intent.putExtra("teacherId", teacher.id);
                        intent.putExtra("teacher", teacher);
                        startActivity(intent);
                    }else if(itemType == 6){
                        HashMap<String,String> params = new HashMap<String,String>();
                        params.put("tab", "live");
                        MobclickAgent.onEvent(SearchActivity.this, "Search_result", params);
                        LiveListBean liveInfo = (LiveListBean)searchResults.get(position);
                        Intent intent = new Intent(SearchActivity.this,LiveDetailActivity.class);
                        // Live entries pass only their groupId, under the liveId key, with no
                        // object extra.
                        intent.putExtra("liveId", liveInfo.groupId);
                        startActivity(intent);
                    }else if(itemType == 5){
                        HashMap<String,String> params = new HashMap<String,String>();
                        // A more row opens the full list for the latest search word from
                        // doSearchData and passes the row's own type through unchanged.
                        SearchListMore searchListMore = (SearchListMore) searchResults.get(position);
                        Intent intent = new Intent(SearchActivity.this,SearchAllActivity.class);
                        intent.putExtra("qw", doSearchData.qw);
                        intent.putExtra("type", searchListMore.type);
                        // The analytics tab follows the row type; a type matching no case leaves
                        // params empty, but the event and navigation still happen.
                        switch (searchListMore.type) {
                        case 0:
                            params.put("tab", "album");
                            break;
                        case 1:
                            params.put("tab", "course");
                            break;
                        case 2:
                            params.put("tab", "group");
                            break;
                        case 6:
                            params.put("tab", "live");
                            break;
                        case 3:
                            params.put("tab", "teacher");
                            break;
                        default:
                            break;
                        }
                        MobclickAgent.onEvent(SearchActivity.this, "Search_more", params);
                        startActivity(intent);
                    }
                }
                
            }
        });
		
	}

	/**
	 * Sets type 0 on both query objects, creates the result list and its adapter, then loads
	 * history and shows or hides the history area by whether it has any words.
	 */
	private void initData() {
		querySuggestData = new QuerySuggestData();
		querySuggestData.type = 0;
		doSearchData = new DoSearchData();
		doSearchData.type = 0;
		recommendAlbums = new ArrayList<Album>();
		searchResults = new ArrayList();
		searchResultAdapter = new SearchAllAdapter2(this);
		searchListView.setAdapter(searchResultAdapter);
		
		
		historyWords = SearchHistory.getInstance().getHistory();
		refreshHistoryViews();
		if(historyWords!=null && historyWords.size()>0){
		    showHistoryLayout();
		}else{
		    hideHistoryLayout();
		}
	}
	

    /**
     * Asks once for hot words; on success it stores the list and posts MSG_SHOW_HOTWORDS, and on
     * any other code nothing changes.
     */
    private void requestHotWords() {
        QueryHotWordsData data = new QueryHotWordsData();
        hotWordsRequest = ApiService.getInstance().queryHotWords(data, new BaseResponseListener<QueryHotWordsResponse>() {

            @Override
            public void onResponse(BaseRequestData request, int code,String msg, BaseResponse<QueryHotWordsResponse> response) {
                if (code == BaseResponse.RESPONSE_CODE_OK) {
                    hotWords = response.data.list;
                    handler.sendEmptyMessage(MSG_SHOW_HOTWORDS);
                }
            }
            
        });
        addRequest(hotWordsRequest);
    }
    
    /**
     * On success the old recommendations are cleared and the array copied in. MSG_SHOW_RECOMMEND
     * is posted even for a null or empty array, so fillRecommendLayout then builds only the title
     * row.
     */
    private void requestRecommendCourses() {
        recommendRequest = ApiService.getInstance().querySuggestCourse(new QuerySuggestCourseData(),
                new BaseResponseListener<QuerySuggestCourseResponse>() {
                    @Override
                    public void onResponse(BaseRequestData request, int code, String msg,
                            BaseResponse<QuerySuggestCourseResponse> response) {
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            recommendAlbums.clear();
                            if (response.data.albumList != null && response.data.albumList.length > 0) {
                                for (int i = 0; i < response.data.albumList.length; i++) {
                                    recommendAlbums.add(response.data.albumList[i]);
                                }
                            }
                            handler.sendEmptyMessage(MSG_SHOW_RECOMMEND);
                        }
                    }
                });
        addRequest(recommendRequest);
    }
	/**
	 * Runs the view update for each code posted by the callbacks; unknown codes are ignored, and
	 * the error code carries its text in obj.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
        case MSG_SHOW_SEARCH_RESULT:
            showSearchResults();
            break;
        case MSG_SHOW_SEARCH_ERROR:
            showSearchError((String)msg.obj);
            break;
        case MSG_SHOW_HOTWORDS:
            showHotWords();
            break;
        case MSG_SHOW_SUGGEST:
            showSuggestList();
            break;
        case MSG_SHOW_RECOMMEND:
            fillRecommendLayout();
            break;
        }
	}
	/**
	 * The adapter is created for the first non-empty list and reused afterwards; a null or empty
	 * list hides the tag view and its title.
	 */
	private void showHotWords(){
	    if(hotWords!=null && hotWords.length > 0){
	        if(hotWordsAdapter==null){
	            hotWordsAdapter = new TagHotSearchAdapter(this);
	        }
	        hotWordsAdapter.setTags(hotWords);
	        hotTagView.setAdapter(hotWordsAdapter);
	        hotTagView.setVisibility(View.VISIBLE);
	        hotTitleText.setVisibility(View.VISIBLE);
	    }else{
	        hotTagView.setVisibility(View.GONE);
	        hotTitleText.setVisibility(View.GONE);
	    }
	}
	/**
	 * Click handler set on each history row's word view in refreshHistoryViews; only
	 * SearchHistoryTextView clicks start a search, using that row's word.
	 */
	@Override
    public void onClick(View v) {
	    if(v!=null && v instanceof SearchHistoryTextView){
	        MobclickAgent.onEvent(this, "Search_history");
	        SearchHistoryTextView textView = (SearchHistoryTextView) v;
	        search(textView.getWord());
	    }
    }
	/**
	 * Kept as the tag of each inflated history row so rows can be updated without looking up their
	 * views again.
	 */
	private class ViewHolder{
	    SearchHistoryTextView wordView;
	    ImageView lineView;
	}
	/**
	 * The title, rows and clear link are shown or hidden together here and in hideHistoryLayout.
	 */
	private void showHistoryLayout(){
	    historyLayout.setVisibility(View.VISIBLE);
        historyTitleText.setVisibility(View.VISIBLE);
	    clearHistoryText.setVisibility(View.VISIBLE);
	}
	private void hideHistoryLayout(){
	    historyTitleText.setVisibility(View.GONE);
	    historyLayout.setVisibility(View.GONE);
	    clearHistoryText.setVisibility(View.GONE);
	}
	/**
	 * Reuses existing rows and then grows or shrinks to the word count. With 5 words and 3 rows,
	 * rows 0 to 2 get new text and rows 3 and 4 are inflated. With 2 words and 4 rows, rows 0 and
	 * 1 are updated and rows 3 then 2 removed. A null or empty list leaves the rows untouched.
	 */
	private void refreshHistoryViews(){
	    if(historyWords!=null && historyWords.size()>0){
            int count = historyWords.size();
            int countHistoryLayout = historyLayout.getChildCount();
            int smallCount = countHistoryLayout;
            // smallCount is the smaller of word count and row count, the rows that can simply be
            // rewritten.
            if(countHistoryLayout>count){
                smallCount = count;
            }
            for(int i=0;i<smallCount;i++){
                View historyView = historyLayout.getChildAt(i);
                ViewHolder viewHolder = (ViewHolder) historyView.getTag();
                viewHolder.wordView.setText(historyWords.get(i));
                // The divider under the last word is hidden so the list ends without a line; every
                // other row shows one.
                if(i==count-1){
                    viewHolder.lineView.setVisibility(View.GONE);
                }else{
                    viewHolder.lineView.setVisibility(View.VISIBLE);
                }
                viewHolder.wordView.setOnClickListener(this);
            }
            if(count>countHistoryLayout){
                for(int i=countHistoryLayout;i<count;i++){
                    View historyItemView = LayoutInflater.from(this).inflate(R.layout.item_search_history, null);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.wordView = (SearchHistoryTextView) historyItemView.findViewById(R.id.text_history_word);
                    viewHolder.lineView = (ImageView) historyItemView.findViewById(R.id.image_history_line);
                    historyItemView.setTag(viewHolder);
                    viewHolder.wordView.setText(historyWords.get(i));
                    if(i==count-1){
                        viewHolder.lineView.setVisibility(View.GONE);
                    }else{
                        viewHolder.lineView.setVisibility(View.VISIBLE);
                    }
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                    viewHolder.wordView.setOnClickListener(this);
                    historyLayout.addView(historyItemView,params);
                }
            }else if(count<countHistoryLayout){
                // Removing from the end keeps the lower indexes stable while deleting.
                for(int i=countHistoryLayout-1;i>=count;i--){
                    historyLayout.removeViewAt(i);
                }
            }
        }
	}
	/**
	 * Fallback when a search yields nothing: with recommendations, history hides and the hot,
	 * empty and recommend areas show; otherwise history shows if it has words, and the result list
	 * and recommend area hide.
	 */
	private void showRecommendOrEmpty(){
	    if(recommendAlbums.size()>0){
	        hideHistoryLayout();
            hotLayout.setVisibility(View.VISIBLE);
	        emptyLayout.setVisibility(View.VISIBLE);
	        recommendLayout.setVisibility(View.VISIBLE);
	    }else{
	        if(historyWords!=null && historyWords.size()>0){
	            showHistoryLayout();
	        }
	        hotLayout.setVisibility(View.VISIBLE);
            // historyLayout itself is set visible whatever the word count; its title and clear
            // link are left to the line above.
            historyLayout.setVisibility(View.VISIBLE);
	        emptyLayout.setVisibility(View.VISIBLE);
	        searchListView.setVisibility(View.GONE);
	        recommendLayout.setVisibility(View.GONE);
	    }
	}
	private void showSearchResults() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// Rows are rebuilt first because search has already added the word to history.
		refreshHistoryViews();
		// With results the list takes the place of the hot and recommend areas and the adapter is
		// reattached before the items are set; with none, the empty list still goes to the adapter
		// before the fallback layout.
		if(searchResults.size()>0){
		    recommendLayout.setVisibility(View.GONE);
		    hotLayout.setVisibility(View.GONE);
		    searchListView.setVisibility(View.VISIBLE);
		    searchListView.setAdapter(searchResultAdapter);
		    searchResultAdapter.setItems(searchResults);
		}else{
		    searchResultAdapter.setItems(searchResults);
		    showRecommendOrEmpty();
		}
	}
	
	/**
	 * Starts from the fallback layout, then hides the empty and recommend areas, so after an error
	 * only the hot and history areas remain along with the toast. The adapter gets searchResults,
	 * which the reply handler cleared before posting the error.
	 */
	private void showSearchError(String msg) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		refreshHistoryViews();
		showRecommendOrEmpty();
		emptyLayout.setVisibility(View.GONE);
		ToastHelper.showToast(this, msg);
		recommendLayout.setVisibility(View.GONE);
		searchResultAdapter.setItems(searchResults);
	}
	

	/**
	 * Runs a search for title and ignores null. It cancels any running search and drops the
	 * pending suggestion, sets the box text and hides the keyboard. It then stores the word as
	 * doSearchData.qw and adds it to history. The search request is created on first use and rerun
	 * with doGetMore after that.
	 */
	private void search(String title) {
		if (title != null) {
		    if(searchRequest!=null){
		        searchRequest.cancelRequest();
		    }
			// Only sets the loading dialog's message and gravity; the dialog is not shown here.
			cancelRequests();
		    handler.removeCallbacks(suggestRunnable);
			// setText fires the text watcher, which schedules a suggestion lookup, so
			// cancelSuggestRequests must come after it to drop that lookup again.
			searchEditText.setText(title);
			searchEditText.setSelection(title.length());
			cancelSuggestRequests();
			hideSoftKeyboard();
			doSearchData.qw = title;
			if(doSearchData.qw!=null){
				// addKeyword returns the updated list, which replaces the field; the rows are
				// redrawn later in showSearchResults or showSearchError.
				historyWords = SearchHistory.getInstance().addKeyword(doSearchData.qw);
			}
			if(searchRequest == null){
				searchRequest = ApiService.getInstance().search(doSearchData, new BaseResponseListener<SearchResponseData>() {
					
					@Override
					public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<SearchResponseData> response) {
						// The list is cleared on every reply, then rebuilt only when the reply's
						// qw equals the latest search word; searching x then y, a late reply for x
						// is skipped and no message is sent.
						searchResults.clear();
						if(doSearchData.qw.equals(((DoSearchData)request).qw)){
							if(code == BaseResponse.RESPONSE_CODE_OK){
								// Sections follow a fixed order: teachers, groups, live, albums,
								// courses, private albums. Each non-empty section gets a title row
								// followed by its items.
								if(response.data.teacherList!=null && response.data.teacherList.length > 0){
								    SearchListTitle titleResult = new SearchListTitle();
								    titleResult.title="老师";
									searchResults.add(titleResult);
									for(int i=0;i<response.data.teacherList.length;i++){
										searchResults.add(response.data.teacherList[i]);
									}
									// A more row is added only when the total exceeds one: two
									// teachers with teacherCount 5 give a title, two teacher rows
									// and a more row, four entries.
									if(response.data.teacherCount>1){
									    SearchListMore searchListMore = new SearchListMore();
									    searchListMore.type = 4;
									    searchListMore.text ="更多老师";
									    searchResults.add(searchListMore);
									}
								}
								if(response.data.groupList!=null && response.data.groupList.length > 0){
                                    SearchListTitle titleResult = new SearchListTitle();
                                    titleResult.title="学习群";
                                    searchResults.add(titleResult);
                                    for(int i=0;i<response.data.groupList.length;i++){
                                        searchResults.add(response.data.groupList[i]);
                                    }
                                    if(response.data.groupCount>1){
                                        SearchListMore searchListMore = new SearchListMore();
                                        searchListMore.type = 11;
                                        searchListMore.text ="更多学习群";
                                        searchResults.add(searchListMore);
                                    }
                                }
                                if(response.data.liveList!=null && response.data.liveList.length > 0){
                                    //缓存群信息
                                    LiveListManager.getInstance().cacheGroupInfos(Arrays.asList(response.data.liveList));
                                    SearchListTitle titleResult = new SearchListTitle();
                                    titleResult.title="直播课";
                                    searchResults.add(titleResult);
                                    for(int i=0;i<response.data.liveList.length;i++){
                                        searchResults.add(response.data.liveList[i]);
                                    }
                                    if(response.data.liveCount>1){
                                        SearchListMore searchListMore = new SearchListMore();
                                        searchListMore.type = 13;
                                        searchListMore.text ="更多直播课";
                                        searchResults.add(searchListMore);
                                    }
                                }
								if(response.data.albumList!=null && response.data.albumList.length > 0){
								    SearchListTitle titleResult = new SearchListTitle();
                                    titleResult.title="课单";
									searchResults.add(titleResult);
									for(int i=0;i<response.data.albumList.length;i++){
										searchResults.add(response.data.albumList[i]);
									}
									// Albums and courses judge by the returned array length
									// instead: ten or more items add a more row.
									if(response.data.albumList.length>=10){
									    SearchListMore searchListMore = new SearchListMore();
                                        searchListMore.type = 1;
                                        searchListMore.text ="更多课单";
                                        searchResults.add(searchListMore);
									}
								}
								if(response.data.courseList!=null && response.data.courseList.length > 0){
								    SearchListTitle titleResult = new SearchListTitle();
                                    titleResult.title="课";
									searchResults.add(titleResult);
									for(int i=0;i<response.data.courseList.length;i++){
										searchResults.add(response.data.courseList[i]);
									}
									if(response.data.courseList.length>=10){
									    SearchListMore searchListMore = new SearchListMore();
	                                    searchListMore.type = 2;
	                                    searchListMore.text ="更多课";
	                                    searchResults.add(searchListMore);
									}
								}
								// Private albums get a title and items but never a more row.
								if(response.data.privateAlbumList!=null && response.data.privateAlbumList.length > 0){
								    SearchListTitle titleResult = new SearchListTitle();
                                    titleResult.title="私密课单";
									searchResults.add(titleResult);
									for(int i=0;i<response.data.privateAlbumList.length;i++){
										searchResults.add(response.data.privateAlbumList[i]);
									}
								}
								// On a non-empty result the keyword is added to history again on
								// the handler's thread and the rows rebuilt.
								if(searchResults.size()>0){
    								if(doSearchData.qw!=null && doSearchData.qw.length() > 0){
    								    handler.post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                historyWords = SearchHistory.getInstance().addKeyword(doSearchData.qw);
                                                refreshHistoryViews();
                                            }
                                        });
    								}
								}
								// Posted after that runnable on the same handler, so the history
								// rows are rebuilt before showSearchResults runs.
								handler.sendEmptyMessage(MSG_SHOW_SEARCH_RESULT);
							} else {
							    Message msg1 = handler.obtainMessage();
							    msg1.what = MSG_SHOW_SEARCH_ERROR;
							    // The server message is shown when present, otherwise a fixed
							    // fallback text.
							    msg1.obj = msg!=null&&msg.length()>0?msg:"搜索失败";
                                handler.sendMessage(msg1);
							}
						}
					}
				});
			}else{
				// Later searches reuse the same request and listener, feeding them the same
				// doSearchData carrying its new qw.
				searchRequest.doGetMore(doSearchData);
			}
		}
	}
	
	/**
	 * Runs 300 ms after the last non-blank edit or box tap; it skips an empty qw, which the delete
	 * button sets.
	 */
	private Runnable suggestRunnable = new Runnable() {
        
        @Override
        public void run() {
            if(querySuggestData.qw == null || querySuggestData.qw.length()<=0){
                return;
            }
            requestSuggest();
        }
    };
    /**
     * Container of the hot words area, bound in cancelTasks and hidden while suggestions or
     * results are shown.
     */
    private LinearLayout hotLayout;
	/**
	 * The first call creates the request with its listener and registers it; later calls rerun it
	 * with doGetMore on the same querySuggestData. A reply is used only when it is OK and its
	 * request qw equals the current qw.
	 */
	private void requestSuggest(){
	    if(suggestRequest!=null){
            suggestRequest.doGetMore(querySuggestData);
        }else{
            suggestRequest = ApiService.getInstance().querySuggest(querySuggestData, new BaseResponseListener<QuerySuggestResponse>() {
                
                @Override
                public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<QuerySuggestResponse> response) {
                    if(code == BaseResponse.RESPONSE_CODE_OK && ((QuerySuggestData)request).qw.equals(querySuggestData.qw)){
                        suggestWords = response.data.list;
                        handler.sendEmptyMessage(MSG_SHOW_SUGGEST);
                    }
                }
            });
            addRequest(suggestRequest);
        }
	}
	
	/**
	 * Runs a search using the given string as the query word.
	 */
	@Override
	public void showPermissionDialog(String redirectUrl) {
	    search(redirectUrl);
	}

	/**
	 * Drops the delayed runnable and cancels a suggestion request in flight, so no stale
	 * suggestion list appears after edits or a search.
	 */
	private void cancelSuggestRequests() {
	    handler.removeCallbacks(suggestRunnable);
        if(suggestRequest!=null){
            suggestRequest.cancelRequest();
        }
    }
	/**
	 * The adapter always gets the words, even null. With at least one word the list shows and the
	 * hot area hides; otherwise the list hides and the hot area keeps its state.
	 */
	private void showSuggestList() {
		suggestAdapter.setWords(suggestWords);
		if (suggestWords != null && suggestWords.length > 0) {
			hotLayout.setVisibility(View.GONE);
		    suggestListView.setVisibility(View.VISIBLE);
		} else {
		    suggestListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the recommend area from scratch each time: one title row, then one inflated album
	 * row per recommended album.
	 */
	private void fillRecommendLayout() {
		recommendLayout.removeAllViews();
		View view = LayoutInflater.from(this).inflate(R.layout.item_search_list_title, null);
		TextView titleText = (TextView) view.findViewById(R.id.text_title);
		titleText.setText("推荐课程");
		recommendLayout.addView(view);
        recommendCoverSize = (int) getResources().getDimension(R.dimen.size_60dip);
        for (final Album album:recommendAlbums) {
            View albumView = LayoutInflater.from(this).inflate(R.layout.item_searchall_album, null);
            ImageView coverImage = (ImageView) albumView.findViewById(R.id.image_album_cover);
            TextView albumNameText = (TextView) albumView.findViewById(R.id.text_album_name);
            TextView teacherNameText = (TextView) albumView.findViewById(R.id.text_teacher_name);
            TextView priceText = (TextView) albumView.findViewById(R.id.text_album_price);
            TextView courseCountText = (TextView) albumView.findViewById(R.id.text_album_coursecount);
            TextView popularityText = (TextView) albumView.findViewById(R.id.text_album_renqi);
            ImageView diveder = (ImageView) albumView.findViewById(R.id.image_divider);
            
            albumNameText.setText(album.name);
            // Each row shows name, course count, author and view count from the album.
            courseCountText.setText("("+album.courseCount+"课)");
            teacherNameText.setText(album.author);
            // A price above zero is divided by 100 and formatted to two decimals; zero or less
            // shows the free label.
            if (album.price > 0) {
                priceText.setText("￥ " + CommonUtils.formatTwoDecimals(album.price/100));
            } else {
                priceText.setText("免费");
            }
            popularityText.setText("人气 " + album.viewCount);
            // A failure loading one cover is only printed, so the rest of the list is still built.
            try {
                ImageFetcher3.getInstance().fetchImage(coverImage, BitmapUtils.addImageWidthParam(album.cover, recommendCoverSize), recommendCoverSize,R.drawable.album_default_icon, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clicking a row logs Search_recommend and opens the album screen with id and object.
            albumView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(SearchActivity.this, "Search_recommend");
                    Intent intent = new Intent(SearchActivity.this, AlbumActivity.class);
                    intent.putExtra("albumId", album.id);
                    intent.putExtra("album", album);
                    startActivity(intent);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
            recommendLayout.addView(albumView,params);
        }
		
	}
	
	/**
	 * Uses the search box's window token, so it works whichever view has focus in this window.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);// 隐藏
	}

	/**
	 * Prepares loadingDialog from BaseActivity with the loading text, centred; search calls it
	 * before each query.
	 */
	public void cancelRequests() {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setGravity(Gravity.CENTER);
	}
	
    /**
     * Builds a custom confirm dialog: sure clears SearchHistory, rebuilds rows from the returned
     * list and hides the history area; cancel only dismisses. The view is attached after show().
     */
    private void showClearHistoryDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.search_clear_history_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialogView.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                historyWords = SearchHistory.getInstance().clearHistory();
                // refreshHistoryViews leaves rows untouched for an empty list, so
                // hideHistoryLayout is what takes the history off screen.
                refreshHistoryViews();
                hideHistoryLayout();
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog width comes from a dimension resource and is applied through the window
        // attributes after the content is set.
        lp.width = (int) (getResources().getDimension(R.dimen.dialog_width));
        window.setAttributes(lp);
    }

}
