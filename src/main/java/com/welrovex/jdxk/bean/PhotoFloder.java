package com.welrovex.jdxk.bean;

import java.util.List;

/**
 * A folder of images for the picker: its name, its path and its photos, and whether it is the
 * folder now shown.
 */
public class PhotoFloder {
    private String name;
    private String dirPath;
    private List<Photo> photoList;
    private boolean isSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public List<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
