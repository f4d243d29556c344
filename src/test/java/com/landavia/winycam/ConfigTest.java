/*
 * Drives the camera settings screen as a user would. Each test starts a CameraStandIn on a
 * temporary folder, reaches the menu through CameraTestHost.connectToMenu, opens Config, and works
 * through the three lists (group, item, value) and the alert dialogs they open. The helpers at the
 * end read the value column back as one string, so a single assertion checks every row, its check
 * mark and whether it is enabled. Cameras are kept in mCameras and stopped after each test, while
 * stop() takes one down early to test a camera that goes away.
 */
package com.landavia.winycam;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.co.greenia.widget.ImageCheckBox;
import stubs.CameraStandIn;
import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera settings (menu → Config) against the camera stand-in: load, edit and send, reset,
 * SD format, the Wi-Fi password, the ADAS line setup and the failures on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * Gives each camera its own storage folder, which is removed after the test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Holds every camera startCamera started, so stopCameras can stop any that are still running
	 * even after an assertion has failed.
	 */
	private final List<CameraStandIn> mCameras = new ArrayList<>();
	/**
	 * Set by connect; each reconnect replaces it with the activity that connectToMenu returns.
	 */
	private MainActivity mActivity;

	@After
	public void stopCameras() {
		for (CameraStandIn camera : mCameras) {
			camera.stop();
		}
	}

	@Test
	public void loadShowsTheCameraFileAndCancelReturnsToTheMenu() throws Exception {
		connect(startCamera(mTemp.newFolder(), 0));
		openConfig();

		assertToast(R.string.cfg_loading_completed);
		// A row reads as its text followed by '|', and a leading '*' marks the checked row; here
		// the third row, High, is checked.
		assertEquals("Low|Medium|*High|", values(0, 1));
		assertEquals("Off|1|*2|3|4|5|", values(0, 6));
		assertEquals("*English|Korean|Vietnamese|Chinese|Japanese|", values(0, 17));
		assertEquals("12.2 V", shown(0, 8));
		assertEquals("Off after 1 minute", shown(0, 10));
		assertEquals("km/h", shown(0, 12));
		assertEquals("On", shown(0, 15));
		assertEquals("On", shown(0, 18));
		assertEquals("30 km/h", shown(0, 19));
		assertEquals("Normal", shown(0, 23));
		assertEquals("On", shown(0, 24));
		assertEquals("*Time zone : +07:00|", values(1, 0));
		assertEquals("*Off|On|", values(1, 1));
		assertEquals("*Brightness : 0|Sharpness : +1|Reset sensor values|", values(1, 2));
		// Each expected Free space / Event / Parking triple in this class sums to 100: 50+30+20
		// here, 60+25+15 for the second model, and 40+40+20 after the edit.
		assertEquals("-Free space : 50|*Event recordings : 30|Parking recordings : 20|", values(1, 3));

		// a language other than English has no speed alarm
		values(0, 17);
		// Row 1 of the language list is Korean; after it, item 15 holds a single disabled row.
		pick(R.id.lv_menu3, 1);
		assertEquals("-Not supported|", values(0, 15));

		// Cancel returns to MenuFragment straight away, so no waitFor is needed.
		mActivity.findViewById(R.id.btn_cancel).performClick();
		assertTrue(screen() instanceof MenuFragment);
	}

	@Test
	public void secondModelShowsNotSupportedForWhatItLacks() throws Exception {
		connect(startCamera(mTemp.newFolder(), 1));
		openConfig();

		assertToast(R.string.cfg_loading_completed);
		assertEquals("Medium", shown(0, 1));
		assertEquals("3", shown(0, 6));
		assertEquals("11.6 V|11.8 V|*12.0 V|12.2 V|12.4 V|12.6 V|", values(0, 8));
		assertEquals("English|Korean|*Vietnamese|", values(0, 17));
		// The replace drops the check mark, so each of these items passes whether or not its
		// single disabled row is checked.
		for (int item : new int[] {10, 12, 15, 18, 19, 20, 21, 22, 23}) {
			assertEquals("item " + item, "-Not supported|", values(0, item).replace("*", ""));
		}
		// shown with no value, after an item whose value is on row 1
		values(0, 1);
		assertEquals("Off|On|", values(0, 24));
		assertEquals("*Time zone : +08:00|", values(1, 0));
		assertEquals("*Brightness : -1|Sharpness : 0|Reset sensor values|", values(1, 2));
		assertEquals("-Free space : 60|*Event recordings : 25|Parking recordings : 15|", values(1, 3));
	}

	@Test
	public void editedValuesAreSavedToTheCameraAndShownOnTheNextLoad() throws Exception {
		CameraStandIn camera = startCamera(mTemp.newFolder(), 0);
		connect(camera);
		openConfig();

		values(0, 1);
		pick(R.id.lv_menu3, 1); // front quality Medium
		values(0, 8);
		pick(R.id.lv_menu3, 7); // 12.6 V, off after 24 hours
		values(1, 0);
		pickNumber(0, 15); // time zone -03:00
		values(1, 3);
		pickNumber(1, 7); // event recordings 40
		send();

		// The upload runs off the main thread, so the test polls for three things together: the
		// start screen, the 'C' command on the camera, and no update file left beside the camera's
		// config file.
		assertTrue(TestHost.waitFor(() -> screen() instanceof StartFragment
				&& camera.getCommands().contains('C') && !new File(camera.getConfigFile().getParent(), camera.updateName).exists()));
		assertToast(R.string.cfg_save_ok);
		assertTrue(camera.getCommands().contains('S'));
		// load reads the camera's own file the way the app does, so this checks the bytes written
		// to the camera and not the screen.
		assertEquals(1, load(camera.getConfigFile()).forceFormat); // the event ratio changed

		CameraTestHost.disconnect(); // the system's answer to the app's disconnect
		// Joining again and reopening Config runs a new load, so the values below come from the
		// camera's file.
		connect(camera);
		openConfig();
		assertEquals("Medium", shown(0, 1));
		assertEquals("12.6 V, off after 24 hours", shown(0, 8));
		assertEquals("*Time zone : -03:00|", values(1, 0));
		assertEquals("-Free space : 40|*Event recordings : 40|Parking recordings : 20|", values(1, 3));
	}

	@Test
	public void missingConfigClosesTheScreenAndAMissingCopyCannotBeSaved() throws Exception {
		CameraStandIn camera = startCamera(mTemp.newFolder(), 0);
		connect(camera);
		openConfig();
		// Removes the local copy that the load wrote at getDownloadFullPath(0), leaving the save
		// with no file to send; the screen then returns to the menu with cfg_save_err.
		assertTrue(new File(WinyCamGlobal.getInstance().getDownloadFullPath(0)).delete());
		send();
		assertTrue(TestHost.waitFor(() -> screen() instanceof MenuFragment));
		assertToast(R.string.cfg_save_err);

		// the camera without its file, then with its FTP down
		assertTrue(camera.getConfigFile().delete());
		// A camera without its config file and, further on, a stopped camera both end in the
		// cfg_dlg_pwd_fail toast and a return to the menu.
		openConfig();
		assertToast(R.string.cfg_dlg_pwd_fail);
		assertTrue(TestHost.waitFor(() -> screen() instanceof MenuFragment));
		// Also drops the camera from mCameras, so stopCameras does not stop it a second time.
		stop(camera);
		openConfig();
		assertToast(R.string.cfg_dlg_pwd_fail);
		assertTrue(TestHost.waitFor(() -> screen() instanceof MenuFragment));
	}

	@Test
	public void saveFailsWhenTheCameraRefusesTheFileOrIsDown() throws Exception {
		CameraStandIn camera = startCamera(mTemp.newFolder(), 0, false);
		connect(camera);
		openConfig();
		send();
		assertTrue(TestHost.waitFor(() -> screen() instanceof MenuFragment));
		assertToast(R.string.cfg_save_err);
		// No 'C' command was recorded, so the refused upload ended the save before that command.
		assertFalse(camera.getCommands().contains('C'));

		openConfig();
		// The camera stops after the load and before Send, so the save meets a camera that is gone
		// partway through editing.
		stop(camera);
		send();
		assertTrue(TestHost.waitFor(() -> screen() instanceof MenuFragment));
		assertToast(R.string.cfg_save_err);
	}

	@Test
	public void leavingWhileSavingKeepsTheSaveAndTheApp() throws Exception {
		CameraStandIn camera = startCamera(mTemp.newFolder(), 0);
		connect(camera);
		openConfig();
		List<Runnable> saves = new ArrayList<>();
		// AsyncTasks are queued in saves instead of run, so the test can leave the screen while
		// the save is still waiting and then run it by hand.
		ShadowPausedAsyncTask.overrideExecutor(saves::add);
		send();
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back on "Saving"
		mActivity.findViewById(R.id.btn_cancel).performClick();
		assertTrue(screen() instanceof MenuFragment);

		// The queued save runs only after the screen is closed; it must still reach the camera's
		// 'C' command and leave the menu showing.
		saves.get(0).run();
		ShadowLooper.idleMainLooper();
		assertTrue(TestHost.waitFor(() -> camera.getCommands().contains('C')));
		assertTrue(screen() instanceof MenuFragment);
	}

	@Test
	public void resetShowsDefaultsButKeepsLanguageAndTimeZone() throws Exception {
		connect(startCamera(mTemp.newFolder(), 0));
		openConfig();
		values(0, 17);
		pick(R.id.lv_menu3, 1); // Korean
		values(1, 0);
		pickNumber(0, 3); // +09:00

		// Group row 2 is the reset; the OK in its confirm dialog applies the defaults on screen.
		pick(R.id.lv_menu1, 2);
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("High", shown(0, 2));
		assertEquals("3 (normal)", shown(0, 3));
		assertEquals("Off", shown(0, 18));
		assertEquals("Always", shown(0, 19));
		// Language and time zone come back as the loaded English and +07:00, not the Korean and
		// +09:00 picked above, while sharpness moves from the loaded +1 to 0.
		assertEquals("English", shown(0, 17));
		assertEquals("*Time zone : +07:00|", values(1, 0));
		assertEquals("*Brightness : 0|Sharpness : 0|Reset sensor values|", values(1, 2));
	}

	@Test
	public void sdFormatEmptiesTheRecordingsOrFailsWithTheCameraDown() throws Exception {
		File storage = mTemp.newFolder();
		CameraStandIn camera = startCamera(storage, 0);
		connect(camera);
		openConfig();
		stop(camera);
		pick(R.id.lv_menu1, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		// Formatting a stopped camera fails asynchronously, so the test polls for the failure
		// toast.
		assertTrue(TestHost.waitFor(() -> mActivity.getString(R.string.cfg_dlg_sdfmt_fail).equals(ShadowToast.getTextOfLatestToast())));

		// A new camera on the same folder while the screen is still open, so the format is tried
		// again without reconnecting.
		CameraStandIn again = startCamera(storage, 0);
		pick(R.id.lv_menu1, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestHost.waitFor(() -> screen() instanceof StartFragment));
		assertTrue(again.getCommands().contains('F'));
		// A successful format leaves no .avi files in the camera's folder.
		assertEquals(0, storage.list((dir, name) -> name.endsWith(".avi")).length);
	}

	@Test
	public void passwordIsCheckedChangedAndReset() throws Exception {
		CameraStandIn camera = startCamera(mTemp.newFolder(), 0);
		connect(camera);
		openConfig();
		// The password the app already holds, used below to test an entry that changes nothing.
		String saved = WinyCamGlobal.getStringPreference("WIFI_PASSWORD");

		// A password containing a space is rejected with cfg_dlg_input_invalid.
		assertEquals(mActivity.getString(R.string.cfg_dlg_input_invalid), enterPassword("1234 567", false));
		// The saved password, together with the saved auto-connect setting, counts as no change.
		assertEquals(mActivity.getString(R.string.cfg_dlg_pwd_no_changes),
				enterPassword(saved, WinyCamGlobal.getIntPreference("AUTO_CONNECT") == 1));
		// A valid new password opens a confirm dialog; its OK sends the change, and the app then
		// returns to StartFragment.
		enterPassword("winy2024", true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestHost.waitFor(() -> screen() instanceof StartFragment));
		assertEquals("winy2024", camera.getPassword());
		assertEquals("winy2024", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));
		assertEquals(1, WinyCamGlobal.getIntPreference("AUTO_CONNECT"));

		// Start again: auto-connect joins with the new password
		CameraTestHost.disconnect();
		mActivity.findViewById(R.id.btn_start).performClick();
		// No password prompt is answered here, so join succeeds only if the app's join request
		// already carries winy2024 as its key.
		assertTrue(CameraTestHost.join(camera));
		assertTrue(CameraTestHost.waitForMenu(mActivity));
		openConfig();
		// Group 4, item 1 resets the password: the camera gets 'R' and goes back to
		// DEFAULT_PASSWORD, the saved password becomes "00000000" and auto-connect is turned off.
		pick(R.id.lv_menu1, 4);
		pick(R.id.lv_menu2, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestHost.waitFor(() -> screen() instanceof StartFragment));
		assertTrue(camera.getCommands().contains('R'));
		assertEquals(CameraStandIn.DEFAULT_PASSWORD, camera.getPassword());
		assertEquals("00000000", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));
		assertEquals(0, WinyCamGlobal.getIntPreference("AUTO_CONNECT"));
	}

	@Test
	public void adasSetupStartsThePlayerWithTheLinesAndShowsItsResult() throws Exception {
		connect(startCamera(mTemp.newFolder(), 0));
		openConfig();
		assertEquals("Set the lines on the live view|-Centre line (red) : 240|-Horizon line (green) : 106|Reset the lines|",
				values(0, 21).replace("*", ""));

		// Row 0 of the ADAS item starts PlayerActivity for a result instead of checking a value.
		pick(R.id.lv_menu3, 0);
		ShadowActivity.IntentForResult started = shadowOf(mActivity).peekNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("mode", -1));
		assertArrayEquals(new String[] {"rtsp://" + WinyCamGlobal.CAMERA_HOST + ":5555/live.ch0"}, intent.getStringArrayExtra("src"));
		// The red centre line goes out as adas_setup_y (240) and the green horizon line as
		// adas_setup_x (106).
		assertEquals(240, intent.getIntExtra("adas_setup_y", -1)); // the red line
		assertEquals(106, intent.getIntExtra("adas_setup_x", -1)); // the green line

		// the player's answer (PlayerActivity's Apply): green under adas_setup_x, red under adas_setup_y
		Intent result = new Intent().putExtra("adas_setup_x", 120).putExtra("adas_setup_y", 250);
		// The player's reply arrives with request code 5 and uses the same keys: 120 for the green
		// line and 250 for the red line.
		shadowOf(mActivity).receiveResult(intent, 5, result);
		// rows() reads the list as it stands after the result, without clicking the group or the
		// item again.
		assertEquals("Set the lines on the live view|-Centre line (red) : 250|-Horizon line (green) : 120|Reset the lines|",
				rows().replace("*", ""));
	}

	// ---- the host's part ----

	/** A camera of model row modelIndex (wb19010 or wb19020) on storage, started. */
	private CameraStandIn startCamera(File storage, int modelIndex) throws Exception {
		return startCamera(storage, modelIndex, true);
	}

	/** The same, with its FTP taking uploads or refusing them. */
	private CameraStandIn startCamera(File storage, int modelIndex, boolean ftpWritable) throws Exception {
		// Rows 0 and 1 of WinyCamGlobal's model table are wb19010 and wb19020, and the file names
		// below match that table's configName and updateName, so the app asks this camera for the
		// files it serves.
		String project = modelIndex == 0 ? "wb19010" : "wb19020";
		CameraStandIn camera = new CameraStandIn(storage, 1, 2, 1300, modelIndex, project, project.toUpperCase(), true);
		camera.ftpWritable = ftpWritable;
		camera.configName = "config_" + project + ".dat";
		camera.updateName = "update_" + project + ".dat";
		camera.start();
		mCameras.add(camera);
		return camera;
	}

	private void stop(CameraStandIn camera) {
		camera.stop();
		mCameras.remove(camera);
	}

	private void connect(CameraStandIn camera) throws Exception {
		mActivity = CameraTestHost.connectToMenu(camera);
	}

	/** Menu → Config, until the load has ended (its toast). */
	private void openConfig() throws Exception {
		// Clears earlier toasts, so the wait below ends only on this load's toast.
		ShadowToast.reset();
		// MenuFragment ignores a click within 500 ms of the one before
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		mActivity.findViewById(R.id.btn_config_view).performClick();
		// Any toast ends the wait, success or failure, so each caller asserts which one it got.
		assertTrue(TestHost.waitFor(() -> ShadowToast.shownToastCount() > 0));
	}

	private Fragment screen() {
		return mActivity.getFragmentManager().findFragmentById(R.id.container);
	}

	private void assertToast(int id) {
		assertEquals(mActivity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	private void pick(int listId, int position) {
		ListView list = (ListView) mActivity.findViewById(listId);
		// Position and id are passed as equal, and the main looper is then idled so that anything
		// the click posted has run before the next step.
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** The value column's row opens a number picker: set value and press OK. */
	private void pickNumber(int row, int value) {
		pick(R.id.lv_menu3, row);
		// Sets the picker inside the dialog that the value row just opened.
		NumberPickerDialog.getNumberPicker(ShadowAlertDialog.getLatestAlertDialog()).setValue(value);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Send, and Yes on the question. */
	private void send() {
		mActivity.findViewById(R.id.btn_send).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Group (0 basic, 1 system) and item picked: the rows of the value column. */
	private String values(int group, int item) {
		pick(R.id.lv_menu1, group);
		// Clicking the group and then the item fills lv_menu3 with that item's values.
		pick(R.id.lv_menu2, item);
		return rows();
	}

	/** The value column as drawn: each row's text, "*" before the checked one, "-" before a disabled one. */
	private String rows() {
		ListView list = (ListView) mActivity.findViewById(R.id.lv_menu3);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds each row fresh, so rows that are off screen
			// are read too.
			ImageCheckBox row = (ImageCheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
			// The check mark comes before the disabled mark, so a checked disabled row reads as
			// "*-text".
			rows.append(row.isChecked() ? "*" : "").append(row.isEnabled() ? "" : "-").append(row.getText()).append('|');
		}
		return rows.toString();
	}

	/** The checked value of an item, or null. */
	private String shown(int group, int item) {
		// split drops the trailing empty string after the last '|', so only real rows are tested.
		for (String row : values(group, item).split("\\|")) {
			if (row.startsWith("*")) {
				return row.substring(1);
			}
		}
		// Returns null when no row is checked, as for item 24 of the second model.
		return null;
	}

	/** Wi-Fi password group → change: the entry and auto-connect given, OK; the toast it gave, if any. */
	private String enterPassword(String password, boolean autoConnect) {
		ShadowToast.reset();
		pick(R.id.lv_menu1, 4);
		pick(R.id.lv_menu2, 0);
		// The latest dialog is the password entry that item 0 of group 4 opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText(password);
		((CheckBox) dialog.findViewById(R.id.auto_connect)).setChecked(autoConnect);
		press(DialogInterface.BUTTON_POSITIVE);
		// Returns null when the OK raised no toast, as for a valid change that goes on to the
		// confirm dialog.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The camera's file read as the app reads it. */
	private static ConfigData load(File file) throws Exception {
		Method load = ConfigManager.class.getDeclaredMethod("nativeLoadConfig", String.class);
		load.setAccessible(true);
		// nativeLoadConfig is private and static, so it is made accessible and invoked with a null
		// target.
		return (ConfigData) load.invoke(null, file.getAbsolutePath());
	}
}
