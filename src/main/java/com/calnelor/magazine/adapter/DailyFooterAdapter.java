package com.calnelor.magazine.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.utils.DailyReadStateRecord;

import java.util.ArrayList;

public class DailyFooterAdapter extends BaseAdapter{

	/**其他新闻列表**/
	private ArrayList<OtherDailyNews> mOtherNews;
	private Context context;
	LayoutInflater mInflater;

	/**存储已读的ID**/
	private ArrayList<Integer> alreadyReadIds;

	public DailyFooterAdapter(Context context,ArrayList<OtherDailyNews> otherNews) {
		mOtherNews = otherNews;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		// Read ids are loaded once, by the first item's date, so all items are expected to share
		// that date. A null or empty list leaves alreadyReadIds null.
		if(mOtherNews != null && mOtherNews.size()>0){
			String date = mOtherNews.get(0).getDate();
			alreadyReadIds = DailyReadStateRecord.getInstance(context).getMarkIdsByDate(date);	
		}
	}
	@Override
	public int getCount() {
		// mOtherNews must be non-null here, even when it is empty.
		return mOtherNews.size();
	}

	@Override
	public OtherDailyNews getItem(int position) {
		return mOtherNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mOtherNews.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.layout_dailynews_footer_listview_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.dailynews_footer_title);
		ImageView rightImage = (ImageView) convertView.findViewById(R.id.dailynews_footer_right_image);
		OtherDailyNews otherNews = mOtherNews.get(position);
		title.setText(otherNews.getTitle());
		// Without a read record, the title keeps the colour from the layout or from the recycled
		// view.
		if(alreadyReadIds != null){
			// getId is boxed, so contains compares by Integer value.
			if(alreadyReadIds.contains(otherNews.getId())){
				System.out.println("字体改变灰色");
				rightImage.setBackgroundResource(R.drawable.daily_right_arrows);
				title.setTextColor(context.getResources().getColor(R.color.daily_item_textview_color));
			}else{
				rightImage.setBackgroundResource(R.drawable.daily_right_arrows_press);
				title.setTextColor(Color.BLACK);
			}
		}
		return convertView;
	}
}
