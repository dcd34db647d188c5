/*
 * Grid adapter for the hot applications, where each cell is an app icon that opens the app's store
 * URL. Icons are cached as files in Directory.HOT_APPLICATIONS, named after the last path segment
 * of the icon URL. A cell without a cached file starts a DownloadTask, which writes the file and
 * then sets the bitmap only if the ImageView is still tagged with that path. Clicks are traced and
 * open the URL with ACTION_VIEW.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.entities.ApplicationInfo;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.Tracer;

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

public class HotApplicationAdapter extends BaseAdapter {

	private ArrayList<ApplicationInfo> applicationInfoList;
	private Tracer tracer;
	private Context context;

	private LayoutInflater layoutInflater;

	public HotApplicationAdapter(Context context,ArrayList<ApplicationInfo> applicationInfoList,LayoutInflater layoutInflater) {
		this.context = context;
		this.layoutInflater = layoutInflater;
		this.applicationInfoList = applicationInfoList;
		tracer = new Tracer(this.context);
	}

	@Override
	public int getCount() {
		// The list is stored exactly as passed in, so a null list makes this throw.
		return applicationInfoList.size();
	}

	@Override
	public ApplicationInfo getItem(int arg0) {
		return applicationInfoList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final ApplicationInfo applicationInfo = applicationInfoList
				.get(position);

		if (v == null) {
			viewHolder = new ViewHolder();
			v = layoutInflater.inflate(
					R.layout.layout_hot_application_grid_view_item, null);
			viewHolder.icon=(ImageView)v.findViewById(R.id.hot_application_item);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		String iconImg = applicationInfo.getIconImg();
		// The substring keeps the leading separator, e.g. an icon URL ending in "/icons/a.png"
		// maps to HOT_APPLICATIONS + "/a.png". A URL with no separator makes lastIndexOf return
		// -1, and substring then throws.
		String localIconImagePath=Directory.HOT_APPLICATIONS+iconImg.substring(iconImg.lastIndexOf(File.separator), iconImg.length());
		File file = new File(localIconImagePath);
		// The tag lets onPostExecute check whether this recycled ImageView still shows the same
		// app when its download ends.
		viewHolder.icon.setTag(localIconImagePath);

		// A cached file is shown directly. Otherwise the ImageView is cleared and goes to a
		// download task that sets the bitmap once the file is written, if the view still shows
		// this app then.
		if (file.exists()) {
			Bitmap bitmap = BitmapUtil.loadLocalBitmap(context,
					localIconImagePath);
			viewHolder.icon.setImageBitmap(bitmap);
		} else {
			viewHolder.icon.setImageBitmap(null);
			DataHolder dataHolder=new DataHolder();
			dataHolder.setIconImageView(viewHolder.icon);
			dataHolder.setIconUrl(iconImg);
			dataHolder.setLocalIconImagePath(localIconImagePath);
			// Every bind that finds no file starts its own task, so rebinding the same cell before
			// the file exists can download it again.
			new DownloadTask().execute(dataHolder);
		}
		
		// Replaced on every bind, so the listener always holds the app now in this cell; a blank
		// store URL makes the click do nothing.
		viewHolder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String storeUrl = applicationInfo.getStoreUrl();
				if (StringUtils.isNotBlank(storeUrl)) {
					// The click is traced only when a store URL is present, and before the
					// activity starts.
					tracer.trace("470",applicationInfo.getId());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(storeUrl));
					context.startActivity(intent);
				}
			}
		});

		return v;
		
		
	}
	/**
	 * Kept as the cell's tag so recycled cells skip findViewById.
	 */
	private  final class ViewHolder {
		 ImageView icon;
	}
	/**
	 * 请求网络获取数据
	 * 
	 */
	private class DownloadTask extends AsyncTask<DataHolder, Void,DataHolder> {

		/**
		 * Runs off the UI thread. Only an HTTP 200 writes the file and returns the holder. Any
		 * exception is swallowed and yields null, leaving the icon as it was, and deletes what was
		 * written of the file. The connection manager is shut down in every case.
		 */
		protected DataHolder doInBackground(DataHolder... dataHolder) {
			DataHolder result=null;
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet getRequest = new HttpGet(dataHolder[0].getIconUrl());
				HttpResponse getResponse = client.execute(getRequest);
				int statusCode = getResponse.getStatusLine().getStatusCode();
				HttpEntity entity;
				if (HttpStatus.SC_OK == statusCode) {
					entity = getResponse.getEntity();
					if (entity != null) {
						File localFile=new File(dataHolder[0].getLocalIconImagePath());
						FileOutputStream fos=new FileOutputStream(localFile);
						InputStream is=entity.getContent();
						  
				         //寫！❤❤
				         byte[] buffer =new byte[2048];
				         int count=0;
				         // Copies in 2048-byte chunks until read returns -1 at end of stream.
				         while((count=is.read(buffer))!=-1){
				             fos.write(buffer,0,count);
				         }
				         is.close();
						 fos.flush();
						 fos.close();
					}
					if (entity != null) {
						// Consuming the entity releases the connection before the manager is shut
						// down.
						entity.consumeContent();
					}
					result = dataHolder[0];
				}
			} catch (Exception e) {
				new File(dataHolder[0].getLocalIconImagePath()).delete();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(DataHolder result) {
			super.onPostExecute(result);
			// The tag check drops results for ImageViews that have since been rebound to a
			// different icon path.
			if (result != null && result.getLocalIconImagePath().equals(result.getIconImageView().getTag())) {
				Bitmap bitmap = BitmapUtil.loadLocalBitmap(context,
						result.getLocalIconImagePath());

				result.getIconImageView().setImageBitmap(bitmap);
			}
			
		}
		
	}

}
