/*
 * Flattens one row of an index list into a single object whose type says which of five shapes it
 * holds: 0 two adverts, 1 one advert, 2 a category, 3 an album, 4 a daily free item. Each setter
 * copies its source's fields into the prefixed fields for that shape and sets type; getObject
 * reverses this, building a new object of that shape from the same fields. Setters do not clear
 * the fields of other shapes, so only type decides what getObject reads.
 */
package com.welrovex.jdxk.bean;

public class IndexModule {
    /**
     * Selects the active shape; it starts at 0, so before any setter getObject returns the adverts
     * field, which is then null.
     */
    public int type;
    public String albumAuthor;
    public String albumCategoryName;
    public String albumName;
    public int albumPayPrice;
    public int albumPrice;
    public String albumToken;
    public String albumUserType;
    public String categoryIcon;
    public int freeLeftCount;
    public int freePrice;
    public long advertId;
    public String advertPic;
    public String advertTarget;
    public String advertTargetName;
    public int advertTargetType;
    public String advertTitle;
    public long albumCreateTime;
    public long albumUserId;
    public long categoryCode;
    public long freeEndTime;
    public long freeStartTime;
    public long freeTargetId;

    public String albumAliasName;
    public int albumBoughtCount;
    public String albumCourseids;
    public double albumFeedbackStar;
    public int albumTotalPrice;

    public long albumId;
    public long categoryId;
    public long freeId;

    public String albumCover;
    public int albumCourseCount;
    public int albumCompleteCount;
    /**
     * Starts as an empty array, but setAlbum replaces it with whatever the album holds.
     */
    public Course[] albumCourseList = new Course[]{};
    public int albumViewCount;
    public int albumFeedbackNum;
    public String albumPreviewCover;
    public long albumOrderId;
    public boolean albumHasBought = false;
    public int albumBoughtType;
    public String albumTags;
    public boolean albumIsPrivate;
    public boolean albumHasJoin;
    public long albumOriginId;
    public boolean albumIsDefault;
    public boolean albumElite;
    public boolean albumHasCollect;

    public String freeCover;
    public String freeName;
    public int freeTargetType;
    public String freeTeacherName;
    public String freeTitle;

    public Advert[] adverts;

    public String categoryName;
    public long categoryShowOrder;
    public long categoryParentId;

    /**
     * Copies the category's code, icon, id, name, parent id and show order, then marks the row as
     * type 2; a null category throws NullPointerException before type changes.
     */
    public void setCategory(Category category) {
        this.categoryCode = category.code;
        this.categoryIcon = category.icon;
        this.categoryId = category.id;
        this.categoryName = category.name;
        this.categoryParentId = category.parentId;
        this.categoryShowOrder = category.showOrder;
        this.type = 2;
    }
    /**
     * The advert's type is kept in advertTargetType, and getObject puts it back into the rebuilt
     * advert's type.
     */
    public void setSingleAdvert(Advert advert) {
        this.advertId = advert.id;
        this.advertPic = advert.pic;
        this.advertTarget = advert.target;
        this.advertTargetType = advert.type;
        this.advertTargetName = advert.targetName;
        this.advertTitle = advert.title;
        this.type = 1;
    }
    /**
     * Keeps the given array itself, not a copy, so later changes to it show through getObject for
     * type 0.
     */
    public void setDoubelAdvert(Advert[] adverts) {
        this.adverts = adverts;
        this.type = 0;
    }

    /**
     * Copies each album field into its album-prefixed twin, hasBoughtCount landing in
     * albumBoughtCount; the course list array is shared, not copied.
     */
    public void setAlbum(Album album) {
        albumAliasName = album.aliasName;
        albumToken = album.token;
        this.albumId = album.id;
        albumName = album.name;
        albumUserId = album.userId;
        albumAuthor = album.author;
        albumUserType = album.userType;
        albumCourseCount = album.courseCount;
        albumCompleteCount = album.completeCount;
        albumBoughtCount = album.hasBoughtCount;
        albumCover = album.cover;
        albumViewCount = album.viewCount;
        albumOriginId = album.originId;
        albumPreviewCover = album.previewCover;
        albumCreateTime = album.createTime;
        albumIsDefault = album.isDefault;
        albumCourseList = album.courseList;
        albumOrderId = album.orderId;
        albumHasBought = album.hasBought;
        albumBoughtType = album.boughtType;
        albumFeedbackNum = album.feedbackNum;
        albumFeedbackStar = album.feedbackStar;
        albumPrice = album.price;
        albumTags = album.tags;
        albumIsPrivate = album.isPrivate;
        albumHasJoin = album.hasJoin;
        albumCourseids = album.courseids;
        albumTotalPrice = album.totalPrice;
        albumPayPrice = album.payPrice;
        albumCategoryName = album.categoryName;
        albumElite = album.elite;
        albumHasCollect = album.hasCollect;
        // Set after the copy, so a null album throws on its first field read and leaves type as it
        // was.
        this.type = 3;
    }

    /**
     * Copies the free item's fields into the free-prefixed fields; the item's own type field is
     * not read here.
     */
    public void setDailyFrees(DailyFrees frees) {
        this.freeCover = frees.cover;
        this.freeEndTime = frees.endTime;
        this.freeId = frees.id;
        this.freeLeftCount = frees.leftCount;
        this.freeName = frees.name;
        this.freePrice = frees.price;
        this.freeStartTime = frees.startTime;
        this.freeTargetId = frees.targetId;
        this.freeTargetType = frees.targetType;
        this.type = 4;
        this.freeTeacherName = frees.teacherName;
        this.freeTitle = frees.title;
    }

    /**
     * Builds a fresh object of the shape chosen by type from the stored fields and returns it as
     * Object, so callers cast by type; type 0 returns the stored array itself, and any type
     * outside 0 to 4 gives null. Example: after setSingleAdvert with an advert of id 7, type is 1
     * and this returns a new Advert with id 7 and the same pic, target, target name, type and
     * title.
     */
    public Object getObject() {
        Object object = null;
        if (type == 0) {//advert*2
            object = adverts;
        } else if (type == 1) {
            Advert advert = new Advert();
            advert.id = advertId;
            advert.pic = advertPic;
            advert.target = advertTarget;
            advert.targetName = advertTargetName;
            advert.type = advertTargetType;
            advert.title = advertTitle;
            object = advert;
        } else if (type == 2) {
            Category category = new Category();
            category.code = categoryCode;
            category.icon = categoryIcon;
            category.id = categoryId;
            category.name = categoryName;
            category.parentId = categoryParentId;
            category.showOrder = categoryShowOrder;
            object = category;
        } else if (type == 3) {
            Album album = new Album();
            album.aliasName = albumAliasName;
            album.token = albumToken;
            album.id = albumId;
            album.name = albumName;
            album.userId = albumUserId;
            album.author = albumAuthor;
            album.userType = albumUserType;
            album.courseCount = albumCourseCount;
            album.completeCount = albumCompleteCount;
            album.hasBoughtCount = albumBoughtCount;
            album.cover = albumCover;
            album.viewCount = albumViewCount;
            album.originId = albumOriginId;
            album.previewCover = albumPreviewCover;
            album.createTime = albumCreateTime;
            album.isDefault = albumIsDefault;
            // The new album shares the stored course array.
            album.courseList = albumCourseList;
            album.orderId = albumOrderId;
            album.hasBought = albumHasBought;
            album.boughtType = albumBoughtType;
            album.feedbackNum = albumFeedbackNum;
            album.feedbackStar = albumFeedbackStar;
            album.price = albumPrice;
            album.tags = albumTags;
            album.isPrivate = albumIsPrivate;
            album.hasJoin = albumHasJoin;
            album.courseids = albumCourseids;
            album.totalPrice = albumTotalPrice;
            album.payPrice = albumPayPrice;
            album.categoryName = albumCategoryName;
            album.elite = albumElite;
            album.hasCollect = albumHasCollect;
            object = album;
        } else if (type == 4) {
            DailyFrees frees = new DailyFrees();
            frees.cover = freeCover;
            frees.endTime = freeEndTime;
            frees.id = freeId;
            frees.leftCount = freeLeftCount;
            frees.name = freeName;
            frees.price = freePrice;
            frees.startTime = freeStartTime;
            frees.targetId = freeTargetId;
            frees.targetType = freeTargetType;
            // The rebuilt free item's type is set to this row's type, which is always 4 in this
            // branch.
            frees.type = type;
            frees.teacherName = freeTeacherName;
            frees.title = freeTitle;
            object = frees;
        }
        return object;
    }
}
