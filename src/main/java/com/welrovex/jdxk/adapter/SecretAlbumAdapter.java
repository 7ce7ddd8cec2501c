/*
 * Lists private albums with a cover, a one-based position number, name, author, alias name and
 * token, reusing rows through a holder kept in the view's tag. The adapter keeps its own copy of
 * the album list and changes its contents only in setAlbums.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;

import java.util.ArrayList;

public class SecretAlbumAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Album> albums;
    private int coverSize;

    /**
     * albums must be non-null, since addAll throws on null; the entries are copied into a new
     * list, so the caller's list stays separate.
     */
    public SecretAlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = new ArrayList<Album>();
        this.albums.addAll(albums);
        // Covers here are requested at the 100dip size, truncated to whole pixels.
        coverSize = (int) context.getResources().getDimension(R.dimen.size_100dip);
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        SecretAlbumHolder holder = null;
        if (view == null) {
            holder = new SecretAlbumHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_list_secret_album, null);
            holder.cover = (ImageView) view.findViewById(R.id.cover);
            holder.positionText = (TextView) view.findViewById(R.id.position);
            holder.albumNameText = (TextView) view.findViewById(R.id.album_name);
            holder.teacherNameText = (TextView) view.findViewById(R.id.teacher_name);
            holder.aliasNameText = (TextView) view.findViewById(R.id.alias_name);
            holder.tokenText = (TextView) view.findViewById(R.id.token);
            view.setTag(holder);
        } else {
            holder = (SecretAlbumHolder) view.getTag();
        }
        final Album album = albums.get(position);
        // The fetch falls back to the default album icon, and any exception it throws is dropped,
        // so the text fields below are still bound.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.album_default_icon, false);
        } catch (Exception e) {
        }
        // Numbers rows from one: position 0 shows "1." and position 9 shows "10.".
        holder.positionText.setText((position + 1) + ".");
        holder.albumNameText.setText(album.name);
        holder.teacherNameText.setText(album.author);
        holder.aliasNameText.setText(album.aliasName);
        holder.tokenText.setText(album.token);
        return view;
    }

    /**
     * Does not notify the list; the caller must call notifyDataSetChanged for the new albums to
     * appear.
     */
    public void setAlbums(ArrayList<Album> albums) {
        this.albums.clear();
        this.albums.addAll(albums);
    }

    private class SecretAlbumHolder {
        ImageView cover;
        TextView positionText;
        TextView albumNameText;
        TextView teacherNameText;
        TextView aliasNameText;
        TextView tokenText;
    }
}
