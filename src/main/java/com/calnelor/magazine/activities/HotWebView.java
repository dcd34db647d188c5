/*
 * Shows a web page in an embedded WebView next to a small thumbnail of the magazine page the user
 * came from. onCreate wires the four image buttons and configures the WebView: downloads go out as
 * ACTION_VIEW intents, every link loads inside the same view, and the view stays hidden until
 * loading passes 80 percent. onResume builds the thumbnail from the magId and pageNumber extras,
 * then loads either the intent's webUrl or the URL saved in gobackUrl. onPause and onStop record
 * the current URL so a return reloads that page, and onDestroy resets it and recycles both
 * bitmaps.
 */
package com.calnelor.magazine.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.Num2Str;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class HotWebView extends BaseActivity
{
    private String WebUrl;

    private WebView webView;

    private ImageView pageImage;

    private ImageView refresh;

    private static final String TAG = "HotWebView";

    private Bitmap bm;

    private Bitmap resizeBmp;

    private ImageView goBack;

    private ImageView goForward;

    /**
     * The literal string "null", not a null reference, marks that no page has been saved; onResume
     * tests it with equals.
     */
    private String gobackUrl = "null";

    private Tracer tracer;    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_hot_web_view);
        
        MobclickAgent.onError(this);

        tracer = new Tracer(this);

        webView = (WebView) findViewById(R.id.web_view);

        pageImage = (ImageView) findViewById(R.id.page_image);
        pageImage.setOnClickListener(mListener);

        goBack = (ImageView) findViewById(R.id.go_back);
        goBack.setOnClickListener(mListener);

        goForward = (ImageView) findViewById(R.id.go_forward);
        goForward.setOnClickListener(mListener);

        refresh = (ImageView) findViewById(R.id.refresh);
        refresh.setOnClickListener(mListener);

        webView.requestFocus();
        webView.requestFocusFromTouch();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setUserAgent(0);
        
        /** 下载链接交给外部应用打开 */
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength)
            {
                YokaLog.d(TAG, "url------>" + url);
                YokaLog.d(TAG, "mimetype------>" + mimetype);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try
                {
                    if (StringUtils.containsIgnoreCase(mimetype, "video/"))
                    {
                        intent.setDataAndType(Uri.parse(url), "video/mp4");
                        YokaLog.d(TAG, "setDownloadListener------>当前是视频媒体文件");
                    }

                    startActivity(intent);
                } catch (ActivityNotFoundException ex)
                {
                    YokaLog.d(TAG, "Couldn't find activity to view mimetype: "
                            + mimetype);
                    ex.printStackTrace();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Loading the URL in the same view and returning true keeps every followed link inside
        // this WebView instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress runs from 0 to 100: at 81 or more the view is shown, below that it is
                // hidden, so every new load hides the page again until it is mostly drawn.
                if (newProgress > 80)
                {
                    webView.setVisibility(View.VISIBLE);

                } else
                {
                    webView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);

        String magId = getIntent().getStringExtra("magId");
        // The page number goes through Num2Str with '0' and 3, and the result names the file
        // p_<result>.jpg under MAGAZINES/<magId>.
        String pageNumber = Num2Str.num2Str(
                getIntent().getStringExtra("pageNumber"), '0', 3);
        String path = Directory.MAGAZINES + "/" + magId + "/"
                + ("p_" + pageNumber + ".jpg");
        File f = new File(path);
        // The thumbnail is read only when the canonical path stays under MAGAZINES; if a magId
        // with ".." segments climbs out, the image is left unset and bm stays null.
        if (isInsideDirectory(new File(Directory.MAGAZINES), f))
        {
            this.bm = BitmapUtil.getBitmapAutoFitByPathForNormal(f, 54, 54);

            Matrix matrix = new Matrix();
            // Only the height is scaled, by 0.7, and the width is kept; for example, a bitmap 54
            // pixels tall comes out about 38 pixels tall.
            matrix.postScale(1, 0.7f);
            this.resizeBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                    bm.getHeight(), matrix, true);
            pageImage.setImageBitmap(resizeBmp);
        }
        
        // A URL saved by onPause or onStop wins over the intent's webUrl, so coming back to the
        // activity reloads the last page seen rather than the starting page.
        if(gobackUrl.equals("null"))
        {
            WebUrl = getIntent().getStringExtra("webUrl");
        }
        else
        {
            WebUrl = gobackUrl;
        }
        webView.loadUrl(WebUrl);
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and a trailing
     * separator is added to the base before the prefix test, so /mags2/x does not count as inside
     * /mags. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator);
        } catch (IOException e)
        {
            return false;
        }
    }

    @Override
    protected void onPause()
    {
        MobclickAgent.onPause(this);
        gobackUrl = webView.getUrl();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        gobackUrl = webView.getUrl();
        super.onStop();
    }
   
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each bitmap is recycled only if it was created and is not already recycled; both stay
        // null when the thumbnail path fell outside MAGAZINES.
        this.webView.setVisibility(View.GONE);
        this.webView.destroy();
        gobackUrl = "null";

        if (this.bm != null && !this.bm.isRecycled())
        {
            this.bm.recycle();
        }

        if (this.resizeBmp != null && !this.resizeBmp.isRecycled())
        {
            this.resizeBmp.recycle();
        }
    }

    /**
     * One listener serves all four image views and dispatches on the view id. The thumbnail closes
     * this screen through exitCurrentActivity, and back and forward walk the WebView's own
     * history.
     */
    View.OnClickListener mListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {

            case R.id.refresh:
                tracer.trace("578");
                webView.reload();
                break;
            case R.id.page_image:
                tracer.trace("579");
                exitCurrentActivity(HotWebView.this);

                break;
            case R.id.go_back:
                webView.goBack();
                break;
            case R.id.go_forward:
                webView.goForward();
                break;

            }
        }
    };
}
