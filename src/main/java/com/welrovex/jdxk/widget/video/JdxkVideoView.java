/*
 * Drives the on-screen controls of a video player built on JdxkBaseVideoView. It binds views from
 * video_layout, maps each player state to a fixed visibility pattern through applyUiVisibility,
 * and resizes controls between normal and fullscreen modes. Touches on the surface toggle the
 * controls, and a handler message with what 1, posted 5 seconds after the last interaction, hides
 * them again. Tapping the thumbnail starts playback, but first asks through a dialog when the
 * video is neither cached nor local and the network type is not 1. The base class supplies the
 * state, screen type, handler and most shared views, and calls into the overrides here.
 */
package com.welrovex.jdxk.widget.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.VideoCacheManager;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;

public class JdxkVideoView extends JdxkBaseVideoView {

	private ImageView thumbImage;
	private TextView backButton, smallStartButton, fullscreenCoverView, smallStartCoverView, backCoverView;

	private RelativeLayout startCoverLayout;
	private ProgressBar bottomProgressBar;
	/**
	 * Position of the last ACTION_DOWN, compared on ACTION_MOVE to decide whether the parent may
	 * take the gesture.
	 */
	private float touchDownX = 0, touchDownY = 0;
	private ImageView coverImage;

	public JdxkVideoView(Context context) {
		super(context);
	}

	public JdxkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JdxkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public int getLayoutId() {
		return R.layout.video_layout;
	}

	@Override
	public void initViews(Context context) {
		// super runs first so the base's shared views are bound before these are looked up; every
		// listener set here routes clicks to onClick below.
		super.initViews(context);

		bottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progressbar);
		backButton = (TextView) findViewById(R.id.back);
		thumbImage = (ImageView) findViewById(R.id.thumb);
		smallStartButton = (TextView) findViewById(R.id.small_start);
		fullscreenCoverView = (TextView) findViewById(R.id.tv_fullscreen_cover);
		smallStartCoverView = (TextView) findViewById(R.id.tv_smallstart_cover);
		backCoverView = (TextView) findViewById(R.id.tv_back_cover);

		coverImage = (ImageView) findViewById(R.id.cover);
		startCoverLayout = (RelativeLayout) findViewById(R.id.rl_start_cover);

		thumbImage.setOnClickListener(this);
		backButton.setOnClickListener(this);

		smallStartButton.setOnClickListener(this);
		fullscreenCoverView.setOnClickListener(this);
		startCoverLayout.setOnClickListener(this);
		smallStartCoverView.setOnClickListener(this);
		backCoverView.setOnClickListener(this);
	}

	@Override
	public boolean onSetUp(String url, int screenType, Object... objects) {
		if (super.onSetUp(url, screenType, objects)) {
			if (objects != null && objects.length > 0) {
				// The thumbnail loads only for a fresh player in the normal window; objects[0]
				// must be non-null because toString is called before the try, and image load
				// failures are printed and ignored.
				if (!TextUtils.isEmpty(objects[0].toString()) && (currentState == STATE_NORMAL) && (this.screenType == SCREEN_NORMAL)) {
					try {
						ImageFetcher3.getInstance().fetchImage(thumbImage, objects[0].toString(), -1, -1, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (objects.length > 1) {
					// objects[1] must be a boxed Long; a value that is not positive keeps the
					// existing playPosition.
					long temp = (long) objects[1];
					if (temp > 0) {
						playPosition = (long) objects[1];
					}
				}
			}
			// Runs after every successful setup so margins and bar heights match the current
			// screen type.
			refreshLayoutParams();
			return true;
		}
		return false;
	}

	private void refreshLayoutParams() {
		// The casts require leftLayout, rightLayout and smallStartButton to sit in a LinearLayout
		// and the two bars and the fullscreen cover in a RelativeLayout. Fullscreen uses 20dp
		// margins, 48dp bars and a 30dp small start button; the normal window uses 10dp margins,
		// 30dp bars and collapses that button to 0x0. Any other screen type reapplies the params
		// unchanged.
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rightLayout.getLayoutParams();
		LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) smallStartButton.getLayoutParams();
		RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) topControls.getLayoutParams();
		RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) bottomControls.getLayoutParams();
		RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) fullscreenCoverView.getLayoutParams();

		// screen type 1: fullscreen, 0: normal window
		if (screenType == SCREEN_FULLSCREEN) {
			fullscreenButton.setImageResource(R.drawable.jdxk_shrink);
			lp1.leftMargin = CommonUtils.dpToPx(20);
			lp2.rightMargin = CommonUtils.dpToPx(20);
			lp3.leftMargin = CommonUtils.dpToPx(20);
			lp3.width = lp3.height = CommonUtils.dpToPx(30);
			lp4.height = CommonUtils.dpToPx(48);
			lp5.height = CommonUtils.dpToPx(48);
			lp6.width = CommonUtils.dpToPx(80);
			lp6.height = CommonUtils.dpToPx(60);
		} else if (screenType == SCREEN_NORMAL) {
			fullscreenButton.setImageResource(R.drawable.jdxk_enlarge);
			lp1.leftMargin = CommonUtils.dpToPx(10);
			lp2.rightMargin = CommonUtils.dpToPx(10);
			lp3.leftMargin = CommonUtils.dpToPx(0);
			lp3.width = lp3.height = CommonUtils.dpToPx(0);
			lp4.height = CommonUtils.dpToPx(30);
			lp5.height = CommonUtils.dpToPx(30);
			lp6.width = lp6.height = CommonUtils.dpToPx(56);
		}
		leftLayout.setLayoutParams(lp1);
		rightLayout.setLayoutParams(lp2);
		smallStartButton.setLayoutParams(lp3);
		topControls.setLayoutParams(lp4);
		bottomControls.setLayoutParams(lp5);
		fullscreenCoverView.setLayoutParams(lp6);
	}

	@Override
	public void setUiWitStateAndScreen(int state) {
		super.setUiWitStateAndScreen(state);
		// The base updates shared state first; each state then picks a visibility pattern and
		// starts or stops the hide timer. Buffering and error leave any pending hide as it is.
		switch (state) {
		case STATE_NORMAL:
			showNormalUi();
			break;
		case STATE_PREPARING:
			showPreparingUi();
			scheduleHideControls();
			break;
		case STATE_PLAYING:
			// updatePlayButton shows the pause drawable here because the state is already playing.
			showPausedUi();
			scheduleHideControls();
			break;
		case STATE_BUFFERING:
			showBufferingUi();
			break;
		case STATE_PAUSE:
			showPausedCoverUi();
			cancelHideControls();
			break;
		case STATE_COMPLETE:
			showCompletedUi();
			cancelHideControls();
			// Forces the bottom bar to full on completion, whatever position was last reported.
			bottomProgressBar.setProgress(100);
			break;
		case STATE_ERROR:
			showErrorUi();
			break;
		}
	}

	private void showBufferingUi() {
		// Argument order: top, start cover, start button, loading, thumb, cover, bottom bar.
		// Buffering shows the bars and the loading view, and hides the start button, thumb, cover
		// image and bottom progress bar.
		applyUiVisibility(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
	}

	private void showCompletedUi() {
		applyUiVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
		updatePlayButton();
	}

	private void showErrorUi() {
		applyUiVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
		updatePlayButton();
	}

	private void showPausedUi() {
		applyUiVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
		updatePlayButton();
	}

	private void showPausedCoverUi() {
		// Same pattern as showPausedUi.
		applyUiVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
		updatePlayButton();
	}

	private void showPreparingUi() {
		applyUiVisibility(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
	}

	private void showNormalUi() {
		applyUiVisibility(View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
		updatePlayButton();
	}

	public void showStartCoverUi() {
		applyUiVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
	}

	public void showLoadingUi() {
		// Leaves only the thin bottom progress bar; in fullscreen the small start button also
		// stays, because applyUiVisibility always shows it there.
		applyUiVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
	}

	public void hideAllUi() {
		applyUiVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
	}

	public void showPauseControlsUi() {
		applyUiVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
		updatePlayButton();
	}

	public void showCompletedControlsUi() {
		applyUiVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
		updatePlayButton();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			touchDownY = event.getY();
			// Claims the gesture on touch down so a scrolling parent does not take it.
			CommonUtils.disallowParentIntercept(v);
			break;
		case MotionEvent.ACTION_MOVE:
			if (id == R.id.surface_container) {
				// Any nonzero displacement from the down point, however small, returns
				// interception to the parent.
				if (Math.abs(touchDownX - event.getX()) > 0F || Math.abs(touchDownY - event.getY()) > 0F) {
					CommonUtils.allowParentIntercept(v);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			CommonUtils.allowParentIntercept(v);
			break;
		}

		if (id == R.id.surface_container) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Each lift on the surface restarts the hide countdown; the controls toggle only
				// when no seek, lock or buffering is in progress.
				JdxkVideoView.this.scheduleHideControls();
				if (isSeeking) {

				}
				if (!isSeeking && !isLocked && !isBuffering) {
					JdxkVideoView.this.toggleControls();
				}
				break;
			}
		} else if (id == R.id.progress) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the controls on screen while the seek bar is held and restarts the
				// countdown on release.
				JdxkVideoView.this.cancelHideControls();
				break;
			case MotionEvent.ACTION_UP:
				JdxkVideoView.this.scheduleHideControls();
				break;
			}

		}
		// The base still receives every event, so its own gesture handling runs after this
		// bookkeeping.
		return super.onTouch(v, event);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();

		if (id == R.id.thumb) {
			if (TextUtils.isEmpty(url)) {
				ToastHelper.showToast(getContext(), getResources().getString(R.string.no_url));
			} else if (currentState == STATE_NORMAL || currentState == STATE_ERROR) {
				// Playback starts at once if the video is cached or local, no network is
				// available, the network type is 1, or the user already confirmed; otherwise the
				// dialog asks first.
				if (!VideoCacheManager.getInstance().isCachedOrLocal(url, playPosition)
						&& CommonUtils.isNetworkAvailable(getContext()) && CommonUtils.getNetworkType(getContext()) != 1 && !ignoreNonWifiWarning) {
					showNonWifiDialog();
				} else {
					startPlay();
				}
			} else if (currentState == STATE_COMPLETE) {
				// On a completed video, the thumbnail tap only toggles the controls.
				toggleControls();
			}
		} else if (id == R.id.surface_container) {
			scheduleHideControls();
		} else if (id == R.id.back || id == R.id.tv_back_cover) {
			backPressed();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		super.onStartTrackingTouch(seekBar);
		// Holds the controls on screen for the whole drag; onStopTrackingTouch restarts the
		// countdown.
		cancelHideControls();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		super.onStopTrackingTouch(seekBar);
		scheduleHideControls();
	}

	@Override
	public void onProgressUpdate(long duration, int progress, long currentPosition, long totalDuration) {
		super.onProgressUpdate(duration, progress, currentPosition, totalDuration);
		// The value named duration is used as the primary progress; zero is skipped, so the bar
		// keeps its previous value.
		if (duration != 0) {
			bottomProgressBar.setProgress((int) duration);
		}
		// Secondary progress shows buffering; above 95, or for cached or local content, it is
		// shown full, so 96 becomes 100.
		if (progress > 95 || VideoCacheManager.getInstance().isCachedOrLocal(url, playPosition)) {
			progress = 100;
		}
		if (progress != 0) {
			bottomProgressBar.setSecondaryProgress(progress);
		}
	}

	@Override
	public void onReset() {
		super.onReset();
		// Clears both bars so the next video starts from empty.
		bottomProgressBar.setProgress(0);
		bottomProgressBar.setSecondaryProgress(0);
	}

	@Override
	public void onStateReset() {
		super.onStateReset();
		// In fullscreen this shows the bottom controls and back cover; in both modes the top bar,
		// start button, loading view and images are hidden, the bottom bar is shown, and then the
		// hide timer starts.
		applyUiVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
		scheduleHideControls();
	}

	/*
	 * =================================================================================================
	 * ui控件显示逻辑
	 * =================================================================================================
	 */
	public void startPlay() {
		// The playback start itself is left to the base's startPlayLogic.
		startPlayLogic();
	}

	private void toggleControls() {
		// For each state, the top bar's current visibility picks one of two patterns, so repeated
		// taps alternate. Example: while playing with the top bar shown, showLoadingUi hides all
		// but the bottom bar, and the next tap calls showPausedUi to bring the controls back.
		// Normal and error states are left unchanged.
		if (currentState == STATE_PREPARING) {
			if (topControls.getVisibility() == View.VISIBLE) {
				JdxkVideoView.this.showStartCoverUi();
			} else {
				JdxkVideoView.this.showPreparingUi();
			}
		} else if (currentState == STATE_PLAYING) {
			if (topControls.getVisibility() == View.VISIBLE) {
				JdxkVideoView.this.showLoadingUi();
			} else {
				JdxkVideoView.this.showPausedUi();
			}
		} else if (currentState == STATE_PAUSE) {
			if (topControls.getVisibility() == View.VISIBLE) {
				JdxkVideoView.this.hideAllUi();
			} else {
				JdxkVideoView.this.showPausedCoverUi();
			}
		} else if (currentState == STATE_COMPLETE) {
			if (topControls.getVisibility() == View.VISIBLE) {
				JdxkVideoView.this.showPauseControlsUi();
			} else {
				JdxkVideoView.this.showCompletedUi();
			}
		} else if (currentState == STATE_BUFFERING) {
			if (topControls.getVisibility() == View.VISIBLE) {
				JdxkVideoView.this.showCompletedControlsUi();
			} else {
				JdxkVideoView.this.showBufferingUi();
			}
		}
	}

	// Controls are hidden 5 seconds after the last interaction
	public void scheduleHideControls() {
		// Removing any pending message 1 first keeps at most one hide queued, so each call
		// restarts the countdown instead of stacking.
		cancelHideControls();
		this.handler.sendEmptyMessageDelayed(1, 5000L);
	}

	public void cancelHideControls() {
		this.handler.removeMessages(1);
	}

	@Override
	public void handleMessage(Message msg) {
		// The base sees the message first; only what 1, the code scheduleHideControls posts, is
		// handled here.
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			this.hideControlsNow();
			break;
		default:
			break;
		}
	}

	public void hideControlsNow() {
		// Normal, error and completed screens keep their controls, so a late hide message has no
		// effect there; otherwise only the thin bottom bar remains.
		if (currentState != STATE_NORMAL && currentState != STATE_ERROR
				&& currentState != STATE_COMPLETE) {
			topControls.setVisibility(View.INVISIBLE);
			fullscreenCoverView.setVisibility(View.INVISIBLE);
			bottomControls.setVisibility(View.INVISIBLE);
			backCoverView.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.INVISIBLE);
			startCoverLayout.setVisibility(View.INVISIBLE);
			bottomProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void updatePlayButton() {

		// The small start button is restyled only in fullscreen, the one mode where
		// applyUiVisibility shows it.
		if (currentState == STATE_PLAYING) {
			startButton.setText("");
			startButton.setBackgroundResource(R.drawable.jdxk_click_pause_selector);
			if (screenType == SCREEN_FULLSCREEN) {
				smallStartButton.setBackgroundResource(R.drawable.jdxk_click_pause_selector);
			}
		} else if (currentState == STATE_ERROR) {
			// In the error state, a text label on a transparent background replaces the button
			// drawable.
			startButton.setText("加载失败，点击重试");
			startButton.setBackgroundColor(Color.TRANSPARENT);
		} else {
			startButton.setText("");
			startButton.setBackgroundResource(R.drawable.jdxk_click_play_selector);
			if (screenType == SCREEN_FULLSCREEN) {
				smallStartButton.setBackgroundResource(R.drawable.jdxk_click_play_selector);
			}
		}
	}

	public void applyUiVisibility(int topControlsVisibility, int startCoverVisibility, int startButtonVisibility, int loadingVisibility,
			int thumbVisibility, int coverVisibility, int progressbarVisibility) {
		// Fullscreen links the bottom controls and back cover to the first argument and always
		// uses the small start button. The normal window hides those and uses the large start
		// button and start cover, both following the third argument.
		if (screenType == SCREEN_FULLSCREEN) {
			bottomControls.setVisibility(topControlsVisibility);
			backCoverView.setVisibility(topControlsVisibility);
			startButton.setVisibility(View.GONE);
			startCoverLayout.setVisibility(View.GONE);
			smallStartButton.setVisibility(View.VISIBLE);
			smallStartCoverView.setVisibility(startCoverVisibility);
		} else if (screenType == SCREEN_NORMAL) {
			backCoverView.setVisibility(View.GONE);
			bottomControls.setVisibility(View.GONE);
			startButton.setVisibility(startButtonVisibility);
			startCoverLayout.setVisibility(startButtonVisibility);
			smallStartButton.setVisibility(View.GONE);
			smallStartCoverView.setVisibility(View.GONE);
		}
		// The top bar follows the second argument, not the first, in both modes.
		topControls.setVisibility(startCoverVisibility);
		fullscreenCoverView.setVisibility(startCoverVisibility);
		loadingView.setVisibility(loadingVisibility);
		// Any value other than VISIBLE becomes GONE for the thumbnail, so it takes no layout space
		// when hidden.
		if (thumbVisibility == View.VISIBLE) {
			thumbImage.setVisibility(thumbVisibility);
		} else {
			thumbImage.setVisibility(View.GONE);
		}
		coverImage.setVisibility(coverVisibility);
		bottomProgressBar.setVisibility(progressbarVisibility);
		// The fullscreen toggle is hidden on a completed video, whatever arguments are passed.
		if (currentState == STATE_COMPLETE) {
			fullscreenButton.setVisibility(View.GONE);
		} else {
			fullscreenButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 无wifi的提示弹框
	 */
	@Override
	public void showNonWifiDialog() {
		super.showNonWifiDialog();
		// With no current activity there is nothing to show the dialog in, so the method returns
		// and playback does not start.
		final Activity activity = BaseActivity.currentActivity();
		if (activity == null) {
			return;
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_dialog_withought_wifi, null);
		TextView messageTv = (TextView) view.findViewById(R.id.message);
		TextView reStartTv = (TextView) view.findViewById(R.id.sure);
		TextView cancelTv = (TextView) view.findViewById(R.id.cancle);
		messageTv.setText("当前处于非WiFi网络环境，继续播放可能耗费手机流量，是否继续？");
		reStartTv.setText("继续播放");
		cancelTv.setText("暂不播放");
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startPlay();
				// Once confirmed, later thumbnail taps on this view skip the prompt.
				ignoreNonWifiWarning = true;
			}
		});
		view.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		dialog.setContentView(view);
		// The window width is set from the dialog_width dimension after the dialog is shown and
		// its custom view is set.
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.width = (int) activity.getResources().getDimension(R.dimen.dialog_width);
		dialogWindow.setAttributes(p);
	}

}
