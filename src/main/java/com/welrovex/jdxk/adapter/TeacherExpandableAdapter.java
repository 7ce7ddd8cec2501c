/*
 * Drives a two-level list of teacher categories, where each group holds teachers and the
 * HangGroupCallback methods supply a pinned header. When there is more than one group, the first
 * group's children use a richer layout that adds up to three album covers per teacher, and its
 * header hides the "more" link. All other children use a plain teacher layout. The two layouts are
 * told apart by holders stored under different view tag keys. getGroupView expands each group as
 * it draws it, setHangOffset records positions and opens the full teacher list once a horizontal
 * offset passes a threshold, and taps start AlbumActivity or TeachersActivity.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeachersActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Teacher;
import com.welrovex.jdxk.bean.TeacherGroup;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.HangExpandableListview;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 老师分类二级列表
 */
public class TeacherExpandableAdapter extends BaseExpandableListAdapter implements HangGroupCallback {
    private HangExpandableListview listView;
    private Context context;
    private ArrayList<TeacherGroup> groups;
    /**
     * Pixel sizes are computed once in the constructor. albumCoverSize splits the width left
     * beside the more area into three covers.
     */
    private int listItemSize, screenWidth, moreLayoutWidth, albumCoverSize;
    /**
     * Maps a group position to the last child position passed to setHangOffset.
     */
    private HashMap<Integer, Integer> scrollPositions;

    public TeacherExpandableAdapter(Context context, ArrayList<TeacherGroup> groupList, HangExpandableListview listView) {
        this.context = context;
        this.listView = listView;
        this.groups = new ArrayList<>();
        this.groups.addAll(groupList);
        this.scrollPositions = new HashMap<>();
        listItemSize = (int) context.getResources().getDimension(R.dimen.size_75dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
        moreLayoutWidth = (int) context.getResources().getDimension(R.dimen.size_100dip);
        // Example: a 1080 px screen with a 300 px more area gives (1080 - 300) / 3 = 260 px per
        // cover.
        albumCoverSize = (CommonUtils.getScreenSizeFromApp()[0] - moreLayoutWidth) / 3;
    }

    /**
     * Null keeps the current groups. Nothing is notified here, so the list updates on its next
     * redraw.
     */
    public void setGroups(ArrayList<TeacherGroup> groups) {
        if (groups != null) {
            this.groups.clear();
            this.groups.addAll(groups);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).teachers.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Out-of-range positions return -1 instead of throwing. getHangItemType uses this count.
        if (groupPosition < this.groups.size() && groupPosition >= 0) {
            return this.groups.get(groupPosition).teachers.size();
        }
        return -1;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Only group 0 gets type 0. getChildView also requires at least two groups before it uses
        // the recommendation layout.
        return groupPosition == 0 ? 0 : 1;
    }

    @Override
    public int getChildTypeCount() {
        // The two types match the two child layouts, so the list keeps separate recycle pools for
        // them.
        return 2;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {
        TeacherItemHolder holder;
        int type = getChildType(groupPosition, childPosition);
        // tag is 0 only for the recommendation layout, which needs group 0 and more than one
        // group. It offsets the tag key, so each layout stores its holder under its own key.
        int tag = type == 0 && groups.size() > 1 ? 0 : 1;
        // A recycled view built for the other layout has nothing under this key, so a new view is
        // inflated instead of the wrong holder being cast.
        if (convertView == null || convertView.getTag(R.id.holder_id + tag) == null) {
            holder = new TeacherItemHolder();
            if (type == 0 && groups.size() > 1) {
                // The three cover images get square albumCoverSize params, so together they split
                // the row width evenly.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(albumCoverSize, albumCoverSize);
                convertView = LayoutInflater.from(context).inflate(R.layout.item_teacher_recommend, null);
                holder.a = (RoundImageView) convertView.findViewById(R.id.avatar);
                holder.b = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.c = (RatingBar) convertView.findViewById(R.id.ratingbar);
                holder.d = (TextView) convertView.findViewById(R.id.watched_count);
                holder.e = (TextView) convertView.findViewById(R.id.category_name);
                holder.f = (TextView) convertView.findViewById(R.id.description);
                holder.g = (LinearLayout) convertView.findViewById(R.id.layout);// 课程总父布局
                holder.h = (LinearLayout) convertView.findViewById(R.id.layout1);// 第一个课程父布局
                holder.k = (ImageView) convertView.findViewById(R.id.image1);// 第一个课程图片
                holder.n = (TextView) convertView.findViewById(R.id.text1);// 第一个课程名称
                holder.i = (LinearLayout) convertView.findViewById(R.id.layout2);// 第二个课程父布局
                holder.l = (ImageView) convertView.findViewById(R.id.image2);// 第二个课程图片
                holder.o = (TextView) convertView.findViewById(R.id.text2);// 第二个课程名称
                holder.j = (LinearLayout) convertView.findViewById(R.id.layout3);// 第三个课程父布局
                holder.m = (ImageView) convertView.findViewById(R.id.image3);// 第三个课程图片
                holder.p = (TextView) convertView.findViewById(R.id.text3);// 第三个课程名称
                holder.q = (ImageView) convertView.findViewById(R.id.attestation_image);// 认证标识
                holder.k.setLayoutParams(params);
                holder.l.setLayoutParams(params);
                holder.m.setLayoutParams(params);
                convertView.setTag(R.id.holder_id + tag, holder);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_expand_teacher, null);
                holder.a = (RoundImageView) convertView.findViewById(R.id.avatar);
                holder.q = (ImageView) convertView.findViewById(R.id.attestation_image);
                holder.b = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.c = (RatingBar) convertView.findViewById(R.id.ratingbar);
                holder.d = (TextView) convertView.findViewById(R.id.watched_count);
                holder.e = (TextView) convertView.findViewById(R.id.category_name);
                holder.f = (TextView) convertView.findViewById(R.id.description);
                convertView.setTag(R.id.holder_id + tag, holder);
            }
        } else {
            holder = (TeacherItemHolder) convertView.getTag(R.id.holder_id + tag);
        }
        final Teacher teacher = this.groups.get(groupPosition).teachers.get(childPosition);
        holder.b.setText(teacher.title);
        if (teacher.sign != null) {
            holder.f.setText(teacher.sign);
        } else {
            holder.f.setText("");
        }
        // rating keeps one decimal of feedbackStar. For 3.5, rating is 35 and intRating is 3, so
        // the tenths digit used below is 35 - 30 = 5.
        int rating = (int) (teacher.feedbackStar * 10);
        int intRating = (int) teacher.feedbackStar;
        // Teachers rated under one star have both the rating bar and the feedback count hidden.
        if (intRating < 1) {
            holder.c.setVisibility(View.INVISIBLE);
            holder.d.setVisibility(View.INVISIBLE);
        } else {
            holder.c.setVisibility(View.VISIBLE);
            holder.d.setVisibility(View.VISIBLE);
            // A tenths digit of 8 or more rounds up, so 3.8 shows 4. A digit from 3 to 7 keeps the
            // whole value with the flag true, so 3.5 shows 3 with true. A digit of 2 or less keeps
            // it with false, so 3.2 shows 3.
            if ((rating - intRating * 10) >= 8) {
                holder.c.setRating(intRating + 1, false);
            } else if ((rating - intRating * 10) > 2) {
                holder.c.setRating(intRating, true);
            } else {
                holder.c.setRating(intRating, false);
            }
        }
        holder.d.setText("(" + teacher.feedbackNum + ")");
        // Joins at most the first three direction names with " | ". Four directions A, B, C, D
        // give "A | B | C"; with no directions the label is made invisible.
        StringBuilder tag1 = new StringBuilder();
        if (teacher.direction != null && teacher.direction.length > 0) {
            int length = teacher.direction.length >= 3 ? 3 : teacher.direction.length;
            for (int i = 0; i < length; i++) {
                tag1.append(teacher.direction[i].name);
                if (i < (length - 1)) {
                    tag1.append(" | ");
                }
            }
        }
        if (tag1.length() > 0) {
            holder.e.setText(tag1);
            holder.e.setVisibility(View.VISIBLE);
        } else {
            holder.e.setVisibility(View.INVISIBLE);
        }
        try {
            // The avatar is also fetched at albumCoverSize. Errors are caught so the row is still
            // filled.
            ImageFetcher3.getInstance().fetchImage(holder.a, BitmapUtils.addImageWidthParam(teacher.avatar, albumCoverSize), albumCoverSize, R.drawable.avatar_default,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // vip 1 shows the verification badge. Otherwise GONE removes its space.
        if (teacher.vip == 1) {
            holder.q.setVisibility(View.VISIBLE);
        } else {
            holder.q.setVisibility(View.GONE);
        }
        // Album slots are filled in order only in the recommendation layout and only for teachers
        // with at least one album. Missing second and third slots are made INVISIBLE, which keeps
        // their space.
        if (type == 0 && groups.size() > 1 && teacher.albums.length > 0) {
            final Album[] albums = teacher.albums;
            holder.g.setVisibility(View.VISIBLE);
            // Always true inside this branch, since length > 0 was already checked.
            if (albums.length >= 1) {
                holder.h.setVisibility(View.VISIBLE);
                final Album album = albums[0];
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.k, BitmapUtils.addImageWidthParam(album.cover, albumCoverSize), albumCoverSize, R.drawable.avatar_default,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.n.setText(album.name);
                // Each slot logs a Home_album event tagged with the teacher tab, then opens
                // AlbumActivity with the album id and the album itself. The album is captured per
                // slot, so each listener opens its own slot's album.
                holder.h.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String,String> stat = new HashMap<>();
                        stat.put("tab","teacher");
                        MobclickAgent.onEvent(context,"Home_album",stat);
                        Intent intent = new Intent(context, AlbumActivity.class);
                        intent.putExtra("albumId", album.id);
                        intent.putExtra("album",album);
                        context.startActivity(intent);
                    }
                });
            }
            if (albums.length >= 2) {
                holder.i.setVisibility(View.VISIBLE);
                final Album album = albums[1];
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.l, BitmapUtils.addImageWidthParam(album.cover, albumCoverSize), albumCoverSize, R.drawable.avatar_default,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.o.setText(album.name);
                holder.i.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String,String> stat = new HashMap<>();
                        stat.put("tab","teacher");
                        MobclickAgent.onEvent(context,"Home_album",stat);
                        Intent intent = new Intent(context, AlbumActivity.class);
                        intent.putExtra("albumId", album.id);
                        intent.putExtra("album",album);
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.i.setVisibility(View.INVISIBLE);
            }
            if (albums.length >= 3) {
                holder.j.setVisibility(View.VISIBLE);
                final Album album = albums[2];
                try {
                    ImageFetcher3.getInstance().fetchImage(holder.m, BitmapUtils.addImageWidthParam(album.cover, albumCoverSize), albumCoverSize, R.drawable.avatar_default,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.p.setText(album.name);
                holder.j.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String,String> stat = new HashMap<>();
                        stat.put("tab","teacher");
                        MobclickAgent.onEvent(context,"Home_album",stat);
                        Intent intent = new Intent(context, AlbumActivity.class);
                        intent.putExtra("albumId", album.id);
                        intent.putExtra("album",album);
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.j.setVisibility(View.INVISIBLE);
            }
        } else {
            // The plain layout never binds the album container, so it is null there and the null
            // check skips it. A recommendation row for a teacher without albums has its container
            // hidden here.
            if (groups.size() > 1 && holder.g != null) {
                holder.g.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private class TeacherItemHolder {
        RoundImageView a;
        TextView b, d, e, f, n, o, p;
        RatingBar c;
        LinearLayout g, h, i, j;
        ImageView k, l, m, q;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupHeaderHolder holder;
        if (view == null) {
            holder = new GroupHeaderHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_list_expand_teacher_group, null);
            holder.groupName = (TextView) view.findViewById(R.id.group_name);
            holder.moreLayout = (LinearLayout) view.findViewById(R.id.more_layout);
            view.setTag(holder);
        } else {
            holder = (GroupHeaderHolder) view.getTag();
        }
        // Expanding on every draw keeps all groups open whenever their headers are shown.
        listView.expandGroup(groupPosition);
        holder.groupName.setText(this.groups.get(groupPosition).name);
        // The first group hides the more link only when other groups follow. With a single group,
        // its header links to TeachersActivity like the others.
        if (groupPosition == 0 && this.groups.size() > 1) {
            holder.moreLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.moreLayout.setVisibility(View.VISIBLE);
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, TeachersActivity.class);
                    context.startActivity(intent);
                }
            });
        }
        return view;
    }

    private class GroupHeaderHolder {
        TextView groupName;
        LinearLayout moreLayout;
    }

    @Override
    public int getHangGroupType(int groupPosition) {
        return 0;
    }

    @Override
    public int getHangItemType(int groupPosition, int childPosition) {
        // The last child of a group gets type 2. For an invalid group, getChildrenCount returns
        // -1, so only childPosition -2 would match.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            return 2;
        }
        // Any group position other than -1 gives 1; only -1 gives 0.
        return groupPosition == -1 ? 0 : 1;
    }

    @Override
    public void updateHangView(View groupsView, int groupPos, int childPos, int type) {
        // Applies the same name and more-link rules as getGroupView to the pinned header view it
        // is given, setting the click listener before choosing the link's visibility.
        final TextView tv = (TextView) groupsView.findViewById(R.id.group_name);
        tv.setText(this.groups.get(groupPos).name);
        groupsView.findViewById(R.id.more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TeachersActivity.class);
                context.startActivity(intent);
            }
        });
        if (groupPos == 0 && this.groups.size() > 1) {
            groupsView.findViewById(R.id.more_layout).setVisibility(View.INVISIBLE);
        } else {
            groupsView.findViewById(R.id.more_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setHangOffset(int groupPos, int childPos, float offset) {
        scrollPositions.put(groupPos, childPos);
        // With a 1080 px screen and a 300 px more area, any offset past 780 starts
        // TeachersActivity.
        if (offset > screenWidth - moreLayoutWidth) {
            Intent intent = new Intent(context, TeachersActivity.class);
            context.startActivity(intent);
        }
    }

}
