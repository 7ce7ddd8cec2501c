/*
 * Binds a list of chat messages to ListView rows, choosing one of fourteen view types from each
 * message's type, its direction and, for custom messages, the Integer stored under "type" in its
 * remote extension. getItemViewType does the classifying. getView then finds or inflates a
 * per-type ViewHolder and fills in the sender, time header, send status and the body for that
 * type. Voice rows share the MediaManager singleton: a click plays a local file, joins a running
 * download or starts one, and the adapter passes itself to setPlaylist. Its indexOfPath,
 * getItemState and setItemState overrides locate and play unread incoming voice messages. The
 * currentMessage field ties a pending download to the message that should play when it finishes.
 */
package com.welrovex.jdxk.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.live.LiveMemberDetailActivity;
import com.welrovex.jdxk.activity.photo.BigChatImageActivity;
import com.welrovex.jdxk.bean.JDXKMessage;
import com.welrovex.jdxk.listener.ChatMessageClickListener;
import com.welrovex.jdxk.listener.ChatMessageListener;
import com.welrovex.jdxk.manager.ImageFetcher2;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.manager.TaskManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.HtmlUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.widget.RoundCornerImageView;
import com.welrovex.jdxk.widget.RoundImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends ItemStateAdapter {
    /**
     * Row view-type ids. ListView requires every value returned by getItemViewType to be below
     * getViewTypeCount, so VIEW_TYPE_COUNT (14) must stay above the largest id (13) whenever a
     * type is added.
     */
    private static final int LEFT_TEXT = 0;
    private static final int RIGHT_TEXT = 1;
    private static final int LEFT_IMG = 2;
    private static final int RIGHT_IMG = 3;
    private static final int LEFT_AUDIO = 4;
    private static final int RIGHT_AUDIO = 5;
    private static final int LEFT_COURSE = 6;
    private static final int RIGHT_COURSE = 7;
    private static final int LEFT_LIVE = 8;
    private static final int RIGHT_LIVE = 9;
    private static final int NOTIFICATION_MSG = 10;
    private static final int CHAT_ROOM = 11;
    private static final int LEFT_UNKONW = 12;
    private static final int RIGHT_UNKNOW = 13;
    private static final int VIEW_TYPE_COUNT = 14;
    private Context context;
    private ArrayList<JDXKMessage> messages;
    /**
     * Pixel bounds for image rows, read from dimension resources in the constructor.
     * computeDisplaySize fits the longer side to chatImageWidth and keeps the shorter side at
     * least chatImageMinWidth.
     */
    private int chatImageWidth, chatImageMinWidth;
    /**
     * Sent as extras when an avatar is tapped. They keep -1 and 2 unless setGroupId and
     * setMemberType are called before the tap.
     */
    private long groupId = -1;
    private int chatType = 2;
    /**
     * Voice bubble width grows linearly from minVoiceWidth at zero seconds to maxVoiceWidth at
     * sixty seconds or more.
     */
    private int maxVoiceWidth;
    private int minVoiceWidth;
    private ChatMessageClickListener longClickListener;
    private SimpleDateFormat dateFormat;
    private int coverSize;
    private int screenWidth;
    /**
     * Avatar URL and uid of the logged-in user, read from the "last_login" preferences. They
     * supply an avatar for own messages that carry none.
     */
    private String myAvatar;
    private long myUid;
    private int avatarSize;
    private ChatMessageListener playListener;
    private MediaManager audioPlayer;
    /**
     * Bound to the looper of the thread that builds the adapter. Duration results from the
     * background retriever thread are posted through it before any view is touched.
     */
    private Handler handler = new Handler();
    /**
     * Message whose download setItemState or a row click started. downloadCallback plays it only
     * if the finished download's result equals its URL. A direct local play sets this to null, so
     * a late download no longer starts playback.
     */
    private JDXKMessage currentMessage;
    /**
     * Download callback used by setItemState. On success it notifies playListener, plays the
     * downloaded file from position 0 and passes the adapter to setPlaylist. Its onStart marks the
     * message read and redraws every row, since no holder is known here. Failures and exceptions
     * are ignored.
     */
    private RequestCallback downloadCallback = new RequestCallback() {
        @Override
        public void onSuccess(Object o) {
            // The result is compared with the current message's URL, so a download finishing for
            // some other message does not start playback.
            if (o != null && currentMessage != null && o.equals(currentMessage.getUrl())) {
                if (playListener != null) {
                    playListener.onMessageSelected(currentMessage);
                }
                audioPlayer.play(currentMessage.getPath(), new MediaManager.PlaybackListener() {

                    @Override
                    public void onStopped() {

                    }

                    @Override
                    public void onStart() {
                        currentMessage.setStatus(MsgStatusEnum.read);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onProgress(int position, long total) {

                    }
                }, 0);
                audioPlayer.setPlaylist(currentMessage.isUnreadAudioMessage(), ChatMessageAdapter.this);
            }
        }

        @Override
        public void onFailed(int i) {

        }

        @Override
        public void onException(Throwable throwable) {

        }
    };
    /**
     * Maps an account id to a role code. buildSenderName shows 0 as lead teacher and 1 as
     * assistant. The map is filled only through setMemberRoles.
     */
    private HashMap<String, Integer> roleMap;

    /**
     * Copies the given list into a new internal list, so later changes to the caller's list are
     * not seen until setMessages is called. All sizes are pixel values computed once here from
     * resources and the screen width.
     */
    public ChatMessageAdapter(Context context, ArrayList<JDXKMessage> messages, ChatMessageClickListener listener, ChatMessageListener playListener) {
        this.messages = new ArrayList<>();
        this.messages.addAll(messages);
        this.context = context;
        this.longClickListener = listener;
        this.roleMap = new HashMap<>();
        this.playListener = playListener;
        this.audioPlayer = MediaManager.getInstance();
        // The widest voice bubble: screen width minus the voice side, 3dip and 20dip dimensions.
        maxVoiceWidth = CommonUtils.getScreenSizeFromApp()[0] - (int) context.getResources().getDimension(R.dimen.chat_voice_side_size) -
                (int) context.getResources().getDimension(R.dimen.size_3dip) - (int) context.getResources().getDimension(R.dimen.size_20dip);
        minVoiceWidth = (int) context.getResources().getDimension(R.dimen.chat_voice_min_size);
        // Month-day and hour:minute stamp shown in a row's time header.
        dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        coverSize = (int) context.getResources().getDimension(R.dimen.size_50dip);
        avatarSize = (int) context.getResources().getDimension(R.dimen.size_35dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        myAvatar = SharedPrefs.getInstance().getString("last_login", "avatar", "");
        myUid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        this.chatImageWidth = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.chat_image_width);
        this.chatImageMinWidth = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.chat_image_min_width);

    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when messages are inserted or removed before
        // it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Text, image and audio messages split by direction. Custom codes 101, 102, 103, 104, 107
        // and 108 are course cards, 206 and 208 are notifications whatever the direction, and 106
        // is a live card. Any other custom code in either direction falls through to LEFT_UNKONW.
        // Notification messages always map to CHAT_ROOM. Other outgoing types get RIGHT_UNKNOW and
        // other incoming types get LEFT_UNKONW.
        JDXKMessage message = messages.get(position);
        MsgTypeEnum type = message.getMsgType();
        if (type == MsgTypeEnum.text && message.getDirect() == MsgDirectionEnum.In) {
            return LEFT_TEXT;
        } else if (type == MsgTypeEnum.text && message.getDirect() == MsgDirectionEnum.Out) {
            return RIGHT_TEXT;
        } else if (type == MsgTypeEnum.image && message.getDirect() == MsgDirectionEnum.In) {
            return LEFT_IMG;
        } else if (type == MsgTypeEnum.image && message.getDirect() == MsgDirectionEnum.Out) {
            return RIGHT_IMG;
        } else if (type == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.In) {
            return LEFT_AUDIO;
        } else if (type == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.Out) {
            return RIGHT_AUDIO;
        } else if (type == MsgTypeEnum.custom && message.getDirect() == MsgDirectionEnum.In) {
            // The cast unboxes the extension value, so every custom message needs an Integer under
            // "type".
            int mType = (Integer) message.getRemoteExtension().get("type");
            if (mType == 101 || mType == 103 || mType == 104 ||
                    mType == 102 || mType == 107 || mType == 108) {
                return LEFT_COURSE;
            } else if (mType == 208 || mType == 206) {
                return NOTIFICATION_MSG;
            } else if (mType == 106) {
                return LEFT_LIVE;
            }
        } else if (type == MsgTypeEnum.custom && message.getDirect() == MsgDirectionEnum.Out) {
            int mType = (Integer) message.getRemoteExtension().get("type");
            if (mType == 101 || mType == 103 || mType == 104 ||
                    mType == 102 || mType == 107 || mType == 108) {
                return RIGHT_COURSE;
            } else if (mType == 208 || mType == 206) {
                return NOTIFICATION_MSG;
            } else if (mType == 106) {
                return RIGHT_LIVE;
            }
        } else if (type == MsgTypeEnum.notification) {
            return CHAT_ROOM;
        } else if (message.getDirect() == MsgDirectionEnum.Out) {
            return RIGHT_UNKNOW;
        }
        return LEFT_UNKONW;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Holds the views of one inflated row. Only the fields found in that type's layout are filled,
     * and getView touches only those for the type. It also remembers the bound message for
     * asynchronous callbacks.
     */
    public class ViewHolder {
        private TextView nameView;
        private ImageView avatarView;
        private TextView timeView;
        private ImageView failedIcon;
        private ProgressBar sendingProgress;
        //文本
        private TextView textContent;
        //语音相关
        private TextView voiceLength;
        private ImageView voiceIcon;
        private LinearLayout voiceLayout;
        private FrameLayout voiceBackground;
        private ImageView unreadDot;
        //课程相关
        private ImageView courseCover;
        private TextView courseName;
        private TextView checkText;
        private ImageView checkImage;
        private TextView includeMessage;
        //图片相关
        private ImageView image;
        //unknow
        private LinearLayout updateLayout;
        //通知相关
        private TextView notifyText;
        //直播相关
        private RoundImageView liveCover;

        /**
         * Message currently shown by this row. It is rebound on every getView, so callbacks
         * compare against it to tell when a recycled row now shows another message.
         */
        private JDXKMessage message;

        /**
         * Download callback for clicks on this row. On success it hides the spinner, notifies
         * playListener and plays the file, and onStart switches the icon to the playing animation.
         * Failure or exception redraws every row, so the spinner follows the message's download
         * flag again.
         */
        private RequestCallback voiceDownloadCallback = new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // Compares with the URL of the message bound now, so a download that finishes
                // after the row was recycled for another message does nothing.
                if (o != null && message != null && o.equals(message.getUrl())) {
                    sendingProgress.setVisibility(View.GONE);
                    if (playListener != null) {
                        playListener.onMessageSelected(message);
                    }
                    audioPlayer.play(message.getPath(), new MediaManager.PlaybackListener() {
                        @Override
                        public void onStopped() {

                        }

                        @Override
                        public void onStart() {
                            unreadDot.setVisibility(View.GONE);
                            if (message.getDirect() == MsgDirectionEnum.Out) {
                                voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_right_voice_playing));
                            } else {
                                voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_left_voice_playing));
                            }
                        }

                        @Override
                        public void onProgress(int position, long total) {

                        }
                    }, 0);
                    audioPlayer.setPlaylist(message.isUnreadAudioMessage(), ChatMessageAdapter.this);
                    message.setStatus(MsgStatusEnum.read);
                }
            }

            @Override
            public void onFailed(int i) {
                ChatMessageAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onException(Throwable throwable) {
                ChatMessageAdapter.this.notifyDataSetChanged();
            }
        };

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JDXKMessage message = messages.get(position);
        // The holder is stored under a tag key offset by the view type. A recycled view is reused
        // only if it carries a holder for this exact type; otherwise a new layout is inflated.
        int type = getItemViewType(position);
        final ViewHolder holder;
        // one holder per view type, stored under its own tag key
        if (convertView == null || convertView.getTag(2130837882 + type) == null) {
            //初始化
            holder = new ViewHolder();
            // Each branch inflates the layout for its type and looks up only that layout's views.
            // Live cards reuse courseName for the title and checkText for the teacher line.
            if (type == RIGHT_TEXT) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_text, null);
                holder.textContent = (TextView) convertView.findViewById(R.id.text_content);
            } else if (type == RIGHT_IMG) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_image, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
            } else if (type == RIGHT_AUDIO) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_voice, null);
                holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.layout_voice);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.image_voice);
                holder.voiceLength = (TextView) convertView.findViewById(R.id.text_voice_length);
                holder.voiceBackground = (FrameLayout) convertView.findViewById(R.id.layout_voice_bg);
                holder.unreadDot = (ImageView) convertView.findViewById(R.id.image_voice_unread);
            } else if (type == RIGHT_COURSE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_course, null);
                holder.courseCover = (ImageView) convertView.findViewById(R.id.course_cover);
                holder.courseName = (TextView) convertView.findViewById(R.id.course_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.check_text);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.check_image);
                holder.includeMessage = (TextView) convertView.findViewById(R.id.text_include_message);
            } else if (type == RIGHT_LIVE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_live, null);
                holder.liveCover = (RoundImageView) convertView.findViewById(R.id.live_cover);
                holder.courseName = (TextView) convertView.findViewById(R.id.live_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.teacher_name);
            } else if (type == LEFT_TEXT) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_text, null);
                holder.textContent = (TextView) convertView.findViewById(R.id.text_content);
            } else if (type == LEFT_IMG) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_image, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
            } else if (type == LEFT_AUDIO) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_voice, null);
                holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.layout_voice);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.image_voice);
                holder.voiceLength = (TextView) convertView.findViewById(R.id.text_voice_length);
                holder.voiceBackground = (FrameLayout) convertView.findViewById(R.id.layout_voice_bg);
                holder.unreadDot = (ImageView) convertView.findViewById(R.id.image_voice_unread);
            } else if (type == LEFT_COURSE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_course, null);
                holder.courseCover = (ImageView) convertView.findViewById(R.id.course_cover);
                holder.courseName = (TextView) convertView.findViewById(R.id.course_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.check_text);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.check_image);
                holder.includeMessage = (TextView) convertView.findViewById(R.id.text_include_message);
            } else if (type == LEFT_LIVE) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_live, null);
                holder.liveCover = (RoundImageView) convertView.findViewById(R.id.live_cover);
                holder.courseName = (TextView) convertView.findViewById(R.id.live_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.teacher_name);
            } else if (type == NOTIFICATION_MSG || type == CHAT_ROOM) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_notification, null);
                holder.notifyText = (TextView) convertView.findViewById(R.id.text_notify);
            } else if (type == LEFT_UNKONW) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_unknow, null);
                holder.updateLayout = (LinearLayout) convertView.findViewById(R.id.layout_update);
            } else if (type == RIGHT_UNKNOW) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_unknow, null);
                holder.updateLayout = (LinearLayout) convertView.findViewById(R.id.layout_update);
            }
            // Looked up for every type. In a layout without one of these ids the field stays null,
            // and the binding below does not use these fields for notification rows.
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.avatarView = (RoundCornerImageView) convertView.findViewById(R.id.avatar);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.failedIcon = (ImageView) convertView.findViewById(R.id.icon_send_failed);
            holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.progress_sending);
            convertView.setTag(2130837882 + type, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(2130837882 + type);
        }
        // Rebound before anything else, so the asynchronous duration and download callbacks see
        // the new message.
        holder.message = message;
        if (type != NOTIFICATION_MSG && type != CHAT_ROOM) {
            // Own messages without a sender avatar use the avatar saved at login; all others use
            // the sender's avatar. Both are requested at avatarSize with avatar_default as
            // placeholder. Fetch exceptions are swallowed so the rest of the row still binds.
            if (message.getFromAvator() == null && ("" + myUid).equals(message.getFromAccount())) {
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(myAvatar, avatarSize), avatarSize, R.drawable.avatar_default, false);
                } catch (Exception e) {
                }
            } else {
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.avatarView, BitmapUtils.addImageWidthParam(message.getFromAvator(), avatarSize), avatarSize, R.drawable.avatar_default, false);
                } catch (Exception e) {
                }
            }
            // Tapping an avatar opens the member detail screen with the sender's account parsed as
            // a long, plus groupId, the session id and chatType. A non-numeric account throws, the
            // exception is caught, and nothing opens.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, LiveMemberDetailActivity.class);
                        intent.putExtra("userId", Long.parseLong(message.getFromAccount()));
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("tid", message.getSessionId());
                        intent.putExtra("userId", Long.parseLong(message.getFromAccount()));
                        intent.putExtra("type", chatType);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Outgoing messages show an empty name; incoming ones show the role-tagged name built
            // by buildSenderName.
            if (message.getDirect() != MsgDirectionEnum.Out) {
                holder.nameView.setText(buildSenderName(message));
            } else {
                holder.nameView.setText("");
            }
            // The header is hidden when TimeUtils.isWithinFiveMinutes accepts the previous
            // message's time and this one's, so a run of close messages shares one stamp. Row 0
            // always shows it.
            if (position != 0 && TimeUtils.isWithinFiveMinutes(messages.get(position - 1).getTime(), message.getTime())) {
                holder.timeView.setVisibility(View.GONE);
            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(dateFormat.format(new Date(message.getTime())));
            }
            // A failed send shows the retry icon, sending shows the spinner, and any other status
            // hides both. Voice rows set the spinner again below from their download state, which
            // overrides this.
            if (message.getStatus() == MsgStatusEnum.fail) {
                holder.failedIcon.setVisibility(View.VISIBLE);
                holder.sendingProgress.setVisibility(View.INVISIBLE);
                holder.failedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the failed icon resends the IMMessage this JDXKMessage wraps.
                        resendMessage(message.getMessage());
                    }
                });
            } else if (message.getStatus() == MsgStatusEnum.sending) {
                holder.sendingProgress.setVisibility(View.VISIBLE);
                holder.failedIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.failedIcon.setVisibility(View.INVISIBLE);
                holder.sendingProgress.setVisibility(View.INVISIBLE);
            }
        }

        if (type == LEFT_TEXT || type == RIGHT_TEXT) {
            HtmlUtils.setHtmlText(context, holder.textContent, message.getContent());
            // Long press passes the message and its text view to the listener. It always consumes
            // the event, even when no listener is set.
            holder.textContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onMessageClick(message, holder.textContent);
                    }
                    return true;
                }
            });
        } else if (type == LEFT_IMG || type == RIGHT_IMG) {
            try {
                // If the attachment is not an ImageAttachment the cast throws, and the catch below
                // leaves the rest of the image binding undone.
                final ImageAttachment attachment = (ImageAttachment) message.getAttachment();
                // The row loads a thumbnail URL; only a tap hands the original URL to the
                // big-image screen.
                String url = buildImageUrl(attachment.getUrl(), attachment.getWidth(), attachment.getHeight());
                ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                // Missing dimensions, or a computed size of zero, fall back to wrap_content.
                // Otherwise the view is sized from the attachment's dimensions before the image
                // loads.
                if (attachment.getWidth() <= 0 || attachment.getHeight() <= 0) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    int[] wh = computeDisplaySize(attachment.getWidth(), attachment.getHeight());
                    if (wh[0] <= 0 || wh[1] <= 0) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.width = wh[0];
                        layoutParams.height = wh[1];
                    }
                }
                // Loaded by md5 and thumbnail URL at screenWidth/4, the same bound
                // computeThumbSize writes into the URL.
                ImageFetcher2.getInstance().fetchImage(holder.image, attachment.getMd5(), url, false,
                        screenWidth / 4, 0);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, BigChatImageActivity.class);
                        intent.putExtra("md5", attachment.getMd5());
                        intent.putExtra("url", attachment.getUrl());
                        context.startActivity(intent);
                        // Turns off the transition animation on the current activity, when there
                        // is one.
                        if (BaseActivity.currentActivity() != null) {
                            BaseActivity.currentActivity().overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                        }
                    }
                });
                holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Long press is declined (returns false) when neither a local thumbnail
                        // path nor a local file path is set.
                        if (TextUtils.isEmpty(attachment.getThumbPath()) && TextUtils.isEmpty(attachment.getPath())) {
                            return false;
                        } else {
                            if (longClickListener != null) {
                                longClickListener.onMessageClick(message, holder.image);
                            }
                            return true;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == LEFT_AUDIO || type == RIGHT_AUDIO) {
            // The unread dot and the download spinner come from the message's flags. The spinner
            // setting here overrides the send-status one above.
            if (message.isUnreadAudioMessage()) {
                holder.unreadDot.setVisibility(View.VISIBLE);
            } else {
                holder.unreadDot.setVisibility(View.GONE);
            }
            if (message.isOriginAudioDownloading()) {
                holder.sendingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.sendingProgress.setVisibility(View.GONE);
            }
            // Attached whenever this row plays or takes over playback. Stop restores the idle icon
            // for the message's direction; start hides the unread dot and marks the message read.
            final MediaManager.PlaybackListener callback = new MediaManager.PlaybackListener() {
                @Override
                public void onStopped() {
                    if (message.getDirect() == MsgDirectionEnum.Out) {
                        holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_chat_voice_right_sleep));
                    } else {
                        holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_chat_voice_left_sleep));
                    }
                }

                @Override
                public void onStart() {
                    holder.unreadDot.setVisibility(View.GONE);
                    message.setStatus(MsgStatusEnum.read);
                }

                @Override
                public void onProgress(int position, long total) {

                }
            };
            final AudioAttachment audio = (AudioAttachment) message.getAttachment();
            final String path = audio.getPath();
            // A known duration in milliseconds sets both the label and the bubble width. Example:
            // 15500 ms gives 15 s and the label 15''. Then 15/60 = 0.25, so with minVoiceWidth 100
            // and maxVoiceWidth 900 the width is 100 + 0.25*800 = 300. From 60 s up the width is
            // capped at maxVoiceWidth.
            if (audio.getDuration() > 0) {
                long duration = audio.getDuration() / 1000;
                holder.voiceLength.setText(duration + "''");
                float widthMio = duration / 60f;
                if (widthMio > 1) {
                    widthMio = 1;
                }
                int width = minVoiceWidth + (int) (widthMio * (maxVoiceWidth - minVoiceWidth));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.voiceBackground.setLayoutParams(layoutParams);
            } else {
                // With no stored duration, every bind of such a row starts a thread. It reads the
                // duration with MediaMetadataRetriever from the local file if that exists, else
                // from the remote URL, then posts the label and width to the adapter's handler.
                // Any exception just ends the thread, and the retriever is released in every case.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaMetadataRetriever retr = new MediaMetadataRetriever();
                        try {
                            File file = null;
                            if (path != null) {
                                file = new File(path);
                            }
                            if (file != null && file.exists()) {
                                retr.setDataSource(audio.getPath());
                            } else {
                                retr.setDataSource(audio.getUrl(), new HashMap<String, String>());
                            }
                            final String mDuration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies only if the holder still shows this message and a
                                    // non-empty duration came back. Integer division truncates to
                                    // whole seconds.
                                    if (holder.message == message && mDuration != null && !mDuration.equals("")) {
                                        int duration = (Integer.parseInt(mDuration)) / 1000;
                                        holder.voiceLength.setText(duration + "''");
                                        float widthMio = duration / 60f;
                                        if (widthMio > 1) {
                                            widthMio = 1;
                                        }
                                        int width = minVoiceWidth + (int) (widthMio * (maxVoiceWidth - minVoiceWidth));
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                width,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        holder.voiceBackground.setLayoutParams(layoutParams);
                                    }
                                }
                            });
                        } catch (Exception e) {
                        } finally {
                            try {
                                retr.release();
                            } catch (Exception e) {
                            }
                        }

                    }
                }).start();
            }
            // If the player is already playing this file, this row takes over its callback so
            // stopping resets this row's icon, and the playing animation restarts on rebind.
            // Otherwise the idle icon for the direction is shown.
            if (audioPlayer.isPlaying() && path != null && path.equals(audioPlayer.getPlayingUrl())) {
                audioPlayer.setCallback(callback);
                holder.unreadDot.setVisibility(View.GONE);
                message.setStatus(MsgStatusEnum.read);
                if (message.getDirect() == MsgDirectionEnum.Out) {
                    holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_right_voice_playing));
                } else {
                    holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_left_voice_playing));
                }
                ((AnimationDrawable) holder.voiceIcon.getDrawable()).start();
            } else {
                if (message.getDirect() == MsgDirectionEnum.Out) {
                    holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_chat_voice_right_sleep));
                } else {
                    holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_chat_voice_left_sleep));
                }
            }
            // A tap stops this clip if it is playing. Otherwise it asks for storage permission if
            // that is missing, and such a tap plays nothing. With permission it plays the local
            // file if present, else joins a running download or starts one.
            holder.voiceBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (audioPlayer.isPlaying() && path != null && path.equals(audioPlayer.getPlayingUrl())) {
                        audioPlayer.stop();
                    } else {
                        // Asks from the current activity with request code 0. The tap ends here
                        // whatever the user answers.
                        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        } else {
                            if (path != null && new File(path).exists()) {
                                // Clearing currentMessage keeps the adapter-level downloadCallback
                                // from starting another clip when a pending download completes.
                                currentMessage = null;
                                // The unread flag is captured before the status changes, because
                                // setPlaylist is told whether this clip was unread.
                                boolean needRead = message.isUnreadAudioMessage();
                                holder.unreadDot.setVisibility(View.GONE);
                                if (needRead) {
                                    message.setStatus(MsgStatusEnum.read);
                                }
                                audioPlayer.play(path, callback, 0);
                                audioPlayer.setPlaylist(needRead, ChatMessageAdapter.this);
                                if (message.getDirect() == MsgDirectionEnum.Out) {
                                    holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_right_voice_playing));
                                } else {
                                    holder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_left_voice_playing));
                                }
                                if (playListener != null) {
                                    playListener.onMessageSelected(message);
                                }
                                ((AnimationDrawable) holder.voiceIcon.getDrawable()).start();
                            } else {
                                // A download already under way, with no wrapped IMMessage, is
                                // joined by attaching this row's callback to the task found by
                                // URL.
                                if (message.isOriginAudioDownloading() && message.getMessage() == null) {
                                    if (message.getUrl() != null) {
                                        currentMessage = message;
                                        TaskManager.clearItems().getDownload(message.getUrl()).setCallback(holder.voiceDownloadCallback);
                                    }
                                } else if (!message.isOriginAudioHasDownloaded()) {
                                    currentMessage = message;
                                    message.downAudioAttachMent(holder.voiceDownloadCallback);
                                    holder.sendingProgress.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            });
        } else if (type == LEFT_COURSE || type == RIGHT_COURSE) {
            // Course cards read the type, cover and name from the remote extension. Codes 101 and
            // 102 also show a line saying the lead teacher gave the user this course.
            Map<String, Object> remoteExtention = message.getRemoteExtension();
            int mType = (Integer) remoteExtention.get("type");
            String cover = (String) remoteExtention.get("cover");
            String name = (String) remoteExtention.get("name");

            if (mType == 101 || mType == 102) {
                holder.includeMessage.setVisibility(View.VISIBLE);
                holder.includeMessage.setText("主讲老师赠送给你的课程");
            } else {
                holder.includeMessage.setVisibility(View.GONE);
            }

            holder.courseName.setText(name);
            try {
                // The cover is requested at coverSize with 0 as the placeholder, and fetch errors
                // are ignored.
                ImageFetcher3.getInstance().fetchImage(holder.courseCover, BitmapUtils.addImageWidthParam(cover, coverSize), coverSize, 0, false);
            } catch (Exception e) {

            }
        } else if (type == LEFT_LIVE || type == RIGHT_LIVE) {
            // Live cards show the extension's "desc" value in the teacher line under the name.
            Map<String, Object> remoteExtention = message.getRemoteExtension();
            String cover = (String) remoteExtention.get("cover");
            String name = (String) remoteExtention.get("name");
            String owner = (String) remoteExtention.get("desc");
            holder.courseName.setText(name);
            holder.checkText.setText(owner);
            try {
                ImageFetcher3.getInstance().fetchImage(holder.liveCover, BitmapUtils.addImageWidthParam(cover, coverSize), coverSize, 0, false);
            } catch (Exception e) {

            }
        } else if (type == NOTIFICATION_MSG) {
            // Only code 206 sets the text: the "msg" entry, or an empty string when it is absent.
            // Code 208 sets no text here.
            Map<String, Object> extension = message.getRemoteExtension();
            int mType = (Integer) extension.get("type");
            if (mType == 206) {
                String msg = (String) extension.get("msg");
                holder.notifyText.setText(msg == null ? "" : msg);
            }
        } else if (type == CHAT_ROOM) {
            // Text appears only for room mute-all and unmute-all events that have an operator. A
            // cached user info for the sender puts the name first. When none is cached, the text
            // is shown without a name and a fetch of that account's info is requested.
            MsgAttachment msgAttachment = message.getAttachment();
            if (msgAttachment != null && msgAttachment instanceof ChatRoomNotificationAttachment) {
                ChatRoomNotificationAttachment attachment = (ChatRoomNotificationAttachment) msgAttachment;
                NotificationType notificationType = attachment.getType();
                if (attachment.getOperator() != null) {
                    NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(message.getFromAccount());
                    if (userInfo != null) {
                        String userName = userInfo.getName() == null ? "" : userInfo.getName();
                        if (NotificationType.ChatRoomRoomMuted.equals(notificationType)) {
                            holder.notifyText.setText(userName + "开启了全体禁言，只有老师和助教可发言");
                        } else if (notificationType == NotificationType.ChatRoomRoomDeMuted) {
                            holder.notifyText.setText(userName + "关闭了全体禁言，大家可以自由发言");
                        }
                    } else {
                        if (NotificationType.ChatRoomRoomMuted.equals(notificationType)) {
                            holder.notifyText.setText("开启了全体禁言，只有老师和助教可发言");
                        } else if (notificationType == NotificationType.ChatRoomRoomDeMuted) {
                            holder.notifyText.setText("关闭了全体禁言，大家可以自由发言");
                        }
                        List<String> accountList = new ArrayList<>();
                        accountList.add(message.getFromAccount());
                        NIMClient.getService(UserService.class).fetchUserInfo(accountList);
                    }
                }
            }
        } else if (type == LEFT_UNKONW || type == RIGHT_UNKNOW) {
            // Unrecognised messages offer an update page. The context must be an Activity for the
            // cast in the click handler.
            holder.updateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConfig.getInstance().openDownloadPage((Activity) context);
                }
            });
        }
        return convertView;
    }

    /**
     * Marks the IMMessage as sending, passes it to MsgService with the flag true, then redraws
     * every row.
     */
    private void resendMessage(IMMessage message) {
        message.setStatus(MsgStatusEnum.sending);
        NIMClient.getService(MsgService.class).sendMessage(message, true);
        notifyDataSetChanged();
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setMemberType(int chatType) {
        this.chatType = chatType;
    }

    /**
     * Replaces every role with the entries of the given map. A null map leaves the current roles
     * unchanged, and no redraw happens here.
     */
    public void setMemberRoles(HashMap<String, Integer> map) {
        if (map != null) {
            roleMap.clear();
            roleMap.putAll(map);
        }
    }

    /**
     * Returns the internal list itself, so changes made through it change what the adapter shows.
     */
    public ArrayList<JDXKMessage> getMessages() {
        return messages;
    }

    /**
     * Replaces the contents but keeps the same list object. Null is ignored, and the adapter is
     * not notified here.
     */
    public void setMessages(ArrayList<JDXKMessage> messages) {
        if (messages != null) {
            this.messages.clear();
            this.messages.addAll(messages);
        }
    }

    /**
     * The logged-in uid, re-read from preferences on every call, gets "你" (you). Anyone else gets
     * an optional blue role prefix from roleMap, then the nick, else the cached user name, else
     * nothing while a fetch is requested. Example: role 1 with nick "abc" gives "[助教] abc" with
     * only the prefix coloured. The span ends where the nick is appended and is exclusive at that
     * end.
     */
    private SpannableStringBuilder buildSenderName(JDXKMessage message) {
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (message.getFromAccount() != null && message.getFromAccount().equals("" + uid)) {
            nameBuilder.append("你");
        } else {
            // The null check comes before the Integer comparison, so accounts with no role skip
            // the prefix without unboxing null.
            if (roleMap.get(message.getFromAccount()) != null && roleMap.get(message.getFromAccount()) == 0) {
                nameBuilder.append("[主讲老师] ");
                nameBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0096FF")), 0, nameBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (roleMap.get(message.getFromAccount()) != null && roleMap.get(message.getFromAccount()) == 1) {
                nameBuilder.append("[助教] ");
                nameBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0096FF")), 0, nameBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (message.getFromNick() != null) {
                nameBuilder.append(message.getFromNick());
            } else {
                NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(message.getFromAccount());
                if (userInfo != null) {
                    nameBuilder.append(userInfo.getName());
                } else {
                    List<String> accountList = new ArrayList<>();
                    accountList.add(message.getFromAccount());
                    // The fetch result is ignored, so the name drawn this time has no nick.
                    NIMClient.getService(UserService.class).fetchUserInfo(accountList).setCallback(new RequestCallbackWrapper() {
                        @Override
                        public void onResult(int i, Object o, Throwable throwable) {

                        }
                    });
                }
            }
        }
        return nameBuilder;
    }

    @Override
    public int indexOfPath(String url) {
        for (int i = 0; i < messages.size(); i++) {
            JDXKMessage message = messages.get(i);
            if (message != null && message.getAttachment() != null && message.getMsgType() == MsgTypeEnum.audio && url.equals(message.getPath())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemState(int position) {
        for (int i = position + 1; i < messages.size(); i++) {
            JDXKMessage message = messages.get(i);
            if (message.getMsgType() == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.In
                    && message.getAttachment() != null && !TextUtils.isEmpty(message.getPath()) && message.isUnreadAudioMessage()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setItemState(int position) {
        final JDXKMessage message = messages.get(position);
        notifyDataSetChanged();
        String path = message.getPath();
        // The path must be non-null here, since new File throws on null.
        File file = new File(path);
        if (file.exists()) {
            if (playListener != null) {
                playListener.onMessageSelected(message);
            }
            MediaManager.getInstance().play(path, new MediaManager.PlaybackListener() {
                @Override
                public void onStopped() {

                }

                @Override
                public void onStart() {
                    notifyDataSetChanged();
                }

                @Override
                public void onProgress(int position, long total) {

                }
            }, 0);
            // setPlaylist receives the unread flag before the next line sets the status to read.
            audioPlayer.setPlaylist(message.isUnreadAudioMessage(), ChatMessageAdapter.this);
            message.setStatus(MsgStatusEnum.read);
        } else {
            if (message.isOriginAudioDownloading() && message.getMessage() == null) {
                currentMessage = message;
                TaskManager.clearItems().getDownload(message.getUrl()).setCallback(downloadCallback);
            } else if (!message.isOriginAudioHasDownloaded()) {
                currentMessage = message;
                message.downAudioAttachMent(downloadCallback);
            }
        }
    }

    /**
     * Appends a thumbnail query unless the URL already contains "imageView" or a source dimension
     * is zero. Example: screenWidth 1080 and an 800x600 source give
     * "?imageView&thumbnail=270z202".
     */
    private String buildImageUrl(String url, int srcWidth, int srcHeight) {
        if (!url.contains("imageView") && srcWidth != 0 && srcHeight != 0) {
            int[] wh = computeThumbSize(srcWidth, srcHeight);
            Log.e("url", url + "?imageView&thumbnail=" + wh[0] + "z" + wh[1]);
            url = url + "?imageView&thumbnail=" + wh[0] + "z" + wh[1];
        }
        return url;
    }

    /**
     * Fits the longer side to a quarter of the screen width and scales the other side in
     * proportion, truncating. Example: width 1080 gives maxSize 270, and 600x800 gives height 270
     * and width (270/800)*600 = 202. Square sources take the else branch. buildImageUrl calls it
     * only with non-zero sizes.
     */
    private int[] computeThumbSize(int srcWidth, int srcHeight) {
        int[] dstWH = new int[2];
        int maxSize = screenWidth / 4;
        int dstWidth, dstHeight;
        double quarter = maxSize;

        if (srcWidth > srcHeight) {
            dstWidth = maxSize;
            dstHeight = (int) ((quarter / srcWidth) * srcHeight);
        } else {
            dstHeight = maxSize;
            dstWidth = (int) ((quarter / srcHeight) * srcWidth);
        }

        dstWH[0] = dstWidth;
        dstWH[1] = dstHeight;
        return dstWH;
    }

    /**
     * Scales the longer side to chatImageWidth. If that leaves the shorter side under
     * chatImageMinWidth, it scales the shorter side to that minimum instead, so the long side can
     * exceed chatImageWidth. Example with 300 and 100: 1000x200 gives scale 0.3, and the short
     * side 60 is under 100, so the scale becomes 0.5 and the result 500x100. 400x400 gives 0.75
     * and 300x300. A non-positive scale leaves {0,0}, which getView treats as wrap_content.
     */
    private int[] computeDisplaySize(int srcWidth, int srcHeight) {
        int[] dstSize = new int[2];
        float scaleRate;
        if (srcWidth > srcHeight) {
            scaleRate = (float) chatImageWidth / (float) srcWidth;
            if ((scaleRate * srcHeight) < chatImageMinWidth) {
                scaleRate = (float) chatImageMinWidth / (float) srcHeight;
            }
        } else {
            scaleRate = (float) chatImageWidth / (float) srcHeight;
            if ((scaleRate * srcWidth) < chatImageMinWidth) {
                scaleRate = (float) chatImageMinWidth / (float) srcWidth;
            }
        }
        if (scaleRate > 0.0f) {
            dstSize[0] = (int) (srcWidth * scaleRate);
            dstSize[1] = (int) (srcHeight * scaleRate);
        }
        return dstSize;
    }
}
