/*
 * Shows one app announced by a push message. onCreate reports the push when the intent carries
 * fromPush, wires the back, download and more-apps buttons, then fills the texts and the rating
 * from the serialized PushAppDetailInfo extra. It then starts two LoadImageTask downloads, one for
 * the icon and one for the large picture. The info object is kept in a field because onClick later
 * reads its store URL. Each LoadImageTask fetches one bitmap off the main thread and sets it on
 * its own view only on success.
 */
package com.calnelor.magazine.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.entities.PushAppDetailInfo;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.PushCallbackTracer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * push推送的应用详情：图标、名称、评分、简介，下载与更多应用
 */
public class PushAppDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null when the intent had no "PushAppDetailInfo" extra; onClick checks for that before
     * opening the store.
     */
    private PushAppDetailInfo pushAppDetailInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_app_detail);

        // Only a launch from a push carries fromPush, so opening this screen from inside the app
        // is never reported; the push_id extra goes to PushCallbackTracer as given, even if
        // absent.
        if (getIntent().getBooleanExtra("fromPush", false)) {
            new PushCallbackTracer(this).tracePush(getIntent()
                    .getStringExtra("push_id"));
        }

        // Listeners are set before the null check below, so back and more-apps still work when no
        // info arrived.
        findViewById(R.id.push_app_detail_back_button).setOnClickListener(this);
        findViewById(R.id.push_app_detail_download_button).setOnClickListener(this);
        findViewById(R.id.push_app_detail_more_apps_button).setOnClickListener(this);

        pushAppDetailInfo = (PushAppDetailInfo) getIntent()
                .getSerializableExtra("PushAppDetailInfo");
        // Without info the screen keeps its layout defaults. Past this point the grade goes
        // through NumberUtils.toFloat, which yields 0 for null or unparsable text: "4.5" shows
        // four and a half stars, "n/a" an empty bar.
        if (pushAppDetailInfo == null) {
            return;
        }
        ((TextView) findViewById(R.id.push_app_detail_app_name))
                .setText(pushAppDetailInfo.getName());
        ((TextView) findViewById(R.id.push_app_detail_title))
                .setText(pushAppDetailInfo.getName());
        ((TextView) findViewById(R.id.push_app_detail_app_summary_content))
                .setText(pushAppDetailInfo.getSummary());
        ((TextView) findViewById(R.id.push_app_detail_description))
                .setText(pushAppDetailInfo.getDescription());
        ((TextView) findViewById(R.id.push_app_detail_size_content))
                .setText(pushAppDetailInfo.getSize());
        ((RatingBar) findViewById(R.id.push_app_detail_grade))
                .setRating(NumberUtils.toFloat(pushAppDetailInfo.getGrade()));

        // Two separate tasks, so the icon and the picture load independently and one failing does
        // not stop the other.
        new LoadImageTask((ImageView) findViewById(R.id.push_app_detail_icon))
                .execute(pushAppDetailInfo.getIconImg());
        new LoadImageTask((ImageView) findViewById(R.id.push_app_detail_app_image))
                .execute(pushAppDetailInfo.getImage());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.push_app_detail_back_button:
            finish();
            break;
        case R.id.push_app_detail_download_button:
            // ACTION_VIEW lets the system pick the app that handles the store link; a missing info
            // or blank URL makes the button do nothing.
            if (pushAppDetailInfo != null
                    && StringUtils.isNotBlank(pushAppDetailInfo.getStoreUrl())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(pushAppDetailInfo.getStoreUrl())));
            }
            break;
        case R.id.push_app_detail_more_apps_button:
            // Started without fromPush, so RecommendActivity does not report the push a second
            // time.
            startActivity(new Intent(this, RecommendActivity.class));
            break;
        default:
            break;
        }
    }

    /**
     * 后台下载图片，成功后显示
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * The view that receives this task's bitmap, fixed at construction.
         */
        private ImageView imageView;

        LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A blank URL skips the download; the null result leaves the view's layout image in
            // place.
            if (StringUtils.isBlank(params[0])) {
                return null;
            }
            // Runs on the background thread; a null from the download is treated the same as a
            // blank URL.
            return BitmapUtil.downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, where the view may be changed; a failed
            // download changes nothing.
            if (result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
