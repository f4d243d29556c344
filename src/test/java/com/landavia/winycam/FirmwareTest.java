/*
 * Drives the start screen's firmware download and the FW update screen's upload under Robolectric.
 * A FirmwareServerStandIn serves a per-test temporary folder laid out as model folder / file name,
 * and a CameraStandIn answers the app's commands and FTP. The app hands each download to the
 * shadowed DownloadManager. waitForRequest picks a request up by its count, and complete copies
 * the served file to the request's destination and broadcasts completion, doing the download
 * service's part. Every firmware file holds its own name's bytes, so the bytes read back show
 * which file arrived. The outcome of each action is read from the latest toast, either right after
 * a click or polled with TestHost.waitFor.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.CameraStandIn;
import stubs.FirmwareServerStandIn;
import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 and 10: firmware download on the start screen, firmware version and upload on the FW
 * update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	/**
	 * Fresh for each test. When a test starts the server, the server answers a URL of model folder
	 * and file name from the matching file in here.
	 */
	private File mServerFolder;
	/**
	 * Stays null until a test starts the server. The server-down case depends on this, clicking
	 * before any server exists.
	 */
	private FirmwareServerStandIn mServer;

	@Before
	public void setUp() throws Exception {
		mServerFolder = Files.createTempDirectory("fwserver").toFile();
		// the download folder is named once for all tests: no firmware left from an earlier one
		File[] files = new File(WinyCamGlobal.DOWNLOAD_PATH).listFiles();
		// listFiles gives null when the folder does not exist yet, for example before any app run
		// has made it, and the loop then runs zero times.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	@After
	public void tearDown() {
		// Tests that never start a server leave mServer null. The camera tests stop their camera
		// in their own finally blocks.
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void fwDownloadFetchesTheLastModelsFirmwareIntoTheDownloadFolder() throws Exception {
		// There are two model folders, so the request must name the one the ModelType preference
		// picks. With ModelType 1 that is wb19020 and its 1.0.30 file.
		byte[] firmware = serverFirmware("wb19020", "bb_wb19020_1.0.30.bin");
		serverFirmware("wb19010", "bb_wb19010_1.0.20.bin");
		mServer = new FirmwareServerStandIn(mServerFolder);
		Activity activity = TestHost.launch().get();
		// The preference is set after launch, so it is the download click that must read it.
		WinyCamGlobal.putIntPreference("ModelType", 1);

		activity.findViewById(R.id.btn_fw_download).performClick();
		// The click hands the download service its first request. Its URI and destination show
		// which file was chosen and where it will land.
		ShadowDownloadManager.ShadowRequest request = waitForRequest(1);
		assertEquals(WinyCamGlobal.FW_SERVER_URL + "wb19020/bb_wb19020_1.0.30.bin", request.getUri().toString());
		File file = new File(WinyCamGlobal.DOWNLOAD_PATH, "bb_wb19020_1.0.30.bin");
		assertEquals(Uri.fromFile(file), request.getDestination());
		assertEquals(activity.getString(R.string.fw_download_start), ShadowToast.getTextOfLatestToast());

		// Start is pressed while that request has not completed yet, and the app answers with
		// fw_downloading.
		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(activity.getString(R.string.fw_downloading), ShadowToast.getTextOfLatestToast());

		// A successful completion copies the served bytes to the destination. The file must then
		// hold exactly the server's content, the name's bytes returned above.
		complete(request, DownloadManager.STATUS_SUCCESSFUL);
		assertArrayEquals(firmware, Files.readAllBytes(file.toPath()));
		assertEquals(activity.getString(R.string.fw_download_succeed), ShadowToast.getTextOfLatestToast());

		// the download is over: another one may start
		activity.findViewById(R.id.btn_fw_download).performClick();
		// The wait is for count 2, since the shadowed service keeps the first request in its list
		// alongside the new one.
		waitForRequest(2);
	}

	@Test
	public void fwDownloadReportsServerDownNoFirmwareAndFailure() throws Exception {
		// No server has been started yet, so the only possible answer is fw_server_notconnect. The
		// toast is polled because it need not be up when performClick returns.
		Activity activity = TestHost.launch().get();
		activity.findViewById(R.id.btn_fw_download).performClick();
		assertTrue(TestHost.waitFor(() -> activity.getString(R.string.fw_server_notconnect).equals(ShadowToast.getTextOfLatestToast())));

		// A model folder with no file in it: the server is up but has nothing to offer, giving
		// fw_not_exist. No ModelType is set here, and wb19010 is the server's only folder.
		new File(mServerFolder, "wb19010").mkdirs();
		mServer = new FirmwareServerStandIn(mServerFolder);
		activity.findViewById(R.id.btn_fw_download).performClick();
		assertTrue(TestHost.waitFor(() -> activity.getString(R.string.fw_not_exist).equals(ShadowToast.getTextOfLatestToast())));

		// The file is added after the server started, and the next click finds it. The download is
		// then completed as failed, so only the failure toast is checked.
		serverFirmware("wb19010", "bb_wb19010_1.0.20.bin");
		activity.findViewById(R.id.btn_fw_download).performClick();
		complete(waitForRequest(1), DownloadManager.STATUS_FAILED);
		assertEquals(activity.getString(R.string.fw_download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fwUpdateShowsTheCameraVersionAndUploadsItsFirmware() throws Exception {
		// FTP accepts writes, so the upload can succeed.
		CameraStandIn camera = camera(true);
		try {
			MainActivity activity = CameraTestHost.connectToMenu(camera);
			activity.findViewById(R.id.btn_fw_update).performClick();
			// btn_upload only exists once the FW update screen is showing, so finding it marks the
			// switch.
			assertTrue(TestHost.waitFor(() -> activity.findViewById(R.id.btn_upload) != null));
			assertEquals("1.0.16", ((TextView) activity.findViewById(R.id.tv_blackbox_version)).getText().toString());

			// A wb19010 file, the connected camera's own model, newer than the 1.0.16 it reports.
			downloaded("bb_wb19010_1.0.20.bin");
			activity.findViewById(R.id.btn_upload).performClick();
			assertTrue(TestHost.waitFor(() -> activity.getString(R.string.fw_upload_succeed).equals(ShadowToast.getTextOfLatestToast())));
			// 'W' turns up among the commands the camera received after the upload. The camera
			// then answers the time command with the uploaded file's version, 1.0.20, where it
			// showed 1.0.16 before.
			assertTrue(TestHost.waitFor(() -> camera.getCommands().contains('W')));
			assertEquals("1.0.20", new CommandSocket().sendTimeCmd().toString());

			activity.findViewById(R.id.btn_back).performClick();
			assertTrue(CameraTestHost.waitForMenu(activity));
		} finally {
			camera.stop();
		}
	}

	@Test
	public void fwUploadSendsOnlyTheConnectedProjectsFileToALiveCamera() throws Exception {
		// FTP refuses writes, so any upload that reaches the camera fails there.
		CameraStandIn camera = camera(false);
		try {
			MainActivity activity = CameraTestHost.connectToMenu(camera);
			activity.findViewById(R.id.btn_fw_update).performClick();
			assertTrue(TestHost.waitFor(() -> activity.findViewById(R.id.btn_upload) != null));

			activity.findViewById(R.id.btn_upload).performClick();
			// Nothing is downloaded yet: fw_not_exist is shown at once, so no polling is needed.
			assertEquals(activity.getString(R.string.fw_not_exist), ShadowToast.getTextOfLatestToast());

			// Cleared so the same text must be toasted anew by the next click and cannot be read
			// from this check.
			ShadowToast.reset();
			// Only another model's file is present. The connected wb19010 camera does not take it,
			// so fw_not_exist comes back again.
			downloaded("bb_wb19020_1.0.30.bin");
			activity.findViewById(R.id.btn_upload).performClick();
			assertEquals(activity.getString(R.string.fw_not_exist), ShadowToast.getTextOfLatestToast());

			// the camera refuses the file, then is down
			downloaded("bb_wb19010_1.0.20.bin");
			activity.findViewById(R.id.btn_upload).performClick();
			assertTrue(TestHost.waitFor(() -> activity.getString(R.string.fw_upload_failed).equals(ShadowToast.getTextOfLatestToast())));
			// Cleared so the second fw_upload_failed is the one from the attempt against the
			// stopped camera.
			ShadowToast.reset();
			camera.stop();
			activity.findViewById(R.id.btn_upload).performClick();
			assertTrue(TestHost.waitFor(() -> activity.getString(R.string.fw_upload_failed).equals(ShadowToast.getTextOfLatestToast())));
			// Neither failed attempt sends 'W'. In these tests 'W' only follows a successful
			// upload.
			assertFalse(camera.getCommands().contains('W'));
		} finally {
			camera.stop();
		}
	}

	/** A wb19010 camera, started, whose FTP takes uploads or refuses them. */
	private static CameraStandIn camera(boolean ftpWritable) throws Exception {
		// Model wb19010, so in the upload tests only bb_wb19010 files count as this camera's
		// firmware.
		CameraStandIn camera = new CameraStandIn(Files.createTempDirectory("camera").toFile(), 1, 0, 16, 0,
				"wb19010", "WB-19010", false);
		camera.ftpWritable = ftpWritable;
		// Started before it is returned, so the caller can connect straight away.
		camera.start();
		return camera;
	}

	/**
	 * Puts a file straight into the download folder, as a finished download would. Its content is
	 * its name's bytes.
	 */
	private static void downloaded(String name) throws Exception {
		Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, name).toPath(), name.getBytes());
	}

	/**
	 * Writes folder/name under the server folder, creating the model folder, and returns the bytes
	 * so a test can compare them with what a download wrote.
	 */
	private byte[] serverFirmware(String folder, String name) throws Exception {
		File file = new File(mServerFolder, folder + "/" + name);
		file.getParentFile().mkdirs();
		byte[] content = name.getBytes();
		Files.write(file.toPath(), content);
		return content;
	}

	private static ShadowDownloadManager downloadManager() {
		return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** Waits for the count-th request the app hands the download service. */
	private static ShadowDownloadManager.ShadowRequest waitForRequest(int count) throws Exception {
		// Requests are kept in the order the app made them, so the count-th is at index count - 1.
		// For example, count 2 reads index 1.
		assertTrue(TestHost.waitFor(() -> downloadManager().getRequestCount() == count));
		return shadowOf(downloadManager().getRequest(count - 1));
	}

	/** The download service's part: fetch the URI to its destination, then broadcast completion. */
	private static void complete(ShadowDownloadManager.ShadowRequest request, int status) throws Exception {
		// Only a successful download writes the destination. A failed one leaves it as it was.
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				// Fetches the file from the running server by the request's URI, replacing
				// anything already at the destination.
				Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The status is in place before the broadcast goes out, so it is already set when the
		// completion is handled.
		request.setStatus(status);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
		// Idles the main looper once, since waitFor idles before testing its condition. The
		// completion receiver has therefore run before the caller checks toasts or files.
		TestHost.waitFor(() -> true);
	}
}
