/*
 * Downloads, on an AsyncTask background thread, the icon of each group in the given list and saves
 * it under saveDir as "<customerId>.png". Groups whose file already exists are skipped, so
 * repeated runs fetch only icons not yet on disk. Nothing runs unless the list is non-empty, the
 * directory string is non-empty and external storage is mounted.
 */
package com.calnelor.magazine.thread;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.FileUtil;

import java.util.List;

/**
 * 功能描述：下载群用户头像位图文件
 */
public class DownloadGroupIconTask extends AsyncTask<Void, Void, Void> {

    private final String TAG = "DownloadGroupIconTask";

    private String saveDir;

    private List<MagazineGroup> groups;

    public DownloadGroupIconTask(List<MagazineGroup> groups, String dir) {
        this.groups = groups;
        this.saveDir = dir;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String state = Environment.getExternalStorageState();

        // All three conditions are checked once before the loop; storage unmounted mid-loop is not
        // rechecked.
        if (groups != null && groups.size() >= 1
                && !TextUtils.isEmpty(saveDir)
                && Environment.MEDIA_MOUNTED.equals(state)) {
            for (int i = 0; i < groups.size(); i++) {
                MagazineGroup group = groups.get(i);
                if (group != null && !TextUtils.isEmpty(group.getIconUrl())) {
                    String fileName = group.getCustomerId() + ".png";

                    // 判断文件是否存在
                    boolean isExist = FileUtil.isFileExist(saveDir + fileName);

                    if (!isExist) {
                        String imageUrl = group.getIconUrl();
                        Bitmap bmpBitmap = BitmapUtil.downloadBitmap(imageUrl);
                        BitmapUtil.saveImageToSd(bmpBitmap, saveDir, fileName);
                    }
                }
            }
        }
        return null;
    }

}
