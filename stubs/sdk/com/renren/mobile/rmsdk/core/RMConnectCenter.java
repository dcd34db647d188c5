// Stand-in for the Renren SDK's RMConnectCenter. No network: login() signs in at once and keeps the
// session here, the friends request answers from FRIENDS and an accepted photo upload is recorded in
// UPLOADS (and printed).
package com.renren.mobile.rmsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.friends.GetFriendsRequest;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RMConnectCenter {

    /** The friends the service lists for the signed-in user. */
    public static final List<String> FRIENDS = new ArrayList<String>(Arrays.asList("王小明", "李小红"));

    /** Accepted photo uploads: {caption, file path}. */
    public static final List<String[]> UPLOADS = Collections.synchronizedList(new ArrayList<String[]>());

    private static RMConnectCenter instance;

    private String accessToken;

    public static synchronized RMConnectCenter getInstance(Context context) {
        if (instance == null) {
            instance = new RMConnectCenter();
        }
        return instance;
    }

    public void login(Activity activity) {
        accessToken = "renren-" + System.currentTimeMillis();
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public GetFriendsResponse request(GetFriendsRequest request) throws RRException {
        if (accessToken == null) {
            throw new RRException("not signed in");
        }
        return new GetFriendsResponse(FRIENDS);
    }

    public void request(final UploadBinPhotoRequest request,
            final ResponseListener<UploadBinPhotoResponse> listener) {
        new Thread() {
            public void run() {
                if (accessToken == null || !request.getFile().isFile()) {
                    listener.onRRException(new RRException("not signed in or no photo"));
                    return;
                }
                UPLOADS.add(new String[] { request.getCaption(), request.getFile().getPath() });
                System.out.println("[renren] photo: " + request.getCaption() + " | " + request.getFile());
                listener.onComplete(new UploadBinPhotoResponse());
            }
        }.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
