/*
 * List adapter for the hot applications, where each row shows an icon, a title and details, and
 * tapping a row opens its store URL. Icons use the same file cache under
 * Directory.HOT_APPLICATIONS, keyed by the last path segment of the icon URL. A missing icon
 * starts a DownloadTask, and after a successful download the task calls notifyDataSetChanged on
 * this adapter. The list then rebinds and getView finds the file. Row clicks are handled by a
 * listener placed on the ListView that was passed in at construction.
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
import com.calnelor.magazine.entities.ApplicationInfo;
import com.calnelor.magazine.entities.DataHolder;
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

public class HotApplicationListViewAdapter extends BaseAdapter{
	
	private static final String TAG="HotApplicationListViewAdapter";
	private Context  context;
	private ArrayList<ApplicationInfo>  aiList;
	private LayoutInflater  layoutInflater;
	private Tracer tracer;
	private ListView hot_application_list_view;

	public HotApplicationListViewAdapter(Context context,ArrayList<ApplicationInfo> aiList,ListView hot_application_list_view) {
		this.context=context;
		this.aiList=aiList;
		this.hot_application_list_view=hot_application_list_view;
		this.layoutInflater=LayoutInflater.from(context);
		this.tracer=new Tracer(this.context);
	}

	@Override
	public int getCount() {
		// The list is stored exactly as passed in, so a null list makes this throw.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ApplicationInfo ai=aiList.get(position);
		ViewHolder viewHolder;
		if(convertView==null)
		{
			convertView=layoutInflater.inflate(R.layout.layout_hot_application_item, null);
			viewHolder=new ViewHolder();
			viewHolder.hot_application_icon=(ImageView)convertView.findViewById(R.id.hot_application_icon);
			viewHolder.hot_application_title=(TextView)convertView.findViewById(R.id.hot_application_title);
			viewHolder.hot_application_details=(TextView)convertView.findViewById(R.id.hot_application_details);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		viewHolder.hot_application_title.setText(ai.getTitle());
		viewHolder.hot_application_details.setText(ai.getDetails());
		
		String imgUrl=ai.getIconImg();
		// Keeps the leading separator, e.g. a URL ending in "/icons/a.png" maps to
		// HOT_APPLICATIONS + "/a.png"; a URL with no separator makes substring throw.
		String localPath=Directory.HOT_APPLICATIONS+imgUrl.substring(imgUrl.lastIndexOf(File.separator), imgUrl.length());
		
		File file=new File(localPath);
		if(file.exists()){
			Bitmap bitmap = BitmapUtil.loadLocalBitmap(context,
					localPath);
			viewHolder.hot_application_icon.setImageBitmap(bitmap);
		}
		else
		{
			// Cleared so a recycled row does not keep showing the previous app's icon while the
			// download runs.
			viewHolder.hot_application_icon.setImageBitmap(null);
			DataHolder dataHolder=new DataHolder();
			
			dataHolder.setIconUrl(imgUrl);
			dataHolder.setLocalIconImagePath(localPath);
			// The holder carries the adapter rather than the ImageView, so success refreshes the
			// whole list and needs no check that a recycled row still shows this app.
			dataHolder.setBaseAdapter(this);
			
			// A failed download triggers no refresh; the next bind of this row finds no file and
			// tries again.
			new DownloadTask().execute(dataHolder);
		}
		
		// Set again on every getView call, replacing the previous listener. It reads aiList by the
		// clicked position, so it does not depend on which row was bound last.
		hot_application_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				YokaLog.d(TAG, "点击了第"+position+"项");
				// A blank store URL makes the tap do nothing; otherwise the tap is traced and the
				// URL is opened with ACTION_VIEW.
				final ApplicationInfo ai=aiList.get(position);
				String storeUrl=ai.getStoreUrl();
				if(StringUtils.isNotBlank(storeUrl))
				{
					tracer.trace("470",ai.getId());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}
	
	
	private class ViewHolder {
		private ImageView hot_application_icon;
		private TextView hot_application_title,hot_application_details;
	}
	
	private final class DownloadTask extends AsyncTask<DataHolder, Void,DataHolder> {

		/**
		 * Runs off the UI thread. Only an HTTP 200 writes the file and returns the holder.
		 * Exceptions are swallowed and yield null, and delete what was written of the file. The
		 * connection manager is shut down in every case.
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
			// Only a successful download refreshes the list; a null result leaves it as it is.
			if (result != null) {
				result.getBaseAdapter().notifyDataSetChanged();
			}
			
		}
		
	}
}
