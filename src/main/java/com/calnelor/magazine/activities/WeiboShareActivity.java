/*
 * Lets the user write a post with an optional image and share it to the service chosen by the
 * integer extra "type": 1 goes through SinaWeiboUtil, 2 through the Renren connect center, 3
 * through TencentWeiboUtil and 5 through QzoneShareUtil. onCreate reads the extras and builds the
 * views, then gets the Renren center. Button clicks either act at once or post a message to
 * mHandler, which does the Sina and Renren work on the main thread and later shows the Renren
 * result as a toast. The friend pickers return a name through onActivityResult, under result codes
 * 200 and 601, and that name is inserted into the editor.
 */
package com.calnelor.magazine.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.friends.GetFriendsRequest;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;
import com.weibo.net.Token;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.calnelor.magazine.R;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.utils.BitmapUtil;
import com.calnelor.magazine.utils.QzoneShareUtil;
import com.calnelor.magazine.utils.SinaWeiboUtil;
import com.calnelor.magazine.utils.TencentWeiboUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class WeiboShareActivity extends BaseActivity implements View.OnClickListener, TextWatcher{
	/**
	 * This limit only drives the counter of characters left; longer text is neither cut nor
	 * blocked here.
	 */
	private static final int WEIBO_MAX_LENGTH = 140;
	/**
	 * Message codes for mHandler. The first three are sent from onClick, and the last two from the
	 * Renren upload listener.
	 */
	private static final int HANDLER_GET_FRIEND_NAMES = 256; // 获取新浪微博好友线程
	private static final int HANDLER_SHARE_THE_WEIBO = 257; // 新浪分享线程
	private static final int HANDLER_SHARE_BY_RENREN = 258; // 人人Api 分享
	private static final int HANDLER_SHARE_SUCCESS = 259; // 人人分享成功
	private static final int HANDLER_SHARE_FAILED = 260; // 人人分享失败
	
	private MagazineApplication mApp;
	/**
	 * Null or empty means there is no image: no thumbnail is shown, and the Sina and Renren shares
	 * send nothing.
	 */
	private String imageSDPath;
	/**
	 * Chooses the share target in onClick and which buttons init hides. It is 0 when the extra is
	 * absent, and 0 matches no case, so the share button then does nothing.
	 */
	private int currentPlatformType;
	//保存button是否被点击
	private boolean sinaBtnAction = false;
	private boolean renrenBtnAction = false;
	private boolean weixinBtnAction = false;
	private boolean qqBtnAction = false;
	//WeiboAT的按钮
	private ImageButton leftBackBtn;
	private ImageButton rightShareBtn;
	private TextView weiboMaxTextLength;
	/**
	 * Saved so onTextChanged can restore the normal colors after it has shown red.
	 */
	private ColorStateList weiboMaxTextColors;
	private EditText weiboContentText;
	private ImageButton weiboKeyboardBtn;
	private ImageButton weiboJingBtn;
	private ImageButton weiboAtBtn;
	private ImageView weiboContentThumbnail;
	/**
	 * Set in onCreate after init; it must be set before onActivityResult forwards results to it or
	 * shareByRenren sends through it.
	 */
	private RMConnectCenter mRenrenMicroClientCenter;
	/**
	 * Set at the end of onCreate and used by the Tencent and Qzone paths for toasts and requests.
	 */
	private Context context;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_weibo_share);				//加载xml	
        MobclickAgent.onError(this);						// 友盟统计
        // Both extras decide how init lays out the screen, so they must be read before init runs.
        imageSDPath = getIntent().getStringExtra("imagePath");		// 获取图片
        currentPlatformType = getIntent().getIntExtra("type", 0);	// 获取平台类型
        // 全局变量处理缓存好友
        mApp = (MagazineApplication) getApplication();			
        init();
        initRenrenMicroClientCenter();
        context = this;
    }
    
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initRenrenMicroClientCenter() {
        mRenrenMicroClientCenter = RMConnectCenter.getInstance(this);
	}
    
	/**
	 * Binds views and listeners and sets the counter from any preset text. It shows a 40 by 40
	 * thumbnail when there is an image path, clears Sina's cached friends, and hides the topic and
	 * @ buttons for types 2, 3 and 5.
	 */
	private void init() {
		
		leftBackBtn = (ImageButton) findViewById(R.id.weibo_back_button);
		leftBackBtn.setOnClickListener(this);
		rightShareBtn = (ImageButton) findViewById(R.id.weibo_share_button);
		rightShareBtn.setOnClickListener(this);

		weiboMaxTextLength = (TextView) findViewById(R.id.weibo_maxlength_textview);
		weiboMaxTextColors = weiboMaxTextLength.getTextColors();
		weiboContentText = (EditText) findViewById(R.id.weibo_content_text);
		// Moves the cursor to the end of any preset text. This happens before the watcher is
		// attached, which is why the counter is set by hand on the next lines.
		weiboContentText.setSelection(weiboContentText.getText().toString().length());
		weiboContentText.addTextChangedListener(this);
		// Example: with empty preset text the counter shows 140.
		weiboMaxTextLength.setText(String.valueOf(WEIBO_MAX_LENGTH-weiboContentText.getText().toString().length()));
		
		weiboKeyboardBtn = (ImageButton) findViewById(R.id.weibo_keyboard_button);
		weiboKeyboardBtn.setOnClickListener(this);
		weiboJingBtn = (ImageButton) findViewById(R.id.weibo_jing_button);
		weiboJingBtn.setOnClickListener(this);
		weiboAtBtn = (ImageButton) findViewById(R.id.weibo_at_button);
		weiboAtBtn.setOnClickListener(this);
		weiboContentThumbnail = (ImageView) findViewById(R.id.weibo_content_thumbnail);
		
		if(!TextUtils.isEmpty(imageSDPath)){
			File file = new File(imageSDPath);
			Bitmap bm = BitmapUtil.getBitmapAutoFitByPathForNormal(file, 40, 40);
			weiboContentThumbnail.setBackgroundDrawable(new BitmapDrawable(bm));
		}
		// Drops the friend names SinaWeiboUtil has cached each time this screen is built.
		SinaWeiboUtil.getInstance(this).clearCacheFriends();

		
		resetViewForTencentWeibo(currentPlatformType, weiboContentText, weiboJingBtn, weiboAtBtn);

		// Type 2 is handled here rather than in resetViewForTencentWeibo, with the same effect on
		// the buttons.
		if(currentPlatformType ==2){
			weiboAtBtn.setVisibility(View.INVISIBLE);
			weiboJingBtn.setVisibility(View.INVISIBLE);
			
		}
	}
	
	protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Toggles the soft keyboard once from a timer thread. The task cancels its own timer, so
        // that thread ends after a single run.
        final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){ 
				InputMethodManager inputManager = 
					(InputMethodManager) weiboContentText.getContext(). getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.toggleSoftInput( 0, InputMethodManager.HIDE_NOT_ALWAYS ); 
				timer.cancel();
			}},0); 
    }
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.weibo_share_button: 
			// Types 1 and 2 go through mHandler. Type 3 starts the Tencent task and leaves the
			// screen straight away. Type 5 passes the text to QzoneShareUtil with a null second
			// argument and finishes.
			switch(currentPlatformType){
			case 1:
				mHandler.sendEmptyMessage(HANDLER_SHARE_THE_WEIBO);
				break;
			case 2:
				mHandler.sendEmptyMessage(HANDLER_SHARE_BY_RENREN);
				break;
			case 3:
				Toast.makeText(context, getString(R.string.share_weibo_add_to_the_queue), Toast.LENGTH_LONG).show();
				new ShareTencentWeiboTask().execute();
				exitCurrentActivity(this);
				break;
			
			case 5:
				QzoneShareUtil.getInstance(context).shareToQzone(weiboContentText.getText().toString(), null);
				finish();
				break;
			}
			
			break;
		case R.id.weibo_keyboard_button:
	        // Same one-shot keyboard toggle as in onResume.
	        final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run(){ 
					InputMethodManager inputManager = 
						(InputMethodManager) weiboContentText.getContext(). getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.toggleSoftInput( 0, InputMethodManager.HIDE_NOT_ALWAYS ); 
					timer.cancel();
				}},0);
			
			break;
		case R.id.weibo_jing_button:
			// Selects the first topic set between # marks. Example: "#abc# hi" splits into "",
			// "abc" and " hi", so characters 1 to 4 ("abc") are selected. The range always starts
			// at index 1, so this relies on the text starting with #. Topics of one character are
			// not selected.
			String[] chipTexts = weiboContentText.getText().toString().split("#");
			if(chipTexts !=null && chipTexts.length >1 && chipTexts[1].length()>1){
				Selection.setSelection(weiboContentText.getText() , 1, chipTexts[1].length()+1);
			}
			break;
		case R.id.weibo_at_button:
			// Type 1 fetches Sina friends through mHandler, type 2 loads Renren friends in
			// GetFriendFromServerTask, and other types do nothing.
			switch(currentPlatformType){
			case 1:
				mHandler.sendEmptyMessage(HANDLER_GET_FRIEND_NAMES);
				break;
			case 2:
				new GetFriendFromServerTask().execute();
				break;
			}
			break;
		case R.id.weibo_back_button:
			exitCurrentActivity(this);
			break;
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Example: 100 characters shows 40 in the saved colors, while 150 characters shows 0 in
		// red rather than -10.
		String mText = weiboContentText.getText().toString();
		int len = mText.length();
		if (len <= WEIBO_MAX_LENGTH) {
			len = WEIBO_MAX_LENGTH - len;
			weiboMaxTextLength.setTextColor(weiboMaxTextColors);
		} else {
			weiboMaxTextLength.setTextColor(Color.RED);
			len = 0;
		}
		weiboMaxTextLength.setText(String.valueOf(len));
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 200 carries "name". The name gets an @ prefix and goes at the cursor, or is
		// appended when the cursor is missing or already at the end.
		if (200 == resultCode){
			String name = "@"+data.getExtras().getString("name");
			int index = weiboContentText.getSelectionStart();
			Editable edit = weiboContentText.getEditableText();
			if(index < 0 || index >= edit.length())
			    edit.append(name);
			else
			    edit.insert(index, name);
		}
		// Code 601 carries "user_name", which is inserted at the cursor with no @ prefix.
		if (resultCode ==601){	
			weiboContentText.getEditableText().insert(weiboContentText.getSelectionStart(),
					data.getStringExtra("user_name"));
		}
		// pass the result on to the Renren connect center
		mRenrenMicroClientCenter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the main thread, so messages posted from the Renren listener are handled there
	 * and can safely update views and show toasts.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case HANDLER_GET_FRIEND_NAMES:  //新浪分享界面获取好友的名字 
			    // Once SinaWeiboUtil supplies the names, FriendListActivity opens with them as an
			    // extra and request code 200.
			    SinaWeiboUtil.getInstance(WeiboShareActivity.this).getFriendsList(new SinaWeiboUtil.FriendsNameListener() {
					@Override
					public void nameReceiver(String[] name) {
						Intent intent = new Intent();
						intent.setClass(WeiboShareActivity.this, FriendListActivity.class);
						intent.putExtra("FriendNames", name);
						WeiboShareActivity.this.startActivityForResult(intent, 200);
					}
				});
				break;
				
			case HANDLER_SHARE_THE_WEIBO:  //新浪点击分享
				SinaWeiboUtil sinaWeibo = SinaWeiboUtil.getInstance(WeiboShareActivity.this);
				 // A non-empty token is copied, with its expiry, into the shared Weibo instance
				 // before the upload. An empty token only shows the login toast.
				 String accessToken = sinaWeibo.getEffectiveSinaToken();
				 String expire = "" + sinaWeibo.getSinaTokenExpireIn();
					try {
						if(!TextUtils.isEmpty(accessToken)){
							Token mAccessToken = new Token();
							mAccessToken.setToken(accessToken);
							mAccessToken.setExpiresIn(expire);
							Weibo weibo = Weibo.getInstance();
							weibo.setAccessToken(mAccessToken);
			
							// Without an image nothing is uploaded and the screen stays open, even
							// if there is text.
							if(!TextUtils.isEmpty(imageSDPath)){				
								String shareContent = weiboContentText.getText().toString();
								SinaWeiboUtil.getInstance(WeiboShareActivity.this).upload(WeiboShareActivity.this, weibo, imageSDPath, shareContent, "", "");
								Toast.makeText(WeiboShareActivity.this, getString(R.string.share_weibo_add_to_the_queue), Toast.LENGTH_LONG).show();
								finish();
								
							}
						}else{
							Toast.makeText(WeiboShareActivity.this, getString(R.string.weibo_please_login), Toast.LENGTH_LONG).show();
						}
					} catch (WeiboException e1) {
						e1.printStackTrace();
					}
				break;
				
			case HANDLER_SHARE_BY_RENREN: // 分享到人人
				shareByRenren();
				break;
				
			case HANDLER_SHARE_SUCCESS: 
				Toast.makeText(WeiboShareActivity.this, getString(R.string.weibo_share_success), Toast.LENGTH_LONG).show();
				break;
				
			case HANDLER_SHARE_FAILED: 
				Toast.makeText(WeiboShareActivity.this, getString(R.string.weibo_share_failed), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * 获取人人网的好友信息 
	 */
	private class GetFriendFromServerTask extends AsyncTask<String, Void,Void>{
		
		ProgressDialog mProgressDialog;
		String[] renrenFriendList;
		@Override
		protected void onPreExecute() {
			
			mProgressDialog = new ProgressDialog(WeiboShareActivity.this);
			mProgressDialog.setMessage(getString(R.string.get_friend_list));
			mProgressDialog.show();
		}
		
		/**
		 * Runs off the main thread and asks for up to 2000 friends in one page. On success it
		 * fills renrenFriendList with their user names, which onPostExecute then hands on.
		 */
		@Override
		protected Void doInBackground(String... params) {
			/*
			 * Get Friend  List Form RenRen
			 * 
			 */
			GetFriendsRequest request = new GetFriendsRequest.Builder().setUserId(0).create();
			request.setHasGender(0);
			request.setHasGroup(0);
			request.setHasNetwork(0);
			request.setPage(1);
			// Only page 1 is read, so friends beyond the first 2000 are left out.
			request.setPageSize(2000);
			RMConnectCenter center = RMConnectCenter.getInstance(getBaseContext());
			GetFriendsResponse response = null;
			try {
				// On RRException the response stays null, so renrenFriendList stays null and
				// onPostExecute only closes the dialog.
				response = center.request(request); 
			} catch (RRException e) {
				e.printStackTrace();
			}
			if (response != null) {
                // get available friends object
                GetFriendsResponse.FriendItem[] friendList = response.getFriends();
                renrenFriendList = new String[friendList.length];
                for (int i=0; i<friendList.length; i++) {
                	renrenFriendList[i] = friendList[i].getUserName();
                }
            }
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.cancel();
			if(renrenFriendList != null){
				ArrayList<String> friends = new ArrayList<String>();
				friends.addAll(Arrays.asList(renrenFriendList));
				// FriendListActivity gets these names through the application object, unlike the
				// Sina path, which passes them as an intent extra. The picker is opened with
				// request code 601.
				mApp.setFriends(friends);
				Intent intent = new Intent();
				intent.setClass(WeiboShareActivity.this, FriendListActivity.class);
				WeiboShareActivity.this.startActivityForResult(intent,601);
			}
			
		}
	};
	

	/**
	 * Uploads the image with the editor text as its caption. The request is asynchronous. The
	 * screen closes right away, and the result arrives later as a toast through mHandler. As with
	 * Sina, a post is queued only with an image: without one nothing is sent and the screen stays.
	 */
	private void shareByRenren() {
		if(TextUtils.isEmpty(imageSDPath)){
			return;
		}
		Toast.makeText(WeiboShareActivity.this, getString(R.string.share_weibo_add_to_the_queue), Toast.LENGTH_LONG).show();
		File file = new File(imageSDPath);
		UploadBinPhotoRequest request = new UploadBinPhotoRequest.Builder(file).setCaption(weiboContentText.getText().toString()).create();
       // The listener may run after finish(), so it posts to mHandler instead of touching views
       // itself.
       mRenrenMicroClientCenter.request(request, new ResponseListener<UploadBinPhotoResponse>() {
			
			@Override
			public void onComplete(UploadBinPhotoResponse arg0) {
				mHandler.sendEmptyMessage(HANDLER_SHARE_SUCCESS);
			}
			
			@Override
			public void onRRException(RRException arg0) {
				mHandler.sendEmptyMessage(HANDLER_SHARE_FAILED);
			}
		});
		finish();
	}

	public RMConnectCenter getmRenrenMicroClientCenter() {
		return mRenrenMicroClientCenter;
	}

	public void setmRenrenMicroClientCenter(RMConnectCenter mRenrenMicroClientCenter) {
		this.mRenrenMicroClientCenter = mRenrenMicroClientCenter;
	}
	
	/**
	 * Hides the topic and @ buttons for types 3 and 5; every other type leaves both as the layout
	 * set them.
	 */
	public void resetViewForTencentWeibo(int currentPlatformType, EditText editText, ImageButton topicButton, ImageButton atFriendsButton) {
		switch (currentPlatformType) {
		case 3: // 腾讯微博
			topicButton.setVisibility(View.INVISIBLE);
			atFriendsButton.setVisibility(View.INVISIBLE);
			break;
		case 5: // 空间
			topicButton.setVisibility(View.INVISIBLE);
			atFriendsButton.setVisibility(View.INVISIBLE);
			break;
		}

	}
	
	
	/**
	 * Sends the text and image path through TencentWeiboUtil off the main thread. It then parses
	 * the reply on the main thread to choose between the success and failure toasts.
	 */
	private class ShareTencentWeiboTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			return TencentWeiboUtil.sendTencentWeiboWithPicture(context, weiboContentText.getText().toString(), imageSDPath);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			boolean isSuccess = TencentWeiboUtil.parseTencentWeiboResponse(context, result);
			if (isSuccess) {
				Toast.makeText(
						context,
						getString(R.string.weibo_share_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						context,
						getString(R.string.weibo_share_failed),
						Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
	
	
}
