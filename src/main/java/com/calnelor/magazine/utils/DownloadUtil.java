/*
 * Downloads magazine page images and entrance-ad images over HTTP into local files. The two page
 * overloads derive the URL and the storage path from the same prefix and page number, refuse any
 * path that resolves outside the magazines directory, stream the body to disk and may hand the
 * file to DecryptUtil. The ad overload writes to a path the caller gives and goes through
 * HttpClientUtil's proxy setup. Each call creates its own client and shuts down its connection
 * manager in finally.
 */
package com.calnelor.magazine.utils;

import android.content.Context;

import com.calnelor.magazine.activities.MyMagazineActivity;
import com.calnelor.magazine.constants.Directory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载工具类
 * 
 * 
 */
public class DownloadUtil {
	private static final String TAG = "DownloadUtil";

	private static final String chapter = "t_";
	private static final String content = "p_";

	public enum DownloadType {
		CHAPTER, CONTENT
	}

	/**
	 * Both paths are resolved canonically, which removes .. segments and follows symlinks, and the
	 * base gets a trailing separator so that a sibling such as magsX is not taken as inside mags.
	 * Example: base /data/mags becomes /data/mags/; magId 12 gives /data/mags/12/t_3.jpg and
	 * passes, while magId ../x gives /data/x/t_3.jpg and fails.
	 */
	private static boolean isInsideDirectory(File file, String baseDir)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 下载对应目录的图片：如果类型是章节，则统一加前缀t_，不解密。如果类型是内容，则统一加前缀p_，并且解密
	 * 
	 * @param magId
	 * @param currentPageNum
	 * @param type
	 * @return boolean downloadSuccess
	 */
	public static boolean downloadImage(String magId, String currentPageNum,
			DownloadType type) {

		String prefix = null;
		boolean isDownloadSuccess = false;
		boolean needDecrypt = false;

		if (type == DownloadType.CHAPTER) {
			prefix = chapter;
			needDecrypt = false;
		} else {
			prefix = content;
			needDecrypt = true;
		}

		// The URL and the local name share the prefix and page number, so content page 5 is
		// p_5.jpg both on the server and in the magazine's folder.
		StringBuffer urlsBuffer = new StringBuffer();
		urlsBuffer.append("http://images.magazine.example/iphonefashion/");
		urlsBuffer.append(magId);
		urlsBuffer.append("/images/");
		urlsBuffer.append(prefix);
		urlsBuffer.append(currentPageNum);
		urlsBuffer.append(".jpg");

		String fileName = prefix + currentPageNum + ".jpg";
		HttpClient client = new DefaultHttpClient();
		String storeFilePath = Directory.MAGAZINES + "/" + magId + "/"
				+ fileName;
		try {
			// The check runs before any request, so a rejected path returns false with no network
			// traffic; getCanonicalPath may throw IOException, which the catch below absorbs.
			if (!isInsideDirectory(new File(storeFilePath),
					Directory.MAGAZINES)) {
				return isDownloadSuccess;
			}
			HttpGet httpGet = new HttpGet(urlsBuffer.toString());
			HttpResponse httpResponse = client.execute(httpGet);
			// Any status other than 200 skips writing, and the method returns false.
			if (HttpStatus.SC_OK == httpResponse.getStatusLine()
					.getStatusCode()) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					File file = new File(storeFilePath);
					// FileOutputStream creates or truncates the file; if the magazine folder does
					// not exist it throws, and the result stays false.
					FileOutputStream fos = new FileOutputStream(file);

					InputStream inputSteam = httpEntity.getContent();
					byte[] buffers = new byte[1024];
					int bytesRead;
					while (true) {
						bytesRead = inputSteam.read(buffers);
						if (bytesRead == -1)
							break;
						fos.write(buffers, 0, bytesRead);
					}
					inputSteam.close();
					fos.flush();
					fos.close();

					// isDownloadSuccess is set only in this branch, after the file is passed to
					// DecryptUtil, so only CONTENT downloads can return true.
					if (needDecrypt) {
						DecryptUtil.getInstance().getDecryptedImagePath(
								storeFilePath);
						isDownloadSuccess = true;
					}
				}
				// consumeContent releases whatever is left of the entity before the connection
				// manager is shut down.
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}

		return isDownloadSuccess;
	}

	/**
	 * 下载对应目录的图片，文件名加上指定前缀；isDecode为true时下载后解密
	 * 
	 * @param magId
	 * @param currentPageNum
	 * @param prefix
	 * @param isDecode
	 */
	public static void downloadImage(String magId, String currentPageNum,
			String prefix, boolean isDecode) {

		// Follows the same flow as the typed overload, but with a prefix the caller chooses, a 2
		// KB buffer and no return value.
		StringBuffer urlsBuffer = new StringBuffer();
		urlsBuffer.append("http://images.magazine.example/iphonefashion/");
		urlsBuffer.append(magId);
		urlsBuffer.append("/images/");
		urlsBuffer.append(prefix);
		urlsBuffer.append(currentPageNum);
		urlsBuffer.append(".jpg");
		String fileName = prefix + currentPageNum + ".jpg";
		HttpClient client = new DefaultHttpClient();
		String storeFilePath = Directory.MAGAZINES + "/" + magId + "/"
				+ fileName;
		try {
			if (!isInsideDirectory(new File(storeFilePath),
					Directory.MAGAZINES)) {
				return;
			}
			HttpGet httpGet = new HttpGet(urlsBuffer.toString());
			HttpResponse httpResponse = client.execute(httpGet);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine()
					.getStatusCode()) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					File file = new File(storeFilePath);
					FileOutputStream fos = new FileOutputStream(file);

					InputStream inputSteam = httpEntity.getContent();
					byte[] buffers = new byte[2048];
					int bytesRead;
					while (true) {
						bytesRead = inputSteam.read(buffers);
						if (bytesRead == -1)
							break;
						fos.write(buffers, 0, bytesRead);
					}
					inputSteam.close();
					fos.flush();
					fos.close();

					if (isDecode) {
						DecryptUtil.getInstance().getDecryptedImagePath(
								storeFilePath);
					}
				}
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Any exception from path resolution, the request or the file writing sets
			// MyMagazineActivity's static networkStatus to false.
			MyMagazineActivity.networkStatus = false;
			YokaLog.d(TAG, "DownloadUtil++++++" + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 下载入口广告图片
	 * 
	 * @param context
	 * @param url
	 * @param localFilePath
	 */
	public static void downloadImage(Context context, String url,
			String localFilePath) {
		// Unlike the page overloads, this one applies HttpClientUtil.setProxy for the context and
		// does no directory check on localFilePath.
		HttpClient client = new DefaultHttpClient();
		HttpClientUtil.setProxy(context, client);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = client.execute(httpGet);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine()
					.getStatusCode()) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					File file = new File(localFilePath);
					FileOutputStream fos = new FileOutputStream(file);

					InputStream inputSteam = httpEntity.getContent();
					byte[] buffers = new byte[2048];
					int bytesRead;
					while (true) {
						bytesRead = inputSteam.read(buffers);
						if (bytesRead == -1)
							break;
						fos.write(buffers, 0, bytesRead);
					}
					inputSteam.close();
					fos.flush();
					fos.close();

				}
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so callers cannot tell whether the file was written.
			YokaLog.d(TAG, "下载广告图片失败");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
