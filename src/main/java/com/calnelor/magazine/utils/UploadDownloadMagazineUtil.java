/*
 * Reports to the server, off the calling thread, that a magazine download started.
 * uploadDownloadMagazine passes the id to an UploadTask on the shared thread pool, which posts it
 * under magid as UPLOAD_DOWNLOAD_MAGAZINE.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;

/**
 * 开始下载期刊时上报该期刊id
 */
public class UploadDownloadMagazineUtil {

    private static final String MAG_ID = "magid";

    private Context context;

    public UploadDownloadMagazineUtil(Context context) {
        this.context = context;
    }

    public void uploadDownloadMagazine(String magId) {
        new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, magId);
    }

    private class UploadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put(MAG_ID, params[0]);
            // Like Tracer, it passes null where a result handler would go, and nothing here reads
            // the server's reply.
            Network.getInstance().requestByPostMethod(context, parameters, null,
                    InterfaceType.UPLOAD_DOWNLOAD_MAGAZINE);
            return null;
        }
    }
}
