package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.GroupInfo;
import com.welrovex.jdxk.chat.MessageSummaryFormatter;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.HtmlUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.RoundImageView;
import com.felipecsl.gifimageview.library.GifImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Adapter for recent group chats. Each row prefers data from groupInfos and lastMessages, keyed by
 * contact id. When those maps have no entry, it falls back to the contact and the NIM team record.
 */
public class RecentGroupAdapter extends BaseAdapter {
    private ArrayList<RecentContact> contacts;
    private HashMap<String,IMMessage> lastMessages;
    private HashMap<String,GroupInfo> groupInfos;
    private Context context;
    private int avatarSize;

    /**
     * contacts must be non-null. The list is copied, so the caller's list can change
     * independently.
     */
    public RecentGroupAdapter(Context context, ArrayList<RecentContact> contacts){
        this.context=context;
        this.contacts=new ArrayList<>();
        this.contacts.addAll(contacts);
        this.lastMessages=new HashMap<>();
        this.groupInfos=new HashMap<>();
        this.avatarSize = (int) context.getResources().getDimension(R.dimen.size_75dip);

    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        RecentGroupHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_recent_group_list,null);
            holder = new RecentGroupHolder();
            holder.avatar = (RoundImageView) view.findViewById(R.id.avatar);
            holder.groupName = (TextView) view.findViewById(R.id.group_name);
            holder.unreadCount = (TextView) view.findViewById(R.id.unread_count);
            holder.shieldImage=(ImageView)view.findViewById(R.id.shield_image);
            holder.teacherName = (TextView)view.findViewById(R.id.teacher_name);
            holder.content = (TextView)view.findViewById(R.id.content);
            holder.lastMessageIcon=(ImageView)view.findViewById(R.id.last_messsage_icon);
            holder.categoryName= (TextView)view.findViewById(R.id.category_name);
            holder.time = (TextView)view.findViewById(R.id.time);
            holder.latestActivityLayout = (LinearLayout) view.findViewById(R.id.layout_latest_activity);
            holder.latestActivityImage = (GifImageView) view.findViewById(R.id.image_latest_activity);
            holder.latestActivityText = (TextView) view.findViewById(R.id.text_latest_activity);
            view.setTag(holder);
        }else{
            holder = (RecentGroupHolder)view.getTag();
        }

        RecentContact contact = contacts.get(i);
        // Counts above 999 show as "999+". Zero hides the badge, but INVISIBLE keeps its space.
        if (contact.getUnreadCount()>0) {
            if (contact.getUnreadCount() > 999) {
                holder.unreadCount.setText("999+");
            } else {
                holder.unreadCount.setText("" + contact.getUnreadCount());
            }
            holder.unreadCount.setVisibility(View.VISIBLE);
        }else{
            holder.unreadCount.setVisibility(View.INVISIBLE);
        }

        SpannableString spannableString=null;

        // A message held in lastMessages overrides the contact's own summary. If building the
        // summary throws, the text is set to null, which a TextView shows as empty.
        try {
            if(lastMessages.get(contact.getContactId())==null) {
                spannableString = HtmlUtils.buildHtmlSpannable(context, MessageSummaryFormatter.recentContactSummary(contact), 0.4f, true);
            }else{
                spannableString = HtmlUtils.buildHtmlSpannable(context, MessageSummaryFormatter.messageSummary(lastMessages.get(contact.getContactId())), 0.4f, true);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        holder.content.setText(spannableString);
        // Only the hour and minute of the last contact time are shown, in local time.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm");
        Date date=new Date(contact.getTime());
        holder.time.setText(simpleDateFormat.format(date));

        holder.teacherName.setText(resolveSenderName(contact));
        if(groupInfos.get(contact.getContactId())!=null) {
            GroupInfo groupInfo=groupInfos.get(contact.getContactId());

            if(groupInfo.category!=null) {
                holder.categoryName.setText(groupInfo.category.name);
            }else{
                holder.categoryName.setText("");
            }

            holder.groupName.setText(groupInfo.name);
            if(groupInfo.notDisturb==0){
                holder.shieldImage.setVisibility(View.INVISIBLE);
            }else{
                holder.shieldImage.setVisibility(View.VISIBLE);
            }
            // latestStartTime and latestEndTime are in seconds. Multiplying by 1000L keeps the
            // math in long, since 1,700,000,000 * 1000 does not fit in an int.
            if(groupInfo.latestSchedule!=null) {
                GregorianCalendar nowCalendar = new GregorianCalendar();
                GregorianCalendar startCalendar = new GregorianCalendar();
                startCalendar.setTimeInMillis(groupInfo.latestSchedule.latestStartTime*1000L);
                // The schedule shows only when its start day-of-month equals today's. Before the
                // start the row shows the start time, from start to end inclusive it shows the
                // in-progress gif, and after the end it is hidden.
                if(nowCalendar.get(Calendar.DAY_OF_MONTH)!=startCalendar.get(Calendar.DAY_OF_MONTH)){
                    holder.latestActivityLayout.setVisibility(View.GONE);
                }else if(nowCalendar.getTimeInMillis()<groupInfo.latestSchedule.latestStartTime*1000L) {
                    holder.latestActivityLayout.setVisibility(View.VISIBLE);

                    holder.latestActivityText.setText(simpleDateFormat.format(new Date(groupInfo.latestSchedule.latestStartTime*1000L))+"开始"+":"+groupInfo.latestSchedule.name);
                    holder.latestActivityImage.d();
                    holder.latestActivityImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_group_activity_unstart));
                }else if(nowCalendar.getTimeInMillis()<=groupInfo.latestSchedule.latestEndTime*1000L){
                    holder.latestActivityLayout.setVisibility(View.VISIBLE);
                    holder.latestActivityText.setText("进行中"+":"+groupInfo.latestSchedule.name);
                    holder.latestActivityImage.setGifResource(R.drawable.icon_group_activity_started);

                }else{
                    holder.latestActivityLayout.setVisibility(View.GONE);
                }
            }else{
                holder.latestActivityLayout.setVisibility(View.GONE);
            }

            // Cover load failures are ignored, and the row keeps binding.
            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(groupInfo.cover, avatarSize), avatarSize, R.drawable.avatar_default, false);
            }catch (Exception e){;

            }
        }else{
            // Without a GroupInfo the row shows no schedule. Name and icon come from a blocking
            // NIM team lookup, and a null team leaves them unchanged.
            holder.latestActivityLayout.setVisibility(View.GONE);
            Team team=NIMClient.getService(TeamService.class).queryTeamBlock(contact.getContactId());
            if(team!=null){
                holder.groupName.setText(team.getName());
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.avatar, BitmapUtils.addImageWidthParam(team.getIcon(), avatarSize), avatarSize, 0, false);
                }catch (Exception e){;

                }
            }
        }

        return  view;
    }

    private class RecentGroupHolder {
        RoundImageView avatar;
        TextView groupName;
        TextView unreadCount;
        ImageView shieldImage;
        TextView teacherName;
        TextView content;
        ImageView lastMessageIcon;
        TextView time;
        TextView categoryName;
        LinearLayout latestActivityLayout;
        TextView latestActivityText;
        GifImageView latestActivityImage;

    }

    /**
     * Replaces contacts in place. The argument must be non-null.
     */
    public void setContacts(ArrayList<RecentContact> contacts) {
        this.contacts.clear();;
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }

    public void setLastMessages(HashMap<String,IMMessage> messages){
        this.lastMessages.clear();
        lastMessages.putAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Merges into the existing map rather than replacing it, so entries for groups absent from the
     * argument stay.
     */
    public void setGroupInfos(HashMap<String,GroupInfo> groupInfos){
        this.groupInfos.putAll(groupInfos);
        notifyDataSetChanged();
    }

    /**
     * 获取消息发送者显示名称
     */
    private String resolveSenderName(RecentContact message) {
        // Returns "你" for the logged-in user's own messages. For known members it returns the team
        // nickname, or else the sender's nick. While a member is still unknown it returns an empty
        // string.
        String nameInMessage = "";

        // With no saved uid, the default -1 is compared as the string "-1".
        long uid= SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (message.getFromAccount() != null && message.getFromAccount().equals(""+uid)) {
            nameInMessage = "你";
        } else {
            TeamMember member = NIMClient.getService(TeamService.class).queryTeamMemberBlock(message.getContactId(), message.getFromAccount());
            if (member != null) {
                nameInMessage = TextUtils.isEmpty(member.getTeamNick()) ? message.getFromNick() : member.getTeamNick();
            } else {
                // The member is not known locally, so an async query is started and the list is
                // redrawn when it returns, whatever its result code. This call returns "" for now.
                NIMClient.getService(TeamService.class).queryTeamMember(message.getContactId(), message.getFromAccount()).setCallback(new RequestCallbackWrapper() {

                    @Override
                    public void onResult(int code, Object result, Throwable exception) {
                        onMemberLoaded(code, (TeamMember) result, exception);
                    }

                    public void onMemberLoaded(int code, TeamMember result, Throwable exception) {
                        RecentGroupAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
        return nameInMessage;
    }
}
