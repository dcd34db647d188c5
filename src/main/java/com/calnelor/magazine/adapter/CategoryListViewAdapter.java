package com.calnelor.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.MagazineGroup;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * 书架中的分类listview适配器
 */
public class CategoryListViewAdapter extends BaseAdapter{
	List<MagazineGroup> groups;
	private LayoutInflater layoutInflater;
	private Context mContext;
	public CategoryListViewAdapter(Context context, List<MagazineGroup> groups) {
		this.mContext = context;
		this.groups = groups;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return groups.size();
	}
	@Override
	public MagazineGroup getItem(int position) {
		return groups.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The holder is only built when a row is inflated; recycled rows reuse the one in their
		// tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.layout_magazine_category_item, null);
			viewHolder = new ViewHolder();
			viewHolder.magazineLogo = (ImageView) convertView.findViewById(R.id.magazine_type_img);
			viewHolder.magazineType = (TextView) convertView.findViewById(R.id.magazine_type_text);
			viewHolder.magazineCount = (TextView) convertView.findViewById(R.id.magazine_count); 
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.magazineType.setText(groups.get(position).getName());
		// The count is read from the database on every bind, keyed by the group's customerId.
		// Adding "" turns the number into text.
		viewHolder.magazineCount.setText(MagazineDBUtil.getInstance(mContext).getCategoryCount(groups.get(position).getCustomerId())+"");
		//加载图片
		 FileInputStream fis;
		 try {
			// The icon file is named after the customerId. For example, customerId 3 reads
			// GROUP_ICON_PATH + "3.png".
			fis = new FileInputStream(Directory.GROUP_ICON_PATH+groups.get(position).getCustomerId() +".png");
		    Bitmap bitmap = BitmapFactory.decodeStream(fis);
		    fis.close();
		    // If the file cannot be decoded, the logo view is left as it was.
		    if(bitmap!=null){
		    	viewHolder.magazineLogo.setImageBitmap(bitmap);
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	private class ViewHolder{
		private ImageView magazineLogo;
		private TextView magazineType, magazineCount;
	}
}
