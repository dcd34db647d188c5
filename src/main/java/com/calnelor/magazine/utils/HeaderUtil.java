/*
 * Builds an Apache HttpClient POST request for one interface type. The caller's parameters become
 * a UTF-8 form body, and device, app, network and identity details are sent as short URL-encoded
 * headers. constructHeader gets the endpoint from constructUrl and the interface id from
 * constructInterfaceID. It also reads the channel id from an assets file, the device details, and
 * the uuid from the "YOKA_SP" preferences. It returns null when no network type name is available
 * or when encoding fails. The static testUrl flag chooses between the test and live endpoints.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 构造headers的工具类  
 * 构建包含设备信息的header对象
 *
 */
public class HeaderUtil {

	private final static String TAG = "HeaderUtil";

	// 当调试时，设置为true，则申请测试接口的数据， 设置为false,则申请线上的数据
	private static boolean testUrl = false;

	// assets目录下保存渠道号的文件名称
	final static String AGENCY_FILE = "agency.txt";

	/**
	 * 构造header对象
	 * 
	 * @param cxt
	 * @param params
	 * @param url
	 * @param inType
	 */
	public static HttpPost constructHeader(Context cxt,
			Map<String, String> params, String url, InterfaceType inType) {
		// Stays null unless the network check passes and every encoding step succeeds, so callers
		// must handle a null return.
		HttpPost httpPost = null;
		String networkTypeName = NetworkUtil.getCurrentNetworkTypeName(cxt);
		// 未得到联网方式时不构造HttpPost对象
		if (networkTypeName == null) {
			YokaLog.d(TAG, "当前未得到有效的联网方式");
		} else {
			String urlValue = constructUrl(inType, url);
			String interfaceId = constructInterfaceID(inType);
			// This is the default value of the "hc" header; a "customerId" entry in params
			// replaces it.
			String productId = "830";

			String agencyId = new ReadAssetsUtil(cxt)
					.readAgencyID(AGENCY_FILE);
			DeviceInfo deviceInfo = DeviceInfoUtil.getDeviceInfo(cxt);
			// 从共享数据中得到uuid
			SharedPreferences sp = cxt.getSharedPreferences(
					"YOKA_SP", Context.MODE_PRIVATE);
			String uuidStr = sp.getString("uuid", null);

			// A missing uuid is generated for this request only and is not written back to the
			// preferences here, so each such call may send a different "hu" value.
			if (uuidStr == null) {
				uuidStr = UUIDUtil.generateUUID();
			}
			YokaLog.d(TAG, "uuid------>" + uuidStr);
			// 构造参数集合
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Iterator iterator = params.keySet().iterator(); iterator
						.hasNext();) {
					String key = (String) iterator.next();
					String value = null;
					/**
					 * 参数中带有customerId时替换掉默认的customerId,该参数本身的值置为null
					 */
					if (key.equals("customerId")) {
						// The customerId entry still goes into the form body, but as a pair with
						// no value, while its real value moves to the "hc" header; for example,
						// {customerId=900, page=1} sends "hc: 900" and a customerId pair without a
						// value.
						productId = params.get(key);
					} else {
						value = params.get(key);
					}
					NameValuePair pairs = new BasicNameValuePair(key, value);
					nameValuePairs.add(pairs);
				}
			}
			YokaLog.d(TAG, inType + "  " + "nameValuePairs------>"
					+ nameValuePairs);
			try {
				// Iteration order of the map decides the order of fields in the body; an empty or
				// null params map gives an empty body.
				HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8");
				YokaLog.d(TAG, inType + "  " + "httpEntity------>" + httpEntity);
				httpPost = new HttpPost(urlValue);
				httpPost.setEntity(httpEntity);
				httpPost.addHeader("hc",
						URLEncoder.encode(productId, "UTF-8"));
				httpPost.addHeader("hmd",
						URLEncoder.encode(deviceInfo.getDeviceModel(), "UTF-8"));
				StringBuilder screenBuilder = new StringBuilder();
				// For a 480 by 800 screen this gives "{480}*{800}", which URLEncoder turns into
				// "%7B480%7D*%7B800%7D", because '*' is left unescaped.
				String screenSize = screenBuilder.append("{")
						.append(deviceInfo.getScreenWidth()).append("}*{")
						.append(deviceInfo.getScreenHeight()).append("}")
						.toString();
				httpPost.addHeader("hsz",
						URLEncoder.encode(screenSize, "UTF-8"));
				httpPost.addHeader("hv",
						URLEncoder.encode(deviceInfo.getSoftVersion(), "UTF-8"));
				httpPost.addHeader("hsv",
						URLEncoder.encode(deviceInfo.getSystemVersion(),
								"UTF-8"));
				httpPost.addHeader("hu",
						URLEncoder.encode(uuidStr, "UTF-8"));
				// URLEncoder.encode throws NullPointerException on a null string, so agencyId and
				// every deviceInfo value used here must be non-null; that exception is not caught
				// below.
				httpPost.addHeader("ha",
						URLEncoder.encode(agencyId, "UTF-8"));
				httpPost.addHeader("ham",
						URLEncoder.encode(networkTypeName, "UTF-8"));
				// interfaceId must be non-null here, so inType has to be one that
				// constructInterfaceID maps; ADVERTISEMENT gives an empty "hi" header.
				httpPost.addHeader("hi",
						URLEncoder.encode(interfaceId, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				YokaLog.d(TAG, "编码表单信息时抛异常------>" + e.getMessage());
				// An encoding failure discards the partly built request instead of returning it
				// without all of its headers.
				httpPost = null;
			}
		}
		return httpPost;
	}

	/**
	 * 构造url
	 * 实际使用时,去除testUrl是否为true的判断而直接使用线上的接口地址
	 * @param inType
	 * @param url
	 * @return
	 *          请求的url
	 */
	public static String constructUrl(InterfaceType inType, String url) {
		// Four types get their own endpoint, and every other type uses the default service
		// endpoint; a null inType makes the switch throw NullPointerException.
		String tmpUrl = null;
		switch (inType) {
			case ACHIEVE_MAGAZINE_COVER:
				// 调用启动接口
				if (testUrl) {
					tmpUrl = "http://203.0.113.10:9082/fashion.ashx";
					YokaLog.d(TAG, "当前访问的测试地址------>" + tmpUrl);
				} else {
					tmpUrl = "http://api.example/fashion.ashx";
					YokaLog.d(TAG, "当前访问的线上地址------>" + tmpUrl);
				}
				break;
			case ACHIEVE_MAGAZINE_CONTENT:
				if (testUrl) {
					// In test mode the caller's url has its host replaced by plain string
					// substitution, so a url without that host passes through unchanged.
					tmpUrl = StringUtils.replace(url,
							"api.example",
							"203.0.113.10:9082");
					YokaLog.d(TAG, "当前访问的测试地址------>" + tmpUrl);
				} else {
					// In live mode the caller's url is used exactly as given.
					tmpUrl = url;
					YokaLog.d(TAG, "当前访问的线上地址------>" + tmpUrl);
				}
				Log.d("", "tom       url  === " + url);
				break;
			case PUSH_MESSAGE:
				if (testUrl) {
					tmpUrl = "http://192.168.0.213:8007/PushService.ashx";
					YokaLog.d(TAG, "当前访问的测试地址------>" + tmpUrl);
				} else {
					tmpUrl = "http://push.example/PushService.ashx";
					YokaLog.d(TAG, "当前访问的线上地址------>" + tmpUrl);
				}
				break;
			case ADVERTISEMENT:
				if (testUrl) {
					tmpUrl = "http://203.0.113.10:8003/Interface/AdvertiseInterface.ashx";
					YokaLog.d(TAG, "当前访问的测试地址------>" + tmpUrl);
				} else {
					tmpUrl = "http://ads.example/Interface/AdvertiseInterface.ashx";
					YokaLog.d(TAG, "当前访问的线上地址------>" + tmpUrl);
				}
				break;
			default:
				if (testUrl) {
					tmpUrl = "http://203.0.113.10:9082/service.ashx";
					YokaLog.d(TAG, "当前访问的测试地址------>" + tmpUrl);
				} else {
					tmpUrl = "http://api.example/service.ashx";
					YokaLog.d(TAG, "当前访问的线上地址------>" + tmpUrl);
				}
				break;
		}
		return tmpUrl;
	}

	/**
	 * <pre>
	 * 根据类型去得到对应类型的接口id的特征值
	 * @param inType
	 * @return
	 */
	public static String constructInterfaceID(InterfaceType inType) {
		// Types not listed in the switch return null. ACHIEVE_MAGAZINE_CONTENT and
		// REGISTER_DEVICE_INFO share the same id.
		String interfaceId = null;
		switch (inType) {
		// 获取快照
		case ACHIEVE_MAGAZINE_COVER:
			interfaceId = "29";
			break;
		// 获取期刊（获取 期刊杂志结构）
		case ACHIEVE_MAGAZINE_CONTENT:
			interfaceId = "11";
			break;
		// 意见反馈
		case FEEDBACK:
			interfaceId = "12";
			break;
		// 推荐本产品
		case SOFTWARE_RECOMMENDED:
			interfaceId = "25";
			break;
		// 聚合推荐数据
		case PUSH_RECOMMENDED:
			interfaceId = "101";
			break;
		// 推送消息
		case PUSH_MESSAGE:
			interfaceId = "102";
			break;
		case UPLOAD_LOG:
			interfaceId = "14";
			break;
		// 注册设备到服务器的接口
		case REGISTER_DEVICE_INFO:
			interfaceId = "11";
			break;
		// 升级
		case CHECK_UPDATE:
			interfaceId = "10";
			break;
		// 上传本地信息
		case UPLOAD_LOCAL_INFORMATION:
			interfaceId = "104";
			break;
		//获取广告
		case ADVERTISEMENT:
			// ADVERTISEMENT gets an empty id, not null, so header encoding still succeeds for it.
			interfaceId = "";
			break;
		// 上传期刊下载信息
		case UPLOAD_DOWNLOAD_MAGAZINE:
			interfaceId = "13";
			break;
		// 获取每日要闻
		case GET_ALL_DAILY_NEWS:
			interfaceId = "3001";
			break;
		// 获取每日要闻详细
		case GET_DAILY_NEWS_DETAIL:
			interfaceId = "3002";
			break;
		// 获取上一条，下一条每日要闻
		case GET_PREVIOUSOR_NEXT_DAILY_NEWS:
			interfaceId = "2009";
			break;
		// 点击上报
		case TRACE_DAILY_NEWS_CLICK:
			interfaceId = "17";
			break;
		// 获取最新杂志列表
		case GET_ALL_MAG_LIST:
			interfaceId = "3003";
			break;
		// 获取服务器的当前时间
		case GET_SERVER_TIME:
			interfaceId = "118";
			break;
		// push反馈
		case PUSH_CALLBACK:
			interfaceId = "21";
			break;
		// iPush反馈
		case PUSH_RECEIVED:
			interfaceId = "128";
			break;
		// 入口广告
		case FETCH_ENTRANCE_AD:
			interfaceId = "126";
			break;
		case TRACE_ENTRANCE_AD:
			interfaceId = "127";
			break;
		case TRACE_INMOBI_ADVERTISEMENT:
			interfaceId = "2012";
			break;
		}
		return interfaceId;
	}
}
