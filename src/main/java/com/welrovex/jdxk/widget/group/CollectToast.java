/*
 * Builds and immediately shows a short toast in the centre of the screen, with a custom view that
 * holds the given message and a fixed collect icon. Creating the object is its whole use, and a
 * null context makes the constructor return before any view is inflated.
 */
package com.welrovex.jdxk.widget.group;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;

public class CollectToast {
    private Toast toast;

    public CollectToast(Context context, boolean large, String s) {
        if (context == null) {return;}
        View v = LayoutInflater.from(context).inflate(R.layout.toast_collect, null);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView tv = (TextView) v.findViewById(R.id.msg);
        tv.setText(s);
        // The icon is loaded through the application object from MyApplication, not through the
        // passed context.
        icon.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), R.drawable.icon_collect_toast));
        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
    }
}
