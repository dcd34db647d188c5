/*
 * Parses a downloaded magazine XML off the UI thread while a cancelable progress dialog shows. It
 * stores the page count, chapters and any multimedia strings in the database and, on success,
 * starts DownloadImageService for that magazine. isloadSuccess is written in doInBackground and
 * read in onProgressUpdate and onPostExecute; the returned Intent serves only as a non-null
 * marker. The context must be an Activity, as it is cast to one in the constructor and in every
 * callback.
 */
package com.calnelor.magazine.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.calnelor.magazine.R;
import com.calnelor.magazine.database.ChapterDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadImageService;
import com.calnelor.magazine.entities.ChapterInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.utils.PullXmlUtil;
import com.calnelor.magazine.utils.ToastUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LoadMagXmlDownloadAsyTask extends AsyncTask<String, Boolean, Intent> {
    private final String TAG = LoadMagXmlDownloadAsyTask.class.getSimpleName();
    /**
     * Stays false unless the database writes run and updateDatabase reports that every attempted
     * write succeeded.
     */
    private boolean isloadSuccess = false;
    private List<ChapterInfo> chapters = null;
    private MagInfo maginfo = null;
    private ProgressDialog dialog;
    private Context context;
    private String customerId;
    private HashMap<String, Object> parseData;
    
    
    public LoadMagXmlDownloadAsyTask(Context context, String customerid) {
        this.customerId = customerid;
        // For an activity hosted inside a parent activity, the dialog is built on the parent
        // instead of the child.
        Context parent = ((Activity) context).getParent();
        if (parent != null) {
            dialog = new ProgressDialog(((Activity) context).getParent());
        } else {
            dialog = new ProgressDialog(context);
        }
        dialog.setCancelable(true);
        dialog.setMessage(context.getResources().getString(
                R.string.loading_data));
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    protected Intent doInBackground(String... filenames) {
        Intent intent = new Intent();

        // Only the first argument is used. The result map is read under "maginfo", "chapters" and,
        // in updateDatabase, "multimedias".
        parseData = PullXmlUtil.listMagContext(context.getApplicationContext(),
                filenames[0], customerId);

        if (parseData != null) {
            Object magObj = parseData.get("maginfo");
            Object charpterObj = parseData.get("chapters");

            if (magObj != null && charpterObj != null) {
                maginfo = (MagInfo) magObj;
                chapters = (List<ChapterInfo>) charpterObj;

                // An empty chapter list skips all database writes, so the task counts as a failure
                // and no download service starts.
                if (maginfo != null && chapters != null && chapters.size() > 0) {
                    try {
                        isloadSuccess = updateDatabase(maginfo, chapters,
                                parseData);
                        if (isloadSuccess == false) {
                            YokaLog.e(TAG, "没有插入数据库");
                        }
                    } catch (Exception e) {
                        // When a write throws, the assignment above never completes, so
                        // isloadSuccess keeps false.
                        YokaLog.e(TAG, "插入插入数据库冲突");
                    }
                }
            }
        }

        if (context != null && ! ((Activity) context).isFinishing()) {
            // Publishes the final outcome once so that onProgressUpdate, on the UI thread, can
            // warn the user before the dialog is dismissed.
            publishProgress(isloadSuccess);
        }

        return intent;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        super.onProgressUpdate(values);
        boolean isParseSuccess = values[0];

        // Warns only on failure and only while the dialog is still up, so a user who cancelled the
        // dialog sees no toast.
        if (!isParseSuccess && !((Activity) context).isFinishing() && dialog.isShowing()) {
            ToastUtil.showToast(context.getApplicationContext(), context
                    .getResources().getString(R.string.network_is_not_good),
                    false);
        }
    }

    @Override
    protected void onPostExecute(Intent result) {
        super.onPostExecute(result);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // result is always non-null because doInBackground returns a new Intent, so the outcome
        // rests on isloadSuccess, maginfo and the activity still being alive.
        if (isloadSuccess && result != null && maginfo != null && ! ((Activity) context).isFinishing()) {
            startServiceDownload(maginfo.getId());
        }
    }

    /**
     * @description: 插入数据库
     * */
    private boolean updateDatabase(MagInfo maginfo,
            List<ChapterInfo> chapterlist,
            HashMap<String, Object> paserDataList) {
        boolean flag = true;
        // &= always evaluates its right side, so each write is attempted even after an earlier one
        // failed; flag ends true only if all attempted writes returned true.
        flag &= MagazineDBUtil.getInstance(context).updatePageNum(maginfo);
        flag &= ChapterDBUtil.getInstance(context).insert(chapterlist);
        if (paserDataList != null
                && paserDataList.containsKey("multimedias")
                && paserDataList.get("multimedias") != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) paserDataList
                    .get("multimedias");// Multimedias

            // Each numeric key's string goes to the insert method below it. Absent or blank
            // entries are skipped and leave flag unchanged, so missing multimedia does not fail
            // the load.
            if (map.get("13") != null) {
                String hotpointdata = (String) map.get("13");
                if (StringUtils.isNotBlank(hotpointdata)) {
                    flag &= MagazineDBUtil.getInstance(context)
                            .insertHotPointData(maginfo, hotpointdata);
                }
            }
            if (map.get("14") != null) {
                String telData = (String) map.get("14");
                if (StringUtils.isNotBlank(telData)) {
                    flag &= MagazineDBUtil.getInstance(context).insertTelData(
                            maginfo, telData);
                }
                YokaLog.i(TAG, "telData==" + telData);
            }

            if (map.get("15") != null) {
                String mapdata = (String) map.get("15");
                if (StringUtils.isNotBlank(mapdata)) {
                    flag &= MagazineDBUtil.getInstance(context).insertMapData(
                            maginfo, mapdata);
                }
                YokaLog.i(TAG, "mapdata==" + mapdata);
            }

            if (map.get("2") != null) {
                String vedioData = (String) map.get("2");
                if (StringUtils.isNotBlank(vedioData)) {
                    flag &= MagazineDBUtil.getInstance(context).insertVideoData(
                            maginfo, vedioData);
                }
                YokaLog.i(TAG, "vediodata==" + vedioData);
            }
            
        }

        return flag;
    }

    private void startServiceDownload(String magId) {
        // Uses the application context so the service start is tied to the application rather than
        // to the activity.
        Intent intent = new Intent(context.getApplicationContext(),
                DownloadImageService.class);
        intent.putExtra("magId", magId);
        context.getApplicationContext().startService(intent);
    }

}
