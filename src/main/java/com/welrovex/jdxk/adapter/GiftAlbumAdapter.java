/*
 * Holds a list of gift albums and renders each one as a row showing only the album name, reusing
 * recycled rows through a holder that caches the name view.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GiftAlbum;

import java.util.ArrayList;

/**
 * 任务选择专辑列表Adapter
 */
public class GiftAlbumAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<GiftAlbum> albums;

    private class ViewHolder {
        TextView nameText;
    }

    public GiftAlbumAdapter(Context context) {
        this.context = context;
        albums = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a null view is inflated; a recycled view is assumed to carry the holder tag set
        // below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_select_album, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_album_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(albums.get(position).name);
        return convertView;
    }

    /**
     * 设置数据
     */
    public void setAlbums(ArrayList<GiftAlbum> albums) {
        // Copies the given albums into the adapter's own list, so the caller's list can change
        // afterwards. This does not call notifyDataSetChanged itself, and a null argument would
        // fail in addAll.
        this.albums.clear();
        this.albums.addAll(albums);
    }
}
