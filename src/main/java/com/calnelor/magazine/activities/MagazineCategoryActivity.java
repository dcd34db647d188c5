/*
 * Lists the magazine groups stored in the database and, on a tap, hands the chosen group to the
 * shared tab host instead of starting an activity directly. onResume rebuilds the list every time
 * the screen returns. The back key sends the tab host to its first tab and resets the three tab
 * icons.
 */
package com.calnelor.magazine.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.CategoryListViewAdapter;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.entities.MagazineGroup;

import java.util.List;

/**
 * @Description:  杂志按类别展现
 */
public class MagazineCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private Context mContext;
	private MagazineApplication magazineApplication;
	private ListView mListView;
	private CategoryListViewAdapter mAdapter;
	private List<MagazineGroup> groups;
	String TAG = "MagazineCategoryActivity";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_magazine_category);
        magazineApplication = (MagazineApplication) getApplication();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying on every resume, not once in onCreate, keeps the list current with the
		// database; onItemClick indexes this same list by position.
		groups = GroupDBUtil.getInstance(mContext).queryAllUsefulGroup();
		mAdapter = new CategoryListViewAdapter(mContext,groups);
		mListView = (ListView) findViewById(R.id.magazine_category_listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		for (int k = 0; k < groups.size() ; k++) {
		}
	 
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {	 
		// The intent is never started here. It is stored in the shared DataHolder and tab 3 is
		// selected; its extras carry the group's customer id and name plus tabHost=1.
		Intent mIntent = new Intent();
		mIntent.putExtra("customerId",groups.get(position).getCustomerId());
		mIntent.putExtra("title",groups.get(position).getName());
		mIntent.putExtra("tabHost",1);
		magazineApplication.getDataHolder().setIntent(mIntent);
		magazineApplication.getDataHolder().getTabHost().setCurrentTab(3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back is handled (repeat count 0), and returning true consumes
		// it, so the activity is not finished; every other key returns false.
		if (keyCode==KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			DataHolder dataHolder = magazineApplication.getDataHolder();
			dataHolder.getTabHost().setCurrentTab(0);
			dataHolder.getMagazineStore().setImageResource(
					R.drawable.magazines_store_onclick_130);
			dataHolder.getMyMagazines().setImageResource(
					R.drawable.my_magazines_unclick_130);
			dataHolder.getSettings().setImageResource(
					R.drawable.more_settings_unclick_130);
			 return true;
		}
		return false;
	}

	
	
	
}
