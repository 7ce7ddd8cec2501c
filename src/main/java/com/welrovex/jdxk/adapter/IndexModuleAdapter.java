/*
 * Builds the rows of a home screen list from IndexModule entries, choosing a layout and binding by
 * each module's type: 0 double advert, 1 single advert, 2 course group header, 3 album, 4 daily
 * rush card. getView first creates or looks up an IndexViewHolder, then fills it from the module's
 * payload object and attaches click listeners that open the matching activity. Advert clicks go
 * through openAdvert, which reports most clicks to the server through reportAdClick before
 * launching. Daily rush clicks go through openDailyFree, which logs an analytics event and reports
 * the click. The adapter keeps its own copy of the module list, and image sizes come from a screen
 * width read once from shared preferences.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.Advert;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.bean.DailyFrees;
import com.welrovex.jdxk.bean.IndexModule;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ClickAdData;
import com.welrovex.jdxk.net.data.ClickDailyData;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.DailyRushView;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页模块adapter
 */
public class IndexModuleAdapter extends BaseAdapter{

    /**
     * Private copy of the modules. The constructor and setModules copy the caller's list, so
     * adding or removing entries in that list does not reach the adapter until setModules is
     * called again.
     */
    private ArrayList<IndexModule> modules;
    private Context mContext;

    //屏幕宽度
    private int screenWidth;

    public IndexModuleAdapter(Context context, ArrayList<IndexModule> modules) {
        this.mContext = context;
        this.modules = new ArrayList<>();
        this.modules.addAll(modules);
        // Screen width is cached once at construction and falls back to 800 when the preference is
        // absent. All advert image sizes below are derived from it, so a wrong stored value
        // changes the size of every advert row.
        screenWidth = SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800);
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    @Override
    public Object getItem(int position) {
        return modules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The module's own type number is the view type that getView branches on. Only 0 to 4 get
        // a layout and binding; any other value leaves convertView as it was passed in.
        return modules.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        IndexViewHolder holder;
        // 按视图类型区分的缓存标签键
        if (convertView == null || convertView.getTag(2130837882 + viewType) == null){

            // A new row is built when nothing is recycled, or when the recycled view has no holder
            // under the tag key offset by this view type. A holder found under that key therefore
            // belongs to this type.
            holder = new IndexViewHolder();
            //双图广告
            if (viewType == 0){

                // Two adverts share a row. Each image is (screenWidth minus five paddings) / 2
                // wide, with a height of 80/145 of that width, and the right image gets one
                // padding of left margin. With screenWidth 800 and padding 10 the width is (800 -
                // 50) / 2 = 375, and the height is 375 * 80 / 145 = 206 by integer division.
                int adPading = (int) mContext.getResources().getDimension(R.dimen.index_list_padding);

                int imageWidth = (screenWidth - (int) mContext.getResources().getDimension(R.dimen.index_list_padding) * 5) / 2;

                LinearLayout.LayoutParams imageParams1 = new LinearLayout.LayoutParams(imageWidth, imageWidth * 80 / 145);
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album_adlist_double, null);
                holder.leftAdImage = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.rightAdImage = (ImageView) convertView.findViewById(R.id.imageview2);
                holder.leftAdImage.setLayoutParams(imageParams1);
                holder.adDivide = (ImageView) convertView.findViewById(R.id.image_ad_divide);
                holder.adTopDivide = (ImageView) convertView.findViewById(R.id.image_ad_top_divide);
                LinearLayout.LayoutParams imageParams2 = new LinearLayout.LayoutParams(imageWidth, imageWidth * 80 / 145);
                imageParams2.leftMargin = adPading;
                holder.rightAdImage.setLayoutParams(imageParams2);

            } else if (viewType == 1){
                //单图广告

                int adPading = (int) mContext.getResources().getDimension(R.dimen.index_list_padding) * 2;

                // One advert fills the row minus four paddings, with two paddings of margin on
                // each side, and its height is a third of its width. With screenWidth 800 and
                // padding 10 the image is 760 by 253, with 20 on each side.
                int imageWidth = screenWidth - (int) mContext.getResources().getDimension(R.dimen.index_list_padding) * 4;

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth,imageWidth / 3);
                imageParams.leftMargin = adPading;
                imageParams.rightMargin = adPading;
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album_adlist_single, null);
                holder.singleAdImage = (ImageView) convertView.findViewById(R.id.imageview);
                holder.adTopDivide = (ImageView) convertView.findViewById(R.id.image_ad_top_divide);
                holder.adDivide = (ImageView) convertView.findViewById(R.id.image_ad_divide);
                holder.singleAdImage.setLayoutParams(imageParams);
            } else if (viewType == 2) {
                //课程组
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_index_group, null);

                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                holder.groupDetail = (LinearLayout) convertView.findViewById(R.id.group_detail);
                holder.allAlbum = (LinearLayout) convertView.findViewById(R.id.all_album);

            } else if (viewType == 3) {
                //专辑
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_index_album, null);
                holder.cover = (RoundedImageView) convertView.findViewById(R.id.cover);
                holder.adTopDivide = (ImageView) convertView.findViewById(R.id.italn_top_image_divider);
                holder.albumName = (TextView) convertView.findViewById(R.id.album_name);
                holder.teacherName = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.courseNum = (TextView) convertView.findViewById(R.id.course_num);
                holder.watchedCount = (TextView) convertView.findViewById(R.id.watched_count);
                holder.tags = (TextView) convertView.findViewById(R.id.tags);
                holder.elite = (TextView) convertView.findViewById(R.id.elite);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.subscribeTag = (TextView) convertView.findViewById(R.id.subscribe_tag);
                holder.itemRoot = (LinearLayout) convertView.findViewById(R.id.italn_ll_root);
                convertView.setTag(holder);
            } else if (viewType == 4){
                //每日秒杀
                convertView = new DailyRushView(mContext);
                // DailyRushView builds its own content, so the holder looks up the child views
                // inside it. The view itself is later cast back to DailyRushView to set the end
                // time and the remaining count.
                holder.remainderCount = (TextView) convertView.findViewById(R.id.remainder_count);
                holder.cover = (RoundedImageView) convertView.findViewById(R.id.cover);
                holder.albumName = (TextView) convertView.findViewById(R.id.name);
                holder.teacherName = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.priceDesc = (TextView) convertView.findViewById(R.id.price_desc);
                holder.timeDesc = (TextView) convertView.findViewById(R.id.time_desc);
                holder.closure = (TextView) convertView.findViewById(R.id.closure);
                holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.left_layout);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            }
        }else {
            // Reuses the holder stored on the recycled view under this view type's key.
            holder = (IndexViewHolder) convertView.getTag(2130837882 + viewType);
        }

        if (viewType == 0) {
            //位于列表首位或紧跟课程组标题时，显示广告条首部的分隔符
            if (position == 0 || getItemViewType(position-1) == 2) {
                holder.adTopDivide.setVisibility(View.VISIBLE);
            } else {
                holder.adTopDivide.setVisibility(View.GONE);
            }

            // The image width requested from the server is half of screenWidth minus three
            // paddings. With 800 and padding 10 this is (800 - 30) / 2 = 385, while screenWidth /
            // 2 is passed as the fetch size.
            int imageWidth = (screenWidth - (int) mContext.getResources().getDimension(R.dimen.index_list_padding) * 3) / 2;

            IndexModule module = modules.get(position);
            // For this type the payload is an array whose first two slots are the left and right
            // adverts. The right slot may be null, and then its image is hidden below.
            final Advert[] adverts = (Advert[]) module.getObject();
            final Advert leftAd = adverts[0];
            final Advert rightAd = adverts[1];

            // Exceptions thrown while requesting either image are ignored, so binding still
            // continues to set the visibility and attach the click listeners.
            try {
                ImageFetcher3.getInstance().fetchImage(holder.leftAdImage, BitmapUtils.addImageWidthParam(leftAd.pic, imageWidth),
                        screenWidth / 2, R.drawable.advert_double_default_icon,false);
                if(rightAd != null) {
                    ImageFetcher3.getInstance().fetchImage(holder.rightAdImage, BitmapUtils.addImageWidthParam(rightAd.pic, imageWidth),
                            screenWidth / 2, R.drawable.advert_double_default_icon,false);
                    holder.rightAdImage.setVisibility(View.VISIBLE);
                }else {
                    holder.rightAdImage.setVisibility(View.GONE);
                }
            }catch (Exception e) {

            }

            // Each click opens the advert's target and logs a Home_op event. Its pos is the
            // module's category name, or home when the module has none. The listeners are set
            // again on every bind, so a recycled view always acts on the module now shown.
            holder.leftAdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAdvert(leftAd);
                    HashMap<String,String> map = new HashMap<String, String>();
                    if (module.categoryName != null){
                        map.put("pos",module.categoryName);
                    }else {
                        map.put("pos","home");
                    }
                    MobclickAgent.onEvent(mContext,"Home_op",map);
                }
            });
            holder.rightAdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAdvert(rightAd);
                    HashMap<String,String> map = new HashMap<String, String>();
                    if (module.categoryName != null){
                        map.put("pos",module.categoryName);
                    }else {
                        map.put("pos","home");
                    }
                    MobclickAgent.onEvent(mContext,"Home_op",map);
                }
            });
            holder.adDivide.setBackgroundColor(Color.WHITE);

        } else if (viewType == 1) {
            if (position == 0 || getItemViewType(position-1) == 2){
                holder.adTopDivide.setVisibility(View.VISIBLE);
            } else {
                holder.adTopDivide.setVisibility(View.GONE);
            }

            // The single advert requests an image width of screenWidth minus two paddings, for
            // example 780 for 800 and padding 10.
            int imageWidth = screenWidth - (int) mContext.getResources().getDimension(R.dimen.index_list_padding) * 2;

            IndexModule module = modules.get(position);
            final Advert advert = (Advert) module.getObject();
            try {
                ImageFetcher3.getInstance().fetchImage(holder.singleAdImage,BitmapUtils.addImageWidthParam(advert.pic,imageWidth), screenWidth/2, R.drawable.advert_single_default_icon,false);
            }catch (Exception e) {

            }

            holder.singleAdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAdvert(advert);
                    HashMap<String,String> map = new HashMap<String, String>();
                    if (module.categoryName != null){
                        map.put("pos",module.categoryName);
                    }else {
                        map.put("pos","home");
                    }
                    MobclickAgent.onEvent(mContext,"Home_op",map);
                }
            });
            holder.adDivide.setBackgroundColor(Color.WHITE);
        } else if (viewType == 2) {
            final Category category = (Category) modules.get(position).getObject();
            holder.groupName.setText(category.name);
            // Both the header area and the all albums link open the category's course list with
            // the same id and name. Only the all albums link also logs a Home_all_album event with
            // tab album.
            holder.groupDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("name", category.name);
                    mContext.startActivity(intent);
                }
            });
            holder.allAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("tab", "album");
                    MobclickAgent.onEvent(mContext, "Home_all_album", map);

                    Intent intent = new Intent(mContext, CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("name", category.name);
                    mContext.startActivity(intent);
                }
            });
        } else if (viewType == 3) {
            // An album row shows its top divider when it starts a run of albums: the first row, or
            // any row that follows a non-album row. Position 0 is checked first, so position - 1
            // is never read at -1.
            if (position == 0 || getItemViewType(position - 1) != 3){
                holder.adTopDivide.setVisibility(View.VISIBLE);
            } else {
                holder.adTopDivide.setVisibility(View.GONE);
            }

            // Tag backgrounds are rebuilt on each bind as white rounded shapes with a 2-pixel
            // stroke: green for the elite tag and grey for the subscribe tag.
            GradientDrawable eliteDrawable = CommonUtils.createRoundedBackground("#ffffff", 1);
            eliteDrawable.setStroke(2, Color.parseColor("#00cc00"));
            holder.elite.setBackgroundDrawable(eliteDrawable);

            GradientDrawable subscribeDrawable = CommonUtils.createRoundedBackground("#ffffff", 1);
            subscribeDrawable.setStroke(2, Color.parseColor("#cccccc"));
            holder.subscribeTag.setBackgroundDrawable(subscribeDrawable);


            // The cover image width sent to the server comes from the size_100dip dimension
            // resource.
            int coverSize = (int) mContext.getResources().getDimension(R.dimen.size_100dip);
            final Album album = (Album) modules.get(position).getObject();
            if (album.elite) {
                holder.elite.setVisibility(View.VISIBLE);
            } else {
                holder.elite.setVisibility(View.GONE);
            }

            try {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(album.cover,coverSize),500, R.drawable.album_default_icon,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.albumName.setText(album.name);
            holder.teacherName.setText(album.author);
            holder.teacherName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TeacherActivity.class);
                    intent.putExtra("teacherId", album.userId);
                    mContext.startActivity(intent);
                }
            });
            holder.watchedCount.setText("人气 " + album.viewCount);
            // Type 2 albums show the subscribe tag and hide the course count; INVISIBLE keeps its
            // space in the layout. Other album types hide the tag and show the count as 共N课, for
            // example 共12课 for courseCount 12.
            if (album.type == 2) {
                holder.subscribeTag.setVisibility(View.VISIBLE);
                holder.courseNum.setVisibility(View.INVISIBLE);
            } else {
                holder.subscribeTag.setVisibility(View.GONE);
                holder.courseNum.setVisibility(View.VISIBLE);
                holder.courseNum.setText("共" + album.courseCount + "课");
            }

            // 精品和订阅标签都隐藏时，隐藏整个标签栏
            if (holder.elite.getVisibility() == View.GONE &&
                    holder.subscribeTag.getVisibility() == View.GONE) {
                holder.itemRoot.setVisibility(View.GONE);
            } else {
                holder.itemRoot.setVisibility(View.VISIBLE);
            }

            // The price is cast to double before dividing by 100, so the fraction is kept: 1999
            // becomes 19.99 and is formatted with two decimals. A value of zero or below shows 免费
            // instead.
            double price = (double) album.price/100;
            if (price <= 0) {
                holder.price.setText("免费");
            } else {
                holder.price.setText("￥" + CommonUtils.formatTwoDecimals(price));
            }

            holder.tags.setText(album.categoryName);

        } else if (viewType == 4) {

            // The card background is a white rounded shape with a light grey 2-pixel border,
            // rebuilt on each bind.
            GradientDrawable drawable = CommonUtils.createRoundedBackground("#ffffff", 4.0f);
            drawable.setStroke(2, Color.parseColor("#e6e6e6"));
            holder.layout.setBackgroundDrawable(drawable);

            int coverSize = (int) mContext.getResources().getDimension(R.dimen.size_75dip);
            // Daily rush text fields live on the module itself, while its payload object is the
            // DailyFrees that is used on click. The end time and the remaining count are passed
            // straight to the DailyRushView.
            final IndexModule module = modules.get(position);

            ((DailyRushView)convertView).setEndTime(module.freeEndTime);
            ((DailyRushView)convertView).setLeftCount(module.freeLeftCount);
            holder.albumName.setText(module.freeName);
            holder.teacherName.setText(module.freeTeacherName);
            holder.title.setText(module.freeTitle);
            // With stock left, the remaining count and the countdown label show. At zero or below,
            // the closure view replaces them and the time text is cleared. For example,
            // freeLeftCount 3 shows "3" with 距离结束, and 0 shows only the closure view.
            if (module.freeLeftCount > 0) {
                holder.remainderCount.setText("" + module.freeLeftCount);
                holder.closure.setVisibility(View.GONE);
                holder.leftLayout.setVisibility(View.VISIBLE);
                holder.timeDesc.setText("距离结束");
            } else {
                holder.leftLayout.setVisibility(View.GONE);
                holder.closure.setVisibility(View.VISIBLE);
                 holder.timeDesc.setText("");
            }

            // The price is in cents and is shown struck through when positive. Only the
            // strike-through flag is changed; other paint flags are kept.
            if (module.freePrice <= 0) {
                holder.price.setText("免费");
                holder.price.getPaint().setFlags(holder.price.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            } else {
                // Dividing by 100.0 keeps the fraction; for example, freePrice 2500 passes 25.0 to
                // the formatter.
                holder.price.setText("￥" + CommonUtils.formatTwoDecimals(module.freePrice / 100.0));
                holder.price.getPaint().setFlags(holder.price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }



            // Exceptions while requesting the cover are ignored, so the card still gets its click
            // listener.
            try {
                ImageFetcher3.getInstance().fetchImage(holder.cover, BitmapUtils.addImageWidthParam(module.freeCover,coverSize), coverSize, R.drawable.album_default_icon, false);
            } catch (Exception e) {

            }

            // The whole card is clickable. The payload is cast to DailyFrees, and openDailyFree
            // does nothing when it is null.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDailyFree((DailyFrees)module.getObject());

                }
            });
        }
        return convertView;
    }

    /**
     * Replaces the module list with a copy of the given one and ignores null. It does not notify
     * the list, so callers need to call notifyDataSetChanged for the rows to redraw.
     */
    public void setModules(ArrayList<IndexModule> modules) {
        if (modules != null) {
            this.modules = new ArrayList<>();
            this.modules.addAll(modules);
        }
    }

    /**
     * 处理广告条
     * @param advert 广告对象
     */
    private void openAdvert(Advert advert) {
        // Dispatch is by advert.type: 1 course, 2 album, 3 web page with target as the URL, 4
        // teacher, 5 topic, 11 group, 13 live, 14 TryStudyEntrenceActivity package. Any other type
        // does nothing. Types 1 to 5 and 11 report the click first; 13 and 14 do not. For every
        // type except 3, target is parsed with Long.parseLong, which throws NumberFormatException
        // inside the click handler if it is not numeric.
        if (advert.type == 1){
            reportAdClick(advert.id);
            Intent intent = new Intent(mContext,CourseActivity.class);
            intent.putExtra("courseId",Long.parseLong(advert.target));
            mContext.startActivity(intent);
        } else if (advert.type == 2){
            reportAdClick(advert.id);
            Intent intent = new Intent(mContext,AlbumActivity.class);
            intent.putExtra("albumId",Long.parseLong(advert.target));
            mContext.startActivity(intent);
        } else if (advert.type == 3){
            reportAdClick(advert.id);
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", advert.target);
            intent.putExtra("title", advert.title);
            mContext.startActivity(intent);
        } else if (advert.type == 4){
            reportAdClick(advert.id);
            Intent intent = new Intent(mContext, TeacherActivity.class);
            intent.putExtra("teacherId", Long.parseLong(advert.target));
            mContext.startActivity(intent);

        } else if ( advert.type == 5) {
            reportAdClick(advert.id);
            Intent intent = new Intent(mContext, TopicActivity.class);
            intent.putExtra("topicId", Long.parseLong(advert.target));
            intent.putExtra("topicName", advert.targetName);
            mContext.startActivity(intent);
        } else if (advert.type == 11) {
            reportAdClick(advert.id);
            Intent intent = new Intent(mContext, GroupActivity.class);
            intent.putExtra("groupId", Long.parseLong(advert.target));
            mContext.startActivity(intent);
        }else if (advert.type == 13) {
            Intent intent = new Intent(mContext, LiveDetailActivity.class);
            intent.putExtra("liveId", Long.parseLong(advert.target));
            mContext.startActivity(intent);
        } else if (advert.type == 14) {
            Intent intent = new Intent(mContext, TryStudyEntrenceActivity.class);
            intent.putExtra("packageId", Long.parseLong(advert.target));
            mContext.startActivity(intent);
        }
    }

    /**
     * 报告服务器广告已经被点击
     * @param id 广告id
     */
    private void reportAdClick(long id){
        // The click is sent with type 0 and an empty listener, so the server's answer is not acted
        // on and navigation does not wait for it.
        ClickAdData clickData = new ClickAdData();
        clickData.id = id;
        clickData.type = 0;
        ApiService.getInstance().clickAd(clickData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int nCode, String message, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    private void reportDailyClick(long id) {
        // Logs a Home_daily analytics event with pos free, then reports the daily item id to the
        // server and ignores the response.
        HashMap<String,String> map = new HashMap<String, String>();
                map.put("pos","free");
        MobclickAgent.onEvent(mContext,"Home_daily",map);
        ClickDailyData clickData = new ClickDailyData();
        clickData.id = id;
        ApiService.getInstance().clickDailyFree(clickData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int nCode, String message, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    private void openDailyFree(DailyFrees daily) {
        // A null payload is skipped entirely. Otherwise the click is reported for every target
        // type, including 3, which opens nothing. targetId is passed directly, without the string
        // parsing that openAdvert needs.
        if (daily != null) {
            reportDailyClick(daily.id);
            if (daily.targetType == 1){
                Intent intent = new Intent(mContext,CourseActivity.class);
                intent.putExtra("courseId",daily.targetId);
                mContext.startActivity(intent);
            } else if (daily.targetType == 2){
                Intent intent = new Intent(mContext,AlbumActivity.class);
                intent.putExtra("albumId",daily.targetId);
                mContext.startActivity(intent);
            } else if (daily.targetType == 3){
               //网页类型不做跳转
            } else if (daily.targetType == 4){
                Intent intent = new Intent(mContext, TeacherActivity.class);
                intent.putExtra("teacherId", daily.targetId);
                mContext.startActivity(intent);

            } else if ( daily.targetType == 5) {
                Intent intent = new Intent(mContext, TopicActivity.class);
                intent.putExtra("topicId", daily.targetId);
                mContext.startActivity(intent);
            }
        }

    }



    /**
     * One holder type serves all five row kinds. Each branch of getView fills only the fields its
     * layout has, and the other fields of that holder stay null.
     */
    private class IndexViewHolder {
        //双图广告
        ImageView leftAdImage,rightAdImage;
        //单图广告
        ImageView singleAdImage;
        //顶部分隔符，位于列表首位或紧跟课程组标题时显示
        ImageView adTopDivide;
        //广告分隔符
        ImageView adDivide;

        //课程组
        TextView groupName;
        LinearLayout groupDetail;
        LinearLayout allAlbum;

        //专辑
        RoundedImageView cover;
        TextView albumName;
        TextView teacherName;
        TextView courseNum;
        TextView watchedCount;
        TextView tags;
        TextView elite, subscribeTag;
        TextView price;
        LinearLayout itemRoot;

        //每日秒杀
        TextView remainderCount;
        TextView priceDesc;
        TextView closure;
        TextView timeDesc;
        LinearLayout leftLayout;
        TextView title;
        RelativeLayout layout;

    }

}
