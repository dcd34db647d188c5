/*
 * Shows a magazine group as gallery cells with cover, issue date and download state, and keeps
 * those cells current as the download data changes. The constructor registers a content observer
 * on the group's URI. On each change, unless the gallery is scrolling, the observer either swaps
 * in a fresh cursor or requeries the current one, which rebinds the cells. Covers come from the
 * async image loader, and its success callback triggers another rebind. The observer stays
 * registered until the host calls unregisterObserver, so that call must follow the adapter's use.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.YokaLog;
import com.calnelor.magazine.widget.YokaGallery;

public class MagazineGalleryAdapter extends ResourceCursorAdapter implements AsynImageLoader.ImageDownloadListener {
	String customerId;
	
	private static final String TAG = "MagazineStoreGridAdapter";
	/**
	 * Observer key for the recent group; it is also the test in onChange for which refresh path to
	 * take.
	 */
	private String defaultStr = "RECENT";// 默认值，即客户ID“选择过杂志/”或者从未选择过
	private String storeGroupCusutomID = defaultStr;
	private Context mContext;
	private YokaGallery mYokaGallery;
	private AsynImageLoader asynImageLoader;
	private DownloadContentObserver mObserver;

	public MagazineGalleryAdapter(Context context, String customerId, Cursor cursor, YokaGallery gallery) {
		super(context, R.layout.layout_magazine_store_gallery_item, cursor);
		mContext = context;
		this.customerId=customerId;
		mYokaGallery = gallery;
		asynImageLoader = new AsynImageLoader();
		// An empty or null customer ID leaves the key as the bare default, so the observer URI
		// ends in "RECENT"; otherwise, for example, ID "835" gives "RECENT835".
		if(!TextUtils.isEmpty(customerId)){
			storeGroupCusutomID = defaultStr+customerId;
		}
		Uri uri = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, storeGroupCusutomID);
		mObserver = new DownloadContentObserver();
		// The second argument is true, so changes to URIs below this one also reach the observer.
		context.getContentResolver().registerContentObserver(uri, true, mObserver);
	}

	/**
	 * Stops the refreshes; the hosting screen calls it when it is destroyed.
	 */
	public void unregisterObserver() {
		mContext.getContentResolver().unregisterContentObserver(mObserver);
	}
	
	/**
	 * 
	 * Oberver for content provider changes of this magazine group.
	 * @see ContentObserver#onChange(boolean)
	 */
	private class DownloadContentObserver extends ContentObserver {
		public DownloadContentObserver() {
			// A Handler made with no looper binds to the constructing thread, so onChange runs
			// there, normally the UI thread, where touching the cursor and adapter is allowed.
			super(new Handler());
		}
		
		public void onChange(boolean selfChange) {
			// Changes that arrive while the gallery scrolls are dropped, not queued; the next
			// change after scrolling stops refreshes the cells.
			if (!mYokaGallery.isScroll()) {
				// The recent group gets a brand-new cursor from the database query, while any
				// other group reruns its existing cursor in place.
				if(defaultStr.equals(storeGroupCusutomID)){
					MagazineDBUtil dbUtil = MagazineDBUtil.getInstance(mContext);
					changeCursor(dbUtil.selectAllVisibleBookMagByGroupLately());
				}else{
					getCursor().requery();
				}
			}
		}
	}
	
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is always present because newView attaches one to every cell it creates.
		Holder holder = (Holder) view.getTag();
		String title = cursor.getString(cursor.getColumnIndex("MAG_TITLE"));
		String magId = cursor.getString(cursor.getColumnIndex("MAG_ID"));
		String imageId = cursor.getString(cursor.getColumnIndex("MAG_COVER_IMG_ID"));
		// The date is cleared first so that a recycled cell does not keep the previous row's date
		// when this title has no "##" part.
		holder.bookDateTextView.setText("");
		if(title!=null && !title.trim().equals("")){
			// The text after the first "##" is shown as the date; for example, "Style##Issue 5"
			// shows "Issue 5", and a title without "##" shows nothing.
			String[] strs = title.split("##");
			if(strs!=null && strs.length>1){
				String bookData = strs[1];
				holder.bookDateTextView.setText(bookData);// 杂志时间
			}
		}else{
			YokaLog.e(TAG, " title info is null");
			if(cursor!=null && cursor.isClosed()){
				YokaLog.e(TAG, " cursor is colse");
			}else{
				YokaLog.e(TAG, " cursor is null");
			}
		}
		
		int downloadState = cursor.getInt(cursor.getColumnIndex("MAG_CLICK_STATE"));
		if(downloadState==0){// 下载中
			holder.book_state_textview.setText(mContext.getResources().getString(R.string.mag_load_doing));
			holder.downloadBar.setVisibility(View.VISIBLE);
			holder.progressLayout.setVisibility(View.VISIBLE);
			// Pages done over total pages; for example, 30 of 120 fills a quarter of the bar.
			int index = cursor.getInt(cursor.getColumnIndex("MAG_PAGES_COUNT"));
			int max = cursor.getInt(cursor.getColumnIndex("MAG_NUM_PAGES"));
			holder.downloadBar.setMax(max);
			holder.downloadBar.setProgress(index);
		}else if(downloadState==1){// 下载完成
			holder.book_state_textview.setText(mContext.getResources().getString(R.string.mag_load_finish));
			holder.downloadBar.setVisibility(View.INVISIBLE);
			holder.progressLayout.setVisibility(View.INVISIBLE);
		}else if(downloadState==2){// 等待下载
			holder.book_state_textview.setText(mContext.getResources().getString(R.string.mag_waiting_download));
			holder.downloadBar.setVisibility(View.INVISIBLE);
			holder.progressLayout.setVisibility(View.INVISIBLE);
		}else{// 未下载
			holder.book_state_textview.setText(mContext.getResources().getString(R.string.mag_load_none));
			holder.downloadBar.setVisibility(View.INVISIBLE);
			holder.progressLayout.setVisibility(View.INVISIBLE);
		}
		
		boolean isAvailiable = SdCardUtil.exists();
		// With no SD card the cover background is left as set by the cell's last bind.
		if (isAvailiable) {
			// The local path and remote URL share the layout magId/images/imageId.jpg, and passing
			// this adapter as the listener lets downloadSuccess rebind the cells once the loader
			// finishes.
			Bitmap bm = asynImageLoader.imageDownload(buildPathJPG(magId, imageId), buildImgUrl(magId, imageId), this);
			if (bm != null) {
				holder.bookCoverImageView.setBackgroundDrawable(new BitmapDrawable(bm));
			}else {
				holder.bookCoverImageView.setBackgroundResource(R.drawable.load_default);
			}
		}
	}

	private String buildImgUrl(String magId, String imageId) {
		return "http://cdn.magazine.example/iphonefashion/" + magId + "/images/" + imageId + ".jpg";
	}

	private String buildPathJPG(String magId, String imageId) {
		// For example, magId "12" and imageId "c1" give Directory.MAGAZINES + "/12/c1.jpg".
		StringBuilder result = new StringBuilder();
		result.append(Directory.MAGAZINES).append("/").append(magId).append("/").append(imageId).append(".jpg");
		return result.toString();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		Holder holder = new Holder();
		holder.bookCoverImageView = (ImageView) view.findViewById(R.id.cover_imageview);
		holder.bookDateTextView = (TextView) view.findViewById(R.id.book_date);
		holder.book_state_textview = (TextView) view.findViewById(R.id.book_state_textview);
		holder.downloadBar = (ProgressBar) view.findViewById(R.id.progress);
		holder.progressLayout=(RelativeLayout) view.findViewById(R.id.progress_layout);
		view.setTag(holder);
		return view;
	}

	@Override
	public void downloadFailed() {}

	@Override
	public void downloadSuccess() {
		// Rebinding every cell lets bindView ask the loader again, so a cover that was showing the
		// placeholder can now show its image.
		notifyDataSetChanged();
	}

	/**
	 * The ViewHolder Design Pattern
	 */
	public static class Holder {
		ImageView bookCoverImageView;
		TextView  bookDateTextView;
		TextView  book_state_textview;
		ProgressBar downloadBar;
		RelativeLayout progressLayout;
	}
}
