/*
 * Turns a list of Album records into recycled list rows, caching each row's child views in a
 * holder that is stored as the view's tag. The constructor and setAlbums copy the caller's albums
 * into this adapter's own list, so later changes to the caller's list do not show until setAlbums
 * is called again. getView recomputes every visibility flag on each bind, because a recycled row
 * still carries the previous album's settings. setAlbums also records the index of the first album
 * whose studyStatus is 1, but it does not call notifyDataSetChanged, so the list only redraws when
 * that is called.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.NotesActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.utils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlbumListAdapter extends BaseAdapter {
    /**
     * -1 means no album matched; setAlbums sets it to the first index whose studyStatus is 1.
     */
    private int selectedIndex = -1;
    private Context context;
    /**
     * Owned copy of the rows; getView reads from it by position, so it must match what the list
     * was last told about.
     */
    private ArrayList<Album> albums;
    /**
     * Cover size in whole pixels, used both as the width parameter added to the cover URL and as
     * the fetch size.
     */
    private int coverSize;
    private SimpleDateFormat dateFormat;

    public AlbumListAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = new ArrayList<>();
        this.albums.clear();
        this.albums.addAll(albums);
        // getDimension returns a float pixel value, and the cast drops the fraction.
        coverSize = (int) context.getResources().getDimension(R.dimen.size_75dip);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    @Override
    public Object getItem(int i) {
        return this.albums.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        AlbumViewHolder holder;
        // Only a fresh row inflates the layout and looks up its children; a recycled row reuses
        // the holder saved in its tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_albums_list_new, null);
            holder = new AlbumViewHolder();
            holder.coverView = (ImageView) view.findViewById(R.id.cover);
            holder.albumNameView = (TextView) view.findViewById(R.id.album_name);
            holder.boughtCountView = (TextView) view.findViewById(R.id.bought_count);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            holder.noteCountView = (TextView) view.findViewById(R.id.note_count);
            holder.progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
            holder.progressTextView = (TextView) view.findViewById(R.id.progress_text);
            holder.titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
            holder.titleNameView = (TextView) view.findViewById(R.id.title_name);
            holder.newTagView = (TextView) view.findViewById(R.id.new_tag);
            holder.hasBoughtLayout = (LinearLayout) view.findViewById(R.id.hasbought_layout);
            holder.ialnRootLayout = (LinearLayout) view.findViewById(R.id.ialn_ll_root);
            holder.noteLayout = (LinearLayout) view.findViewById(R.id.note_layout);
            holder.subscribeTag = (ImageView) view.findViewById(R.id.subscribe_tag);
            holder.updateLayout = (LinearLayout) view.findViewById(R.id.update_layout);
            holder.updateTimeView = (TextView) view.findViewById(R.id.update_time);
            holder.titleTextView = (TextView) view.findViewById(R.id.title_text);
            holder.ialnView = view.findViewById(R.id.ialn_view);
            view.setTag(holder);
        } else {
            holder = (AlbumViewHolder) view.getTag();
        }

        final Album album = this.albums.get(position);
        // Only position 0 shows the section header, including titleTextView and the divider
        // ialnView; every other row hides the divider as well.
        if (position == 0) {
            // 第一项  显示title_layout
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.titleNameView.setText("课程列表");
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.ialnView.setVisibility(View.VISIBLE);
        } else {
            // 不是第一项  隐藏title_layout
            holder.titleLayout.setVisibility(View.GONE);
            holder.ialnView.setVisibility(View.GONE);
        }

        // Type 2 albums show the last update date, taken from newCourseTime as epoch milliseconds
        // and formatted as yyyy-MM-dd, instead of the purchase block.
        if (album.type == 2) {
            holder.updateLayout.setVisibility(View.VISIBLE);
            holder.hasBoughtLayout.setVisibility(View.GONE);
            holder.updateTimeView.setText(this.dateFormat.format(new Date(album.newCourseTime)));
        } else {
            // The purchase block shows only while some courses are still unbought; for example 10
            // courses with 6 bought shows it, while 10 with 10 hides it.
            if (album.courseCount <= album.hasBoughtCount) {
                holder.updateLayout.setVisibility(View.GONE);
                holder.hasBoughtLayout.setVisibility(View.GONE);
            } else {
                holder.updateLayout.setVisibility(View.GONE);
                holder.hasBoughtLayout.setVisibility(View.VISIBLE);
            }
        }

        holder.albumNameView.setText(album.name);
        holder.boughtCountView.setText(album.hasBoughtCount + "/" + album.courseCount);
        // Progress is measured against bought courses rather than all courses; for example 3
        // completed of 6 bought fills half the bar.
        holder.progressBar.setMax(album.hasBoughtCount);
        holder.progressBar.setProgress(album.completeCount);
        holder.progressTextView.setText("已学 " + album.completeCount + "/" + album.hasBoughtCount);

        // Any failure while fetching the cover is printed and ignored, so one bad cover URL cannot
        // stop the row from binding.
        try {
            ImageFetcher.getInstance().fetchImage(
                    holder.coverView,
                    BitmapUtils.addImageWidthParam(album.cover, coverSize),
                    coverSize,
                    R.drawable.album_default_icon,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The click listener is set again on each bind so that a recycled row opens notes for its
        // current album; when noteCount is 0 the old listener stays, but its layout is hidden.
        if (album.noteCount > 0) {
            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.noteCountView.setText(album.noteCount + "页笔记");
            holder.noteCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, NotesActivity.class);
                    intent.putExtra("id", album.id);
                    intent.putExtra("type", 1);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.noteLayout.setVisibility(View.GONE);
        }
        // Must run after the purchase and note steps above: the container hides only when both of
        // those blocks are GONE.
        holder.ialnRootLayout.setVisibility(holder.hasBoughtLayout.getVisibility() == View.GONE && holder.noteLayout.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

        // The "new" tag takes priority over the subscribe tag; if neither applies, non-type-2 rows
        // use INVISIBLE so the tag still takes up its space.
        if (album.isHasUpdate() || album.hasNewCourse) {
            holder.newTagView.setVisibility(View.VISIBLE);
            holder.subscribeTag.setVisibility(View.GONE);
        } else {
            holder.newTagView.setVisibility(View.GONE);
            if (album.type == 2) {
                holder.subscribeTag.setVisibility(View.VISIBLE);
            } else {
                holder.subscribeTag.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    private class AlbumViewHolder {
        ImageView coverView;
        TextView albumNameView;
        TextView boughtCountView;
        ProgressBar progressBar;
        TextView noteCountView;
        RelativeLayout progressLayout;
        TextView progressTextView;
        LinearLayout titleLayout;
        TextView titleNameView;
        TextView newTagView;
        LinearLayout hasBoughtLayout;
        LinearLayout ialnRootLayout;
        LinearLayout noteLayout;
        ImageView subscribeTag;
        LinearLayout updateLayout;
        TextView updateTimeView;
        TextView titleTextView;
        View ialnView;
    }

    /**
     * Scans the new list before copying it; if no album has studyStatus 1, selectedIndex stays -1.
     */
    public void setAlbums(ArrayList<Album> albums) {
        this.selectedIndex = -1;
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).studyStatus == 1) {
                this.selectedIndex = i;
                break;
            }
        }

        this.albums.clear();
        this.albums.addAll(albums);
    }
}
