/*
 * Shows one group's name and category from an inflated layout. Its check button opens
 * GroupActivity, passing the group id as the "groupId" extra. The id is captured by the click
 * listener when the view is built, so a later change to the shown texts does not change which
 * group opens.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.group.GroupActivity;

public class GroupItemView extends RelativeLayout {

	private TextView categoryNameView;
	private TextView groupNameView;

	public GroupItemView(Context context, final long groupId, String groupName, String categoryName) {
		this(context, null, groupId, groupName, categoryName);
	}

	public GroupItemView(Context context, AttributeSet attrs, final long groupId, String groupName, String categoryName) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.compoent_group, this, true);
		this.categoryNameView = (TextView) view.findViewById(R.id.category_name);
		this.groupNameView = (TextView) view.findViewById(R.id.group_name);
		categoryNameView.setText(categoryName);
		groupNameView.setText(groupName);

		view.findViewById(R.id.check_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, GroupActivity.class);
				intent.putExtra("groupId", groupId);
				context.startActivity(intent);
			}
		});

	}
}
