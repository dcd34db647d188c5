/*
 * Pager adapter that turns each DailyNews entry into one page: a ListView whose header shows the
 * entry's title and date, plus an optional footer that is a nested ListView of OtherDailyNews
 * links. instantiateItem inflates a page, adds it to the DailyNewsViewPager and hands it to
 * initChildView, which builds a DailayNewDetailListViewAdapter and attaches the header and footer
 * before calling setAdapter. destroyItem and clearCache both go through clearChildViewCache, which
 * frees the bitmaps and cache of that detail adapter and detaches it. Footer clicks reach the
 * OnClickDailyItemResponseListener together with the page's detail adapter. The constructor needs
 * an Activity context to read the screen width.
 */
package com.calnelor.magazine.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.entities.OtherDailyNews;
import com.calnelor.magazine.utils.DisplayUtil;
import com.calnelor.magazine.widget.DailyNewsViewPager;
import com.calnelor.magazine.widget.YokaPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyNewsViewPagerAdapter extends YokaPagerAdapter {
	
	private final String TAG="DailyNewsViewPagerAdapter";

	private ArrayList<DailyNews> mDailyNews;

	private Context mContext;
	private LayoutInflater inflater;
	private int windowWidth;
	
	/**
	 * Footer row height in dp; footerAllHeight is 45 * 4 = 180 dp, converted to pixels in
	 * initChildView, so the nested footer list is always four rows tall however many links it
	 * holds.
	 */
	private int footerListItemHeight = 45;
	private int footerAllHeight = footerListItemHeight * 4;
	
	private OnClickDailyItemResponseListener onclickDailyListener;
	
	/**
	 * instantiateItem replaces the entry for a position with a new empty list each time that page
	 * is built.
	 */
	private Map<Integer,ArrayList<Bitmap>> positionBitmaps=new HashMap<Integer,ArrayList<Bitmap>>();
	public DailyNewsViewPagerAdapter(Context context,ArrayList<DailyNews> dailyNews,OnClickDailyItemResponseListener onclickDaily) {

		mContext = context;
		this.onclickDailyListener=onclickDaily;

		// A null list becomes an empty one, so getCount returns 0 and addItem can still insert.
		if (dailyNews == null) {
			mDailyNews = new ArrayList<DailyNews>();
		} else {
			// The caller's list is kept by reference; its later changes show after
			// notifyDataSetChanged.
			mDailyNews = dailyNews;
		}

		inflater = LayoutInflater.from(mContext);
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
		windowWidth = dm.widthPixels;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// The object is the root view returned by instantiateItem, so this cast holds only if that
		// layout's root is itself the ListView.
		ListView view=(ListView)object;
		((DailyNewsViewPager) container).removeView(view);
		clearChildViewCache(view,position);
		
	}

	/**
	 * 清楚缓存
	 * @param viewpager
	 */
	public void clearCache(DailyNewsViewPager viewpager,int currentPosition){
		// Clears the current page and its direct neighbours, skipping positions outside the list
		// or not held by the pager; e.g. currentPosition 0 with 3 items clears pages 0 and 1 and
		// skips -1.
		if(mDailyNews.size()>=1)
		{
			if(viewpager.getPositionView(currentPosition)!=null){
				clearChildViewCache((ListView)viewpager.getPositionView(currentPosition),currentPosition);
			}
			int left=currentPosition-1;
			if((left>=0) && viewpager.getPositionView(left)!=null){
				clearChildViewCache((ListView)viewpager.getPositionView(left),left);
			}
			int right=currentPosition+1;
			if((right<mDailyNews.size()) && viewpager.getPositionView(right)!=null){
				clearChildViewCache((ListView)viewpager.getPositionView(right),right);
			}
		}
	}

	/**
	 * 清楚缓存的adapter
	 * @param listview
	 * @param postion
	 */
	private void clearChildViewCache(ListView listview,int postion){
		if(listview!=null)
		{
			ListAdapter adapter=listview.getAdapter();
			if(adapter!=null){
				// Any failure, such as the list adapter not being a HeaderViewListAdapter around a
				// DailayNewDetailListViewAdapter, is printed and skipped, leaving that adapter
				// attached.
				try{
					HeaderViewListAdapter listviewApater=(HeaderViewListAdapter)adapter;
					DailayNewDetailListViewAdapter dailayNewDetailListViewAdapter=(DailayNewDetailListViewAdapter)listviewApater.getWrappedAdapter();
					// Bitmaps are freed before the adapter is detached; after setAdapter(null) a
					// later initChildView on this same list takes the fresh-adapter branch.
					dailayNewDetailListViewAdapter.destroyBitmap();
					dailayNewDetailListViewAdapter.forceClearCache();
					listview.setAdapter(null);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void finishUpdate(View arg0) {

	}

	public DailyNews getItem(int position) {
		// A position at or past the end yields null; a negative position still throws.
		return mDailyNews.size() <= position ? null : mDailyNews.get(position);
	}

	@Override
	public int getCount() {
		return mDailyNews.size();
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the page view itself as its key.
		return view == object;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {

	}

	/**
	 * mDailyNews is never null after the constructor; position must lie in 0..size or add throws
	 * IndexOutOfBoundsException.
	 */
	public void addItem(DailyNews item, int position) {
		if (mDailyNews != null) {
			mDailyNews.add(position, item);
			notifyDataSetChanged();
		}
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View inflateView = initInflaterView(position);
		((DailyNewsViewPager) container).addView(inflateView, 0);
		positionBitmaps.put(position, new ArrayList<Bitmap>());
		initChildView(inflateView, position);
		
		return inflateView;
	}
	

	/**
	 * 初始化
	 * @param position
	 * @return
	 */
	public View initInflaterView(int position){
		View inflateView = inflater.inflate(
				R.layout.layout_dailynews_viewpager_item, null);
		inflateView.setTag(position);
		return inflateView;
	}
	
	/**
	 * 初始化ListView
	 * @param view
	 * @param position
	 */
	public void initChildView(View view,int position){
		final  DailayNewDetailListViewAdapter myAdapter;
		ListView listview = (ListView) view.findViewById(R.id.listView);

		// Throws for a position outside the list.
		DailyNews item = mDailyNews.get(position);

		DailayNewDetailListViewAdapter adapter = null;
		
		// A list with no adapter gets a new detail adapter. A list that already has one gets a new
		// adapter too, but it inherits the old header and footer views, so the update branches
		// below refill them instead of adding second ones. If the old adapter or the item is null,
		// adapter stays null and the page is left untouched.
		if(listview.getAdapter()==null)
		{
			adapter = new DailayNewDetailListViewAdapter(mContext, item,windowWidth);
		}
		else
		{
			ListAdapter listadapter=listview.getAdapter();
			if(listadapter!=null){
			
				// Assumes the adapter is wrapped, which is the case once a header or footer has
				// been added.
				HeaderViewListAdapter listviewApater=(HeaderViewListAdapter)listadapter;
				DailayNewDetailListViewAdapter oldadapter=(DailayNewDetailListViewAdapter)listviewApater.getWrappedAdapter();
				if(oldadapter!=null && item!=null){
					adapter =  new DailayNewDetailListViewAdapter(mContext, item,windowWidth);
					
					adapter.setFooterView(oldadapter.getFooterView());
					adapter.setHeaderView(oldadapter.getHeaderView());

				}
			}
			
		}
		if(adapter!=null){
			// A null other-news list means no footer is built or refreshed.
			ArrayList<OtherDailyNews> otherTitle = item.getOtherDailyNewsList();
			if (otherTitle != null) {
				 myAdapter =  adapter;
				// First build: inflate the footer and give its nested list the fixed 180 dp
				// height. A click looks up the tapped OtherDailyNews and passes it, with this
				// page's adapter, to the listener.
				if (listview.getFooterViewsCount() == 0) {	
					LinearLayout footerLayout = (LinearLayout) inflater
							.inflate(R.layout.layout_dailynews_footer_listview,
									null);
					final ListView footerLV = (ListView) footerLayout
							.findViewById(R.id.dailynews_footer_listview);

					LinearLayout.LayoutParams footerLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							DisplayUtil.dipToPx(mContext, footerAllHeight));
					footerLV.setLayoutParams(footerLayoutParams);

					final DailyFooterAdapter dailyFooterAdapter = new DailyFooterAdapter(
							mContext, otherTitle);
					footerLV.setAdapter(dailyFooterAdapter);
					footerLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							OtherDailyNews otherDiaDailyNews = dailyFooterAdapter
									.getItem(position);
							if (onclickDailyListener != null && otherDiaDailyNews != null) {
								onclickDailyListener.onClickDilayFooter(otherDiaDailyNews,myAdapter);
							}
						}
					});
					listview.addFooterView(footerLayout);
					
					// The nested ListView, not footerLayout, is stored as the footer view; the
					// refresh branch below relies on this when it casts it back to ListView.
					myAdapter.setFooterView(footerLV);
					
				}else{
					// Refresh: the footer already exists, so only the nested list's adapter and
					// click listener are swapped for ones built from the new otherTitle.
					if(listview!=null && myAdapter!=null){
						View footerView=myAdapter.getFooterView();
						if(footerView==null){
							// This return also skips the header update and setAdapter, so the list
							// keeps its previous adapter.
							return ;
						}
	
						ListView footerListview=(ListView )footerView;
						DailyFooterAdapter footerAdapter=new DailyFooterAdapter(
							mContext, otherTitle);
						footerListview.setAdapter(footerAdapter);
						final DailyFooterAdapter footerAdapterFinal=footerAdapter;
						
						footerListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								OtherDailyNews otherDiaDailyNews = footerAdapterFinal
										.getItem(position);
								if (onclickDailyListener != null && otherDiaDailyNews != null) {
									onclickDailyListener.onClickDilayFooter(otherDiaDailyNews,myAdapter);
								}
							}
					});
					}
				}
				
			}
			// First build of the header: the logo is shown only for a non-empty title; otherwise
			// the logo is hidden and the title and date are cleared.
			if (listview.getHeaderViewsCount() == 0) {
				
				View headerView = inflater.inflate(R.layout.listview_item_header,null);
				
				final String date = item.getListDate();
				final String title = item.getTitle();

				TextView titleTextView=(TextView)headerView.findViewById(R.id.title);
				TextView dateTextView=(TextView)headerView.findViewById(R.id.date);
				TextView logo=(TextView)headerView.findViewById(R.id.logo);
				if(!TextUtils.isEmpty(item.getTitle()))
				{
					logo.setVisibility(View.VISIBLE);

					titleTextView.setText(title);
					dateTextView.setText(date);
				}
				else
				{
					logo.setVisibility(View.INVISIBLE);

					titleTextView.setText(null);
					dateTextView.setText(null);
				}
				
				listview.addHeaderView(headerView);
				adapter.setHeaderView(headerView);
			}else{
				// Refresh only rewrites the header when the title is non-empty; an empty title
				// leaves the previous text and logo as they were.
				if(listview!=null && adapter!=null){
					View header=adapter.getHeaderView();
					if(item!=null && header!=null && !TextUtils.isEmpty(item.getTitle())){
						final String date = item.getListDate();
						final String title = item.getTitle();
						
						TextView titleTextView=(TextView)header.findViewById(R.id.title);
						TextView dateTextView=(TextView)header.findViewById(R.id.date);
						TextView logo=(TextView)header.findViewById(R.id.logo);
						
						titleTextView.setText(title);
						dateTextView.setText(date);
						logo.setVisibility(View.VISIBLE);
					}
					
				}
			}

			// This comes last because older ListView versions require addHeaderView and
			// addFooterView to run before setAdapter.
			listview.setAdapter(adapter);
			
		}
		
	}
	
	/**
	 * 数据列表被点击
	 * 
	 */
	public interface OnClickDailyItemResponseListener {

		/**
		 * Receives the tapped footer item and the detail adapter of the page that holds it.
		 */
		public void onClickDilayFooter(OtherDailyNews otherDiaDailyNews, DailayNewDetailListViewAdapter adapete);
	}

	
}
