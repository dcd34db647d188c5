// Stand-in for the Tencent Weibo open API. No network: authorize() hands back a token at once and
// addPic() records an accepted post in POSTS (and prints it), answering as the service does:
// {"ret":0,...} when accepted, a non-zero ret otherwise.
package com.tencent.weibo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TencentWeiboApi {

    /** Accepted posts: {content, picture path}. */
    public static final List<String[]> POSTS = Collections.synchronizedList(new ArrayList<String[]>());

    public static Bundle authorize(Context context) {
        Bundle values = new Bundle();
        values.putString("access_token", "tencent-" + System.currentTimeMillis());
        values.putString("expires_in", "604800");
        values.putString("openid", "T1001");
        return values;
    }

    public static String addPic(Map<String, String> fields, String picPath) {
        if (TextUtils.isEmpty(fields.get("access_token")) || TextUtils.isEmpty(fields.get("openid"))) {
            return "{\"ret\":3,\"errcode\":1,\"msg\":\"token invalid\"}";
        }
        if (picPath == null || !new File(picPath).isFile()) {
            return "{\"ret\":1,\"errcode\":2,\"msg\":\"no picture\"}";
        }
        POSTS.add(new String[] { fields.get("content"), picPath });
        System.out.println("[tencent] post: " + fields.get("content") + " | " + picPath);
        return "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + POSTS.size() + "\"}}";
    }
}
