/*
 * Shows the notes entry on the "my" tab. Tapping it opens NotesActivity through
 * MainActivity.launchIntent, passing the content layout's vertical window position. The login
 * state, checked in onCreateView, decides whether the layout or the empty icon is visible.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.NotesActivity;

/**
 * 我的笔记主页面
 */
public class NotesFragment extends BaseFragment {
    private View rootView;
    private LinearLayout contentLayout;

    @Override
    public String getPageName() {
        return "我的_笔记页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notes, null);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.layout);
        rootView.findViewById(R.id.note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotesActivity.class);
                // The launch happens only when the host is MainActivity; under any other host the
                // tap does nothing.
                if (getActivity() instanceof MainActivity) {
                    int[] location = new int[2];
                    contentLayout.getLocationInWindow(location);
                    ((MainActivity) getActivity()).launchIntent(contentLayout, intent, location[1], 0, (int) getResources().getDimension(R.dimen.girdspacing));
                }
            }
        });
        // Logged out, the layout is hidden and the empty icon shown; logged in, the reverse.
        if(!AppConfig.getInstance().isLoggedIn()) {
            rootView.findViewById(R.id.layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_icon).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty_icon).setVisibility(View.GONE);
        }
        return rootView;
    }
}
