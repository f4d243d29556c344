package com.landavia.winycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Passes Wi-Fi broadcasts to one listener: signal strength changes, network state changes (with
 * the SSID of the current connection, quotes removed) and authentication errors while joining.
 */
public class WifiStateReceiver {
	
	private static final String LOG_TAG = WifiStateReceiver.class.getSimpleName();
	
	private Context mContext;
	private WifiManager mWifiManager;
	private BroadcastReceiver mWifiStateReceiver;
	private OnReceiveWifiState mOnReceiveWifiState;
	private boolean mRegistered = false;
	
	public WifiStateReceiver(Context context) {
		
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if(mOnReceiveWifiState == null) return;
				
				String action = intent.getAction();
				if(WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
					int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
					mOnReceiveWifiState.onReceiveWifiState(rssi);
				} else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					String ssid = getConnectionSSID();
					Log.d(LOG_TAG, "network state ssid:" + ssid + " info:" + networkInfo);
					mOnReceiveWifiState.onReceiveWifiState(ssid, networkInfo);
				} else if(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
					int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					if(error == WifiManager.ERROR_AUTHENTICATING) {
						String ssid = getConnectionSSID();
						Log.d(LOG_TAG, "authentication error ssid:" + ssid);
						mOnReceiveWifiState.onReceiveWifiState(false, ssid);
					}
				}
			}
		};
	}
	
	/**
	 * The SSID of the current connection without quotes, or null when there is no Wi-Fi
	 * information.
	 */
	private String getConnectionSSID() {
		if(mWifiManager == null) return null;
		
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if(wifiInfo == null || wifiInfo.getSSID() == null) return null;
		
		return wifiInfo.getSSID().replace("\"", "");
	}
	
	public void setOnReceiveWifiState(OnReceiveWifiState onReceiveWifiState) {
		mOnReceiveWifiState = onReceiveWifiState;
	}
	
	/**
	 * A second call while registered does nothing.
	 */
	public void registerReceiver() {
		if(mRegistered) return;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiStateReceiver, filter);
		mRegistered = true;
	}
	
	/**
	 * Does nothing when not registered, so it may be called twice or before registerReceiver.
	 */
	public void unregisterReceiver() {
		if(!mRegistered) return;
		
		mContext.unregisterReceiver(mWifiStateReceiver);
		mRegistered = false;
	}
	
	public interface OnReceiveWifiState {
		public void onReceiveWifiState(int rssi);
		public void onReceiveWifiState(boolean connected, String ssid);
		public void onReceiveWifiState(String ssid, NetworkInfo networkInfo);
	}
}
