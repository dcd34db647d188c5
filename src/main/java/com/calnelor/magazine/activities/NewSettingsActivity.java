/*
 * Shows the settings screen: one ListView holds two header views with the version label, the
 * account, feedback, about and clear-images buttons, and below them a list of recommended apps
 * fetched from the server. instantiate wires the views in order, starts GetDataTask, and sets the
 * push switch from PreferenceUtil. When GetDataTask finishes it replaces aiList, which
 * HotApplicationListViewAdapter reads on every call. The back key goes through a confirm dialog,
 * then a one-second delayed Handler message that calls exitAllActivities. The clear-images button
 * opens a confirm dialog whose OK runs ClearLocalImageTask.
 */
package com.calnelor.magazine.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.ApplicationInfo;
import com.calnelor.magazine.network.Network;
import com.calnelor.magazine.utils.AsynImageLoader;
import com.calnelor.magazine.utils.DeviceInfoUtil;
import com.calnelor.magazine.utils.FileUtil;
import com.calnelor.magazine.utils.PreferenceUtil;
import com.calnelor.magazine.utils.ToastUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;
import com.calnelor.magazine.widget.DeleteDialog;
import com.calnelor.magazine.widget.SwitchButton;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	private static final String TAG = "NewSettingsActivity";
	
	private LayoutInflater layoutInflater;
	private Context context;
	private View topView;
	private ListView newSettingsListview;
	private TextView new_settings_app_version;
	private ImageView account_settings;
	private ImageView feedback;
	private ImageView about_us;
	private SwitchButton switch_button;
	
	private HotApplicationListViewAdapter hot_application_list_view_adapter;
	private ArrayList<ApplicationInfo> aiList;
	
	/**
	 * Message code posted to handler after the exit is confirmed.
	 */
	private static final int EXIT_APPLICATION = -1;
	private Tracer tracer;
	private DeleteDialog exitDialog;
	private Dialog loadExitDialog;
	
	private MagazineApplication magazineApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YokaLog.d(TAG, "进入新的设置页面");
		setContentView(R.layout.layout_new_settings_listview);
		context = this;
		layoutInflater = LayoutInflater.from(context);
		tracer = new Tracer(context);
		// Starts empty so the adapter reports zero rows until GetDataTask delivers data.
		aiList = new ArrayList<ApplicationInfo>();
		instantiate();
		magazineApplication = (MagazineApplication)getApplication();
	}
	
	public void instantiate() {
		//1、初始化ListView的顶部VIEW
		topView = layoutInflater.inflate(R.layout.layout_new_settings_top_part, null);
		// The list must be found before the adapter is built, because the adapter's constructor
		// registers itself as this list's item click listener.
		newSettingsListview = (ListView)findViewById(R.id.new_settings_listview);
		hot_application_list_view_adapter = new HotApplicationListViewAdapter();
		topView.setPadding(0, 0, 0, 30);
		// Passing false makes the header unselectable, so taps on it never reach onItemClick.
		newSettingsListview.addHeaderView(topView, null, false);
		
		//2、初始化listHeader
		View listHeader = layoutInflater.inflate(R.layout.layout_new_settings_listheader, null);
		newSettingsListview.addHeaderView(listHeader, null, false);
		//3、listView的滑动监听
		topTitle = (ImageView)findViewById(R.id.top_title_garnished);
		// The scroll listener reads topTitle, which is assigned just above.
		newSettingsListview.setOnScrollListener(loadListener);
		newSettingsListview.setAdapter(hot_application_list_view_adapter);
		//4、初始化数据
		new_settings_app_version = (TextView)topView.findViewById(R.id.new_settings_app_version);
		new_settings_app_version.setText(DeviceInfoUtil.getDeviceInfo(context).getSoftVersion());
		account_settings = (ImageView)topView.findViewById(R.id.account_settings);
		feedback = (ImageView)topView.findViewById(R.id.feedback);
		about_us = (ImageView)topView.findViewById(R.id.about_us);
		clear_local_image = (ImageView)topView.findViewById(R.id.clear_local_image);
		account_settings.setOnClickListener(onClickListener);
		feedback.setOnClickListener(onClickListener);
		about_us.setOnClickListener(onClickListener);
		clear_local_image.setOnClickListener(onClickListener);
		//5、热门应用
		new GetDataTask().execute();
		
		//6、Switch Button
		switch_button = (SwitchButton)findViewById(R.id.switch_button);
		switch_button.setOnCheckedChangeListener(this);
		// Stored state 1 means checked; any other value leaves the switch off.
		if(PreferenceUtil.getPushInfoState(this) == 1) {
			switch_button.setChecked(true);
		} else {
			switch_button.setChecked(false);
		}
	}
	
	/**
	 * Built by showDeletDialog; the delete_ok and delete_cancel cases below use it, so they rely
	 * on that method having run first.
	 */
	private DeleteDialog deleteDialog = null;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		// Shared by every case of this one listener, and overwritten on each click that starts an
		// activity.
		Intent intent = null;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.delete_ok: {
					new ClearLocalImageTask().execute();
					deleteDialog.cancel();
					break;
				}
				case R.id.delete_cancel: {
					deleteDialog.cancel();
					break;
				}
				case R.id.account_settings: {
					tracer.trace("1101069");
					intent = new Intent(context, WeiboLogin130Activity.class);
					// The extra "logout" is set to true for the login screen.
					intent.putExtra("logout", true);
					startActivity(intent);
					break;
				}
				case R.id.feedback: {
					tracer.trace("1101070");
					intent = new Intent(context, FeedbackActivity.class);
					startActivity(intent);
					break;
				}
				case R.id.clear_local_image: {
					tracer.trace("1103007");
					showDeletDialog();
					break;
				}
				case R.id.about_us: {
					tracer.trace("1101071");
					intent = new Intent(context, SettingsActivity.class);
					startActivity(intent);
					break;
				}
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		tracer.trace("77");
		// Runs on every resume, so the tab bar shows this screen as the selected one whenever it
		// comes back to the front.
		changeTabHostBackgroundImg();
	}
	
	private void changeTabHostBackgroundImg() {
		// Nothing changes when the application's data holder has no TabHost; otherwise the store
		// and my-magazines tabs get their unclicked images and settings gets its clicked image.
		if(magazineApplication != null) {
			TabHost tabHost = magazineApplication.getDataHolder().getTabHost();
			if(tabHost != null) {
				magazineApplication.getDataHolder().getMagazineStore().setImageResource(R.drawable.magazines_store_unclick_130);
				magazineApplication.getDataHolder().getMyMagazines().setImageResource(R.drawable.my_magazines_unclick_130);
				magazineApplication.getDataHolder().getSettings().setImageResource(R.drawable.more_settings_onclick_130);
			}
		}
	}

	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Item 0 is topView, so once any later row is first on screen the top view has
			// scrolled off and the title bar image is shown; at 0 it is hidden again.
			if(firstVisibleItem > 0) 
				topTitle.setVisibility(View.VISIBLE);
			else 
				topTitle.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Fetches the recommended-app list off the main thread and hands it to the adapter on the main
	 * thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArrayList<ApplicationInfo>> {
		@Override
		protected ArrayList<ApplicationInfo> doInBackground(Void... params) {
			ArrayList<ApplicationInfo> list = null;
			// The POST sends no parameters; only the interface type selects the data.
			String responseStr = Network.getInstance().requestByPostMethod(context, null, null, InterfaceType.SOFTWARE_RECOMMENDED);
			YokaLog.d(TAG, "热门软件应用返回------>" + responseStr);
			// A blank response leaves list null, so onPostExecute changes nothing.
			if(StringUtils.isNotBlank(responseStr)) {
				try {
					JSONObject responseJson = new JSONObject(responseStr);
					int isOpen = responseJson.getInt("isopen");
					// When "isopen" is not 1 the result is also null and the section stays as it
					// was.
					if(isOpen == 1) {
						list = new ArrayList<ApplicationInfo>();
						JSONArray yokaHot = responseJson.getJSONArray("yokahot");
						for (int i = 0; i < yokaHot.length(); i++) {
							JSONObject yokaHotJson = yokaHot.getJSONObject(i);
							String id = yokaHotJson.getString("id");
							String storeUrl = yokaHotJson.getString("storeurl");
							int isHot = yokaHotJson.getInt("ishot");
							String title = yokaHotJson.getString("title");
							String details = yokaHotJson.getString("details");
							String iconImg = yokaHotJson.getString("iconimg");
							ApplicationInfo ai = new ApplicationInfo();
							ai.setId(id);
							ai.setStoreUrl(storeUrl);
							ai.setIsHot(isHot);
							ai.setTitle(title);
							ai.setDetails(details);
							ai.setIconImg(iconImg);
							list.add(ai);
						}
					} 
				} catch (JSONException e) {
					// Any missing or mistyped field in any entry throws here, so one bad entry
					// discards the whole list rather than a partial one.
					list = null;
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<ApplicationInfo> result) {
			super.onPostExecute(result);
			if (result != null) {
				YokaLog.d(TAG, "展现热门应用的列表");
				// Makes sure the icon cache folder exists before the adapter builds icon paths
				// under it in getView.
				File file = new File(Directory.HOT_APPLICATIONS);
				if(!file.exists()) {
					file.mkdirs();
				}
				// Replaces the list outright; getCount and getItem read the field, so the new rows
				// appear once notifyDataSetChanged runs.
				aiList = result;
				hot_application_list_view_adapter.notifyDataSetChanged();
				YokaLog.d(TAG, "notifyDataSetChanged热门软件应用列表");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is handled; held-key repeats and other keys return
		// false without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitDialog = new DeleteDialog();
			exitDialog.DeleteDialogBuilder(context);
			exitDialog.setContentText(getString(R.string.exit_dialog_title));
			exitDialog.setOkText(getString(R.string.exit_dialog_confirm));
			exitDialog.setCancelButtonText(getString(R.string.exit_dialog_cancel));
			exitDialog.setOkButtonListener(new DeleteDialog.OkButtonListener() {				
				@Override
				public void okOnClick() {
					loadExitDialog = new AlertDialog.Builder(context).create();
					loadExitDialog.show();
					loadExitDialog.setContentView(R.layout.layout_exit_dialog);
					// The loading dialog stays up for one second before the handler runs
					// exitAllActivities.
					handler.sendEmptyMessageDelayed(EXIT_APPLICATION, 1000);
				}
			});
			return true;
		}
		return false;
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
				case EXIT_APPLICATION: {
					exitAllActivities();
					break;
				}
			}
		};
	};

	/**
	 * 自定义ListView的适配器
	 *
	 */
	private class HotApplicationListViewAdapter extends BaseAdapter implements AsynImageLoader.ImageDownloadListener, AdapterView.OnItemClickListener {
		private AsynImageLoader imageLoader;
		public HotApplicationListViewAdapter() {
			imageLoader = new AsynImageLoader();
			newSettingsListview.setOnItemClickListener(this);
		}
		@Override
		public int getCount() {
			// Reads aiList live, so the count follows whatever GetDataTask last assigned.
			return aiList.size();
		}

		@Override
		public ApplicationInfo getItem(int position) {
			return aiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationInfo ai = aiList.get(position);
			ViewHolder viewHolder = null;
			// Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
			// tag only when no reusable view is passed in.
			if(convertView == null) {
				convertView = layoutInflater.inflate(R.layout.layout_hot_application_item, null);
				viewHolder = new ViewHolder();
				viewHolder.hot_application_icon = (ImageView)convertView.findViewById(R.id.hot_application_icon);
				viewHolder.hot_application_title = (TextView)convertView.findViewById(R.id.hot_application_title);
				viewHolder.hot_application_details = (TextView)convertView.findViewById(R.id.hot_application_details);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.hot_application_title.setText(ai.getTitle());
			viewHolder.hot_application_details.setText(ai.getDetails());
			String iconImg = ai.getIconImg(); 
			// The cache file keeps the last path segment of the icon address, slash included, e.g.
			// an address ending in "/icons/a.png" gives HOT_APPLICATIONS + "/a.png".
			String localPath = Directory.HOT_APPLICATIONS + iconImg.substring(iconImg.lastIndexOf(File.separator), iconImg.length());
			// Passes both the local cache path and the remote address; this adapter is the
			// callback for when a download ends.
			Bitmap bitmap = imageLoader.imageDownload(localPath, iconImg, this);
			// A null bitmap means the icon is still loading, and the row shows none meanwhile.
			// downloadSuccess then redraws the list, and the next getView finds the icon.
			if(bitmap != null) {
				viewHolder.hot_application_icon.setImageBitmap(bitmap);
			} else {
				// Clearing the image matters on recycled rows, which would otherwise keep the
				// previous app's icon.
				viewHolder.hot_application_icon.setImageBitmap(null);
			}
			return convertView;
		}

		@Override
		public void downloadSuccess() {
			// Redraws all rows so getView asks the loader again and picks up the newly cached
			// icon.
			notifyDataSetChanged();
		}

		@Override
		public void downloadFailed() {
			
		}
		
		private class ViewHolder {
			private TextView hot_application_details;
			private ImageView hot_application_icon;
			private TextView hot_application_title;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,long arg3) {
			YokaLog.d(TAG, "position------>" + (position - 2));	//由于ListView增加了两个headerView(topView和listHeader)，所以position要减2
			// Header clicks never arrive here because both headers were added as unselectable, so
			// position is at least 2.
			ApplicationInfo applicationInfo = aiList.get(position - 2);
			YokaLog.d(TAG, "applicationInfo.getId()------>" + applicationInfo.getId());
			YokaLog.d(TAG, "applicationInfo.getTitle()------>" + applicationInfo.getTitle());
			YokaLog.d(TAG, "applicationInfo.getStoreUrl()------>" + applicationInfo.getStoreUrl());
			String storeUrl = applicationInfo.getStoreUrl();
			// Entries with a blank store address are ignored; others are traced with their id and
			// opened with ACTION_VIEW.
			if(StringUtils.isNotBlank(storeUrl)) {
				tracer.trace("470", applicationInfo.getId());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
				context.startActivity(intent);
			}
		}
	}

	private ImageView topTitle;
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			// Saves 1 for on and 0 for off, the same values instantiate reads back.
			PreferenceUtil.setPushInfoState(context, 1);
		} else {
			PreferenceUtil.setPushInfoState(context, 0);
		}
	}
	
	private ImageView clear_local_image;
	
	private void showDeletDialog() {
		deleteDialog = new DeleteDialog();
		deleteDialog.DeleteDialogBuilder(context);
		deleteDialog.setContentText(getString(R.string.clear_dialog_text));
		deleteDialog.setOkText(getString(R.string.exit_dialog_confirm));
		deleteDialog.setCancelButtonText(getString(R.string.exit_dialog_cancel));
		deleteDialog.setOkButtonListener(new DeleteDialog.OkButtonListener() {			
			@Override
			public void okOnClick() {
				// The OK button starts the clearing task directly.
				new ClearLocalImageTask().execute();
			}
		});
	}
	
	/**
	 * Deletes the files under DAILY_NEWS_PATH in the background, showing a progress dialog while
	 * it runs.
	 */
	class ClearLocalImageTask extends AsyncTask<String, Void, Void> {
		boolean hasSdCard = true;
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			// Without mounted external storage it shows a toast, and doInBackground then deletes
			// nothing.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				hasSdCard = true;
				progressDialog = ProgressDialog.show(context, null, getString(R.string.clear_dialog), true, false);
			} else {
				hasSdCard = false;
				ToastUtil.showToast(context, getString(R.string.sdcard_no_exit), false).show();
			}
		}
		@Override
		protected Void doInBackground(String... params) {
			if(hasSdCard) {
				FileUtil.deleteAllFiles(Directory.DAILY_NEWS_PATH);
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// progressDialog is set only when storage was mounted, so the success toast appears
			// only after a real deletion attempt.
			if(progressDialog != null) {
				progressDialog.dismiss();
				ToastUtil.showToast(context, getString(R.string.clear_ok_dialog), false).show();
			}
		};

	}
}
