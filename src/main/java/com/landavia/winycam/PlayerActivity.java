/*
 * Plays dashcam video through a native player in one of four modes read from the launching intent:
 * a live stream, recorded files in VOD or download mode, or a live view with two draggable ADAS
 * guide lines. onCreate sets up the views and mode-specific buttons, then posts a runnable that
 * sizes the two GL surfaces, initialises audio, GL and the native layer, and starts playVideo. The
 * native side reports back through nativeCbOnPlay, nativeCbOnStop and nativeCbOnError. To change
 * clips or channels, the code stores a pending action in mOnNextVideo and calls nativeStop;
 * nativeCbOnStop then runs that action, or tears playback down if none is pending. Every way out
 * calls finish, usually with a result code for the caller, and a Wi-Fi receiver ends the screen
 * when the camera network drops.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.greenia.app.SimpleDialog;

import vn.com.mirotra.letsview.R;

/**
 * Handles clicks for every button and both surfaces through one onClick, and takes Wi-Fi callbacks
 * from the receiver registered at the end of onCreate and unregistered in onDestroy.
 */
public class PlayerActivity extends Activity implements View.OnClickListener, WifiStateReceiver.OnReceiveWifiState {
	private final static String LOG_TAG = PlayerActivity.class.getSimpleName();
	/**
	 * Values for the "mode" extra; when the extra is absent, onCreate falls back to VOD rather
	 * than live.
	 */
	public final static int EXTRA_MODE_LIVE = 0; // Camera (live)
	public final static int EXTRA_MODE_VOD = 1; //  Camera (vod)  
	public final static int EXTRA_MODE_DOWNLOAD = 2;
	public final static int EXTRA_MODE_ADAS = 3; //  Camera ( ADAS Setting)
	public final static String EXTRA_MODE = "mode";

	/**
	 * Channel values are passed straight to nativePlayChannel as the channel index and also pick
	 * the "front" or "rear" label prefix.
	 */
	public final static int EXTRA_CHANNEL_FRONT = 0;// Camera (front cam)
	public final static int EXTRA_CHANNEL_REAR = 1; // Camera (rear cam)
	public final static String EXTRA_CHANNEL = "channel";
	
	/**
	 * A value of 1 hides the live and VOD buttons in download mode and makes the SSID/NetworkInfo
	 * Wi-Fi callback ignore disconnects.
	 */
	public final static String EXTRA_NOT_CONNECTED = "notConnected";

	/**
	 * Shown while a clip opens; nativeCbOnPlay, error paths, the rear-skip loop and onDestroy
	 * dismiss it and set it to null, so every user checks for null first.
	 */
	private ProgressDialog mProgressDialog;
	private int mnMode = EXTRA_MODE_LIVE; //Camera Mode
	private int mnChannel = EXTRA_CHANNEL_FRONT; // Camera Channel
	private int mNotConnected = 0; // Camera Connected
	/**
	 * Last arguments given to setVideoLayout; the front/rear buttons in non-live modes reuse
	 * mbIsSubVideoOn and only flip the switch flag.
	 */
	private boolean mbIsSubVideoOn; 
	private boolean mbVideoSwitched;
	private ViewGroup mLyMain;
	private ViewGroup mLyPlayerMenu;
	private ViewGroup mLyPlayerMenuSeekBar;
	private ViewGroup mLyAdasSettingMenu;
	private Button mBtnAdasTop;
	private Button mBtnAdasLeft;
	private Button mBtnAdasRight;
	private Button mBtnAdasBottom;
	private Button mBtnAdasComplete;
	private ImageView mAdasRedLine; 
	private ImageView mAdasGreenLine; // ADAS Setting
	private PlayerGL2SurfaceView mMainSurfaceView; // Main Player
	private PlayerGL2SubSurfaceView mSubSurfaceView; // Sub Player
	/**
	 * Built once in the runnable posted from onCreate, after layout, and null until then;
	 * setVideoLayout picks from these four.
	 */
	private RelativeLayout.LayoutParams mLp1ChMainVideo;
	private RelativeLayout.LayoutParams mLp1ChSubVideo;
	private RelativeLayout.LayoutParams mLp2ChMainVideo;
	private RelativeLayout.LayoutParams mLp2ChSubVideo;
	private Button mBtnPlay;
	private Button mBtnPause;
	private Button mBtnFF;
	private Button mBtnFR;
	private Button mBtnFront;
	private Button mBtnRear;
	private Button mBtnBack;
	private Button mBtnLive;
	private Button mBtnVOD;
	private Button mBtnDownload;
	
	private TextView mTvFilename;
	private TextView mTvRssi;
	private TextView mTvTime;
	private TextView mTvTotalTime;
	private SeekBar mSbTimeLine;
	/**
	 * mTimerHidePlayerMenu auto-hides the menu bar after 5 s; mTimerGetCurTime polls the playback
	 * position every 250 ms in VOD and download modes.
	 */
	private Timer mTimerHidePlayerMenu;
	private Timer mTimerGetCurTime;
	/**
	 * While the user drags the seek bar, the position poll does not overwrite the thumb.
	 */
	private boolean mbOnDragSbTimeLine; //SeekBar Drag
	/**
	 * After a seek, mbSeek holds the thumb at mnSeekPos until the polled time reaches it, so the
	 * bar does not jump back while the player catches up.
	 */
	private boolean mbSeek; //Seek Bar State
	private int mnSeekPos; //Seek Position
	/**
	 * Guide-line positions in the scale drawAdasLine expects; the repeat buttons keep green within
	 * 0..160 and red within 120..360.
	 */
	private int mAdasGreen; //ADas Green
	private int mAdasRed; // Adas Red
	private int mnCurTime; // Position
	private int mnTotalTime; //duration 

	/**
	 * Index into mstrSrc; every move is bounds-checked, so it stays between 0 and length-1.
	 */
	private int mnPlayIdx; //Player Idx
	private String[] mstrSrc;
	private PlayerAudioTrack mPlayerAudioTrack = new PlayerAudioTrack();
	/**
	 * Set once the user cancels the opening dialog; after that nativeCbOnError returns at once for
	 * the rest of the activity's life.
	 */
	private boolean mCanceling = false; //Cancel State

	private WifiConnector mWifiConnector;//Wifi Connect
	private WifiStateReceiver mWifiStateReceiver;// Wifi State
	/**
	 * Time of the last accepted click, used for the 500 ms debounce in onClick.
	 */
	private long mLastClickTime = 0;
	/**
	 * Counts live-mode retries; once it passes 10, the next error ends the activity instead of
	 * retrying.
	 */
	private int errCount;
	
	/**
	 * Live-mode stop timer; reScheduleTimer replaces it on each live start or retry, and onDestroy
	 * cancels it.
	 */
	private Timer mStopTimer;// Time Stop
	private TimerTask mStopTimerTask;
	/**
	 * Action to run after the native player confirms a stop; null means the stop is final and
	 * nativeCbOnStop releases everything.
	 */
	private Runnable mOnNextVideo;
	private String filename;
	/**
	 * Kept so a new toast cancels the previous one instead of queueing behind it.
	 */
	private Toast vod_seek_toast;
	private Toast live_retry_toast;

	
	/**
	 * Reads the intent, builds the UI for the mode, and defers sizing and playback until the main
	 * layout has been measured.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_player);
		
		mWifiConnector = new WifiConnector(getApplicationContext());
		mWifiStateReceiver = new WifiStateReceiver(this);
		
		errCount = 0;
		// If the source list or its first entry is missing, the activity finishes, and the return
		// skips the rest, which indexes mstrSrc.
		mstrSrc = getIntent().getStringArrayExtra(EXTRA_SRC);
		mnPlayIdx = 0;
		if(mstrSrc == null || mstrSrc[mnPlayIdx] == null) {
			finish();
			return;
		}
		
		mTvFilename = (TextView)findViewById(R.id.tv_filename);
		mTvRssi = (TextView)findViewById(R.id.tv_rssi);
		
		mnMode = getIntent().getIntExtra(EXTRA_MODE, EXTRA_MODE_VOD);//1
		mnChannel = getIntent().getIntExtra(EXTRA_CHANNEL, EXTRA_CHANNEL_FRONT);//0
		mNotConnected = getIntent().getIntExtra(EXTRA_NOT_CONNECTED, 0);//0
		mbIsSubVideoOn = false;
		mbVideoSwitched = false;

		mLyMain = (ViewGroup)findViewById(R.id.ly_main);
		mLyPlayerMenu = (ViewGroup)findViewById(R.id.ly_player_menu);
		mLyPlayerMenu.setVisibility(View.GONE);
		mLyPlayerMenuSeekBar = (ViewGroup)findViewById(R.id.ly_player_menu_seekbar);
		mMainSurfaceView = (PlayerGL2SurfaceView)findViewById(R.id.main_surface_view);
		mSubSurfaceView = (PlayerGL2SubSurfaceView)findViewById(R.id.sub_surface_view);
		mMainSurfaceView.setVisibility(View.INVISIBLE);
		mSubSurfaceView.setVisibility(View.INVISIBLE);
		
		mBtnPlay = (Button)findViewById(R.id.btn_play);
		mBtnPause = (Button)findViewById(R.id.btn_pause);
		mBtnFF = (Button)findViewById(R.id.btn_ff);
		mBtnFR = (Button)findViewById(R.id.btn_fr);
		mBtnFront = (Button)findViewById(R.id.btn_front);
		mBtnRear = (Button)findViewById(R.id.btn_rear);
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnLive = (Button)findViewById(R.id.btn_live);
		mBtnVOD = (Button)findViewById(R.id.btn_vod);
		mBtnDownload = (Button)findViewById(R.id.btn_download);
		
		mLyAdasSettingMenu = (ViewGroup)findViewById(R.id.ly_adas_settings);
		
		// The ADAS views and buttons are looked up only in this mode, so drawAdasLine and these
		// fields are used only here.
		if(mnMode == EXTRA_MODE_ADAS) {
			
			mAdasRedLine = (ImageView)findViewById(R.id.line_red);
			
			mAdasGreenLine = (ImageView)findViewById(R.id.line_green);
			
			mBtnAdasTop = (Button)findViewById(R.id.btn_adas_top);
			mBtnAdasLeft = (Button)findViewById(R.id.btn_adas_left);
			mBtnAdasRight = (Button)findViewById(R.id.btn_adas_right);
			mBtnAdasBottom = (Button)findViewById(R.id.btn_adas_bottom);
			mBtnAdasComplete = (Button)findViewById(R.id.btn_adas_apply);
			
			// The first press fires at once, then again after 200 ms, then every 50 ms while held.
			// Each step is clamped, so holding top at green 160 keeps redrawing at 160.
			RepeatListener btnRepeatListener = new RepeatListener(200, 50, new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					switch(view.getId()) {
					case R.id.btn_adas_top:
						if(mAdasGreen < 160) mAdasGreen++;
						drawAdasLine(mAdasGreen, mAdasRed);
						break;
					case R.id.btn_adas_left:
						if(mAdasRed > 120) mAdasRed--;
						drawAdasLine(mAdasGreen, mAdasRed);
						break;
					case R.id.btn_adas_right:
						if(mAdasRed < 360) mAdasRed++;
						drawAdasLine(mAdasGreen, mAdasRed);
						break;
					case R.id.btn_adas_bottom:
						if(mAdasGreen > 0) mAdasGreen--;
						drawAdasLine(mAdasGreen, mAdasRed);
						break;
					}
				}
			});
			
			mBtnAdasTop.setOnTouchListener(btnRepeatListener);
			mBtnAdasLeft.setOnTouchListener(btnRepeatListener);
			mBtnAdasRight.setOnTouchListener(btnRepeatListener);
			mBtnAdasBottom.setOnTouchListener(btnRepeatListener);
			mBtnAdasComplete.setOnClickListener(this);
			
			// The red line takes the "adas_setup_y" extra and the green line takes "adas_setup_x";
			// the apply button returns them under the same keys, so a round trip keeps them
			// paired.
			mAdasRed = getIntent().getIntExtra("adas_setup_y", 240);
			mAdasGreen = getIntent().getIntExtra("adas_setup_x", 106);
			drawAdasLine(mAdasGreen, mAdasRed);
		} else {
			mLyAdasSettingMenu.setVisibility(View.GONE);
		}
		
		mTvTime = (TextView)findViewById(R.id.tv_time);
		mTvTotalTime = (TextView)findViewById(R.id.tv_total_time);
		mSbTimeLine = (SeekBar)findViewById(R.id.sb_time_line);
		
		mMainSurfaceView.setOnClickListener(this);
		mSubSurfaceView.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnPause.setOnClickListener(this);
		mBtnFF.setOnClickListener(this);
		mBtnFR.setOnClickListener(this);
		mBtnFront.setOnClickListener(this);
		mBtnRear.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnLive.setOnClickListener(this);
		mBtnVOD.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		
		mSbTimeLine.setOnSeekBarChangeListener(mOnSeekBarChangeSbTimeLine);
		// In VOD mode this consumes every touch, so the change listener never sees a drag there;
		// it only shows a notice and hides the menu. Other modes return false and let the seek bar
		// handle the touch.
		mSbTimeLine.setOnTouchListener(new View.OnTouchListener() { //seekbar unable to drag in vod mode.
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mnMode == EXTRA_MODE_VOD){
					if(vod_seek_toast != null) vod_seek_toast.cancel();
					vod_seek_toast = Toast.makeText(PlayerActivity.this, getResources().getString(R.string.vod_timeline_msg), Toast.LENGTH_SHORT);
					vod_seek_toast.show();
					if(mLyPlayerMenu.getVisibility() != View.GONE) hideMenuBar(); //seek bar moving state , menu is disappearing..
					return true;
				}
				return false;
			}
		});
	
		
		// Playback is assumed to be starting, so the pause button shows; front and rear start
		// hidden and only live mode may reveal rear.
		setPlayButtonState(PlayState.PLAY);
		mBtnFront.setVisibility(View.INVISIBLE);
		mBtnRear.setVisibility(View.INVISIBLE);
		switch(mnMode) {
		case EXTRA_MODE_LIVE:
			Log.i(LOG_TAG,"useRearCam = "+WinyCamGlobal.getStringPreference("REARCAM"));
			// The rear button appears only when the REARCAM preference is exactly "1".
			if(WinyCamGlobal.getStringPreference("REARCAM").equals("1") ) mBtnRear.setVisibility(View.VISIBLE);
			mBtnFF.setVisibility(View.GONE);
			mBtnFR.setVisibility(View.GONE);
			mLyPlayerMenuSeekBar.setVisibility(View.GONE);
			mBtnLive.setVisibility(View.GONE);
			mBtnVOD.setVisibility(View.VISIBLE);
			mBtnDownload.setVisibility(View.GONE);
			break;
		case EXTRA_MODE_VOD:
			mBtnLive.setVisibility(View.VISIBLE);
			mBtnVOD.setVisibility(View.GONE);
			mBtnDownload.setVisibility(View.VISIBLE);
			break;
		case EXTRA_MODE_DOWNLOAD:
			// In download mode with no camera connection, neither the live nor the VOD button is
			// offered.
			if(mNotConnected == 1) {
				mBtnLive.setVisibility(View.GONE);
				mBtnVOD.setVisibility(View.GONE);
			} else {
				mBtnLive.setVisibility(View.VISIBLE);
				mBtnVOD.setVisibility(View.VISIBLE);
			}
			mBtnDownload.setVisibility(View.GONE);
			break;
		case EXTRA_MODE_ADAS:
			mLyPlayerMenuSeekBar.setVisibility(View.GONE);
			mLyPlayerMenu.setVisibility(View.GONE);
			mLyAdasSettingMenu.setVisibility(View.VISIBLE);
			break;
		}
		
		// Posting defers this until after layout, so getWidth and getHeight return measured sizes
		// instead of zero.
		mLyMain.post(new Runnable() {

			@Override
			public void run() {
				int main_width = mLyMain.getWidth();	//full width (ready to load video)
				int main_height = mLyMain.getHeight();	//full height (ready to load video)
				int player_menu_height = 0;
				
				// The sub view takes a third of the width in two-channel layout; for a width of
				// 1200, the main view gets 800 and the sub view 400 at left margin 800.
				int sub_width = main_width / 3;
			
				RelativeLayout.LayoutParams ch1_lp_main;
				RelativeLayout.LayoutParams ch1_lp_sub;
				RelativeLayout.LayoutParams ch2_lp_main;
				RelativeLayout.LayoutParams ch2_lp_sub;

				// 1 Channel Player is default (main video)
				ch1_lp_main = new RelativeLayout.LayoutParams(main_width, main_height - player_menu_height);
			    
				// 1 Channel sub player 
				ch1_lp_sub = new RelativeLayout.LayoutParams(1, 1);
				// In one-channel layout the unused surface shrinks to 1x1 at the right edge
				// instead of leaving the layout.
				ch1_lp_sub.leftMargin = main_width - 1;
				
				// 2 channel main function (main video)
				ch2_lp_main = new RelativeLayout.LayoutParams(main_width - sub_width, main_height - player_menu_height);
				
				// 2 channel sub video Full size
				ch2_lp_sub = new RelativeLayout.LayoutParams(sub_width, main_height - player_menu_height);
				ch2_lp_sub.leftMargin = main_width - sub_width;
				ch2_lp_sub.topMargin = 0;
				
				mLp1ChMainVideo = ch1_lp_main;
				mLp1ChSubVideo = ch1_lp_sub;
				mLp2ChMainVideo = ch2_lp_main;
				mLp2ChSubVideo = ch2_lp_sub;
				setVideoLayout(false, false);
				
				// The dialog is cancelable; cancelling reissues nativePlayChannel for the current
				// clip and channel and sets mCanceling, which silences later errors.
				mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if(mnChannel == EXTRA_CHANNEL_FRONT)
							nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_FRONT);
						else
							nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_REAR);
						mCanceling = true;
					}
				});
				
				// Audio and both GL surfaces are initialised before nativeInit and the first play,
				// because nativeCbOnPlay sizes the surfaces and starts the audio track.
				mPlayerAudioTrack.audioInit();
				mMainSurfaceView.gl2Init();
				mSubSurfaceView.gl2Init();
				// Live and ADAS show only the main surface; VOD and download show both, and
				// setVideoLayout decides which one is drawn.
				if(mnMode == EXTRA_MODE_LIVE) {
					mMainSurfaceView.setVisibility(View.VISIBLE);
				} else if(mnMode == EXTRA_MODE_VOD || mnMode == EXTRA_MODE_DOWNLOAD) {
					mMainSurfaceView.setVisibility(View.VISIBLE);
					mSubSurfaceView.setVisibility(View.VISIBLE);
				} else if(mnMode == EXTRA_MODE_ADAS) {
					mMainSurfaceView.setVisibility(View.VISIBLE);
				}
				mMainSurfaceView.invalidate();
				mSubSurfaceView.invalidate();
				
				nativeInit();
				playVideo(PlayOrder.CURRENT_AND_FORWARD);
			}
		});
		
		
		mWifiStateReceiver.setOnReceiveWifiState(this);
		mWifiStateReceiver.registerReceiver();
	}
	
	/**
	 * Maps positions on a 480-wide red scale and a 320-high green scale onto a 1920x1080 layout.
	 * For red 240 and green 106: left = 1920*240/480 = 960, top = 1080 - 1080*106/320 = 1080 - 357
	 * = 723. Each line is then set one unit before that point. A larger green value moves its line
	 * up. Multiplying before dividing keeps integer precision.
	 */
	private void drawAdasLine(int green, int red) {
		final int SCREEN_MAX_GREEN = 320;
		final int SCREEN_MAX_RED = 480;
		final int SCREEN_REAL_GREEN_MAX = 1080;
		final int SCREEN_REAL_RED_MAX = 1920;
		
		int nLeft = SCREEN_REAL_RED_MAX * red / SCREEN_MAX_RED;
		int nTop = SCREEN_REAL_GREEN_MAX - (SCREEN_REAL_GREEN_MAX * green / SCREEN_MAX_GREEN);
		
		ScalableLayout.LayoutParams lpRed = (ScalableLayout.LayoutParams)mAdasRedLine.getLayoutParams();
		lpRed.setScale_Left(nLeft - 1);
		ScalableLayout.LayoutParams lpGreen = (ScalableLayout.LayoutParams)mAdasGreenLine.getLayoutParams();
		lpGreen.setScale_Top(nTop - 1);
		
		mAdasRedLine.setLayoutParams(lpRed);
		mAdasGreenLine.setLayoutParams(lpGreen);
		
	}
	
	/**
	 * Leaving the screen stops native playback and always ends the activity, so it never resumes
	 * from the background.
	 */
	@Override
	protected void onPause() {
		Log.d(LOG_TAG,"onPause()");
		nativeStop();
		finish();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG,"onDestroy()");
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Cancelling here stops the live timer from calling finish on an activity that is already
		// destroyed.
		if(mStopTimer != null) { Log.d(LOG_TAG,"onDestroy() TIMER EXPIED!!"); mStopTimer.cancel(); }
		
    	// Clearing the callback after unregistering keeps late broadcasts from reaching this
    	// activity.
    	if(mWifiStateReceiver != null) {
    		mWifiStateReceiver.unregisterReceiver();
    		mWifiStateReceiver.setOnReceiveWifiState(null);
    	}
		super.onDestroy();
	}
	
	/**
	 * NONE and CURRENT_AND_FORWARD both play the current index. They differ only when the
	 * rear-channel skip loop must move: CURRENT_AND_FORWARD goes forward, while NONE stops.
	 */
	private enum PlayOrder { NONE, CURRENT_AND_FORWARD, FORWARD, BACKWARD }
	/**
	 * FORWARD at the last clip or BACKWARD at the first returns without playing, so nothing new
	 * starts.
	 */
	private void playVideo(PlayOrder order) {
		if(order == PlayOrder.FORWARD) {
			if((mnPlayIdx + 1) < mstrSrc.length) mnPlayIdx++;
			else return;
		} else if(order == PlayOrder.BACKWARD) {
			if((mnPlayIdx - 1) >= 0) mnPlayIdx--;
			else return;
		}
		if(mnMode == EXTRA_MODE_VOD || mnMode == EXTRA_MODE_DOWNLOAD) {
			// The label is the text after the last '/', with a front or rear prefix; a path like
			// "/dir/clip.avi" gives "clip.avi".
			filename = mstrSrc[mnPlayIdx].substring(mstrSrc[mnPlayIdx].lastIndexOf("/")+1);
			Log.d(LOG_TAG,mnPlayIdx + " " + filename);
			if(mnChannel == EXTRA_CHANNEL_FRONT)
				filename = getResources().getString(R.string.pl_channel_front) + " " + filename;
			else
				filename = getResources().getString(R.string.pl_channel_rear) + " " + filename;
			
			mTvFilename.setText(filename);
			if(mnChannel == EXTRA_CHANNEL_FRONT) { //From vod file list , recording file playing(front)
				Log.d(LOG_TAG,mnPlayIdx + ":" + mstrSrc[mnPlayIdx]);
				nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_FRONT);
			} else if(mnChannel == EXTRA_CHANNEL_REAR) { //From vod file list , recording file playing(rear)
				// skip files whose 4th filename character is '0' (no rear recording)
				while(true) {
					String camNum_sub_str = "0";
					try {
						String cam_str = mstrSrc[mnPlayIdx];
						String cam_file = cam_str.substring(cam_str.lastIndexOf('/') + 1);
						// A name shorter than four characters throws here, and the default "0"
						// then makes the loop skip that file as well.
						camNum_sub_str = cam_file.substring(3, 4);
					} catch(Exception e) {
						Log.e(LOG_TAG,"playVideo Exception");
					}
					if(!camNum_sub_str.equals("0")) break;
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					Toast.makeText(this, getResources().getString(R.string.pl_open_err), Toast.LENGTH_SHORT).show();
					Log.d(LOG_TAG, "order " + order + " mnPlayIdx " + mnPlayIdx + " length " + mstrSrc.length);
					// On a skip, forward orders advance or finish the activity past the last file;
					// backward steps back; at index 0, or with NONE, it returns without playing.
					if( (order == PlayOrder.FORWARD) || (order == PlayOrder.CURRENT_AND_FORWARD) ) {
						if((mnPlayIdx + 1) < mstrSrc.length) mnPlayIdx++;
					    else {
					    	finish();
					    	return ;
					    }
					} else if((order == PlayOrder.BACKWARD) && ((mnPlayIdx - 1) >= 0) ) mnPlayIdx--;
					else return;
				}
				// The label is rebuilt because the loop may have moved mnPlayIdx to a different
				// file.
				filename = getResources().getString(R.string.pl_channel_rear) + " " + mstrSrc[mnPlayIdx].substring(mstrSrc[mnPlayIdx].lastIndexOf("/")+1);
				mTvFilename.setText(filename);
				nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_REAR);
			}
		} else if(mnMode == EXTRA_MODE_LIVE) {
			// Live playback shows the camera name instead of a file name and restarts the
			// 30-minute stop timer on every start.
			displayText();
			/* PLAY */
			nativePlay(mstrSrc[mnPlayIdx]);
			Log.d(LOG_TAG,"LIVE TIMER START");
			reScheduleTimer();
		} else if(mnMode == EXTRA_MODE_ADAS) {
			nativePlay(mstrSrc[mnPlayIdx]);
		}
	}
	
	/**
	 * Level 3 shows the text in yellow and level 4 in red; any other level hides it.
	 */
	private void displayRssi(String rssi, int level) {
		switch(level) {
		case 3:
			mTvRssi.setTextColor(Color.YELLOW);
			mTvRssi.setText(rssi);
			mTvRssi.setVisibility(View.VISIBLE);
			break;
		case 4:	
			mTvRssi.setTextColor(Color.RED);
			mTvRssi.setText(rssi);
			mTvRssi.setVisibility(View.VISIBLE);
			break;
		default:
				mTvRssi.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	private void displayText() {
		Log.d(LOG_TAG, "mnChannel = "+ mnChannel); 
		String display_text ="";
		if(mnChannel == EXTRA_CHANNEL_FRONT)
			display_text = getResources().getString(R.string.pl_front_camera);
		else
			display_text = getResources().getString(R.string.pl_rear_camera);
	
		mTvFilename.setText(display_text);
		mTvFilename.setTextColor(Color.YELLOW);
		mTvFilename.setTextSize(18);
	}
	
	/* timer for stop playback(live) */
	private void reScheduleTimer() {
		// Cancelling first keeps only one stop timer pending. The new Timer is a daemon, and
		// 1800000 ms equals 30 minutes.
		if(mStopTimer != null) mStopTimer.cancel();
		
		mStopTimer = new Timer(true);
		mStopTimerTask = new TimerTask() {

			@Override
			public void run() {
				Log.d(LOG_TAG,"TIMER EXPIED!!");
				finish();
			}
		};
		mStopTimer.schedule(mStopTimerTask, 1800000);
	}
	
	// JNI CALLBACK
	
	private void nativeCbOnPlay() {
		// Runs when the native player has opened a source. It dismisses the opening dialog, sizes
		// both surfaces from the reported video sizes, and starts audio only when the sample rate
		// is positive.
		Log.d(LOG_TAG, "nativeCbOnPlay()");
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		int video1Width = nativeGetVideoWidth();
		int video1Height = nativeGetVideoHeight();
		int video2Width = nativeGetVideo2Width();
		int video2Height = nativeGetVideo2Height();
		
		mMainSurfaceView.setSize(video1Width, video1Height);
		mSubSurfaceView.setSize(video2Width, video2Height);
		
		int audioSampleRate = nativeGetAudioSampleRate();
		if(audioSampleRate > 0) mPlayerAudioTrack.startAudioTrack(audioSampleRate);
		// ADAS mode keeps its play/pause buttons unchanged, since its menu is never shown.
		if(mnMode != EXTRA_MODE_ADAS) runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setPlayButtonState(PlayState.PLAY);
			}
		});
		
		if(mnMode == EXTRA_MODE_VOD || mnMode == EXTRA_MODE_DOWNLOAD) {
			// Duration and position share one scale with the seek bar, so the duration is set as
			// the bar's maximum.
			mnTotalTime = nativeGetDuration();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mTvTotalTime.setText(convertSecToTimeFormat(mnTotalTime));
				}
			});
			mSbTimeLine.setMax(mnTotalTime);
		
			mnCurTime = 0;
			
			// A non-daemon timer polls every 250 ms, starting after 250 ms; nativeCbOnStop cancels
			// it.
			mTimerGetCurTime = new Timer("timer_get_cur_time", false);
			mTimerGetCurTime.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mnCurTime = nativeGetCurTime();	
							// Negative positions are ignored, so the bar and label keep their last
							// values.
							if(mnCurTime >= 0) {
							
								if(mbSeek) {
									Log.d(LOG_TAG,"Time:"+mnCurTime+",Seek:"+mnSeekPos);
									// After a seek to 90 while playback reports 40, the thumb
									// stays where the user left it until a poll returns 90 or
									// more.
									if(mnCurTime >= mnSeekPos) {
										mSbTimeLine.setProgress(mnCurTime);
										mnSeekPos = 0; 
										mbSeek = false;	
									} 
								} else {
									if(!mbOnDragSbTimeLine) {
										mSbTimeLine.setProgress(mnCurTime);
									}	
								}
								
								mTvTime.setText(convertSecToTimeFormat(mnCurTime));
								// Triggers when less than a second remains. With a total of 60, a
								// position of 59 leaves 1 and does not trigger, while 60 leaves 0
								// and does. The next clip then starts through the
								// stop-then-pending-action path, or the activity finishes after
								// the last one.
								if( (mnTotalTime - mnCurTime) < 1) {
									if((mnPlayIdx + 1) < mstrSrc.length) {
										mOnNextVideo = new Runnable() {
											
											@Override
											public void run() {
												playVideo(PlayOrder.FORWARD);
											}
										};
										nativeStop();
										mnSeekPos = 0;
										mnCurTime = 0;
										mTvTime.setText(convertSecToTimeFormat(mnCurTime));
										mSbTimeLine.setProgress(mnCurTime);
									}
									else { 
										finish(); 
									}
								}
							}							
						}
					});
				}
			}, 250L, 250L); 
		}
	}
	

		
	/**
	 * Runs when the native player stops. It stops audio and the position poll, then either starts
	 * the pending clip or channel change, or releases everything.
	 */
	private void nativeCbOnStop() {
		mPlayerAudioTrack.stopAudioTrack();
		if(mTimerGetCurTime != null) mTimerGetCurTime.cancel();
		// A pending action runs only if the activity is not finishing. It first reshows a
		// cancelable opening dialog, then runs the action once and clears it.
		if(!isFinishing() && mOnNextVideo != null) {
			mLyMain.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							if(mnChannel == EXTRA_CHANNEL_FRONT)
								nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_FRONT);
							else
								nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_REAR);
							mCanceling = true;
						}
					});
					mOnNextVideo.run();
					mOnNextVideo = null;
				}
			});
		} else {
			mLyMain.post(new Runnable() {
				
				@Override
				public void run() {
					mMainSurfaceView.setVisibility(View.INVISIBLE);
					mSubSurfaceView.setVisibility(View.INVISIBLE);
					
					// Teardown order is the native layer, then audio, then the sub and main GL
					// surfaces, each undoing its init from onCreate.
					nativeDeInit();
					mPlayerAudioTrack.audioDeInit();
					mSubSurfaceView.gl2DeInit();
					mMainSurfaceView.gl2DeInit();
				}
			});
		}
	}
	
	/**
	 * Handles native playback errors by mode. Live retries the stream; VOD and ADAS report failure
	 * with result 4; other modes show a dialog that finishes on confirmation.
	 */
	private void nativeCbOnError(int errCode) {
		Log.e(LOG_TAG, "nativeCbOnError() mnMode = "+mnMode+" mnPlayIdx = "+mnPlayIdx+" errCode = "+errCode + " errCount = "+errCount);

		if(mCanceling) return;
		if(mnMode == EXTRA_MODE_LIVE) {
			// errCount starts at 0 and grows by one per retry, so the first eleven errors retry
			// and the twelfth ends the activity.
			if(errCount > 10) {
				if(live_retry_toast != null) live_retry_toast.cancel();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PlayerActivity.this, getResources().getString(R.string.wf_connect_fail), Toast.LENGTH_SHORT).show();
					}
				});
				finish();
				return;
			}
			Handler handler = new Handler(Looper.getMainLooper());
			// Each live error retries on the main thread by restarting the stream it was on and
			// restarting the 30-minute stop timer.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					if(live_retry_toast != null) live_retry_toast.cancel();
					live_retry_toast = Toast.makeText(PlayerActivity.this, getResources().getString(R.string.wf_connecting_try), Toast.LENGTH_SHORT);
					live_retry_toast.show();
					// The stream to retry is chosen by comparing the current source with the front
					// URL; any other source is treated as rear.
					if(mstrSrc[mnPlayIdx].equals(EXTRA_SRC_LIVE_FRONT)) changeLiveVideo(false);
					else changeLiveVideo(true);
					errCount++;
					reScheduleTimer();
				}
				
			}, 0);
		}
		else if(mnMode == EXTRA_MODE_VOD || mnMode == EXTRA_MODE_ADAS) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PlayerActivity.this, getResources().getString(R.string.fw_server_fail), Toast.LENGTH_SHORT).show();
				}
			});
			setResult(4);
			finish();
		} else {
		mLyMain.post(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				SimpleDialog.showAlertDialog(PlayerActivity.this, null, getResources().getString(R.string.pl_open_err), SimpleDialog.BtnMode.YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				},null);	
			} 
		});
		}
	}

	/**
	 * Clicks less than 500 ms after the last accepted click are dropped. Clicks at 1000, 1300 and
	 * 1600 ms keep the first, drop the second, and keep the third, because only accepted clicks
	 * update mLastClickTime.
	 */
	@Override
	public void onClick(View v) {
		long clickTime = SystemClock.elapsedRealtime();
		if((clickTime - mLastClickTime) < 500) {
			Log.i(LOG_TAG,"skip click!");
			return;
		}

		mLastClickTime = clickTime;
		switch(v.getId()) {
		case R.id.main_surface_view:
		case R.id.sub_surface_view:
			if(mnMode != EXTRA_MODE_ADAS) { // EXTRA_MODE_ADAS DONT TOGGLE MENU
				if(mLyPlayerMenu.getVisibility() == View.GONE) showMenuBar();
				else hideMenuBar();
			}
			break;
		// In live mode, front and rear switch the stream. Elsewhere they resume playback and swap
		// which surface holds the main layout, keeping the current sub-video state.
		case R.id.btn_front:
			showMenuBar();
			if(mnMode == EXTRA_MODE_LIVE) {
				changeLiveVideo(false);
			} else {				
				nativeResume();
				setPlayButtonState(PlayState.PLAY);
				setVideoLayout(mbIsSubVideoOn, false);
			}
			break;
		case R.id.btn_rear:
			showMenuBar();
			if(mnMode == EXTRA_MODE_LIVE) {
				changeLiveVideo(true);
			} else {
				nativeResume();
				setPlayButtonState(PlayState.PLAY);
				setVideoLayout(mbIsSubVideoOn, true);
			}
			break;
		// Result codes tell the caller which screen was chosen: RESULT_OK for back, 1 live, 2 VOD
		// and 3 download. 4 is used for failures elsewhere, and 5 carries the ADAS values.
		case R.id.btn_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_live:
			setResult(1);
			finish();
			break;
		case R.id.btn_vod:
			setResult(2);
			finish();
			break;
		case R.id.btn_download:
			setResult(3);
			finish();
			break;
		case R.id.btn_fr:
			showMenuBar();
			goToPrevVideo();
			break;
		case R.id.btn_play:
			showMenuBar();
			nativeResume();
			setPlayButtonState(PlayState.PLAY);
			break;
		case R.id.btn_pause:
			showMenuBar();
			nativePause();
			setPlayButtonState(PlayState.PAUSE);
			break;
		case R.id.btn_ff:
			showMenuBar();
			goToNextVideo();
			break;
			
		// The ADAS values go back under the same extra keys onCreate read them from.
		case R.id.btn_adas_apply:
			Intent retIntent = new Intent();
			retIntent.putExtra("adas_setup_x", mAdasGreen);
			retIntent.putExtra("adas_setup_y", mAdasRed);
			setResult(5, retIntent);			
			finish();
			break;
		}
	}
	
	/**
	 * Stores the forward move as the pending action and stops playback; the move happens in
	 * nativeCbOnStop. The time label and bar reset right away. At the last clip, only a toast is
	 * shown.
	 */
	private void goToNextVideo() {
		if((mnPlayIdx + 1) < mstrSrc.length) {
			mOnNextVideo = new Runnable() {
				
				@Override
				public void run() {
					playVideo(PlayOrder.FORWARD);
				}
			};
			nativeStop();
			mnSeekPos = 0;
			mnCurTime = 0;
			mTvTime.setText(convertSecToTimeFormat(mnCurTime));
			mSbTimeLine.setProgress(mnCurTime);
		} else {
			Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_open_err), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Works like goToNextVideo but steps backward, and only shows a toast at the first clip.
	 */
	private void goToPrevVideo() {
		if((mnPlayIdx - 1) >= 0) {
			mOnNextVideo = new Runnable() {
				
				@Override
				public void run() {
					playVideo(PlayOrder.BACKWARD);
				}
			};
			nativeStop();
			mnSeekPos = 0;
			mnCurTime = 0;
			mTvTime.setText(convertSecToTimeFormat(mnCurTime));
			mSbTimeLine.setProgress(mnCurTime);
		} else {
			Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_open_err), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private void showMenuBar() {
		showMenuBar(true);
	}

	/**
	 * Acts only when the bar is not already visible, so tapping an open bar does not re-arm the
	 * hide timer.
	 */
	private void showMenuBar(boolean bHideMenuAutomatically) {
		//Appearing "Menu bar"
		if(mLyPlayerMenu.getVisibility() != View.VISIBLE) {
			mLyPlayerMenu.setVisibility(View.VISIBLE);
			if(bHideMenuAutomatically) startHideMenuBarTimer();
		}
	}
	
	private void hideMenuBar() {
		//Disappearing "Menu bar"
		if(mLyPlayerMenu.getVisibility() != View.GONE) {
			if(mTimerHidePlayerMenu != null) {
				mTimerHidePlayerMenu.cancel();
				mTimerHidePlayerMenu.purge();
				mTimerHidePlayerMenu = null;
			}
			Animation anim = (Animation)mLyPlayerMenu.getTag();
			if(anim != null) {
				anim.cancel();
			}
			mLyPlayerMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Blocks the calling thread for 100 ms, then schedules a hide after 5 s. The hide stores its
	 * fade animation in the bar's tag so hideMenuBar can cancel it.
	 */
	private void startHideMenuBarTimer() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log.e(LOG_TAG,"startHideMenuBarTimer InterruptedException");
		}
		mTimerHidePlayerMenu = new Timer();
		mTimerHidePlayerMenu.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mTimerHidePlayerMenu = null;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.alpha_hide);
						mLyPlayerMenu.setTag(anim);
						mLyPlayerMenu.startAnimation(anim);
						mLyPlayerMenu.setVisibility(View.GONE);
					}
				});
			}
		}, 5000L);
	}
	
	/**
	 * Lets a seek-bar drag keep the menu open until the drag ends.
	 */
	private void cancelHideMenuBarTimer() {
		if(mTimerHidePlayerMenu != null) {
			mTimerHidePlayerMenu.cancel();
			mTimerHidePlayerMenu.purge();
			mTimerHidePlayerMenu = null;
		}
	}

	/**
	 * Only download mode can drag this bar: live and ADAS hide it, and VOD consumes its touches.
	 * mnProgress also follows programmatic updates, but by the end of a drag it holds the drag's
	 * last value.
	 */
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeSbTimeLine = new SeekBar.OnSeekBarChangeListener() {
		private int mnProgress;
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mbOnDragSbTimeLine = true;
			cancelHideMenuBarTimer(); //for vod seek
			showMenuBar(false);
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Flushing buffered audio before nativeSeek drops sound from the old position, and
			// mbSeek plus mnSeekPos hold the thumb until playback reaches the target.
			mbOnDragSbTimeLine = false;
			mPlayerAudioTrack.flush();
			mbSeek = true;
			mnSeekPos = mnProgress;
			nativeSeek(mnProgress);
			startHideMenuBarTimer();
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			mnProgress = progress;
		}
	};
	
	/**
	 * Firmware versions above 1245 get the rear-camera command and a 200 ms pause first. Then the
	 * channel is set and a pending action that replaces the current source with the chosen live
	 * URL is queued before nativeStop.
	 */
	private void changeLiveVideo(boolean bRear) {
		int bb_svn_ver = FWManager.getInstance().getConnectedFW().getSvnVer();
		Log.v(LOG_TAG, "bb_svn_ver = "+bb_svn_ver);
		if(bb_svn_ver > 1245) {
			Log.d(LOG_TAG, "sendRearCamCmd");
			ConfigManager.sendRearCamCmd();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG,"changeLiveVideo InterruptedException");
			}
		}
		if(!bRear) {
		//F
			if(WinyCamGlobal.getStringPreference("REARCAM").equals("0")) mBtnRear.setVisibility(View.INVISIBLE);
			mnChannel = EXTRA_CHANNEL_FRONT;
			mOnNextVideo = new Runnable() {
				@Override
				public void run() {
					mstrSrc[mnPlayIdx] = EXTRA_SRC_LIVE_FRONT;
					playVideo(PlayOrder.NONE);
				}
			};
			nativeStop();
			mBtnFront.setVisibility(View.INVISIBLE);
			if(WinyCamGlobal.getStringPreference("REARCAM").equals("1") ) mBtnRear.setVisibility(View.VISIBLE);
		} else {
			//R
			if(WinyCamGlobal.getStringPreference("REARCAM").equals("0")) {
				mBtnRear.setVisibility(View.INVISIBLE);
				Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_open_rear_err), Toast.LENGTH_SHORT).show();

			}else{
				mnChannel = EXTRA_CHANNEL_REAR;
				mOnNextVideo = new Runnable() {
					@Override
					public void run() {
						mstrSrc[mnPlayIdx] = EXTRA_SRC_LIVE_REAR;
						playVideo(PlayOrder.NONE);
					}
				};
				nativeStop();
				mBtnFront.setVisibility(View.VISIBLE);
				mBtnRear.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Gives each surface the main or sub layout for one or two channels. For example, (false,
	 * true) puts the sub surface full screen, shrinks the main surface to 1x1 and hides it.
	 */
	private void setVideoLayout(boolean bSubVideoOn, boolean bSwitchVideo) {
		mbIsSubVideoOn = bSubVideoOn;
		mbVideoSwitched = bSwitchVideo;
		if(bSubVideoOn) {
			if(!bSwitchVideo) {
				mMainSurfaceView.setLayoutParams(mLp2ChMainVideo);
				mSubSurfaceView.setLayoutParams(mLp2ChSubVideo);
				mMainSurfaceView.setShow(true);
				mSubSurfaceView.setShow(true);
			} else {
				mMainSurfaceView.setLayoutParams(mLp2ChSubVideo);
				mSubSurfaceView.setLayoutParams(mLp2ChMainVideo);
				mMainSurfaceView.setShow(true);
				mSubSurfaceView.setShow(true);
			}
		} else {
			if(!bSwitchVideo) {
				mMainSurfaceView.setLayoutParams(mLp1ChMainVideo);
				mSubSurfaceView.setLayoutParams(mLp1ChSubVideo);
				mMainSurfaceView.setShow(true);
				mSubSurfaceView.setShow(false);
			} else {
				mMainSurfaceView.setLayoutParams(mLp1ChSubVideo);
				mSubSurfaceView.setLayoutParams(mLp1ChMainVideo);
				mMainSurfaceView.setShow(false);
				mSubSurfaceView.setShow(true);
			}
		}
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives 1 hour, 125 left over, 2 minutes
	 * and 5 seconds, so "01:02:05". Hours above 99 print with more than two digits.
	 */
	private String convertSecToTimeFormat(int second) {
		int nHour;
		int nMinute;
		int nSecond;
		int nRestSeconds;
		
		nHour = second / (60 * 60);
		nRestSeconds = second - (nHour * 60 * 60);
		
		nMinute = nRestSeconds / 60;
		nSecond = nRestSeconds - (nMinute * 60);
		
		return String.format("%02d:%02d:%02d", nHour, nMinute, nSecond);
	}
	
	private enum PlayState { PLAY, PAUSE };
	/**
	 * PLAY means playback is running, so the pause button shows; PAUSE shows the play button.
	 */
	private void setPlayButtonState(PlayState playState) {
		switch(playState) {
		case PLAY:
			mBtnPlay.setVisibility(View.INVISIBLE);
			mBtnPause.setVisibility(View.VISIBLE);
			break;
		case PAUSE:
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnPause.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	@Override
	public void onReceiveWifiState(boolean connected, String ssid) {
	}
	@Override
	public void onReceiveWifiState(String ssid, NetworkInfo networkInfo) {
		// Ignored when either argument is null or when there is no camera connection.
		if(networkInfo != null && ssid != null && mNotConnected != 1) {
			NetworkInfo.State state = networkInfo.getState();
			Log.w(LOG_TAG,"ssid:"+ssid+" state:"+state);
			// This condition amounts to a different SSID from the camera's, or the camera's SSID
			// reporting DISCONNECTED; either one ends the screen with result 4.
			if(!WinyCamGlobal.isConnectedAP(ssid) || (WinyCamGlobal.isConnectedAP(ssid) && state == NetworkInfo.State.DISCONNECTED)) {
				Log.e(LOG_TAG,"DISCONNECTED!");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PlayerActivity.this, getResources().getString(R.string.wf_connect_fail), Toast.LENGTH_SHORT).show();
					}
				});
				setResult(4);
				finish();
			}
		}
	}

	@Override
	public void onReceiveWifiState(int rssi) {
		Log.v(LOG_TAG,"onReceiveWifiState "+rssi);
		// Only live and VOD show signal strength. At or below -78 it is level 4 in red, from -77
		// to -67 level 3 in yellow, and above -67 the label hides; -70 is level 3.
		if(mnMode == EXTRA_MODE_LIVE || mnMode == EXTRA_MODE_VOD ) {
			int level = 0;
			String dispRssi = getResources().getString(R.string.pl_rssi_title);
			dispRssi += " : ";
			
			if(rssi <= -78) {
				level = 4;
				dispRssi += getResources().getString(R.string.pl_rssi_level_4);
			} else if(rssi <= -67) {
				level = 3;
				dispRssi += getResources().getString(R.string.pl_rssi_level_3);
			}
			 
			displayRssi(dispRssi, level);
		}
	}
	
	
	/**
	 * Native player entry points. Durations and positions from here are shown as seconds and share
	 * one scale with the seek bar's maximum and progress.
	 */
	private native void nativeInit();
	private native void nativeDeInit();
	private native void nativePlay(String src);
	private native void nativePlayChannel(String src, int channel);
	private native void nativeStop();
	private native void nativePause();
	private native void nativeResume();
	private native void nativeSeek(int position);
	private native int nativeGetDuration();
	private native int nativeGetCurTime();
	private native int nativeGetVideoWidth();
	private native int nativeGetVideoHeight();
	private native int nativeGetVideo2Width();
	private native int nativeGetVideo2Height();

	private native int nativeGetAudioSampleRate();
	private native int nativeGetAudioChannels();
	
	public static final String EXTRA_SRC = "src";
	/**
	 * The live retry in nativeCbOnError compares the current source with the front URL to decide
	 * which stream to restart.
	 */
	public static final String EXTRA_SRC_LIVE_FRONT = "rtsp://" + WinyCamGlobal.CAMERA_HOST + ":5555/live.ch0";
	public static final String EXTRA_SRC_LIVE_REAR = "rtsp://" + WinyCamGlobal.CAMERA_HOST + ":5555/live.ch1";

	/**
	 * Fires the click once on press, again after initialInterval, then every normalInterval until
	 * release or cancel. With 200 and 50, holding for 500 ms gives clicks at 0, 200, 250 and so on
	 * up to 500. A null listener or a negative interval is rejected.
	 */
	public class RepeatListener  implements View.OnTouchListener{
		/**
		 * A Handler made with no arguments posts to the thread that creates the listener; here
		 * that is onCreate's main thread.
		 */
		private Handler handler = new Handler();
		private int initialInterval;
		private final int normalInterval;
		private final View.OnClickListener clickListener;
		private View downView; // The down view

		public RepeatListener(int initialInterval, int normalInterval,
				View.OnClickListener clickListener) {
			if (clickListener == null)
				throw new IllegalArgumentException("listner null");
			if (initialInterval < 0 || normalInterval < 0)
				throw new IllegalArgumentException("interval error");
			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Removing earlier callbacks first keeps a second press from starting a second
				// repeat chain.
				handler.removeCallbacks(handleRunnable);
				handler.postDelayed(handleRunnable, initialInterval);
				downView = view;
				clickListener.onClick(view);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(handleRunnable);
				downView = null;
				return true;
			}
			return false;
		}
		/**
		 * Each run reposts itself before clicking, so repeats continue until ACTION_UP or
		 * ACTION_CANCEL removes it.
		 */
		private Runnable handleRunnable = new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(this, normalInterval);
				clickListener.onClick(downView);
			}
		};
	}

}
