/*
 * Passes Wi-Fi scan results to one listener. The constructor builds a receiver that, on each
 * SCAN_RESULTS_AVAILABLE_ACTION broadcast, reads WifiManager.getScanResults() and hands the list
 * to OnScanComplete. Callers set the listener and call registerReceiver before startScan, and they
 * unregister when finished.
 */
package com.landavia.winycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiScanner {
	
	private static final String LOG_TAG = StartFragment.class.getSimpleName();
	
	private Context mContext;
	private WifiManager mWifiManager;
	private BroadcastReceiver mWifiScanReceiver;
	private OnScanComplete mOnScanComplete;
	/**
	 * Tracks registration so unregisterReceiver calls through only after a matching register.
	 * Unregistering a receiver that is not registered throws on Android.
	 */
	private boolean mRegistered = false;
	
	public WifiScanner(Context context) {
	
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWifiScanReceiver  = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Stays null when there is no WifiManager, so the listener can receive null.
				List<ScanResult> scanResults = null;
				if(mWifiManager != null) {
					scanResults = mWifiManager.getScanResults();
					Log.i(LOG_TAG, "WifiScanner received!");
				}
				
				if(mOnScanComplete != null) {
					mOnScanComplete.onScanComplete(scanResults);
				}
			}
		};
		
	}
	
	public void setOnScanComplete(OnScanComplete onScanComplete) {
		mOnScanComplete = onScanComplete;
	}
	
	public void registerReceiver() {
		mContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mRegistered = true;
	}
	
	public void unregisterReceiver() {
		if(mWifiScanReceiver == null) return;
    	
		// The flag is cleared after unregistering, so a repeat call does nothing and a later
		// registerReceiver registers the same receiver again.
		if(mRegistered) {
			mContext.unregisterReceiver(mWifiScanReceiver);
	    	mRegistered = false;
		}
	}
	
	/**
	 * True means only that the scan request was accepted. Results arrive later through the
	 * receiver.
	 */
	public boolean startScan() {
		if(mWifiManager == null) return false;
		
		return mWifiManager.startScan();
	}
	
	public interface OnScanComplete {
		public void onScanComplete(List<ScanResult> scanResults);
	}

}
