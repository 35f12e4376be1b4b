/*
 * Full-screen video player activity whose whole layout is built in code and driven by
 * remote-control keys. onStart takes a URL from the intent and changePageUrl routes it: it plays
 * it in the VideoView, sends it to AdotService by broadcast to extract a play address from a page,
 * or fetches its content type on a background thread and lets parseHandler decide. Playback state,
 * duration and position are copied into static CommonConstant fields by handler loops, and the
 * control bar reads them back from there. Seeks are debounced and sent out by broadcast, and a
 * separate receiver applies HLS_SEEKTO positions to the view. Each session's timing and buffering
 * is kept in a PlayStatRecord and reported as an HTTP GET when playback stops.
 */
package com.galtator.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galtator.android.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the seek bar's listener, so user drags on the bar reach startSeek through
 * onProgressChanged.
 */
public class AdotPlayer extends Activity implements OnSeekBarChangeListener{
	private final static String TAG="AdotSelfPlayer";
	private VideoView mVideoView;
	private ViewGroup mControlLayer;
	private ViewGroup mLoadingLayer;
	private TextView mDurationView;
	private TextView mPositionView;
	private ImageView mPauseIndicateView;
	private SeekBar mSeekBar;
	private MediaPlayer mMediaPlayer;
	private TextView mSeekTextView;
	
	private TextView mBufferView;
	/**
	 * Start time of the current buffering stall; 0 until the first BUFFERING_START, and used by
	 * BUFFERING_END to add the elapsed time to the record.
	 */
	private long bufferStartTime;
	/**
	 * Statistics for the current session; stopPlay reports and clears it, and changePageUrl
	 * creates the next one.
	 */
	private PlayStatRecord record=null;
	/**
	 * Time of the last BACK press that showed the exit toast; a second BACK within 3000 ms of it
	 * closes the player.
	 */
	private	long backDownTime=0;
	/**
	 * Set by the first BACK press and cleared by any other key, so an exit always needs two BACK
	 * presses in a row.
	 */
	private boolean shouldQuit=false;
	
	private Handler controlHandler=new Handler(){};
	
	/**
	 * Polls every 250 ms until the view reports playing, then hides the loading and control layers
	 * and stops rescheduling; stopPlay, onStop and onError remove it.
	 */
	private Runnable mPlayingChecker = new Runnable() {
        @Override
        public void run() {
            if (mVideoView.isPlaying()) {               
            	mLoadingLayer.setVisibility(View.GONE);
            	mControlLayer.setVisibility(View.GONE);
            } else {
            	controlHandler.postDelayed(this, 250);
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts AdotService, whose action constants are used by the parse and seek broadcasts
		// this activity sends.
		Intent i=new Intent();
		i.setClass(this,AdotService.class );
		startService(i);
		
		float density = this.getResources().getDisplayMetrics().density;
		int winWidth = this.getResources().getDisplayMetrics().widthPixels;
		// Scales sizes from a 1920 px reference width. For example, at 1280 px and density 1.5,
		// dpScale is about 0.667 and textSize is 32/1.5*0.667, about 14.2 sp, which is about 21
		// px, the same share of the width as 32 px on a 1920 px screen.
		float dpScale=winWidth/1920.f;
		float textSize=(32/density)*dpScale;
		RelativeLayout.LayoutParams fp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		RelativeLayout root_container=new RelativeLayout(this);
		root_container.setLayoutParams(fp);

		mVideoView=new VideoView(this);
		mControlLayer=new RelativeLayout(this);

		mPositionView=new TextView(this);
		// Ids 1 and 2 let the seek bar's LEFT_OF and RIGHT_OF rules refer to the two time labels.
		mPositionView.setId(1);
		mPositionView.setGravity(Gravity.CENTER);
		mPositionView.setTextSize(textSize);
		mPositionView.getPaint().setFakeBoldText(true);
		mPositionView.setTextColor(Color.parseColor("#FF0892e6"));

		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mControlLayer.addView(mPositionView, lp3);

		mDurationView=new TextView(this);
		mDurationView.setId(2);
		mDurationView.setGravity(Gravity.CENTER);
		mDurationView.setTextSize(textSize);
		mDurationView.getPaint().setFakeBoldText(true);
		mDurationView.setTextColor(Color.parseColor("#FF0892e6"));
		
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mControlLayer.addView(mDurationView, lp4);
		
		mSeekBar=new SeekBar(this);
		mSeekBar.setProgressDrawable(android.content.res.Resources.getSystem().getDrawable(android.R.drawable.progress_horizontal));
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Stretches the seek bar between the position label on the left and the duration label on
		// the right.
		lp5.addRule(RelativeLayout.LEFT_OF,mDurationView.getId());
		lp5.addRule(RelativeLayout.RIGHT_OF,mPositionView.getId());
		lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp5.setMargins((int)(20/density), 0, (int)(20/density), 0);
		mControlLayer.addView(mSeekBar,lp5);
		
		// Centered spinner with a tip text; shown while a URL is resolved or prepared and hidden
		// by mPlayingChecker.
		mLoadingLayer=new LinearLayout(this);
		((LinearLayout)mLoadingLayer).setOrientation(LinearLayout.VERTICAL);
		ProgressBar loadingBar=new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
		LinearLayout.LayoutParams lp7=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp7.gravity=Gravity.CENTER;
		mLoadingLayer.addView(loadingBar, lp7);
		TextView loadingTips = new TextView(this);
		loadingTips.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		loadingTips.setTextColor(Color.WHITE);
		loadingTips.setText("视频正在加载中...");
		loadingTips.setGravity(Gravity.CENTER);
		mLoadingLayer.addView(loadingTips,lp7);
		
		RelativeLayout.LayoutParams lp1= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		root_container.addView(mVideoView,lp1);
		RelativeLayout.LayoutParams lp2= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp2.setMargins(10, 10, 10, 10);
		root_container.setBackgroundColor(Color.BLACK);
		root_container.addView(mControlLayer,lp2);
		 // One LayoutParams object shared by the loading layer, the pause icon and the seek-time
		 // text, so all three sit centered.
		 RelativeLayout.LayoutParams lp6= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		 lp6.addRule(RelativeLayout.CENTER_IN_PARENT);
		 root_container.addView(mLoadingLayer, lp6);
		 mPauseIndicateView=new ImageView(this);
		 // Uses assets/play.png as the pause indicator and falls back to the platform play icon
		 // when the asset cannot be opened.
		 try
		 {
			 InputStream  ins =getAssets().open("play.png");
			 Bitmap bitmap = BitmapFactory.decodeStream(ins);
			 mPauseIndicateView.setImageBitmap(bitmap);
			 ins.close();
		 }catch(	IOException exp){
			 mPauseIndicateView.setImageResource(android.R.drawable.ic_media_play);
		 }
		 
		 mPauseIndicateView.setVisibility(View.GONE);
		 root_container.addView(mPauseIndicateView, lp6);
		 // Large centered time shown while a seek is pending; hidden again after the seek
		 // completes.
		 mSeekTextView=new TextView(this);
		 mSeekTextView.setTextAppearance(this, android.R.style.TextAppearance_Large);
		 mSeekTextView.setTextColor(Color.WHITE);
		 mSeekTextView.setGravity(Gravity.CENTER);
		 mSeekTextView.setTextSize((80/density)*dpScale);
		 mSeekTextView.getPaint().setFakeBoldText(true);
		 root_container.addView(mSeekTextView, lp6);
		 // Buffering percentage in the top-left corner, visible only between BUFFERING_START and
		 // BUFFERING_END.
		 mBufferView=new TextView(this);
		 mBufferView.setVisibility(View.GONE);
		 RelativeLayout.LayoutParams lp8= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		 lp8.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 lp8.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		 root_container.addView(mBufferView, lp8);
		setContentView(root_container);
		
		 initVideoView();
		 initControlView();
		 
		 // All three receivers are registered here and unregistered in onDestroy, so they stay
		 // active while the activity is stopped.
		 IntentFilter filter=new IntentFilter();
		 filter.addAction(CommonConstant.ACTION_VIDEO_PARSEOK);
		 filter.addAction(CommonConstant.ACTION_VIDEO_PARSEFAIL);
		 registerReceiver(mReceiver, filter);
		 
		 IntentFilter filter1=new IntentFilter();
		 filter1.addAction(ACTION_HLS_SEEK);
		 registerReceiver(asyncSeekReceiver, filter1); 

		 IntentFilter filter2=new IntentFilter();
		 filter2.addAction(ACTION_HLS_PAUSE);
		 filter2.addAction(ACTION_HLS_RESUME);
		 filter2.addAction(ACTION_HLS_BYTERATE);
		 registerReceiver(hlsReceiver, filter2);
	}

	/**
	 * Reads the "url" extra first, and otherwise the "url" field of the JSON in the "param" extra;
	 * a JSON error is swallowed and leaves pageUrl null. Because onStop stops playback, each
	 * return to the foreground resolves and plays the URL again from the start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		String pageUrl=getIntent().getStringExtra("url");
		if(pageUrl==null)
		{
			String para=getIntent().getStringExtra("param");
			LogUtils.d(TAG,"param="+para);
			try{
				if(para!=null){
					JSONObject rv=new JSONObject(para);
					pageUrl=rv.getString("url");
				}}
			catch(Exception exp){}
		}
		
		// A null or blank URL closes the player after a toast.
		if(pageUrl==null||pageUrl.trim().length()<=0){
			Toast.makeText(AdotPlayer.this, "Para Error ", Toast.LENGTH_SHORT).show();
			finish();
		}else
		{
			changePageUrl(pageUrl);
		}
	}

	/**
	 * Stops playback, which also reports the stats, then broadcasts STOP_HLS and stops the playing
	 * checker.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		stopPlay();
		
		Intent i=new Intent("com.galtator.action.STOP_HLS");
		sendBroadcast(i);
		controlHandler.removeCallbacks(mPlayingChecker);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
		unregisterReceiver(hlsReceiver);
		unregisterReceiver(asyncSeekReceiver);
		// Drops queued and delayed messages so that pending loops cannot touch views after
		// destruction.
		parseHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		mShowHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Receives parse results and content-type results on the main thread and either starts
	 * playback, requests page parsing, or closes the player.
	 */
	private		Handler	parseHandler=new Handler(){
		public void handleMessage (Message msg){
			LogUtils.d(TAG, "parseHandler what="+msg.what);
			switch (msg.what){
			case WHAT_GET_MIME:
				String rv=(String)msg.obj;
				//播放
				String[] paras=rv.split("\r\n");
				String mime=paras[0];
				String playlink=paras[1];
				if(mime!=null&&(mime.indexOf("video")!=-1||mime.indexOf("audio")!=-1
						||mime.indexOf("oct-stream")!=-1||mime.indexOf("application")!=-1)){ 
					startPlay(playlink);
					return;
				}else if (mime != null && (mime.indexOf("text/") != -1 || mime.indexOf("htm") != -1)) {
					Intent i=new Intent(AdotService.ACTION_PARSE_REQUEST);
					i.putExtra("srcApp", getPackageName());
					i.putExtra("url",playlink);
					sendBroadcast(i);
					return;
				}else{
					Toast.makeText(AdotPlayer.this, "不支持此链接格式", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			case WHAT_PARSE_FAIL:
				Toast.makeText(AdotPlayer.this, "链接解析失败，无法播放", Toast.LENGTH_LONG).show();
				finish(); 
				break;
			// The extracted address goes through changePageUrl again, so it is classified by
			// suffix again and may be probed or sent for parsing once more.
			case WHAT_PARSE_OK:
				String playurl=(String)msg.obj;
				changePageUrl(playurl);
				break;
			}
		}
	};
	
	/**
	 * Turns the service's parse-success and parse-failure broadcasts into parseHandler messages; a
	 * success carries the play URL in the "url" extra.
	 */
	private BroadcastReceiver mReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){			
			String action=intent.getAction();
			LogUtils.d(TAG, "Recv action="+action);
			if(CommonConstant.ACTION_VIDEO_PARSEOK.equals(action)){
				String playlink=intent.getStringExtra("url");
				Message msg=parseHandler.obtainMessage(WHAT_PARSE_OK);
				msg.obj=playlink;
				parseHandler.sendMessage(msg);
			}else if(CommonConstant.ACTION_VIDEO_PARSEFAIL.equals(action)){
				parseHandler.sendEmptyMessage(WHAT_PARSE_FAIL);
			}
		}
	};
	
	/**
	 * Delay in milliseconds before the control bar hides itself after a seek or resume.
	 */
	private final static int TIMEOUT_KEYEVENT=15000;
	private final static int WHAT_HIDECONTROL=1;
	private final static int WHAT_SHOWPROCESS=2;
	/**
	 * WHAT_HIDECONTROL hides the controls only while playing; WHAT_SHOWPROCESS redraws the seek
	 * bar and labels from CommonConstant once a second.
	 */
	private Handler mShowHandler=new Handler(){
		public void handleMessage(Message msg){
			LogUtils.d(TAG, "mShowHandler what="+msg.what);
			switch (msg.what) {
			case WHAT_HIDECONTROL:
				if(mControlLayer!=null&&mVideoView.isPlaying())
					mControlLayer.setVisibility(View.GONE);
				// Hiding the controls also ends the refresh loop, which restarts when a key shows
				// the controls again.
				removeMessages(WHAT_SHOWPROCESS);
				break;
			case WHAT_SHOWPROCESS:
				mSeekBar.setProgress(CommonConstant.position);
				mDurationView.setText(formatTimeMillSec(CommonConstant.duration));
				mPositionView.setText(formatTimeMillSec(CommonConstant.position));
				if(mVideoView.isPlaying()){
					mPauseIndicateView.setVisibility(View.GONE);
					mSeekTextView.setVisibility(View.GONE);
				}else{
					if(!mControlLayer.isShown())
						mControlLayer.setVisibility(View.VISIBLE);
					mPauseIndicateView.setVisibility(View.VISIBLE);
				}
				// Reposts itself, so callers remove any pending WHAT_SHOWPROCESS before sending
				// one to keep a single loop.
				sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 1000);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * These codes only need to be distinct within one handler; they overlap with other handlers'
	 * codes without conflict because each handler has its own queue.
	 */
	private final static int WHAT_SEEKHANDLE_PREPARED=0;
	private final static int WHAT_SEEKHANDLE_GET_POS=1;

	private final static int WHAT_SEEKHANDLE_SEEK=2;

	/**
	 * PREPARED waits until the duration is known and then sets up the seek bar; GET_POS copies the
	 * playing or paused state and the position into CommonConstant every second.
	 */
	private Handler	mHandler=new Handler(){
		public void handleMessage(Message msg){
			LogUtils.d(TAG, "mHandle.what="+msg.what);
			switch (msg.what) {
			case WHAT_SEEKHANDLE_PREPARED:
				try{
					int tmpDuration=mVideoView.getDuration();
					// A duration of 0 means the length is not known yet, so the check is retried
					// every 2 s until it becomes nonzero.
					if(tmpDuration==0){
						sendEmptyMessageDelayed(WHAT_SEEKHANDLE_PREPARED, 2000);
					}else{
						// onPrepared posts PREPARED twice, and removing GET_POS first keeps only
						// one poll loop running.
						removeMessages(WHAT_SEEKHANDLE_GET_POS);
						sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 1000);
						CommonConstant.duration=tmpDuration;
						CommonConstant.position=mVideoView.getCurrentPosition();
						mPositionView.setText(formatTimeMillSec(CommonConstant.position));
						mDurationView.setText(formatTimeMillSec(CommonConstant.duration));
						// The seek bar works in milliseconds, so its progress equals the playback
						// position.
						mSeekBar.setMax(CommonConstant.duration);
						mSeekBar.setProgress(CommonConstant.position);
					}
				}catch(Exception exp){}
				break;
			case WHAT_SEEKHANDLE_GET_POS:
				if(mVideoView.isPlaying()){
					CommonConstant.playstate=CommonConstant.STATUS_PLAYING;
					CommonConstant.duration=mVideoView.getDuration();
					CommonConstant.position=mVideoView.getCurrentPosition();
				}else{
					CommonConstant.playstate=CommonConstant.STATUS_PAUSE;
				}
				mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 1000);
				break;
			}
		}
	};
	
	private final static int WHAT_GET_MIME=1;
	private final static int WHAT_PARSE_OK=2;
	private final static int WHAT_PARSE_FAIL=-1;
	
	/**
	 * Runs 2 s after the last startSeek call and broadcasts ACTION_ASYNC_SEEK with the target in
	 * milliseconds, limited to this app's package.
	 */
	private Handler mDoSeekHandler=new Handler(){
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WHAT_SEEKHANDLE_SEEK:
					int position=msg.arg1;
					LogUtils.d(TAG, "seek to position:"+position);
					Intent i=new Intent(AdotService.ACTION_ASYNC_SEEK);
					i.putExtra("position", position);
					i.setPackage(getPackageName());
					sendBroadcast(i);
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromuser) {
		// Only user changes seek; the refresh loops' own setProgress calls arrive with fromuser
		// false and are ignored here.
		if(!fromuser)
			return;
		startSeek(progress, false,true);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Handles remote keys in this order: control-bar actions while the duration is known, then the
	 * BACK double-press exit, then the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.d(TAG, "OnKeyDown:"+keyCode+","+CommonConstant.duration);
		if(keyCode!=KeyEvent.KEYCODE_BACK){
			shouldQuit=false;
		}
		// Any key cancels the pending auto-hide; only startSeek and resuming in pauseOrPlay
		// schedule it again.
		mShowHandler.removeMessages(WHAT_HIDECONTROL);
		// With duration 0 (not prepared yet, or no length reported), only the BACK handling below
		// applies.
		if(CommonConstant.duration>0){
			if(!mControlLayer.isShown()){
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_MENU:
					// A navigation or menu key on hidden controls shows them and starts the
					// refresh loop after 500 ms.
					mControlLayer.setVisibility(View.VISIBLE);
					mShowHandler.removeMessages(WHAT_SHOWPROCESS);
					mShowHandler.sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 500);
					mSeekBar.requestFocus();
					// ENTER or center shows the controls and toggles pause in the same press.
					if (keyCode == KeyEvent.KEYCODE_ENTER 
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						pauseOrPlay();
					}
					return true;
				default:
					break;
				}
			}
			
			if(mControlLayer.isShown()){
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					pauseOrPlay();
					return true;
					
				case KeyEvent.KEYCODE_MENU:
					mControlLayer.setVisibility(View.GONE);
					return true;
					
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// The first arrow press only moves focus to the seek bar; returning true keeps
					// it from doing anything else.
					if (!mSeekBar.isFocused()){
						LogUtils.d(TAG, "SeekBar request Focus");
						mSeekBar.requestFocus();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_BACK:
					// While playing, BACK first hides the controls instead of counting toward the
					// exit.
					if (mVideoView.isPlaying()){
						mControlLayer.setVisibility(View.GONE);
						return true;
					}
					break;
				default:
					break;
				}
			}
		}
		// Two BACK presses within 3000 ms exit. For example, presses at t=0 and t=2000 finish the
		// activity, while presses at t=0 and t=4000 show the toast again and start a new window at
		// 4000.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			long curTime=System.currentTimeMillis();
			if(shouldQuit){
				if(curTime-backDownTime>3000){
					backDownTime=curTime;
					Toast.makeText(this.getApplicationContext(), "再按一次返回退出播放", Toast.LENGTH_SHORT).show();
					return true;
				}else{
					finish();
					return true;
				}
			}else{
				shouldQuit=true;
				backDownTime=curTime;
				Toast.makeText(this.getApplicationContext(), "再按一次返回退出播放", Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Debounces seeks: every call replaces the pending seek message, so only the last target
	 * within 2 s is broadcast.
	 */
	private void startSeek(int progress,boolean updateSeekBar,boolean doSeekTo){
		int maxValue=mSeekBar.getMax();
		// Moves a seek to the very end 5 s back. For example, with max 600000 a drag to 600000
		// becomes 595000.
		if(progress>=maxValue&&maxValue>1000)
		{
			progress=mSeekBar.getMax()-5000;
		}
		// Stops the position poll and refresh loops so they cannot overwrite the seek bar with the
		// old position before the seek lands.
		mHandler.removeMessages(WHAT_SEEKHANDLE_GET_POS);
		mShowHandler.removeMessages(WHAT_SHOWPROCESS);
		mShowHandler.removeMessages(WHAT_HIDECONTROL);
		mShowHandler.sendEmptyMessageDelayed(WHAT_HIDECONTROL, TIMEOUT_KEYEVENT);
		if(!mControlLayer.isShown()){
			mControlLayer.setVisibility(View.VISIBLE);
		}
		// Playback stays paused until onSeekComplete resumes it.
		if(mVideoView.isPlaying()){
			mVideoView.pause();
		}
		if(updateSeekBar)
			mSeekBar.setProgress(progress);
		mPauseIndicateView.setVisibility(View.GONE);
		String timeStr=formatTimeMillSec(progress);
		mSeekTextView.setText(timeStr);
		mSeekTextView.setVisibility(View.VISIBLE);
		mPositionView.setText(timeStr);
		LogUtils.d(TAG, "startSeek"+progress);
		mDoSeekHandler.removeMessages(WHAT_SEEKHANDLE_SEEK);
		Message msg=mDoSeekHandler.obtainMessage(WHAT_SEEKHANDLE_SEEK);
		msg.arg1=progress;
		msg.arg2=(doSeekTo?1:0);
		mDoSeekHandler.sendMessageDelayed(msg,2000);
	}
	
	/**
	 * stopPlay first reports and clears the previous record, then a new session starts with the
	 * URL time stamped and the loading layer shown.
	 */
	private void changePageUrl(String playurl){
		LogUtils.d(TAG, "changePageUrl:"+playurl);
		stopPlay();
		if(record==null)
			record=new PlayStatRecord();
		else 
			record.reinit();
		
		record.onSetVideoUriTime=System.currentTimeMillis();
		record.pageurl=playurl;
		CommonConstant.playstate=CommonConstant.STATUS_STOPED;
		mLoadingLayer.setVisibility(View.VISIBLE);
		mControlLayer.setVisibility(View.GONE);
		mBufferView.setVisibility(View.GONE);
		mPauseIndicateView.setVisibility(View.GONE);
		
		Uri vuri = Uri.parse(playurl);
		String scheme = vuri.getScheme();
		
		// Suffix tests are case-sensitive and match the whole string. For example, a URL ending in
		// ".mp4?t=1" or ".MP4" matches no suffix and goes to the content-type probe.
		if((scheme!=null&&(scheme.startsWith("rtsp")||scheme.startsWith("mms")))||playurl.startsWith("rtmp")||
				playurl.endsWith(".m3u8")||playurl.endsWith(".m3u")
				||playurl.endsWith(".mp4")||playurl.endsWith(".3gp")||playurl.endsWith(".wmv")||playurl.endsWith(".mp3")
				||playurl.endsWith(".avi")||playurl.endsWith(".rmvb")||playurl.endsWith(".rm")){
			//直接播放
			startPlay(playurl); 
		}else if(playurl.endsWith(".htm")||playurl.endsWith(".html")||playurl.endsWith(".shtml")||playurl.endsWith(".shtm")||
				playurl.endsWith(".php")||playurl.endsWith(".jsp")||playurl.endsWith(".asp")){
			//请求解析网页中的播放地址
			Intent i=new Intent(AdotService.ACTION_PARSE_REQUEST);
			i.putExtra("srcApp", getPackageName());
			i.putExtra("url",playurl);
			sendBroadcast(i);
		}
		else {		//获取mime再判断，是否播放
			// Fetches the content type off the main thread and posts it, together with the URL, to
			// parseHandler, which acts on it on the main thread.
			AsyncTask<String, String, String> mimeAsyn = new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					LogUtils.d(TAG, "getMime" + params[0]);
					String mime = AdotService.getContentType(params[0]);
					Message msg = parseHandler.obtainMessage(WHAT_GET_MIME);
					msg.obj = mime + "\r\n" + params[0];
					parseHandler.sendMessage(msg);
					return null;
				}
			};
			mimeAsyn.execute(playurl);
		}
	}
	
	
	/**
	 * Replaces any current stream with the new URI and calls start right away; the VideoView
	 * begins playing once it is prepared, and until then the loading layer and the 250 ms checker
	 * stay active.
	 */
	private void startPlay(String playurl) {
		LogUtils.d(TAG, "startPlay "+playurl);
		if (mVideoView != null)
			try {
				mVideoView.stopPlayback();
			} catch (Exception exp) {
				// nothing todo;
			}
		mVideoView.setVideoURI(Uri.parse(playurl));
		mVideoView.start();

		mControlLayer.setVisibility(View.GONE);
		mLoadingLayer.setVisibility(View.VISIBLE);
		controlHandler.postDelayed(mPlayingChecker, 250);
	}

	/**
	 * Resets everything to an idle state: reports the stats once (the record is then nulled), sets
	 * the shared state to STATUS_START with zero duration and position, and shows "00:00" in both
	 * labels.
	 */
	private void stopPlay() {
		if (mVideoView != null)
			try {
				mVideoView.stopPlayback();
			} catch (Exception exp) {
				// nothing todo;
			}
		if (record != null)
			record.sendStatData();
		record = null;
		CommonConstant.playstate = CommonConstant.STATUS_START;
		CommonConstant.duration = 0;
		CommonConstant.position = 0;
		mSeekBar.setMax(0);
		mSeekBar.setProgress(0);
		mDurationView.setText(formatTimeMillSec(CommonConstant.duration));
		mPositionView.setText(formatTimeMillSec(CommonConstant.position));

		controlHandler.removeCallbacks(mPlayingChecker);
	}
	
	/**
	 * The formatter writes into this shared static builder and setLength(0) clears it before each
	 * call; every caller shown runs on the main thread.
	 */
	private	 final static StringBuilder	mFormatBuilder = new StringBuilder();
	private static final Formatter mFormatter = new Formatter(mFormatBuilder,Locale.getDefault());
	/**
	 * Formats milliseconds as time. For example, 3725000 ms is 3725 s, which gives "1:02:05", and
	 * 65000 ms gives "01:05".
	 */
	private static String formatTimeMillSec(int timeMs) {
		int totalseconds = timeMs / 1000;
		int seconds = totalseconds % 60;
		int minutes = (totalseconds / 60) % 60;
		int hours = totalseconds / 3600;
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}
	
	
	/**
	 * Pausing shows the pause icon and the controls and cancels the auto-hide; resuming hides the
	 * icon and schedules the hide in 15 s.
	 */
	private void pauseOrPlay(){
		if(mVideoView.isPlaying()){
			mVideoView.pause();
			mPauseIndicateView.setVisibility(View.VISIBLE);
			mControlLayer.setVisibility(View.VISIBLE);
			mShowHandler.removeMessages(WHAT_HIDECONTROL);
		}else{
			mPauseIndicateView.setVisibility(View.GONE);
			mShowHandler.sendEmptyMessageDelayed(WHAT_HIDECONTROL, TIMEOUT_KEYEVENT);
			mVideoView.start();
		}
		if(mControlLayer.isShown()){
			mSeekBar.requestFocus();
		}
	}
	
	private void initControlView() {
		mSeekBar.setOnSeekBarChangeListener(this);
		// A click on the seek bar toggles pause and then moves focus to the video view.
		mSeekBar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LogUtils.d(TAG, "SeekBar OnClick");
				pauseOrPlay();
				mVideoView.requestFocus();
			}
		});
	}

	private void initVideoView() {
		mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtils.d(TAG, "onError " + what+","+extra);
				CommonConstant.playstate = CommonConstant.STATUS_ERROR;
				controlHandler.removeCallbacks(mPlayingChecker);
				Toast.makeText(AdotPlayer.this,	"视频播放出错", Toast.LENGTH_LONG).show();
				finish();
				return true;
			}
		});

		mVideoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				LogUtils.d(TAG, "OnPrepared!");
				// Keeps the MediaPlayer, stamps the prepared time and starts the PREPARED polling;
				// both PREPARED posts run the same setup.
				mMediaPlayer = mp;
				CommonConstant.playstate = CommonConstant.STATUS_READY;
				if (record != null)
					record.onPreparedTime = System.currentTimeMillis();
				mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_PREPARED, 100);
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {  
			        public boolean onInfo(MediaPlayer mp, int what, int extra) {  
			            switch (what) {  
			            // Each stall increments bufferCount and stamps its start; BUFFERING_END
			            // adds the elapsed time to bufferTotalTime.
			            case MediaPlayer.MEDIA_INFO_BUFFERING_START:  
							mBufferView.setVisibility(View.VISIBLE);
			            	if (record != null)  
			            		record.bufferCount++;
			            	bufferStartTime = System.currentTimeMillis();  
			                break;  
			            case MediaPlayer.MEDIA_INFO_BUFFERING_END:  
			                // An end without any earlier start stamps the time now, so it adds 0
			                // ms.
			                if (bufferStartTime==0)
			                	bufferStartTime=System.currentTimeMillis();
			                if (record != null)  
			                	record.bufferTotalTime += System.currentTimeMillis()-bufferStartTime;                
			                mBufferView.setVisibility(View.GONE);
			                break;
			            }  
			            // Returning false reports the info event as not handled.
			            return false;  
			        }
				});
				mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener(){
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// At 100% the text is left unchanged, and the view is hidden by
						// BUFFERING_END.
						if(percent<100)
							mBufferView.setText(String.valueOf(percent)+"%");
					}});
				mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Resumes after the seek; notifyResume hides the seek time and restarts
						// the loops.
						mp.start();
						notifyResume();
						if (!mp.isPlaying()) {
							mp.start();
							mSeekTextView.setVisibility(View.GONE);
							mHandler.removeMessages(WHAT_SEEKHANDLE_GET_POS);
							mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 4000);
							if (mControlLayer.isShown()) {
								mShowHandler.sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 4000);
							}
						}
					}
				});
				mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_PREPARED, 100);
			}
		});

		mVideoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				LogUtils.d(TAG, "OnCompletion");
				// At the end of the stream, reports the stats and closes the player.
				stopPlay();
				finish();
			}
		});

	}
	
	/**
	 * Hides the seek time and restarts position polling after 4 s, and also the refresh loop if
	 * the controls are visible.
	 */
	private void notifyResume(){
		this.mSeekTextView.setVisibility(View.GONE);
		mHandler.removeMessages(WHAT_SEEKHANDLE_GET_POS);
		mHandler.sendEmptyMessageDelayed(WHAT_SEEKHANDLE_GET_POS, 4000);
		if(mControlLayer.isShown()){
			mShowHandler.sendEmptyMessageDelayed(WHAT_SHOWPROCESS, 4000);
		}
	}

	/**
	 * Per-session statistics; an inner class so it can read the activity's default preferences
	 * when building the report.
	 */
	private class PlayStatRecord{
    	long onPreparedTime=0;
    	long onSetVideoUriTime=0;
    	long bufferTotalTime=0;
    	int   bufferCount=0;
    	int		skipCount=0;
    	String pageurl="";
    	String protocol="adotsdk";
    	String contentType="";
    	boolean dialogTips=false;
    	
    	@Override
    	public String toString(){
    		// Startup wait = prepared time minus URI time. For example, set at 1000 and prepared
    		// at 3500 gives 2500 ms, written as 2. If the player never prepared, the value is 0 or
    		// less and is written as -1.
    		long waitTimeStartPlay=(onPreparedTime==0)?(onSetVideoUriTime-System.currentTimeMillis()):(onPreparedTime-onSetVideoUriTime);
    		StringBuffer buf=new StringBuffer("http://stat.playstats.example/tvplay?");
    		
    		SharedPreferences sps=PreferenceManager.getDefaultSharedPreferences(AdotPlayer.this);
    		// The comma-separated report fields are: TVID preference, wait seconds, stall count,
    		// stall seconds, session seconds, constant 1, dialogTips, protocol, skipCount, subtype
    		// and the encoded page URL.
    		String tvid=sps.getString("TVID","88888888"); 
    		buf.append(tvid).append(","); 
    		
    		buf.append((waitTimeStartPlay>0)?(waitTimeStartPlay/1000):-1).append(",");
			buf.append(bufferCount).append(",");
    		buf.append(bufferTotalTime/1000).append(",");
    		buf.append((System.currentTimeMillis()-onSetVideoUriTime)/1000).append(",");
    		buf.append(1).append(",");
    		buf.append(dialogTips).append(",");
    		buf.append(protocol).append(",");
    		buf.append(skipCount).append(",");
    		if(contentType!=null){
	    		// Cuts the type prefix in place, so "video/mp4" becomes "mp4" and the field keeps
	    		// the shorter value afterwards.
	    		int i=contentType.indexOf("/");
	    		if(i!=-1)
	    			contentType=contentType.substring(i+1);
    		}
    		buf.append(contentType).append(",");
    		buf.append(URLEncoder.encode(pageurl));
    		return buf.toString();
    	}
    	
		/**
		 * Clears the counters and the prepared time but keeps pageurl and the URI time, which the
		 * caller sets.
		 */
		public void	reinit() {
			this.skipCount = 0;
			bufferTotalTime=0;
			bufferCount=0;
			onPreparedTime=0;
		}
		
		/**
		 * Builds the report at call time, so the session seconds end at stop; the GET runs on a
		 * background thread.
		 */
		void sendStatData(){
			postLog2Server(toString());
		}
		
		void postLog2Server(String url){
			AsyncTask<String, String, String> asyn = new AsyncTask<String, String, String>(){
				@Override
				protected String  doInBackground(String... params) {
					String statUrl=params[0];
					LogUtils.d(TAG, "postLog"+statUrl);
					try {
						// The response is ignored, and an IOException is only printed.
						AdotService.getHttpText(statUrl, "UTF-8");
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			asyn.execute(url);
		}
    }
	
	/**
	 * Actions received from the HLS side; SEEKTO carries a target position in milliseconds.
	 */
	private static final String ACTION_HLS_BYTERATE="com.galtator.action.HLS_BYTERATE";
	private static final String ACTION_HLS_RESUME="com.galtator.action.HLS_RESUME";
	private static final String ACTION_HLS_PAUSE="com.galtator.action.HLS_PAUSE";
	private static final String ACTION_HLS_SEEK="com.galtator.action.HLS_SEEKTO";
	
	private static final int WHAT_HLS_PAUSE=1;
	private static final int WHAT_HLS_RESUME=2;
	private static final int WHAT_HLS_BYTERATE=3;
	
	private BroadcastReceiver asyncSeekReceiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// Seeks only to positive positions, so a missing extra (-1) and position 0 are both
			// ignored.
			int position=intent.getIntExtra("position", -1);
			if(position>0){
				mVideoView.seekTo(position);
			}
		}
	};
	
	/**
	 * Forwards the pause, resume and byte-rate broadcasts to hlsHandler; the byte rate travels as
	 * a String in msg.obj.
	 */
	private BroadcastReceiver  hlsReceiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			LogUtils.d(TAG, "action="+action);
			if(ACTION_HLS_PAUSE.equals(action)){
				hlsHandler.sendEmptyMessage(WHAT_HLS_PAUSE);
			}else if(ACTION_HLS_RESUME.equals(action)){
				hlsHandler.sendEmptyMessage(WHAT_HLS_RESUME);
			}else if(ACTION_HLS_BYTERATE.equals(action)){
				Message msg=hlsHandler.obtainMessage(WHAT_HLS_BYTERATE);
				msg.what=WHAT_HLS_BYTERATE;
				msg.obj=intent.getStringExtra("byterate");
				hlsHandler.sendMessage(msg);
			}
		}
	};
	
	private Handler hlsHandler=new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			default:
				break;
			}
		}
	};
}
