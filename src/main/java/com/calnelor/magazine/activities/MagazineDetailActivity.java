/*
 * Reads one magazine whose id, page count, title and start page come in the intent. onCreate loads
 * four media strings from MagazineDBUtil and splits them per page into spots. PageAdapter draws
 * each page picture and places a clickable marker for each spot, and openSpot handles the click.
 * While the reader is open it sets the static broadcastSwitch and broadcastMagId and listens both
 * for changes on the magazine's content uri and for REFRESH_PIC broadcasts; both call
 * notifyDataSetChanged, so placeholder pages are rebuilt once their pictures arrive. Bookmarks
 * live in BookmarkDBUtil, and picking one either jumps within this magazine or reopens the reader
 * on another magazine.
 */
package com.calnelor.magazine.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.BookmarkCursorAdapter;
import com.calnelor.magazine.adapter.MagazineListWindowAdapter;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.BookmarkDBUtil;
import com.calnelor.magazine.database.ChapterDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.entities.BookmarkInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.inter.impl.SinaWeiboExpandImpl;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.GpsUtil;
import com.calnelor.magazine.utils.Num2Str;
import com.calnelor.magazine.utils.SinaWeiboUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.widget.DailyNewsViewPager;
import com.calnelor.magazine.widget.TelDialog;
import com.calnelor.magazine.widget.YokaPagerAdapter;
import com.calnelor.magazine.widget.YokaViewPager;
import com.weibo.net.Weibo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The magazine reader: one page per swipe, the chapter list, bookmarks (long press on a page adds
 * one, a tap on the title lists them), the page's media spots and sharing the page.
 */
public class MagazineDetailActivity extends BaseActivity implements View.OnClickListener {

    // true while a reader is open for broadcastMagId; downloads then ask it to refresh a page
    public static boolean broadcastSwitch;
    /**
     * Set to magId in onCreate and not cleared in onDestroy; only broadcastSwitch is reset there.
     */
    public static String broadcastMagId;
    // page chosen in the chapter list, for the reader to show
    public static int refreshCurrent;

    /**
     * Action of the broadcasts that refreshReceiver listens for.
     */
    private static final String REFRESH_PIC = "com.calnelor.magazine.constants.REFRESH_PIC";

    // media types as the magazine structure names them
    private static final int TYPE_WEB = 13;
    private static final int TYPE_TEL = 14;
    private static final int TYPE_MAP = 15;
    /**
     * These values key the spots map, pick the branch in openSpot and pick the marker drawable in
     * addSpots.
     */
    private static final int TYPE_VIDEO = 2;

    private String magId;
    private int magTotalNum;
    private String magTitle;
    private String magBookName;

    private YokaViewPager viewPager;
    private PageAdapter pageAdapter;
    private TextView currentPageNumber;
    private View shareBar;
    private Tracer tracer;

    // page number -> spots of that page, one map per media type
    private HashMap<Integer, HashMap<Integer, ArrayList<String[]>>> spots = new HashMap<Integer, HashMap<Integer, ArrayList<String[]>>>();

    /**
     * Fires when a change is notified on this magazine's uri under
     * DownloadContentProvider.MAGAZINE_CONTENT_URI. The Handler is made on the UI thread, so the
     * adapter refresh runs there, and getItemPosition then rebuilds pages still showing their
     * placeholder.
     */
    private ContentObserver pageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            pageAdapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pageIndex is one-based while refreshCurrent is the zero-based page on screen, so
            // pageIndex 5 refreshes while item 4 (shown as "5") is displayed; a missing extra
            // gives -1, which never matches.
            if (intent.getIntExtra("pageIndex", 0) - 1 == refreshCurrent) {
                pageAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_magazine_detail);
        tracer = new Tracer(this);

        Intent intent = getIntent();
        magId = intent.getStringExtra("magId");
        // A missing count gives 0, and the pager then has no pages.
        magTotalNum = intent.getIntExtra("magTotalNum", 0);
        magTitle = intent.getStringExtra("magTitle");
        magBookName = intent.getStringExtra("magBookName");
        // The title is then required: "Book##Issue" gives "Book", and a title without "##" is used
        // whole.
        if (magBookName == null) {
            magBookName = magTitle.split("##")[0];
        }

        MagazineDBUtil db = MagazineDBUtil.getInstance(this);
        // All four types are always put, a null string giving an empty map, which lets addSpots
        // look up a type without a null check.
        spots.put(TYPE_WEB, splitMediaData(db.getWebData(magId)));
        spots.put(TYPE_TEL, splitMediaData(db.getTelData(magId)));
        spots.put(TYPE_MAP, splitMediaData(db.getMapData(magId)));
        spots.put(TYPE_VIDEO, splitMediaData(db.getVideoData(magId)));

        ((TextView) findViewById(R.id.book_title)).setText(magBookName);
        ((TextView) findViewById(R.id.total_page_number)).setText("/" + magTotalNum);
        currentPageNumber = (TextView) findViewById(R.id.current_page_number);
        shareBar = findViewById(R.id.bottom_bar_top_part);
        int[] buttons = { R.id.back, R.id.book_title, R.id.list_button, R.id.share_button,
                R.id.my_magazine_sina_weibo, R.id.my_magazine_weixin, R.id.my_magazine_weixin_friend,
                R.id.my_magazine_tencent_weibo, R.id.my_magazine_renren, R.id.my_magazine_tencent_weibo1 };
        // Every id in the list must exist in layout_magazine_detail, or findViewById returns null
        // here.
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        viewPager = (YokaViewPager) findViewById(R.id.detail_view_pager);
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(new DailyNewsViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // false jumps to the start page without scrolling through the pages before it.
        viewPager.setCurrentItem(intent.getIntExtra("magIndex", 0), false);
        // Called directly so that the page number and refreshCurrent match the start page without
        // relying on the listener.
        showPageNumber(viewPager.getCurrentItem());

        broadcastSwitch = true;
        broadcastMagId = magId;
        // notifyForDescendants is false, so only notifications for this exact magazine uri reach
        // pageObserver.
        getContentResolver().registerContentObserver(
                Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, magId), false, pageObserver);
        registerReceiver(refreshReceiver, new IntentFilter(REFRESH_PIC));
    }

    @Override
    protected void onDestroy() {
        // The observer and the receiver are unregistered here, matching their registration in
        // onCreate, so neither can call the adapter of a destroyed screen.
        broadcastSwitch = false;
        getContentResolver().unregisterContentObserver(pageObserver);
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private void showPageNumber(int position) {
        // refreshCurrent follows every page shown, so refreshReceiver compares against the page on
        // screen.
        refreshCurrent = position;
        currentPageNumber.setText(String.valueOf(position + 1));
    }

    /**
     * Splits a media string of the magazine structure ("NNNentry||entry#NNNentry#", NNN the page
     * number, each entry "a|b|c") into page number -> entries, each entry split on "|".
     */
    public static HashMap<Integer, ArrayList<String[]>> splitMediaData(String data) {
        HashMap<Integer, ArrayList<String[]>> pages = new HashMap<Integer, ArrayList<String[]>>();
        // A null string gives an empty map, so callers need no null check.
        if (data == null) {
            return pages;
        }
        // Example: "001a|b||c|d#002e|f#" gives page 1 -> [a,b],[c,d] and page 2 -> [e,f];
        // String.split drops the trailing empty record.
        for (String record : data.split("#")) {
            // Records of three characters or fewer hold at most a page number and no entries; this
            // also covers the empty strings between "##".
            if (record.length() <= 3) {
                continue;
            }
            // The first three characters are the page number, so "001" is page 1, the same
            // one-based number that addSpots looks up as position + 1.
            Integer page = Integer.valueOf(record.substring(0, 3));
            // A page that appears in more than one record collects all its entries in one list.
            ArrayList<String[]> entries = pages.get(page);
            if (entries == null) {
                entries = new ArrayList<String[]>();
                pages.put(page, entries);
            }
            // split takes a regular expression, so the bars are escaped; "||" separates entries
            // and a single "|" separates the fields of an entry.
            for (String entry : record.substring(3).split("\\|\\|")) {
                entries.add(entry.split("\\|"));
            }
        }
        return pages;
    }

    private String pageImageId(int item) {
        // The one-based page number goes through Num2Str.num2Str with '0' and 3, so item 0 names
        // page 1's picture.
        return "p_" + Num2Str.num2Str(String.valueOf(item + 1), '0', 3);
    }

    private String pagePath(int item) {
        // The same path serves display, bookmarks and sharing, so a page counts as downloaded
        // exactly when this file exists.
        return Directory.MAGAZINES + "/" + magId + "/" + pageImageId(item) + ".jpg";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            exitCurrentActivity(this);
            break;
        case R.id.book_title:
            showBookmarks();
            break;
        case R.id.list_button:
            showChapters(v);
            break;
        case R.id.share_button:
            // Decided from the state before the change, so the pop-up animation plays when showing
            // and the pop-down one when hiding.
            boolean show = shareBar.getVisibility() != View.VISIBLE;
            shareBar.startAnimation(AnimationUtils.loadAnimation(this,
                    show ? R.anim.share_platform_pop_up : R.anim.share_platform_pop_down));
            shareBar.setVisibility(show ? View.VISIBLE : View.GONE);
            break;
        case R.id.my_magazine_sina_weibo:
            // The number goes to WeiboShareActivity as the "type" extra; only 1 gets the Sina
            // sign-in check in share.
            share(1);
            break;
        case R.id.my_magazine_renren:
            share(2);
            break;
        case R.id.my_magazine_tencent_weibo:
            share(3);
            break;
        case R.id.my_magazine_tencent_weibo1:
            share(5);
            break;
        case R.id.my_magazine_weixin:
        // Both buttons only show a toast.
        case R.id.my_magazine_weixin_friend:
            Toast.makeText(this, R.string.weixin_uninstalled, Toast.LENGTH_SHORT).show();
            break;
        }
    }

    private void share(int type) {
        // Other types, and Sina with an effective token, open WeiboShareActivity straight away
        // with the current page's picture path.
        if (type == 1 && TextUtils.isEmpty(SinaWeiboUtil.getInstance(this).getEffectiveSinaToken())) {
            // signed out of Sina: sign in first, then the editor opens with the page
            Weibo.getInstance().authorize(this, new SinaWeiboExpandImpl(this,
                    pagePath(viewPager.getCurrentItem()), false, null, false));
            return;
        }
        Intent intent = new Intent(this, WeiboShareActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("imagePath", pagePath(viewPager.getCurrentItem()));
        startActivity(intent);
    }

    private void showChapters(View anchor) {
        Cursor cursor = ChapterDBUtil.getInstance(this).selectAll(magId);
        // With no cursor, no list is shown.
        if (cursor == null) {
            return;
        }
        View content = View.inflate(this, R.layout.layout_magazine_detail_list_window, null);
        final PopupWindow listWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A PopupWindow needs a background before a touch outside it or the back key can dismiss
        // it.
        listWindow.setBackgroundDrawable(new BitmapDrawable());
        final MagazineListWindowAdapter adapter = new MagazineListWindowAdapter(this, cursor, viewPager,
                tracer, listWindow);
        ((ListView) content.findViewById(R.id.pop_list_view)).setAdapter(adapter);
        listWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The cursor lives as long as the popup and is closed when the popup closes.
                adapter.getCursor().close();
            }
        });
        listWindow.showAsDropDown(anchor);
    }

    private void showBookmarks() {
        // selectAllBookmark is called without a magazine id, and a pick from another magazine is
        // handled below, so the list is not limited to this magazine.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
        dialog.setContentView(R.layout.layout_bookmark);
        final BookmarkDBUtil bookmarkDB = BookmarkDBUtil.getInstance(this);
        final BookmarkCursorAdapter adapter = new BookmarkCursorAdapter(this, bookmarkDB.selectAllBookmark());
        ListView list = (ListView) dialog.findViewById(R.id.bookmark_listview);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = adapter.getCursor();
                String markMagId = c.getString(c.getColumnIndex("MAG_ID"));
                int markIndex = c.getInt(c.getColumnIndex("MAG_INDEX"));
                dialog.dismiss();
                // A bookmark of this magazine moves the pager in place to the bookmarked index.
                if (markMagId.equals(magId)) {
                    viewPager.setPositionViewNormal(viewPager.getCurrentItem());
                    viewPager.setCurrentItem(markIndex, false);
                } else {
                    // A bookmark of another magazine opens a new reader with that magazine's page
                    // count, title and bookmarked index, and this reader closes; magBookName is
                    // not passed, so the new reader derives it from the title.
                    MagInfo info = MagazineDBUtil.getInstance(MagazineDetailActivity.this).getMagInfo(markMagId);
                    Intent intent = new Intent(MagazineDetailActivity.this, MagazineDetailActivity.class);
                    intent.putExtra("magId", markMagId);
                    intent.putExtra("magTotalNum", info.getNumPage());
                    intent.putExtra("magTitle", info.getTitle());
                    intent.putExtra("firstEnter", true);
                    intent.putExtra("magIndex", markIndex);
                    startActivity(intent);
                    exitCurrentActivity(MagazineDetailActivity.this);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = adapter.getCursor();
                final String imgId = c.getString(c.getColumnIndex("MAG_IMG_ID"));
                final String markMagId = c.getString(c.getColumnIndex("MAG_ID"));
                new AlertDialog.Builder(MagazineDetailActivity.this)
                        .setTitle(R.string.bm_delete_dialog_title)
                        .setPositiveButton(R.string.bm_delete_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // After the delete the adapter gets a fresh query;
                                // CursorAdapter.changeCursor closes the old cursor.
                                bookmarkDB.deleteABookmark(imgId, markMagId);
                                adapter.changeCursor(bookmarkDB.selectAllBookmark());
                            }
                        })
                        .setNegativeButton(R.string.bookmark_cancel, null).show();
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Closes whichever cursor the adapter holds when the dialog is dismissed,
                // including one swapped in after a delete.
                adapter.getCursor().close();
            }
        });
        dialog.show();
    }

    private void showBookmarkPopup(final int item) {
        // Only a page whose picture file is on disk can be bookmarked.
        if (!new File(pagePath(item)).exists()) {
            Toast.makeText(this, R.string.bm_cannot_sign_warn, Toast.LENGTH_SHORT).show();
            return;
        }
        final BookmarkDBUtil bookmarkDB = BookmarkDBUtil.getInstance(this);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bookmark_popup);
        final EditText note = (EditText) dialog.findViewById(R.id.popup_bookmark_edittext);
        // The note box starts with any note already stored for this page of this magazine.
        note.setText(bookmarkDB.getContentByMagId(pageImageId(item), magId));
        dialog.findViewById(R.id.popup_bookmark_sign_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = note.getText().toString().trim();
                // The note is trimmed first, so a note of spaces only is refused.
                if (content.length() == 0) {
                    Toast.makeText(MagazineDetailActivity.this, R.string.bm_sign_null_warn, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Minute precision, in the device's default time zone.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                // The zero-based item is stored with the picture id of the same page, so the two
                // always refer to one page.
                bookmarkDB.insert(new BookmarkInfo(magId, item, pageImageId(item), magTitle, time, content));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.popup_bookmark_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void openSpot(int type, int page, String[] spot) {
        switch (type) {
        case TYPE_WEB:
            Intent web = new Intent(this, HotWebView.class);
            // Web spots carry the url in field 1; the page number is sent as a string.
            web.putExtra("webUrl", spot[1]);
            web.putExtra("magId", magId);
            web.putExtra("pageNumber", String.valueOf(page));
            startActivity(web);
            break;
        case TYPE_TEL:
            // Fields 1 and 2 of a telephone spot go to TelDialog unchanged.
            new TelDialog().create(this, spot[1], spot[2]);
            break;
        case TYPE_MAP:
            final Dialog map = new Dialog(this, android.R.style.Theme_NoTitleBar);
            map.setContentView(R.layout.baidu_map_layout);
            ((TextView) map.findViewById(R.id.map_title_textview)).setText(spot[1]);
            // stand-in for a map: the place's locations, one a line
            final TextView mapView = (TextView) map.findViewById(R.id.baidumapsView);
            // The locations in field 2 are separated by "&", so "A&B" shows as two lines, A and B.
            final String places = spot[2].replace("&", "\n").trim();
            mapView.setText(places);
            map.findViewById(R.id.map_location_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the device's own position (its last known fix) beside the place's
                    new GpsUtil(MagazineDetailActivity.this).startGetGPSAsyncTask(new GpsUtil.OnGpsInfoCallback() {
                        @Override
                        public void onRusult(GpsUtil.LocationInfo location) {
                            // Each tap sets the text again from places, so repeated taps replace
                            // the device's position instead of adding lines; a null result leaves
                            // the list as it was.
                            if (location != null) {
                                mapView.setText(places + "\n我的位置 " + location);
                            }
                        }
                    });
                }
            });
            map.findViewById(R.id.map_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.dismiss();
                }
            });
            map.show();
            break;
        case TYPE_VIDEO:
            Intent video = new Intent(this, PlayVideoActivity.class);
            // Video spots carry the address to play in field 1.
            video.putExtra("video_url", spot[1]);
            startActivity(video);
            break;
        }
    }

    /**
     * One page: the page picture (a placeholder until it is downloaded) with a marker on each
     * media spot, placed in the picture's pixels scaled to the page.
     */
    private class PageAdapter extends YokaPagerAdapter {

        @Override
        public int getCount() {
            // The count comes from the intent, not from the downloaded files, so pages not yet
            // downloaded still exist as placeholders.
            return magTotalNum;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            final FrameLayout page = (FrameLayout) View.inflate(MagazineDetailActivity.this,
                    R.layout.layout_magazine_content, null);
            ImageView image = (ImageView) page.findViewById(R.id.magazine_content);
            File file = new File(pagePath(position));
            // The shown bitmap is fitted to the screen size; a missing file gives null and the
            // placeholder.
            Bitmap bm = file.exists() ? BitmapUtil.getBitmapAutoFitByPathForNormal(file,
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels) : null;
            // The tag holds the bitmap or null; getItemPosition reads it to find placeholder
            // pages, and destroyItem reads it to recycle the bitmap.
            page.setTag(bm);
            if (bm == null) {
                image.setImageResource(R.drawable.load_magazine_content);
            } else {
                image.setImageBitmap(bm);
                // A bounds-only decode gives the file's own size, which the spot coordinates are
                // measured in, since bm itself was scaled.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                // Spot data is keyed by one-based page number, hence position + 1; placeholders
                // get no markers.
                addSpots(page, position + 1, options.outWidth, options.outHeight);
            }
            // Set on placeholders too; showBookmarkPopup then refuses because the file is missing.
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showBookmarkPopup(position);
                    return true;
                }
            });
            ((ViewGroup) container).addView(page);
            return page;
        }

        /**
         * width and height are the picture file's pixel size, used to scale spot points to the
         * laid-out page.
         */
        private void addSpots(final FrameLayout page, final int pageNumber, final int width, final int height) {
            int[] types = { TYPE_WEB, TYPE_TEL, TYPE_MAP, TYPE_VIDEO };
            int[] markers = { R.drawable.webview_round, R.drawable.tel_round, R.drawable.map_round,
                    R.drawable.hot_point_video_selector };
            final ArrayList<View> markerViews = new ArrayList<View>();
            final ArrayList<float[]> points = new ArrayList<float[]>();
            for (int t = 0; t < types.length; t++) {
                // The type map is never null because onCreate puts all four types; a page with no
                // spots of this type gives null and is skipped.
                ArrayList<String[]> entries = spots.get(types[t]).get(pageNumber);
                if (entries == null) {
                    continue;
                }
                for (final String[] spot : entries) {
                    // "x_y" for a point, "x_y,w_h" for a web frame: the marker sits on the point or
                    // the frame's middle
                    String[] where = spot[0].split(",");
                    String[] xy = where[0].split("_");
                    float x = Float.parseFloat(xy[0]);
                    float y = Float.parseFloat(xy[1]);
                    if (where.length > 1) {
                        String[] wh = where[1].split("_");
                        // For a frame the marker moves to the frame's middle: "100_200,50_80"
                        // gives x 125 and y 240.
                        x += Float.parseFloat(wh[0]) / 2;
                        y += Float.parseFloat(wh[1]) / 2;
                    }
                    // Copied to a final local so that the click listener sees this marker's own
                    // type.
                    final int type = types[t];
                    ImageView marker = new ImageView(MagazineDetailActivity.this);
                    marker.setImageResource(markers[t]);
                    marker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSpot(type, pageNumber, spot);
                        }
                    });
                    // Added at the top left; the layout listener below moves it once the page size
                    // is known.
                    page.addView(marker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    markerViews.add(marker);
                    points.add(new float[] { x, y });
                }
            }
            // Sizes are known only after layout, so the markers are placed again on every layout
            // change. Example: a point at x 320 in a picture 640 pixels wide, on a page laid out
            // 1080 wide, lands at 540, minus half the marker's width so the marker is centred on
            // it.
            page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    for (int i = 0; i < markerViews.size(); i++) {
                        View marker = markerViews.get(i);
                        marker.setX(points.get(i)[0] * (right - left) / width - marker.getWidth() / 2);
                        marker.setY(points.get(i)[1] * (bottom - top) / height - marker.getHeight() / 2);
                    }
                }
            });
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
            // Recycled only after the page is removed from the pager, since its ImageView drew
            // from this bitmap.
            Bitmap bm = (Bitmap) ((View) object).getTag();
            if (bm != null) {
                bm.recycle();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is the match.
            return view == object;
        }

        /**
         * A page still on its placeholder is made again once its picture has arrived.
         */
        @Override
        public int getItemPosition(Object object) {
            View page = (View) object;
            if (page.getTag() == null) {
                // POSITION_NONE makes the pager destroy this page and call instantiateItem again
                // on the next notifyDataSetChanged; pages that have a picture keep their view.
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }
    }
}
