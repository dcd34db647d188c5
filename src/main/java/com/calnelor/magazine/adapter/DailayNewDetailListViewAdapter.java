package com.calnelor.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.AsynImageLoader.ImageDownloadListener;
import com.calnelor.magazine.utils.FileUtil;
import com.calnelor.magazine.utils.FileUtil.YokaDate;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * 每日要闻详情页、listview适配器
 */
public class DailayNewDetailListViewAdapter extends BaseAdapter implements ImageDownloadListener {
	private LayoutInflater inflater;
	private int windowWidth;
	private ArrayList<String> contents = new ArrayList<String>();
	private AsynImageLoader imageLoader;
	/** 当前显示的内容 **/
	private DailyNews daily;
	private String dirPath;
	private Context mContext;
	View headerView, footerView;

	/**
	 * Holds every holder ever created, so forceClearCache can reset their images to the default.
	 */
	private ArrayList<ViewHolder> allView = new ArrayList<ViewHolder>();
	
	/**
	 * Every bitmap bound to a row is kept here so destroyBitmap can recycle them together. Views
	 * showing them must not draw afterwards.
	 */
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

	public DailayNewDetailListViewAdapter(Context context, DailyNews daily, int windowWidth) {
		this.inflater = LayoutInflater.from(context);
		this.windowWidth = windowWidth;
		this.imageLoader = new AsynImageLoader();
		this.imageLoader.setBitmapNotCompress(true);
		this.mContext = context;
		updateData(daily);
	}

	public View getFooterView() {
		return footerView;
	}
	
	public void destroyBitmap(){
		if(null != bitmapList){
			for(Bitmap m:bitmapList){
				if(null!=m && !m.isRecycled()){
					m.recycle();
				}
			}
		}
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	/**
	 * initData appends to contents without clearing it, so call clearCache or forceClearCache
	 * first to avoid duplicate rows. daily must be non-null here because buildSdPath reads its
	 * list date.
	 */
	public void updateData(DailyNews daily) {
		initData(daily);
		this.daily = daily;
		dirPath = buildSdPath();
		notifyDataSetChanged();
	}

	// 根据当前选项返回图片路径
	private String buildSdPath() {
		YokaDate yokaDate = FileUtil.formatSpecialDate(daily.getListDate());
		// Year, month and day are joined without separators, giving one folder per day.
		return Directory.DAILY_NEWS_PATH + yokaDate.getYokaYear() + yokaDate.getYokaMonth() + yokaDate.getYokaDay() + File.separator;
	}

	public void clearCache() {
		contents.clear();
		imageLoader.clearCache();
		allView.clear();
	}

	/**
	 * 说明: 清空内容并将所有item的图片重置为默认图 </br>
	 **/
	public void forceClearCache() {
		contents.clear();
		for (int i = 0; i < allView.size(); i++) {
			ViewHolder vh = allView.get(i);
			vh.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.daily_load_default));
		}
		allView.clear();
	}

	/** 加载数据 */
	private void initData(DailyNews daily) {
		String orginalContent = "";
		if (null != daily && !TextUtils.isEmpty(daily.getContents())) {
			orginalContent = daily.getContents();
		} else {
			return;
		}
		String[] frist = orginalContent.split("\\[img\\]");
		if (null != frist && frist.length > 0) {
			for (int i = 0; i < frist.length; i++) {
				String content = frist[i];
				if (!TextUtils.isEmpty(content)) {
					String[] secStrings = content.split("\\[\\/img\\]");
					if (null != secStrings && secStrings.length > 0) {
						for (int j = 0; j < secStrings.length; j++) {
							String itemString = secStrings[j];
							if (!TextUtils.isEmpty(itemString)) {
								contents.add(itemString);
							}
						}
					}
				}
			}

		}
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 字符串是否以\n 结束 */
	private boolean isLineFeed(String str) {
		return StringUtils.endsWith(str, "\n");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_image, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
			allView.add(viewHolder);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String content = contents.get(position);
		// Only http and https segments become images; anything else is shown as text.
		if (URLUtil.isNetworkUrl(content)) {
			viewHolder.imageView.setVisibility(View.VISIBLE);
			viewHolder.textView.setVisibility(View.GONE);
			// The cache file name is the text after the last "/". URLs with the same final name
			// share one file.
			int index = content.lastIndexOf("/") + 1;
			String fileName = content.substring(index, content.length());
			String path = dirPath + fileName;
			// On null the default image is shown. downloadSuccess then refreshes the list so this
			// row binds again.
			Bitmap bitmap = imageLoader.imageDownload(path, content, this);
			if (bitmap != null) {
				// The same bitmap may be added once per bind; the isRecycled check in
				// destroyBitmap lets it be recycled only once.
				bitmapList.add(bitmap);

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// The image is scaled to the window width. For example, a 400x300 bitmap with
				// windowWidth 800 gives scale 2.0 and height 600.
				float sacle = (windowWidth / (float) width);

				LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (height * sacle));
				viewHolder.imageView.setLayoutParams(lp);

				viewHolder.imageView.setImageBitmap(bitmap);
			} else {
				// 默认图片 控件大小
				LayoutParams params = viewHolder.imageView.getLayoutParams();
				viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.daily_load_default));
				if (params != null) {
					System.out.println("*******has**********");
					// The cast requires the image view's parent in the layout to be a
					// LinearLayout.
					android.widget.LinearLayout.LayoutParams relatePars = (android.widget.LinearLayout.LayoutParams) params;
					relatePars.height = LayoutParams.WRAP_CONTENT;
					relatePars.width = LayoutParams.WRAP_CONTENT;
					relatePars.gravity = Gravity.CENTER;
				}
			}
		} else {
			viewHolder.imageView.setVisibility(View.GONE);
			viewHolder.textView.setVisibility(View.VISIBLE);
			// Each text segment is made to end with a newline so it stays separated from the next
			// row.
			if (!isLineFeed(content)) {
				content += "\n";
			}
			viewHolder.textView.setText(content);
			LayoutParams params = viewHolder.textView.getLayoutParams();
			if (params != null) {
				android.widget.LinearLayout.LayoutParams relatePars = (android.widget.LinearLayout.LayoutParams) params;
				relatePars.height = LayoutParams.WRAP_CONTENT;
				relatePars.width = LayoutParams.WRAP_CONTENT;
				relatePars.gravity = Gravity.CENTER;
			}
		}
		return convertView;
	}

	@Override
	public void downloadFailed() {

	}

	@Override
	public void downloadSuccess() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}

}
