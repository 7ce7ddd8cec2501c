/*
 * Keeps one process-wide list of bought albums, filled page by page from the network, with a
 * database copy as the fallback. load() asks for the page after the order id in query.id, and an
 * id of zero means the first page, so refresh() and reset() set it back to 0. A successful first
 * page clears the list, sets albumsReset and stores the current time in shared preferences. Each
 * non-empty page is checked for course updates and appended, and then the whole list is rewritten
 * to the database. When a request fails and the list is still empty, loadFromDb() fills it from
 * that database copy.
 */
package com.welrovex.jdxk.manager;

import android.database.Cursor;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.BoughtAlbumUpdateInfo;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAlbumData;
import com.welrovex.jdxk.utils.DbMapper;
import com.welrovex.jdxk.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.Arrays;

public class AlbumManager {
    private static AlbumManager instance;
    private BaseRequest<BaseResponseData> request;
    private ArrayList<Album> albums;
    private ArrayList<StatusListener> listeners;
    private GetAlbumData query;
    /**
     * Set by checkUpdate() and cleared by any response with code 0; it is public so callers can
     * read it directly.
     */
    public boolean hasNewUpdate;
    /**
     * True after a successful first-page load has replaced the list, and false after a later page
     * has been appended.
     */
    public boolean albumsReset;
    /**
     * Time in milliseconds of the last successful first-page load, mirrored in shared preferences;
     * it is -1 when nothing has been stored.
     */
    private long lastUpdateTime;

    private AlbumManager() {
        hasNewUpdate = false;
        albumsReset = false;
        albums = new ArrayList<>();
        listeners = new ArrayList<>();
        query = new GetAlbumData();
        // Each request asks for 12 albums.
        query.pageSize = 12;
        lastUpdateTime = SharedPrefs.getInstance().getLong("last_login", "latest_update_myalbum_time", -1L);
    }

    /**
     * Lazy singleton, synchronized so that two threads cannot each create an instance.
     */
    public synchronized static AlbumManager getInstance() {
        if (instance == null) {
            instance = new AlbumManager();
        }
        return instance;
    }

    /**
     * Returns the live list rather than a copy, so it grows as pages arrive and is emptied by
     * reset() or by a new first page.
     */
    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public void refresh(final StatusListener listener) {
        query.id = 0;
        load(listener);
    }

    public void checkUpdate(BoughtAlbumUpdateInfo updateInfo) {
        // Both tests must pass: a server time after the stored time with an updateCount of 3 sets
        // the flag, while an updateCount of 0 leaves it unchanged. This method never clears the
        // flag.
        if(updateInfo.lastestUpdateTime > lastUpdateTime && updateInfo.updateCount > 0) {
            hasNewUpdate = true;
        }
    }

    public void reset() {
        if(albums != null) {
            albums.clear();
            query.id = 0;
        }
    }

    public synchronized void load(final StatusListener listener) {
        // Cancels any request still in flight, so at most one page request is outstanding at a
        // time.
        if(request != null) {
            request.cancelRequest();
        }
        request = ApiService.getInstance().getAlbumOrders(query, new BaseRequest.BaseResponseListener<GetAlbumData.AlbumData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String errMsg, BaseResponse<GetAlbumData.AlbumData> response) {
                // Drops a response whose request id no longer matches the current query.id, such
                // as one that returns after the paging cursor has been reset or moved.
                if(((GetAlbumData)requestData).id != query.id) {
                    return;
                }
                if (code == 0) {
                    hasNewUpdate = false;
                    // Only a first-page response replaces the list and records the time of this
                    // update.
                    if(query.id == 0 && albums != null) {
                        albums.clear();
                        albumsReset = true;

                        long now = System.currentTimeMillis();
                        lastUpdateTime = now;
                        SharedPrefs.getInstance().putLong2("last_login", "latest_update_myalbum_time", now);
                    } else {
                        albumsReset = false;
                    }
                    // Stays null when the response has no data or no albumList, and in that case
                    // the listener gets onError.
                    ArrayList<Album> rawList = null;
                    if(response.data != null && response.data.albumList != null) {
                        rawList = new ArrayList<>(Arrays.asList(response.data.albumList));
                    }
                    if(rawList != null && rawList.size() > 0) {
                        markUpdates(rawList);
                        albums.addAll(rawList);
                        // Rewrites the database from the whole accumulated list, not only from the
                        // page that just arrived.
                        saveUpdateTimes();
                        if(albums.size() > 0) {
                            // Moves the cursor to the order id of the last album held; if that
                            // album's orderId is 987, the next load() asks for the page after 987.
                            query.id = albums.get(albums.size() - 1).orderId;
                        }
                        if(rawList.size() <= 0) {
                            listener.onError();
                        } else {
                            listener.onComplete();
                        }
                    } else {
                        // An empty page is reported as onError, and that is also what the caller
                        // sees when it pages past the last album.
                        listener.onError();
                    }
                } else {
                    // When a request fails, a cursor at 0 is moved to the last album's order id. A
                    // non-zero result then makes the code below show the server's error message,
                    // not onComplete.
                    if(query.id == 0 && albums != null && albums.size() > 0) {
                        query.id = albums.get(albums.size() - 1).orderId;
                    }
                    if(albums.size() > 0) {
                        if(query.id == 0) {
                            listener.onComplete();
                        } else {
                            listener.showPermissionDialog(errMsg);
                        }
                    } else {
                        // No albums are held at all, so the database copy is used.
                        loadFromDb(listener);
                    }
                }
            }
        });
    }

    /**
     * Flags an album as updated when any one of its courses has a saved update time that is
     * positive and older than the server's time. For example, saved 100 against server 200 flags
     * the album, while a saved 0 does not. The loop stops at the first match.
     */
    public void markUpdates(ArrayList<Album> albums) {
        for (int i = 0; i < albums.size(); ++i) {
            Album album = albums.get(i);
            Album.CourseUpdateTime[] updateTimes = album.coursesUpdateTime;
            if(updateTimes != null) {
                for (int j = 0; j < updateTimes.length; ++j) {
                    long id = updateTimes[j].id;
                    long time = updateTimes[j].updateTime;
                    long prevTime = CourseDownloader.getInstance().getSavedUpdateTime("" + id);
                    if (prevTime > 0 && prevTime < time) {
                        album.setHasUpdate(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the album table and then inserts every held album, marking each as bought and storing
     * its course update ids. It also writes lastUpdateTime back to preferences.
     */
    public void saveUpdateTimes() {
        AlbumDao dao = new AlbumDao(MyApplication.getInstance().getApplication());
        dao.deleteAll();
        for (int i = 0; i < albums.size(); ++i) {
            Album album = albums.get(i);
            album.hasBought = true;
            dao.updateOrInsert(DbMapper.albumToValues(album), album.id);
            dao.updateCourseIds(album.coursesUpdateTime, album.id);
        }
        SharedPrefs.getInstance().putLong2("last_login", "latest_update_myalbum_time", lastUpdateTime);
    }

    /**
     * Reads every stored album and closes the cursor before touching the shared list. The list is
     * appended to and the listener is chosen under this object's lock.
     */
    private void loadFromDb(StatusListener listener) {
        AlbumDao dao = new AlbumDao(MyApplication.getInstance().getApplication());
        Cursor c = dao.queryAll();
        ArrayList<Album> result = DbMapper.cursorToAlbums(c);
        c.close();
        synchronized (this) {
            albums.addAll(result);
            if(albums.size() > 0) {
                // Cached albums are shown, but the listener still hears onError because the
                // network load failed.
                listener.onError();
            } else {
                listener.showPermissionDialog("");
            }
        }
        // Restores the stored update time, because no successful load has set a newer one.
        lastUpdateTime = SharedPrefs.getInstance().getLong("last_login", "latest_update_myalbum_time", -1L);
    }

    public void addListener(StatusListener listener) {
        // A listener that is already present is not added a second time.
        if (listeners != null && listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public void removeListener(StatusListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
        // Destroys the current request whenever any listener is removed, even if others remain.
        if(request != null) {
            request.destory();
        }
    }
}
