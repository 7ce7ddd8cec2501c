/*
 * Shows the photo folders of a picker, each with its first photo as a cover, its name, its photo
 * count and a selection mark taken from the folder's own selected flag. The adapter keeps the
 * caller's list by reference, so later changes to that list appear on the next redraw. Reused rows
 * keep the path of the cover they last requested, so a cover is loaded again only when that path
 * changes.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.PhotoFloder;
import com.welrovex.jdxk.manager.PhotoCacheManager;

import java.util.List;

public class PhotoFolderAdapter extends BaseAdapter {

    List<PhotoFloder> floders;
    Context         context;
    int itemSize;
    
    public PhotoFolderAdapter(Context context, List<PhotoFloder> floders) {
        this.floders = floders;
        this.context = context;
        itemSize = (int) this.context.getResources().getDimension(R.dimen.size_60dip);
    }

    @Override
    public int getCount() {
        return floders.size();
    }

    @Override
    public Object getItem(int position) {
        return floders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoFolderHolder holder;
        if (convertView == null) {
            holder = new PhotoFolderHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_floder_list, null);
            holder.image = (ImageView) convertView.findViewById(R.id.imageview_floder_img);
            holder.name = (TextView) convertView.findViewById(R.id.textview_floder_name);
            holder.photoCount = (TextView) convertView.findViewById(R.id.textview_photo_num);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.imageview_floder_select);
            convertView.setTag(holder);
        } else {
            holder = (PhotoFolderHolder) convertView.getTag();
        }

        // Resetting to GONE first clears any mark left from the folder this reused view showed
        // before.
        holder.selectIcon.setVisibility(View.GONE);
        PhotoFloder floder = floders.get(position);
        if (floder.isSelected()) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        }
        holder.name.setText(floder.getName());
        holder.photoCount.setText(floder.getPhotoList().size() + "张");
        // 记录已加载的封面路径，避免重复加载
        String url = (String) holder.image.getTag(R.drawable.photo_disselect_bg);

        // An empty folder skips cover loading altogether.
        if (floder.getPhotoList().size() > 0) {
            final String selectedUrl = floder.getPhotoList().get(0).getPath();
            if (url == null || !url.equals(selectedUrl)) {

                // The path is recorded before the load starts, so a rebind of the same folder
                // while loading does not request it again.
                holder.image.setTag(R.drawable.photo_disselect_bg, selectedUrl);
                try {
                    PhotoCacheManager.getInstance().loadImage(selectedUrl, holder.image);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        return convertView;
    }

    private class PhotoFolderHolder {
        private ImageView image;
        private TextView name;
        private TextView photoCount;
        private ImageView selectIcon;
    }

}
