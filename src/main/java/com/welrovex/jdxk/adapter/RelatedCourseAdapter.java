/*
 * Binds RelatedCourse entries into two kinds of row: section titles (albumOrCourse -11 or -12) and
 * content rows for every other value. Holders are stored under the tag key R.id.tag_first + view
 * type, so a recycled view of the other kind has no holder under that key and is inflated anew.
 * Content rows turn the price from hundredths into a currency string and round the feedback star
 * into a RatingBar value with an optional half. They load cover and avatar images through
 * ImageFetcher3 and attach click handlers that log Umeng events and open a teacher, album or
 * course screen. setCourses swaps the data without refreshing the list.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.bean.CourseRelated.RelatedCourse;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class RelatedCourseAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<RelatedCourse> courses;
	/**
	 * Pixel size taken from a dimension resource; it serves both as the width parameter added to
	 * image URLs and as the fetch size.
	 */
	private int coverSize;

	public RelatedCourseAdapter(Activity activity, ArrayList<RelatedCourse> courses) {
		context = activity;
		this.courses = new ArrayList<RelatedCourse>();
		// The caller's list is copied, so later changes to it do not reach the adapter; courses
		// must be non-null.
		this.courses.addAll(courses);
		coverSize = (int) activity.getResources().getDimension(R.dimen.size_75dip);
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {// 获取分类的标志位
		// 0 (album) and 1 (course) map to content type 0, -11 and -12 map to title type 1, and any
		// other value also falls back to content type 0.
		if(courses.get(position).albumOrCourse == 0 || courses.get(position).albumOrCourse == 1 )
			return 0;
		else if(courses.get(position).albumOrCourse == -11 || courses.get(position).albumOrCourse == -12 )
			return 1;
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, which are 0 and 1.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewtype = getItemViewType(position);
		RelatedCourseViewHolder holder = null;
		// A view built for the other type has nothing stored under this type's key, so it is
		// discarded and a matching layout is inflated.
		if(convertView == null || convertView.getTag(R.id.tag_first+viewtype) == null){
			holder = new RelatedCourseViewHolder();
			if(viewtype == 0){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_course_related, null);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.image_recommend_cover);
				holder.nameView = (TextView) convertView.findViewById(R.id.text_recommend_name);
				holder.teacherView = (TextView) convertView.findViewById(R.id.text_teacher_name);
				holder.priceView = (TextView) convertView.findViewById(R.id.text_price);
				holder.courseCountView = (TextView) convertView.findViewById(R.id.text_course_count);
				holder.statusView = (TextView) convertView.findViewById(R.id.course_status);
				holder.feedbackCountView = (TextView) convertView.findViewById(R.id.text_feedback_count);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.feed_back_star);
				holder.recLayout = (RelativeLayout) convertView.findViewById(R.id.layout_rec);
				holder.avatarView = (RoundImageView) convertView.findViewById(R.id.rec_student_avatar);
				holder.reasonView = (TextView) convertView.findViewById(R.id.recommend_content);
			}else if(viewtype == 1){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_title_course_related, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
			}
			convertView.setTag(R.id.tag_first+viewtype, holder);
		}else{
			holder = (RelatedCourseViewHolder) convertView.getTag(R.id.tag_first+viewtype);
		}
        // Declared final so the click listeners created below capture this row's course.
        final RelatedCourse course = courses.get(position);
		if(viewtype == 0){
            holder.nameView.setText(course.name);
            holder.teacherView.setText(course.teacherName);
            // Prices are in hundredths: 1990 becomes 19.9 before two-decimal formatting. Zero or
            // negative shows the free label.
            if(course.price >0){
                double realprice = (double)course.price/100;
                holder.priceView.setText("￥"+ CommonUtils.formatTwoDecimals(realprice));
            }else
                holder.priceView.setText("免费");
			// A failed image load is only printed; the row still shows its text.
			try {
				ImageFetcher3.getInstance().fetchImage(holder.coverImage, BitmapUtils.addImageWidthParam(course.previewCover, coverSize), coverSize, R.drawable.album_default_icon, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.feedbackCountView.setText("评分 "+ CommonUtils.formatDecimal(course.feedback_star)+" ("+course.feedback_num+"人)");
			// starTemp holds the rating in whole tenths. For 2.5: 25 - 20 = 5, which lies in 3..7,
			// so two stars plus a half. For 1.875: 18 - 10 = 8, so two full stars. For 4.0: 0, so
			// four stars with no half.
			int starTemp = (int)(course.feedback_star*10);
			int starfirst = (int)course.feedback_star;
			// Ratings under 1 hide both the stars and the count. INVISIBLE keeps their space in
			// the layout.
			if(starfirst < 1){
				holder.ratingBar.setVisibility(View.INVISIBLE);
				holder.feedbackCountView.setVisibility(View.INVISIBLE);
			}else{
				holder.ratingBar.setVisibility(View.VISIBLE);
				holder.feedbackCountView.setVisibility(View.VISIBLE);
				if(starTemp - 10*starfirst >= 8)
					holder.ratingBar.setRating(starfirst+1, false);
				else if(starTemp - 10*starfirst > 2)
					holder.ratingBar.setRating(starfirst, true);
				else
					holder.ratingBar.setRating(starfirst, false);
			}

			// The teacher avatar and reason block show only for a non-empty recommendation reason,
			// and otherwise collapse with GONE.
			if(course.recommendReason != null &&  course.recommendReason.length()>0){
				holder.recLayout.setVisibility(View.VISIBLE);
				try {
					ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(course.teacherAvator, coverSize), coverSize, R.drawable.avatar_default, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				holder.reasonView.setText(course.recommendReason);
			}else{
				holder.recLayout.setVisibility(View.GONE);
			}

            // Listeners are replaced on every bind, so a recycled row never opens the previous
            // row's target.
            holder.teacherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TeacherActivity.class);
                    // CLEAR_TOP closes any activities above an existing instance of the target in
                    // the task, instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("teacherId", course.teacherId);
                    context.startActivity(intent);
                }
            });
			// For albums, the whole row and the status view open the same AlbumActivity screen,
			// with albumtype 0 and the tracking pvid.
			if(course.albumOrCourse == 0){
				holder.courseCountView.setText("("+course.courseCount+"课)");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(context, "Course_recommend");
                        Intent intent = new Intent(context, AlbumActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", "教师课单");
                        intent.putExtra("albumId", course.id);
                        intent.putExtra("albumtype", 0);
                        intent.putExtra("pvid", course.pvid);
                        context.startActivity(intent);
                    }
                });
                holder.statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(context, "Course_recommend");
                        Intent intent = new Intent(context, AlbumActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", "教师课单");
                        intent.putExtra("albumId", course.id);
                        intent.putExtra("albumtype", 0);
                        intent.putExtra("pvid", course.pvid);
                        context.startActivity(intent);
                    }
                });
			}else if(course.albumOrCourse == 1){
				// This event fires each time a course row is bound, not when it is clicked.
				HashMap<String,String> hashMap = new HashMap<String, String>();
				hashMap.put("source","recommend");
				MobclickAgent.onEvent(context,"CoursePage_report_recommand",hashMap);
				// Cleared explicitly because a recycled view may still show an album's course
				// count.
				holder.courseCountView.setText("");

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(context, "Course_recommend");
                        Intent intent = new Intent(context, CourseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("courseId", course.id);
                        intent.putExtra("pvid", course.pvid);
                        context.startActivity(intent);
                    }
                });
                holder.statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(context, "Course_recommend");
                        Intent intent = new Intent(context, CourseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("courseId", course.id);
                        intent.putExtra("pvid", course.pvid);
                        context.startActivity(intent);
                    }
                });
			}else{
				// Rows of other types drop their click handlers so they do not inherit a recycled
				// row's target.
				holder.courseCountView.setText("");
				convertView.setOnClickListener(null);
				holder.statusView.setOnClickListener(null);
			}
		}else{
			// -11 gets one fixed heading; -12 gets the other.
			if(course.albumOrCourse == -11)
                holder.titleView.setText("老师推荐");
			else
                holder.titleView.setText("相关课程");
		}
		return convertView;
	}

    private class RelatedCourseViewHolder{
        ImageView coverImage;
        TextView nameView;
        TextView teacherView;
        TextView priceView;
        TextView courseCountView;
        TextView statusView;

        RatingBar ratingBar;
        TextView feedbackCountView;

        RelativeLayout recLayout;
        RoundImageView avatarView;
        TextView reasonView;

        TextView titleView;//分类标题
    }

	/**
	 * Replaces the contents but does not call notifyDataSetChanged; the caller must do so for
	 * visible rows to update.
	 */
	public void setCourses(ArrayList<RelatedCourse> courses) {
        this.courses.clear();
		this.courses.addAll(courses);
	}
}
