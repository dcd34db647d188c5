/*
 * Lists a magazine's chapters in a popup, each row showing a padded chapter number, a title and a
 * cover. Tapping a row closes the popup and moves the detail view pager to that chapter. bindView
 * records each row's chapter number by row position in indexMap, and the click handler reads that
 * map when the tap happens. Covers load through the async image loader, and its success callback
 * rebinds the rows.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;
import com.calnelor.magazine.widget.YokaViewPager;

import java.util.HashMap;

public class MagazineListWindowAdapter extends ResourceCursorAdapter implements AsynImageLoader.ImageDownloadListener {
	private final static String TAG = "MagazineListWindowAdapter";
	private YokaViewPager viewPager;
	private AsynImageLoader imageLoader;
	/**
	 * Cursor row position to chapter number, rewritten on every bind of that position.
	 */
	private HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
	private Tracer tracer;
	private PopupWindow listWindow;

	public MagazineListWindowAdapter(Context context, Cursor cursor, YokaViewPager viewPager, Tracer tracer, PopupWindow pop) {
		super(context, R.layout.layout_magazine_detail_list_item, cursor);
		this.viewPager = viewPager;
		imageLoader = new AsynImageLoader();
		this.tracer = tracer;
		listWindow = pop;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		String magId = cursor.getString(cursor.getColumnIndex("MAG_ID"));

		int chapterIndex = cursor.getInt(cursor.getColumnIndex("CHAPTER_INDEX"));
		
		String title = cursor.getString(cursor.getColumnIndex("CHAPTER_NAME"));
		int rowPosition = cursor.getPosition();
		indexMap.put(rowPosition, chapterIndex);

		String coverImgId = cursor.getString(cursor.getColumnIndex("CHAPTER_COVER_IMG_ID"));
		// Only the part after the last '/' is kept; for example, "covers/ch3.jpg" becomes
		// "ch3.jpg", and the name part "ch3" from the split then builds both the SD path and the
		// URL.
		coverImgId = coverImgId.substring(coverImgId.lastIndexOf('/') + 1);
		String[] ary = segmentFile(coverImgId);
		
		// Chapter numbers are padded to three digits; for example, 7 shows as "007" and 42 as
		// "042".
		holder.list_win_book_num.setText(num2Str(String.valueOf(chapterIndex), '0', 3));
		holder.list_win_book_title.setText(title);

		Bitmap bm = imageLoader.imageDownload(buildImgSdPath(magId, ary[0]), buildImgUrl(magId, ary[0]), this);

		if (bm != null) {
			holder.list_win_book_img.setBackgroundDrawable(new BitmapDrawable(bm));
		} else {
			holder.list_win_book_img.setBackgroundColor(0xffbdbdbd);
		}
		// Backgrounds alternate by row position, so even and odd rows look different.
		if (rowPosition % 2 == 0) {
			view.setBackgroundResource(R.drawable.list_win_item_bg_w);
		} else {
			view.setBackgroundResource(R.drawable.list_win_item_bg);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracer.trace("94");
				if (listWindow.isShowing()) {
					listWindow.dismiss();
				}
				// 按照章节号
				if (indexMap.get(rowPosition) - 1 != viewPager.getCurrentItem()) {
					viewPager.setPositionViewNormal(viewPager.getCurrentItem());
				}
				viewPager.setCurrentItem(indexMap.get(rowPosition) - 1, false);
				// When the detail screen's switch is on, the target page is also stored in its
				// static field.
				if (MagazineDetailActivity.broadcastSwitch) {
					MagazineDetailActivity.refreshCurrent = indexMap.get(rowPosition) - 1;
				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		YokaLog.d(TAG, "newView()");
		View view = super.newView(context, cursor, parent); 
		ViewHolder holder = new ViewHolder();
		holder.list_win_book_num = (TextView) view.findViewById(R.id.list_win_book_num);
		holder.list_win_book_title = (TextView) view.findViewById(R.id.list_win_book_title);
		holder.list_win_book_img = (ImageView) view.findViewById(R.id.list_win_book_img);
		view.setTag(holder);
		return view;
	}

	private String buildImgUrl(String magId, String imageId) {
		return "http://cdn.magazine.example/iphonefashion/" + magId + "/images/" + imageId + ".jpg";
	}

	private String buildImgSdPath(String magId, String imageId) {
		StringBuilder result = new StringBuilder();
		result.append(Directory.MAGAZINES).append("/").append(magId).append("/").append(imageId).append(".jpg");
		return result.toString();
	}

	/**
	 * segment the file name.
	 * @param fileName file name.
	 * @return array of string.
	 */
	private String[] segmentFile(String fileName) {
		// The dot is escaped because split takes a regular expression; "ch3.jpg" gives ["ch3",
		// "jpg"].
		return fileName.split("\\.");
	}

	/**
	 * change num  to  String and  prepend  appendChr  until it reaches  lenght. 
	 * @param num
	 * @param appendChr
	 * @return  the padded num, or null if num is longer than lenght
	 */

	private String num2Str(String num, char appendChr, int lenght) {
		String rtStr = null;
		
		// For example, num "7", char '0' and length 3 give a gap of 2, so two zeros are prepended
		// to make "007".
		if (lenght > 0 && num.length() <= lenght) {
			int size = num.length();
			int chazhi = lenght - size;
			rtStr = num;
			for (int i = 0; i < chazhi; i++) {
				rtStr = appendChr + rtStr;
			}
		}
		return rtStr;
	}

	private final class ViewHolder {
		private TextView list_win_book_num;
		private TextView list_win_book_title;
		private ImageView list_win_book_img;
	}

	@Override
	public void downloadFailed() {}

	@Override
	public void downloadSuccess() {
		// Rebinds all rows so bindView asks the loader again and can show a cover that has now
		// arrived.
		notifyDataSetChanged();
	}
}
