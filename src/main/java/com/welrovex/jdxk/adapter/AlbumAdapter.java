/*
 * Binds a list of albums to list rows and reuses row views through a holder stored in each view's
 * tag. The adapter keeps its own copies of the album list and of a map from position to category.
 * A row whose position has a map entry also shows a group header that opens that category's course
 * screen. Each row loads a cover sized from a dimension resource, shows the price and either a
 * course count or a subscribe tag, and links the author name to the teacher screen.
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
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumAdapter extends BaseAdapter {

    private Context                     context;
    private ArrayList<Album>            albums;
    /**
     * Keys are list positions, not category ids. An entry at key 3 puts that category's header
     * above the fourth row.
     */
    private HashMap<Integer, Category> categories;
    /**
     * Pixel size of the 100dip dimension, appended to each cover URL through addImageWidthParam.
     */
    private int                         coverSize;

    public AlbumAdapter(Context context, ArrayList<Album> albums,
                        HashMap<Integer, Category> categories) {
        this.context = context;
        // The map and the list are copied into new containers, so later additions to or removals
        // from the caller's collections do not change what this adapter shows.
        this.categories = new HashMap<Integer, Category>();
        this.categories.putAll(categories);
        this.albums = new ArrayList<Album>();
        this.albums.addAll(albums);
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        AlbumHolder holder = null;
        // Child views are looked up only once, when the row is first inflated. Recycled rows reuse
        // the holder from the tag, so every branch below must set visibility and listeners again
        // instead of relying on the inflated defaults.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_album_list, null);

            holder = new AlbumHolder();
            holder.categoryTitle = (TextView) convertView.findViewById(R.id.group_name);
            holder.groupView = (LinearLayout) convertView.findViewById(R.id.group_view);
            holder.groupDetail = (LinearLayout) convertView.findViewById(R.id.group_detail);


            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.albumName = (TextView) convertView.findViewById(R.id.album_name);
            holder.teacherName = (TextView) convertView.findViewById(R.id.teacher_name);
            holder.courseNum = (TextView) convertView.findViewById(R.id.course_num);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.watchedCount = (TextView) convertView.findViewById(R.id.watched_count);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.tags = (TextView) convertView.findViewById(R.id.tags);
            holder.allAlbum = (LinearLayout) convertView.findViewById(R.id.all_album);
            holder.elite = (ImageView) convertView.findViewById(R.id.elite);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.subscribeTag=(ImageView)convertView.findViewById(R.id.subscribe_tag);

            convertView.setTag(holder);

        } else {
            holder = (AlbumHolder) convertView.getTag();
        }
        final Album album = albums.get(position);
        if (album.elite) {
            holder.elite.setVisibility(View.VISIBLE);
        } else {
            holder.elite.setVisibility(View.GONE);
        }

        // Image loading errors are caught and printed so that a bad cover URL cannot stop the rest
        // of the row from being bound. The default album icon is the fallback drawable.
        try {
            ImageFetcher3.getInstance().fetchImage(holder.cover,
                    BitmapUtils.addImageWidthParam(album.cover, coverSize), 500,
                    R.drawable.album_default_icon, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.albumName.setText(album.name);

        holder.teacherName.setText(album.author);
        // A fresh listener is set on each bind, so a recycled row opens the teacher of the album
        // it now shows. The album's userId is passed as the teacherId extra.
        holder.teacherName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TeacherActivity.class);
                intent.putExtra("teacherId", album.userId);
                context.startActivity(intent);
            }
        });

        holder.watchedCount.setText("" + album.viewCount);
        // Type 2 albums hide the course count with INVISIBLE, which keeps its layout space, and
        // show the subscribe tag. Every other type shows the count text instead.
        if(album.type==2){
            holder.courseNum.setVisibility(View.INVISIBLE);
            holder.subscribeTag.setVisibility(View.VISIBLE);
        }else{
            holder.subscribeTag.setVisibility(View.GONE);
            holder.courseNum.setVisibility(View.VISIBLE);
            holder.courseNum.setText("共" + album.courseCount + "课");
        }

        // Price is held in hundredths of the shown amount. For example, 1990 becomes 19.9 before
        // formatTwoDecimals, and 0 or any negative value shows the fixed free label.
        double price = album.price / 100.0;
        if (price <= 0) {
            holder.price.setText("免费");
        } else {
            holder.price.setText("￥" + CommonUtils.formatTwoDecimals(price));
        }
        // Rows without a map entry hide the header with GONE, so a recycled row that last carried
        // a header does not keep it.
        if (categories.get(position) != null) {
            final Category category = categories.get(position);
            holder.categoryTitle.setText(category.name);
            holder.groupView.setVisibility(View.VISIBLE);
            // The header detail area and the all-albums link behave the same way. Each logs one
            // analytics event with tab=album, then opens the category course screen with the
            // category's id and name.
            holder.groupDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String,String> map=new HashMap<>();
                    map.put("tab","album");
                    com.umeng.analytics.MobclickAgent.onEvent(context,"Home_all_album",map);

                    Intent intent = new Intent(context, CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("name", category.name);
                    context.startActivity(intent);
                }
            });
            holder.allAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String,String> map=new HashMap<>();
                    map.put("tab","album");
                    com.umeng.analytics.MobclickAgent.onEvent(context,"Home_all_album",map);

                    Intent intent = new Intent(context, CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("name", category.name);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.groupView.setVisibility(View.GONE);
        }
        holder.tags.setText(album.categoryName);
        return convertView;
    }

    /**
     * Replaces both collections in place but does not call notifyDataSetChanged, so the caller
     * must do that for the list to redraw. The new map must be keyed by positions in the new album
     * list.
     */
    public void setAlbumsAndCategories(ArrayList<Album> albums,
                                       HashMap<Integer, Category> categories) {
        this.categories.clear();
        this.categories.putAll(categories);
        this.albums.clear();
        this.albums.addAll(albums);
    }

    private class AlbumHolder {
        TextView    categoryTitle;
        LinearLayout groupView;
        LinearLayout groupDetail;
        ImageView   cover;
        TextView    albumName;
        TextView    teacherName;
        TextView    courseNum;
        RatingBar   ratingBar;
        TextView    count;
        TextView    tags;
        TextView    watchedCount;
        LinearLayout allAlbum;
        TextView price;
        ImageView elite;
        ImageView subscribeTag;
    }
}
