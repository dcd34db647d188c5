/*
 * Static helpers for network images and local bitmap files. downloadBytes does a single GET with
 * its own short-lived HTTP client and returns the body only on status 200. downloadBitmap decodes
 * that body, and AsynImageLoader in this package uses downloadBytes to fill its disk cache. The
 * other methods save a bitmap into a directory and decode files, either whole or subsampled and
 * then scaled to fit a box.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 图片下载、保存与解码
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * A 7-second read timeout and a 5-second connect timeout, applied to every client that
     * downloadBytes builds.
     */
    private static int SOCKET_TIME_OUT = 7 * 1000;
    private static int CONNECTION_TIME_OUT = 5 * 1000;

    /**
     * GET下载图片并解码，失败时返回null。不能在UI线程调用。
     */
    public static Bitmap downloadBitmap(String url) {
        byte[] data = downloadBytes(url);
        if (data == null) {
            return null;
        }
        // A body that is not a decodable image makes decodeByteArray return null, so callers see
        // the same null as for a network failure.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * GET下载url的内容，只有200时返回内容，其他情况返回null
     */
    static byte[] downloadBytes(String url) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,
                CONNECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIME_OUT);
        // A new client is built per call, so no connection is reused between downloads. The
        // finally block shuts it down only after the body has been read into memory.
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                    || entity == null) {
                return null;
            }
            return EntityUtils.toByteArray(entity);
        } catch (Exception e) {
            YokaLog.d(TAG, "下载图片出错------>" + url + " " + e.getMessage());
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 把图片保存到dir(以分隔符结尾)下，bm为null时不保存。png文件名存为PNG，其他存为JPEG。
     */
    public static void saveImageToSd(Bitmap bm, String dir, String fileName) {
        if (bm == null) {
            return;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The format is chosen by extension, ignoring case. "cover.PNG" is saved as PNG; anything
        // else, such as "a.jpg" or a name with no extension, is saved as JPEG at quality 100.
        Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        FileOutputStream fos = null;
        try {
            // Plain concatenation: "images/" with "c.png" gives "images/c.png". A dir without a
            // trailing separator would fuse the two names. Write errors are only logged, so the
            // caller cannot tell that a save failed.
            fos = new FileOutputStream(new File(dir + fileName));
            bm.compress(format, 100, fos);
            fos.flush();
        } catch (IOException e) {
            YokaLog.d(TAG, "保存图片出错------>" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * 按比例缩小解码，使图片在maxW*maxH之内，无法解码时返回null
     */
    public static Bitmap getBitmapAutoFitByPathForNormal(File f, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        // A missing or undecodable file leaves the bounds at -1, so the method returns null before
        // any full decode.
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Halves only while both sides stay at or above the box, so the sampled image still covers
        // it. Trace for 2000x1500 into 480x320: sample 2 gives 1000x750 and sample 4 gives
        // 500x375. Sample 8 would give only 250 wide, so 4 is used.
        while (width / (sampleSize * 2) >= maxW
                && height / (sampleSize * 2) >= maxH) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if (bm == null) {
            return null;
        }
        // Continuing the trace, min(480/500, 320/375) is about 0.853, which gives 427x320. An
        // image already inside the box has a scale of at least 1 and is returned unscaled, so it
        // is never enlarged.
        float scale = Math.min((float) maxW / bm.getWidth(),
                (float) maxH / bm.getHeight());
        if (scale >= 1) {
            return bm;
        }
        // Math.max keeps a very thin image from rounding to a zero dimension.
        int w = Math.max(1, Math.round(bm.getWidth() * scale));
        int h = Math.max(1, Math.round(bm.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
        // createScaledBitmap can return the same bitmap. In that case it is the result and must
        // not be recycled.
        if (scaled != bm) {
            bm.recycle();
        }
        return scaled;
    }

    /**
     * 解码本地图片，文件不存在时返回null
     */
    public static Bitmap loadLocalBitmap(Context context, String path) {
        // A missing file gives null without an exception. An existing file that is not an image
        // also gives null, from decodeFile.
        if (!new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
