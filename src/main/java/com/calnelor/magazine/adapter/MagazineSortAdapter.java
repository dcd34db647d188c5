/*
 * Lists magazine groups with a name and an icon chosen from the group's customer ID. When all rows
 * at 64dp would not fit the screen height, one fixed row height is computed at construction and
 * applied to each newly inflated name view. The adapter keeps the caller's list itself, so insert
 * and remove change that list directly.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.entities.DeviceInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.utils.DeviceInfoUtil;
import com.calnelor.magazine.utils.DisplayUtil;

import java.util.ArrayList;

public class MagazineSortAdapter extends BaseAdapter {
	private ArrayList<MagazineGroup> groups = new ArrayList<MagazineGroup>();
	Context context;
	LayoutInflater mInflater;
	boolean screenIsSmall=false;
	RelativeLayout.LayoutParams params;
	public MagazineSortAdapter(Context context, ArrayList<MagazineGroup> data) {
		this.context=context;
		mInflater = LayoutInflater.from(context);
		// The caller's list is kept, not copied, so changes made through insert and remove are
		// visible to the caller, and the reverse also holds.
		groups = data;
		if(checkScreen()){
			screenIsSmall=true;
			// A single params object is built here and shared by all rows; it is sized from the
			// group count at construction and is not recomputed after insert or remove.
			params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getItemHight());
		}else{
			screenIsSmall=false;
		}
	}
	
	private boolean checkScreen(){
		DeviceInfo info = DeviceInfoUtil.getDeviceInfo(context);
		// Row heights plus 120 px of margin are compared with the screen height; for example, 10
		// groups at 128 px each (64dp at density 2) need 1400 px, which is more than a 1280 px
		// screen.
		int need = DisplayUtil.dipToPx(context, 64.0F) * groups.size() + 2 * 60;
		int hight = info.getScreenHeight();
		if(need > hight){
			return true;
		}else{
			return false;
		}
	}
	
	private int getItemHight(){
		DeviceInfo info = DeviceInfoUtil.getDeviceInfo(context);
		int need = 2 * 60;
		// The space left after the margin is split evenly; in the example above, (1280 - 120) / 10
		// gives 116 px per row.
		return (info.getScreenHeight() - need) / (groups.size());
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
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hold;
		if (convertView == null) {
			hold = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_magazine_sort_listview_item, null);
			hold.name = (TextView) convertView.findViewById(R.id.name);
			// The fixed height is applied only when a view is inflated; recycled views already
			// carry it.
			if(screenIsSmall){
				hold.name.setLayoutParams(params);
			}
			hold.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(hold);
		} else {
			hold = (ViewHolder) convertView.getTag();
		}
		MagazineGroup mag = getItem(position);
		if(mag!=null){
			hold.name.setText(mag.getName());
			hold.image.setImageResource(getImageFromCustomId(mag.getCustomerId()));
		}
		return convertView;
	}

	public void remove(MagazineGroup mag) {
		// Unlike insert, this does not call notifyDataSetChanged, so the caller must do that to
		// refresh the list.
		groups.remove(mag);
	}

	public void insert(MagazineGroup mag, int position) {
		groups.add(position, mag);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView name;
		ImageView image;
	}
	
	/**
	 * 根据ID 设置对应的资源
	 */
	private int getImageFromCustomId(String customerid){
		int ret=0;
		// The customer ID must parse as an int, or Integer.parseInt throws NumberFormatException;
		// each case pairs a three-digit ID with a one-digit ID for the same icon, and any other
		// value gets the default icon.
		int id = Integer.parseInt(customerid);
		switch(id){
		case 831:
		case 0:
			ret=R.drawable.nanrenxingqing;
			break;
		case 833:
		case 5:
			ret=R.drawable.meirong;
			break;
		case 834:
		case 6:
			ret=R.drawable.nanrenshishagn;
			break;
		case 835:
		case 2:
			ret=R.drawable.shehuaxiangshou;
			break;
		case 836:
		case 7:
			ret=R.drawable.mignxingbagua;
			break;
		case 837:
		case 3:
			ret=R.drawable.qichezuojia;
			break;
			
		case 853:
		case 4:
			ret=R.drawable.chihewanle;
			break;
		default:
			ret=R.drawable.shizhuagndapei;
		}
		return ret;
	}
}
