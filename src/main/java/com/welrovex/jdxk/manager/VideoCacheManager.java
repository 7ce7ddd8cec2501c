/*
 * Holds app-wide video state: saved playback positions per URL, the currently playing
 * JdxkBaseVideoView, and one lazily built com.a.a.f. getProxyUrl and isCachedOrLocal check for a
 * downloaded copy from FileUtils.getVideoFile first. They consult that object only for HTTP URLs
 * without such a copy.
 */
package com.welrovex.jdxk.manager;

import android.net.Uri;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.widget.video.CacheFileNameGenerator;
import com.welrovex.jdxk.widget.video.JdxkBaseVideoView;

import java.util.HashMap;

public class VideoCacheManager {

	private static VideoCacheManager instance;
	private static com.a.a.f proxyCache;
	public HashMap<String, Long> positions;

	
	/* 正在播放的视频VideoView */
	public static JdxkBaseVideoView currentVideoView = null;
	
	private VideoCacheManager() {
		if (positions == null) {
			positions = new HashMap<String, Long>();
		}
	}

	public static VideoCacheManager getInstance() {
		if (instance == null) {
			instance = new VideoCacheManager();
		}
		return instance;
	}

	public void savePosition(String url, Long pos) {
		positions.put(url, pos);
	}

	public void removePosition(String url) {
		if (positions.containsKey(url)) {
			positions.remove(url);
		}
	}

	public Long getPosition(String url) {
		if (positions.containsKey(url)) {
			return positions.get(url);
		} else {
			// -1 means no position was saved for this URL.
			return -1l;
		}
	}

	public com.a.a.f getProxyCache() {
		if (proxyCache == null) {
			// Built once and kept in a static field, so every caller shares it until
			// releaseProxyCache clears it.
			proxyCache = new com.a.a.f.a_2(MyApplication.getInstance().getApplication()).a(new CacheFileNameGenerator()).a(FileUtils.getVideoCacheDir()).a(1024 * 1024 * 100L)
					.a();
		}
		return proxyCache;
	}

	/**
	 * 1.如果sd卡存在已下载的文件，则返回已下载文件路径（file协议和可以播放的格式）
	 * 2.否则返回换成相关的地址（http协议）
	 */
	public String getProxyUrl(String url,long id) {
		if ((url.startsWith("http") || url.startsWith("https"))) {
			if (FileUtils.getVideoFile(id,url).exists()) {
				url = Uri.fromFile(FileUtils.getVideoFile(id,url)).toString();
			} else if (getProxyCache() != null) {
				url = getProxyCache().a(url);
			}
		}
		return url;
	}

	public boolean isCachedOrLocal(String url,long id) {
		// Non-HTTP URLs and URLs with a downloaded file count as available; for any other URL the
		// answer comes from the com.a.a.f object, or false if there is none.
		if ((url.startsWith("http") || url.startsWith("https")) && !FileUtils.getVideoFile(id,url).exists()) {
			if (getProxyCache() == null) {
				return false;
			}
			return getProxyCache().b(url);
		} else {
			return true;
		}
	}

	public void releaseProxyCache() {
		if (proxyCache != null) {
			getProxyCache().a();
			// Nulling the field makes the next getProxyCache call build a new one.
			proxyCache = null;
		}
	}

}
