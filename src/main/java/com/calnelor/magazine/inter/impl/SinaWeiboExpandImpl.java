/*
 * Receives the result of a Sina Weibo authorization dialog and either reports success or moves the
 * user on to sharing. On success, onComplete stores the token, expiry and uid through
 * SinaWeiboUtil, records the login time and installs an AccessToken on the shared Weibo instance.
 * The constructor's fromSetting flag then chooses between a handler message and opening
 * WeiboShareActivity with the stored image path. Errors, exceptions and cancellation only show a
 * toast; errors and exceptions are also logged. startLoginPageActivity opens
 * WeiboSinaLoginActivity for a non-null bean.
 */
package com.calnelor.magazine.inter.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.xt.inter.SinaWeiboBean;
import com.xt.inter.SinaWeiboExpandListener;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.WeiboShareActivity;
import com.calnelor.magazine.activities.WeiboSinaLoginActivity;
import com.calnelor.magazine.utils.SinaWeiboUtil;
import com.calnelor.magazine.utils.YokaLog;

/**
 * 
 * 分享给新浪微博的扩展接口的实现类
 * 
 */
public class SinaWeiboExpandImpl implements SinaWeiboExpandListener {

	private static final String TAG = "SinaWeiboAuthImpl";
	
	private Handler mHandler = null;
	private Context mContext;
	private String mImagePath;
	private boolean mFromSetting;
	private boolean finishActivity = false;
	
	/**
	 * fromSetting, handler and finishActivity are fixed here and decide what onComplete does. When
	 * finishActivity is true, the context must be an Activity, because onComplete casts it in
	 * order to finish it.
	 */
	public SinaWeiboExpandImpl(Context context, String imgUrl, boolean fromSetting , Handler handler , boolean finishActivity){
		mContext = context;
		mImagePath = imgUrl;
		mFromSetting = fromSetting;
		mHandler = handler;
		this.finishActivity = finishActivity;
	}
	
	@Override
	public void onComplete(Bundle values) {
		String token = values.getString("access_token");// 返回请求到的token
		String expires_in = values.getString("expires_in");// 返回token的有效期
		System.out.println("有效期为：：：：：：：：：：：：：：：："+expires_in);
		String uid = values.getString("uid");
        // The three values come from Bundle.getString, which gives null for a missing key, and
        // they are passed on unchanged to both SinaWeiboUtil and the AccessToken.
        SinaWeiboUtil sinaWeibo = SinaWeiboUtil.getInstance(mContext);
        sinaWeibo.setSinaAccessToken(token);
        sinaWeibo.setSinaTokenExpireIn(expires_in);
        sinaWeibo.setSinaUid(uid);
        sinaWeibo.signLoginTime();

		AccessToken accessToken = new AccessToken(token, "YOUR_WEIBO_CONSUMER_SECRET");
		accessToken.setExpiresIn(expires_in);
        accessToken.setUid(uid);
        Weibo weibo = Weibo.getInstance();
        weibo.setAccessToken(accessToken);
        // From settings, the only signal is what=1 on the handler, and nothing is sent when the
        // handler is null. Otherwise the share screen opens with type 1 and the image path.
        if (mFromSetting) {
        	if(mHandler != null){
        		mHandler.sendEmptyMessage(1);
        	}
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, WeiboShareActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("imagePath", mImagePath);
            mContext.startActivity(intent);
            if (finishActivity) ((Activity) mContext).finish();
        }
	}

	@Override
	public void onError(DialogError e) {
		Toast.makeText(mContext,mContext.getString(R.string.weibo_auth_failed), Toast.LENGTH_LONG).show();
		YokaLog.e(TAG, "Sina Auth error : " + e.getMessage());
	}

	@Override
	public void onCancel() {
		Toast.makeText(mContext, mContext.getString(R.string.weibo_auth_cancel), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(mContext, mContext.getString(R.string.weibo_auth_failed), Toast.LENGTH_LONG).show();
		YokaLog.e(TAG, "Sina Auth exception : " + e.getMessage());
	}

	@Override
	public void startLoginPageActivity(SinaWeiboBean swBean) {
		if(null != swBean){
			Intent intent = new Intent(mContext, WeiboSinaLoginActivity.class);
			intent.putExtra(Weibo.SINA_WEIBO_BEAN, swBean);
			mContext.startActivity(intent);
		}
	}

}
