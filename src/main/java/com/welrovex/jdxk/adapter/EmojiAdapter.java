/*
 * Backs one page of an emoji grid: the page starts at startIndex in EmojiData and holds at most 32
 * cells. A delete key sits in the last cell and also right after the final emoji, so a short last
 * page ends with delete.
 */
package com.welrovex.jdxk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.EmojiData;

public class EmojiAdapter extends BaseAdapter {
    private Context context;
    // 本页第一个表情的序号
    private int startIndex;

    public EmojiAdapter(Context context, int startIndex) {
        this.context = context;
        this.startIndex = startIndex;
    }

    @Override
    public int getCount() {
        // The +1 makes room for the delete key after the final emoji; for example, with 100 emojis
        // and startIndex 93 this gives 8 cells, ids 93 to 99 plus delete at id 100.
        return Math.min(EmojiData.getCount() - startIndex + 1, 32);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return startIndex + position;
    }

    @SuppressLint({ "ViewHolder", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh view for every cell and ignores convertView.
        View emojiView = LayoutInflater.from(context).inflate(R.layout.item_emoji, null);
        ImageView imgEmoji = (ImageView) emojiView.findViewById(R.id.imgEmoji);
        int count = EmojiData.getCount();
        int id = startIndex + position;
        // 每页最后一格及表情结束处显示删除键
        if (position == 31 || id == count) {
            imgEmoji.setBackgroundResource(R.drawable.emoji_del);
        } else {
            // Ids beyond count, which can occur only past the delete cell, get no image.
            if (id < count) {
                imgEmoji.setBackgroundDrawable(EmojiData.getDrawable(context, id));
            }
        }
        return emojiView;
    }
}
