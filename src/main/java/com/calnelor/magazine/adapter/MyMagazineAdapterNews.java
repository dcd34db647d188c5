/*
 * Shows a flat list of magazines as a grid of two covers per row, with a group header on the row
 * where each group starts, and handles selecting covers for deletion or opening one. getView runs
 * initView first, which stores the row's ViewHolder in the shared holder field. Then setView picks
 * the pair of entries for the row, and showView, setShowVisible and setGroupIcon write them into
 * that holder, so this order must hold. The group-to-row map that decides where headers show is
 * rebuilt by changeData and extended by setShowVisible. Selection lives in each entry's delete
 * flag and in the static list, counter and edit-mode fields of MyMagazineActivityNews, and
 * finished cover downloads call back into downloadSuccess to redraw.
 */
package com.calnelor.magazine.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.MyMagazineInfo;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.SdCardUtil;
import com.calnelor.magazine.utils.Tracer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的杂志适配器
 * 
 */
public class MyMagazineAdapterNews extends BaseAdapter implements AsynImageLoader.ImageDownloadListener {

	private Context mContext;
	private Tracer tracer;
	private LayoutInflater mInflater;
	/**
	 * Flat list in display order; row r shows entries 2r and 2r+1.
	 */
	private ArrayList<MyMagazineInfo> list;
	private AsynImageLoader imageLoader;
	/**
	 * Group name to the row index whose header is shown for that group.
	 */
	private HashMap<String, Integer> map;
	/**
	 * Shows the number of covers selected in edit mode, written by setEditCount.
	 */
	private TextView editTextView;

	/**
	 * 构造器，完成必要初始化
	 */
	@SuppressLint("UseSparseArrays")
	public MyMagazineAdapterNews(Context context, ArrayList<MyMagazineInfo> list, TextView editText) {
		this.mContext = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(mContext);
		this.imageLoader = new AsynImageLoader();
		this.map = new HashMap<String, Integer>();
		this.tracer = new Tracer(mContext);
		this.editTextView = editText;
	}

	/**
	 * Rows are half the entries rounded up: 5 entries give 2 + 1 = 3 rows.
	 */
	public int getCount() {
		int count = list.size() / 2;
		if(list.size() % 2 == 1) {
			count++;
		}
		return count;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		ImageView bookImg1;
		TextView bookDate1;
		TextView bookStatus1;
		ProgressBar downloadBar1;
		LinearLayout downloadBarBG1;
		FrameLayout frameLayout1;
		ImageView bookImgDel1;
		ImageView bookImg2;
		TextView bookDate2;
		TextView bookStatus2;
		ProgressBar downloadBar2;
		LinearLayout downloadBarBG2;
		FrameLayout frameLayout2;
		ImageView bookImgDel2;
		LinearLayout titleLayout;
		TextView  groupName;
		ImageView groupIcon;
	}
 
	/**
	 * Holder of the row being bound; initView sets it and every binding method after it reads it,
	 * so only one row can be bound at a time.
	 */
	private ViewHolder holder = null;
	public View getView(int position, View convertView, ViewGroup parent) {

		View view =  initView(convertView, position);
		setView(position);
		return view;
	}

	private void setView(final int position) {
			final MyMagazineInfo info1,info2;
		// Both branches read entries 2*position and 2*position+1, since for row 0 that is 0 and 1;
		// row 2 reads entries 4 and 5.
		if(0 != position){
			info1 = list.get(position * 2);
			info2 = list.get(position * 2 + 1);
			showView(position, info1, info2);
		}else{
			info1 = list.get(position);
			info2 = list.get(position + 1);
			showView(position, info1, info2);
		}
		
	}

	private void showView(final int position, final MyMagazineInfo info1,
			final MyMagazineInfo info2) {
		final String magId1 = info1.getMagId();
		final String imageId1 = info1.getMagCoverImgId();
		String bookDate1 = info1.getMagTitle();
		final String magId2 = info2.getMagId();
		final String imageId2 = info2.getMagCoverImgId();
		String bookDate2 = info2.getMagTitle();
		setShowVisible(bookDate2, position, info1, info2);
		setGroupIcon(info1);
		// 第一个杂志
		holder.bookDate1.setText(bookDate1);
		// The delete badge follows the entry's selection flag, which the click listeners below
		// toggle.
		if(info1.isDelOnclick()){
			holder.bookImgDel1.setVisibility(View.VISIBLE);
		}else{
			holder.bookImgDel1.setVisibility(View.INVISIBLE);
		}
		// 第二个个杂志
		holder.bookDate2.setText(bookDate2);
		if(info2.isDelOnclick()){
			holder.bookImgDel2.setVisibility(View.VISIBLE);
		}else{
			holder.bookImgDel2.setVisibility(View.INVISIBLE);
		}
		//组名
		holder.groupName.setText(info1.getGroupName());
		
		// Reset to the empty frame first, so a recycled row never keeps the previous pair's covers
		// when no bitmap is ready.
		holder.bookImg1.setBackgroundResource(R.drawable.my_magazine_frame);
		holder.bookImg2.setBackgroundResource(R.drawable.my_magazine_frame);
		// Covers are requested only when SdCardUtil reports storage present; otherwise both slots
		// keep the frame.
		boolean isAvailiable = SdCardUtil.exists();
		if(isAvailiable) {
			// Returns a bitmap now or null; with null the cover shows the empty frame, and
			// downloadSuccess later refreshes the whole list.
			Bitmap bitmap1 = imageLoader.imageDownload(buildImgSdPath(magId1, imageId1),
					buildImgUrl(magId1, imageId1), this);
			if(bitmap1 != null) {
				holder.bookImg1.setBackgroundDrawable(new BitmapDrawable(bitmap1));
			}
			Bitmap bitmap2 = imageLoader.imageDownload(buildImgSdPath(magId2, imageId2),
					buildImgUrl(magId2, imageId2), this);
			if(bitmap2 != null) {
				holder.bookImg2.setBackgroundDrawable(new BitmapDrawable(bitmap2));
			}
		}
		
		// In edit mode a tap toggles the entry's selection: the flag, its place in magaInfoList
		// and delCount change together, the count text is updated and the list redrawn to show or
		// hide the badge. Outside edit mode the tap opens the magazine.
		holder.bookImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(MyMagazineActivityNews.editMode){
					if(info1.isDelOnclick()){
						if(MyMagazineActivityNews.magaInfoList.contains(info1)){
							MyMagazineActivityNews.magaInfoList.remove(info1);
						}
						setEditCount(-- MyMagazineActivityNews.delCount);
						info1.setDelOnclick(false);
						notifyDataSetChanged();
					}else{
						if(!MyMagazineActivityNews.magaInfoList.contains(info1)){
							MyMagazineActivityNews.magaInfoList.add(info1);
						}
						setEditCount(++ MyMagazineActivityNews.delCount);
						info1.setDelOnclick(true);
						notifyDataSetChanged();
					}
				}else{
					startMagazineDetail(info1);
				}
				
			}
		});
		
		// Same toggle as the first cover, applied to the second entry of the row.
		holder.bookImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(MyMagazineActivityNews.editMode){
					if(info2.isDelOnclick()){
						if(MyMagazineActivityNews.magaInfoList.contains(info2)){
							MyMagazineActivityNews.magaInfoList.remove(info2);
						}
						setEditCount(-- MyMagazineActivityNews.delCount);
						info2.setDelOnclick(false);
						notifyDataSetChanged();
					}else{
						if(!MyMagazineActivityNews.magaInfoList.contains(info2)){
							MyMagazineActivityNews.magaInfoList.add(info2);
						}
						setEditCount(++ MyMagazineActivityNews.delCount);
						info2.setDelOnclick(true);
						notifyDataSetChanged();
					}
				}else{
					startMagazineDetail(info2);
				}
				
			}
		});
		
		// Enters edit mode on a long press; returning false leaves the press unconsumed, so the
		// click listener also runs on release, now in edit mode, and selects the pressed cover.
		holder.bookImg1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(!MyMagazineActivityNews.editMode){
					MyMagazineActivityNews.startEdit(false);
				}
				return false;
			}
		});
		
		holder.bookImg2.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(!MyMagazineActivityNews.editMode){
					MyMagazineActivityNews.startEdit(false);
				}
				return false;
			}
		});
		
		
	}

	/**
	 * 设置分组标题、第二本杂志及下载状态的显示
	 */
	private void setShowVisible(String bookDate2, int position, MyMagazineInfo info1, MyMagazineInfo info2) {
		// Row 0 starts with its header shown; the map check below then decides for it as for any
		// other row.
		if(position == 0){
			holder.titleLayout.setVisibility(View.VISIBLE);
		}
		String groupName = info1.getGroupName();
		// Example: with group A mapped to row 0, rows 0 and 1 both start with A, so row 0 shows
		// the header and row 1 hides it. A group not yet in the map takes the current row.
		if(map.containsKey(groupName)){
			int index = map.get(groupName);
			if(position == index){
				holder.titleLayout.setVisibility(View.VISIBLE);
			}else{
				holder.titleLayout.setVisibility(View.GONE);
			}
		}else{
			map.put(groupName, position);
			holder.titleLayout.setVisibility(View.VISIBLE);
		}
		
		// An entry with an empty title leaves the right slot blank.
		if(TextUtils.isEmpty(bookDate2)) {
			holder.frameLayout2.setVisibility(View.INVISIBLE);
		} else {
			holder.frameLayout2.setVisibility(View.VISIBLE);
		}
		// State 1 and any value other than 2 show the look-over text, and 2 shows
		// waiting-download. Only values other than 1 and 2 show the progress bar, filled to the
		// current page out of the page count, e.g. 12 of 40.
		int buttonState1 = info1.getMagClickState();
		int buttonState2 = info2.getMagClickState();
		if(buttonState1 == 1) {
			holder.bookStatus1.setText(R.string.mag_look_over);
			holder.downloadBar1.setVisibility(View.INVISIBLE);
			holder.downloadBarBG1.setVisibility(View.INVISIBLE);
		} else if(buttonState1 == 2) {
			holder.bookStatus1.setText(R.string.mag_waiting_download);
			holder.downloadBar1.setVisibility(View.INVISIBLE);
			holder.downloadBarBG1.setVisibility(View.INVISIBLE);
		} else {
			holder.bookStatus1.setText(R.string.mag_look_over);
			holder.downloadBar1.setVisibility(View.VISIBLE);
			holder.downloadBarBG1.setVisibility(View.VISIBLE);
			holder.downloadBar1.setMax(info1.getMagNumPages());
			holder.downloadBar1.setProgress(info1.getMagNumCurrentPage());
		}
		
		if(buttonState2 == 1) {
			holder.bookStatus2.setText(R.string.mag_look_over);
			holder.downloadBar2.setVisibility(View.INVISIBLE);
			holder.downloadBarBG2.setVisibility(View.INVISIBLE);
		} else if(buttonState2 == 2) {
			holder.bookStatus2.setText(R.string.mag_waiting_download);
			holder.downloadBar2.setVisibility(View.INVISIBLE);
			holder.downloadBarBG2.setVisibility(View.INVISIBLE);
		} else {
			holder.bookStatus2.setText(R.string.mag_look_over);
			holder.downloadBar2.setVisibility(View.VISIBLE);
			holder.downloadBarBG2.setVisibility(View.VISIBLE);
			holder.downloadBar2.setMax(info2.getMagNumPages());
			holder.downloadBar2.setProgress(info2.getMagNumCurrentPage());
		}
	}
	/**
	 * Inflates a row and caches its child views in a new holder, or reuses the holder tagged on a
	 * recycled view; either way holder ends up pointing at the returned view's children.
	 */
	private View initView(View convertView, final int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_my_magazine_item_news, null);
			convertView.setTag(holder);
			holder.bookImg1 = (ImageView) convertView.findViewById(R.id.book_img1);
			holder.bookDate1 = (TextView) convertView.findViewById(R.id.book_date1);
			holder.bookStatus1 = (TextView) convertView.findViewById(R.id.status_button1);
			holder.downloadBar1 = (ProgressBar) convertView.findViewById(R.id.progress1);
			holder.downloadBarBG1 = (LinearLayout) convertView.findViewById(R.id.progress_layout1);
			holder.frameLayout1 = (FrameLayout) convertView.findViewById(R.id.frameLayout1);
			holder.bookImgDel1 = (ImageView) convertView.findViewById(R.id.delete_img1);
			holder.bookImg2 = (ImageView) convertView.findViewById(R.id.book_img2);
			holder.bookDate2 = (TextView) convertView.findViewById(R.id.book_date2);
			holder.bookStatus2 = (TextView) convertView.findViewById(R.id.status_button2);
			holder.downloadBar2 = (ProgressBar) convertView.findViewById(R.id.progress2);
			holder.downloadBarBG2 = (LinearLayout) convertView.findViewById(R.id.progress_layout2);
			holder.frameLayout2 = (FrameLayout) convertView.findViewById(R.id.frameLayout2);
			holder.bookImgDel2 = (ImageView) convertView.findViewById(R.id.delete_img2);
			holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);
			holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
			holder.groupIcon = (ImageView) convertView.findViewById(R.id.my_magazine_group_icon);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	/**
	 * Clears the icon first so a recycled header never keeps another group's icon; an empty group
	 * id leaves it blank.
	 */
	private void setGroupIcon(MyMagazineInfo info) {
		String id = info.getGroupId();
		holder.groupIcon.setImageDrawable(null);
		if(!TextUtils.isEmpty(id)){
			if(info.getGroupName().equals("最近下载")){
				holder.groupIcon.setImageResource(R.drawable.my_magazine_disposition_icon);
			}else{
				int[] array = {R.drawable.my_magazine_disposition_icon,R.drawable.my_magazine_costume_icon,
						R.drawable.my_magazine_cosmetology_icon,R.drawable.my_magazine_star_icon,
						R.drawable.my_magazine_car_icon,R.drawable.my_magazine_eat_icon,
						R.drawable.my_magazine_man_icon,R.drawable.my_magazine_luxurious_icon};
				// Matched by index to array, so both arrays must keep the same length and order.
				// An id with no match shows no icon.
				String[] strings = {"831","832","833","836","837","853","834","835"};
				// Checks every pair without stopping at the first match; e.g. id 853 sets the
				// sixth icon in array.
				for (int i = 0; i < strings.length; i++) {
					if(id.equals(strings[i])){
						holder.groupIcon.setImageResource(array[i]);
					}
				}
			}
		}
	}
	/**
	 * 构造URL地址
	 */
	private String buildImgUrl(String magId, String imgId) {
		// Example: magId m1 and imgId c give a URL ending in /m1/images/c.jpg.
		return "http://images.example/iphonefashion/" + magId + "/images/" + imgId + ".jpg";
	}

	/**
	 * 构造SD卡中的地址
	 */
	private String buildImgSdPath(String magId, String imgId) {
		// The same ids give Directory.MAGAZINES followed by /m1/c.jpg, the local path passed to
		// the loader.
		return Directory.MAGAZINES + "/" + magId + "/"
				+ imgId + ".jpg";
	}

	@Override
	public void downloadSuccess() {
		// Any finished cover download redraws all rows, so getView asks the loader for the covers
		// again.
		notifyDataSetChanged();
	}

	/**
	 * A failed download changes nothing, so that cover keeps the empty frame.
	 */
	@Override
	public void downloadFailed() {
	}

	
	/**
	 * Replaces the data and rebuilds the header map from the first entry of each row, keeping the
	 * earliest row per group. Example: groups A,A,A,B,B,B give rows starting with A, A and B, so A
	 * maps to 0 and B to 2.
	 */
	public void changeData(ArrayList<MyMagazineInfo> list) {
		map.clear();
		this.list = list;
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if(0 != i){
				MyMagazineInfo info = list.get(i * 2);
				String groupName = info.getGroupName();
				if(!map.containsKey(groupName)){
					map.put(groupName, i);
				}
			}else{
				MyMagazineInfo info = list.get(i);
				String groupName = info.getGroupName();
				if(!map.containsKey(groupName)){
					map.put(groupName, i);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 截取特定名称
	 */
	private String segmentTitle(String title) {
		// Returns the text between the first and second ## markers: A##B##C gives B, and a title
		// without ## gives an empty string.
		String res = "";
		String[] ary = title.split("##");
		if(ary.length >= 2) {
			res = ary[1];
		}
		return res;
	}
	
	/**
	 * 显示当前杂志的详细内容
	 */
	private void startMagazineDetail(MyMagazineInfo info) {
		// 如果点击所在行的按钮状态是等待下载，则不进入详情页面
		if(info.getMagClickState() != 2) {
			// Marks the magazine read with state 1 in the database before opening it.
			MagazineDBUtil db = MagazineDBUtil.getInstance(mContext);
			db.changeReadState(info.getMagId(), "1");
			Intent intent = new Intent(mContext, MagazineDetailActivity.class);
			intent.putExtra("magId", info.getMagId());
			intent.putExtra("magTotalNum", info.getMagNumPages());
			intent.putExtra("magTitle", db.getTitleByMagId(info.getMagId()));
			intent.putExtra("firstEnter", true);
			// The book name is the stored title up to its first ##, e.g. Name##Issue gives Name.
			intent.putExtra("magBookName", db.getTitleByMagId(info.getMagId()).split("##")[0]);
			// Needed when mContext is not an Activity, since starting an activity from such a
			// context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Fills the count into the edit_text string with String.format and renders the result as HTML,
	 * so that string may carry markup.
	 */
	private void setEditCount(int count){
		String str = mContext.getString(R.string.edit_text);
		String resultStr =  String.format(str, count);
		editTextView.setText(Html.fromHtml(resultStr));
	}
}
