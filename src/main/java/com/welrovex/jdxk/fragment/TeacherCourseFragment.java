/*
 * Lists one teacher's courses in a LoadingListView, asking for 10 per request. onCreateView reads
 * "teacherId" from the arguments, builds the adapter and the request data, and fires the first
 * request. CourseLoaderListener and CourseRequestCallback, each given this fragment, drive later
 * requests and handle results. reloadCourses resets page, nextOrderPage, orderId and the list to
 * their starting values before requesting again.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.adapter.CourseAdapter;
import com.welrovex.jdxk.api.ApiClient;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.data.GetTeacherCoursesData;
import com.welrovex.jdxk.widget.LoadingListView;

import java.util.ArrayList;

public class TeacherCourseFragment extends BaseFragment {
	CourseAdapter adapter;
	LoadingListView listView;
	private long teacherId = 0;
	private View rootView;
	int page = 0;
	int nextOrderPage = 0;
	Handler handler = new CourseLoadHandler(this);
	ArrayList<Course> courses;
	GetTeacherCoursesData requestData;
	BaseRequest request;

	private void requestCourses() {
		// Keeps the latest request in request. The result is delivered through
		// CourseRequestCallback.
		request = ApiClient.getInstance().getTeacherCourses(requestData, new CourseRequestCallback(this));
	}

	public void reloadCourses() {
		page = 0;
		nextOrderPage = 0;
		// Restores the same zero orderId that a fresh request starts with, so the reload begins
		// from scratch.
		requestData.orderId = 0;
		courses.clear();
		adapter.setData(courses);
		requestCourses();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "教师详情_课程页";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(2130903099, null);
		Bundle bundle = getArguments();
		// getArguments must be non-null here. A missing "teacherId" key yields 0 by Bundle's
		// default.
		teacherId = bundle.getLong("teacherId");
		listView = (LoadingListView) rootView.findViewById(R.id.course_reflist);
		courses = new ArrayList<Course>();
		adapter = new CourseAdapter(getActivity(), courses, -1L, -2);
		listView.setAdapter(adapter);
		listView.setLoaderListener(new CourseLoaderListener(this));
		listView.setOnItemClickListener(new CourseItemClickListener(this));
		requestData = new GetTeacherCoursesData();
		requestData.teacherId = teacherId;
		requestData.pageSize = 10;
		requestCourses();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Rows are refreshed when the fragment is shown again, and again on every resume.
		if (!hidden) {
			// Rows are redrawn when the fragment becomes visible again.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
}
