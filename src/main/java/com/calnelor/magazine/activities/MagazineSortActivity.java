/*
 * Lets the user reorder magazine groups by dragging and returns the reordered list to the caller.
 * The list arrives as the serializable "groups" extra and is shown in a DragSortListView, whose
 * drop callback moves items within the adapter. The list goes back under the same key with result
 * code 20 when the back button or the back key is used. On first use a help overlay appears, and
 * tapping it stores a flag in shared preferences so it does not show again.
 */
package com.calnelor.magazine.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.MagazineSortAdapter;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.widget.DragsortView.DragSortListView;

import java.util.ArrayList;

public class MagazineSortActivity extends BaseActivity implements
		View.OnClickListener{
	TextView back_button;
	DragSortListView listview;
	ArrayList<MagazineGroup> data = new ArrayList<MagazineGroup>();
	MagazineSortAdapter adapter = null;
	SharedPreferences sp;
	/**
	 * Preference key whose missing value reads as true, so the overlay keeps appearing until the
	 * user dismisses it once.
	 */
	String ISFIRSTUSE = "isfirstuse";
	View firstLayout;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_magazine_sort);
		context = this;
		sp = getSharedPreferences("YOKA_SP", Context.MODE_PRIVATE);
		boolean isfirst = sp.getBoolean(ISFIRSTUSE, true);
		if(isfirst){
			firstLayout = findViewById(R.id.help_view);
			firstLayout.setVisibility(View.VISIBLE); 
			firstLayout.setOnClickListener(this);
			// An alpha of 230 out of 255 leaves the overlay background slightly see-through.
			firstLayout.getBackground().setAlpha(230); 
		}

		Intent intent = getIntent();
		if (null != intent) {
			// data becomes null when the extra is missing; in that case no adapter or drop
			// listener is ever set.
			data = (ArrayList<MagazineGroup>) intent
					.getSerializableExtra("groups");
		}
		listview = (DragSortListView) findViewById(R.id.listview);
		back_button = (TextView) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		if (null != data) {
			adapter = new MagazineSortAdapter(context, data);
			listview.setAdapter(adapter);
			listview.setDropListener(new DragSortListView.DropListener() {

				@Override
				public void drop(int from, int to) {
					// A drop onto the same position is ignored; otherwise the item is removed and
					// re-inserted at the target index.
					if (from != to) {
						MagazineGroup item = adapter.getItem(from);
						adapter.remove(item);
						adapter.insert(item, to);
					}
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			goBack();
			break;
		case R.id.help_view:
			if(sp!=null){
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean(ISFIRSTUSE, false);
			// commit writes the flag synchronously before the overlay is hidden, so the next
			// launch skips the overlay.
			edit.commit();
			v.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The caller reads result code 20 and the "groups" extra. A result always returns to the
	 * activity that started this one, whatever class is set on the intent.
	 */
	private void goBack(){
		Intent result = new Intent(this, MyMagazineActivityNews.class);		
		result.putExtra("groups", data);
		setResult(20, result);
		finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Back is consumed so that goBack always sets the result before finishing; every other key
		// returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			status = true;
			goBack();
		}
		return status;
	}
}
