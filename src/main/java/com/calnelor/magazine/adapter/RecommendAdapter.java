/*
 * Lists recommended apps one per row with icon, size, name and description, and opens an app's
 * store link when its row is tapped. getView binds each row through a ViewHolder and shows the
 * icon from a local cache directory, or starts a DownloadTask that fetches it over HTTP into that
 * cache. The row's ImageView tag holds the expected cache path, and the task's onPostExecute
 * checks it before showing the saved file, which keeps a recycled row from showing a late icon for
 * another app.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.entities.RecommendInfo;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("unused")
public class RecommendAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Backing data; a row's position is its index in this list.
	 */
	private ArrayList<RecommendInfo> recommendList;
	/**
	 * The list view whose item click listener getView sets.
	 */
	private ListView recommend_list_view;
	private static final String TAG = "RecommendAdapter";
	private Tracer tracer;

	public RecommendAdapter(Context context,
			ArrayList<RecommendInfo> recommendList,
			LayoutInflater layoutInflater, ListView recommend_list_view) {

		this.context = context;
		this.recommendList = recommendList;
		this.layoutInflater = layoutInflater;
		this.recommend_list_view = recommend_list_view;
		this.tracer = new Tracer(this.context);
	}

	@Override
	public int getCount() {
		return recommendList.size();
	}

	@Override
	public RecommendInfo getItem(int position) {
		return recommendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View recommendItemView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		final RecommendInfo recommendInfo = recommendList.get(position);
		if (recommendItemView == null) {
			viewHolder = new ViewHolder();
			recommendItemView = layoutInflater.inflate(
					R.layout.layout_recommend_item, null);
			viewHolder.recommend_app_icon = (ImageView) recommendItemView
					.findViewById(R.id.recommend_app_icon);
			viewHolder.recommend_app_size = (TextView) recommendItemView
					.findViewById(R.id.recommend_app_size);
			viewHolder.recommend_app_name = (TextView) recommendItemView
					.findViewById(R.id.recommend_app_name);
			viewHolder.recommend_app_description = (TextView) recommendItemView
					.findViewById(R.id.recommend_app_description);
			recommendItemView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) recommendItemView.getTag();
		}

		final String iconUrl = recommendInfo.getIconImg();
		// Cache path is the directory plus the URL tail from the last separator on: .../a/icon.png
		// gives RECOMMEND_APPLICATIONS followed by /icon.png, so two URLs ending in the same file
		// name share one cache file.
		String localIconImagePath = Directory.RECOMMEND_APPLICATIONS
				+ iconUrl.substring(iconUrl.lastIndexOf(File.separator),
						iconUrl.length());
		File iconImgeFile = new File(localIconImagePath);
		// A cached icon is shown at once; otherwise it is fetched in the background and shown once
		// saved, if the (recycled) row view still shows this icon's app.
		viewHolder.recommend_app_icon.setTag(localIconImagePath);
		if (iconImgeFile.exists()) {
			final Bitmap bitmap = BitmapUtil.loadLocalBitmap(context,
					localIconImagePath);
			viewHolder.recommend_app_icon.setImageBitmap(bitmap);
		} else {
			// Until the download is in, a reused row shows the placeholder, not the icon of the app
			// it showed before. Carries the target ImageView and both paths into the task, so
			// onPostExecute knows where to show the saved file.
			viewHolder.recommend_app_icon.setImageResource(R.drawable.recommend_default);
			DataHolder dataHolder = new DataHolder();
			dataHolder.setIconImageView(viewHolder.recommend_app_icon);
			dataHolder.setIconUrl(iconUrl);
			dataHolder.setLocalIconImagePath(localIconImagePath);

			new DownloadTask().execute(dataHolder);
		}
		viewHolder.recommend_app_size.setText(recommendInfo.getSize());
		viewHolder.recommend_app_name.setText(recommendInfo.getName());
		viewHolder.recommend_app_description.setText(recommendInfo
				.getDescription());
		// Set again on every getView call; each listener is the same, looking the entry up by the
		// clicked position and doing nothing when its store URL is blank.
		recommend_list_view
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						YokaLog.d(TAG, "position  " + position);
						RecommendInfo info = recommendList.get(position);
						String storeUrl = info.getStoreUrl();

						if (StringUtils.isNotBlank(storeUrl)) {
							// Records the tap with the app's id before handing the store URL to
							// the system.
							tracer.trace("468",
									info.getId());
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(storeUrl));
							context.startActivity(intent);
						}
					}
				});

		return recommendItemView;
	}

	/*********************************************************************
	 * private class
	 ********************************************************************/
	private final class ViewHolder {
		private ImageView recommend_app_icon;
		private TextView recommend_app_size;
		private TextView recommend_app_name;
		private TextView recommend_app_description;
	}

	/**
	 * Downloads one icon into its cache path; the result is the holder on success and null on a
	 * non-200 status or any exception.
	 */
	private class DownloadTask extends AsyncTask<DataHolder, Void, DataHolder> {

		@Override
		protected DataHolder doInBackground(DataHolder... dataHolder) {

			// A fresh client per task; the finally block shuts its connection manager down on
			// every path out.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(dataHolder[0].getIconUrl());
				HttpResponse httpResponse = httpClient.execute(httpGet);

				int responseCode = httpResponse.getStatusLine().getStatusCode();
				// Only a 200 response is written to disk; any other status returns null and writes
				// no file.
				if (HttpStatus.SC_OK == responseCode) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {

						File localIconImageFile = new File(
								dataHolder[0].getLocalIconImagePath());
						FileOutputStream fos = new FileOutputStream(
								localIconImageFile);
						InputStream instream = entity.getContent();

						int ch = 0;
						byte[] buff = new byte[2048];

						// Copies the body in 2048-byte chunks until read returns -1.
						while (true) {
							ch = instream.read(buff);
							if (ch == -1)
								break;
							fos.write(buff, 0, ch);
						}
						instream.close();
						fos.flush();
						fos.close();
					}
					if (entity != null) {
						// Releases any content left in the entity before the holder is returned.
						entity.consumeContent();
					}
					// Returned even when the entity was null and no file was written.
					return dataHolder[0];
				} else {
					return null;
				}
			} catch (Exception e) {
				// A body cut short would pass for a cached icon, so the partial file goes.
				new File(dataHolder[0].getLocalIconImagePath()).delete();
				return null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(DataHolder result) {
			super.onPostExecute(result);
			// A null result means nothing was saved, so the view keeps whatever it showed; a view
			// since bound to another app keeps that app's icon.
			if (result != null && result.getLocalIconImagePath().equals(
					result.getIconImageView().getTag())) {
				final Bitmap bitmap = BitmapUtil.loadLocalBitmap(context,
						result.getLocalIconImagePath());
				result.getIconImageView().setImageBitmap(bitmap);
			}

		}
	}
}
