/*
 * Shows message rows with an expandable body, an optional quoted reply, a jump icon for some
 * message types and a delete button in delete mode. Expansion state sits in one shared
 * SparseBooleanArray that is handed to each ExpandableTextView together with the row position.
 * setMessages keeps that state only when the new list begins with exactly the current messages, so
 * positions still point to the same messages. Delete taps report only the row position through
 * IndexListener.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.KMessage;
import com.welrovex.jdxk.listener.IndexListener;
import com.welrovex.jdxk.widget.ExpandableTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentListAdapter2 extends BaseAdapter {
    private Context context;
    private ArrayList<KMessage> messages;
    /**
     * When true, every row shows its delete button and hides the jump icon.
     */
    private boolean deleteMode = false;

    private IndexListener listener;
    private SimpleDateFormat dateFormat;
    /**
     * Keyed by row position, not by message. setMessages clears it unless rows were only appended.
     */
    private final SparseBooleanArray expandedStates;

    public CommentListAdapter2(Context context, ArrayList<KMessage> messages, IndexListener listener) {
        this.context = context;
        this.messages = new ArrayList<>();
        this.messages.addAll(messages);
        this.listener = listener;
        this.dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        this.expandedStates = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return this.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        CommentViewHolder holder;
        if (view == null) {
            holder = new CommentViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_comment_list, null);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.contentView = (ExpandableTextView) view.findViewById(R.id.expand_text);
            holder.replyLayout = (LinearLayout) view.findViewById(R.id.reply_layout);
            holder.replyText = (TextView) view.findViewById(R.id.reply_text);
            holder.replyTime = (TextView) view.findViewById(R.id.reply_time);

            holder.jumpView = (ImageView) view.findViewById(R.id.jump_to_target);
            holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_layout);
            view.setTag(holder);
        }else {
            holder = (CommentViewHolder) view.getTag();
        }

        final KMessage item = this.messages.get(position);
        holder.nameView.setText(item.nick);
        // Passes the shared state and this row's position, so expansion follows the row and not
        // the recycled view.
        holder.contentView.setText(item.content, expandedStates, position);
        holder.timeView.setText(dateFormat.format(new Date(item.createTime)));
        // The quote block shows only when the referenced message exists and has non-empty content.
        if (item.ref != null && item.ref.content != null && item.ref.content.length() > 0) {
            holder.replyLayout.setVisibility(View.VISIBLE);
            holder.replyText.setText(item.ref.content);
            Date d = new Date(item.ref.createTime);
            holder.replyTime.setText(dateFormat.format(d));
        }else {
            holder.replyLayout.setVisibility(View.GONE);
        }
        // Types 1, 2, 4, 5, 11, 13 and 14 get the jump icon; other types use INVISIBLE so the icon
        // keeps its space.
        if ((item.type == 1||item.type==2||item.type==4||item.type==11)||(item.type==5||item.type==13||item.type==14)){
            holder.jumpView.setVisibility(View.VISIBLE);
        }else {
            holder.jumpView.setVisibility(View.INVISIBLE);
        }

        // Must come after the jump step, because delete mode hides the jump icon even for types
        // that would show it.
        if (deleteMode) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
            holder.jumpView.setVisibility(View.INVISIBLE);
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onIndexChanged(position);
                    }
                }
            });
        }else {
            holder.deleteLayout.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Redraws the list so every visible row picks up the new mode.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    public void setMessages(ArrayList<KMessage> messages) {
        if (messages != null) {
            // Checked before clear, because clear would empty the list being compared. The size
            // test short-circuits before subList, which would throw if the new list were shorter.
            // List.equals compares elements with KMessage.equals, so for example 20 old messages
            // followed by 10 more keeps the state. An empty current list always counts as
            // appended.
            boolean appended = messages.size() >= this.messages.size()
                    && messages.subList(0, this.messages.size()).equals(this.messages);
            this.messages.clear();
            this.messages.addAll(messages);
            if (!appended) {
                expandedStates.clear();
            }
            notifyDataSetChanged();
        }
    }

    private class CommentViewHolder {
        TextView nameView;
        ExpandableTextView contentView;

        TextView timeView;
        TextView replyText;
        TextView replyTime;

        ImageView jumpView;

        LinearLayout replyLayout;
        LinearLayout deleteLayout;
    }
}
