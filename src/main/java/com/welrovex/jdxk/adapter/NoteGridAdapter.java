/*
 * Lays notes out in a two-column grid of preview images. When grouping by date is on, it splits
 * them into per-day groups that each start on a left-hand cell. layoutItems copies the incoming
 * notes, inserts a blank NotePage to pad any group that ends in the left column, and records which
 * positions start a group. getView then shows a date header on those cells and reserves matching
 * space on the cell beside each one. Clicks on a cover or on the delete icon pass the page id to
 * the TimeListener.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.NotePage;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.listener.TimeListener;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NoteGridAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<NotePage> notes;
    private TimeListener listener;
    private int columnWidth;
    private boolean deletable;
    /**
     * Set by getView when it binds a header cell, and read when it binds the next cell. It
     * therefore relies on the left cell of a row being bound before the right one.
     */
    private int lastHeaderPosition = 0;
    private boolean groupByDate;
    /**
     * Positions that start a date group, each mapped to true. Other positions are absent rather
     * than false. layoutItems replaces the whole map.
     */
    private HashMap<Integer, Boolean> dateHeaderPositions;

    public NoteGridAdapter(Context context, TimeListener listener, boolean groupByDate) {
        this.context = context;
        this.listener = listener;
        this.groupByDate = groupByDate;
        notes = new ArrayList<>();
        // Half of the stored screen width after taking off three grid spacings. With a width of
        // 1080 and a spacing of 10: (1080 - 30) / 2 = 525. 800 is the default passed to getInt2
        // for when no width is stored.
        columnWidth = (int) ((SharedPrefs.getInstance().getInt2("last_login","screen_width", 800) -  3* context.getResources().getDimension(R.dimen.girdspacing)) / 2);
        // Run on the empty list so dateHeaderPositions is set before any bind.
        layoutItems(notes);
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NoteViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_note, null);
            holder = new NoteViewHolder();

            holder.cover = (ImageView) convertView.findViewById(R.id.imageview);
            // The cover size is fixed once, when the cell is created: columnWidth wide and 1.5
            // times as tall, which is 525 by 787 in the example above.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.width = columnWidth;
            param.height = (int) (columnWidth * 1.5);
            holder.cover.setLayoutParams(param);

            holder.courseName = (TextView) convertView.findViewById(R.id.course_name);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
            holder.noteLayout = (RelativeLayout) convertView.findViewById(R.id.note_layout);
            holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.time_layout);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        }else {
            holder = (NoteViewHolder) convertView.getTag();
        }
        final NotePage page = notes.get(position);

        // A page with id 0 is treated as a blank cell. Both layouts become invisible, so the cell
        // keeps its space in the grid but shows nothing.
        if(page.id == 0){
            holder.noteLayout.setVisibility(View.INVISIBLE);
            holder.timeLayout.setVisibility(View.INVISIBLE);
        }else {
            if(groupByDate) {
                // The map's get returns null for non-header positions, hence the null check. A
                // header cell shows its day as yyyy-MM-dd and records its position for the cell to
                // its right.
                if(dateHeaderPositions.get(position) != null && dateHeaderPositions.get(position)){
                    lastHeaderPosition = position;
                    holder.timeLayout.setVisibility(View.VISIBLE);
                    SimpleDateFormat dfMd = new SimpleDateFormat("yyyy-MM-dd");
                    String dataStringMd = dfMd.format(new Date(page.createTime));
                    holder.time.setText(dataStringMd);
                }else if(position%2 != 0 && lastHeaderPosition == position-1){
                    holder.timeLayout.setVisibility(View.INVISIBLE);
                }else {
                    // Any other cell in grouped mode has no header space at all.
                    holder.timeLayout.setVisibility(View.GONE);
                }
                if(page.course != null && page.course.name != null && page.course.name.length() > 0){
                    holder.courseName.setVisibility(View.VISIBLE);
                    holder.courseName.setText(page.course.name);
                }else {
                    holder.courseName.setVisibility(View.GONE);
                }
            }else{
                // Without grouping, neither the header nor the course name is shown.
                holder.timeLayout.setVisibility(View.GONE);
                holder.courseName.setVisibility(View.GONE);
            }
            holder.noteLayout.setVisibility(View.VISIBLE);

            try {
                // Fetch failures are printed and skipped. columnWidth is used both as the URL
                // width parameter and as the target size.
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(page.preview, columnWidth), columnWidth,0 ,false);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Listeners are set again on every bind because the holder's views are reused for
            // other pages. Each closure captures the page bound this time.
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) listener.onSeek(page.id);
                }
            });
            // The delete icon is shown and wired only when deletable is true. Its click calls
            // onPlay with the page id.
            if(deletable) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onPlay(page.id);
                    }
                });
            }else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Rebuilds the layout but does not notify. The grid shows the new notes only after
     * notifyDataSetChanged.
     */
    public void setNotes(ArrayList<NotePage> notes){
        layoutItems(notes);
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
        notifyDataSetChanged();
    }


    //将数组按时间分组
    private synchronized void layoutItems(ArrayList<NotePage> notes){
        // Works on a copy, so the caller's list is left alone, and this.notes is refilled only
        // once the new layout is complete.
        ArrayList<NotePage> items = new ArrayList<>();
        HashMap<Integer, Boolean> map = new HashMap<>();
        items.addAll(notes);

        if(groupByDate){
            map.clear();
            String currentDate = "";
            // flag counts the cells in the current group, so an odd value means the group's last
            // cell is in the left column.
            int flag = 0;
            for (int i = 0; i < items.size(); i++) {
                String createTime = formatMonthDay(items.get(i).createTime);
                // Days A,A,A,B: index 0 starts group A with flag 1, and flag reaches 3 at index 2.
                // B at index 3 sees an odd flag, so a blank page is inserted at 3 and flag becomes
                // 4. The loop then meets B again at index 4, and this time it starts a group
                // there. Result: A,A,A,blank,B with headers at 0 and 4.
                if(!currentDate.equals(createTime)){
                    if(flag%2 != 0){
                        items.add(i, new NotePage());
                        flag++;
                    }else {
                        map.put(i, true);
                        currentDate = createTime;
                        flag = 1;
                    }
                }else {
                    flag++;
                }
            }
        }
        dateHeaderPositions = map;
        this.notes.clear();
        this.notes.addAll(items);
    }

    private String formatMonthDay(long time){
        // Groups by calendar day in the default time zone. The header text uses a different
        // pattern for the same day.
        SimpleDateFormat dfMd = new SimpleDateFormat("MM/dd/yyyy");
        return dfMd.format(new Date(time));
    }

    private class NoteViewHolder{
        RelativeLayout noteLayout;
        ImageView cover;
        TextView courseName;
        ImageView deleteIcon;
        LinearLayout timeLayout;
        TextView time;
    }
}
