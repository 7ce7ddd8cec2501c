/*
 * Shows a list of gift albums, each with a cover, name, course count and select icon, and lets the
 * user toggle whole albums in and out of a selection map. The caller passes that map in and keeps
 * sharing it. getView reads the map to choose the icon and the count texts. The icon's click
 * handler writes to the map and to the album's own selected-course list, then redraws the list and
 * calls the load listener. The album list is a private copy that changes only through setAlbums.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GiftAlbum;
import com.welrovex.jdxk.listener.LoadListener;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GiftAlbumSelectAdapter extends BaseAdapter {
    private ArrayList<GiftAlbum> albums;
    private Context context;
    private int coverSize;
    /**
     * Keyed by album id. This is the same map object the caller passed in, so every add or remove
     * made here is visible to the caller, and the other way round.
     */
    private HashMap<Long, GiftAlbum> selectedMap;
    private LoadListener listener;

    /**
     * albums must not be null, because ArrayList.addAll throws on a null collection.
     */
    public GiftAlbumSelectAdapter(Context context, ArrayList<GiftAlbum> albums, HashMap<Long, GiftAlbum> selectedMap, LoadListener listener) {
        this.context = context;
        // Pixel size of a 60dip cover, truncated to int; it is used both as the width added to the
        // image URL and as the fetch size.
        this.coverSize = (int) context.getResources().getDimension(R.dimen.size_60dip);
        // Copies the entries, so later changes to the caller's list do not change the rows.
        this.albums = new ArrayList<GiftAlbum>();
        this.albums.addAll(albums);
        this.selectedMap = selectedMap;
        this.listener = listener;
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
        GiftAlbumHolder holder = null;
        // A recycled row carries its holder in its tag, so the child views are looked up only when
        // a row is first inflated.
        if (view == null) {
            holder = new GiftAlbumHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_list_select_album, null);

            holder.selectIcon = (ImageView) view.findViewById(R.id.image_select);
            holder.cover = (ImageView) view.findViewById(R.id.cover);
            holder.albumNameText = (TextView) view.findViewById(R.id.album_name);
            holder.courseCountText = (TextView) view.findViewById(R.id.course_count);
            holder.selectCountText = (TextView) view.findViewById(R.id.select_count);
            holder.rightArrow = (ImageView) view.findViewById(R.id.image_right);

            view.setTag(holder);
        } else {
            holder = (GiftAlbumHolder) view.getTag();
        }
        final GiftAlbum album = albums.get(position);
        holder.albumNameText.setText(album.name);

        // 解析选课列表是否存在本专辑
        if (selectedMap.get(album.id) == null) {
            // 未选择本专辑
            holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
            // Types 1 and 2 have no drill-down: the arrow is hidden and both count texts are
            // blanked, which also clears text left from a recycled row.
            if (album.type == 1 || album.type == 2) {
                // 不是专辑
                holder.rightArrow.setVisibility(View.INVISIBLE);
                holder.courseCountText.setText("");
                holder.selectCountText.setText("");
            } else {
                holder.rightArrow.setVisibility(View.VISIBLE);
                // With a null courses array the count text keeps whatever the reused view held
                // before.
                if (album.courses != null) {
                    holder.courseCountText.setText("共" + album.courses.length + "课");
                }
                holder.selectCountText.setText("");
            }

        } else {
            // 选择了本专辑

            holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_icon));
            // The selected courses are read from the album stored in the map under this id, not
            // from the row's own object.
            ArrayList selects = selectedMap.get(album.id).getSelectCourses();
            if (album.type == 1 || album.type == 2) {
                // 不是专辑
                holder.rightArrow.setVisibility(View.INVISIBLE);
                holder.courseCountText.setText("");
                holder.selectCountText.setText("");
            } else {

                // 专辑
                if (album.type == 0 && (selects == null || selects.size() <= 0)) {
                    // 未选择课程
                    holder.selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                    // A type-0 album that is in the map but has no selected course is drawn as
                    // unselected, overriding the selected icon set just above.
                    holder.rightArrow.setVisibility(View.VISIBLE);
                    if (album.courses != null) {
                        holder.courseCountText.setText("共" + album.courses.length + "课");
                    }
                    holder.selectCountText.setText("");

                } else {
                    holder.rightArrow.setVisibility(View.VISIBLE);
                    if (album.courses != null) {
                        holder.courseCountText.setText("共" + album.courses.length + "课");
                    }
                    // The count is the size of the map entry's selection list; for example, three
                    // entries give the text for three chosen lessons.
                    holder.selectCountText.setText("已选" + selects.size() + "节课");
                }


            }


        }

        // The listener captures this row's album and is replaced on each bind, so a click toggles
        // the album currently shown in the row.
        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedMap.get(album.id) == null) {
                    // 专辑加入map并且将所有课程加入选择列表
                    GiftAlbum.GiftCourse[] courses = album.courses;
                    // Selecting adds each of the album's courses through addSelects before the
                    // album goes into the map; a null course array puts the album in with nothing
                    // added.
                    if (album.courses != null) {
                        for (int i = 0; i < album.courses.length; i++) {
                            album.addSelects(courses[i]);
                        }
                    }

                    selectedMap.put(album.id, album);

                } else {
                    // 将专辑从map中移除
                    selectedMap.remove(album.id);
                    // Deselecting removes the map entry and also empties the row album's selection
                    // list, so no course stays selected for an album that is no longer in the map.
                    if (album.getSelectCourses() != null) {
                        album.getSelectCourses().clear();
                    }
                }
                // Redraws every row from the updated map first, then tells the listener so the
                // caller can react to the new selection.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onLoad();
                }
            }
        });
        // Any exception from the image fetch is dropped, so the row is still returned, just
        // without a cover.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, 0, false);
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Replaces the copied list but does not call notifyDataSetChanged; the caller must do that for
     * the rows to change.
     */
    public void setAlbums(ArrayList<GiftAlbum> albums) {
        this.albums.clear();
        this.albums.addAll(albums);
    }

    private class GiftAlbumHolder {
        ImageView selectIcon;
        ImageView cover;
        TextView albumNameText;
        TextView courseCountText;
        TextView selectCountText;
        ImageView rightArrow;
    }
}
