/*
 * Shows a loading popup in one of two modes: a spinner with a message, or an icon with a message
 * that closes itself one second later. The public calls only store the mode and text on the inner
 * popup, which clears pending handler work and posts what 2. handleMessage answers what 2 by
 * redrawing through updateView, and answers what 1 by dismissing the popup. PopupDialogBase owns
 * showing the dialog and closing it, and the alias methods only forward to showLoadingMessage,
 * show(int) or dismiss.
 */
package com.welrovex.jdxk.widget.group;

import android.content.Context;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;

public class LoadingDialog extends PopupDialogBase {
    @Override
    protected ContentPopup createPopupWindow(Object[] params) {
        // The base constructor calls this after it has set context, so createLoadingPopup gets
        // whatever context was passed in. The params are not used.
        return createLoadingPopup(params);
    }

    public LoadingDialog(Context context) {
        // Goes through the base constructor with dimming on, which builds the popup by calling
        // createPopupWindow.
        super(context);
    }

    protected LoadingPopupWindow createLoadingPopup(Object... params) {
        return new LoadingPopupWindow(context);
    }

    public void showMessageWithIcon(String message, int iconRes) {
        // Does nothing once release in the base class has set the popup to null.
        if (popupWindow != null) {
            ((LoadingPopupWindow) popupWindow).showMessageWithIcon(message, iconRes);
        }
    }

    public void showLoadingMessage(String message) {
        if (popupWindow != null) {
            ((LoadingPopupWindow) popupWindow).showLoadingMessage(message);
        }
    }

    /**
     * setMessage, setLoadingText and show(String) set the loading text, as showLoadingMessage.
     */
    public void setMessage(String message) {
        showLoadingMessage(message);
    }

    public void setLoadingText(String message) {
        showLoadingMessage(message);
    }

    public void show(String message) {
        showLoadingMessage(message);
    }

    /**
     * setGravity, showWithGravity and showLoading(int) put the dialog on screen, as show(int).
     */
    public void setGravity(int gravity) {
        show(gravity);
    }

    public void showWithGravity(int gravity) {
        show(gravity);
    }

    public void showLoading(int gravity) {
        show(gravity);
    }

    public void dismissLoading() {
        dismiss();
    }

    public void hideLoading() {
        dismiss();
    }

    public boolean isLoadingShown() {
        return isShowing();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // super.handleMessage runs first, so what 0 still dismisses the whole dialog. Codes 1 and
        // 2 are the ones the inner popup posts on handler.
        switch (msg.what) {
            case 1://dismiss
                if (popupWindow != null) {
                    // Dismissing the popup fires the base class's popup dismiss listener, which
                    // also dismisses the dialog and releases the popup.
                    popupWindow.dismiss();
                }
                break;
            case 2:
                if (popupWindow != null) {
                    ((LoadingPopupWindow) popupWindow).updateView();
                }
        }
    }

    /**
     * Holds the pending mode, text and icon id. The writer methods store these and post what 2
     * instead of touching the views, so each redraw happens in handleMessage.
     */
    class LoadingPopupWindow extends ContentPopup {
        private View contentView;
        private LoadingState state;
        private ProgressBar progressBar;
        private ImageView iconView;
        private TextView messageView;
        private String message;
        private int iconRes;

        public LoadingPopupWindow(Context context) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = layoutInflater.inflate(R.layout.common_popup_view, null);
            setContentView(contentView);
            // The size comes from dimension resources, so a long message has to fit inside the
            // common_popup_width by common_popup_height box.
            setWidth(context.getResources().getDimensionPixelSize(R.dimen.common_popup_width));
            setHeight(context.getResources().getDimensionPixelSize(R.dimen.common_popup_height));
            setAnimationStyle(R.style.CommonPopupAnim);
            bindViews();
        }

        public void updateView() {
            // state is null until one of the two show methods sets it, and a switch on null
            // throws. Both methods set state before posting what 2, so a redraw they post always
            // finds a value.
            switch (state) {
                case DEFAULT:
                    progressBar.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), iconRes));
                    messageView.setText(message);
                    // This is the auto-close: what 1 arrives after 1000 ms and dismisses the
                    // popup, unless a later show call or a dialog dismissal clears the queue
                    // first.
                    handler.sendEmptyMessageDelayed(1, 1000);
                    break;
                case SHOWLOADING:
                    progressBar.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                    messageView.setText(message);
                    break;
            }
        }

        private void bindViews() {
            progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progress);
            iconView = (ImageView) contentView.findViewById(R.id.loading_image);
            messageView = (TextView) contentView.findViewById(R.id.loading_text);
        }

        public void showMessageWithIcon(String message, int iconRedId) {
            // Clears any queued redraw and any pending auto-close left by an earlier icon message,
            // so the old one-second timer cannot close the new message early.
            handler.removeCallbacksAndMessages(null);
            this.state = LoadingState.DEFAULT;
            this.message = message;
            this.iconRes = iconRedId;
            handler.sendEmptyMessage(2);
        }

        public void showLoadingMessage(String message) {
            // Clears the queue the same way, so switching back to the spinner cancels a queued
            // auto-close.
            handler.removeCallbacksAndMessages(null);
            state = LoadingState.SHOWLOADING;
            this.message = message;
            handler.sendEmptyMessage(2);
        }

        @Override
        public void release() {
        }

        Runnable dismissTask = new Runnable() {
            public void run() {
                try {
                    dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Runnable updateTask = new Runnable() {

            @Override
            public void run() {
                switch (state) {
                    case DEFAULT:
                        progressBar.setVisibility(View.GONE);
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), iconRes));
                        messageView.setText(message);
                        handler.sendEmptyMessageDelayed(1, 1000);
                        break;
                    case SHOWLOADING:
                        progressBar.setVisibility(View.VISIBLE);
                        iconView.setVisibility(View.GONE);
                        messageView.setText(message);
                        break;
                }
            }
        };
    }

    /**
     * DEFAULT is the icon-and-message mode that closes itself. SHOWLOADING keeps the progress bar
     * visible until something dismisses the dialog.
     */
    public enum LoadingState {DEFAULT, SHOWLOADING}
}
