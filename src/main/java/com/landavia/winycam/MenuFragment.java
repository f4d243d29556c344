/*
 * Menu screen for the connected camera. It shows the firmware model and offers buttons that either
 * start PlayerActivity for live view or replace the activity's container with the VOD list,
 * download list, config or firmware-update fragment. Each replacement is pushed on the back stack,
 * so Back or popBackStack returns to this menu. A WifiStateReceiver is registered while the view
 * exists, and it pops the menu when the camera access point is lost. Clicks are debounced through
 * mLastClickTime.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import vn.com.mirotra.letsview.R;

public class MenuFragment extends Fragment implements View.OnClickListener, WifiStateReceiver.OnReceiveWifiState {
    private static final String LOG_TAG = MenuFragment.class.getSimpleName();

    private View mRootView;
    private Button mBtnLiveView;
    private Button mBtnVODView;
    private Button mBtnDownloadView;
    private Button mBtnConfig;
    private Button mBtnFWUpdate;
    private Button mBtnBack;
    private TextView mTvFwInfo;


    /**
     * Child fragments are created on first click and reused on later clicks.
     */
    private VODListFragment mVodListFragment;
    private DownloadListFragment mDownloadListFragment;
    private ConfigFragment mConfigFragment;
    private FWUpdateFragment mFWUpdateFragment;
    private WifiStateReceiver mWifiStateReceiver;

    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // initView runs after every inflation, because the view fields and listeners must point at
        // the current layout.
        initView();

        Log.d(LOG_TAG, "getConnectedAP:" + WinyCamGlobal.getPrefSSID());

        return mRootView;
    }

    private void initView() {

        mTvFwInfo = (TextView) mRootView.findViewById(R.id.tv_fw_info);
        // The model text comes from the connected firmware, so that firmware must already be set
        // when this view is built.
        mTvFwInfo.setText(FWManager.getInstance().getConnectedFW().getModel());
        mBtnLiveView = (Button) mRootView.findViewById(R.id.btn_live_view);
        mBtnVODView = (Button) mRootView.findViewById(R.id.btn_vod_view);
        mBtnDownloadView = (Button) mRootView.findViewById(R.id.btn_download_view);
        mBtnConfig = (Button) mRootView.findViewById(R.id.btn_config_view);
        mBtnFWUpdate = (Button)mRootView.findViewById(R.id.btn_fw_update);
        mBtnBack = (Button) mRootView.findViewById(R.id.btn_back);

        mBtnBack.setOnClickListener(this);
        mBtnLiveView.setOnClickListener(this);
        mBtnVODView.setOnClickListener(this);
        mBtnDownloadView.setOnClickListener(this);
        mBtnConfig.setOnClickListener(this);
        mBtnFWUpdate.setOnClickListener(this);

        // Unregistered and detached from this listener in onDestroyView. Made once, so binding the
        // views again on rotation keeps the one registration.
        if (mWifiStateReceiver == null) {
            mWifiStateReceiver = new WifiStateReceiver(WinyCamGlobal.getInstance().getContext());
        }
        mWifiStateReceiver.setOnReceiveWifiState(this);
        mWifiStateReceiver.registerReceiver();
    }

    @Override
    public void onDestroyView() {
        // Unregistering and clearing the listener stop Wi-Fi callbacks from reaching this fragment
        // while it has no view, for example when a child fragment has replaced it.
        if (mWifiStateReceiver != null) {
            mWifiStateReceiver.unregisterReceiver();
            mWifiStateReceiver.setOnReceiveWifiState(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged newConfig=" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Re-inflates the orientation-specific layout into the existing root view, without
        // recreating the fragment.
        reloadViewForOrientation(inflater, (ViewGroup)getView());
    }

    private void reloadViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // removeAllViewsInLayout removes the old children without requesting a layout pass; the
        // inflate that follows triggers one.
        viewGroup.removeAllViewsInLayout();
        // With a root given and no attach flag, inflate attaches the layout to viewGroup and
        // returns viewGroup. mRootView therefore becomes the fragment's own root view, and
        // findViewById in initView still resolves.
        mRootView = inflater.inflate(R.layout.fragment_menu, viewGroup);
        initView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code. Result 2 opens the VOD list, result 4
        // pops the back stack, and any other result does nothing.
        switch (resultCode) {
            case 2:
                onClickBtnVODView();
                break;

            case 4:
                getFragmentManager().popBackStack();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // ignore clicks within 500 ms of the previous one
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            Log.i(LOG_TAG, "skip click!");
            return;
        }
        // Skipped clicks do not update the timestamp, so the window counts from the last accepted
        // click. For example, clicks at 1000, 1300 and 1600 ms: the second is skipped (300 < 500),
        // and the third is accepted (600).
        mLastClickTime =  SystemClock.elapsedRealtime();
        mTvFwInfo.setVisibility(View.VISIBLE);

        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.btn_live_view:
                onClickBtnLiveView();
                break;

            case R.id.btn_vod_view:
                onClickBtnVODView();
                break;

            case R.id.btn_download_view:
                onClickBtnDownloadView();
                break;

            case R.id.btn_config_view:
                onClickBtnConfigView();
                break;

            case R.id.btn_fw_update:
                onClickBtnFWUpdate();
                break;

        }
    }

    public void onClickBtnLiveView() {

        final int bb_svn_ver = FWManager.getInstance().getConnectedFW().getSvnVer();
        Log.d(LOG_TAG, "bb_svn_ver = " + bb_svn_ver);

        // Only firmware whose svn version is above 1245 gets the rear-camera command, followed by
        // a 200 ms pause on the UI thread before the player starts.
        if (bb_svn_ver > 1245) {
            Log.d(LOG_TAG, "sendRearCamCmd");
            ConfigManager.sendRearCamCmd();

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "onClickBtnLiveView InterruptedException");
            }
        }

        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        // The source extra is an array; live view passes the single front-camera entry.
        intent.putExtra(PlayerActivity.EXTRA_SRC, new String[] {PlayerActivity.EXTRA_SRC_LIVE_FRONT});
        intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_LIVE);

        // Request code 0. The player's result returns through onActivityResult above.
        startActivityForResult(intent, 0);
    }


    public void onClickBtnVODView() {
        if (mVodListFragment == null)
            mVodListFragment = new VODListFragment(this);

            // replace destroys this menu's view, which unregisters the Wi-Fi receiver.
            // addToBackStack lets a later pop restore the menu and build its view again.
            getFragmentManager().beginTransaction()
                .replace(R.id.container, mVodListFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void onClickBtnDownloadView() {
        if (mDownloadListFragment == null)
            mDownloadListFragment = new DownloadListFragment(this);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, mDownloadListFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void onClickBtnConfigView() {
        try {
            // The UI thread is blocked for 500 ms before the config fragment is shown.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "onClickBtnConfigView InterruptedException");
        }

        if (mConfigFragment == null)
            mConfigFragment = new ConfigFragment();

        getFragmentManager().beginTransaction()
                .replace(R.id.container, mConfigFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void onClickBtnFWUpdate() {
        if (mFWUpdateFragment == null)
            mFWUpdateFragment = new FWUpdateFragment();

        getFragmentManager().beginTransaction()
                .replace(R.id.container, mFWUpdateFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    //==============================================
    // WifiStateReceiver.OnReceiveWifiState callback
    //==============================================

    @Override
    public void onReceiveWifiState(int rssi) {
        
    }

    /**
     * This callback and the RSSI variant are not used here; only the SSID and NetworkInfo variant
     * below reacts.
     */
    @Override
    public void onReceiveWifiState(boolean connected, String ssid) {
        
    }

    @Override
    public void onReceiveWifiState(String ssid, NetworkInfo networkInfo) {
        if (networkInfo != null && ssid != null) {
            final NetworkInfo.State state = networkInfo.getState();
            Log.d(LOG_TAG, "ssid:" + ssid + " state:" + state);
            // Reduces to: the SSID is not the connected AP, or the state is DISCONNECTED. For
            // example, a matching SSID in CONNECTED state does nothing, while any other SSID pops
            // the menu.
            if (!WinyCamGlobal.isConnectedAP(ssid) ||
                    (WinyCamGlobal.isConnectedAP(ssid) && state == NetworkInfo.State.DISCONNECTED)) {
                Log.e(LOG_TAG, "DISCONNECTED!!");
                try {
                    // A detached fragment has no activity, so the event is ignored.
                    if (getActivity() != null) {
                        // The pop and the toast run on the UI thread. getFragmentManager and
                        // getActivity are read again when the Runnable executes.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFragmentManager().popBackStack();
                                Toast.makeText(getActivity(), getResources().getString(R.string.wf_status_disconnected),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Exception " + ex.toString());
                }
            }

        }
    }
}
