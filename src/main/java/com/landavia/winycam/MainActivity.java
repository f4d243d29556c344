/*
 * Hosts the app's single fragment container and gates startup on location and storage permissions.
 * When all three are granted, onCreate sets the global context and layout, creates the download
 * folder and adds the start fragment; otherwise the same steps run from onRequestPermissionsResult
 * once the user has answered. The static sSavedInstanceState decides whether the start fragment is
 * added or the activity finishes. Leaving the app, by back press on an empty back stack or by
 * onDestroy, drops Wi-Fi and kills the process.
 */
package com.landavia.winycam;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

import vn.com.mirotra.letsview.R;

public class MainActivity extends Activity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    public static final String EXTRA_NOT_CONNECTED = "notConnected";

    static {
        // Runs once when the class initializes, before any instance exists; a missing library
        // throws UnsatisfiedLinkError and the activity cannot start.
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("gplayer");
        System.loadLibrary("configdat");
        System.loadLibrary("convertkit");
    }


    private StartFragment mStartFragment;

    private static final int REQUEST_PERMISSION_CODE = 101;

    /**
     * Static so start_Fragment, which can run later from the permission callback, still sees the
     * bundle onCreate received.
     */
    private static Bundle sSavedInstanceState = null;

    private Toast mToast;

    private int mNotConnected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // won't show app title in layout

        // Stored before the permission check because both startup paths read it in start_Fragment.
        sSavedInstanceState = savedInstanceState;

        if (check_Permission()) {
            Log.i(LOG_TAG, "permission granted!");
            // Layout and fragment setup run here only when nothing is pending; a denied permission
            // defers them to onRequestPermissionsResult.
            init_Layout();
            createDefaultPath();
            start_Fragment();
        } else {
            Log.w(LOG_TAG, "request permission!");
            requestPermission();
        }
    }

    private void init_Layout() {
        // The global context is set before setContentView, on both startup paths.
        WinyCamGlobal.getInstance().setContext(this);

        setContentView(R.layout.activity_main);
    }


    private void start_Fragment() {
        // A value of 1 clears the whole fragment back stack (null name plus INCLUSIVE pops every
        // entry), and the field is then reset to 0.
        mNotConnected = getIntent().getIntExtra(EXTRA_NOT_CONNECTED, 0);
        if (mNotConnected == 1) {
            Log.i(LOG_TAG, "disconnected");
            if (getFragmentManager() != null)
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mNotConnected = 0;
        }

        // A non-null bundle means the activity is being recreated. It then finishes instead of
        // adding a second start fragment on top of the restored one.
        if (sSavedInstanceState == null) {
            mStartFragment = StartFragment.getInstance();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mStartFragment)
                    .commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    private boolean check_Permission() {
        // Location and storage permissions must all be granted
        int locationCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int writeStorageCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStorageCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // Any single check returning PERMISSION_DENIED makes this false, and all three permissions
        // are then requested together.
        return ((locationCheck == PackageManager.PERMISSION_GRANTED) &&
                (writeStorageCheck == PackageManager.PERMISSION_GRANTED) &&
                (readStorageCheck == PackageManager.PERMISSION_GRANTED));
    }

    private void requestPermission() {
        // The order of this array fixes the indices 0, 1 and 2 that onRequestPermissionsResult
        // reads.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    public void createFirmwarePath(String path) {
        File file = new File(path);
        // Does nothing if the path already exists. mkdirs also creates missing parent folders.
        if (!file.exists()) {
            file.mkdirs();
            Uri MediaUri = MediaStore.Files.getContentUri("external");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
            // Registers the new folder in MediaStore with the association format, so it is listed
            // as a directory in the media index.
            values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
            // MediaStore expects seconds, so milliseconds are divided by 1000; for example,
            // 12345678 ms is stored as 12345.
            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            getContentResolver().insert(MediaUri, values);
        }
    }

    private void createDefaultPath() {
        Log.i(LOG_TAG, "createDefaultPath()");
        createFirmwarePath(WinyCamGlobal.DOWNLOAD_PATH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE: {
                // An empty result array (the request was interrupted) skips everything, leaving
                // the activity without a layout.
                if (grantResults.length > 0) {
                    boolean isLocationGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    boolean isWriteStorageGranted = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    boolean isReadStorageGranted = (grantResults[2] == PackageManager.PERMISSION_GRANTED);

                    // The layout is set even on denial, before finish, so the toast below has a
                    // window behind it.
                    init_Layout();

                    // Any earlier toast is cancelled. The new one is only built here and is shown
                    // only in the denial branch.
                    if (mToast != null) mToast.cancel();
                    mToast = Toast.makeText(this,
                            getResources().getString(R.string.retry_after_permission),
                            Toast.LENGTH_SHORT);

                    if (isLocationGranted && isWriteStorageGranted && isReadStorageGranted) { //permission granted.
                        Log.i(LOG_TAG, "PERMISSION GRANTED");
                        createDefaultPath();
                        start_Fragment();
                    }
                    else {
                        Log.e(LOG_TAG, "PERMISSION DENIED " +
                                isLocationGranted + " " + isWriteStorageGranted + " " + isReadStorageGranted);

                        mToast.show();
                        finish();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Wi-Fi is dropped and the process is killed here. The next launch therefore starts with
        // fresh statics, including sSavedInstanceState, and native libraries reloaded.
        WifiConnector wc = new WifiConnector(this);
        wc.disconnectWiFiMgr();
        this.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "onConfigurationChanged");
        refreshFragment();
        super.onConfigurationChanged(newConfig);
    }

    private void refreshFragment() {
        Fragment frg = getFragmentManager().findFragmentById(R.id.container);
        // Only these two fragment types are refreshed. A null container fails both instanceof
        // tests, so nothing happens.
        if (frg instanceof StartFragment || frg instanceof MenuFragment) {
            Log.i(LOG_TAG, "refreshFragment frg=" + frg);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Detaching and then re-attaching within one transaction tears down and rebuilds the
            // fragment's view for the new configuration, while keeping the fragment instance.
            ft.detach(frg);
            ft.attach(frg);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed");

        if (getFragmentManager() != null) {
            Log.i(LOG_TAG, "onBackPressed fmt count=" + getFragmentManager().getBackStackEntryCount());
            // With no back-stack entries, Back ends the app: Wi-Fi is dropped, the activity
            // finishes and the process is killed.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                    WifiConnector wc = new WifiConnector(this);
                    wc.disconnectWiFiMgr();
                    this.moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
            }
        }

        // Otherwise the framework pops the top fragment back-stack entry.
        super.onBackPressed();
    }
}
