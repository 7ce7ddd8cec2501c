/*
 * Builds the mixed home list: advert module rows come first, then album cards, across three view
 * types. getItemViewType maps a module of type 0 to view type 1, which binds a pair of adverts
 * from an Advert array; any other module goes to view type 0 with one Advert, and every album goes
 * to view type 2. Advert taps log an analytics event with the category position from setData,
 * report the click through ApiService and open the screen chosen by the advert type. setData
 * refills both lists and may pad the albums with placeholder or empty-state entries.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.Advert;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.IndexModule;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ClickAdData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndexAlbumAdapter extends BaseAdapter {

    private ArrayList<Album> albums;
    private ArrayList<IndexModule> modules;
	private Context context;
	private int screenWidth, coverSize;
	/**
	 * Row count that setData pads a short list up to.
	 */
	private  final int pageSize=5;
	/**
	 * Set only by setData and sent as the "pos" value of the click event; it stays null until
	 * setData runs.
	 */
	private String categoryPos;

	public IndexAlbumAdapter(Context context, ArrayList<Album> albums,
			ArrayList<IndexModule> modules) {
		super();
		this.context = context;
		this.albums = new ArrayList<Album>();
		this.modules = new ArrayList<IndexModule>();
		this.modules.addAll(modules);
	    this.albums.addAll(albums);
		this.coverSize = (int) context.getResources().getDimension(R.dimen.size_100dip);
        screenWidth = CommonUtils.getScreenSizeFromApp()[0];
	}

	@Override
	public int getCount() {
		return albums.size() + modules.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions below modules.size() are modules; the rest index albums after subtracting that
		// size, e.g. with 2 modules position 5 is albums[3].
		if (position < modules.size()) {
			return modules.get(position);
		} else {
			return albums.get(position - modules.size());
		}
	}

	@Override
	public long getItemId(int position) {
		// Module rows get negative ids (2 modules: position 0 gives -2); album rows get their
		// index in albums.
		return position - modules.size();
	}

	@Override
	public int getViewTypeCount() {
		// Must stay 3 to cover the types 0, 1 and 2 that getItemViewType returns.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < modules.size()) {
			// Module type 0 is the two-advert row, view type 1; any other module type is the
			// single-advert row, view type 0.
			int type=modules.get(position).type;
			if(  type==0){
				return 1;
			}
			return 0;
		} else {
			return  2;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		AlbumViewHolder viewHolder = null;
		// each view type keeps its holder under its own tag key
		if (convertView == null || convertView.getTag(2130837882 + type) == null) {
			// A new holder is built when there is no recycled view or it holds no holder under
			// this type's key, so a view inflated for another type is replaced, not rebound.
			viewHolder = new AlbumViewHolder();
			if (type == 1) {// 广告图标
                int padding=(int)context.getResources().getDimension(R.dimen.index_list_padding);
                // Two images share the width left after five paddings: a 1080 px screen with 24 px
                // padding gives (1080-120)/2 = 480, and a height of 480*80/145 = 264.
                int adTwoContentWidth=(screenWidth-(int)context.getResources().getDimension(R.dimen.index_list_padding)*5)/2;
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(adTwoContentWidth, adTwoContentWidth*80/145);
				convertView = LayoutInflater.from(context).inflate(R.layout.item_album_adlist_double, null);
				viewHolder.imageView1 = (RoundedImageView) convertView.findViewById(R.id.imageview1);
                viewHolder.imageView2 = (RoundedImageView) convertView.findViewById(R.id.imageview2);
                viewHolder.dividerView = (ImageView)convertView.findViewById(R.id.image_ad_top_divide);
                viewHolder.imageView1.setLayoutParams(params);
                // A fresh LayoutParams is needed here; changing the first one's leftMargin would
                // also shift imageView1, which already holds that object.
                params=new LinearLayout.LayoutParams(adTwoContentWidth, adTwoContentWidth*80/145);
                params.leftMargin = padding;
                viewHolder.imageView2.setLayoutParams(params);
			} else if (type == 0) {
                int padding=(int)context.getResources().getDimension(R.dimen.index_list_padding)*2;
                // The single image is the screen width minus four paddings, with two paddings of
                // margin on each side: 1080 px and 24 px padding give 984 wide, 328 high, and 48 +
                // 984 + 48 = 1080.
                int adSingleContentWidth=screenWidth- (int)context.getResources().getDimension(R.dimen.index_list_padding)*4;
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(adSingleContentWidth,adSingleContentWidth/3);
                params.leftMargin = padding;
                params.rightMargin = padding;
			    convertView = LayoutInflater.from(context).inflate(R.layout.item_album_adlist_single, null);
			    viewHolder.singleImageView = (RoundedImageView) convertView.findViewById(R.id.imageview);
			    viewHolder.dividerView = (ImageView)convertView.findViewById(R.id.image_ad_top_divide);
			    viewHolder.singleImageView.setLayoutParams(params);
			} else if(type==2){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_topic_album_list_new, null);
				viewHolder.coverView = (ImageView) convertView.findViewById(R.id.cover);
				viewHolder.topDividerView = (ImageView)convertView.findViewById(R.id.italn_top_image_divider);
				
				viewHolder.albumNameView = (TextView) convertView.findViewById(R.id.album_name);
				viewHolder.teacherNameView = (TextView) convertView.findViewById(R.id.teacher_name);
				viewHolder.courseNumView = (TextView) convertView.findViewById(R.id.course_num);
				viewHolder.watchedCountView = (TextView) convertView.findViewById(R.id.watched_count);
				viewHolder.tagsView = (TextView) convertView.findViewById(R.id.tags);
				viewHolder.eliteView = (TextView) convertView.findViewById(R.id.elite);
				viewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
				viewHolder.subscribeTagView = (TextView)convertView.findViewById(R.id.subscribe_tag);
				viewHolder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.ital_ll_root);
				viewHolder.emptyLayout = (RelativeLayout)convertView.findViewById(R.id.italn_rl_empty);
				viewHolder.bottomLayout = (LinearLayout)convertView.findViewById(R.id.italn_ll_root);
			} 
			convertView.setTag(2130837882 + type, viewHolder);
		} else {
			viewHolder = (AlbumViewHolder) convertView.getTag(2130837882 + type);
		}
		if (type == 2) {
			final Album album = albums.get(position - modules.size());
			
			// Album rows are chosen by id: positive ids are real albums, -1000 is the empty-state
			// entry added by setData, and any other id leaves the card INVISIBLE so the row keeps
			// its space but shows nothing.
			if(album.id>0){
				viewHolder.rootLayout.setVisibility(View.VISIBLE);
				viewHolder.emptyLayout.setVisibility(View.GONE);
				
				// The top divider shows only above the first album and only when module rows
				// precede it, e.g. position 2 with 2 modules.
				if ((position - modules.size() == 0) && modules.size() > 0) {
					viewHolder.topDividerView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.topDividerView.setVisibility(View.GONE);
				}
				
				// Both tag backgrounds are rebuilt on every bind with a 2 px stroke, green for the
				// elite tag and grey for the subscribe tag.
				GradientDrawable gd=CommonUtils.createRoundedBackground("#ffffff", 1f);
				gd.setStroke(2, Color.parseColor("#00cc00"));
				viewHolder.eliteView.setBackgroundDrawable(gd);
				
				 gd=CommonUtils.createRoundedBackground("#ffffff", 1f);
				gd.setStroke(2, Color.parseColor("#cccccc"));
				viewHolder.subscribeTagView.setBackgroundDrawable(gd);
				
				if(album.elite){
					viewHolder.eliteView.setVisibility(View.VISIBLE);
				}else{
					viewHolder.eliteView.setVisibility(View.GONE);
				}
				
				try {
					ImageFetcher3.getInstance().fetchImage(viewHolder.coverView, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.album_default_icon,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
	            viewHolder.albumNameView.setText(album.name);
	            viewHolder.teacherNameView.setText(album.author);
	            viewHolder.watchedCountView.setText("人气 " + album.viewCount);
	            // Album type 2 shows the subscribe tag instead of the course count; INVISIBLE
	            // keeps the count's space in the layout.
	            if(album.type==2){
	            	viewHolder.subscribeTagView.setVisibility(View.VISIBLE);
	            	viewHolder.courseNumView.setVisibility(View.INVISIBLE);
	            }else{
	            	viewHolder.subscribeTagView.setVisibility(View.GONE);
	            	viewHolder.courseNumView.setVisibility(View.VISIBLE);
	            	viewHolder.courseNumView.setText("(" + album.courseCount + "课)");
	            }
	            
	            
	            // Runs after both tags have their visibility set for this album, since it reads
	            // them back; the bottom strip hides only when both are GONE.
	            if(viewHolder.eliteView.getVisibility()==View.GONE && viewHolder.subscribeTagView.getVisibility()==View.GONE){
	            	viewHolder.bottomLayout.setVisibility(View.GONE);
	            }else{
	            	viewHolder.bottomLayout.setVisibility(View.VISIBLE);
	            }
	            // Price is held in hundredths: 1990 gives 19.9 and the text ￥ plus
	            // formatTwoDecimals of it, while zero or negative shows 免费.
	            double price = album.price/100.0;
				if (price <= 0) {
					viewHolder.priceView.setText("免费");
				} else {
					viewHolder.priceView.setText("￥"+ CommonUtils.formatTwoDecimals(price));
				}
	            viewHolder.tagsView.setText(album.categoryName);
			}else if(album.id==-1000){
				viewHolder.emptyLayout.setVisibility(View.VISIBLE);
				viewHolder.rootLayout.setVisibility(View.GONE);
			}else{
				viewHolder.emptyLayout.setVisibility(View.GONE);
				viewHolder.rootLayout.setVisibility(View.INVISIBLE);
			}
		} else if (type == 1) {
			// 广告图片加载
            int multiWidth=(screenWidth-(int)context.getResources().getDimension(R.dimen.index_list_padding)*3)/2;
			// The pair's images are requested at half the width left after three paddings: 1080 px
			// and 24 px padding give (1080-72)/2 = 504.
			IndexModule module = modules.get(position);
			// A module of type 0 must carry an Advert array of at least two entries; the second
			// may be null, which hides imageView2.
			final Advert[] advertArray = (Advert[]) module.getObject();
			final Advert advert = advertArray[0];
			final Advert advert2 = advertArray[1];
			// Position is a module index here, so the divider shows only on the first row of the
			// whole list.
			if (position == 0 && modules.size() > 0) {
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dividerView.setVisibility(View.GONE);
			}
			// Any exception from the fetch is dropped without logging, and the remaining steps of
			// the try are skipped.
			try {
				ImageFetcher3.getInstance().fetchImage(viewHolder.imageView1, BitmapUtils.addImageWidthParam(advert.pic, multiWidth), screenWidth/2, R.drawable.advert_double_default_icon,false);
				if(advert2!=null){
					ImageFetcher3.getInstance().fetchImage(viewHolder.imageView2, BitmapUtils.addImageWidthParam(advert2.pic, multiWidth), screenWidth/2, R.drawable.advert_double_default_icon,false);
					viewHolder.imageView2.setVisibility(View.VISIBLE);
				}else{
					viewHolder.imageView2.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			
			// Listeners are set on every bind so a recycled row opens the advert of its current
			// position, captured through the final locals.
			viewHolder.imageView1.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    trackCategoryClick();
                    openAdvert(advert);
                    
                }
            });
			
			// The listener is attached even when advert2 is null; imageView2 is GONE in that case
			// and receives no clicks.
			viewHolder.imageView2.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    trackCategoryClick();
                    openAdvert(advert2);
                    
                }
            });
			
		} else if (type == 0) {
		    //单图
            int singleImageWidth=screenWidth - (int)context.getResources().getDimension(R.dimen.index_list_padding) * 2;
            // A module of any type other than 0 must carry a single Advert; singleImageWidth is
            // the screen less two paddings, 1032 px for 1080 and 24.
            IndexModule module = modules.get(position);
            final Advert advert = (Advert) module.getObject();
            if (position == 0 && modules.size() > 0) {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.GONE);
            }
            try {
                ImageFetcher3.getInstance().fetchImage(viewHolder.singleImageView, BitmapUtils.addImageWidthParam(advert.pic, singleImageWidth), screenWidth/2, R.drawable.advert_single_default_icon,false);
            } catch (Exception e) {
            }
            viewHolder.singleImageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    trackCategoryClick();
                    openAdvert(advert);
                    
                }
            });
        } 
		return convertView;
	}

	/**
	 * Logs the Home_category_op event with categoryPos under "pos"; every advert tap in this
	 * adapter goes through here before openAdvert.
	 */
	private void trackCategoryClick() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pos", categoryPos);
		MobclickAgent.onEvent(context, "Home_category_op", map);
	}

	/**
	 * One holder class for all three view types; only the fields of the type it was built for are
	 * filled, and the rest stay null.
	 */
	private class AlbumViewHolder {
			ImageView coverView;
			RoundedImageView imageView1, imageView2,singleImageView;
			ImageView dividerView, topDividerView;			
			TextView albumNameView;			
			TextView teacherNameView;			
			TextView tagsView;			
			TextView eliteView;			
			TextView priceView;			
			TextView watchedCountView;			
			TextView courseNumView;			
			TextView subscribeTagView;
			RelativeLayout rootLayout;
			RelativeLayout emptyLayout;
			LinearLayout bottomLayout;
	}

	/**
	 * Replaces both lists; the caller must call notifyDataSetChanged afterwards, as this method
	 * does not.
	 */
	public void setData(ArrayList<Album> albums,
			ArrayList<IndexModule> modules, String pos) {
		this.modules.clear();
		this.albums.clear();
		this.modules.addAll(modules);
		this.albums.addAll(albums);
		// count uses the incoming lists, before any padding is added.
		int count=modules.size()+albums.size();
		// Padding happens only for a short list while CategoryCourseActivity.instance exists and
		// reports headerAdded; this reads static state of that activity.
		if(count<pageSize && CategoryCourseActivity.instance!=null && CategoryCourseActivity.instance.headerAdded){
			// With no modules and no albums, a single album with id -1000 is added, which getView
			// renders as the empty layout.
			if(albums.size()<=0 && modules.size()<=0){
				Album album=new Album();
				album.id=-1000;
				this.albums.add(album);
			}else{
				// Otherwise the list is topped up to pageSize: 1 module and 2 albums add 2
				// placeholders for 5 rows.
				this.albums.addAll(createPlaceholders(pageSize-count));
			}
			
		}
		this.categoryPos = pos;
	}
	
	/**
	 * Returns count fresh Album objects, or an empty list when count is zero or negative.
	 */
	public List<Album> createPlaceholders(int count){
        List<Album> items = new ArrayList<Album>();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                items.add(new Album());
            }
        }
        return items;
    }

	/**
	 * Dispatches on advert.type: 1 course, 2 album, 4 teacher, 5 topic and 11 group parse target
	 * as a long id, so a non-numeric target throws NumberFormatException; 3 opens target as a web
	 * URL with the title. Any other type does nothing and reports nothing.
	 */
	private void openAdvert(Advert advert) {
        if (advert.type == 1) {
            // The click is reported before the screen is started.
            reportAdClick(advert.id);
            Intent intent = new Intent(context, CourseActivity.class);
            intent.putExtra("courseId", Long.parseLong(advert.target));
            context.startActivity(intent);
        } else if (advert.type == 2) {
            reportAdClick(advert.id);
            Intent intent = new Intent(context, AlbumActivity.class);
            intent.putExtra("albumId", Long.parseLong(advert.target));
            context.startActivity(intent);
        } else if (advert.type == 3) {
            reportAdClick(advert.id);
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", advert.target);
            intent.putExtra("title", advert.title);
            context.startActivity(intent);
        } else if (advert.type == 4) {
            reportAdClick(advert.id);
            Intent intent = new Intent(context, TeacherActivity.class);
            intent.putExtra("teacherId", Long.parseLong(advert.target));
            context.startActivity(intent);
        } else if (advert.type == 5) {
            reportAdClick(advert.id);
            Intent intent = new Intent(context, TopicActivity.class);
            intent.putExtra("topicId", Long.parseLong(advert.target));
            intent.putExtra("topicName", advert.targetName);
            context.startActivity(intent);
		} else if (advert.type == 11) {
			reportAdClick(advert.id);
			Intent intent = new Intent(context, GroupActivity.class);
			intent.putExtra("groupId", Long.parseLong(advert.target));
			context.startActivity(intent);
		}
    }
    
    /**
     * Sends the advert id with type 0; the listener's onResponse is empty, so the result and any
     * error are ignored.
     */
    private void reportAdClick(long id) {
        ClickAdData data = new ClickAdData();
        data.id = id;
        data.type = 0;
        ApiService.getInstance().clickAd(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {

            @Override
            public void onResponse(BaseRequestData request, int errorCode, String msg,
                    BaseResponse<BaseResponseData> data) {
            }
        });
    }

}
