/*
 * Inflates a card for the most recent check-in and fills it in through bindClock. The card shows
 * the avatar, name, content text, an HH:mm time and an optional photo that opens full screen on
 * tap. Images load through ImageFetcher3 with URLs sized to fixed pixel widths. A non-empty notice
 * set through setNotice makes bindClock return without touching the card, so setNotice has to be
 * called before bindClock to take effect.
 */
package com.welrovex.jdxk.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.photo.BigImageActivity;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;

import java.text.SimpleDateFormat;

public class ClockView extends LinearLayout {
    private Context context;
    private RelativeLayout latestLayout;
    private RoundImageView avatarView;
    private TextView timeText;
    private TextView contentText;
    private ImageView imageView;
    private TextView nameText;
    private int avatarSize;
    private int imageSize;
    private String notice;

    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View mView = mLayoutInflater.inflate(R.layout.clock_view, this, true);
        latestLayout = (RelativeLayout) mView.findViewById(R.id.layout_latest_clock);
        // Pixel sizes of 45dip and 50dip, passed both as the URL width parameter and as the fetch
        // size.
        avatarSize = (int) getResources().getDimension(R.dimen.size_45dip);
        imageSize = (int) getResources().getDimension(R.dimen.size_50dip);
        avatarView = (RoundImageView) mView.findViewById(R.id.latest_clock_avatar);
        timeText = (TextView) mView.findViewById(R.id.latest_clock_time);
        contentText = (TextView) mView.findViewById(R.id.latest_clock_content);
        imageView = (ImageView) mView.findViewById(R.id.latest_clock_image);
        nameText = (TextView) mView.findViewById(R.id.latest_clock_name);
    }

    public void bindClock(final long time, final long userId, String avatarUrl, String name, final String imageUrl, String content) {
        // Any non-empty notice suppresses binding, so the card keeps its inflated state.
        if (notice != null && notice.length() > 0) {
            return;
        }
        latestLayout.setVisibility(VISIBLE);
        if (imageUrl != null && imageUrl.length() > 0) {
            imageView.setVisibility(VISIBLE);
            try {
                ImageFetcher3.getInstance().fetchImage(imageView, BitmapUtils.addImageWidthParam(imageUrl, imageSize), imageSize, 0, false);
            } catch (Exception e) {
            }

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BigImageActivity.class);
                    // The same URL is passed as both extras, so the viewer gets an identical
                    // preview URL and full URL.
                    intent.putExtra("preUrl", imageUrl);
                    intent.putExtra("url", imageUrl);
                    context.startActivity(intent);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (avatarUrl != null && avatarUrl.length() > 0) {
            try {
                ImageFetcher3.getInstance().fetchImage(avatarView, BitmapUtils.addImageWidthParam(avatarUrl, avatarSize), avatarSize, 0, false);
            } catch (Exception e) {
            }
        } else {
            // An empty or null avatar URL falls back to a bundled placeholder.
            avatarView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_clock_latest_avatar));
        }
        nameText.setText(name);
        // Null content is shown as empty text.
        if (content == null) {
            content = "";
        }
        contentText.setText(content);
        // time is epoch milliseconds, formatted in the device's default time zone. For example,
        // 09:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        timeText.setText(formatter.format(time));
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }
}
