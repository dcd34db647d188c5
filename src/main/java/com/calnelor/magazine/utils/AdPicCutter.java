/*
 * Scales an ad bitmap to cover the given screen size while keeping its aspect ratio, then crops
 * the top-left screen-sized region. It recycles the input and intermediate bitmaps, so callers
 * must not use the passed bitmap afterwards.
 */
package com.calnelor.magazine.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

/**
 * 把广告图片裁剪成手机屏幕大小
 * 
 * 
 */
public class AdPicCutter {

	private static String TAG = "AdPicCutter";

	private static boolean DEBUG = false;

	public static Bitmap getAdPic4bm(Bitmap bm, float screenWidth, float screenHeight) {
		int imgWidth = bm.getWidth();
		int imgHeight = bm.getHeight();
		if (DEBUG) {
			Log.d(TAG, TAG);
		}
		float scaleWidth = screenWidth / imgWidth;
		float scaleHeight = screenHeight / imgHeight;// 看哪个边会贴边缩放
		float scale;
		// The larger ratio makes both scaled sides at least the screen size, e.g. a 1000x500 image
		// on a 500x500 screen gives ratios 0.5 and 1.0, scale 1.0, then a 500x500 crop from the
		// left edge.
		if (scaleWidth > scaleHeight) {
			scale = scaleWidth;
			// 根据屏幕的宽度等比例缩放
			YokaLog.d(TAG, "按照宽的比例缩放");
		} else {
			// 根据屏幕的高度等比例缩放
			scale = scaleHeight;
			YokaLog.d(TAG, "按照高的比例缩放");
		}

		// 缩放比
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// 保留原图片Config的格式
		Bitmap tempBitmap = Bitmap.createBitmap(bm, 0, 0, imgWidth, imgHeight, matrix, true);

		// 需要把图片截取的尺寸剪切后才显示
		Bitmap adPic = Bitmap.createBitmap(tempBitmap, 0, 0, (int) screenWidth, (int) screenHeight);

		// createBitmap可能直接返回原图，此时不能回收
		if (bm != null && bm != adPic && !bm.isRecycled()) {
			bm.recycle();
		}
		if (tempBitmap != null && tempBitmap != adPic && !tempBitmap.isRecycled()) {
			tempBitmap.recycle();
		}

		return adPic;
	}
}
