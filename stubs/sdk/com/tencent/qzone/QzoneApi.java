// Stand-in for the Qzone open API. No network: login() hands back a token at once and addTopic()
// records an accepted post in POSTS (and prints it), answering {"ret":0,...} when accepted, a
// non-zero ret otherwise.
package com.tencent.qzone;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QzoneApi {

    /** Accepted posts: {text, picture (richval) or null}. */
    public static final List<String[]> POSTS = Collections.synchronizedList(new ArrayList<String[]>());

    public static Bundle login(Context context) {
        Bundle values = new Bundle();
        values.putString("access_token", "qzone-" + System.currentTimeMillis());
        values.putString("expires_in", "7776000");
        values.putString("openid", "Q1001");
        return values;
    }

    public static String addTopic(Map<String, String> fields) {
        if (TextUtils.isEmpty(fields.get("access_token")) || TextUtils.isEmpty(fields.get("openid"))) {
            return "{\"ret\":100030,\"msg\":\"token invalid\"}";
        }
        POSTS.add(new String[] { fields.get("con"), fields.get("richval") });
        System.out.println("[qzone] post: " + fields.get("con"));
        return "{\"ret\":0,\"msg\":\"ok\"}";
    }
}
