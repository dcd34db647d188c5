// Stand-in for the Renren SDK's RMConnectCenter (not connected: requests return nothing).
package com.renren.mobile.rmsdk.core;

import android.content.Context;
import android.content.Intent;

import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.friends.GetFriendsRequest;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;

public class RMConnectCenter {

    private static RMConnectCenter instance;

    public static synchronized RMConnectCenter getInstance(Context context) {
        if (instance == null) {
            instance = new RMConnectCenter();
        }
        return instance;
    }

    public GetFriendsResponse request(GetFriendsRequest request) throws RRException {
        return null;
    }

    public void request(UploadBinPhotoRequest request,
            ResponseListener<UploadBinPhotoResponse> listener) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
