/*
 * Supplies CompoentLayout page views for a course, one per entry in the pages list, reusing
 * convertView when one is passed. Each bind hands the layout the page map, main-page flag, course
 * id, mode and the constructor's listeners, plus the CheckListener given with that call. After
 * binding, a page whose attr version is not decomposable against the versions array shows an
 * update prompt and is flagged as needing support. The list is kept by reference, so getCount
 * follows any changes the caller makes to it.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.view.View;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.compoent.compoentview.CompoentLayout;
import com.welrovex.jdxk.compoent.factory.BlankParser;
import com.welrovex.jdxk.compoent.listener.CheckListener;
import com.welrovex.jdxk.compoent.widget.answertext.FlipCardView;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.widget.CustomScorollView;

import java.util.ArrayList;
import java.util.HashMap;

public class CoursePageAdapter extends ListenerPageAdapter {

	private Context context;
	private Course course;
	private ArrayList<Course.CoursePage> pages;
	private int[] versions;
	private int mode;
	private boolean mainPage;
	private CommentListener courseListener;
	private HashMap<Long, Course.CoursePage> pageMap;
	private FlipCardView.OnFlipCardClickListener flipListener;
	private CustomScorollView.OnScrollStateChangeListener scrollCallback;
	private CustomScorollView.OnScrollOutTouchListener scrollListener;

	public CoursePageAdapter(Context c, Course course, int mode,
			CommentListener listener, ArrayList<Course.CoursePage> pages,
			int[] versions, CustomScorollView.OnScrollOutTouchListener scrollListener,
			boolean mainPage, HashMap<Long, Course.CoursePage> pageMap,
			FlipCardView.OnFlipCardClickListener flipListener,
			CustomScorollView.OnScrollStateChangeListener scrollCallback) {
		this.context = c;
		this.course = course;
		this.pages = pages;
		this.versions = versions;
		this.mode = mode;
		this.mainPage = mainPage;
		this.pageMap = pageMap;
		this.courseListener = listener;
		this.scrollListener = scrollListener;
		this.flipListener = flipListener;
		this.scrollCallback = scrollCallback;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public View getView(View convertView, int position, CheckListener listener) {
		// Positions outside the list skip binding and get a new, empty CompoentLayout.
		if (position >= 0 && position < getCount()) {
			View pageView = convertView;
			// Inside this branch the position is already in range, so a new layout is made only
			// when convertView is null. A recycled view must be a CompoentLayout, because it is
			// cast below.
			if (pageView == null || position < 0 || position >= getCount()) {
				pageView = new CompoentLayout(this.context);
			}

			Course.CoursePage cPage = pages.get(position);
			((CompoentLayout) pageView).setPages(pageMap);
			((CompoentLayout) pageView).setIsMainPage(mainPage);
			((CompoentLayout) pageView).bindPage(cPage, this.course.id,
					this.mode, this.courseListener, this.course,
					this.scrollListener, listener, this.flipListener,
					this.scrollCallback);

			// pages of a version this app cannot show get a prompt instead
			if (cPage.attr != null) {
				// The check runs after bindPage, so the prompt is applied on top of the bound
				// content. Pages with a null attr never get the prompt.
				if (!BlankParser.isDecomposable(versions, cPage.attr.version)) {
					((CompoentLayout) pageView).showUpdatePrompt();
					// This sets the flag on the shared CoursePage instance, so the caller's list
					// sees it. Nothing here sets it back to false.
					cPage.setNeedSupport(true);
				}
			}

			return pageView;
		}

		return new CompoentLayout(context);
	}

	public Object getItem(int position) {
		// An out-of-range index makes ArrayList.get throw, and that is turned into a null result.
		try {
			return pages.get(position);
		} catch (Exception e) {
			return null;
		}
	}
}
