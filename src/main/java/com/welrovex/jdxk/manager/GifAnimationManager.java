/*
 * Keeps one process-wide registry of GIF views grouped by course id, so a caller can act on all
 * views of a course at once. addGifView appends views to a course's list. startGifs and stopGifs
 * look that list up and call d() or c() on each view in insertion order. releaseAll walks every
 * list and then empties the registry.
 */
package com.welrovex.jdxk.manager;

import com.felipecsl.gifimageview.library.GifImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GifAnimationManager {
    private static GifAnimationManager instance;
    /**
     * Course id maps to views in insertion order; a view added twice under one id is stored twice
     * and so gets each call twice.
     */
    private HashMap<String,ArrayList<GifImageView>> gifViews=new HashMap<>();
    private GifAnimationManager(){

    }

    /**
     * Synchronized so two first callers cannot each build an instance; the map's own methods take
     * no lock.
     */
    public static synchronized GifAnimationManager getInstance(){
        if(instance==null){
            instance=new GifAnimationManager();
        }
        return instance;
    }

    public void addGifView(String courseId,GifImageView gifImageView){
        ArrayList<GifImageView> mgifViews=gifViews.get(courseId);
        if(mgifViews==null){
            mgifViews=new ArrayList<>();
        }
        mgifViews.add(gifImageView);
        // For a new list this put stores it; for an existing list it re-stores the same reference.
        gifViews.put(courseId,mgifViews);
    }

    public void startGifs(String courseId){
        ArrayList<GifImageView> mgifViews=gifViews.get(courseId);
        // An unknown course id or an empty list does nothing.
        if(mgifViews!=null&&mgifViews.size()>0){
            startAll(mgifViews);
        }
    }

    private void startAll(ArrayList<GifImageView> views){
        for(int i=0;i<views.size();i++){
            views.get(i).d();
        }
    }

    private void clearAll(ArrayList<GifImageView> views){
        for(int i=0;i<views.size();i++){
            views.get(i).clearAnimation();
        }
    }

    public void stopGifs(String courseId){
        ArrayList<GifImageView> mgifViews=gifViews.get(courseId);
        if(mgifViews!=null&&mgifViews.size()>0){
            stopAll(mgifViews);
        }
    }

    private void stopAll(ArrayList<GifImageView> views){
        for(int i=0;i<views.size();i++){
            views.get(i).c();
        }
    }

    /**
     * Each registered view gets the stopGifs call and then clearAnimation before the map is
     * emptied. Views must be re-added after this.
     */
    public void releaseAll(){
        for(ArrayList<GifImageView> views:gifViews.values()){
            stopAll(views);
            clearAll(views);
        }
        gifViews.clear();
    }
}
