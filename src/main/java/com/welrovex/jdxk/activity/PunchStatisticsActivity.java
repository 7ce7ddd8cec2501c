/*
 * Displays the clock statistics layout; the screen has no logic beyond setting its content view.
 */
package com.welrovex.jdxk.activity;

import android.os.Bundle;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;

public class PunchStatisticsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_statistics);
	}

}
