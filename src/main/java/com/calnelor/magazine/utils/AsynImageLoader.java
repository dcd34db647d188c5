/*
 * Serves bitmaps keyed by local file path in three tiers: a soft-reference memory cache, then the
 * file on disk decoded on the calling thread, and otherwise a background download to that path.
 * imageDownload drives all three tiers. download writes through a temporary file, so the disk
 * check only ever sees complete images. The main-thread Handler brings results back, so imageCache
 * and loadingPaths are only touched on the main thread. A caller learns of a finished download
 * through its listener and gets the bitmap by asking again, when the file is found on disk.
 */
package com.calnelor.magazine.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：本地有则直接返回，没有则在后台下载到本地，完成后在UI线程通知监听者。
 * 只在UI线程调用。
 */
public class AsynImageLoader {

    private static final String TAG = "AsynImageLoader";

    // 压缩解码时的最大宽度(像素)
    private static final int COMPRESS_MAX_WIDTH = 480;

    /**
     * Static, so it is shared by every loader instance: at most three downloads run at once across
     * all of them, and further requests wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Soft references let the garbage collector drop bitmaps under memory pressure. imageDownload
     * treats a cleared or recycled entry as a miss and removes it.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

    // 正在下载的本地路径，同一路径同时只下载一次
    private HashSet<String> loadingPaths = new HashSet<String>();

    /**
     * Bound to the main looper, so completion callbacks and the removal from loadingPaths run on
     * the same thread that calls imageDownload.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean bitmapNotCompress = false;

    public AsynImageLoader() {
    }

    /**
     * true 按原图大小解码，false 宽度超过480像素时缩小解码
     */
    public void setBitmapNotCompress(boolean bitmapNotCompress) {
        this.bitmapNotCompress = bitmapNotCompress;
    }

    /**
     * 清除内存缓存(图片可能已被调用者回收)
     */
    public void clearCache() {
        imageCache.clear();
    }

    /**
     * 缓存中或localPath已存在时直接返回图片；否则返回null，并在后台把url下载到localPath，
     * 完成后在UI线程调用l.downloadSuccess()或l.downloadFailed()
     */
    public Bitmap imageDownload(final String localPath, final String url,
            final ImageDownloadListener l) {
        SoftReference<Bitmap> ref = imageCache.get(localPath);
        if (ref != null) {
            Bitmap cached = ref.get();
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
            // The entry was cleared by the collector or recycled by its user. Dropping it lets the
            // lookup fall through to the disk check.
            imageCache.remove(localPath);
        }
        if (new File(localPath).exists()) {
            // Decoding runs synchronously on the caller's thread. When the file exists but does
            // not decode, null is returned, nothing is cached and no download starts.
            Bitmap bitmap = decode(localPath);
            if (bitmap != null) {
                imageCache.put(localPath, new SoftReference<Bitmap>(bitmap));
            }
            return bitmap;
        }
        // A second request for a path that is still loading returns null without queueing again,
        // and its listener is never called. Only the first request's listener hears the outcome.
        if (!loadingPaths.contains(localPath)) {
            loadingPaths.add(localPath);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean success = download(url, localPath);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the listener runs, so a listener that calls
                            // imageDownload again finds the path no longer loading. After a
                            // failure no file exists at localPath, so that call starts a fresh
                            // download.
                            loadingPaths.remove(localPath);
                            if (l != null) {
                                if (success) {
                                    l.downloadSuccess();
                                } else {
                                    l.downloadFailed();
                                }
                            }
                        }
                    });
                }
            });
        }
        return null;
    }

    /**
     * Trace of the compressed branch: for a 1300-pixel-wide image, 1300 > 480 doubles the sample
     * to 2, and 650 > 480 doubles it to 4. At 4 the width is 325, so the file decodes at about 325
     * pixels wide. When the bounds pass fails, outWidth is -1, the loop never runs and the full
     * decode returns null.
     */
    private Bitmap decode(String path) {
        if (bitmapNotCompress) {
            return BitmapFactory.decodeFile(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > COMPRESS_MAX_WIDTH) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 先写临时文件再改名，避免留下不完整的图片
     */
    private boolean download(String url, String localPath) {
        // A non-200 response or a network error yields null here and is reported as a failure
        // without touching the disk.
        byte[] data = BitmapUtil.downloadBytes(url);
        if (data == null) {
            return false;
        }
        File file = new File(localPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(localPath + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            YokaLog.d(TAG, "保存图片出错------>" + localPath + " " + e.getMessage());
            tmp.delete();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // The rename makes the image appear at localPath in one step. A failed rename is reported
        // as a failed download.
        return tmp.renameTo(file);
    }

    /**
     * Both callbacks run on the main thread and carry no data. The bitmap is obtained by calling
     * imageDownload again.
     */
    public interface ImageDownloadListener {
        public void downloadSuccess();

        public void downloadFailed();
    }
}
