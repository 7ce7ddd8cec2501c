/*
 * Shows suggested words one per row and reports a tapped word to a registered listener. setWords
 * copies the array and redraws. Each row's holder is also its click listener and reads the word
 * from its text view when tapped. A divider separates rows and is hidden under the last one.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;

/**
 * 建议词列表Adapter
 */
public class WordListAdapter extends BaseAdapter {
    private Context context;
    private String[] words;
    private OnWordClickListener itemClickListener;

    public WordListAdapter(Context context) {
        this.context = context;
        // Starts as an empty array so getCount and getView work before setWords is called.
        words = new String[0];
    }

    @Override
    public int getCount() {
        return words.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return words[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_suggest_word_list, null);
            holder = new WordViewHolder();
            holder.divider = (ImageView) convertView.findViewById(R.id.image_divider_line);
            holder.wordText = (TextView) convertView.findViewById(R.id.text_suggest_word);
            convertView.setTag(holder);
        } else {
            holder = ((WordViewHolder) convertView.getTag());
        }
        holder.wordText.setText(words[position]);
        // The holder reads the text at click time, so a recycled row reports the word it shows
        // now, not the one it first showed.
        holder.wordText.setOnClickListener(holder);
        // Only the last row loses its divider; for example, with 3 words the row at position 2
        // hides it.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void setWords(String[] words) {
        if (words != null) {
            // clone copies the array itself, so later writes to the caller's array do not change
            // the list. A null argument becomes an empty list.
            this.words = words.clone();
        } else {
            this.words = new String[0];
        }
        notifyDataSetChanged();
    }

    private class WordViewHolder implements OnClickListener {
        ImageView divider;
        TextView wordText;

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set; setting null turns reporting off again.
            if (itemClickListener != null) {
                itemClickListener.onWordClick(wordText.getText().toString());
            }
        }
    }

    public void setOnWordClickListener(OnWordClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnWordClickListener {
        void onWordClick(String word);
    }
}
