/*
 * Lists recommended apps fetched from the PUSH_RECOMMENDED interface. onCreate reports a push
 * launch, wires the back button and starts GetDataTask. The task posts the request off the main
 * thread and parses the JSON reply into RecommendInfo objects. Back on the main thread, it makes
 * sure the icon folder exists before handing the list to a RecommendAdapter. Any failure (blank
 * reply, a State.Code other than 0 or a JSON error) leaves the list without an adapter and shows
 * no message.
 */
package com.calnelor.magazine.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.RecommendAdapter;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.RecommendInfo;
import com.calnelor.magazine.network.Network;
import com.calnelor.magazine.utils.PushCallbackTracer;
import com.calnelor.magazine.utils.YokaLog;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐应用列表(PUSH_RECOMMENDED)，点击下载或打开应用
 */
public class RecommendActivity extends BaseActivity {

    private static final String TAG = "RecommendActivity";

    /**
     * Kept so the background task can pass the activity to Network and to the adapter.
     */
    private Context context;
    /**
     * Assigned in onCreate before GetDataTask starts, so onPostExecute always finds it set.
     */
    private ListView recommend_list_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recommend);
        context = this;

        if (getIntent().getBooleanExtra("fromPush", false)) {
            new PushCallbackTracer(context).tracePush(getIntent()
                    .getStringExtra("push_id"));
        }

        findViewById(R.id.recommend_back_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
        recommend_list_view = (ListView) findViewById(R.id.recommend_list_view);

        new GetDataTask().execute();
    }

    /**
     * 聚合推荐数据，出错或Code不为0时返回null
     */
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<RecommendInfo>> {
        @Override
        protected ArrayList<RecommendInfo> doInBackground(Void... params) {
            // Runs on the background thread; the whole reply is logged before it is parsed.
            String responseStr = Network.getInstance().requestByPostMethod(
                    context, null, null, InterfaceType.PUSH_RECOMMENDED);
            YokaLog.d(TAG, "推荐应用返回------>" + responseStr);
            if (StringUtils.isBlank(responseStr)) {
                return null;
            }
            try {
                JSONObject responseJson = new JSONObject(responseStr);
                // Expected shape is {"State":{"Code":0},"Contents":{"Data":[...]}}. A missing
                // State or Contents throws JSONException, which is caught below and also yields
                // null.
                if (responseJson.getJSONObject("State").getInt("Code") != 0) {
                    return null;
                }
                JSONArray data = responseJson.getJSONObject("Contents")
                        .getJSONArray("Data");
                ArrayList<RecommendInfo> list = new ArrayList<RecommendInfo>();
                // Every element needs all six string keys: one missing key throws and discards the
                // whole list, not just that item. An empty Data array gives an empty, non-null
                // list, so an empty adapter is set.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json = data.getJSONObject(i);
                    RecommendInfo info = new RecommendInfo();
                    info.setId(json.getString("id"));
                    info.setName(json.getString("name"));
                    info.setSize(json.getString("size"));
                    info.setDescription(json.getString("description"));
                    info.setIconImg(json.getString("iconImg"));
                    info.setStoreUrl(json.getString("storeUrl"));
                    list.add(info);
                }
                return list;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<RecommendInfo> result) {
            super.onPostExecute(result);
            // On null the list view keeps no adapter.
            if (result != null) {
                // 图标缓存在此目录下，先建好
                File file = new File(Directory.RECOMMEND_APPLICATIONS);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The adapter gets the inflater and the list view itself as well as the parsed
                // list.
                recommend_list_view.setAdapter(new RecommendAdapter(context,
                        result, getLayoutInflater(), recommend_list_view));
            }
        }
    }
}
