/*
 * Shows a grid of report items. The grid's adapter comes from a ReportGridAdapterFactory built
 * with this fragment, and item taps go to a ReportItemClickListener.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Course.CoursePage;

import java.util.ArrayList;

public class ExerciseReportFragment extends BaseFragment {

	private GridView gridView;
	int pageCount;
	ArrayList<CoursePage> courses;
	ReportGridAdapter gridAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root view is returned unattached and the fragment
		// manager adds it to the container.
		View rootView = inflater.inflate(2130903088, null);
		gridView = (GridView) rootView.findViewById(R.id.report_list);
		gridView.setOnItemClickListener(new ReportItemClickListener(this));
		gridView.setAdapter(new ReportGridAdapterFactory(this));

		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		return rootView;
	}
}
