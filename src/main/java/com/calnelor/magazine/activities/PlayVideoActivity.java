/*
 * Plays the video whose address arrives in the "video_url" intent extra, using a VideoView with an
 * attached MediaController. A spinner dialog appears in onStart and closes in onPrepared, which
 * stores the MediaPlayer and posts a message that, one second later, starts playback and shows the
 * controls for three seconds. Completion, a playback error or the back key each end the screen
 * through exitCurrentActivity, the last two stopping the player first.
 */
package com.calnelor.magazine.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.utils.YokaLog;

public class PlayVideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Handler.Callback {
	private static final String TAG = "PlayVideoActivity";
	
	private static final int DISPLAY_CONTROLLER = 0;
	private String videoUrl;
	
	private ProgressDialog loadingDialog;
	private VideoView videoView;
	
	private Context context;
	private Handler handler;
	private MediaController mediaController;
	/**
	 * Null until onPrepared, so stopMediaPlayer and handleMessage do nothing before the video is
	 * ready.
	 */
	private MediaPlayer mediaPlayer;
	private Tracer tracer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_play_video);
		Intent intent = getIntent();
		if(intent != null) {
			videoUrl = intent.getStringExtra("video_url");
		}
		instantiate();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The dialog is built only once, so a later onStart after it has been dismissed shows
		// nothing.
		showDialog();
	}
	
	private void instantiate() {
		context = this;
		handler = new Handler(this);
		tracer = new Tracer(context);
		videoView = (VideoView)findViewById(R.id.video_view);
		mediaController = new MediaController(context, true);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(videoUrl));
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.requestFocus();
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
		dismissDialog();
		// One second after preparation, playback starts if it is not already running and the
		// screen is not closing.
		handler.sendEmptyMessageDelayed(DISPLAY_CONTROLLER, 1000);
		YokaLog.d(TAG, "视频初始化成功");
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		YokaLog.d(TAG, "视频播放完毕");
		exitCurrentActivity(this);
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		YokaLog.d(TAG, "视频播放出现错误------>" + what + "*" + extra);
		dismissDialog();
		stopMediaPlayer();
		Toast.makeText(context, R.string.retry_load_video, Toast.LENGTH_SHORT).show();
		exitCurrentActivity(this);
		// Returning true marks the error as handled, so the completion listener is not also called
		// for it.
		return true;
	}
	
	private void showDialog() {
		if(loadingDialog == null) {
			loadingDialog = new ProgressDialog(context);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(getString(R.string.load_video_dialog_content));
			loadingDialog.show();
		}
	}
	
	private void dismissDialog() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			tracer.trace("1103010");
			dismissDialog();
			stopMediaPlayer();
			exitCurrentActivity(this);
			return true;
		}
		return false;
	}
	
	private void stopMediaPlayer() {
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			YokaLog.d(TAG, "停止MediaPlayer对象");
			mediaPlayer.stop();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case DISPLAY_CONTROLLER: {
				// Skips the start when the player is already playing or the screen is finishing,
				// for example after a back press during the one-second wait.
				if(mediaPlayer != null && !mediaPlayer.isPlaying() && !isFinishing()) {
					videoView.start();
					mediaController.show(3000);
				}
				break;
			}
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing by
		// default.
		return false;
	}
}
