/*
 * Pairs a translucent, optionally dimmed Dialog with a PopupWindow subclass, so the popup appears
 * while the dialog is up and the two close together. showAt records the gravity and offsets and
 * shows the dialog, and the dialog's show listener then places the popup with that gravity.
 * Dismissing either one dismisses the other: the dialog listener clears handler work, closes the
 * popup and calls the user listener, and the popup listener closes the dialog and releases the
 * popup. release tears everything down and nulls the fields, after which show and dismiss do
 * nothing.
 */
package com.welrovex.jdxk.widget.group;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.utils.CommonUtils;

public abstract class PopupDialogBase implements MessageCallback {
    protected Context context;
    /**
     * Created around this object. Subclasses post message codes on it, and handleMessage here
     * treats what 0 as a dismiss.
     */
    public Handler handler;
    public Dialog dialog;
    protected ContentPopup popupWindow;
    /**
     * showAt stores these, and the show listener reads them once the dialog is actually on screen.
     */
    protected int gravity, xOffset, yOffset;
    private boolean cancelable;
    private View anchorView;
    private DialogInterface.OnShowListener showListener;
    private DialogInterface.OnDismissListener dialogDismissListener;
    private PopupWindow.OnDismissListener popupDismissListener;
    private DialogInterface.OnDismissListener userDismissListener;
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public PopupDialogBase(boolean dim, Context context, Object... params) {
        super();
        this.context = context;
        handler = new WeakHandlers.WeakHandler(this);
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // A bare View used only as the parent argument for showAtLocation.
        anchorView = new View(context);
        WindowManager.LayoutParams params2 = dialog.getWindow().getAttributes();
        // 0.5 dims the screen behind the dialog when dim is true; 0 leaves it undimmed.
        params2.dimAmount = dim ? 0.5f : 0f;
        dialog.getWindow().setAttributes(params2);
        showListener = new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    CommonUtils.keepLooperAlive(handler.getLooper());
                    popupWindow.showAtLocation(anchorView, gravity, xOffset, yOffset);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        dialogDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    CommonUtils.keepLooperAlive(handler.getLooper());
                    handler.removeCallbacksAndMessages(null);
                    // The isShowing check stops a loop: when the popup closed first, its own
                    // listener has already started this dismissal.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (userDismissListener != null) {
                        userDismissListener.onDismiss(PopupDialogBase.this.dialog);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        };
        dialog.setOnShowListener(showListener);
        dialog.setOnDismissListener(dialogDismissListener);
        // createPopupWindow runs before the subclass constructor body, so subclass fields are not
        // yet assigned. Only context and the base fields set above are ready.
        popupWindow = createPopupWindow(params);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();

        popupDismissListener = new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // An IllegalArgumentException from either call is swallowed. If dialog.dismiss
                // throws, the popup is not released.
                try {
                    if (dialog != null)
                        dialog.dismiss();
                    if (popupWindow != null)
                        popupWindow.release();
                } catch (IllegalArgumentException e) {
                }
            }

        };
        popupWindow.setOnDismissListener(popupDismissListener);
    }

    protected abstract ContentPopup createPopupWindow(Object... params);

    public PopupDialogBase(Context context, Object... params) {
        // Uses a dimmed dialog by default.
        this(true, context, params);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(this.cancelable);
        }
        // Only turns outside touch off; passing true later does not turn it back on.
        if (!cancelable && popupWindow != null) {
            popupWindow.setOutsideTouchable(false);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        userDismissListener = listener;
    }

    public boolean isShowing() {
        return (dialog != null && dialog.isShowing());
    }

    public void show(int gravity) {
        showAt(gravity, 0, 0);
    }

    public void showAt(int gravity, int xOffset, int yOffset) {
        // Does nothing when the context is gone or the app is not in the foreground, and in that
        // case the new gravity is not stored.
        if (context != null && CommonUtils.isAppForeground(context)) {
            this.gravity = gravity;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            // A dialog that is already showing is left as it is, so the popup does not move to a
            // new gravity until it is shown again.
            if (dialog != null && !dialog.isShowing()) {
                try {
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void release() {
        if (handler != null) {
            CommonUtils.keepLooperAlive(handler.getLooper());
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Handler work is cleared before the fields are nulled, so no queued message acts on them
        // afterwards.
        if (anchorView != null) anchorView = null;
        if (popupWindow != null) {
            // A showing popup is dismissed, and its listener then releases it; a hidden popup is
            // released directly.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.release();
            }
            popupWindow = null;
        }
        if (showListener != null) showListener = null;
        if (dialogDismissListener != null) dialogDismissListener = null;
        if (popupDismissListener != null) popupDismissListener = null;
        if (userDismissListener != null) userDismissListener = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (context != null) context = null;
    }

    @Override
    public void handleMessage(Message msg) {
        // Code 0 closes the dialog and, through the dialog's dismiss listener, the popup as well.
        switch (msg.what) {
            case 0://dismiss
                dismiss();
                break;
        }
    }

    public static abstract class ContentPopup extends PopupWindow {

        public abstract void release();
    }
}
