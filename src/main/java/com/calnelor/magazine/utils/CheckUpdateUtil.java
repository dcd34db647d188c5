/*
 * Checks for a newer app version and offers it to the user. automaticCheckUpdate starts CheckTask,
 * whose background step posts the CHECK_UPDATE request. It reads the first entry of Contents.Data
 * from a response whose State.Code is 0 and compares that entry's version with the installed one
 * through isNewer; only a newer version yields a result. onPostExecute then shows a dialog on the
 * main thread whose OK button opens the entry's url. Every failure along the way ends silently,
 * with no dialog.
 */
package com.calnelor.magazine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本：服务器返回的版本比当前版本新时提示用户，确定后打开下载地址
 */
public class CheckUpdateUtil {

    private static final String TAG = "CheckUpdateUtil";

    /**
     * Used both for the request and for the dialog. When it is an Activity, its state decides
     * whether and where the dialog appears.
     */
    private Context context;

    public CheckUpdateUtil(Context context) {
        this.context = context;
    }

    /**
     * 后台请求CHECK_UPDATE，只在有新版本时弹出提示
     */
    public void automaticCheckUpdate() {
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // wait behind other AsyncTasks.
        new CheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 按数字段比较版本号，如"1.10" 比 "1.9" 新
     */
    static boolean isNewer(String serverVersion, String currentVersion) {
        // Splitting on runs of non-digits turns "v2.1-beta3" into "", "2", "1", "3". The empty
        // leading part is why blank parts count as 0 below.
        String[] s = serverVersion.split("[^0-9]+");
        String[] c = currentVersion.split("[^0-9]+");
        // Missing trailing parts count as 0. So "2.0" against "2" compares equal and gives false,
        // while "1.2.1" against "1.2" differs at the third part, 1 > 0, and gives true.
        for (int i = 0; i < Math.max(s.length, c.length); i++) {
            long sv = i < s.length && s[i].length() > 0 ? Long.parseLong(s[i]) : 0;
            long cv = i < c.length && c[i].length() > 0 ? Long.parseLong(c[i]) : 0;
            if (sv != cv) {
                return sv > cv;
            }
        }
        // Equal versions are not newer, so the installed build never prompts for itself.
        return false;
    }

    private class CheckTask extends AsyncTask<Void, Void, String[]> {

        /**
         * 返回 {version, url, desc}，没有新版本或出错时返回null
         */
        @Override
        protected String[] doInBackground(Void... params) {
            String responseStr = Network.getInstance().requestByPostMethod(
                    context, null, null, InterfaceType.CHECK_UPDATE);
            if (StringUtils.isBlank(responseStr)) {
                return null;
            }
            try {
                JSONObject responseJson = new JSONObject(responseStr);
                // getJSONObject and getInt throw JSONException when State or Code is missing, and
                // the catch below turns that into no result. Any nonzero code also means no
                // update.
                int code = responseJson.getJSONObject("State").getInt("Code");
                if (code != 0) {
                    return null;
                }
                JSONArray dataArray = responseJson.getJSONObject("Contents")
                        .getJSONArray("Data");
                if (dataArray.length() == 0) {
                    return null;
                }
                JSONObject data = dataArray.getJSONObject(0);
                String version = data.getString("version");
                String url = data.getString("url");
                String desc = data.optString("desc", "");
                // DeviceInfoUtil gives an empty string rather than null when the version cannot be
                // read. isNewer treats that as 0, so any server version with a nonzero part then
                // counts as newer.
                String current = DeviceInfoUtil.getDeviceInfo(context)
                        .getSoftVersion();
                if (isNewer(version, current)) {
                    // The array order is fixed: index 0 is the version for the title, 1 the url
                    // for the OK button and 2 the description for the message.
                    return new String[] { version, url, desc };
                }
            } catch (JSONException e) {
                YokaLog.d(TAG, "解析升级信息出错------>" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            if (result == null) {
                return;
            }
            Context dialogContext = context;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // The Activity is closing, so no dialog is shown for it.
                if (activity.isFinishing()) {
                    return;
                }
                // 标签页中的Activity要用其父Activity显示对话框
                if (activity.getParent() != null) {
                    dialogContext = activity.getParent();
                }
            }
            new AlertDialog.Builder(dialogContext)
                    .setTitle(context.getString(R.string.app_name) + " " + result[0])
                    .setMessage(result[2])
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, Uri
                                                    .parse(result[1]));
                                    // Needed because startActivity is called on the stored
                                    // context, which may not be an Activity. Starting an Activity
                                    // from a non-Activity context requires a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }
}
