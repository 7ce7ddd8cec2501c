/*
 * Fills a ListView with word key and value pairs, reusing inflated rows through a holder kept in
 * the view tag. The constructor copies the given list into the adapter's own ArrayList, so later
 * changes to the caller's list are not shown. The class offers no way to replace the words
 * afterwards.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Word;

import java.util.ArrayList;

public class WordAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Word> words = new ArrayList<>();

	public WordAdapter(Context c, ArrayList<Word> words) {
		this.context = c;
		// The list is copied rather than kept, so the caller's list can change without affecting
		// the adapter.
		this.words.addAll(words);
	}

	@Override
	public int getCount() {
		return words.size();
	}

	@Override
	public Object getItem(int position) {
		return words.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WordViewHolder holder;
		if (convertView == null) {
			holder = new WordViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_question_link_report_word, null);
			holder.keyView = (TextView) convertView.findViewById(R.id.text_word_key);
			holder.valueView = (TextView) convertView.findViewById(R.id.text_word_value);
			convertView.setTag(holder);
		} else {
			holder = (WordViewHolder) convertView.getTag();
		}
		// The position comes from the ListView and is used directly, so an out-of-range index
		// makes ArrayList.get throw.
		Word word = words.get(position);
		holder.keyView.setText(word.getKey());
		holder.valueView.setText(word.getValue());
		return convertView;
	}

	/**
	 * Holds the key and value views of one inflated row.
	 */
	private class WordViewHolder {
		TextView keyView;
		TextView valueView;
	}
}
