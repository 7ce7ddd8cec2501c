/*
 * Takes a link URI, reads its id, type and optional uid query parameters, and opens the matching
 * detail screen in a fresh task, then finishes itself. Missing type or id, a type with no branch,
 * or any exception while building the target (such as a non-numeric id) opens MainActivity
 * instead. Before routing, the screen size is copied into BitmapUtils and MyApplication.
 */
package com.welrovex.jdxk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;

public class JumpActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        pendingTag = "第三方入口页";
        pendingState = 1;
        // Index 0 of the returned array is used as the width and index 1 as the height. These
        // static values are set before any target is started, so screens opened from here can read
        // them.
        int[] size = CommonUtils.getScreenSize(this);
        BitmapUtils.maxWidth = size[0];
        BitmapUtils.maxHeight = size[1];
        MyApplication.SCREEN_WIDTH = size[0];


        Intent intent = getIntent();
        intent.getScheme();
        // A launch with no data falls back to Uri.EMPTY. Its query parameters are null, so the
        // check below sends it to MainActivity.
        Uri uri = intent.getData() != null ? intent.getData() : Uri.EMPTY;
        SharedPrefs.getInstance().getString("last_login", "token", "");
        SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        uri.getHost();
        String id = uri.getQueryParameter("id");
        String type = uri.getQueryParameter("type");
        String jumpUid = uri.getQueryParameter("uid");
        uri.getQuery();
        // TextUtils.isEmpty treats null and "" alike, so a link with type=COURSE but no id ends
        // here.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            Intent i = new Intent(JumpActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task, so the started screen is the only
            // one left and back does not return to this entry page.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
        else {
            try {
                Intent i;
                    // Types are matched case-sensitively, so type=course falls to the final else.
                    // Each branch parses id as a long under its own key; for example,
                    // type=ALBUM&id=12 puts 12 under albumId.
                    if (type.equals("TEACHER")){
                        i = new Intent(JumpActivity.this, TeacherActivity.class);
                        i.putExtra("teacherId",Long.parseLong(id));
                    }else if(type.equals("COURSE")){
                        i = new Intent(JumpActivity.this, CourseActivity.class);
                        i.putExtra("courseId",Long.parseLong(id));
                    } else if(type.equals("ALBUM")){
                        i = new Intent(JumpActivity.this, AlbumActivity.class);
                        i.putExtra("albumId",Long.parseLong(id));
                        // uid is optional, but when present it must also parse as a long, or the
                        // catch below takes over.
                        if(!TextUtils.isEmpty(jumpUid)) {
                            i.putExtra("jumpUid",Long.parseLong(jumpUid));
                        }
                    } else if(type.equals("THEME")){
                        i = new Intent(JumpActivity.this, TopicActivity.class);
                        i.putExtra("topicId",Long.parseLong(id));
                    }else if(type.equals("GROUPS")){
                        i = new Intent(JumpActivity.this, GroupActivity.class);
                        i.putExtra("groupId",Long.parseLong(id));
                    }else if(type.equals("LIVE")){
                        i = new Intent(JumpActivity.this, LiveDetailActivity.class);
                        i.putExtra("liveId",Long.parseLong(id));
                    }else if(type.equals("LIVECHAT")){
                        // LIVE and LIVECHAT open the same screen; only LIVECHAT also forwards
                        // jumpUid.
                        i = new Intent(JumpActivity.this, LiveDetailActivity.class);
                        i.putExtra("liveId",Long.parseLong(id));
                        if(!TextUtils.isEmpty(jumpUid)) {
                            i.putExtra("jumpUid",Long.parseLong(jumpUid));
                        }
                    }else if(type.equals("PACKAGE")){
                        i = new Intent(JumpActivity.this, TryStudyEntrenceActivity.class);
                        i.putExtra("packageId",Long.parseLong(id));
                    }else{
                        i = new Intent(JumpActivity.this, MainActivity.class);
                    }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The jump extra is set on every target started from this branch and on the catch
                // fallback, but not on the missing type or id path above.
                i.putExtra("jump",true);
                startActivity(i);
                finish();
            }
            catch (Exception e) {
                // Any exception abandons the chosen target, for example the NumberFormatException
                // from id=abc, and MainActivity opens with the jump extra.
                e.printStackTrace();
                Intent i = new Intent(JumpActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("jump",true);
                startActivity(i);
                finish();
            }
        }

    }
}
