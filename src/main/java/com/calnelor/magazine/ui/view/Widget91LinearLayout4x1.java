/*
 * Widget view for a host launcher that shows one daily-news image at a time. Left and right arrows
 * step through the current day's news, and tapping the image opens DailyNewsActivity for the item
 * shown. count is the shared cursor. onClick moves it, setViewImg reloads the news on a worker
 * thread and downloads the image at that index, and setImageIntent reads newsIdList at the same
 * index. onFinishInflate must bind the views before onLoad or any click, since both depend on
 * them.
 */
package com.calnelor.magazine.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nd.android.pandahome.widget.listener.PandaWidgetListener;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.DailyNewsActivity;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.DailyNewsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @description:Widget914x1的布局类
 */
public class Widget91LinearLayout4x1 extends LinearLayout implements
        PandaWidgetListener, View.OnClickListener {

    private final String TAG = "Widget91LinearLayout4x1";

    private Context mContext;

    private ImageView launcher_widget_left_bt;

    private ImageView launcher_widget_right_bt;

    /**
     * Index of the shown item, 0 being the current day's main news; onClick keeps it within 0 to
     * newsIdList.size() - 1.
     */
    private int count;

    private ImageView centerImg;

    private List<Bitmap> mImageList = new ArrayList<Bitmap>();
    /**
     * Rebuilt by getImageData on each load, in the same order as the image URLs, so an index into
     * either refers to one item.
     */
    private ArrayList<Integer> newsIdList = new ArrayList<Integer>();

    private ArrayList<String> mDailyNewsDate = new ArrayList<String>();

    private ArrayList<BitmapDrawable> mDrawableList;

    private String currentDate;

    private int widgetId;

    /**
     * Bound to the thread that builds the view, so posted runnables touch the ImageView on that
     * thread.
     */
    private Handler mHandler = new Handler();

    public Widget91LinearLayout4x1(Context context) {
        super(context);
        mContext = context;
        Log.d(TAG, "Widget91LinearLayout4x1()");
    }

    public Widget91LinearLayout4x1(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    @Override
    public void onLoad(int widgetId) {
        this.widgetId = widgetId;
        Log.d(TAG, "onLoad()");
        // Shows the item at the current cursor, 0 on first load, then sends a broadcast to the
        // host.
        setViewImg(count);
        mContext.sendBroadcast(new Intent("com.nd.android.pandahome.ASK_THEME"));

    }

    @Override
    public void onDestory(int widgetId) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d(TAG, "onDetachedFromWindow()");
    }

    @Override
    protected void onFinishInflate() {
        Log.d(TAG, "onFinishInflate()");
        launcher_widget_left_bt = (ImageView) findViewById(R.id.launcher_widget_left_bt);
        launcher_widget_right_bt = (ImageView) findViewById(R.id.launcher_widget_right_bt);
        centerImg = (ImageView) findViewById(R.id.launcher_widget_image);

        centerImg.setOnClickListener(this);
        launcher_widget_left_bt.setOnClickListener(this);
        launcher_widget_right_bt.setOnClickListener(this);
    }

    private void setViewImg(final int count) {
        // The lookup and the download run off the launcher's thread; the image is set back on it,
        // unless the arrows have moved on meanwhile.
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> imgList;
                Log.d(TAG, "setViewImg()" + "==获取数据之前");
                // Every call repeats the network fetch, so each arrow press reloads the whole
                // day's list before downloading one image.
                imgList = getImageData();
                Log.d(TAG, "setViewImg()" + "==获取数据之后 imgList is " + imgList.size());
                // An index past the list (no news for the day) shows no image.
                final Bitmap bitmap = count < imgList.size() ? getBitmap(imgList.get(count)) : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops stale results: after two quick right presses, the threads for 1
                        // and 2 race, and if the one for 1 finishes last its count 1 differs from
                        // the field's 2, so the image for 2 stays.
                        if (count == Widget91LinearLayout4x1.this.count) {
                            centerImg.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.launcher_widget_left_bt:
            if (count > 0) {
                count--;
                updateImage(count);
            }
            break;
        case R.id.launcher_widget_right_bt:
            // Bounded by the list from the last load; before any load fills it, size is 0, the
            // bound is -1, and the right arrow does nothing.
            if (count < newsIdList.size() - 1) {
                count++;
                updateImage(count);
            }
            break;
        case R.id.launcher_widget_image:
            Toast.makeText(mContext, "launcher_widget_image is clicked ",
                    Toast.LENGTH_LONG).show();
            setImageIntent(mContext);
            break;

        }

    }

    private String getCurrentDate() {
        // The device's current timestamp, not the item's listdate, is what setImageIntent sends as
        // DAILY_NEWS_DATE.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    /**
     * 方法说明： 获取每日资讯的图片URL
     * @return ArrayList<String> 返回图片URL的数组
     */
    public ArrayList<String> getImageData() {
        Log.d(TAG, "getImageData() before  ");
        // Without the day's news (null) the lists stay empty; otherwise its other-news list must
        // be non-null, as it is dereferenced below.
        DailyNews mDailyNews = DailyNewsUtil.getDailyNewsOfCurrentDay(mContext);
        Log.d(TAG, "getImageData() after  " + mDailyNews);
        ArrayList<String> imgUrlList = new ArrayList<String>();
        // 每次重新加载时清空旧数据，保持与图片列表一致
        newsIdList.clear();
        mDailyNewsDate.clear();
        if (mDailyNews == null) {
            return imgUrlList;
        }

        // The main item is put first and the other items follow in server order, so index 0 is
        // always the main item when the list is non-empty.
        newsIdList.add(mDailyNews.getId());
        imgUrlList.add(mDailyNews.getImage());
        mDailyNewsDate.add(mDailyNews.getListDate());
        ArrayList<OtherDailyNews> otherDailyNewsList = mDailyNews
                .getOtherDailyNewsList();
        Log.d(TAG, "getImageData() after otherDailyNewsList.size is  "
                + otherDailyNewsList.size());
        for (OtherDailyNews otherDailyNews : otherDailyNewsList) {
            newsIdList.add(otherDailyNews.getId());
            imgUrlList.add(otherDailyNews.getImage());
            mDailyNewsDate.add(otherDailyNews.getDate());
        }
        return imgUrlList;

    }

    private void updateImage(int count) {
        // Indices 0 to 6 pass through unchanged. For 7 or more, setViewImg(0) runs, but its result
        // is dropped by the check in setViewImg because the field still holds 7, so the previous
        // image stays.
        switch (count) {
        case 0:
            setViewImg(0);
            break;
        case 1:
            setViewImg(1);
            break;
        case 2:
            setViewImg(2);
            break;
        case 3:
            setViewImg(3);
            break;
        case 4:
            setViewImg(4);
            break;
        case 5:
            setViewImg(5);
            break;
        case 6:
            setViewImg(6);
            break;
        default:
            setViewImg(0);

        }

    }

    public Bitmap getBitmap(String path) {
        // Null, empty or whitespace-only URLs skip the download and give no image.
        if (!checkStr(path))// 检查字符串是否可用
            return null;
        else
            return BitmapUtil.downloadBitmap(path);
    }

    /**
     * <p>
     * 方法说明：设置每张图片的点击事件
     * </p>
     * @param context
     */
    private void setImageIntent(Context context) {

        // With an empty list and count 0 the guard fails and nothing opens; otherwise the id at
        // the cursor is sent.
        if (context != null && newsIdList.size() != count) {
            Log.d("jdoe", "setImageIntent==count is " + count + ",id is "
                    + newsIdList.get(count) + ",date is "
                    + getCurrentDate() + ",widgetId is " + widgetId);
            Intent intent = new Intent(context, DailyNewsActivity.class);
            intent.putExtra("DAILY_NEWS_ID", newsIdList.get(count));
            intent.putExtra("DAILY_NEWS_DATE", getCurrentDate());
            intent.putExtra("fromWidget", true);
            intent.putExtra("widgetId", widgetId);
            // Needed because the context comes from the host view, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }

    public boolean checkStr(String str) {
        // True only for a string holding at least one non-whitespace character.
        return str == null || "".equals(str) || "".equals(str.trim()) ? false
                : true;
    }
}
