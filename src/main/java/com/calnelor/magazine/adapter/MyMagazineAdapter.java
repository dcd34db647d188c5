/*
 * Binds the customer's locally stored magazines to list rows showing issue date, status text,
 * download progress and cover image. The constructor registers an observer on the customer's
 * magazine URI. Each change requeries through MagazineDBUtil.selectLocal and swaps in the new
 * cursor, and unregisterObserver releases it. Covers are requested from AsynImageLoader on every
 * bind with no in-memory cache, and downloadSuccess triggers a rebind.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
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

public class MyMagazineAdapter extends ResourceCursorAdapter implements
		AsynImageLoader.ImageDownloadListener {
	private Context context;
	private AsynImageLoader imageLoader;
	Bitmap bitmap;
	/**
	 * Appended to the observed URI and passed to selectLocal on each requery.
	 */
	private String customerId;
	private DownloadContentObserver mObserver;

	public MyMagazineAdapter(Context context, Cursor c, String customerId) {
		super(context, R.layout.layout_my_magazine_item, c);
		this.context = context;
		imageLoader = new AsynImageLoader();
		this.customerId = customerId;
		Uri custUri = Uri.withAppendedPath(
				DownloadContentProvider.MAGAZINE_CONTENT_URI, customerId);
		mObserver = new DownloadContentObserver();
		// notifyForDescendants is true, so changes below the customer URI also trigger a requery.
		context.getContentResolver().registerContentObserver(custUri, true,
				mObserver);
	}

	// 数据与视图绑定
	@Override
	public void bindView(View view, Context context,
			Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// The title must be non-null and contain "##". Otherwise split gives a one-element array
		// and ary[1] throws.
		String[] ary = segmentTitle(cursor.getString(cursor
				.getColumnIndex("MAG_TITLE")));

		String magId = cursor.getString(cursor
				.getColumnIndex("MAG_ID"));

		String imageId = cursor.getString(cursor
				.getColumnIndex("MAG_COVER_IMG_ID"));

		// set book date
		viewHolder.bookDate.setText(ary[1]);

		int buttonState = cursor
				.getInt(cursor
						.getColumnIndex("MAG_CLICK_STATE"));
		// States 1 and 2 hide the bar; 2 has its own label. State 1 and every other state show
		// the same label but differ in bar visibility.
		if (buttonState == 1) {
			viewHolder.bookStatus.setText(R.string.mag_look_over);
			viewHolder.downloadBar.setVisibility(View.INVISIBLE);
			viewHolder.downloadBarBG.setVisibility(View.INVISIBLE);
		} else if (buttonState == 2) {
			viewHolder.bookStatus
					.setText(R.string.mag_waiting_download);
			viewHolder.downloadBar.setVisibility(View.INVISIBLE);
			viewHolder.downloadBarBG.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.bookStatus.setText(R.string.mag_look_over);
			viewHolder.downloadBar.setVisibility(View.VISIBLE);
			viewHolder.downloadBarBG.setVisibility(View.VISIBLE);
		}
		// Compares the column's index, not its value, so the max is set whenever MAG_NUM_PAGES is
		// not the cursor's first column.
		if (cursor
				.getColumnIndex("MAG_NUM_PAGES") != 0) {
			viewHolder.downloadBar.setMax(cursor
					.getInt(cursor
							.getColumnIndex("MAG_NUM_PAGES")));
		}
		// Progress is set in every state, including states where the bar is hidden.
		viewHolder.downloadBar.setProgress(cursor
				.getInt(cursor
						.getColumnIndex("MAG_PAGES_COUNT")));

		boolean isAvailiable = SdCardUtil.exists();
		if (isAvailiable) {
			// No in-memory cache here. A null result shows the empty frame until
			// downloadSuccess rebinds.
			Bitmap bitmap = imageLoader.imageDownload(
					buildImgSdPath(magId, imageId),
					buildImgUrl(magId, imageId), this);
			if (bitmap != null) {
				viewHolder.bookImg.setBackgroundDrawable(new BitmapDrawable(
						bitmap));
			} else {
				viewHolder.bookImg.setBackgroundResource(R.drawable.my_magazine_frame);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor,
			ViewGroup parent) {
		// super.newView inflates the layout id given to the constructor.
		View view = super.newView(context, cursor, parent);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.bookImg = (ImageView) view.findViewById(R.id.book_img);
		viewHolder.bookDate = (TextView) view.findViewById(R.id.book_date);
		viewHolder.bookStatus = (TextView) view.findViewById(R.id.status_button);
		viewHolder.downloadBar = (ProgressBar) view.findViewById(R.id.progress);

		viewHolder.downloadBarBG = (LinearLayout) view
				.findViewById(R.id.progress_layout);
		// The holder saves bindView a findViewById call per child on every rebind.
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * [65]##2011年第21期
	 */
	private String[] segmentTitle(String title) {
		// Splits on every "##", so the issue text is the second element.
		return title.split("##");
	}

	private String buildImgUrl(String magId, String imageId) {
		return "http://images.example/iphonefashion/" + magId + "/images/" + imageId
				+ ".jpg";
	}

	/**
	 * Same path scheme as the cover URL: Directory.MAGAZINES/magId/imageId.jpg.
	 */
	private String buildImgSdPath(String magId, String imageId) {
		return new StringBuilder(Directory.MAGAZINES).append("/").append(magId)
				.append("/").append(imageId).append(".jpg")
				.toString();
	}

	private class ViewHolder {
		// 封面
		ImageView bookImg;
		// 期号
		TextView bookDate;
		// 下载状态
		TextView bookStatus;
		// 进度条
		ProgressBar downloadBar;
		LinearLayout downloadBarBG;
	}

	/** Stops the requeries; the screen calls it when it is destroyed. */
	public void unregisterObserver() {
		context.getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void downloadFailed() {
	}

	@Override
	public void downloadSuccess() {
		// Rebinds all rows so bindView requests the covers again.
		notifyDataSetChanged();
	}

	private class DownloadContentObserver extends ContentObserver {
		public DownloadContentObserver() {
			// The Handler binds to the thread that constructs the adapter, and onChange runs
			// there.
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			// changeCursor closes the old cursor, so earlier references to it must not be used
			// afterwards.
			changeCursor(MagazineDBUtil.getInstance(context).selectLocal(
					customerId));
		}
	};
}
