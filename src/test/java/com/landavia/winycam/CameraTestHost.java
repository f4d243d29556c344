package com.landavia.winycam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;

import stubs.CameraStandIn;
import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's Wi-Fi part in the tests, played with Robolectric's shadows: the location and Wi-Fi
 * switches, the scan results (ShadowWifiManager.startScan delivers them with the SCAN_RESULTS
 * broadcast), and the answer to the app's request to join a network: the connection, the active
 * network and the NETWORK_STATE_CHANGED broadcast when the key is the camera's password, else an
 * authentication error. connectToMenu runs the app's own flow from the start screen's Start button
 * to the menu, as a user does.
 */
final class CameraTestHost {

	static final String SSID = "WCBB_CAM01";

	/** The join request last answered (enableNetwork records a new pair on each call). */
	private static Pair<Integer, Boolean> sAnswered;

	private CameraTestHost() {
	}

	/**
	 * Launches MainActivity, taps Start with location and Wi-Fi on and one camera network in
	 * range, types the camera's password in the prompt, joins, and waits for the menu (the camera
	 * has answered the time command). The clock is then moved on a second, past the menu's click
	 * guard.
	 */
	static MainActivity connectToMenu(CameraStandIn camera) throws Exception {
		MainActivity activity = TestHost.launch().get();
		setSystem(true, true, network(SSID, -50));
		activity.findViewById(R.id.btn_start).performClick();
		enterPassword(waitForPrompt(), camera.getPassword());
		assertTrue("the join failed", join(camera));
		assertTrue("no menu", waitForMenu(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	static boolean waitForMenu(final MainActivity activity) throws Exception {
		return TestHost.waitFor(() ->
				activity.getFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
	}

	/** Location (the GPS provider) on or off, Wi-Fi on or off, and the networks a scan finds. */
	static void setSystem(boolean location, boolean wifi, ScanResult... networks) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, location);
		wifiManager().setWifiEnabled(wifi);
		shadowOf(wifiManager()).setScanResults(Arrays.asList(networks));
	}

	static ScanResult network(String ssid, int level) {
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + Math.abs(level),
				"[WPA2-PSK-CCMP][ESS]", level, 2412);
	}

	/** Waits for the password prompt (the alert holding the password field). */
	static AlertDialog waitForPrompt() throws Exception {
		assertTrue("no password prompt", TestHost.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.edit_text) != null;
		}));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void enterPassword(AlertDialog prompt, String password) {
		((EditText) prompt.findViewById(R.id.edit_text)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the access point and the system once the app asks to join (enableNetwork): with the
	 * camera's password as the key the connection comes up, else joining fails with an
	 * authentication error. Returns whether it connected.
	 */
	static boolean join(CameraStandIn camera) throws Exception {
		final ShadowWifiManager wifi = shadowOf(wifiManager());
		assertTrue("no join request", TestHost.waitFor(() ->
				wifi.getLastEnabledNetwork() != null && wifi.getLastEnabledNetwork() != sAnswered));
		sAnswered = wifi.getLastEnabledNetwork();
		WifiConfiguration config = wifi.getWifiConfiguration(sAnswered.first);
		String ssid = config.SSID.replace("\"", "");
		if (!config.preSharedKey.equals("\"" + camera.getPassword() + "\"")) {
			authenticationError(ssid, sAnswered.first);
			return false;
		}
		connect(ssid, sAnswered.first);
		return true;
	}

	/** The connection to ssid is up: connection info, active Wi-Fi network, broadcast. */
	static void connect(String ssid, int networkId) {
		shadowOf(wifiManager()).setConnectionInfo(wifiInfo(ssid, networkId, SupplicantState.COMPLETED));
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
		broadcastNetworkState(network);
	}

	/** The camera's access point drops the connection. */
	static void disconnect() {
		shadowOf(wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		broadcastNetworkState(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** Joining ssid fails in the key exchange: the supplicant reports ERROR_AUTHENTICATING. */
	static void authenticationError(String ssid, int networkId) {
		shadowOf(wifiManager()).setConnectionInfo(wifiInfo(ssid, networkId, SupplicantState.DISCONNECTED));
		Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
		intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
		app().sendBroadcast(intent);
	}

	static WifiManager wifiManager() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	private static WifiInfo wifiInfo(String ssid, int networkId, SupplicantState state) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setSupplicantState(state);
		return info;
	}

	/**
	 * Sent as a plain broadcast: the system's is sticky, but Robolectric hands a sticky intent to
	 * a receiver inside registerReceiver, where a device delivers it later on the main thread.
	 */
	private static void broadcastNetworkState(NetworkInfo network) {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
		app().sendBroadcast(intent);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
