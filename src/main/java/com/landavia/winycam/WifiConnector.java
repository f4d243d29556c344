/*
 * Joins a scanned access point with a pre-shared key, checks whether the device is on a Wi-Fi
 * network whose SSID starts with WCBB_, and prunes saved network configurations through
 * WifiManager. The field mNetworkId is shared state: isValidConnected overwrites it whenever it
 * finds an active Wi-Fi connection, and tryConnect reads and rewrites it. tryConnect calls
 * isValidConnected first and then either reuses the connected id or adds a new configuration. Next
 * it removes other saved entries with the same quoted SSID and enables the chosen id. The
 * connection checks take one of two paths depending on WinyCamGlobal.isAfterMarshmallow():
 * NetworkCapabilities transport on newer releases, NetworkInfo type and connected state on older
 * ones.
 */
package com.landavia.winycam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiConnector {
	private static final String LOG_TAG = WifiConnector.class.getSimpleName();
	private WifiManager mWifiManager;
	private ConnectivityManager mCm;
	/**
	 * Id of the saved configuration to enable; -1 means none, the same value addNetwork returns on
	 * failure.
	 */
	private int mNetworkId = -1;

	public WifiConnector(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mCm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public interface OnConnectResult {
		public void onConnectResult(boolean result, WifiInfo wifi_info);
	}
	
	/**
	 * Returns null for null info; otherwise, when the SSID begins with a quote, every double quote
	 * is removed, e.g. "\"WCBB_01\"" becomes WCBB_01. An unquoted SSID comes back unchanged.
	 */
	public String getConnectionSSID(WifiInfo wi) {		
		String connectionSSID = null;
		if(wi == null){
			return connectionSSID;
		}else{
			connectionSSID = wi.getSSID();
			if(connectionSSID.startsWith("\"")){
				connectionSSID = connectionSSID.replace("\"", "");
			}
			return connectionSSID;
		}
	}
	
	public boolean isWifiEnabled() {
		if(mWifiManager == null) return false;
		
		return mWifiManager.isWifiEnabled();
	}
	
	public boolean setWifiEnabled(boolean enabled) {
		if(mWifiManager == null) return false;
		
		return mWifiManager.setWifiEnabled(enabled);
	}
	
	//need permissions: ACCESS_WIFI_STATE, CHANGE_WIFI_STATE
	public boolean resetWifi() {
		if(mWifiManager == null) return false;
		
		// The result of the disable call is ignored; only the re-enable result is returned.
		mWifiManager.setWifiEnabled(false);
		return mWifiManager.setWifiEnabled(true);
	}
	
	/**
	 * Returns true only when enableNetwork accepts the chosen id. If already on the chosen WCBB_
	 * network, that network's id is reused. Otherwise a new config is added. SSID and key are quoted
	 * because WifiConfiguration expects quoted ASCII values.
	 */
	public boolean tryConnect(ScanResult sr, String password) {
		
		boolean ret = false;
		if(mWifiManager == null){
		   Log.d(LOG_TAG,"mWifiManager=null");
		}else{
			WifiConfiguration wifi_config = new WifiConfiguration();
			wifi_config.SSID = "\""+sr.SSID+"\"";
			wifi_config.preSharedKey = "\""+password+"\"";
			
			// Both sides are compared in quoted form. isValidConnected runs first and, when on
			// Wi-Fi, already writes mNetworkId before either branch assigns it.
			if(isValidConnected() && wifi_config.SSID.equals(mWifiManager.getConnectionInfo().getSSID())) {
				mNetworkId = getConnectedNetworkId();
				Log.d(LOG_TAG,"[1] mNetworkId = "+mNetworkId);
			}
			else {			
				mNetworkId = mWifiManager.addNetwork(wifi_config);
				Log.d(LOG_TAG,"[2] mNetworkId = "+mNetworkId);
			}
			
			
			// Reached when the chosen id is -1. The saved entry of the currently connected network
			// is removed and saved, then the add is retried once; a second -1 ends with false.
			if(mNetworkId==-1) {	
				//before disconnect wifi
				int netId = mWifiManager.getConnectionInfo().getNetworkId();
				Log.d(LOG_TAG,"before] mNetworkId = "+mNetworkId +", netId = " + netId);
				
				mWifiManager.removeNetwork(netId);
				mWifiManager.disableNetwork(netId);
				mWifiManager.saveConfiguration();
				
				netId = mWifiManager.addNetwork(wifi_config);
				Log.d(LOG_TAG,"after] netId = " + netId);
				
				if(netId==-1){
					return ret;
				}
				else{
					mNetworkId = netId;
				}

				// The device is dropped from its current network before the new id is enabled with
				// disableOthers set, and reconnect starts association.
				disconnectWiFiMgr();
				
				
				mWifiManager.enableNetwork(netId, true);
				mWifiManager.reconnect();				
			}
			
			Log.d(LOG_TAG,"tryConnect " +wifi_config.SSID+" "+ "mNetworkId: " + mNetworkId);
			//remove same-ssid
			WinyCamGlobal.setPrefSSID(null);

			// Only the chosen id survives among entries with this quoted SSID. For example, ids 3
			// and 7 both "\"WCBB_01\"" with mNetworkId 7 leaves only 7.
			removeNetworkSameNameSSID(wifi_config.SSID, mNetworkId);
			
			
			Log.d(LOG_TAG,"enableNetwork networkId:" + mNetworkId);
			// Passing true disables every other saved network. A refusal also removes the chosen
			// entry, even a reused one. Returning true means only that the request was accepted,
			// not that association finished.
			if(!mWifiManager.enableNetwork(mNetworkId, true)) {	
				Log.d(LOG_TAG,"enableNetwork false");
				mWifiManager.removeNetwork(mNetworkId);
				return ret;
			}

			Log.d(LOG_TAG,"tryConnect end");
			ret = true;
		}
		return ret;
	}
	
	public void disconnectWiFiMgr()
	{
		boolean ret = disconnect();
		Log.d(LOG_TAG,"disconnect ret = "+ret);
	}

	public boolean disconnect() {
		if(mWifiManager == null){
			return false;
		}else{
			return mWifiManager.disconnect();
		}
	}

	/**
	 * Logs each saved entry with a non-null SSID, tagged with the caller's number. It returns true
	 * even when the list is null and false only without a WifiManager.
	 */
	public boolean printConfiguredValidNetworkInfo(int no) {
		if(mWifiManager == null) return false;
		
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();		
		if(list != null){
			for(WifiConfiguration config : list){	
			    if(config.SSID!=null){    			
	    			Log.d(LOG_TAG, "[DEBUG]"+ no +" Network Info" 
			    	+ " networkId:" + config.networkId 
			    	+ ", ssid:" + config.SSID
			    	+ ", status:" + config.status );
			    }
			}
		}
		
		return true;
	}
	
	
	/**
	 * ssid must be in the quoted form stored in WifiConfiguration.SSID, because the match is
	 * exact. The configuration is saved after each removal.
	 */
	private void removeNetworkSameNameSSID(String ssid, int curNetworkId)
	{
		if(mWifiManager == null) return;
		
		Log.d(LOG_TAG,"connecting netId "+curNetworkId + " "+ssid);
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if(list == null) return;
		
		for(WifiConfiguration config : list){
		    if(config.networkId != curNetworkId && config.SSID!=null){    			
		    	if(ssid.equals(config.SSID)) {
	    			Log.d(LOG_TAG, "remove same ssid" 
			    	+ " networkId:" + config.networkId 
			    	+ ", ssid:" + config.SSID );
    			
	    			mWifiManager.removeNetwork(config.networkId);
		    		mWifiManager.disableNetwork(config.networkId);
			    	mWifiManager.saveConfiguration();
			    }
		    }
		}
	}
	
	/**
	 * Removes every saved entry whose SSID, with quotes stripped, starts with WCBB_, including the
	 * one currently connected.
	 */
	public void removeNetworkAllSSID() {
        if (mWifiManager == null) {
            return;
        }
        List<WifiConfiguration> results = mWifiManager.getConfiguredNetworks();
        if (results == null) {
            return;
        }
        for (WifiConfiguration wc : results) {
            if (wc.SSID != null) {
            	String tmpSSID = wc.SSID.replaceAll("\"","");
                if (tmpSSID.startsWith("WCBB_")) {
                    Log.d(LOG_TAG, "remove networkId:" + wc.networkId
                            + ", ssid:" + wc.SSID);

                    mWifiManager.removeNetwork(wc.networkId);
                    mWifiManager.disableNetwork(wc.networkId);
                    mWifiManager.saveConfiguration();
                }
            }
        }
	}


	/**
	 * True only when the active network is Wi-Fi and the connected SSID, with quotes stripped,
	 * starts with WCBB_. Whenever Wi-Fi is active, mNetworkId is set to the connected id even if
	 * the prefix does not match.
	 */
	public boolean isValidConnected() {
		boolean ret = false;
		
	    if(mCm == null || mWifiManager == null)
	        return false;
	    
	    if(mCm.getActiveNetworkInfo() == null)
	        return false;
	    
	    if(mWifiManager.getConnectionInfo() == null)
	        return false;

	    try {
            String ssid = mWifiManager.getConnectionInfo().getSSID();
            // Newer releases check the transport of the active Network. Older ones fall through to
            // the NetworkInfo type and isConnected checks below.
            if (WinyCamGlobal.isAfterMarshmallow()) { // marshmallow
                Network n = mCm.getActiveNetwork();
                Log.d(LOG_TAG, "n=" + n);
                if (n == null) {
                    return false;
                }
                NetworkCapabilities nc = mCm.getNetworkCapabilities(n);
                Log.d(LOG_TAG, "nc=" + nc);
                if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return false;
                }

                mNetworkId = mWifiManager.getConnectionInfo().getNetworkId();
                Log.d(LOG_TAG,
                        "connected to mNetworkId:" + mNetworkId + " ssid:"
                                + ssid);

                if (ssid.replaceAll("\"", "").startsWith("WCBB_")) {
                    ret = true;
                } else {
                    Log.d(LOG_TAG, "invalied ssid, connected ssid = " + ssid);
                }

                return ret;
            }

            NetworkInfo netInfo = mCm.getActiveNetworkInfo();
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netInfo.isConnected()) {
                    mNetworkId = mWifiManager.getConnectionInfo().getNetworkId();
                    Log.d(LOG_TAG, "connected to mNetworkId:" + mNetworkId + " ssid:" + ssid);

                    if (ssid.replaceAll("\"", "").startsWith("WCBB_")) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "invalied ssid, connected ssid = " + ssid);
                    }
                } else {
                    Log.d(LOG_TAG, "not connected");
                }
            } else {
                Log.d(LOG_TAG, "not WIFI..type=" + netInfo.getType());
            }
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "isValidConnected NullPointerException");
            ret = false;
        }

		return ret;
	}

	/**
	 * Applies the same Wi-Fi checks as isValidConnected but has no SSID prefix test and does not
	 * write mNetworkId. It returns -1 whenever Wi-Fi is not the active network. On the newer path
	 * a Wi-Fi transport alone is enough.
	 */
	public int getConnectedNetworkId()
	{
		int ret = -1;
        if (mCm == null || mWifiManager == null) {
            return ret;
        }

        if (mCm.getActiveNetworkInfo() == null) {
            return ret;
        }

        if (WinyCamGlobal.isAfterMarshmallow()) { // marshmallow
            Network n = mCm.getActiveNetwork();
            if (n == null) {
                return ret;
            }
            NetworkCapabilities nc = mCm.getNetworkCapabilities(n);
            if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return ret;
            }

            ret = mWifiManager.getConnectionInfo().getNetworkId();
            Log.d(LOG_TAG, "networkId=" + ret);

            return ret;
        }

        if (mCm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            if (mCm.getActiveNetworkInfo().isConnected()) {
                ret = mWifiManager.getConnectionInfo().getNetworkId();
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }
}
