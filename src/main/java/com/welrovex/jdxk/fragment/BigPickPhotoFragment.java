/*
 * Shows one local image scaled to the screen width, taken either from a Photo or from a plain file
 * path passed in the fragment arguments. Each factory method stores one of these under its own
 * key. onCreateView reads the Photo first and falls back to the path when no Photo is stored.
 */
package com.welrovex.jdxk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Photo;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.utils.CommonUtils;

public class BigPickPhotoFragment extends BaseFragment
{
    private ImageView imageView;
    private Photo photo;

    /**
     * The Photo is stored under "photo", and onCreateView uses its path ahead of any "path"
     * argument.
     */
    public static BigPickPhotoFragment createWithPhoto(Photo photo)
    {
        BigPickPhotoFragment bigPickPhotoFragment = new BigPickPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("photo", photo);
        bigPickPhotoFragment.setArguments(bundle);
        return bigPickPhotoFragment;
    }

    public static BigPickPhotoFragment createWithPath(String filePath)
    {
        BigPickPhotoFragment bigPickPhotoFragment = new BigPickPhotoFragment();
        Bundle bundle = new Bundle();
        // The String goes in through putSerializable and comes back out through getString under
        // the same key "path".
        bundle.putSerializable("path", filePath);
        bigPickPhotoFragment.setArguments(bundle);
        return bigPickPhotoFragment;
    }

    @Override
    public String getPageName()
    {
        return "本地图片大图页";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_big_pick_photo, null);
        imageView = (ImageView) view.findViewById(R.id.image);

        // Arguments exist only when the fragment was built through a factory method; without them
        // getArguments returns null and the next line throws.
        Bundle bundle = getArguments();
        this.photo = (Photo) bundle.getSerializable("photo");
        String path = photo == null ? bundle.getString("path") : photo.getPath();
        try
        {
            // The requested width is the first element of the screen size array, with 0 and false
            // passed as the remaining arguments. Any exception is swallowed, so the view is still
            // returned even if the image never loads.
            ImageFetcher3.getInstance().fetchImage(imageView, path, CommonUtils.getScreenSizeFromApp()[0], 0, false);
        }
        catch (Exception exception){}

        return view;
    }
}
