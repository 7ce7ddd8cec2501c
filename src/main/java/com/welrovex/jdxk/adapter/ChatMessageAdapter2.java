/*
 * Binds a list of NIM chat messages to fourteen row layouts for a ListView-style adapter, choosing
 * a layout from message type, direction and, for custom messages, the "type" code in the remote
 * extension. getItemViewType picks the row kind. getView inflates or reuses a per-kind ViewHolder,
 * fills the shared sender, time and send-state views, and then the kind-specific content. Voice
 * rows share the MediaManager singleton: tapping a clip marks it read and starts playback. The
 * adapter is handed to the player, and getItemState, setItemState and indexOfPath let the player
 * find and play the next unread incoming clip. Image rows size their views with computeImageSize
 * and load a thumbnail URL built by buildThumbnailUrl.
 */
package com.welrovex.jdxk.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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
import com.welrovex.jdxk.activity.group.MemberDetailActivity;
import com.welrovex.jdxk.activity.photo.BigChatImageActivity;
import com.welrovex.jdxk.chat.NotificationTextFormatter;
import com.welrovex.jdxk.listener.MessageClickListener;
import com.welrovex.jdxk.manager.ImageFetcher2;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.HtmlUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.widget.RoundCornerImageView;
import com.welrovex.jdxk.widget.RoundImageView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends ItemStateAdapter so that MediaManager.setPlaylist can receive this adapter and query or
 * change per-position voice state through the three overrides near the end.
 */
public class ChatMessageAdapter2 extends ItemStateAdapter {

    private Context context;

    /**
     * Adapter-owned list: the constructor and setMessages copy element references into it rather
     * than keeping the caller's list, while getMessages exposes this same list.
     */
    private ArrayList<IMMessage> messages = new ArrayList<>();

    /**
     * Process-wide player instance; the playing state seen by one row is the same one every other
     * row and setItemState see.
     */
    private MediaManager audioPlayer;
    private MessageClickListener listener;

    /**
     * Voice bubble width bounds in pixels; a clip's width is interpolated between them by its
     * length in seconds, capped at 60.
     */
    private int maxVoiceWidth;
    private int minVoiceWidth;
    /**
     * Created on the thread that constructs the adapter, so the adapter must be built on the main
     * thread for posted duration updates to reach the UI thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Month, day, hours and minutes pattern used for the time label shown above rows that start a
     * new time group.
     */
    private SimpleDateFormat timeFormat;
    private int coverSize;
    /**
     * Pixel edge requested for avatar downloads and appended to the avatar URL by
     * BitmapUtils.addImageWidthParam.
     */
    private int avatarSize;
    private String sessionId;
    private int screenWidth;
    /**
     * Pixel bounds that computeImageSize uses to scale image rows so the longer side fits
     * maxImageWidth unless the shorter side would drop below minImageWidth.
     */
    private int maxImageWidth;
    private int minImageWidth;

    /**
     * Extras passed to MemberDetailActivity when an avatar is tapped; they stay at -1 and 2 unless
     * setGroupId and setMemberType are called.
     */
    private long groupId = -1;
    private int memberType = 2;

    /**
     * A null messages argument leaves the list empty. All size fields are read once here, so later
     * screen or resource changes are not picked up until a new adapter is created.
     */
    public ChatMessageAdapter2(Context context, ArrayList<IMMessage> messages, MessageClickListener listener) {
        super();
        if (messages != null) {
            this.messages.addAll(messages);
        }

        this.context = context;
        this.listener = listener;
        audioPlayer = MediaManager.getInstance();
        // Screen width minus the side margin and a 3dip gap is the widest a voice bubble may
        // become.
        maxVoiceWidth = CommonUtils.getScreenSizeFromApp()[0] - (int) context.getResources().getDimension(R.dimen.chat_voice_side_size) - (int) context.getResources().getDimension(R.dimen.size_3dip);
        minVoiceWidth = (int) context.getResources().getDimension(R.dimen.chat_voice_min_size);
        timeFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        coverSize = (int) context.getResources().getDimension(R.dimen.size_50dip);
        avatarSize = (int) context.getResources().getDimension(R.dimen.size_35dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        maxImageWidth = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.chat_image_width);
        minImageWidth = (int) MyApplication.getInstance().getApplication().getResources().getDimension(R.dimen.chat_image_min_width);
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
        // Uses the position itself as the id, so ids are not stable across inserts or removals.
        return position;
    }

    /**
     * Maps each message to one of 14 view types (0..13): even numbers for incoming and odd for
     * outgoing where direction matters. Text is 0/1, image 2/3, audio 4/5, custom card 6/7, custom
     * notice 8, SDK notification 9, live card 10/11 and unknown 12/13. A custom message whose code
     * matches no listed group falls out of the chain and returns 12.
     */
    @Override
    public int getItemViewType(int position) {
        IMMessage message = messages.get(position);
        MsgTypeEnum type = message.getMsgType();
        String accountId = message.getFromAccount();
        if (type == MsgTypeEnum.text && message.getDirect() == MsgDirectionEnum.In) {
            return 0;
        } else if (type == MsgTypeEnum.text && message.getDirect() == MsgDirectionEnum.Out) {
            return 1;
        } else if (type == MsgTypeEnum.image && message.getDirect() == MsgDirectionEnum.In) {
            return 2;
        } else if (type == MsgTypeEnum.image && message.getDirect() == MsgDirectionEnum.Out) {
            return 3;
        } else if (type == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.In) {
            return 4;
        } else if (type == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.Out) {
            return 5;
        }else if (type == MsgTypeEnum.custom && message.getDirect() == MsgDirectionEnum.In) {
            // Custom messages must carry an Integer under "type" in the remote extension; a
            // missing key or another number class makes this unboxing cast throw.
            int customType = (int) message.getRemoteExtension().get("type");
            if (customType == 101 || customType == 103 || customType == 104 ||customType == 102 || customType == 106 || customType == 107 || customType == 108) {
                return 6;
            }else if (customType == 208 || customType == 206) {
                return 8;
            }else if (customType == 105) {
                return 10;
            }
        }else if (type == MsgTypeEnum.custom && message.getDirect() == MsgDirectionEnum.Out) {
            int customType = (int) message.getRemoteExtension().get("type");
            if (customType == 101 || customType == 103 || customType == 104 ||customType == 102|| customType == 106 || customType == 107 || customType == 108) {
                return 7;
            }else if (customType == 208 ||customType == 206) {
                return 8;
            }else if (customType == 105) {
                return 11;
            }
        }else if (type == MsgTypeEnum.notification) {
            // SDK notifications are type 9 whatever their direction.
            return 9;
        }else if (message.getDirect() == MsgDirectionEnum.Out) {
            return 13;
        } else {
            return 12;
        }
        // unrecognized custom message
        return 12;
    }

    /**
     * Must stay equal to the number of distinct values getItemViewType can return, 0 through 13.
     */
    @Override
    public int getViewTypeCount() {
        return 14;
    }

    /**
     * Reuses convertView only when it already holds a holder for this exact view type. It then
     * fills the common sender and status views for all types except 8 and 9, and dispatches on
     * type for the content views. Click and long-click listeners are rebound on every call, so
     * each one captures the current message rather than the one the recycled view last showed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IMMessage message = messages.get(position);
        int type = getItemViewType(position);
        final ViewHolder holder;
        // The holder is stored under a key offset by the view type, so a recycled view built for
        // another type has no holder under this key and a fresh layout is inflated instead of
        // being misused.
        if (convertView == null || convertView.getTag(R.id.tag_message + type) == null) {
            holder = new ViewHolder();
            if (type == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_text, null);
                holder.contentText = (TextView) convertView.findViewById(R.id.text_content);
            }else if (type == 3) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_image, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            } else if (type == 5) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_voice, null);
                holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.layout_voice);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.image_voice);
                holder.voiceLengthText = (TextView) convertView.findViewById(R.id.text_voice_length);
                holder.voiceBackground = (FrameLayout) convertView.findViewById(R.id.layout_voice_bg);
                holder.voiceUnreadIcon = (ImageView) convertView.findViewById(R.id.image_voice_unread);
            } else if (type == 7) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_course, null);
                holder.courseCover = (ImageView) convertView.findViewById(R.id.course_cover);
                holder.courseNameText = (TextView) convertView.findViewById(R.id.course_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.check_text);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.check_image);
                holder.includeMessageText = (TextView) convertView.findViewById(R.id.text_include_message);
            } else if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_text, null);
                holder.contentText = (TextView) convertView.findViewById(R.id.text_content);
            } else if (type == 2) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_image, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            } else if (type == 4) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_voice, null);
                holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.layout_voice);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.image_voice);
                holder.voiceLengthText = (TextView) convertView.findViewById(R.id.text_voice_length);
                holder.voiceBackground = (FrameLayout) convertView.findViewById(R.id.layout_voice_bg);
                holder.voiceUnreadIcon = (ImageView) convertView.findViewById(R.id.image_voice_unread);
            } else if (type == 6) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_course, null);
                holder.courseCover = (ImageView) convertView.findViewById(R.id.course_cover);
                holder.courseNameText = (TextView) convertView.findViewById(R.id.course_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.check_text);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.check_image);
                holder.includeMessageText = (TextView) convertView.findViewById(R.id.text_include_message);
            } else if (type == 8 || type == 9) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_notification, null);
                holder.notifyText = (TextView) convertView.findViewById(R.id.text_notify);
            } else if (type == 10) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_live, null);
                holder.liveCover = (RoundImageView) convertView.findViewById(R.id.live_cover);
                holder.courseNameText = (TextView) convertView.findViewById(R.id.live_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.teacher_name);
            } else if (type == 11) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_live, null);
                holder.liveCover = (RoundImageView) convertView.findViewById(R.id.live_cover);
                holder.courseNameText = (TextView) convertView.findViewById(R.id.live_name);
                holder.checkText = (TextView) convertView.findViewById(R.id.teacher_name);
            } else if (type == 12) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_left_unknow, null);
                holder.updateLayout = (LinearLayout) convertView.findViewById(R.id.layout_update);
            } else if (type == 13) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_chat_right_unknow, null);
                holder.updateLayout = (LinearLayout) convertView.findViewById(R.id.layout_update);
            }
            // These lookups run for every layout; on layouts lacking these ids they yield null,
            // which is tolerated only because types 8 and 9 skip the block that touches them.
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.avatarImage = (RoundCornerImageView) convertView.findViewById(R.id.avatar);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.sendFailedIcon = (ImageView) convertView.findViewById(R.id.icon_send_failed);
            holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.progress_sending);
            convertView.setTag(R.id.tag_message + type, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_message + type);
        }

        // Notification rows (8 and 9) have no avatar, name, time or send state, so this whole
        // block is skipped for them.
        if (type != 8 && type != 9) {
            // Uses whatever user info the SDK has cached; when none is cached the default avatar
            // is shown, and any failure while loading the real avatar is swallowed.
            NimUserInfo info = NIMClient.getService(UserService.class).getUserInfo(message.getFromAccount());
            if (info == null) {
                holder.avatarImage.setImageResource(R.drawable.avatar_default);
            } else {
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.avatarImage, BitmapUtils.addImageWidthParam(info.getAvatar(), avatarSize), avatarSize, R.drawable.avatar_default, false);
                } catch (Exception e) {
                }
            }
            // Opens member details for the sender; the account id must parse as a long, otherwise
            // the NumberFormatException is caught and only printed.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, MemberDetailActivity.class);
                        intent.putExtra("userId", Long.parseLong(message.getFromAccount()));
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("type", memberType);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Outgoing rows show no name; incoming rows use getSenderName, which may be empty
            // while user info is still unknown.
            if (message.getDirect() != MsgDirectionEnum.Out) {
                holder.nameText.setText(getSenderName(message));
            } else {
                holder.nameText.setText("");
            }
            // The time label is hidden when TimeUtils.isWithinFiveMinutes reports true for the
            // previous message's time and this one's; the first row always shows it.
            if ((position != 0) && TimeUtils.isWithinFiveMinutes(messages.get(position - 1).getTime(), message.getTime())) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(timeFormat.format(new Date(message.getTime())));
            }
            // Failed messages show a tappable retry icon that calls resendMessage, sending ones
            // show the progress bar, and every other status hides both.
            if (message.getStatus() == MsgStatusEnum.fail) {
                holder.sendFailedIcon.setVisibility(View.VISIBLE);
                holder.sendingProgress.setVisibility(View.INVISIBLE);
                holder.sendFailedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendMessage(message);
                    }
                });
            } else if (message.getStatus() == MsgStatusEnum.sending) {
                holder.sendingProgress.setVisibility(View.VISIBLE);
                holder.sendFailedIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.sendFailedIcon.setVisibility(View.INVISIBLE);
                holder.sendingProgress.setVisibility(View.INVISIBLE);
            }
        }

        // Text content is rendered through HtmlUtils; a long press forwards the message and its
        // text view to the listener and is always consumed.
        if (type == 0 || type == 1) {
            HtmlUtils.setHtmlText(context, holder.contentText, message.getContent());
            holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onMessageClick(message, holder.contentText);
                    }
                    return true;
                }
            });
        } else if (type == 2 || type == 3) {
            // Any exception in image binding, such as a missing attachment or a null URL, is
            // caught here and leaves the row as previously bound.
            try {
                final ImageAttachment attachment = (ImageAttachment) message.getAttachment();
                String url = attachment.getUrl();
                // The loaded image is a thumbnail of about a quarter screen width; the full
                // attachment URL is only used when the image is tapped.
                url = buildThumbnailUrl(url, attachment.getWidth(), attachment.getHeight());
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();

                // When the attachment reports positive dimensions the view gets a fixed box from
                // computeImageSize; otherwise it wraps its content. The thumbnail is then loaded
                // by ImageFetcher2, keyed by the attachment md5 and requested at a quarter of the
                // screen width.
                if(attachment.getWidth()>0&&attachment.getHeight()>0){

                    int[] size = computeImageSize(attachment.getWidth(), attachment.getHeight());

                    if(size[0]>0&&size[1]>0){
                        params.width=size[0];
                        params.height=size[1];
                    }else{
                        params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }else{
                    params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // 加载压缩过的图片
                ImageFetcher2.getInstance().fetchImage(holder.imageView, attachment.getMd5(), url, false, screenWidth / 4, 0);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The viewer receives the original URL rather than the thumbnail URL, plus
                        // the md5.
                        Intent intent = new Intent(context, BigChatImageActivity.class);
                        intent.putExtra("url", attachment.getUrl());
                        intent.putExtra("md5", attachment.getMd5());
                        context.startActivity(intent);
                        // Suppresses the open animation on whichever activity BaseActivity reports
                        // as current, if any.
                        if (BaseActivity.currentActivity() != null) {
                            BaseActivity.currentActivity()
                                    .overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                        }
                    }
                });
                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // A long press is left unconsumed until a local thumbnail or file path
                        // exists, so the listener only sees images already on the device.
                        if (TextUtils.isEmpty(attachment.getThumbPath()) && TextUtils.isEmpty(attachment.getPath())) {
                            return false;
                        }
                        if (listener != null) {
                            listener.onMessageClick(message, holder.imageView);
                        }
                        return true;
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }

        } else if (type == 4 || type == 5) {
            // The unread dot follows isUnreadVoice: incoming, downloaded and not yet marked read.
            if (isUnreadVoice(message)) {
                holder.voiceUnreadIcon.setVisibility(View.VISIBLE);
            } else {
                holder.voiceUnreadIcon.setVisibility(View.GONE);
            }

            final ViewHolder finalHolder = holder;
            // Only onStopped acts, resetting this row's icon to the idle drawable for its side;
            // start and progress events are ignored.
            final MediaManager.PlaybackListener playbackListener = new MediaManager.PlaybackListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int percent, long position) {
                }

                @Override
                public void onStopped() {
                    if (message.getDirect() == MsgDirectionEnum.Out) {
                        finalHolder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_chat_voice_right_sleep));
                    } else {
                        finalHolder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_chat_voice_left_sleep));
                    }
                }
            };
            final AudioAttachment audio = (AudioAttachment) message.getAttachment();
            final String path = audio.getPath();
            // Tags the length label with the message so the background duration lookup can check
            // that this row still shows the same message before updating it.
            holder.voiceLengthText.setTag(message);

            // Width example: duration 30000 ms gives time 30, percent 30/60 = 0.5 and width min +
            // 0.5*(max - min); 90 s caps at percent 1 and the full max width.
            if (audio.getDuration()>0) {
                long time = audio.getDuration()/1000;
                holder.voiceLengthText.setText(time + "\'\'");
                float timePercent = (time / 60f) > 1f ? 1f : time / 60f;
                int width = minVoiceWidth + (int) (timePercent * (maxVoiceWidth - minVoiceWidth));
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.voiceBackground.setLayoutParams(params2);
            } else {
                // Without a duration in the attachment, it is read off the main thread with
                // MediaMetadataRetriever and the label and width are applied later via
                // mainHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        try {
                            File file = null;
                            if (path != null) {
                                file = new File(path);
                            }
                            // Prefers the local file when it exists and otherwise reads metadata
                            // from the remote URL with an empty header map.
                            if (file != null && file.exists()) {
                                media.setDataSource(audio.getPath());
                            } else {
                                media.setDataSource(audio.getUrl(), new HashMap<String, String>());
                            }
                            final String durationStr = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the update if the recycled row now shows another
                                    // message or no duration was found; the label then keeps
                                    // whatever it showed before.
                                    if (finalHolder.voiceLengthText.getTag() == message && durationStr != null && !durationStr.equals("")) {
                                        int time = Integer.parseInt(durationStr)/1000;
                                        finalHolder.voiceLengthText.setText(time + "\'\'");
                                        float timePercent = (time / 60f) > 1f ? 1f : time / 60f;
                                        int width = minVoiceWidth + (int) (timePercent * (maxVoiceWidth - minVoiceWidth));
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        finalHolder.voiceBackground.setLayoutParams(params);
                                    }
                                }
                            });
                        } catch (Exception e) {
                        } finally {
                            // The retriever is released in every case, and errors from release or
                            // from reading metadata are ignored.
                            try {
                                media.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
            }

            // When this clip is the one playing, the player's callback is re-pointed at this row's
            // listener so stopping resets this row, and the animated icon restarts.
            if (audioPlayer.isPlaying() && path != null && path.equals(audioPlayer.getPlayingUrl())) {
                audioPlayer.setCallback(playbackListener);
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

            holder.voiceBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the clip that is playing stops it; any other tap tries to start this
                    // clip.
                    if (audioPlayer.isPlaying() && path != null && path.equals(audioPlayer.getPlayingUrl())) {
                        audioPlayer.stop();
                    } else {
                        // Without write-storage permission the request is made on the current
                        // activity and the tap ends, so playback needs a second tap after the
                        // grant.
                        if(ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(BaseActivity.currentActivity(),new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                            return;
                        }

                        // Plays only from a local file. A tap on an audio message that is not yet
                        // downloaded starts a download, and no playback happens until a later tap.
                        if (path != null && new File(path).exists()) {
                            boolean isUnreadVoice = isUnreadVoice(message);
                            // An unread clip is marked read both locally and in the SDK store
                            // before playing, which also hides its unread dot on the refresh.
                            if (isUnreadVoice) {
                                message.setStatus(MsgStatusEnum.read);
                                NIMClient.getService(MsgService.class).updateIMMessage(message);
                                notifyDataSetChanged();
                            }
                            // The unread flag tells the player whether to continue with the next
                            // unread clip through this adapter's getItemState and setItemState.
                            audioPlayer.play(path, playbackListener, 0);
                            audioPlayer.setPlaylist(isUnreadVoice, ChatMessageAdapter2.this);
                            if (message.getDirect() == MsgDirectionEnum.Out) {
                                finalHolder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_right_voice_playing));
                            } else {
                                finalHolder.voiceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anim_chat_left_voice_playing));
                            }
                            ((AnimationDrawable) finalHolder.voiceIcon.getDrawable()).start();
                        } else if (!isVoiceDownloaded(message)) {
                            // 语音文件下载
                            NIMClient.getService(MsgService.class).downloadAttachment(message,false);
                        }
                    }
                }
            });
        } else if (type == 6 || type == 7) {

            // Card rows read cover, name and type from the remote extension; cover and name are
            // cast to String, so other value types there would throw.
            Map<String, Object> extensionMap = message.getRemoteExtension();
            int customType = (int) extensionMap.get("type");
            String cover = (String)extensionMap.get("cover");
            String name = (String)extensionMap.get("name");
            // Only codes 101 and 102 show the extra line of text; the other card codes hide it.
            if (customType == 101||customType == 102) {
                holder.includeMessageText.setVisibility(View.VISIBLE);
                holder.includeMessageText.setText("给部分学员的奖励");
            } else {
                holder.includeMessageText.setVisibility(View.GONE);
            }
            holder.courseNameText.setText(name);

            try {
                // Loads the cover at coverSize with no placeholder; load errors are swallowed.
                ImageFetcher3.getInstance().fetchImage(holder.courseCover, BitmapUtils.addImageWidthParam(cover, coverSize), coverSize, 0, false);
            } catch (Exception e) {
            }
        } else if (type == 8) {
            // Code 208 chooses between two fixed mute texts by the Integer "mute" value, 0 meaning
            // off; code 206 shows the "msg" string, using empty text when it is absent.
            Map<String, Object> extensionMap = message.getRemoteExtension();
            int customType = (int) extensionMap.get("type");
            if(customType==208){
                int muted = (int) extensionMap.get("mute");
                if(muted==0){
                    holder.notifyText.setText(getSenderName(message) + "关闭了全体禁言，大家可以自由发言");
                }else{
                    holder.notifyText.setText(getSenderName(message) + "开启了全体禁言，只有老师和助教可发言");
                }
            }else if(customType == 206){
                String text = (String) extensionMap.get("msg");
                if (text == null) {
                    text = "";
                }
                holder.notifyText.setText(text);
            }
        } else if (type == 9) {
            // Team updates first get the formatter text, then an AllMute change whose value is a
            // TeamAllMuteModeEnum of Mute or Cancel overwrites it with the sender-prefixed mute
            // text; any other mute mode keeps the formatter text.
            NotificationAttachment attachment = (NotificationAttachment) message.getAttachment();
            // For team updates an AllMute change with a TeamAllMuteModeEnum value sets its own text.
            // Every other case goes through NotificationTextFormatter.
            if (attachment != null && attachment.getType() == NotificationType.UpdateTeam) {
                holder.notifyText.setText(NotificationTextFormatter.messageNotificationText(message));
                if (attachment instanceof UpdateTeamAttachment) {
                    UpdateTeamAttachment teamAttachment = (UpdateTeamAttachment) attachment;
                    if (teamAttachment.getField() != null && teamAttachment.getField().equals(TeamFieldEnum.AllMute)) {
                        Object object = teamAttachment.getValue();
                        if(object!=null&&(object instanceof TeamAllMuteModeEnum)){
                            TeamAllMuteModeEnum muteModeEnum = (TeamAllMuteModeEnum) object;
                            if (muteModeEnum == TeamAllMuteModeEnum.Mute) {
                                holder.notifyText.setText(getSenderName(message) + "开启了全体禁言，只有老师和助教可发言");
                            }else if (muteModeEnum == TeamAllMuteModeEnum.Cancel) {
                                holder.notifyText.setText(getSenderName(message) + "关闭了全体禁言，大家可以自由发言");
                            }
                        }
                    }
                }
            }else{
                String text = NotificationTextFormatter.messageNotificationText(message);
                holder.notifyText.setText(text);
            }


        } else if (type == 10 || type == 11) {
            // Live cards show name and desc from the remote extension and load the cover into the
            // round image view, ignoring load errors.
            Map<String, Object> extensionMap = message.getRemoteExtension();
            String cover = (String)extensionMap.get("cover");
            String name = (String)extensionMap.get("name");
            String desc = (String)extensionMap.get("desc");
            holder.courseNameText.setText(name);
            holder.checkText.setText(desc);
            try {
                ImageFetcher3.getInstance().fetchImage(holder.liveCover, BitmapUtils.addImageWidthParam(cover, coverSize), coverSize, 0, false);
            } catch (Exception e) {
            }
        }else if (type == 12||type == 13) {
            // The unknown-message row opens the download page, which requires the adapter's
            // context to be an Activity or this cast throws.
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
     * Marks the message as sending and resubmits it through MsgService, then refreshes so the row
     * swaps the retry icon for the progress bar.
     */
    private void resendMessage(IMMessage message) {
        message.setStatus(MsgStatusEnum.sending);
        NIMClient.getService(MsgService.class).sendMessage(message, true);
        notifyDataSetChanged();
    }

    /**
     * Also drives the unread dot, the mark-read step on tap and the scan in getItemState; clips
     * still downloading are not unread by this test.
     */
    public boolean isUnreadVoice(IMMessage message) {
        return message.getMsgType() == MsgTypeEnum.audio && message.getDirect() == MsgDirectionEnum.In && message.getAttachStatus() == AttachStatusEnum.transferred && message.getStatus() != MsgStatusEnum.read;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Used only as the groupId extra when opening member details from an avatar.
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setMemberType(int type) {
        this.memberType = type;
    }

    /**
     * Returns the internal list itself, so callers that change it must call notifyDataSetChanged.
     */
    public ArrayList<IMMessage> getMessages() {
        return messages;
    }

    /**
     * Null is ignored and leaves the current rows. Otherwise the contents are replaced in place
     * but no refresh is triggered, so the caller must notify the adapter.
     */
    public void setMessages(ArrayList<IMMessage> messages) {
        if (messages != null) {
            this.messages.clear();
            this.messages.addAll(messages);
        }
    }

    /**
     * Resolves a display name in order: a fixed self label when the sender matches the stored
     * login uid, then cached user info, then the message nick, then the team nick from a blocking
     * team-member query. It returns empty text when none is found.
     */
    private String getSenderName(IMMessage message) {
        // The uid defaults to -1, which is compared as the string "-1" and so matches no normal
        // account.
        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (message.getFromAccount() != null && message.getFromAccount().equals(uid + "")) {
            return "你";
        } else {
            NimUserInfo info = NIMClient.getService(UserService.class).getUserInfo(message.getFromAccount());
            if (info != null && info.getName() != null) {
                return info.getName();
            } else if (message.getFromNick() != null) {
                return message.getFromNick();
            }else {
                TeamMember member = NIMClient.getService(TeamService.class).queryTeamMemberBlock(message.getSessionId(),message.getFromAccount());
                if(member != null && !TextUtils.isEmpty(member.getTeamNick())){
                    return member.getTeamNick();
                }else{
                    // When nothing is known, it asks UserService for this account's info and still
                    // returns empty text; a later rebind may find the info cached.
                    ArrayList<String> accIds = new ArrayList<String>();
                    accIds.add(message.getFromAccount());
                    NIMClient.getService(UserService.class).getUserInfoList(accIds);
                }
            }
        }
        return "";
    }

    /**
     * True once the attachment transfer is complete and a local path is set; the click handler
     * starts a download only when this is false.
     */
    private boolean isVoiceDownloaded(IMMessage message) {
        return (message.getAttachStatus() == AttachStatusEnum.transferred) && !TextUtils.isEmpty(((AudioAttachment) message.getAttachment()).getPath());
    }

    /**
     * Finds the first audio message whose attachment path equals path, or returns -1. The path
     * must be non-null because equals is called on it.
     */
    @Override
    public int indexOfPath(String path) {
        int i = 0;
        for (; i < messages.size(); i++) {
            IMMessage msg = messages.get(i);
            if (msg != null && msg.getAttachment() != null && msg.getMsgType() == MsgTypeEnum.audio && path.equals(((FileAttachment) msg.getAttachment()).getPath())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Scans forward from the position after the given one for the next incoming audio with a local
     * path that is still unread. It returns its index or -1. Example: given 3 with unread clips at
     * 5 and 8, it returns 5.
     */
    @Override
    public int getItemState(int position) {
        int i = position + 1;
        for (; i < messages.size(); i++) {
            IMMessage _msg = messages.get(i);
            if (_msg.getMsgType() == MsgTypeEnum.audio && _msg.getDirect() == MsgDirectionEnum.In && _msg.getAttachment() != null && !TextUtils.isEmpty(((FileAttachment) _msg.getAttachment()).getPath()) && isUnreadVoice(_msg)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the message at position as read, refreshes and saves the status, then plays its file
     * if present with a listener that ignores all events. The message must hold an
     * AudioAttachment.
     */
    @Override
    public void setItemState(int position) {
        IMMessage message = messages.get(position);
        message.setStatus(MsgStatusEnum.read);
        notifyDataSetChanged();
        NIMClient.getService(MsgService.class).updateIMMessageStatus(message);
        String path = ((AudioAttachment) message.getAttachment()).getPath();
        if (new File(path).exists()) {
            MediaManager.getInstance().play(path, new MediaManager.PlaybackListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int i, long l) {
                }

                @Override
                public void onStopped() {
                }
            }, 0);
        }
    }

    /**
     * One holder type serves every layout; only the fields found in the inflated layout are
     * non-null, and getView touches only those for the row's type.
     */
    public class ViewHolder {
        private TextView nameText;
        private ImageView avatarImage;
        private TextView timeText;
        private ImageView sendFailedIcon;
        private ProgressBar sendingProgress;

        private TextView contentText;

        private TextView voiceLengthText;
        private ImageView voiceIcon;
        private LinearLayout voiceLayout;
        private FrameLayout voiceBackground;
        private ImageView voiceUnreadIcon;

        private ImageView courseCover;
        private TextView courseNameText;
        private TextView checkText;
        private ImageView checkIcon;
        private TextView includeMessageText;
        private RoundImageView liveCover;

        private ImageView imageView;

        private LinearLayout updateLayout;

        private TextView notifyText;
    }

    /**
     * Adds a thumbnail query with the computed size, for example thumbnail=270z202, unless the URL
     * already contains "imageView" or a dimension is 0. A null url throws here.
     */
    private String buildThumbnailUrl(String url, int width, int height) {
        if ((!url.contains("imageView")) && width != 0 && height != 0) {
            int[] size = computeThumbSize(width, height);
            Log.e("url",url + "?imageView&thumbnail=" + size[0] + "z" + size[1]);
            url = url + "?imageView&thumbnail=" + size[0] + "z" + size[1];
        }
        return url;
    }

    /**
     * Scales so the longer side equals a quarter screen width. Example: screen 1080 gives 270, so
     * an 800x600 image yields 270 by (270/800)*600 = 202.5, truncated to 202.
     */
    private int[] computeThumbSize(int imageWidth, int imageHeight) {
        int[] size = new int[2];
        int requestWidth = screenWidth / 4;
        if (imageWidth > imageHeight) {
            size[0] = requestWidth;
            size[1] = (int) ((requestWidth / (double) imageWidth) * imageHeight);
        } else {
            size[1] = requestWidth;
            size[0] = (int) ((requestWidth / (double) imageHeight) * imageWidth);
        }
        return size;
    }

    /**
     * Fits the longer side to maxImageWidth unless that would make the shorter side below
     * minImageWidth; then it scales the shorter side up to minImageWidth. Example with max 400 and
     * min 100: 800x600 gives ratio 0.5, so 400x300. A 300x3000 image gives w = 40 < 100 and ratio
     * 1/3, so 100x1000.
     */
    private int[] computeImageSize(int imageWidth, int imageHeight){
        int[] size = new int[2];

        float ratio = 1;
        if(imageWidth>imageHeight){
            //宽>高
            //先比较宽
            float h = (float) maxImageWidth/imageWidth * imageHeight;
            if(h<minImageWidth){
                //高小于最小限制高
                ratio = (float) minImageWidth/imageHeight;
            }else{
                //高大于最小限制高
                ratio = (float) maxImageWidth/imageWidth;
            }
        }else{
            //宽<=高
            //先比较高
            float w = (float) maxImageWidth/imageHeight * imageWidth;
            if(w<minImageWidth){
                //宽小于最小限制宽
                ratio = (float) minImageWidth/imageWidth;
            }else{
                ratio = (float) maxImageWidth/imageHeight;
            }
        }

        // With positive inputs the ratio is always positive; for any non-positive ratio the size
        // stays 0x0, and getView then falls back to wrap_content.
        if(ratio>0){
            size[0] = (int) (imageWidth*ratio);
            size[1] = (int) (imageHeight*ratio);
        }

        return size;
    }
}
