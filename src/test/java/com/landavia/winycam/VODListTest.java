/*
 * Robolectric tests of the recording list shown from the camera, and of the download list, run
 * against a CameraStandIn that serves files from a temporary folder. Each test first calls
 * connect, directly or through openVod: it starts the camera, reaches the menu and empties the
 * download folder. The @After method stops whatever camera is left. Tests tick rows, press buttons
 * and answer dialogs found by their message, then check toasts, started Intents and the downloaded
 * files against the camera's copies.
 */
package com.landavia.winycam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CameraStandIn;
import vn.com.mirotra.letsview.R;

import static com.landavia.winycam.DownloadListTest.EVT1;
import static com.landavia.winycam.DownloadListTest.INF0;
import static com.landavia.winycam.DownloadListTest.INF1;
import static com.landavia.winycam.DownloadListTest.MAN0;
import static com.landavia.winycam.DownloadListTest.PRK0;
import static com.landavia.winycam.DownloadListTest.PRK1;
import static com.landavia.winycam.DownloadListTest.click;
import static com.landavia.winycam.DownloadListTest.deleteTree;
import static com.landavia.winycam.DownloadListTest.dialog;
import static com.landavia.winycam.DownloadListTest.endsAfterLeaving;
import static com.landavia.winycam.DownloadListTest.filterWhileShown;
import static com.landavia.winycam.DownloadListTest.longPress;
import static com.landavia.winycam.DownloadListTest.path;
import static com.landavia.winycam.DownloadListTest.press;
import static com.landavia.winycam.DownloadListTest.waitForList;
import static com.landavia.winycam.DownloadListTest.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VODListTest {
	/**
	 * Each test gets a fresh, empty storage folder, so the camera's start() seeds it again from
	 * the data folder every time.
	 */
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	private CameraStandIn mCamera;
	private MainActivity mActivity;

	/** The camera started, the menu reached, and the download folder emptied. */
	private void connect(int ftpDownloadRate) throws Exception {
		// The camera reports version 1.0.1300 and model index 0, and has a rear camera.
		mCamera = new CameraStandIn(mStorage.getRoot(), 1, 0, 1300, 0, "wb19010", "WB19010", true);
		// This must be set before start(), because startFtp reads it when it builds the anonymous
		// user's transfer-rate permission; 0 means no limit.
		mCamera.ftpDownloadRate = ftpDownloadRate;
		mCamera.start();
		mActivity = CameraTestHost.connectToMenu(mCamera);
		// The folder is emptied so files left by an earlier test cannot raise overwrite prompts.
		deleteTree(new File(WinyCamGlobal.DOWNLOAD_PATH));
		new File(WinyCamGlobal.DOWNLOAD_PATH).mkdirs();
	}

	private ListView openVod(int ftpDownloadRate) throws Exception {
		connect(ftpDownloadRate);
		click(mActivity, R.id.btn_vod_view);
		// The list must show all six recordings in this order before the test continues.
		return waitForList(mActivity, INF1, INF0, EVT1, MAN0, PRK1, PRK0);
	}

	@After
	public void stopCamera() {
		// mCamera is null when connect never ran, or when a test stopped the camera itself and
		// cleared the field.
		if (mCamera != null) {
			mCamera.stop();
		}
	}

	@Test
	public void vodListsFiltersSelectsAndPlays() throws Exception {
		ListView list = openVod(0);
		// Unticking N hides both INF rows; unticking E next also hides EVT1 and MAN0, leaving only
		// the PRK rows.
		filterWhileShown(mActivity, R.id.cb_n, list);
		waitForList(mActivity, EVT1, MAN0, PRK1, PRK0);
		click(mActivity, R.id.cb_e);
		waitForList(mActivity, PRK1, PRK0);
		click(mActivity, R.id.cb_n);
		waitForList(mActivity, INF1, INF0, PRK1, PRK0);
		click(mActivity, R.id.cb_e);
		waitForList(mActivity, INF1, INF0, EVT1, MAN0, PRK1, PRK0);
		click(mActivity, R.id.cb_p);
		waitForList(mActivity, INF1, INF0, EVT1, MAN0);

		// In the filtered list INF1, INF0, EVT1, MAN0, row 2 is EVT1, so only that row is ticked.
		list.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(false, false, true, false), checks(list));
		// A long press with only some rows ticked ticks every row; the next long press clears them
		// all.
		longPress(list, 1);
		assertEquals(Arrays.asList(true, true, true, true), checks(list));
		longPress(list, 3);
		assertEquals(Arrays.asList(false, false, false, false), checks(list));
		// With no row ticked, Play shows the list_not_selected toast and starts nothing.
		click(mActivity, R.id.btn_play);
		assertEquals(mActivity.getString(R.string.list_not_selected), ShadowToast.getTextOfLatestToast());

		// This ticks MAN0 and then INF0, yet src below lists INF0 first, so the sources follow
		// list order rather than tick order.
		list.performItemClick(null, 3, 3);
		list.performItemClick(null, 1, 1);
		click(mActivity, R.id.btn_play);
		AlertDialog channel = dialog(mActivity.getString(R.string.pl_select_channel));
		// Row 1 of the channel chooser becomes the channel extra of 1.
		channel.getListView().performItemClick(null, 1, 1);
		press(channel, DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("mode", -1));
		assertEquals(1, intent.getIntExtra("channel", -1));
		// In mode 1 the player gets the camera's HTTP /mmc/ URLs rather than local paths.
		String mmc = "http://" + WinyCamGlobal.CAMERA_HOST + "/mmc/";
		assertArrayEquals(new String[] {mmc + INF0, mmc + MAN0}, intent.getStringArrayExtra("src"));
	}

	@Test
	public void downloadCopiesTickedFilesAndAsksBeforeOverwriting() throws Exception {
		ListView list = openVod(0);
		// Rows 2 and 3 of the full list are EVT1 and MAN0.
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 3, 3);
		click(mActivity, R.id.btn_download);
		press(dialog(mActivity.getString(R.string.vod_download_msg)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitForToast(mActivity, R.string.vod_downlod_complete);
		assertSameBytes(EVT1);
		assertSameBytes(MAN0);

		// The local copies are given different bytes, so the result shows which files a second
		// download replaced.
		Files.write(new File(path(EVT1)).toPath(), "kept".getBytes());
		Files.write(new File(path(MAN0)).toPath(), "old".getBytes());
		ShadowToast.reset();
		click(mActivity, R.id.btn_download);
		press(dialog(mActivity.getString(R.string.vod_download_msg)), DialogInterface.BUTTON_POSITIVE);
		// One prompt appears for each file that already exists: No keeps EVT1 and Yes replaces
		// MAN0.
		press(dialog(mActivity.getString(R.string.vod_dlg_overwrite_msg, EVT1)), DialogInterface.BUTTON_NEGATIVE);
		press(dialog(mActivity.getString(R.string.vod_dlg_overwrite_msg, MAN0)), DialogInterface.BUTTON_POSITIVE);
		waitForToast(mActivity, R.string.vod_downlod_complete);
		assertEquals("kept", new String(Files.readAllBytes(new File(path(EVT1)).toPath())));
		assertSameBytes(MAN0);
	}

	@Test
	public void downloadOfAFileThatExistsEndsWhenTheListIsLeft() throws Exception {
		ListView list = openVod(0);
		Files.write(new File(path(EVT1)).toPath(), "kept".getBytes());
		list.performItemClick(null, 2, 2);
		click(mActivity, R.id.btn_download);
		// EVT1 already exists, and the list is left while its download prompt is still open; the
		// batch must end within 10000 and leave the file as it was.
		assertTrue(endsAfterLeaving(mActivity, dialog(mActivity.getString(R.string.vod_download_msg)), R.id.lv_vodlist, 10000));
		assertEquals("kept", new String(Files.readAllBytes(new File(path(EVT1)).toPath())));
	}

	@Test
	public void cancelStopsTheBatchAndAMissingCameraFails() throws Exception {
		// A rate of 32 * 1024 bytes per second keeps the transfer slow enough to cancel it
		// partway.
		ListView list = openVod(32 * 1024);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		click(mActivity, R.id.btn_download);
		press(dialog(mActivity.getString(R.string.vod_download_msg)), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A positive maximum shows that the transfer has begun before Cancel is pressed.
		assertTrue(TestHost.waitFor(() -> progress.getMax() > 0));
		press(progress, DialogInterface.BUTTON_NEGATIVE);
		waitForToast(mActivity, R.string.vod_download_canceled_by_user);
		// Cancelling leaves no partial file in the download folder.
		assertEquals(0, new File(WinyCamGlobal.DOWNLOAD_PATH).list().length);

		mCamera.stop();
		// Clearing the field keeps stopCamera from stopping this camera a second time.
		mCamera = null;
		// INF1 and INF0 are still ticked; with the camera gone the download fails and writes no
		// INF1 file.
		click(mActivity, R.id.btn_download);
		press(dialog(mActivity.getString(R.string.vod_download_msg)), DialogInterface.BUTTON_POSITIVE);
		waitForToast(mActivity, R.string.download_failed);
		assertFalse(new File(path(INF1)).exists());
	}

	@Test
	public void menuDownloadListsTheFolderAndPlaysConnected() throws Exception {
		connect(0);
		DownloadListTest.seed(MAN0, INF0);
		click(mActivity, R.id.btn_download_view);
		waitForList(mActivity, MAN0, INF0).performItemClick(null, 0, 0);
		click(mActivity, R.id.btn_play);
		press(dialog(mActivity.getString(R.string.pl_select_channel)), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		// Mode 2 plays a downloaded file, and notConnected is 0 because the camera is still
		// connected.
		assertEquals(2, intent.getIntExtra("mode", -1));
		assertEquals(0, intent.getIntExtra("notConnected", -1));
		assertArrayEquals(new String[] {path(MAN0)}, intent.getStringArrayExtra("src"));
	}

	@Test
	public void manyRecordingsListNewestDateFirst() throws Exception {
		connect(0);
		List<String> names = new ArrayList<>(Arrays.asList(mStorage.getRoot().list((dir, name) -> name.endsWith(".avi"))));
		for (int i = 0; i < 66; i++) {
			// The names cycle through three prefixes and three dates; for example, i = 4 gives
			// "EVT1_20240302_000004.avi".
			String name = new String[] {"INF0", "EVT1", "PRK0"}[i % 3] + "_2024030" + (i % 3 + 1)
					+ String.format("_%06d.avi", i);
			new File(mStorage.getRoot(), name).createNewFile();
			names.add(name);
		}
		names.sort(null);
		// The sort is stable, so the newest date comes first and names sharing a date keep the
		// name order set by the previous line.
		names.sort((one, two) -> two.split("_")[1].compareTo(one.split("_")[1]));
		click(mActivity, R.id.btn_vod_view);
		waitForList(mActivity, names.toArray(new String[0]));
		// A list this long must load without the vod_load_err toast.
		assertFalse(ShadowToast.showedToast(mActivity.getString(R.string.vod_load_err)));
	}

	private void assertSameBytes(String name) throws Exception {
		// The downloaded copy must match the camera's file byte for byte, and the file name serves
		// as the failure message.
		assertArrayEquals(name, Files.readAllBytes(new File(mStorage.getRoot(), name).toPath()),
				Files.readAllBytes(new File(path(name)).toPath()));
	}

	private static List<Boolean> checks(ListView list) {
		List<Boolean> checks = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's check flag is read from its adapter item, in row order.
			checks.add(((FileListAdapter.Item) list.getAdapter().getItem(i)).check);
		}
		return checks;
	}
}
