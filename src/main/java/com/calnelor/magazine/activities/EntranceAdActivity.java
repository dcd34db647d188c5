/*
 * Shows a downloaded ad picture fitted to the screen, then moves on to MainActivity after a delay
 * read from shared preferences. onCreate goes straight to startMain when there is no ad or its
 * file cannot be decoded. The delayed toMain and every other exit go through startMain, which
 * cancels the pending timer so MainActivity starts once. A tap on a picture that has a link
 * cancels the timer, reports the click and swaps in a WebView with back, forward and refresh
 * buttons.
 */
package com.calnelor.magazine.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DeviceInfo;
import com.calnelor.magazine.entities.EntranceAd;
import com.calnelor.magazine.entities.EntranceAdTracerParam;
import com.calnelor.magazine.utils.AdPicCutter;
import com.calnelor.magazine.utils.DeviceInfoUtil;
import com.calnelor.magazine.utils.EntranceAdTracer;
import com.calnelor.magazine.utils.EntranceAdYokaTracer;
import com.calnelor.magazine.utils.YokaLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the entrance ad after the splash screen for entrance_ad_show_time seconds, then opens
 * MainActivity. A tap on the picture opens the ad's link here; leaving it goes on to MainActivity.
 */
public class EntranceAdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "EntranceAdActivity";
    /** pointId of the show and click reports. */
    private static final String POINT_SHOW = "1";
    private static final String POINT_CLICK = "2";
    private static final String DEFAULT_SHOW_TIME = "3";

    private EntranceAd entranceAd;
    private WebView webView;
    private Handler handler = new Handler();
    /**
     * Kept as a field so that removeCallbacks can cancel this exact Runnable.
     */
    private Runnable toMain = new Runnable() {
        @Override
        public void run() {
            startMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entranceAd = (EntranceAd) getIntent().getExtras().getSerializable("entranceAd");
        if (entranceAd == null) {
            startMain();
            return;
        }
        String phourl = entranceAd.getPhourl();
        // The file name is the last path segment of phourl, so "a/b/ad1.jpg" is read as
        // Directory.ENTRANCE_AD + "ad1.jpg"; a phourl without "/" is used whole.
        Bitmap bitmap = BitmapFactory.decodeFile(Directory.ENTRANCE_AD
                + phourl.substring(phourl.lastIndexOf("/") + 1, phourl.length()));
        // Null means the file is missing or is not a picture, and the ad is skipped.
        if (bitmap == null) {
            YokaLog.d(TAG, "广告图片无法读取------>" + phourl);
            startMain();
            return;
        }
        setContentView(R.layout.layout_entrance_ad);
        DeviceInfo deviceInfo = DeviceInfoUtil.getDeviceInfo(this);
        ImageView adImageView = (ImageView) findViewById(R.id.entrance_ad_bg);
        adImageView.setImageBitmap(AdPicCutter.getAdPic4bm(bitmap, deviceInfo.getScreenWidth(),
                deviceInfo.getScreenHeight()));
        adImageView.setOnClickListener(this);
        // The show is reported once per created screen, before the timer starts.
        trace(entranceAd.getAdurl().getShowUrl(), POINT_SHOW);
        String showTime = getSharedPreferences("YOKA_SP", Context.MODE_PRIVATE).getString(
                "entrance_ad_show_time", DEFAULT_SHOW_TIME);
        // The stored value is whole seconds, so the default "3" waits 3000 ms.
        handler.postDelayed(toMain, Integer.parseInt(showTime) * 1000L);
    }

    /** Reports to the ad's own tracker url and to the app's server. */
    private void trace(String url, String pointId) {
        // The ad's own tracker is called only with a non-blank url, but the app server report is
        // always sent and carries the url as given.
        if (StringUtils.isNotBlank(url)) {
            new EntranceAdTracer(this).execute(url);
        }
        new EntranceAdYokaTracer(this).execute(new EntranceAdTracerParam(entranceAd.getId(), url,
                pointId));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.entrance_ad_bg:
            // A picture without a link ignores the tap, and the timer keeps running.
            if (StringUtils.isNotBlank(entranceAd.getLinkurl())) {
                // Cancelled first so the timer cannot jump to MainActivity while the user reads
                // the link.
                handler.removeCallbacks(toMain);
                trace(entranceAd.getAdurl().getClickUrl(), POINT_CLICK);
                setContentView(R.layout.layout_entrance_ad_webview);
                webView = (WebView) findViewById(R.id.entrance_ad_webview);
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);
                findViewById(R.id.entrance_ad_go_back).setOnClickListener(this);
                findViewById(R.id.entrance_ad_go_forward).setOnClickListener(this);
                findViewById(R.id.entrance_ad_refresh).setOnClickListener(this);
                webView.loadUrl(entranceAd.getLinkurl());
            }
            break;
        // These buttons exist only in the WebView layout, so webView is already set whenever they
        // can be clicked.
        case R.id.entrance_ad_go_back:
            webView.goBack();
            break;
        case R.id.entrance_ad_go_forward:
            webView.goForward();
            break;
        case R.id.entrance_ad_refresh:
            webView.reload();
            break;
        default:
            break;
        }
    }

    /**
     * Back always leaves for MainActivity, from the picture or from the WebView, instead of
     * stepping back through web history.
     */
    @Override
    public void onBackPressed() {
        startMain();
    }

    private void startMain() {
        // Needed because back or an early exit can reach startMain while toMain is still pending,
        // and the timer would otherwise start MainActivity a second time.
        handler.removeCallbacks(toMain);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
