/*
 * Shows a single photo, given as the "url" extra, in a ViewPager of BigPickPhotoFragment pages and
 * reports back through setResult. The left title button returns the photo list minus any keys in
 * removedPhotos. The delete button returns "delete" true together with the caller's "position", so
 * the caller removes the photo from its own list.
 */
package com.welrovex.jdxk.activity.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.fragment.BigPickPhotoFragment;
import com.welrovex.jdxk.widget.viewpager.ViewPagerFixed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BigClockImageActivity extends BaseActivity {

	private ArrayList<String> photos;
	private ArrayList fragments;
	private ViewPagerFixed viewPager;
	private TabFragmentAdapter adapter;
	/**
	 * Keys are photo paths to drop from the list returned by the back button.
	 */
	private HashMap<String, Boolean> removedPhotos;
	private ImageView deleteButton;
	/**
	 * The photo's index in the caller's list, read from the intent and echoed back on delete.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingTag = "打卡图片大图页";
		setContentView(R.layout.activity_big_clock_image);
		viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal is by value, so every occurrence matching a key is dropped before the
				// list is returned under "photos".
				for (Map.Entry<String, Boolean> entry : removedPhotos.entrySet()) {
					String key = entry.getKey();
					photos.remove(key);
				}
				Intent intent = new Intent();
				intent.putExtra("photos", photos);
				setResult(RESULT_OK, intent);
				finish();
			}

		});
		deleteButton = (ImageView) findViewById(R.id.title_right);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_photo_delete));

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("delete", true);
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);
				finish();
				finish();
			}

		});
		removedPhotos = new HashMap<>();
		position = getIntent().getIntExtra("position", 0);
		String url = getIntent().getStringExtra("url");

		photos = new ArrayList<>();
		photos.add(url);
		fragments = new ArrayList();
		// The adapter starts with an empty list; loadFragments then builds one fragment per photo
		// and passes it in through setFragments.
		adapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
		loadFragments();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(0);
	}

	private void loadFragments() {
		if (photos != null) {
			fragments = new ArrayList<>();
			for (int i = 0; i < photos.size(); i++) {
				String url = photos.get(i);
				fragments.add(BigPickPhotoFragment.createWithPath(url));
			}
			adapter.setFragments(fragments);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Every page change resets the delete icon.
			deleteButton.setImageDrawable(ContextCompat.getDrawable(BigClockImageActivity.this, R.drawable.icon_photo_delete));
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
}
