/*
 * Renders mixed search results (Album, Course, Teacher, Group and LiveListBean objects held in one
 * untyped list), picking a layout from each element's runtime class. Holders are cached per view
 * type under the tag key R.id.tag_first + type, so a recycled view of another type is inflated
 * again. Each type's branch casts the element and fills its name, a price converted from
 * hundredths, extra info and an image. setItems replaces the data and refreshes, ignoring null.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean;
import com.welrovex.jdxk.utils.CalendarUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.ArrayList;

public class SearchAllAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Raw list whose elements may be any of the handled classes; the type is resolved with
	 * instanceof at bind time.
	 */
	private ArrayList items = new ArrayList();
	private int coverSize;

	public SearchAllAdapter(Context context, ArrayList list) {
		this.context = context;
		coverSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
		// A null list leaves the adapter empty rather than failing.
		if(list != null)
			items.addAll(list);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int i){
		return items.get(i);
	}

	@Override
	public int getItemViewType(int position) {
		Object seachdata = items.get(position);
		// Album maps to 0, Course to 1, Teacher to 2, Group to 3 and LiveListBean to 4; any other
		// class falls back to 2.
		if(seachdata instanceof  Album)
			return 0;
		else if(seachdata instanceof  Course)
			return 1;
		else if(seachdata instanceof  Teacher)
			return 2;
		else if(seachdata instanceof  Group)
			return 3;
		else if(seachdata instanceof LiveListBean)
			return 4;
		return 2;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct types returned above, which run from 0 to 4.
		return 5;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		SearchAllViewHolder holder = null;
		if(convertView == null || convertView.getTag(R.id.tag_first+itemViewType) == null){
			holder = new SearchAllViewHolder();
			// Each layout fills only the holder fields its type uses; the rest stay null, and
			// binding reads only the fields from its own branch.
			if(itemViewType == 1){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_searchall_course, null);
				holder.coverView = (RoundedImageView) convertView.findViewById(R.id.image_course_cover);
				holder.nameView = (TextView) convertView.findViewById(R.id.text_course_name);
				holder.teacherView = (TextView) convertView.findViewById(R.id.text_teacher_name);
				holder.priceView = (TextView) convertView.findViewById(R.id.text_course_price);
			}else if(itemViewType == 2){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_searchall_teacher, null);
				holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.teacher_avatar);
				holder.nameView = (TextView) convertView.findViewById(R.id.teacher_name);
				holder.directionView = (TextView) convertView.findViewById(R.id.text_teacher_category);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.teacher_ratingbar);
				holder.evaluateCountView = (TextView) convertView.findViewById(R.id.teacher_evaluate_count);
			}else if(itemViewType == 0){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_searchall_album, null);
				holder.coverView = (RoundedImageView) convertView.findViewById(R.id.image_album_cover);
				holder.nameView = (TextView) convertView.findViewById(R.id.text_album_name);
				holder.teacherView = (TextView) convertView.findViewById(R.id.text_teacher_name);
				holder.priceView = (TextView) convertView.findViewById(R.id.text_album_price);
				holder.courseCountView = (TextView) convertView.findViewById(R.id.text_album_coursecount);
				holder.infoView = (TextView) convertView.findViewById(R.id.text_album_renqi);
			}else if(itemViewType == 3){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_searchall_group, null);
				// Groups and live items put their cover in avatarView, while albums and courses
				// use coverView.
				holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.image_group_cover);
				holder.nameView = (TextView) convertView.findViewById(R.id.text_group_name);
				holder.priceView = (TextView) convertView.findViewById(R.id.isg_text_price);
				holder.infoView = (TextView) convertView.findViewById(R.id.isg_text_category);
				holder.teacherView = (TextView) convertView.findViewById(R.id.text_teacher_name);
			}else if(itemViewType == 4){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_searchall_live, null);
				holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.image_live_cover);//封面
				holder.nameView = (TextView) convertView.findViewById(R.id.text_live_name);//直播课名字
				holder.priceView = (TextView) convertView.findViewById(R.id.text_live_price);//报名价格
				holder.infoView = (TextView) convertView.findViewById(R.id.isl_text_category);//直播课分类
				holder.startTimeView = (TextView) convertView.findViewById(R.id.text_live_starttime);//开始时间
				holder.teacherView = (TextView) convertView.findViewById(R.id.text_teacher_name);//直播课老师
			}
			convertView.setTag(R.id.tag_first+itemViewType, holder);
		}else{
			holder = (SearchAllViewHolder) convertView.getTag(R.id.tag_first+itemViewType);
		}
		if(itemViewType == 1){
			Course course = (Course) items.get(position);
			holder.nameView.setText(course.name);
			holder.teacherView.setText(course.author);
			// Price in hundredths: 2500 becomes 25.0, shown with two decimals; zero or less shows
			// the free label.
			if(course.price >0){
				double real_price = (double)course.price/100;
				holder.priceView.setText("￥ "+ CommonUtils.formatTwoDecimals(real_price));
			}else{
				holder.priceView.setText("免费");
			}
			try {
				ImageFetcher3.getInstance().fetchImage(holder.coverView, BitmapUtils.addImageWidthParam(course.cover, coverSize), coverSize, R.drawable.album_default_icon, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(itemViewType == 0){
			Album album = (Album) items.get(position);
			holder.nameView.setText(album.name);
			holder.courseCountView.setText("("+album.courseCount+"课)");
			holder.teacherView.setText(album.author);
			if(album.price >0){
				double real_price = (double)album.price/100;
				holder.priceView.setText("￥ "+ CommonUtils.formatTwoDecimals(real_price));
			}else{
				holder.priceView.setText("免费");
			}
			// infoView shows the view count for albums, the category name for groups and the
			// category name for live items.
			holder.infoView.setText("人气 "+album.viewCount);

			try {
				ImageFetcher3.getInstance().fetchImage(holder.coverView, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.album_default_icon, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(itemViewType == 2){
			Teacher teacher = (Teacher) items.get(position);
			holder.nameView.setText(teacher.title);
			holder.evaluateCountView.setText("("+teacher.feedbackNum+")");
			// Same half-star rounding as elsewhere: 3.75 gives 37 - 30 = 7, so three stars plus a
			// half, and ratings below 1 hide the stars and the count.
			int starTemp = (int)(teacher.feedbackStar*10);
			int starfirst = (int)teacher.feedbackStar;
			if(starfirst < 1){
				holder.ratingBar.setVisibility(View.INVISIBLE);
				holder.evaluateCountView.setVisibility(View.INVISIBLE);
			}else{
				holder.ratingBar.setVisibility(View.VISIBLE);
				holder.evaluateCountView.setVisibility(View.VISIBLE);
				if(starTemp - 10*starfirst >= 8)
					holder.ratingBar.setRating(starfirst+1, false);
				else if(starTemp - 10*starfirst > 2)
					holder.ratingBar.setRating(starfirst, true);
				else
					holder.ratingBar.setRating(starfirst, false);
			}
			try {
				ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(teacher.avatar, coverSize), coverSize, R.drawable.avatar_default, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			StringBuilder builder = new StringBuilder();
			if(teacher.direction != null && teacher.direction.length > 0){
				// itemCount ends up as the smaller of 3 and the number of directions.
				int itemCount = 3;
				if(teacher.direction.length >= 3)
					itemCount = 3;
				else
					itemCount = teacher.direction.length;
				// Names are joined with " | ": five directions show only the first three as "A | B
				// | C", and two show "A | B".
				for(int i = 0; i < itemCount;i++)
				{
					builder.append(teacher.direction[i].name);
					if(i < itemCount-1)
						builder.append(" | ");
				}
			}
			// With no directions the text is hidden with INVISIBLE, which keeps the row height
			// stable.
			if(builder.length() > 0){
				holder.directionView.setText(builder);
				holder.directionView.setVisibility(View.VISIBLE);
			}else{
				holder.directionView.setVisibility(View.INVISIBLE);
			}
		}else if(itemViewType == 3){
			Group group = (Group) items.get(position);
			holder.nameView.setText(group.name);
			// Assumes every group has a non-null creator.
			holder.teacherView.setText(group.creator.name);
			if(group.category != null){
				holder.infoView.setText(group.category.name);
			}else{
				// Reset to empty so a recycled row does not keep another group's category.
				holder.infoView.setText("");
			}
			if(group.price >0){
				double real_price = (double)group.price/100;
				holder.priceView.setText("￥ "+ CommonUtils.formatTwoDecimals(real_price));
			}else{
				holder.priceView.setText("免费");
			}
			try {
				ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(group.cover, coverSize), coverSize, R.drawable.avatar_default, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(itemViewType == 4){
			LiveListBean liveIten = (LiveListBean)items.get(position);
			holder.nameView.setText(liveIten.name);//直播课名字
			holder.teacherView.setText(liveIten.teacherName);//直播课老师名字
			holder.infoView.setText(liveIten.categoryName);//直播课所在类型
			if(liveIten.price > 0){//设置直播课价格
				// Dividing by 100.0 keeps the fraction: 1999 becomes 19.99.
				double real_price = liveIten.price /100.0;
				holder.priceView.setText("￥ "+ CommonUtils.formatTwoDecimals(real_price));
			}else{
				holder.priceView.setText("免费");
			}
			// The start is shown with month, day, hour and minute, and the end with hour and
			// minute only.
			holder.startTimeView.setText("时间："+ CalendarUtils.formatTime(liveIten.startTime,"MM月dd日 HH:mm")+"-"+CalendarUtils.formatTime(liveIten.endTime,"HH:mm"));

			try {//直播课封面
				ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(liveIten.cover, coverSize), coverSize, R.drawable.avatar_default, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	private class SearchAllViewHolder{
		RoundedImageView coverView;
		TextView nameView;
		RatingBar ratingBar;
		TextView evaluateCountView;
		TextView directionView;
		TextView teacherView;
		TextView priceView;
		TextView courseCountView;
		TextView infoView;
		TextView startTimeView;//直播课开始时间
		RoundedImageView avatarView;//头像或封面
	}

	/**
	 * null is ignored and keeps the current items; any other list replaces them and refreshes the
	 * widget.
	 */
	public void setItems(ArrayList list) {
		if(list != null){
            this.items.clear();
            this.items.addAll(list);
            this.notifyDataSetChanged();
        }
	}
}
