/*
 * Loads bitmaps into ImageViews from a URL or a local path, keeping decoded results in memory and
 * downloaded bytes on disk. A main-thread call checks the memory cache. It then either joins an
 * in-flight ImageLoader for the same URL-and-mode key or registers a new one and queues a
 * FetchTask on a two-thread pool. The task decodes a local file or downloads the image, then posts
 * back through mainHandler. There the bitmap is cached, the loader is removed from loaders, and
 * the result goes to its views and listeners. The memory cache is guarded by synchronized methods.
 */
package com.welrovex.jdxk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.bean.CacheBitmap;
import com.welrovex.jdxk.bean.ImageLoader;
import com.welrovex.jdxk.listener.ProgressUpdateListener;
import com.welrovex.jdxk.listener.VolumeListener;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageFetcher3
{
	/**
	 * Stays null when the app files directory does not exist, and then getCacheFile returns null.
	 */
	private File cacheDir;
	private static ImageFetcher3 instance = null;
	private ExecutorService executor =  null;
	private LruCache<String, CacheBitmap> memoryCache;
	private HashMap<String, ImageLoader> loaders = new HashMap<String, ImageLoader>();
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that first calls
	 * getInstance; results and progress come back through it.
	 */
	private Handler mainHandler = new Handler();

	private ImageFetcher3() {
		File filesDir = MyApplication.getInstance().getApplication().getFilesDir();
		if (filesDir.exists()) {
			cacheDir = new File(filesDir, "cache");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
		}

		int maxMemory = (int) Runtime.getRuntime().maxMemory();// 获取当前进程可用的最大内存
		// The budget is in bytes, a sixteenth of the heap limit: with a 256 MB limit the cache
		// holds about 16 MB of bitmaps, as measured by sizeOf.
		int maxMem = maxMemory / 16;
		memoryCache = new LruCache<String, CacheBitmap>(maxMem) {
			@Override
			protected int sizeOf(String key, CacheBitmap value) {
				return sizeOfBitmap(key, value);
			}

			// A bitmap counts as row bytes times height: 1000 px wide in ARGB_8888 is 4000 row
			// bytes, so at 500 px high it counts as 2,000,000. An entry with no bitmap counts as
			// zero.
			protected int sizeOfBitmap(String key, CacheBitmap value) {
				if (value != null) {
					if(null==value.bitmap){
						return 0;
					}
					return value.bitmap.getRowBytes() * value.bitmap.getHeight();
				}
				return 0;
			}
		};
	}

	public static synchronized ImageFetcher3 getInstance() {
		if (instance == null) {
			instance = new ImageFetcher3();
		}
		return instance;
	}

	private ExecutorService getExecutor() {// 多线程的问题 线程池只在用的时候初始化
		if (executor == null) {
			synchronized (ExecutorService.class) {
				if (executor == null) {
					PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(10);
					// Core and maximum size are both 2, so at most two fetches run at once.
					// Further tasks wait in the priority queue, ordered by FetchTask.compareTo.
					// The 10 is only the queue's starting capacity, since a PriorityBlockingQueue
					// grows as needed.
					executor =  new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, queue);
				}
			}
		}
		return executor;
	}

	/**
	 * One fetch for a URL-and-mode key. width, isHead and mediaId pass through to downloadBitmap,
	 * and the optional listener comes from fetchImageWithListener.
	 */
	class FetchTask implements Runnable, Comparable {// 可以设置任务的优先级  线程池自动调度
		private String url;
		private int width;
		private Bitmap bitmap;
		private boolean isHead;
		private long createTime;
		private long mediaId;
		private ProgressUpdateListener listener;
		
		public FetchTask(String url, int width, boolean isHead,long mediaId) {
			this.url = url;
			this.width = width;
			this.isHead = isHead;
			createTime = System.currentTimeMillis();
			this.mediaId = mediaId;
		}
		public FetchTask(String url, int width, boolean isHead,long mediaId, ProgressUpdateListener listener) {
			this.url = url;
			this.width = width;
			this.isHead = isHead;
			createTime = System.currentTimeMillis();
			this.mediaId = mediaId;
			this.listener = listener;
		}

		public long getCreateTime() {
			return createTime;
		}

		@Override
		public void run() {
			if (!CommonUtils.isEmpty(url)) {
				// The download runs on a pool thread, and all loader, view and cache updates are
				// posted to mainHandler.
				bitmap = downloadBitmap(url, width, isHead,mediaId, listener);
				if (bitmap == null) {
					// No bitmap: the loader for this key is removed, its listeners and the task's
					// own listener get onStart, and its views are released without an image.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ImageLoader failed = loaders.remove(url + modeKey(isHead));
							if (failed != null) {
								for (ProgressUpdateListener lis : failed.getmListeners()) {
									if (lis != null) {
										lis.onStart();
									}
								}
								failed.releaseViews();
							}
							if (listener != null) {
								listener.onStart();
							}
						}
					});

				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The bitmap is cached even if its loader was already detached, so a
							// later request can use it.
							putMemoryCache(url, isHead, new CacheBitmap(bitmap, width, isHead));
							ImageLoader loader = loaders.remove(url + modeKey(isHead));

							// The loader is null when detachLoader already dropped the key; then
							// no view is updated and the task listener gets onStart.
							if (loader != null) {
								for (ProgressUpdateListener lis : loader.getmListeners()) {
									if (lis != null) {
										lis.onStop();
									}
								}

								if (listener != null) {
									listener.onStop();
								}

								for (ImageView view : loader.getViews()) {

									if (view != null) {

										if (bitmap != null) {

											view.setImageBitmap(bitmap);
										} else {
											if (listener != null) {
												listener.onStart();
											}
										}
									}
								}
								// Empties the loader's view list once every view has been given
								// the bitmap.
								loader.clearViews();
							}
							else {
								if (listener != null) {
									listener.onStart();
								}
							}
						}
					});
				}
			}
		}

		@Override
		public int compareTo(Object arg0) {
			FetchTask otherTask = (FetchTask) arg0;
			return compareCreateTime(otherTask);
		}

		public int compareCreateTime(FetchTask task2) {
			if (this.createTime > task2.getCreateTime()) {
				return -1;
			}
			else if (this.createTime < task2.getCreateTime()) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}

	/**
	 * A view is detached only from a loader of the same mode. When cancelView returns true the key
	 * is dropped from loaders, so a later request for that URL starts a new FetchTask, and the
	 * running task finds no loader.
	 */
	private void detachLoader(ImageLoader loader, ImageView view, boolean isHead) {
		if (loader.isHead == isHead) {
			if (loader.cancelView(view)) {
				loaders.remove(loader.getKey());
			}
		}
	}

	public void fetchImage(ImageView view, String url, int width, int defaultId, boolean isHead) throws Exception {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new Exception("method fetchImage should run on main thread");
		}

		if (view != null) {
			// The view's tag holds the ImageLoader it is waiting on, or null.
			ImageLoader loader = (ImageLoader) view.getTag();

			// An empty URL cancels any pending load for this view and shows defaultId if it is
			// non-zero; no fetch is queued.
			if (TextUtils.isEmpty(url)) {
				if (loader != null) {
					detachLoader(loader, view, isHead);
				}
				view.setTag(null);
				if (defaultId != 0) {
					view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), defaultId));
				}
				return;
			}

			// This view already waits on the same URL and mode, so the call returns without
			// reapplying the placeholder.
			if (loader != null && loader.checkKey(url, isHead)) {
				return;
			} else {
				if (loader != null) {
					detachLoader(loader, view, isHead);
				}
				CacheBitmap cacheInfo = getMemoryCache(url, isHead);
				if (cacheInfo != null && cacheInfo.bitmap != null) {
					view.setImageBitmap(cacheInfo.bitmap);
					// The cached bitmap is enough when the widths match, or when the request is
					// non-zero and no wider. With 400 cached, requests for 400 or 300 stop here,
					// while 500, or 0, go on to fetch again.
					if (width == cacheInfo.width || (width != 0 && width <= cacheInfo.width)) {
						view.setTag(null);
						return;
					}
				}
				// Views asking for the same key share one loader and one FetchTask. Only the first
				// request submits a task, with mediaId -1 so the file comes from getCacheFile.
				if (loaders.containsKey(url + modeKey(isHead))) {
					loader = loaders.get(url + modeKey(isHead));
					loader.addView(view);
					view.setTag(loader);
				} else {
					loader = new ImageLoader(url, isHead);
					loaders.put(url + modeKey(isHead), loader);
					loader.addView(view);
					view.setTag(loader);
					getExecutor().execute(new FetchTask(url, width, isHead,-1L));
				}
			}
		}

		// Reached unless an early return fired. -1 leaves the view unchanged, 0 paints it white,
		// and any other value loads that drawable. Any exception here, including one from a null
		// view, is swallowed.
		if (defaultId != -1) {
			try {
				if (defaultId != 0) {
					view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), defaultId));
				} else {
					view.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
				}
			} catch (Exception ex) {
			}
		}
	}

	public void fetchImageWithListener(ImageView view, String url, int width, int defaultId, boolean isHead, ProgressUpdateListener listener) throws Exception {
		// The listener gets onStart wherever this request loads nothing: wrong thread, empty URL,
		// or the same key already pending on the view. A memory hit gives onStop.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			if (listener != null) {
				listener.onStart();
			}
			throw new Exception("method fetchImage should run on main thread");
		}

		if (view != null) {
			ImageLoader loader = (ImageLoader) view.getTag();

			if (TextUtils.isEmpty(url)) {
				if (loader != null) {
					detachLoader(loader, view, isHead);
				}
				view.setTag(null);
				if (defaultId != 0) {
					view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), defaultId));
				}
				if (listener != null) {
					listener.onStart();
				}
				return;
			}

			if (loader != null && loader.checkKey(url, isHead)) {
				if (listener != null) {
					listener.onStart();
				}
				return;
			} 
		else{
			if(loader!=null){
			detachLoader(loader, view, isHead);
				}
			CacheBitmap cacheInfo = getMemoryCache(url, isHead);
			if (cacheInfo != null && cacheInfo.bitmap != null) {
				view.setImageBitmap(cacheInfo.bitmap);
				if (listener != null) {
					listener.onStop();
				}
				if (width == cacheInfo.width || (width != 0 && width <= cacheInfo.width)) {
					view.setTag(null);
					return;
				}
			}

			// Joining an existing loader adds this listener to the loader, while a new loader
			// leaves the listener to its FetchTask, which calls it directly.
			if (loaders.containsKey(url + modeKey(isHead))) {
					loader = loaders.get(url + modeKey(isHead));
				loader.addView(view);
				loader.addListener(listener);
					view.setTag(loader);
				} else {
					loader = new ImageLoader(url, isHead);
					loaders.put(url + modeKey(isHead), loader);
				loader.addView(view);
					view.setTag(loader);
					getExecutor().execute(new FetchTask(url, width, isHead,-1L, listener));
				}
			}
		}

		if (defaultId != -1) {
			try {
				if (defaultId != 0) {
					view.setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().getApplication(), defaultId));
				} else {
					view.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
				}
			} catch (Exception ex) {
			}
		}
	}

	public File getCacheFile(String url) {
		File file = null;

		if (!CommonUtils.isEmpty(url) && cacheDir != null) {// 缓存文件名用Md5编码, 采用hash方式，计算一个0-19之间的数字,再在cache下创建文件夹
			// With a hash of 123, for example, the file goes in folder 3; the folder is created on
			// demand.
			int hashNum = Math.abs(url.hashCode()) % 20;
			File dir = new File(cacheDir, String.valueOf(hashNum));
			if (!dir.exists()) {
				dir.mkdir();
			}
			file = new File(dir, CommonUtils.md5(url));
		}
		return file;
	}

	private synchronized void putMemoryCache(String url, boolean isHead, CacheBitmap bitmap) {
		// The key is the MD5 of the URL plus the mode digit, so head and normal fetches of one URL
		// are cached separately.
		String key = CommonUtils.md5(url + modeKey(isHead));
		memoryCache.put(key, bitmap);
	}

	private synchronized CacheBitmap getMemoryCache(String url, boolean isHead) {
		if (!CommonUtils.isEmpty(url)) {
			String key = CommonUtils.md5(url + modeKey(isHead));
			CacheBitmap cacheInfo = memoryCache.get(key);
			// An entry whose isHead differs from the request counts as a miss.
			if (cacheInfo != null && cacheInfo.isHead == isHead) {
				return cacheInfo;
			}
		}
		return null;
	}

	public synchronized void clearMemoryCache() {
		memoryCache.evictAll();
	}

	// 只对头像进行压缩
	private Bitmap decodeLocalBitmap(String path, int width, boolean needCompress) {
		if (!CommonUtils.isEmpty(path)) {
			Bitmap bitmap = null;
			try {
				// Two-pass decode: the bounds pass reads only the size, which sets inSampleSize
				// for the requested width (800 when width is 0), and the second pass decodes the
				// scaled pixels. Any exception gives null.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(path, options);

				options.inSampleSize = BitmapUtils.calcSampleSizeScreen(options.outWidth, options.outHeight, width == 0 ? 800 : width, -1);

				options.inJustDecodeBounds = false;
				// Only uncompressed images force ARGB_8888; compressed ones keep the decoder's
				// default config.
				if (!needCompress) {
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				}
				bitmap = BitmapFactory.decodeFile(path, options);
				return bitmap;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * HTTP URLs try the local file first and download only when that decode yields null; any other
	 * input is read as a file path. needCompress, which is isHead from the task, also halves the
	 * final bitmap.
	 */
	private Bitmap downloadBitmap(String url, int width, boolean needCompress, long mediaId, final ProgressUpdateListener listener) {
		Bitmap bitmap = null;
		if (CommonUtils.isHttpUrl(url)) {
			File imgFile  =null;
			// mediaId -1 picks the hashed cache file, and any other id picks
			// FileUtils.getImageFile.
			if(-1 != mediaId){
				imgFile = FileUtils.getImageFile(mediaId,url);
			}
			else{
				imgFile = getCacheFile(url);
			}
			bitmap = decodeLocalBitmap(imgFile.getAbsolutePath(), width, needCompress);
			if (bitmap != null) {
				int localRotation = BitmapUtils.readRotationDegrees(imgFile.getAbsolutePath());
				if (localRotation != 0) {
					bitmap = BitmapUtils.rotateBitmap(bitmap, localRotation, true);
				}
			}
			if (bitmap == null) {
				InputStream is = null;
				try {
					URL urlobj = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) urlobj.openConnection();
					// The connection times out after 3 s and each read after 5 s. Any failure is
					// caught below and leaves bitmap null, which the task reports through onStart.
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(5000);
					is = conn.getInputStream();
					// Each progress value is posted to mainHandler, so the listener runs on that
					// handler's thread.
					byte[] data = CommonUtils.readStreamWithProgress(is, conn.getContentLength(), new VolumeListener() {

						@Override
						public void onVolumeChanged(final float progress) {
							// 通过Handler在主线程回调ProgressUpdateListener
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != listener) {
										listener.onProgress(progress);
									}
								}
							});
						}
					});
					// The bytes are written to imgFile before decoding so a later request finds
					// them on disk; a failed write is only logged, and decoding still proceeds
					// from memory.
					if (data != null) {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(imgFile);
							fos.write(data);
						} catch (FileNotFoundException fe) {
							fe.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.flush();
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

						options.inSampleSize = BitmapUtils.calcSampleSizeScreen(options.outWidth, options.outHeight, width == 0 ? 800 : width, -1);
						options.inJustDecodeBounds = false;
						if (!needCompress) {
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						}
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

						int rotation = BitmapUtils.readRotationDegrees(imgFile.getAbsolutePath());
						if (rotation != 0) {
							bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Non-HTTP input is decoded straight from the path with the same two passes, then
			// rotated by the rotation read from that path.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			File imgFile = new File(url);
			bitmap = BitmapFactory.decodeFile(url, options);

			options.inSampleSize = BitmapUtils.calcSampleSizeScreen(options.outWidth, options.outHeight, width == 0 ? 800 : width, -1);

			options.inJustDecodeBounds = false;
			if (!needCompress) {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
			bitmap = BitmapFactory.decodeFile(url, options);

			int rotation = BitmapUtils.readRotationDegrees(url);
			if (rotation != 0) {
				bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
			}
		}

		// Halving comes after rotation and applies to local and downloaded images alike.
		if (bitmap != null && needCompress) {
			bitmap = BitmapUtils.scaleHalf(bitmap);
		}
		return bitmap;
	}

	/**
	 * The mode digit appended to URLs in loader and cache keys: "1" for head images, "0"
	 * otherwise.
	 */
	private String modeKey(boolean isHead) {
		return isHead ? "1" : "0";
	}

	
}
