package com.calnelor.magazine.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.utils.DisplayUtil;
import com.calnelor.magazine.utils.ImageLoader;
import com.calnelor.magazine.widget.TextViewMultilineEllipse;

/**
 * 收藏栏游标适配器
 */
public class BookmarkCursorAdapter extends ResourceCursorAdapter {

	private ImageLoader imageLoader = null;

	public BookmarkCursorAdapter(Context context, Cursor c) {
		super(context, R.layout.bookmark_listview_item, c);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		BookmarkItemCache bmCache = (BookmarkItemCache) view.getTag();
		// MAG_TITLE holds the name and date joined by "##". The name is shown from the part before
		// it and the date from the part after it.
		String[] magTitle = splitTitle(cursor.getString(cursor.getColumnIndex("MAG_TITLE")));
		bmCache.magName.setText(magTitle[0]);
		bmCache.magDate.setText(magTitle[1]);
		bmCache.signTimeContent.setText(cursor.getString(cursor.getColumnIndex("MARK_TIME")));
		bmCache.signContent.setMaxLines(2);
		bmCache.signContent.setEllipsis("...");
		bmCache.signContent.setEllipsisMore("");
		bmCache.signContent.setText(cursor.getString(cursor.getColumnIndex("MARK_CONTENT")));
		// 15 dip is converted to pixels first because this setter takes the size in pixels.
		bmCache.signContent.setTextSize(DisplayUtil.dipToPx(context, 15));
		bmCache.signContent.setTextColor(context.getResources().getColor(android.R.color.white));
		
		String imageId = cursor.getString(cursor.getColumnIndex("MAG_IMG_ID"));
		String magId = cursor.getString(cursor.getColumnIndex("MAG_ID"));
		// The cursor position goes to the loader together with the image and magazine ids.
		imageLoader.imLoadding(imageId, magId, bmCache.leftImageView, cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		// Child views are looked up once per inflated row and kept in the tag. bindView then reads
		// the tag instead of searching again, so every row view must come from this newView.
		BookmarkItemCache bmCache = new BookmarkItemCache();
		bmCache.leftImageView = (ImageView) view.findViewById(R.id.left_image_bookmark);
		bmCache.magName = (TextView) view.findViewById(R.id.magazine_name_bookmark);
		bmCache.magDate = (TextView) view.findViewById(R.id.magazine_date_bookmark);
		bmCache.signTimeName = (TextView) view.findViewById(R.id.sign_time_name_bookmark);
		bmCache.signTimeContent = (TextView) view.findViewById(R.id.sign_time_content_bookmark);
		bmCache.signName = (TextView) view.findViewById(R.id.sign_name_bookmark);
		bmCache.signContent = (TextViewMultilineEllipse) view.findViewById(R.id.sign_content_bookmark);
		view.setTag(bmCache);
		return view;
	}

	/**
	 * Returns null for a null title, otherwise the pieces around "##". For example, "X##Y" gives
	 * {"X", "Y"}.
	 */
	public String[] splitTitle(String magTitle) {
		String[] split = null;
		if (magTitle != null) {
			split = magTitle.split("##");
		}
		return split;
	}

	public static class BookmarkItemCache {
		ImageView leftImageView;
		TextView magName;
		TextView magDate;

		TextView signTimeName;
		TextView signTimeContent;
		/** 标签名称 */
		TextView signName;
		/** 标签内容  */
		TextViewMultilineEllipse signContent;
	}
}
