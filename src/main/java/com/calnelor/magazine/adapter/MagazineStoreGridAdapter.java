/*
 * Binds magazine rows from a cursor to grid cells that show the issue date, the download state
 * with a progress bar, and a cover image. Covers come from AsynImageLoader and are kept in a
 * soft-reference cache keyed by magazine id. The constructor registers three content observers.
 * The one on the customer's magazine URI requeries through MagazineDBUtil and swaps the cursor,
 * while the insert-start and insert-finish observers toggle isInsert so that requeries are skipped
 * between those two notifications. downloadSuccess triggers a rebind once a cover arrives, and
 * unregisterObservers must be called to release all three observers.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MagazineStoreGridAdapter extends ResourceCursorAdapter implements
		AsynImageLoader.ImageDownloadListener {
	/**
	 * Used both as the last path segment of the observed URI and as the argument of the requery.
	 */
	private String customerId;
	/**
	 * Set true by InsertStartContentObserver and false by InsertFinishContentObserver. While it is
	 * true, DownloadContentObserver ignores changes and keeps the current cursor.
	 */
	private boolean isInsert = false;
	private DownloadContentObserver mObserver;
	private InsertStartContentObserver startmObserver;
	private InsertFinishContentObserver finishmObserver;

	public MagazineStoreGridAdapter(Context context, String customerId,
			Cursor c) {
		super(context, R.layout.layout_magazine_store_gridview_item, c);
		mContext = context;
		this.customerId = customerId;
		// notifyForDescendants is true, so a change at any URI below the customer id also triggers
		// a requery.
		Uri custUri = Uri.withAppendedPath(
				DownloadContentProvider.MAGAZINE_CONTENT_URI, customerId);
		mObserver = new DownloadContentObserver();
		context.getContentResolver().registerContentObserver(custUri, true,
				mObserver);

		// The start and finish URIs hang off the same base URI as the customer URI, and their
		// observers only flip isInsert.
		Uri startUri = Uri.withAppendedPath(
				DownloadContentProvider.MAGAZINE_CONTENT_URI, DownloadContentProvider.INSERT_START_URI);
		startmObserver = new InsertStartContentObserver();
		context.getContentResolver().registerContentObserver(startUri, true,
				startmObserver);

		Uri finishUri = Uri.withAppendedPath(
				DownloadContentProvider.MAGAZINE_CONTENT_URI, DownloadContentProvider.INSERT_FINISH_URI);
		finishmObserver = new InsertFinishContentObserver();
		context.getContentResolver().registerContentObserver(finishUri, true,
				finishmObserver);
	}

	/**
	 * Stops the three observers; the hosting screen calls it when it is destroyed.
	 */
	public void unregisterObservers() {
		mContext.getContentResolver().unregisterContentObserver(mObserver);
		mContext.getContentResolver().unregisterContentObserver(startmObserver);
		mContext.getContentResolver().unregisterContentObserver(finishmObserver);
	}

	/**
	 * Keyed by magazine id, not by file path. Soft references let the GC reclaim bitmaps under
	 * memory pressure, and cleared entries are pruned in addBitmapToCache.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	private Context mContext;
	private AsynImageLoader asynImageLoader = new AsynImageLoader();

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was attached in newView, so the child views are looked up only once per
		// inflated cell.
		Holder holder = (Holder) view.getTag();
		String title = cursor.getString(cursor
				.getColumnIndex("MAG_TITLE"));
		String magId = cursor.getString(cursor
				.getColumnIndex("MAG_ID"));
		String imageId = cursor.getString(cursor
				.getColumnIndex("MAG_COVER_IMG_ID"));

		// Title is expected as "prefix##date", and only the part after the first "##" is shown.
		// Without "##", the date text is left empty.
		holder.bookDateTextView.setText("");
		if (title != null && !title.trim().equals("")) {
			String[] strs = title.split("##");
			if (strs != null && strs.length > 1) {
				String bookData = strs[1];
				holder.bookDateTextView.setText(bookData);
			}
		} else {
			YokaLog.e(TAG, " title info is null");
			if (cursor != null && cursor.isClosed()) {
				YokaLog.e(TAG, " cursor is colse");
			} else {
				YokaLog.e(TAG, " cursor is null");
			}
		}
		// 0 means downloading and is the only state that shows the bar. 1 means finished, 2 means
		// waiting, and any other value shows the "none" label.
		int downloadState = cursor.getInt(cursor
				.getColumnIndex("MAG_CLICK_STATE"));

		if (downloadState == 0) {
			holder.book_state_textview.setText(mContext.getResources()
					.getString(R.string.mag_load_doing));
			holder.downloadBar.setVisibility(View.VISIBLE);
			holder.progressLayout.setVisibility(View.VISIBLE);

			// The bar shows pages fetched against total pages; for example, 12 of 40 fills it to
			// 30%.
			int index = cursor.getInt(cursor
					.getColumnIndex("MAG_PAGES_COUNT"));

			int max = cursor.getInt(cursor
					.getColumnIndex("MAG_NUM_PAGES"));

			holder.downloadBar.setMax(max);
			holder.downloadBar.setProgress(index);
		} else if (downloadState == 1) {
			holder.book_state_textview.setText(mContext.getResources()
					.getString(R.string.mag_load_finish));
			holder.downloadBar.setVisibility(View.INVISIBLE);
			holder.progressLayout.setVisibility(View.INVISIBLE);
		} else if (downloadState == 2) {
			holder.book_state_textview.setText(mContext.getResources()
					.getString(R.string.mag_waiting_download));
			holder.downloadBar.setVisibility(View.INVISIBLE);
			holder.progressLayout.setVisibility(View.INVISIBLE);
		} else {
			holder.book_state_textview.setText(mContext.getResources()
					.getString(R.string.mag_load_none));
			holder.downloadBar.setVisibility(View.INVISIBLE);
			holder.progressLayout.setVisibility(View.INVISIBLE);
		}
		// This compares the column's index, not its value, so the max is re-applied for every
		// state whenever MAG_NUM_PAGES is not the cursor's first column.
		if (cursor.getColumnIndex("MAG_NUM_PAGES") != 0) {
			holder.downloadBar.setMax(cursor.getInt(cursor
					.getColumnIndex("MAG_NUM_PAGES")));
		}

		// Without storage the cover view is not touched at all, so a recycled cell keeps the
		// background from its previous binding.
		boolean isAvailiable = SdCardUtil.exists();
		if (isAvailiable) {

			// On a cache miss the loader either returns a bitmap at once or returns null and later
			// calls downloadSuccess, which rebinds the grid.
			if (getBitmapFromCache(magId) == null) {
				Bitmap bitmap = asynImageLoader.imageDownload(
						buildPathJPG(magId, imageId),
						buildImgUrl(magId, imageId), this);

				if (bitmap != null) {
					holder.bookCoverImageView
							.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} else {
					holder.bookCoverImageView
							.setBackgroundResource(R.drawable.load_default);
				}

				// A null bitmap is also stored, but its reference yields null, so the next bind
				// misses again and retries the loader. Such entries are removed on a later add.
				addBitmapToCache(bitmap, magId);
			} else {
				holder.bookCoverImageView
						.setBackgroundDrawable(new BitmapDrawable(
								getBitmapFromCache(magId)));
			}
		}
	}

	/**
	 * Remote cover address built from the same magId/imageId pair as the local path below.
	 */
	private String buildImgUrl(String magId, String imageId) {
		return "http://images.example/iphonefashion/" + magId + "/images/" + imageId
				+ ".jpg";
	}

	/**
	 * Local file path handed to the loader for the same cover:
	 * Directory.MAGAZINES/magId/imageId.jpg.
	 */
	private String buildPathJPG(String magId, String imageId) {
		return new StringBuilder(Directory.MAGAZINES).append("/").append(magId)
				.append("/").append(imageId).append(".jpg")
				.toString();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// super.newView inflates the layout id given to the constructor.
		View view = super.newView(context, cursor, parent);
		Holder holder = new Holder();
		holder.bookCoverImageView = (ImageView) view
				.findViewById(R.id.cover_imageview);
		holder.bookDateTextView = (TextView) view.findViewById(R.id.book_date);
		holder.book_state_textview = (TextView) view
				.findViewById(R.id.book_state_textview);
		holder.downloadBar = (ProgressBar) view.findViewById(R.id.progress);

		holder.progressLayout = (LinearLayout) view
				.findViewById(R.id.progress_layout);
		view.setTag(holder);
		return view;
	}

	/**
	 * Per-cell view references, stored as the view tag and read back in bindView.
	 */
	public static class Holder {
		ImageView bookCoverImageView;
		TextView bookDateTextView;
		TextView book_state_textview;
		ProgressBar downloadBar;
		LinearLayout progressLayout;
	}

	/**
	 * A failed download leaves the default cover in place.
	 */
	@Override
	public void downloadFailed() {
	}

	@Override
	public void downloadSuccess() {
		// Rebinds every visible cell, so bindView asks the loader again for covers that were
		// missing.
		notifyDataSetChanged();
	}

	/**
	 * 将图片添加到缓存
	 */
	private synchronized void addBitmapToCache(Bitmap bitmap, String fileName) {
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
		// 在添加和删除做任何操作前，先清除HashMap中已经被GC的软引用对象
		Set<String> set = imageCache.keySet();
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			String key = it.next();
			if (imageCache.get(key).get() == null) {
				it.remove();
				imageCache.remove(key);
			}
		}

		// put replaces any earlier entry for the same magazine id.
		imageCache.put(fileName, softBitmap);
	}

	/**
	 * Returns null both when the id was never cached and when its bitmap has been collected.
	 */
	private synchronized Bitmap getBitmapFromCache(String fileName) {
		SoftReference<Bitmap> softBitmap = imageCache.get(fileName);
		if (softBitmap == null) {
			return null;
		}
		return softBitmap.get();
	}

	private Bitmap loadLocalBitmap(String localPath, int sampleSize) {
		Bitmap bitmap = null;
		InputStream stream = null;
		try {
			stream = new FileInputStream(localPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, o);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		int i = 0;
		try {
			stream = new FileInputStream(localPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		while (true) {
			if (o.outWidth >> i > sampleSize || o.outHeight >> i > sampleSize) {
				i++;
			} else {
				break;
			}
		}

		try {
			stream = new FileInputStream(localPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		o.inSampleSize = 3;
		o.inJustDecodeBounds = false;
		try {
			bitmap = BitmapFactory.decodeStream(stream, null, o);
		} catch (OutOfMemoryError e) {
			bitmap = null;
			System.gc();
		}
		return bitmap;
	}

	private static final String TAG = "MagazineStoreGridAdapter";

	/**
	 * Its Handler is created on the thread that builds the adapter, so onChange and the isInsert
	 * checks run on that thread.
	 */
	private class DownloadContentObserver extends ContentObserver {
		public DownloadContentObserver() {
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			if (!isInsert) {
				// changeCursor closes the previous cursor before the adapter switches to the fresh
				// query.
				changeCursor(MagazineDBUtil.getInstance(mContext)
						.selectAllVisibleBookMagByGroup(customerId));
			}
		}
	};

	private class InsertStartContentObserver extends ContentObserver {
		public InsertStartContentObserver() {
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			isInsert = true;
		}
	};

	private class InsertFinishContentObserver extends ContentObserver {
		public InsertFinishContentObserver() {
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			// Clearing the flag alone does not requery; the next change on the customer URI does
			// that.
			isInsert = false;
		}
	};

}
