/*
 * Runs the app's start screen. It shows the installed version and offers an update button based on
 * a background store lookup, connects to a camera over wifi, and downloads firmware. Connecting
 * goes through start_connect, then openWifiSelectDialog, then sendTimeCommandAsync, whose
 * background step asks the camera over CommandSocket for its firmware and saves model and SSID
 * preferences before the menu screen replaces this one. A firmware download first probes the
 * server with isNetworkAvailable, fetches FWInfo on a worker thread, and passes it to downloadFW
 * on the UI thread, which enqueues it with DownloadManager. The mDownloaing flag is set at enqueue
 * and cleared by the completion receiver, and while it is set both connecting and a second
 * download are refused.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.co.greenia.widget.ProgressView;
import kr.co.greenia.widget.SimpleToast;

import vn.com.mirotra.letsview.R;

public class StartFragment extends Fragment implements View.OnClickListener {

    static private final String TAG = StartFragment.class.getSimpleName();

    /**
     * Holds the instance that getInstance returns on every call; it is created lazily on the first
     * call.
     */
    private static StartFragment mStartFragment = null;

    private View mRootView;
    private Button mBtnVersion, mBtnStart, mBtnBack, mBtnFWDownload, mBtnResetPasswd, mBtnDownloadView, mBtnNewVersion;

    private FWManager mFWManager = FWManager.getInstance();

    private SimpleToast mToast;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mPopupDialog;
    private ProgressView mProgressView;
    private MenuFragment mMenuFragment;
    private DownloadListFragment mDownloadListFragment;

    private int mModelIdx;
    private LocationManager mLocationManager;

    private CommandSocket mSocket = null;

    /**
     * Set to true by downloadFW once a request is enqueued and back to false by the completion
     * receiver; the start and firmware buttons only show a toast while it is true.
     */
    private boolean mDownloaing = false;


    private BroadcastReceiver mOnCompleteFWDownload;
    private DownloadManager mDownloadManager;
    /**
     * Set by the wifi dialog before the time command runs, stored as the preferred SSID when the
     * camera answers, and cleared when it does not.
     */
    private String mConnectingSSID = null;
    /**
     * Written by the store lookup thread in checkAppVersion and read on the UI thread in onClick;
     * it stays null until a lookup has stored a value.
     */
    private String mLastestAppVersion;
    private String mLocalAppVersion;

    public StartFragment() {
        Log.d(TAG, "StartFragment constructor");
    }

    /**
     * The null check and assignment run without locking, so this is meant to be called from the UI
     * thread only.
     */
    public static StartFragment getInstance() {

        if( mStartFragment == null ){
            mStartFragment = new StartFragment();
        }
        return mStartFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // Inflates without attaching, since the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_start, container, false);
        initView();
        return mRootView;
    }

    private void initView () {

        /* Add in the version button */
        mBtnVersion = (Button) mRootView.findViewById(R.id.btn_version);
        mBtnVersion.setOnClickListener(this);

        mBtnNewVersion = (Button)mRootView.findViewById(R.id.btn_new_version);
        mBtnNewVersion.setOnClickListener(this);
        // Hidden by default; only the store lookup in checkAppVersion makes it visible again.
        mBtnNewVersion.setVisibility(View.GONE);

        mBtnStart = (Button) mRootView.findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(this);

        mBtnFWDownload = (Button) mRootView.findViewById(R.id.btn_fw_download);
        mBtnFWDownload.setOnClickListener(this);

        mBtnResetPasswd = (Button) mRootView.findViewById(R.id.btn_reset_passwd);
        mBtnResetPasswd.setOnClickListener(this);

        mBtnDownloadView = (Button) mRootView.findViewById(R.id.btn_DownloadView);
        mBtnDownloadView.setOnClickListener(this);

        mBtnBack = (Button) mRootView.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        // Runs again on every orientation reload, so the toast, system services and a fresh store
        // lookup are all set up anew each time.
        mToast = SimpleToast.getInstance(getActivity());

        mDownloadManager = (DownloadManager) WinyCamGlobal.getInstance().getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        mLocationManager = (LocationManager)WinyCamGlobal.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        checkAppVersion();

    }

    /**
     * Splits on literal dots, so "1.2.3" gives major 1, minor 2 and build_date 3. Fewer than three
     * parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException; any parts after the third are ignored.
     */
    private FWVersion convertVersion(String version){
        String[] version_detail = version.split("\\.");
        FWVersion fwver = new FWVersion();
        fwver.major = Integer.parseInt(version_detail[0]);
        fwver.minor = Integer.parseInt(version_detail[1]);
        fwver.build_date = Integer.parseInt(version_detail[2]);
        return fwver;
    }

    private void checkAppVersion(){

        try {
            // The version name from the package manifest is both shown on the button and used as
            // the local side of the comparison with the store.
            mLocalAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            mBtnVersion.setText(getResources().getString(R.string.version) + " : " + mLocalAppVersion);
        }catch(PackageManager.NameNotFoundException e){
            Log.e(TAG, "checkAppVersion NameNotFoundException");
            mBtnNewVersion.setVisibility(View.GONE);
            return;
        }

        try {
            // The store lookup runs on its own thread because network access on the main thread is
            // not allowed. View changes are posted back with runOnUiThread on the activity taken
            // here, which the thread keeps even when the screen is left before it ends.
            final Activity activity = getActivity();
            Thread t = new Thread(){
                public void run(){
                    mLastestAppVersion = MarketVersionChecker.getMarketVersion(activity.getPackageName());
                    Log.i(TAG, "version store:" + mLastestAppVersion + ", local:" + mLocalAppVersion);
                    // The store version is passed first and the local one second; only a negative
                    // result from versionCompair together with a non-null store version shows the
                    // update button.
                    if(mLastestAppVersion != null && FWManager.getInstance().versionCompair(convertVersion(mLastestAppVersion), convertVersion(mLocalAppVersion)) < 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBtnNewVersion.setText(activity.getString(R.string.update));
                                mBtnNewVersion.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBtnNewVersion.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            t.start();
        }catch(Exception e){
            Log.d(TAG, "checkAppVersionException");
            mBtnNewVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d(TAG, "onConfigurationChanged newConfig=" + newConfig.orientation);

        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup viewGroup = (ViewGroup) getView();
        reloadViewForOrientation(inflater, viewGroup);
    }

    private void reloadViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        // Inflating with a root attaches the layout and returns that root, so mRootView becomes
        // the fragment's own view group, and initView then rebinds every button to the new views.
        mRootView = inflater.inflate(R.layout.fragment_start, viewGroup);
        initView();
    }

    @Override
    public void onDestroy(){

        Log.d(TAG, "onDestroy");

        // Each dialog and progress view is dismissed and nulled so that none stays attached to a
        // window that is going away.
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
            mPopupDialog = null;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if( mProgressView != null){
            mProgressView.dismiss();
            mProgressView = null;
        }

        // The receiver was registered on the application context in downloadFW, so it must be
        // unregistered there. Nulling it lets a later download register it again.
        if( mOnCompleteFWDownload != null ){
            WinyCamGlobal.getInstance().getContext().unregisterReceiver(mOnCompleteFWDownload);
            mOnCompleteFWDownload = null;
        }

        super.onDestroy();
    }

    /*
     * Asks the user to turn on location (Marshmallow and later) or wifi
     * if needed, then opens the wifi selection dialog.
     */
    private void start_connect() {
        final WifiConnector wifiConnector = new WifiConnector(getActivity());

        // On Marshmallow and later, wifi scan results need location turned on, which is checked
        // here through the GPS provider.
        boolean enabled_gps = mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);
        Log.d(TAG, "GPS enabled :"+ enabled_gps);

        // In this case the function returns after showing the dialog, so the user has to press
        // start again once location is turned on.
        if( (WinyCamGlobal.isAfterMarshmallow()) && !enabled_gps){
            Resources r = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog adlg = builder.create();

            adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
            adlg.setMessage(r.getString(R.string.wf_gps_on_msg));
            adlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                        }
                    });

            adlg.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                        }
                    });
            adlg.show();
            return;
        }

        // Make sure wifi is enabled
        if (!wifiConnector.isWifiEnabled()) {
            Resources r = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog adlg = builder.create();

            adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
            adlg.setMessage(r.getString(R.string.wf_dlg_enable_wifi_msg));
            adlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            wifiConnector.setWifiEnabled(true);
                            openWifiSelectDialog();
                        }
                    });

            adlg.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                        }
                    });
            adlg.show();

        } else {
            openWifiSelectDialog();
        }
    }

    @Override
    public void onClick(View v) {

        // Every button in initView uses this fragment as its listener, so this switch dispatches
        // on the view id.
        switch (v.getId()) {

            case R.id.btn_back:
                // Popping the back stack and then finishing the activity both leave this screen.
                getFragmentManager().popBackStack();
                getActivity().finish();
                break;
            case R.id.btn_start:
                // A connection is not started while a firmware download is still running.
                if( mDownloaing ) {
                    mToast.showToast(getResources().getString(R.string.fw_downloading));
                }
                else
                    start_connect();
                break;
            case R.id.btn_fw_download:
                if( mDownloaing ) {
                    mToast.showToast(getResources().getString(R.string.fw_downloading));
                    break;
                }
                // The firmware is the one for the model last connected.
                mModelIdx = WinyCamGlobal.getIntPreference("ModelType");
                // The Handler is created on the UI thread, so handleMessage runs there and may
                // show toasts. A 1000 ms limit gives the server probe about ten 100 ms polls.
                isNetworkAvailable(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if( msg.what == 0 ) {
                            mToast.showToast(getResources().getString(R.string.fw_server_notconnect));
                            return;
                        }
                        // getServerFWInfo talks to the network, so it runs on a new thread, and
                        // the result is posted back to the UI thread for downloadFW. A null fwInfo
                        // is handled there.
                        new Thread(){
                            public void run(){
                                final FWInfo fwInfo = mFWManager.getServerFWInfo(mModelIdx);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadFW(fwInfo);
                                    }
                                });
                            }
                        }.start();
                    }
                }, 1000);
                break;
            case R.id.btn_DownloadView:
                Log.d(TAG, "go Download List");
                // The list fragment is created once and reused. It receives mMenuFragment as it is
                // at that first creation.
                if( mDownloadListFragment == null )
                    mDownloadListFragment = new DownloadListFragment(mMenuFragment, 1);

                // Clear the saved SSID
                WinyCamGlobal.setPrefSSID(null);
                // Replacing the container and adding the step to the back stack lets the back key
                // return to this screen. Allowing state loss avoids an exception when the click
                // arrives after the state has been saved.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, mDownloadListFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                break;
            case R.id.btn_reset_passwd: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_reset));
                // The same literal shown in the message is the one stored as WIFI_PASSWORD below;
                // both must change together.
                builder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_reset_passwd_msg, "00000000"));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                WifiConnector wifiConnector = new WifiConnector(getActivity());
                                // Removes the saved wifi networks and turns auto connect off, so
                                // the next connection asks again with the reset password.
                                wifiConnector.removeNetworkAllSSID();
                                WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "00000000");
                                WinyCamGlobal.putIntPreference("AUTO_CONNECT", 0);
                                mToast.showToast(getResources().getString(R.string.cfg_dlg_pwd_reset_msg));
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builder.show();
                break;
            }
            case R.id.btn_version: {

                // This starts a new lookup on a background thread. The check just below therefore
                // sees a version only if an earlier lookup already stored one. With no version, a
                // camera connection is the likely reason, because the camera network gives no
                // internet access.
                if (mLastestAppVersion == null)
                    checkAppVersion();

                // With a version, the same comparison as in checkAppVersion chooses between the
                // new-version toast and the latest-version toast.
                if (mLastestAppVersion == null){
                    WifiConnector wifiConnector = new WifiConnector(getActivity());
                    if( wifiConnector.isValidConnected() ){
                        mToast.showToast(getResources().getString(R.string.connected_dashcam));
                    }
                    else {
                        mToast.showToast(getResources().getString(R.string.new_version_fail));
                    }
                }

                else if(mLastestAppVersion != null && FWManager.getInstance().versionCompair(convertVersion(mLastestAppVersion), convertVersion(mLocalAppVersion)) < 0)
                    mToast.showToast(getResources().getString(R.string.new_version));
                else
                    mToast.showToast(getResources().getString(R.string.latest_version));
                break;
            }
            case R.id.btn_new_version:
                // The update page opens only while the button's window is visible.
                if(mBtnNewVersion.getWindowVisibility() == View.VISIBLE) {
                    Log.d(TAG, "go update page");
                    goUpdatePage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enqueues the firmware file into the download folder. mOnCompleteFWDownload, registered once,
     * toasts the result and ends the download state.
     */
    private void downloadFW(FWInfo fwInfo) {
        // A null fwInfo means the server returned no firmware for this model, and nothing is
        // enqueued.
        if( fwInfo == null ) {
            mToast.showToast(getResources().getString(R.string.fw_not_exist));
            return;
        }

        // The receiver is created and registered only on the first download, then reused until
        // onDestroy removes it.
        if( mOnCompleteFWDownload == null ) {
            mOnCompleteFWDownload = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The flag is cleared for any download-complete broadcast, before its status
                    // is checked.
                    mDownloaing = false;
                    // The download id comes from the broadcast. If the id is missing, -1 is used,
                    // which matches no row, so the failure toast is shown.
                    Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
                    // Success is shown only when the row exists and its status is
                    // STATUS_SUCCESSFUL. A missing row, a paused download or a failed download all
                    // show the failure toast.
                    if( cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL )
                        mToast.showToast(getResources().getString(R.string.fw_download_succeed));
                    else
                        mToast.showToast(getResources().getString(R.string.fw_download_failed));
                    cursor.close();
                }
            };
            // Registration uses the application context, so it is not tied to this fragment's
            // activity.
            WinyCamGlobal.getInstance().getContext().registerReceiver(mOnCompleteFWDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fwInfo.fw_download_uri));
        // The file is saved under WinyCamGlobal.DOWNLOAD_PATH with the server's file name.
        request.setDestinationUri(Uri.fromFile(new File(WinyCamGlobal.DOWNLOAD_PATH, fwInfo.fw_filename)));
        mDownloadManager.enqueue(request);
        // This is set only after enqueue returns, so start and download stay blocked from here
        // until the receiver runs.
        mDownloaing = true;
        mToast.showToast(getResources().getString(R.string.fw_download_start));
    }

    private void goUpdatePage () {
        // The store page for this package comes from MarketVersionChecker.getMarketUri.
        final String appPackageName = getActivity().getPackageName();
        Log.i(TAG, "packageName=" + appPackageName );
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketVersionChecker.getMarketUri(appPackageName))));
    }

    private void openWifiSelectDialog() {
        WifiSelectionDialog dlg = new WifiSelectionDialog(getActivity());
        dlg.setOnClickBtnNext(new WifiSelectionDialog.OnClickBtnNext() {

            @Override
            public void onClickBtnNext(WifiSelectionDialog dlg, String ssid) {

                // Only an SSID accepted by WinyCamGlobal.isValidSSID moves on to the camera
                // handshake; any other choice shows a toast and closes the dialog.
                if (WinyCamGlobal.isValidSSID(ssid)) {
                    // The menu fragment is created once and reused for later connections.
                    if( mMenuFragment == null )
                        mMenuFragment = new MenuFragment();

                    dlg.dismiss();
                    Log.d(TAG, "openWifiSelectDialog() ssid="+ssid);

                    Log.d(TAG, "[before]sendTimeCommandAsync");
                    // Stored before the task starts, because doInBackground saves this value as
                    // the preferred SSID when the camera answers.
                    mConnectingSSID = ssid;
                    try {
                        // The Runnable runs from onPostExecute on the UI thread, and only when the
                        // camera answered with its firmware.
                        sendTimeCommandAsync(new Runnable(){
                            @Override
                            public void run() {

                                try {
                                    // This pause blocks the UI thread for 200 ms before the menu
                                    // screen replaces this one.
                                    Thread.sleep(200);
                                }catch (InterruptedException interruptedException){
                                    Log.e(TAG, "openWifiSelectDialog InterruptedException");
                                }
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container, mMenuFragment)
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }
                        });
                    }
                    catch(Exception exception) {
                        Log.e(TAG, "exception in connecting.");
                        mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi));
                        dlg.dismiss();
                    }
                } else {
                    // An invalid choice shows the same prompt as a failure, asking the user to
                    // pick the camera's wifi.
                    Log.e(TAG, "inValid SSID.");
                    mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi));
                    dlg.dismiss();
                }
            }
        });

        dlg.show();
    }

    /**
     * The answer always arrives as exactly one message on handler: 1 if the probe got HTTP 200
     * within the timeout, otherwise 0. A timeout below 100 still allows one 100 ms sleep before
     * the answer is sent.
     */
    public void isNetworkAvailable(final Handler handler, final int timeout) {
        // ask fo message '0' (not connected) or '1' (connected) on 'handler'
        // the answer must be send before before within the 'timeout' (in milliseconds)

        new Thread() {
            // Volatile because the inner probe thread writes this flag while the outer thread
            // polls it.
            private volatile boolean responded = false;

            @Override
            public void run() {
                // set 'responded' to TRUE if the server info URL answers with 200 (following one redirect)
                new Thread() {
                    @Override
                    public void run() {
                        // The probe URL depends on mModelIdx, which the firmware button sets
                        // before calling this method.
                        HttpURLConnection conn = null;
                        try {
                            Log.i(TAG, "isNetworkAvailable() mModelIdx =" + mModelIdx);
                            URL url = new URL(WinyCamGlobal.getInstance().getServerInfoURL(mModelIdx));
                            Log.d(TAG, "fw info url=" + url);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            int responseCode = conn.getResponseCode();
                            // A first answer of 200 counts as reachable; any other code except the
                            // two redirect codes leaves the flag false.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                responded = true;
                            }
                            else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                                // Only one redirect is followed. A missing Location header makes
                                // the URL constructor throw MalformedURLException, which is caught
                                // below, and the flag stays false.
                                String redirectedUrl=conn.getHeaderField("Location");
                                URL url1 = new URL(redirectedUrl);
                                conn.disconnect();
                                conn = (HttpURLConnection)url1.openConnection();
                                conn.setRequestMethod("GET");
                                responseCode = conn.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    responded = true;
                                }
                            }
                            Log.d(TAG, "resCode = "+responseCode + ", responded = "+responded);
                            // On the exception paths this disconnect is skipped; the flag simply
                            // stays false.
                            conn.disconnect();
                        } catch (MalformedURLException e1) {
                            Log.e(TAG, "isNetworkAvailable MalformedURLException");
                        } catch (IOException e) {
                            Log.e(TAG, "isNetworkAvailable IOException");
                        }
                    }
                }.start();

                try {
                    // The wait only grows while there is no answer. For example, with a timeout of
                    // 1000 and no answer, ten 100 ms sleeps bring it to 1000 and the loop ends. An
                    // answer after three sleeps stops it at about 300 ms.
                    int waited = 0;
                    while(!responded && (waited < timeout)) {
                        sleep(100);
                        if(!responded ) {
                            waited += 100;
                        }
                    }
                } catch(InterruptedException e) {
                    // do nothing
                }
                finally {
                    // The finally block sends the result even if the sleep is interrupted. A probe
                    // that answers after the timeout changes nothing, because the message has
                    // already been sent.
                    if(!responded) {
                        handler.sendEmptyMessage(0);
                    }
                    else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }


    /**
     * Connects to the camera, reads its firmware, and records it. onOK runs only on success; on
     * failure a dialog offers to start the connection again.
     */
    private void sendTimeCommandAsync(final Runnable onOK) {

        AsyncTask<Void, Void, Integer>  task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {

                // Any earlier progress view is dismissed before a new one is attached to
                // mRootView, so two of them never stack up.
                if( mProgressView != null){
                    mProgressView.dismiss();
                    mProgressView = null;
                }
                // It is placed over the current root view, which after an orientation reload is
                // the fragment's view group.
                mProgressView = new ProgressView(getActivity(), (ViewGroup)mRootView);
                mProgressView.setMessage(getResources().getString(R.string.connecting));
                mProgressView.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {

                int ret = 0;

                // The command socket is created once and reused by later connection attempts.
                if( mSocket == null){
                    mSocket = new CommandSocket();
                    if( mSocket == null ){
                        Log.d(TAG, "doInBackground sendTimeCmd mSocket == null");
                        return -1;
                    }
                }

                FWVersion fwver = null;
                try{
                    // An IOException and a null return are both treated as failure through the
                    // null check below.
                    fwver = mSocket.sendTimeCmd();
                }
                catch(IOException e){
                    Log.e(TAG, "doInBackground sendTimeCmd IOException");
                }

                // The task returns -1 for failure and 0 for success; onPostExecute acts only on
                // those two cases.
                if( fwver == null){
                    ret = -1;
                }
                else {
                    Log.d(TAG, "sendTimeCmd fwver =" + fwver);
                    // The connected firmware and the model type are saved here; the firmware
                    // button later reads ModelType to choose the server firmware.
                    mFWManager.setConnectedFW(fwver);
                    // This is saved only after the camera has answered, so a failed attempt does
                    // not replace the stored SSID.
                    WinyCamGlobal.setPrefSSID(mConnectingSSID);
                    WinyCamGlobal.putIntPreference("ModelType", fwver.modeltype);
                    if( fwver.modelName != null)
                        WinyCamGlobal.putStringPreference("ModelName", fwver.modelName);
                    if( fwver.projectName != null)
                        WinyCamGlobal.putStringPreference("ProjectName", fwver.projectName);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {

                // The progress view is removed before the activity check, so it is cleared even
                // when the screen has already been left.
                if( mProgressView != null){
                    mProgressView.dismiss();
                    mProgressView = null;
                }

                // Nothing is left to start or ask once the screen has been left.
                if (getActivity() == null) {
                    return;
                }

                // Success runs the caller's follow-up step, which opens the menu screen when
                // called from the wifi dialog.
                if( result == 0 ){
                    if ( onOK != null ) {
                        onOK.run();
                    }
                }
                else if( result < 0){

                    // The attempted SSID is dropped, because it was never confirmed by the camera.
                    mConnectingSSID = null;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    AlertDialog adlg = builder.create();

                    try {

                        adlg.setMessage(getResources().getString(R.string.tc_fail));
                        adlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // Yes runs the whole flow again, including the location
                                        // and wifi checks and the SSID choice.
                                        start_connect();
                                    }
                                });

                        adlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                });
                        adlg.show();

                    } catch (Exception e) {
                        Log.d(TAG, "############ exception");
                        if (adlg != null)
                            adlg.dismiss();
                        Log.e(TAG, "sendTimeCommandAsync Exception");
                    }

                }
            }
        };

        // The thread pool executor lets this task run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



}
