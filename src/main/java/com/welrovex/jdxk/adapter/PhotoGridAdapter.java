/*
 * Feeds a photo grid whose first cells may be a text entry and a camera entry, followed by one
 * square cell per Photo. getItemViewType maps each position to 0 for text, 1 for camera or 2 for a
 * photo, and getView shifts photo positions back by the number of leading cells. In select mode 1,
 * each photo shows a numbered tag, and tapping the tag adds or removes its path in selectedPaths.
 * Adding is refused once selectedPaths plus extraCount reaches maxSelectCount. Clicks are reported
 * through OnPhotoSelectListener with a type code. setSelectMode(1) must run before any tag is
 * tapped, since only it creates the selectedPaths list.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Photo;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
    private final int MAX_COUNT=9;
    private OnPhotoSelectListener photoSelectListener;
    private List<Photo> photos;
    private OnClickListener itemClickListener;
    private Context context;
    private boolean showCameraItem = false;
    private boolean showTextItem = false;
    /**
     * Each cell is a square a quarter of the screen width wide; thumbnails load at an eighth of
     * the width.
     */
    private int itemSize;
    private ArrayList<String> selectedPaths;
    private int thumbSize;
    /**
     * Only 1 turns on the selection tags and the photo click reports; any other value hides the
     * tag area.
     */
    private int selectMode =0;
    /**
     * Defaults to 9, and the limit toast shows this number.
     */
    private int maxSelectCount=MAX_COUNT;
    private int extraCount=0;

    public PhotoGridAdapter(Context context, List<Photo> photos) {
        this.photos = photos;
        this.context = context;
        int[] screenSize = CommonUtils.getScreenSizeFromApp();
        thumbSize = screenSize[0] / 8;
        itemSize = screenSize[0] / 4;
    }

    /**
     * With both extra cells on, position 0 is text and 1 is camera. With only the camera on,
     * position 0 is camera. Everything else is a photo: with both on, position 5 becomes photo 3
     * after getView subtracts 2.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        if (showTextItem && position == 0) {
            type = 0;
        } else if (!showTextItem && showCameraItem && position == 0) {
            type = 1;
        } else if (showTextItem && showCameraItem && position == 1) {
            type = 1;
        } else {
            type = 2;
        }
        return type;
    }

    /**
     * Adds one cell for each enabled leading entry, so 10 photos with both entries on give 12.
     */
    public int getCount() {
        int count = photos.size();
        if (showTextItem) {
            count++;
        }
        if (showCameraItem) {
            count++;
        }
        return count;
    }

    /**
     * Returns the position itself, not a Photo.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Changes the count and the cell types, but nothing is redrawn here.
     */
    public void setShowCameraItem(boolean showCameraItem) {
        this.showCameraItem = showCameraItem;
    }

    public void setShowTextItem(boolean showTextItem) {
        this.showTextItem = showTextItem;
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Keeps the caller's list itself, so later taps add to and remove from that list; then redraws
     * the tags.
     */
    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
        notifyDataSetChanged();
    }

    /**
     * Mode 1 starts an empty selection. Other modes leave selectedPaths as it is and do not
     * redraw.
     */
    public void setSelectMode(int mode) {
        this.selectMode = mode;
        if (mode == 1) {
            resetSelection();
        }
    }

    /**
     * Replaces selectedPaths with a new empty list, so earlier picks are dropped.
     */
    private void resetSelection() {
        selectedPaths = new ArrayList<>();
        itemClickListener=new OnClickListener() {
            @Override
            public void onClick(View view) {
                final String path = view.findViewById(R.id.photo).getTag(R.drawable.photo_select_bg).toString();
                if (photoSelectListener != null) {
                    photoSelectListener.onPhotoSelect(selectedPaths.size(), 2, photos.indexOf(path));
                }
            }
        };
    }

    /**
     * 设置额外的选中数量，用于选中计数
     */
    public void setExtraCount(int count){
        this.extraCount=count;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View itemView = null;
        PhotoViewHolder holder = null;
        int type = getItemViewType(i);
        // Holders are stored under a tag key offset by the view type. A recycled view made for
        // another type has no holder under this key, so a new cell is inflated for it.
        if (convertView != null && convertView.getTag(R.drawable.add_course + type) != null) {
            holder = (PhotoViewHolder) convertView.getTag(R.drawable.add_course + type);
        } else {
            holder = new PhotoViewHolder();
            if (type == 0 || type == 1) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.item_photo_grid_other, null);
                itemView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));

                holder.channelImage = (ImageView) itemView.findViewById(R.id.channel_image);
                holder.channelText = (TextView) itemView.findViewById(R.id.channel_text);
                holder.rootView = (FrameLayout) itemView.findViewById(R.id.root_view);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.item_photo_grid, null);
                itemView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
                holder.thumb = (ImageView) itemView.findViewById(R.id.photo);
                holder.selectTag = (TextView) itemView.findViewById(R.id.select_tag);
                holder.rootView = (FrameLayout) itemView.findViewById(R.id.root_view);
                holder.selectLayout = (FrameLayout) itemView.findViewById(R.id.layout_select);
            }
            itemView.setTag(R.drawable.add_course + type, holder);
            convertView = itemView;
        }

        if (type == 0) {
            holder.channelImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_text_icon));
            holder.channelText.setText("文字");
            holder.rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (photoSelectListener != null) {
                        photoSelectListener.onPhotoSelect(0, 0, 0);
                    }
                }
            });
        } else if (type == 1) {
            holder.channelImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_camera_icon));
            holder.channelText.setText("拍照");

            holder.rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (photoSelectListener != null) {
                        photoSelectListener.onPhotoSelect(0, 1, 1);
                    }
                }
            });
        } else {
            // Each enabled leading cell shifts the index back by one to reach the Photo in photos.
            int position = i;
            if (showTextItem) {
                position--;
            }
            if (showCameraItem) {
                position--;
            }

            final Photo photo = photos.get(position);
            final int photoIndex=position;

            if(selectMode== 1){
                holder.rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (photoSelectListener != null) {
                            photoSelectListener.onPhotoSelect(selectedPaths.size(), 2, photoIndex);
                        }
                    }
                });

                holder.selectLayout.setVisibility(View.VISIBLE);

                // The path is stored on the thumbnail so a click handler can read it back from the
                // view.
                holder.thumb.setTag(R.drawable.photo_select_bg,photo.getPath());
                if(selectedPaths!=null && selectedPaths.contains(photo.getPath())){
                    // The tag number is the photo's one-based place in the pick order: the third
                    // path in selectedPaths shows "3".
                    final int selectIndex=selectedPaths.indexOf(photo.getPath())+1;
                    // setBackground exists only from API 16; older devices use
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                        holder.selectTag.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                    }else{
                        holder.selectTag.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                    }
                    holder.selectTag.setText(""+selectIndex);
                }else{
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                        holder.selectTag.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                    }else{
                        holder.selectTag.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                    }
                    holder.selectTag.setText("");
                }
                holder.selectLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing a path updates only the tag background at once, then redraws
                        // the grid, because the numbers of later picks shift down. Adding a path
                        // sets the number to the new size directly, since the new path is always
                        // last.
                        if(selectedPaths.contains(photo.getPath())){
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                                v.findViewById(R.id.select_tag).setBackground(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                            }else{
                                v.findViewById(R.id.select_tag).setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                            }
                            selectedPaths.remove(photo.getPath());
                            if(photoSelectListener!=null){
                                photoSelectListener.onPhotoSelect(selectedPaths.size(),3, photoIndex);
                            }
                            notifyDataSetChanged();
                        }else{
                            // For example, with a maximum of 9 and extraCount 2, seven picks are
                            // allowed and the eighth shows the toast.
                            if(selectedPaths.size()+extraCount>=maxSelectCount){
                                ToastHelper.showToast(context,"最多可选"+maxSelectCount+"张照片");
                            }else{
                                selectedPaths.add(photo.getPath());
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                                    v.findViewById(R.id.select_tag).setBackground(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                                }else{
                                    v.findViewById(R.id.select_tag).setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                                }
                                ((TextView)v.findViewById(R.id.select_tag)).setText(""+selectedPaths.size());
                                if(photoSelectListener!=null){
                                    photoSelectListener.onPhotoSelect(selectedPaths.size(),3, photoIndex);
                                }
                            }
                        }
                    }
                });
            }else{
                holder.selectLayout.setVisibility(View.INVISIBLE);
            }

            try {
                // Prefers the thumbnail path and falls back to the full path, loading at
                // thumbSize; exceptions are printed.
                if (photo.getThumbPath() != null) {
                    ImageFetcher3.getInstance().fetchImage(holder.thumb, photo.getThumbPath(), thumbSize, 0, false);
                } else {
                    ImageFetcher3.getInstance().fetchImage(holder.thumb, photo.getPath(), thumbSize, 0, false);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return convertView;
    }

    public void setOnPhotoSelectListener(OnPhotoSelectListener l) {
        photoSelectListener = l;
    }

    /**
     * type:0文字,1拍照,2点击图片,3选中/取消选中图片
     */
    public interface OnPhotoSelectListener {
        /**
         * count is the size of selectedPaths for types 2 and 3, and 0 for text and camera.
         * selectImageIndex is the photo's index in photos, or 0 for text and 1 for camera.
         */
        void onPhotoSelect(int count, int type, int selectImageIndex);
    }

    /**
     * Text and camera cells fill channelImage, channelText and rootView; photo cells fill thumb,
     * selectTag, rootView and selectLayout.
     */
    private class PhotoViewHolder {
        FrameLayout rootView;
        ImageView thumb;
        TextView selectTag;
        FrameLayout selectLayout;
        ImageView channelImage;
        TextView channelText;
    }

}
