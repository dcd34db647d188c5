/*
 * Feeds a gallery from a list of DailyNews items and makes it appear endless. A non-empty list
 * reports Integer.MAX_VALUE items, and every position wraps modulo the list size. getView ignores
 * convertView and reuses views from its own three-slot array indexed by position modulo 3. Each
 * image is requested from AsynImageLoader with a date-based storage path, and the date overlay is
 * shown only when a bitmap is available. downloadSuccess refreshes the gallery once a download
 * completes.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.FileUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.io.File;
import java.util.ArrayList;

public class MagazineStoreTopGallaryAdapter extends BaseAdapter implements
		AsynImageLoader.ImageDownloadListener {

	/**
	 * Static, so every instance shares one list, and the constructor or setData of any instance
	 * replaces it for all of them.
	 */
	public static ArrayList<DailyNews> dailyLists = null;

	private AsynImageLoader asynLoader;

	private Context context;

	public static class ViewHolder {
		public LinearLayout dateLinearLayout;
		public TextView dateMonth;
		public TextView dateDay;
		public ImageView imageView;
	}


	public MagazineStoreTopGallaryAdapter(Context context,
			ArrayList<DailyNews> dailyNewsList) {
		this.context = context;
		dailyLists = dailyNewsList;
		asynLoader = new AsynImageLoader();
	}

	public void setData(ArrayList<DailyNews> dailyNews) {
		// Swaps the list without notifying the gallery, so a refresh must come from the caller.
		dailyLists = dailyNews;
	}

	// 返回极大值以实现循环滚动
	@Override
	public int getCount() {
		// The list must be non-null. With 5 items the count is Integer.MAX_VALUE, and position 12
		// maps to item 12 % 5 = 2.
		if (dailyLists.size() == 0) {
			return 0;
		} else {
			return Integer.MAX_VALUE;
		}
	}

	@Override
	public DailyNews getItem(int position) {
		if (dailyLists.size() == 0) {
			return null;
		} else {
			return dailyLists.get(position % dailyLists.size());
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 最近3次的view对象
	 */
	private View[] mRecycler = new View[mRecycleBinMax];
	/**
	 * 回收策略
	 */
	private static final int mRecycleBinMax = 3;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vHolder;
		View view;
		// Slots are picked by position modulo 3, so positions 7, 8 and 9 use slots 1, 2 and 0, and
		// position 10 reuses the view built for 7.
		if (mRecycler[position % mRecycleBinMax] == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.magazine_store_top_gallary_item, null);
			vHolder = new ViewHolder();
			vHolder.dateLinearLayout = (LinearLayout) view
					.findViewById(R.id.gallery_item_date_linearlayout);
			vHolder.dateMonth = (TextView) view
					.findViewById(R.id.gallery_item_date_month);
			vHolder.dateDay = (TextView) view
					.findViewById(R.id.gallery_item_date_day);
			vHolder.imageView = (ImageView) view
					.findViewById(R.id.gallery_item_image);
			vHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setTag(vHolder);
			mRecycler[position % mRecycleBinMax] = view;
		} else {
			view = mRecycler[position % mRecycleBinMax];
			vHolder = (ViewHolder) view.getTag();
		}

		// Only reached when getCount is non-zero, so the list is non-empty and the modulo is
		// defined.
		DailyNews dailyNew = dailyLists.get(position % dailyLists.size());
		FileUtil.YokaDate yokaDate = FileUtil.formatSpecialDate(dailyNew.getListDate());

		// Returns a bitmap if one is available now. Otherwise the placeholder shows until
		// downloadSuccess triggers a refresh.
		Bitmap bitmap = asynLoader.imageDownload(
				buildSdPath(dailyNew, yokaDate), dailyNew.getImages(), this);
		if (bitmap != null) {
			vHolder.imageView.setImageBitmap(bitmap);
			vHolder.dateLinearLayout.setVisibility(View.VISIBLE);
			vHolder.dateMonth.setText(yokaDate.getYokaMonth());
			vHolder.dateDay.setText(yokaDate.getYokaDay());
		} else {
			vHolder.dateLinearLayout.setVisibility(View.INVISIBLE);
			vHolder.imageView.setImageResource(R.drawable.mag_store_gallary_image);
		}
		return view;
	}

	public int galleryPosition = 0;

	private String buildSdPath(DailyNews daily, FileUtil.YokaDate yokaDate) {
		// The directory is DAILY_NEWS_PATH followed by the item's year, month and day
		// concatenated, and the file is named after the item's id.
		return Directory.DAILY_NEWS_PATH + yokaDate.getYokaYear()
				+ yokaDate.getYokaMonth() + yokaDate.getYokaDay()
				+ File.separator + daily.getId() + ".jpg";
	}

	@Override
	public void downloadSuccess() {
		YokaLog.d("MagazineStoreTopGallaryAdapter",
				"IMAGE DOWNLOAD SUCCESS>>>>>>>>>>>>>>>>>>>>>>>");
		this.notifyDataSetChanged();
	}

	@Override
	public void downloadFailed() {

	}
}
