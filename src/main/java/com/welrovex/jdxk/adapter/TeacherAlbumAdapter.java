/*
 * Shows a teacher's albums as rows with a cover, name, view count, price, category, and either a
 * course count or a subscription badge. The list is copied in the constructor and replaced through
 * setAlbums. getView reads each Album and fills a recycled row through a holder. Cover requests
 * are sized to a fixed 100dip edge that is converted to pixels once.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;

import java.util.ArrayList;

/**
 * 老师专辑列表
 */
public class TeacherAlbumAdapter extends BaseAdapter {
    private ArrayList<Album> albums = new ArrayList<>();
    private Context context;
    private ListView listView;
    private int coverSize;
    /**
     * coverSize is used both as the width parameter added to the image URL and as the fetch size,
     * so the image requested matches the size shown.
     */
    public TeacherAlbumAdapter(ArrayList<Album> albumList, Context context, ListView listView) {
        albums.addAll(albumList);
        this.context = context;
        this.listView = listView;
        this.coverSize = (int) context.getResources().getDimension(R.dimen.size_100dip);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumItemHolder holder;
        if (convertView == null) {
            // listView is passed as parent with attachToRoot false, so the XML layout params
            // resolve against the list without attaching the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_teacher_album, listView, false);
            holder = new AlbumItemHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.albumName = (TextView) convertView.findViewById(R.id.album_name);//专辑名称
            holder.courseNum = (TextView) convertView.findViewById(R.id.course_num);//课程数目
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.watchedCount = (TextView) convertView.findViewById(R.id.watched_count);
            holder.tags = (TextView) convertView.findViewById(R.id.tags);
            holder.allAlbumLayout = (LinearLayout) convertView.findViewById(R.id.all_album);
            holder.eliteIcon = (ImageView) convertView.findViewById(R.id.elite);
            holder.priceView = (TextView) convertView.findViewById(R.id.price);
            holder.subscribeTag = (ImageView) convertView.findViewById(R.id.subscribe_tag);
            convertView.setTag(holder);
        } else {
            holder = (AlbumItemHolder) convertView.getTag();
        }
        final Album album = albums.get(position);
        // GONE rather than INVISIBLE, so a row that isn't elite keeps no space for the badge.
        if (album.elite) {
            holder.eliteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.eliteIcon.setVisibility(View.GONE);
        }
        // Image loading exceptions are caught and printed, so one bad cover doesn't stop the rest
        // of the row from being filled.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.album_default_icon,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.albumName.setText(album.name);
        holder.watchedCount.setText("" + album.viewCount);
        holder.courseNum.setText("共" + album.courseCount + "课");
        // Price arrives in hundredths: zero or less shows free, and 2500 becomes 25.0 before
        // formatting.
        double price = (double) album.price / 100;
        if (price <= 0) {
            holder.priceView.setText("免费");
        } else {
            holder.priceView.setText("￥" + CommonUtils.formatTwoDecimals(price));
        }
        holder.tags.setText(album.categoryName);
        // Type 2 albums show the subscription badge in place of the course count. INVISIBLE keeps
        // space for both views, so the row doesn't shift between types.
        if (album.type == 2) {
            holder.subscribeTag.setVisibility(View.VISIBLE);
            holder.courseNum.setVisibility(View.INVISIBLE);
        } else {
            holder.subscribeTag.setVisibility(View.INVISIBLE);
            holder.courseNum.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private class AlbumItemHolder {
        ImageView cover, eliteIcon, subscribeTag;
        TextView albumName, courseNum, watchedCount, tags, priceView;
        RatingBar ratingBar;
        LinearLayout allAlbumLayout;
    }

    /**
     * Replaces the contents in place without calling notifyDataSetChanged, so rows keep their old
     * data until the list redraws.
     */
    public void setAlbums(ArrayList<Album> albums) {
        this.albums.clear();
        this.albums.addAll(albums);
    }
}
