/*
 * Loads page thumbnails for list rows. A call first serves a cached bitmap if its soft reference
 * is still alive; otherwise it clears the view and decodes the JPEG on the shared AsyncTask pool,
 * scaled to fit an 80 dip square. Finished decodes are cached by file path on the UI thread. The
 * row position stored in the view's tag decides whether a late result still belongs to that view.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calnelor.magazine.constants.Directory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 书签列表的页面缩略图加载：后台解码 MAGAZINES/magId/imageId.jpg 后显示到ImageView上
 */
public class ImageLoader {

    // 缩略图的最大宽高(dip)
    private static final int THUMBNAIL_DIP = 80;

    private Context context;

    /**
     * Keyed by full file path. Soft references let the garbage collector reclaim bitmaps under
     * memory pressure, so a hit can still yield null.
     */
    private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * position记在target的tag中，行被复用后晚到的结果不再显示
     */
    public void imLoadding(String imageId, String magId, ImageView target,
            int position) {
        String path = Directory.MAGAZINES + "/" + magId + "/" + imageId + ".jpg";
        // Set before any early return, so the tag always reflects the newest request for this
        // view.
        target.setTag(Integer.valueOf(position));
        SoftReference<Bitmap> ref = cache.get(path);
        Bitmap bitmap = ref == null ? null : ref.get();
        if (bitmap != null && !bitmap.isRecycled()) {
            target.setImageBitmap(bitmap);
            return;
        }
        // Clears any image a reused view still shows from an earlier row while the decode runs.
        target.setImageBitmap(null);
        new LoadTask(target, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    private class LoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView target;
        private int position;
        private String path;

        LoadTask(ImageView target, int position) {
            this.target = target;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            File file = new File(path);
            // A missing file yields null, which is neither cached nor shown, so the next request
            // for it tries again.
            if (!file.exists()) {
                return null;
            }
            int size = DisplayUtil.dipToPx(context, THUMBNAIL_DIP);
            return BitmapUtil.getBitmapAutoFitByPathForNormal(file, size, size);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                return;
            }
            cache.put(path, new SoftReference<Bitmap>(result));
            // Integer.equals compares values. If the view was rebound to another position in the
            // meantime, the bitmap is cached but not displayed.
            if (Integer.valueOf(position).equals(target.getTag())) {
                target.setImageBitmap(result);
            }
        }
    }
}
