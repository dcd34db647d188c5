/*
 * Sends one HTTP request built by HeaderUtil through a new Apache HttpClient and returns the
 * response body as a UTF-8 string. Each call sets a 5 s connect timeout and a 7 s read timeout,
 * except the entrance-ad request, whose read timeout comes from the YOKA_SP preferences. A non-200
 * status, a missing entity, a blank body or an exception yields null. The one exception is a
 * SocketException on the entrance ad, which yields the marker "sockettimeout". The client is
 * created and shut down inside the call, so the shared instance holds no connection state.
 */
package com.calnelor.magazine.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.utils.HeaderUtil;
import com.calnelor.magazine.utils.HttpClientUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Network request class.
 * 
 * 
 */
public class Network {

    private static Network network = null;
    private static final String TAG = "Network";

    private static int SOCKET_TIME_OUT = 7 * 1000;
    private static int CONNECTION_TIME_OUT = 5 * 1000;

    private Network() {

    }

    /**
     * Creates the single instance lazily under the class lock. The instance has no fields, so
     * every caller shares it.
     */
    public synchronized static Network getInstance() {
        if (network == null) {
            network = new Network();
        }
        return network;
    }

    /**
     * Get data from server.
     */
    public String requestByPostMethod(Context context,
            Map<String, String> params, String url, InterfaceType type) {

        HttpEntity httpEntity = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,
                CONNECTION_TIME_OUT);

        if (type == InterfaceType.FETCH_ENTRANCE_AD) { // 客户端启动画面路径
        	SharedPreferences preferences = context.getSharedPreferences("YOKA_SP",  Context.MODE_PRIVATE);
            // Timeout in milliseconds, defaulting to "2000" when unset. A stored value that is not
            // an integer makes parseInt throw here, outside the try, so the caller gets the
            // exception instead of null.
            String timeout = preferences.getString("entrance_ad_timeout", "2000");
        	HttpConnectionParams.setSoTimeout(httpParams,
                    Integer.parseInt(timeout));
            
        } else {
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIME_OUT);
        }

        HttpClient client = new DefaultHttpClient(httpParams);
        HttpClientUtil.setProxy(context, client);
        HttpUriRequest httpPost = HeaderUtil.constructHeader(context, params,
                url, type);
        // When HeaderUtil gives no request, nothing is sent and the result is null.
        if (null == httpPost) {
            return null;
        } else {
            try {
                HttpResponse response = client.execute(httpPost);
                httpEntity = response.getEntity();
                if (response.getStatusLine().getStatusCode() != 200
                        || null == httpEntity) {
                    // Aborting drops the connection without reading the rest of the body.
                    httpPost.abort();
                    return null;
                }
                String result = EntityUtils.toString(httpEntity, "UTF-8");
                if (StringUtils.isBlank(result)) {
                    return null;
                }
                return result;
            } catch (Exception e) {
                if (type == InterfaceType.FETCH_ENTRANCE_AD) {
                    if (e instanceof SocketException) {
                        YokaLog.d(TAG, "连接超时");

                        return "sockettimeout";
                    }

                }
                return null;
            } finally {
                if (httpEntity != null) {
                    try {
                        httpEntity.consumeContent();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                // Runs on every path, including the early returns. It first releases the entity,
                // then closes the connection manager owned by this call's client.
                client.getConnectionManager().shutdown();
            }
        }

    }
}
