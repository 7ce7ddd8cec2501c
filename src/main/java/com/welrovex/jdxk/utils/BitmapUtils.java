/*
 * Helpers for decoding, resizing, rotating, rounding and encoding Android bitmaps. The three
 * calcSampleSize variants first adjust reqWidth against the shared static limits maxWidth,
 * maxHeight and maxSide. All three then go through computeRawSampleSize and the same rounding
 * step, so changing those limits changes every caller's sample size. scaleBitmap and rotateBitmap
 * return the input itself, unrecycled, when nothing changes; otherwise a true recycle flag makes
 * the input unusable afterwards. decodeThumbnail does a bounds-only decode to choose inSampleSize,
 * then decodes, scales and optionally center-crops, recycling each replaced intermediate.
 */
package com.welrovex.jdxk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.Assert;

public class BitmapUtils {
	/**
	 * 最大截取图片的宽和高
	 */
	public static int maxWidth = 480;
	public static int maxHeight = 800;
	
	/**
	 * Side length in pixels above which calcSampleSizeCapped shrinks reqWidth and
	 * computeRawSampleSize forces at least halving.
	 */
	private static int maxSide = 4_500;

	/**
	 * Used for narrow images: a width under maxWidth/2 is treated as scaled up to that width, and
	 * reqWidth becomes that width; if the scaled height still exceeds maxSide, reqWidth shrinks by
	 * the same factor. Example: 120x6000 scales by 2 to 240x12000, then by 0.375, so reqWidth is
	 * 90; the raw size min(120/90, 6000/90) is 1, raised to 2 because 6000 exceeds maxSide. The
	 * raw size is computed from the original dimensions, not _w and _h.
	 */
	public static int calcSampleSizeCapped(int width, int height, int reqWidth, int reqHeight) {
		int _w = width, _h = height;
		if (width < maxWidth / 2) {
			double scale = (double) (maxWidth / 2) / width;
			_w = maxWidth / 2;
			_h = (int) (scale * height);
			reqWidth = _w;
		}
		if (_h > maxSide) {
			double scale = (double) maxSide / _h;
			_h = maxSide;
			reqWidth = (int) (scale * _w);
		}

		int inSampleSize = computeRawSampleSize(width, height, reqWidth, reqHeight);
		// Values up to 8 go through CommonUtils.nextPowerOfTwo; larger ones round up to a multiple
		// of 8, e.g. 10 becomes (10+7)/8*8 = 16.
		if (inSampleSize <= 8) {
			inSampleSize = CommonUtils.nextPowerOfTwo(inSampleSize);
		} else {
			inSampleSize = (inSampleSize + 7) / 8 * 8;
		}
		return inSampleSize;
	}

	/**
	 * Fits the image into maxWidth x maxHeight keeping the aspect ratio; only when the fitted
	 * result is landscape does reqWidth become the fitted height, otherwise the caller's reqWidth
	 * stands. Example: 1600x1200 fits to 480x360, so reqWidth is 360 and the raw size is
	 * min(1600/360, 1200/360) = 3 before rounding.
	 */
	public static int calcSampleSizeScreen(int width, int height, int reqWidth, int reqHeight) {
		int _w = width, _h = height;
		if (width > maxWidth || height > maxHeight) {
			if (width > maxWidth) {
				double scale = (double) maxWidth / width;
				_w = maxWidth;
				_h = (int) (scale * height);
			}
			if (_h > maxHeight) {
				double scale = (double) maxHeight / _h;
				_h = maxHeight;
				_w = (int) (scale * _w);
			}
			if (_w > _h) {
				reqWidth = _h;
			}
		}

		int inSampleSize = computeRawSampleSize(width, height, reqWidth, reqHeight);
		if (inSampleSize <= 8) {
			inSampleSize = CommonUtils.nextPowerOfTwo(inSampleSize);
		} else {
			inSampleSize = (inSampleSize + 7) / 8 * 8;
		}
		return inSampleSize;
	}

	/**
	 * Leaves reqWidth as given and applies only the raw computation and the shared rounding.
	 */
	public static int calcSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = computeRawSampleSize(width, height, reqWidth, reqHeight);
		if (inSampleSize <= 8) {
			inSampleSize = CommonUtils.nextPowerOfTwo(inSampleSize);
		} else {
			inSampleSize = (inSampleSize + 7) / 8 * 8;
		}
		return inSampleSize;
	}

	/**
	 * Combines two estimates and keeps the larger. A reqHeight other than -1 acts as a pixel
	 * budget: ceil(sqrt(width*height/reqHeight)), so 4000x3000 with 1,200,000 gives ceil(sqrt(10))
	 * = 4. A positive reqWidth gives min(width, height)/reqWidth by integer division; with 480
	 * that is min(8, 6) = 6, so 6 is returned. A reqHeight of -1 leaves that part at 1.
	 */
	private static int computeRawSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sampleSize = 1;

		if (reqHeight == -1 && reqWidth == -1) {
			sampleSize = 1;
		} else if (reqHeight == -1) {
			sampleSize = 1;
		} else {
			sampleSize = (int) Math.ceil(Math.sqrt((float) (width * height) / reqHeight));
		}

		if (reqWidth != -1 && reqWidth > 0) {
			int min = Math.min(width / reqWidth, height / reqWidth);
			// An image with a side above maxSide is at least halved even when the width rule alone
			// gives 1.
			if (width > maxSide || height > maxSide) {
				if (min == 1) {
					min = 2;
				}
			}
			sampleSize = Math.max(min, sampleSize);
		}

		return sampleSize;
	}

	/**
	 * Returns the same instance without recycling when rounding leaves the size unchanged, e.g.
	 * ratio 1.001 on a 100x100 image; otherwise it draws the whole source through a scaled canvas
	 * with bitmap filtering and dithering.
	 */
	public static Bitmap scaleBitmap(Bitmap image, float ratio, boolean recycle) {
		int outWidth = Math.round(image.getWidth() * ratio);
		int outHeight = Math.round(image.getHeight() * ratio);

		if (outWidth == image.getWidth() && outHeight == image.getHeight()) {
			return image;
		}

		Bitmap scaleImage = Bitmap.createBitmap(outWidth, outHeight, getConfigOrDefault(image));
		Canvas c = new Canvas(scaleImage);
		c.scale(ratio, ratio);
		c.drawBitmap(image, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
		if (recycle) {
			image.recycle();
		}
		return scaleImage;
	}

	/**
	 * getConfig can return null for some bitmaps, so ARGB_8888 is used to allocate the target in
	 * that case.
	 */
	private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();
		return config == null ? Bitmap.Config.ARGB_8888 : config;
	}

	/**
	 * Degree 0 returns the input as is and ignores recycle. Otherwise createBitmap sizes the
	 * output to the rotated bounds, so 90 or 270 swaps width and height, and filtering smooths
	 * angles that are not right angles.
	 */
	public static Bitmap rotateBitmap(Bitmap image, int degree, boolean recycle) {
		if (degree != 0) {
			int w = image.getWidth();
			int h = image.getHeight();
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap out = Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);

			if (recycle) {
				image.recycle();
			}

			return out;
		}
		return image;
	}

	/**
	 * Produces a same-size rounded-corner copy with roundPx 0.5 and recycles the input.
	 */
	public static Bitmap scaleHalf(Bitmap image) {
		if (image == null) {
			return null;
		} else {
			Bitmap result = toRoundedBitmap(image, 0.5f);
			image.recycle();
			return result;
		}
	}

	/**
	 * 圆角化位图
	 *
	 * @param bitmap
	 *            位图
	 * @param roundPx
	 *            圆角化处理的系数
	 * @return 圆角化位图
	 */
	public static Bitmap toRoundedBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = null;

		if (bitmap == null) {
			return null;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The corner radius is sqrt(min^2 * roundPx), i.e. the shorter side times sqrt(roundPx); a
		// 100x200 bitmap with 0.5 gets radius 70.
		int rRound = Math.min(w, h);

		output = Bitmap.createBitmap(w, // 宽度
				h, // 高度
				Bitmap.Config.ARGB_8888); // 图像质量

		Canvas canvas = new Canvas(output);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);

		// 绘制圆角
		int rx = (int) Math.sqrt(rRound * rRound * roundPx);
		RectF rect = new RectF(0, 0, w, h);
		canvas.drawRoundRect(rect, rx, rx, paint);

		// SRC_IN keeps source pixels only where the white rounded rectangle was drawn, so the
		// corners stay transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// 裁剪
		canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return output;
	}

	/**
	 * 读取图片属性：旋转的角度
	 *
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readRotationDegrees(final String path) {
		// Only the three pure rotation orientations map to degrees; flips, transposes and unknown
		// values leave 0. An IOException falls through to return the still-zero degree.
		int degree = 0;
		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(path);

			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
				// We only recognize a subset of orientation tag values
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;

				default:
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return degree;
	}

	/**
	 * Each pass re-encodes the original bitmap with quality lowered by 10 until the output fits
	 * maxLength or quality reaches 0. WEBP is used from API 14 and PNG below it.
	 */
	public static byte[] compressToMaxBytes(Bitmap bitmap, boolean recycle, long maxLength) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);
		} else {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
		int quality = 100;
		// At most ten re-encodes follow the first, at quality 90 down to 0; if quality 0 still
		// exceeds maxLength, that last output is returned anyway. Each pass compresses from the
		// bitmap, not from the previous bytes, so losses do not compound.
		while (baos.toByteArray().length > maxLength && quality > 0) {
			baos.reset();
			quality -= 10;
			if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
				bitmap.compress(Bitmap.CompressFormat.WEBP, quality, baos);
			} else {
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
			}
		}
		byte[] b = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (recycle) {
			bitmap.recycle();
		}
		return b;
	}

	public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// Recycling before toByteArray does not change the result, since compress has already
		// written the PNG bytes into baos.
		if (recycle) {
			bitmap.recycle();
		}
		byte[] b = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Decodes a file into a thumbnail for heightLimit x widthLimit (height comes first). With
	 * bCrop the image is scaled to cover the box and center-cropped to exactly the limits; without
	 * it, it is scaled to fit inside with one side smaller. Returns null when decoding fails or
	 * memory runs out; the assertion throws for a null or empty path or non-positive limits.
	 */
	public static Bitmap decodeThumbnail(String source, int heightLimit, int widthLimit, boolean bCrop) {
		Assert.assertTrue(source != null && !source.equals("") && widthLimit > 0 && heightLimit > 0);

		Bitmap bitmapResult = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		try {

			Bitmap tempBitmap = BitmapFactory.decodeFile(source, options);
			if (tempBitmap != null) {
				tempBitmap.recycle();
			}

			Log.d("BitmapUtils", "extractThumbNail: round=" + widthLimit + "x" + heightLimit + ", crop=" + bCrop);
			double beY = options.outHeight * 1.0 / heightLimit;
			double beX = options.outWidth * 1.0 / widthLimit;
			Log.d("BitmapUtils", "extractThumbNail: extract beX = " + beX + ", beY = " + beY);
			// Crop takes the smaller ratio so the short side still covers the box; fit takes the
			// larger. Example: 4000x3000 into 200x200 gives beX 20 and beY 15, so crop samples at
			// 15 and fit at 20.
			options.inSampleSize = (int) (bCrop ? ((beY > beX) ? beX : beY) : (beY < beX ? beX : beY));
			if (options.inSampleSize <= 1) {
				options.inSampleSize = 1;
			}

			// Raises inSampleSize until the pixel count divided by it, not by its square, is at
			// most the cap; 4000x3000 at 15 gives 800,000, already under it.
			while (options.outHeight * options.outWidth / options.inSampleSize > 2764800) {
				options.inSampleSize++;
			}

			int desWidth;
			int desHeight;
			// The target keeps the aspect ratio: continuing the 4000x3000 example, crop gives
			// 266x200 with the height fixed and fit gives 200x150 with the width fixed.
			if (bCrop) {
				if (beY > beX) {
					desHeight = (int) (1.0 * widthLimit * options.outHeight / options.outWidth);
					desWidth = widthLimit;
				} else {
					desHeight = heightLimit;
					desWidth = (int) (1.0 * heightLimit * options.outWidth / options.outHeight);
				}
			} else {
				if (beY < beX) {
					desHeight = (int) (1.0 * widthLimit * options.outHeight / options.outWidth);
					desWidth = widthLimit;
				} else {
					desHeight = heightLimit;
					desWidth = (int) (1.0 * heightLimit * options.outWidth / options.outHeight);
				}
			}

			options.inJustDecodeBounds = false;

			Log.i("BitmapUtils", "bitmap required size=" + desWidth + "x" + desHeight + ", orig=" + options.outWidth + "x"
					+ options.outHeight + ", sample=" + options.inSampleSize);

			bitmapResult = BitmapFactory.decodeFile(source, options);
			if (bitmapResult == null) {
				Log.e("BitmapUtils", "bitmap decode failed");
				return null;
			}

			// createScaledBitmap may return the same instance when the size already matches, so
			// the decoded bitmap is recycled only when a different one comes back.
			tempBitmap = Bitmap.createScaledBitmap(bitmapResult, desWidth, desHeight, true);
			if (tempBitmap != null) {
				if (bitmapResult != tempBitmap) {
					bitmapResult.recycle();
				}
				bitmapResult = tempBitmap;
			}

			// Centers the crop window: for 266x200 cropped to 200x200 the x offset is (266-200)>>1
			// = 33 and y is 0.
			if (bCrop) {
				tempBitmap = Bitmap.createBitmap(bitmapResult, (bitmapResult.getWidth() - widthLimit) >> 1,
						(bitmapResult.getHeight() - heightLimit) >> 1, widthLimit, heightLimit);
			} else {
				tempBitmap = bitmapResult;
			}
			if (tempBitmap == null) {
				return bitmapResult;
			}
			// Only a replaced intermediate is recycled; without a crop both references are the
			// same bitmap, which is returned.
			if (bitmapResult != tempBitmap) {
				bitmapResult.recycle();
				bitmapResult = null;
			}
			bitmapResult = tempBitmap;
			if (bCrop) {
				Log.i("BitmapUtils", "bitmap croped size=" + bitmapResult.getWidth() + "x" + bitmapResult.getHeight());
			}
		} catch (OutOfMemoryError e) {
			Log.e("BitmapUtils", "decode bitmap failed: " + e.getMessage());
			bitmapResult = null;
		}

		return bitmapResult;
	}

	/**
	 * Appends an imageView2 width parameter unless the url already contains "?image" or "&image". A null url
	 * gives an empty string.
	 */
	public static String addImageWidthParam(String url, int width) {
		String newUrl;
		if (url != null) {
			if (url.contains("?image") || url.contains("&image")) {
				newUrl = url;
			} else {
				// Example: 'p.jpg' with width 300 becomes 'p.jpg?imageView2/2/w/300', and
				// 'p.jpg?a=1' becomes 'p.jpg?a=1&imageView2/2/w/300'.
				newUrl = url + (url.contains("?") ? "&" : "?") + "imageView2/2/w/" + width;
			}
		} else {
			newUrl = "";
		}
		return newUrl;
	}

	/**
	 * Re-encodes the bitmap as JPEG at quality 100, reads its bounds, then decodes the bytes again
	 * with a sample size based on the screen size stored in SharedPrefs (800x480 when absent). The
	 * input is not recycled, and alpha is lost in the JPEG round trip.
	 */
	public static Bitmap compressAndDownsample(Bitmap originalBitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;// 读取图片数据高宽
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;// 获取的像素值类型
		BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, option);
		option.inJustDecodeBounds = false;

		int w = option.outWidth;
		int h = option.outHeight;
		SharedPrefs sharePrefes = SharedPrefs.getInstance();
		int x = sharePrefes.getInt2("last_login", "screen_width", 800);// 获取屏幕宽高;
		int y = sharePrefes.getInt2("last_login", "screen_height", 480);

		int k = 1;
		// 图片缩放倍数控制
		float ratioy = y / 4;
		float ratiox = x / 4;
		if (w >= h && w > ratiox) {
			k = (int) (option.outWidth / ratiox);
		} else if (w < h && h > ratioy) {
			k = (int) (option.outHeight / ratioy);
		}
		if (k > 0) {
			option.inSampleSize = k;
		} else {
			option.inSampleSize = 1;
		}

		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, option);

		return bitmap;
	}
}
