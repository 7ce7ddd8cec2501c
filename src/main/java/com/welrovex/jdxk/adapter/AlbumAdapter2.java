/*
 * Lists collected albums grouped by the day they were collected, with a date header above the
 * first album of each day and each album's name, rating, lesson count and purchase state. The
 * constructor and setAlbums both go through updateAlbums, which rebuilds the header map and the
 * album list together so header positions match list positions. getView reuses rows through an
 * AlbumHolder tag and sets every field on each call, because recycled rows keep the previous
 * album's state. For an unpaid album, the button either opens a group-join dialog when the price
 * is zero or starts PayActivity when it is priced.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AlbumAdapter2 extends BaseAdapter {

    private ArrayList<Album> albums;

    private Context context;

    private Activity activity;

    /**
     * Maps a list position to true when that album starts a new collect day; positions without a
     * header are absent rather than false.
     */
    private HashMap<Integer, Boolean> showDateHeader;

    /**
     * Pixel width passed with the cover URL to BitmapUtils.addImageWidthParam.
     */
    private int coverSize;

    public AlbumAdapter2(Activity context, ArrayList<Album> inAlbums) {
        activity = context;
        this.context = context;
        albums = new ArrayList<Album>();
        updateAlbums(inAlbums);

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

    private class AlbumHolder {

        TextView nameText;

        TextView watchedText;

        ImageView collectIcon;

        ImageView coverImage;

        RatingBar ratingBar;

        ImageButton statusButton;

        TextView statusText;

        CourseDownloader.DownloadListener payInfo;

        LinearLayout timeLayout;

        TextView courseCountText;

        TextView timeText;
        TextView authorText;
        ImageView nameIcon;
        ImageView subscribeTag;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AlbumHolder holder = null;

        // A recycled view without a holder tag is inflated again rather than cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_collect_album, null);

            holder = new AlbumHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.album_name);
            holder.watchedText = (TextView) convertView.findViewById(R.id.watched_count);
            holder.collectIcon = (ImageView) convertView.findViewById(R.id.collect);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.cover);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            holder.statusButton = (ImageButton) convertView.findViewById(R.id.course_status);
            holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.time_layout);
            holder.courseCountText = (TextView) convertView.findViewById(R.id.course_count);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.authorText = (TextView) convertView.findViewById(R.id.author_name);
            holder.nameIcon = (ImageView) convertView.findViewById(R.id.name_icon);
            holder.subscribeTag = (ImageView) convertView.findViewById(R.id.subscribe_tag);
            convertView.setTag(holder);
        } else {
            holder = (AlbumHolder) convertView.getTag();
        }

        holder.payInfo = null;

        final Album u = albums.get(position);

        // Needs the null check because the map only ever holds true entries.
        if (showDateHeader.get(position) != null && showDateHeader.get(position)) {
            holder.timeLayout.setVisibility(View.VISIBLE);
            // The header text uses yyyy-MM-dd while grouping in formatDate uses MM/dd/yyyy; both
            // name the same calendar day, so headers match the grouping.
            holder.timeText.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.collectTime)));
        } else {
            holder.timeLayout.setVisibility(View.GONE);
        }

        holder.nameText.setText(u.name);

        // The review count is shown only when positive; the rating block further down may hide it
        // again.
        if (u.feedbackNum > 0) {
            holder.watchedText.setText("(" + u.feedbackNum + ")");
            holder.watchedText.setVisibility(View.VISIBLE);
        } else {
            holder.watchedText.setVisibility(View.INVISIBLE);
        }

        holder.collectIcon.setVisibility(View.GONE);

        // The author line and its icon appear only for TEACHER albums with a non-empty author.
        if ("TEACHER".equals(u.userType) && u.author != null && u.author.length() > 0) {
            holder.authorText.setVisibility(View.VISIBLE);
            holder.nameIcon.setVisibility(View.VISIBLE);
            holder.authorText.setText(u.author);
        } else {
            holder.authorText.setVisibility(View.GONE);
            holder.nameIcon.setVisibility(View.GONE);
        }

        // payPrice is in hundredths: 1990 becomes 19.9, which is then passed to
        // CommonUtils.formatTwoDecimals for the label.
        final double price = u.payPrice / 100.0;

        // An album counts as owned when the server flag is set or PayManager has a payment
        // recorded under "a_" + id, the same key stored before the free join below.
        if (u.hasBought || PayManager.getInstance().isPaid("a_" + u.id)) {
            holder.statusButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
        } else {
            holder.statusButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);

            holder.statusButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.item_suggest_course_get));
            holder.statusButton.setClickable(true);
            if (price <= 0) {
                holder.statusText.setText("免费");
            } else {
                holder.statusText.setText("￥" + CommonUtils.formatTwoDecimals(price));
            }
            // Final copy so the anonymous click listener can capture the holder.
            final AlbumHolder itemHolder = holder;
            holder.statusButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // A zero price records the order key and opens GroupJoinDialog with the album
                    // id and 1; any positive price goes to the pay screen instead.
                    if (price <= 0) {
                        PayManager.getInstance().setPayOrderKey("a_" + u.id);
                        new GroupJoinDialog(context).open(u.id, 1);
                    } else {
                        jumpToPay(u, itemHolder);
                    }
                }
            });
            holder.statusButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);

        }

        // Type 2 albums show the tag in place of the lesson count; every other type shows the
        // count.
        if (u.type == 2) {//订阅课程
            holder.subscribeTag.setVisibility(View.VISIBLE);
            holder.courseCountText.setVisibility(View.GONE);
        } else {
            holder.subscribeTag.setVisibility(View.GONE);
            holder.courseCountText.setVisibility(View.VISIBLE);
            holder.courseCountText.setText("共" + u.courseCount + "节课");
        }


        // star holds the rating in tenths and star0 the whole stars; a rating below 1 hides both
        // the stars and the review count.
        int star = (int) (u.feedbackStar * 10);
        int star0 = (int) u.feedbackStar;
        if (star0 < 1) {
            holder.ratingBar.setVisibility(View.INVISIBLE);
            holder.watchedText.setVisibility(View.INVISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.watchedText.setVisibility(u.feedbackNum > 0 ? View.VISIBLE : View.INVISIBLE);
            // The tenths digit picks the display: 8 or 9 rounds up, 3 to 7 adds a half star, 0 to
            // 2 rounds down. For 3.85, star 38 minus 30 leaves 8, giving 4 full stars; 3.5 leaves
            // 5, giving 3 and a half; 3.2 leaves 2, giving 3.
            if ((star - star0 * 10) >= 8) {
                holder.ratingBar.setRating(star0 + 1, false);
            } else if ((star - star0 * 10) > 2) {
                holder.ratingBar.setRating(star0, true);
            } else {
                holder.ratingBar.setRating(star0, false);
            }
        }

        try {
            // album_default_icon is the fallback image; any exception from the fetch is printed
            // and the row is still returned.
            ImageFetcher3.getInstance().fetchImage(holder.coverImage, BitmapUtils.addImageWidthParam(u.cover, coverSize), 800, R.drawable.album_default_icon, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Starts PayActivity with the album id, type 1 and the author name, using the push-left
     * animation pair.
     */
    private void jumpToPay(Album u, AlbumHolder holder) {

        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("id", u.id);
        intent.putExtra("type", 1);
        intent.putExtra("teacherName", u.author);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Does not call notifyDataSetChanged, so callers must trigger the redraw themselves.
     */
    public void setAlbums(ArrayList<Album> mAlbums) {
        updateAlbums(mAlbums);
    }

    private void updateAlbums(ArrayList<Album> mAlbums) {
        // Drops a leading default album from the caller's own list, so the list that was passed in
        // shrinks as well.
        if (mAlbums.size() > 0 && mAlbums.get(0).isDefault) {
            mAlbums.remove(0);
        }
        HashMap<Integer, Boolean> showDateHeader = new HashMap<Integer, Boolean>();
        showDateHeader.clear();
        String lastFormatDate = "";
        // Marks each index whose day differs from the previous album's. For albums collected on
        // days A, A, B, headers go at positions 0 and 2; position 0 always gets one because the
        // initial marker matches no formatted date.
        for (int i = 0; i < mAlbums.size(); i++) {
            String currentFormatDate = formatDate(mAlbums.get(i).collectTime);
            if (!lastFormatDate.equals(currentFormatDate)) {
                showDateHeader.put(i, true);
                lastFormatDate = currentFormatDate;
            } else {
                lastFormatDate = currentFormatDate;
            }
        }
        // The whole map is replaced, so no header position from the previous list carries over.
        this.showDateHeader = showDateHeader;

        this.albums.clear();
        this.albums.addAll(mAlbums);
    }

    private String formatDate(long time) {
        // The exact pattern matters only for equality between neighbouring albums; a new formatter
        // is built on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        return simpleDateFormat.format(new Date(time));
    }
}
