/*
 * Robolectric tests drive the start screen's Start button against a CameraStandIn kept in a
 * temporary folder, while CameraTestHost fakes the phone's Wi-Fi and location state, types
 * passwords into the prompt and waits for the join and the menu. Each test builds the camera with
 * camera(), starts it only when the camera should answer, launches MainActivity through TestHost,
 * seeds preferences and then checks toasts, dialogs, saved preferences and the fragment held in
 * R.id.container. The mStarted flag links startCamera() to the @After hook, so only a camera that
 * was started gets stopped.
 */
package com.landavia.winycam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CameraStandIn;
import vn.com.mirotra.letsview.R;

import static com.landavia.winycam.CameraTestHost.SSID;
import static com.landavia.winycam.CameraTestHost.enterPassword;
import static com.landavia.winycam.CameraTestHost.join;
import static com.landavia.winycam.CameraTestHost.network;
import static com.landavia.winycam.CameraTestHost.setSystem;
import static com.landavia.winycam.CameraTestHost.waitForMenu;
import static com.landavia.winycam.CameraTestHost.waitForPrompt;
import static com.landavia.winycam.CameraTestHost.wifiManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2 (connect to the camera from the start screen's Start button) and job 4 (reset the saved password). */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Set only by camera(); it stays null in tests that never call it, such as the no-camera and
	 * reset-password tests.
	 */
	private CameraStandIn mCamera;
	/**
	 * Becomes true only once start() has returned, so a start that throws is not followed by a
	 * stop.
	 */
	private boolean mStarted;

	private CameraStandIn camera() throws Exception {
		// Later assertions expect the firmware text "WB-200 1.2.1300", model name "WB-200" and
		// project name "wb19020" to come from these arguments.
		mCamera = new CameraStandIn(mTmp.newFolder(), 1, 2, 1300, 1, "wb19020", "WB-200", false);
		return mCamera;
	}

	private void startCamera() throws Exception {
		mCamera.start();
		mStarted = true;
	}

	/**
	 * Tests that only create the camera (wrong key, unanswered camera before it starts) leave
	 * nothing to stop.
	 */
	@After
	public void stopCamera() {
		if (mStarted) {
			mCamera.stop();
		}
	}

	/**
	 * The first join with a password one character short must fail before any network is enabled;
	 * the second try with the right password must reach the menu and save the camera's details.
	 */
	@Test
	public void firstConnectPromptsForPasswordThenOpensMenu() throws Exception {
		camera();
		startCamera();
		// Sent to the running camera, so it has to come after startCamera().
		new CommandSocket().sendSetPasswordCmd("12345678".getBytes()); // the camera's password
		MainActivity activity = TestHost.launch().get();
		setSystem(true, true, network(SSID, -50));

		start(activity);
		// The seven-character "1234567" yields a toast that joins two strings with a newline, and
		// getLastEnabledNetwork() stays null because no network was enabled.
		enterPassword(waitForPrompt(), "1234567");
		assertEquals(activity.getString(R.string.wf_status_incorrect_password) + "\n"
				+ activity.getString(R.string.cfg_dlg_input_invalid), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wifiManager()).getLastEnabledNetwork());

		// Backing out closes the selection dialog, so the next Start opens a fresh one.
		selectionDialog().onBackPressed();
		start(activity);
		enterPassword(waitForPrompt(), "12345678");
		assertTrue(join(mCamera));
		assertTrue(waitForMenu(activity));

		// 'T' in the camera's command log shows the app spoke to the camera after joining.
		assertTrue(mCamera.getCommands().contains('T'));
		assertEquals("WB-200 1.2.1300", ((TextView) activity.findViewById(R.id.tv_fw_info)).getText().toString());
		assertEquals("12345678", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));
		assertEquals(SSID, WinyCamGlobal.getPrefSSID());
		assertEquals(1, WinyCamGlobal.getIntPreference("ModelType"));
		assertEquals("WB-200", WinyCamGlobal.getStringPreference("ModelName"));
		assertEquals("wb19020", WinyCamGlobal.getConnectedProjectName());
	}

	/**
	 * With AUTO_CONNECT 1 and the camera's real password saved, Start joins with no prompt, so no
	 * alert dialog exists afterwards.
	 */
	@Test
	public void autoConnectGoesStraightToMenuBackLeavesItAndDropPopsIt() throws Exception {
		camera();
		startCamera();
		MainActivity activity = TestHost.launch().get();
		WinyCamGlobal.putIntPreference("AUTO_CONNECT", 1);
		WinyCamGlobal.putStringPreference("WIFI_PASSWORD", mCamera.getPassword());
		setSystem(true, true, network(SSID, -50));

		start(activity);
		assertTrue(join(mCamera));
		assertTrue(waitForMenu(activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// turning the phone binds the menu's views again, with its one Wi-Fi state receiver
		int receivers = wifiStateReceivers();
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(receivers, wifiStateReceivers());

		// Runs main-looper work due within the next second before Back is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.btn_back).performClick();
		assertTrue(TestHost.waitFor(() -> current(activity) instanceof StartFragment));

		// still joined: Start goes to the menu without a new join
		start(activity);
		assertTrue(waitForMenu(activity));
		CameraTestHost.disconnect();
		assertTrue(TestHost.waitFor(() -> current(activity) instanceof StartFragment));
		assertEquals(activity.getString(R.string.wf_status_disconnected), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Of three visible networks HomeAP is left out, and the two remaining rows are ordered by
	 * signal, -40 before -80, so WCBB_NEAR is row 0.
	 */
	@Test
	public void twoCameraNetworksAreListedStrongestFirstAndAWrongKeyMarksTheRow() throws Exception {
		camera();
		MainActivity activity = TestHost.launch().get();
		setSystem(true, true, network("WCBB_FAR", -80), network("HomeAP", -30), network("WCBB_NEAR", -40));

		start(activity);
		assertTrue(TestHost.waitFor(() -> selectionDialog().findViewById(R.id.lv_wifi).getVisibility() == View.VISIBLE));
		final ListView list = (ListView) selectionDialog().findViewById(R.id.lv_wifi);
		assertEquals(2, list.getCount());
		assertEquals("WCBB_NEAR", ((WifiListAdapter.Item) list.getItemAtPosition(0)).mSSID);
		assertEquals("WCBB_FAR", ((WifiListAdapter.Item) list.getItemAtPosition(1)).mSSID);

		// Row 1 is WCBB_FAR; the wrong key makes join() fail, yet that network's configuration was
		// the last one enabled.
		shadowOf(list).performItemClick(1);
		enterPassword(waitForPrompt(), "87654321");
		assertFalse(join(mCamera));
		WifiManager wifi = wifiManager();
		// WifiConfiguration holds SSIDs inside double quotes, hence the escaped quotes in the
		// expected value.
		assertEquals("\"WCBB_FAR\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
		// The failed row's description turns into the incorrect-password text while the dialog
		// stays open.
		assertTrue(TestHost.waitFor(() -> activity.getString(R.string.wf_status_incorrect_password)
				.equals(((WifiListAdapter.Item) list.getItemAtPosition(1)).mDescription)));
		assertTrue(selectionDialog().isShowing());
		selectionDialog().findViewById(R.id.btn_next).performClick();
	}

	/**
	 * A wrong saved password under auto-connect must fail with a toast only: no selection dialog
	 * stays open and the start screen remains.
	 */
	@Test
	public void wrongSavedPasswordIsAnAuthenticationError() throws Exception {
		camera();
		MainActivity activity = TestHost.launch().get();
		WinyCamGlobal.putIntPreference("AUTO_CONNECT", 1);
		WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "11111111");
		setSystem(true, true, network(SSID, -50));

		start(activity);
		assertFalse(join(mCamera));
		assertTrue(TestHost.waitFor(() ->
				activity.getString(R.string.wf_status_incorrect_password).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(selectionDialog().isShowing());
		assertTrue(current(activity) instanceof StartFragment);
	}

	/**
	 * Three cases in turn: no camera network, Wi-Fi off and location off, each on the same
	 * activity.
	 */
	@Test
	public void noCameraNetworkWifiOffAndLocationOffArePrompted() throws Exception {
		MainActivity activity = TestHost.launch().get();
		setSystem(true, true, network("HomeAP", -30));
		start(activity);
		assertTrue(TestHost.waitFor(() ->
				activity.getString(R.string.wf_no_find_dashcam).equals(ShadowToast.getTextOfLatestToast())));
		// The dialog opened for the search closes once no camera is found.
		Dialog first = selectionDialog();
		assertFalse(first.isShowing());

		// Wi-Fi off yields the enable-Wi-Fi prompt; accepting it turns Wi-Fi on and opens a new
		// selection dialog, which closes again because there is still no camera.
		wifiManager().setWifiEnabled(false);
		start(activity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.wf_dlg_enable_wifi_msg), shadowOf(prompt).getMessage().toString());
		yes(prompt);
		assertTrue(wifiManager().isWifiEnabled());
		assertNotSame(first, selectionDialog());
		assertTrue(TestHost.waitFor(() -> !selectionDialog().isShowing()));

		// The test with false as the first flag gets the location prompt, and accepting it opens
		// the location settings screen.
		setSystem(false, true, network("HomeAP", -30));
		start(activity);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.wf_gps_on_msg), shadowOf(prompt).getMessage().toString());
		yes(prompt);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/**
	 * The camera exists but is not started, so the join succeeds while the camera never answers,
	 * giving the tc_fail alert on the start screen.
	 */
	@Test
	public void cameraNotAnsweringOffersARetryThatStartsOver() throws Exception {
		camera();
		MainActivity activity = TestHost.launch().get();
		setSystem(true, true, network(SSID, -50));
		start(activity);
		enterPassword(waitForPrompt(), mCamera.getPassword());
		assertTrue(join(mCamera));
		assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.tc_fail).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(current(activity) instanceof StartFragment);

		// Starting the camera before accepting the retry lets the second attempt reach the menu.
		startCamera();
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(waitForMenu(activity));
		assertTrue(mCamera.getCommands().contains('T'));
	}

	/**
	 * Two saved networks, the camera's and HomeAP; resetting must remove only the camera's
	 * network, store "00000000" as the password and turn AUTO_CONNECT off.
	 */
	@Test
	public void resetPasswordForgetsCameraNetworks() throws Exception {
		MainActivity activity = TestHost.launch().get();
		WifiManager wifi = wifiManager();
		for (String ssid : new String[] {"\"" + SSID + "\"", "\"HomeAP\""}) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wifi.addNetwork(config);
		}
		WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "12345678");
		WinyCamGlobal.putIntPreference("AUTO_CONNECT", 1);

		activity.findViewById(R.id.btn_reset_passwd).performClick();
		yes(ShadowAlertDialog.getLatestAlertDialog());

		List<String> saved = new ArrayList<>();
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			saved.add(config.SSID);
		}
		assertEquals(Arrays.asList("\"HomeAP\""), saved);
		assertEquals("00000000", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));
		assertEquals(0, WinyCamGlobal.getIntPreference("AUTO_CONNECT"));
		assertEquals(activity.getString(R.string.cfg_dlg_pwd_reset_msg), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Does not idle the looper, so callers wait for the outcome themselves.
	 */
	private static void start(MainActivity activity) {
		activity.findViewById(R.id.btn_start).performClick();
	}

	/** Taps an alert's positive button (the alert calls its listener through the main looper). */
	private static void yes(AlertDialog alert) {
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Needed because the positive button's listener only runs once the main looper processes
		// it.
		ShadowLooper.idleMainLooper();
	}

	private static Fragment current(MainActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.container);
	}

	/** The Wi-Fi selection dialog shown last. */
	private static WifiSelectionDialog selectionDialog() {
		// Walks from the newest shown dialog backwards so the latest WifiSelectionDialog wins, and
		// returns null when none was shown.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof WifiSelectionDialog) {
				return (WifiSelectionDialog) shown.get(i);
			}
		}
		return null;
	}

	/** The receivers registered now for Wi-Fi state changes. */
	private static int wifiStateReceivers() {
		// Counts the application's receivers that match NETWORK_STATE_CHANGED_ACTION.
		return shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size();
	}
}
