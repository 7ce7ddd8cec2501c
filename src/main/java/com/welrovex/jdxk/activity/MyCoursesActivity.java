/*
 * Shows the user's purchased courses in a list, keeping the course records in a course store and
 * their ids in a locally stored album. On create it wires the views, starts a paged course request
 * of ten per page and registers a receiver for three purchase and collect-state broadcasts.
 * saveCourses writes given courses to the store and appends their ids, while showCourses reads
 * every stored id back into the adapter's list. courseIds is loaded lazily by whichever of these
 * runs first and is written back to the album when the activity is destroyed.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CourseAdapter2;
import com.welrovex.jdxk.db.AlbumStore;
import com.welrovex.jdxk.db.CourseStore;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.manager.ApiClient;
import com.welrovex.jdxk.manager.AppDataManager;
import com.welrovex.jdxk.util.CourseConverter;
import com.welrovex.jdxk.util.ToastUtils;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetMyCoursesData;
import com.welrovex.jdxk.widget.list.SlideLoadingListView;
import com.welrovex.jdxk.widget.list.SlideMode;

import java.util.ArrayList;

public class MyCoursesActivity extends BaseActivity {

    /**
     * Ordered ids of stored courses; null until loadCourseIds runs, then never null again.
     */
    private ArrayList<Long> courseIds;

    BaseRequest<BaseResponseData> request ;
    SlideLoadingListView courseListView ;
    CourseAdapter2 adapter ;
    LinearLayout bottomLayout ;

    ArrayList<Course> courses ;
    GetMyCoursesData requestData ;
    int offset = 0 ;
    int total = 0 ;

    LinearLayout noticeLayout ;
    ImageView noticeImage ;

    Handler handler = new CoursesHandler(this);


    private CourseReceiver receiver ;
    private Album album;

    private void registerReceivers() {
        // The receiver object is reused if it already exists, and one filter covers all three
        // actions.
        if (receiver == null) {
            receiver = new CourseReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.buynewcourse");
        filter.addAction("com.welrovex.jdxk.buynewalbum");
        filter.addAction("com.welrovex.jdxk.coursecollectstatechange");
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "默认已购课程页" ;
        pageType = 1 ;
        setContentView(R.layout.activity_mycourses);
        findViews() ;
        initList();
        registerReceivers() ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100 && data!=null){
            // The extra defaults to true, so a result without it counts as success and only an
            // explicit false shows the failure toast.
            boolean flag = data.getBooleanExtra("success",true);
            if(!flag){
                ToastUtils.show(this,getResources().getString(R.string.status_fail));
            }
        }
    }

    private void findViews(){
        courseListView = (SlideLoadingListView) findViewById(R.id.courses);
        findViewById(R.id.back).setOnClickListener(new BackClickListener(this));

        noticeLayout = (LinearLayout) findViewById(R.id.error_notice);
        // The error notice and its image start invisible and the bottom bar starts gone, so none
        // of them shows before loading.
        noticeLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.retry_img).setOnClickListener(new RetryClickListener(this));
        noticeImage = (ImageView) findViewById(R.id.notice_image);
        noticeImage.setVisibility(View.INVISIBLE);

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottomLayout.setVisibility(View.GONE);
    }
    private void initList() {
        AppDataManager.getInstance().refresh();
        courseListView.setSlideMode(SlideMode.NONE);

        courses = new ArrayList<Course>() ;
        // The adapter is built on the same courses list that showCourses later fills.
        adapter = new CourseAdapter2(this, courses,courseListView,0);
        courseListView.setAdapter(adapter);
        courseListView.setLoaderListener(new LoaderListener(this));
        courseListView.setOnItemClickListener(new ItemClickListener(this));

        requestData = new GetMyCoursesData() ;
        // Only pageSize is set here, and the request is sent at once with these values.
        requestData.pageSize = 10 ;
        loadCourses() ;
    }
    final void showCourses(){
        if(courseIds==null){
            loadCourseIds();
        }
        CourseStore courseStore = new CourseStore(this);
        // Ids whose stored record deserializes to null are skipped, so the list can be shorter
        // than courseIds.
        for(int i=0;i<courseIds.size();i++){
            Course course = CourseConverter.deserialize(courseStore.load(courseIds.get(i)));
            if(course!=null) {
                courses.add(course);
            }
        }
        // With no courses loaded the adapter is left untouched and message 202 is not sent.
        if(courses.size()>0){
            adapter.setCourses(courses);
            adapter.notifyDataSetChanged();
            handler.sendEmptyMessage(202);
        }
    }
    private void loadCourseIds() {
        AlbumStore albumStore = new AlbumStore(this);
        // the locally stored album with id -100 keeps the ids of the purchased courses
        album = albumStore.load(-100l);
        if(album!=null&&album.courseids!=null){
            courseIds = CourseConverter.parseIds(album.courseids);
        }else{
            courseIds = new ArrayList<Long>();
        }
    }
    final void saveCourses(ArrayList<Course> courses){
        CourseStore courseStore = new CourseStore(this);
        for(int i=0;i<courses.size();i++){
            // Ids are loaded lazily on the first pass, so an empty list never loads them; each
            // saved course's id is appended after the earlier ones.
            if(courseIds==null) {
                loadCourseIds();
            }
            Course course = courses.get(i);
            courseStore.save(CourseConverter.serialize(course),course.id);
            courseIds.add(course.id);
        }
    }

    final void loadCourses() {
        // Any earlier request is cancelled before a new one is started with the same requestData.
        if(request != null) {
            request.cancelRequest();
        }
        request = ApiClient.getInstance().request(requestData,
                new CoursesRequestCallback(this)) ;
    }

    private void unregisterReceivers() {
        this.unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy() ;
        unregisterReceivers() ;
        // Whatever ids were gathered while the screen was open are stored back under album -100.
        new AlbumStore(this).saveCourseIds(courseIds,-100l);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are redrawn on every return to this screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished() {
        super.onLoadFinished();
        // Here the bar is made invisible, so it keeps its space, unlike the GONE set in findViews.
        findViewById(R.id.bottom_layout).setVisibility(View.INVISIBLE);
    }
}
