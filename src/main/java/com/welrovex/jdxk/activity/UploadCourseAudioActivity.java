/*
 * Loads a list of audio upload items for the group named by the groupTid extra and shows it in a
 * ListView. onCreate binds the views first, then starts a LoadUploadListTask on the thread pool
 * with an empty list and this activity as its callback. When onComplete runs, the list is shown
 * through an UploadAudioAdapter and the empty view is toggled by the list size.
 */
package com.welrovex.jdxk.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.UploadAudioAdapter;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.UploadAudioListItem;
import com.welrovex.jdxk.download.LoadUploadListTask;

import java.util.ArrayList;
import java.util.List;

public class UploadCourseAudioActivity extends BaseActivity implements LoadUploadListTask.LoadCallback{

    private List<UploadAudioListItem> audioItems;
    private ListView listView;
    private UploadAudioAdapter adapter;
    private LinearLayout emptyView;
    private long groupTid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_courses);
        pendingTag="上课录音上传列表页";
        cancelTasks();
        loadAudioList();
    }

    /**
     * Binds the views and wires the back control to finish; this must run before loadAudioList
     * because onComplete uses listView and emptyView.
     */
    private void cancelTasks() {
        listView=(ListView) findViewById(R.id.listview);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView=(TextView)findViewById(R.id.title_text);
        titleView.setText("上课录音");
        emptyView=(LinearLayout)findViewById(R.id.empty_view);
    }

    private void loadAudioList() {
        // A missing extra gives -1, which is still passed on to the task and the adapter.
        groupTid = getIntent().getLongExtra("groupTid",-1);
        // The task and the adapter get this same list object, so whatever it holds at onComplete
        // is what the list shows.
        audioItems =new ArrayList<>();
        new LoadUploadListTask(this, audioItems, this,groupTid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onComplete() {
        if (audioItems != null) {
            // The adapter is built once; later completions only refresh it.
            if (adapter == null) {
                adapter = new UploadAudioAdapter(this, audioItems, groupTid);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // 0 items shows the empty view, any other count hides it.
            if(audioItems.size()>0){
                emptyView.setVisibility(View.GONE);
            }
            else{
                emptyView.setVisibility(View.VISIBLE);
            }
        }

    }

}
