/*
 * Exercises PlayerActivity under Robolectric in live, camera-recording, downloaded-file and
 * ADAS-setup modes, with the mode, channel and sources carried by the starting intent. Live and
 * recording tests use a CameraStandIn whose getStreams and getCommands record what the player
 * asked of it. Downloaded files are copied from the folder named by the stubs.data property. Every
 * player is built through start, so stop can take any that are still alive through pause, stop and
 * destroy before the camera stops. How a player ended is read from its result code: 2 for the VOD
 * list, 4 on a disconnect or missing file, 5 for applied ADAS values, RESULT_OK for back.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ssomai.android.scalablelayout.ScalableLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.CameraStandIn;
import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The durations are what the tests read back from tv_total_time: 00:00:02 for 2 s and 00:00:04
	 * for 4 s. When the rear channel is asked for, the front-only file is passed over.
	 */
	private static final String INF0 = "INF0_20240315_093000.avi"; // front only, 2 s
	private static final String INF1 = "INF1_20240316_101500.avi"; // front and rear, 4 s
	private static final String EVT1 = "EVT1_20240314_174210.avi"; // front and rear, 2 s

	/**
	 * A new folder each time, used for camera storage and copied downloads; JUnit removes it after
	 * the test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Stays null in tests that only play local files, and stop allows for that.
	 */
	private CameraStandIn mCamera;
	/**
	 * Every controller built by start, in order, so stop can reach each one.
	 */
	private final List<ActivityController<PlayerActivity>> mPlayers = new ArrayList<>();

	/** The system takes each player through to its end (which stops its playback), then the camera. */
	@After
	public void stop() {
		for (ActivityController<PlayerActivity> player : mPlayers) {
			// A test may already have destroyed its player, as the no-rear-camera test does. Those
			// are skipped, so only live players go through the lifecycle.
			if (!player.get().isDestroyed()) {
				player.pause().stop().destroy();
			}
		}
		if (mCamera != null) {
			mCamera.stop();
		}
	}

	/**
	 * Returns the storage folder so a test can delete the recordings the camera would stream.
	 */
	private File startCamera(int build, boolean rearCamera) throws Exception {
		File storage = mTemp.newFolder();
		mCamera = new CameraStandIn(storage, 1, 0, build, 0, "wb19010", "WB19010", rearCamera);
		mCamera.start();
		return storage;
	}

	/** Menu → Live: the intent MenuFragment starts the player with. */
	private static Intent live(MainActivity main) {
		click(main, R.id.btn_live_view);
		// The menu starts the player for a result. Taking that intent lets the test build
		// PlayerActivity itself, reuse the intent, and later hand a result back to the same
		// request with receiveResult.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** The intent VODListFragment (mode 1) and DownloadListFragment (mode 2) start the player with. */
	private static Intent playIntent(int mode, int channel, String... src) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		intent.putExtra("src", src);
		intent.putExtra("mode", mode);
		intent.putExtra("channel", channel);
		// Only the downloaded-file mode carries notConnected, and it is set to 0.
		if (mode == 2) {
			intent.putExtra("notConnected", 0);
		}
		return intent;
	}

	private ActivityController<PlayerActivity> start(Intent intent) {
		// setup takes the activity through create, start and resume before the test looks at it.
		mPlayers.add(Robolectric.buildActivity(PlayerActivity.class, intent).setup());
		return mPlayers.get(mPlayers.size() - 1);
	}

	private PlayerActivity play(Intent intent) {
		return start(intent).get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean opened() {
		// True once the latest dialog is off screen. The tests read this as the player's opening
		// dialog having closed.
		return !ShadowDialog.getLatestDialog().isShowing();
	}

	/** A click as the user makes it, past the player's 500 ms guard against double clicks. */
	private static void click(Activity activity, int id) {
		// Idling 600 ms first puts this click past the guard, whatever the previous click was. The
		// 100 ms afterwards lets work posted by the click run.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static void touch(View view, int action, float x) {
		// A single event at fraction x of the view's width, halfway down it. For example, x = 0.8
		// on the time line points at 80% of the file.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() * x, view.getHeight() / 2f, 0));
	}

	@Test
	public void liveFromMenuSwitchesCamerasAndLeavesForTheVodList() throws Exception {
		startCamera(1300, true);
		MainActivity main = CameraTestHost.connectToMenu(mCamera);
		Intent live = live(main);
		// The front and rear live streams on port 5555. getStreams lists the streams open now, so
		// after a switch exactly one must remain.
		String ch0 = "rtsp://" + WinyCamGlobal.CAMERA_HOST + ":5555/live.ch0";
		String ch1 = "rtsp://" + WinyCamGlobal.CAMERA_HOST + ":5555/live.ch1";
		PlayerActivity player = play(live);
		assertTrue(TestHost.waitFor(() -> opened() && mCamera.getStreams().equals(Arrays.asList(ch0))));
		// The last command the camera received once live view opened must be 'M'.
		assertEquals('M', (char) mCamera.getCommands().get(mCamera.getCommands().size() - 1));
		assertEquals(player.getString(R.string.pl_front_camera), text(player, R.id.tv_filename));
		View play = player.findViewById(R.id.btn_play);
		View pause = player.findViewById(R.id.btn_pause);
		// Pause and play swap which of the two buttons is visible.
		click(player, R.id.btn_pause);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.INVISIBLE, pause.getVisibility());
		click(player, R.id.btn_play);
		assertEquals(View.INVISIBLE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());

		click(player, R.id.btn_rear);
		assertTrue(TestHost.waitFor(() -> opened() && mCamera.getStreams().equals(Arrays.asList(ch1))));
		assertEquals(player.getString(R.string.pl_rear_camera), text(player, R.id.tv_filename));
		assertEquals(View.VISIBLE, player.findViewById(R.id.btn_front).getVisibility());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_rear).getVisibility());
		click(player, R.id.btn_front);
		assertTrue(TestHost.waitFor(() -> opened() && mCamera.getStreams().equals(Arrays.asList(ch0))));
		assertEquals(player.getString(R.string.pl_front_camera), text(player, R.id.tv_filename));

		// VOD finishes with result 2. Feeding that back to the menu's request moves MainActivity
		// to the VOD list.
		click(player, R.id.btn_vod);
		assertTrue(player.isFinishing());
		assertEquals(2, shadowOf(player).getResultCode());
		shadowOf(main).receiveResult(live, 2, null);
		assertTrue(TestHost.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof VODListFragment));

		// The same intent starts a second live player. Disconnecting the camera then ends it with
		// result 4.
		PlayerActivity again = play(live);
		assertTrue(TestHost.waitFor(() -> opened()));
		CameraTestHost.disconnect();
		assertTrue(TestHost.waitFor(() -> again.isFinishing()));
		assertEquals(4, shadowOf(again).getResultCode());
	}

	@Test
	public void liveWithoutRearCameraMenuBarBackLeavingAndAStreamThatCannotOpen() throws Exception {
		File storage = startCamera(1300, false);
		MainActivity main = CameraTestHost.connectToMenu(mCamera);
		Intent live = live(main);
		ActivityController<PlayerActivity> controller = start(live);
		PlayerActivity player = controller.get();
		// With no rear camera, only one stream opens and the rear button stays hidden.
		assertTrue(TestHost.waitFor(() -> opened() && mCamera.getStreams().size() == 1));
		assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_rear).getVisibility());

		View menu = player.findViewById(R.id.ly_player_menu);
		// The menu bar starts hidden. A tap on the video shows it, and it hides again on its own
		// within waitFor's ten seconds.
		assertEquals(View.GONE, menu.getVisibility());
		click(player, R.id.main_surface_view);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(TestHost.waitFor(() -> menu.getVisibility() == View.GONE));

		click(player, R.id.btn_back);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		// The stream is checked as closed only after the lifecycle has been driven through to
		// destroy.
		controller.pause().stop().destroy();
		assertTrue(TestHost.waitFor(() -> mCamera.getStreams().isEmpty()));

		// the camera has no recording to stream: the first failure and eleven retries, then it gives up
		for (File f : storage.listFiles()) {
			f.delete();
		}
		ShadowToast.reset();
		PlayerActivity retrying = play(live);
		assertTrue(TestHost.waitFor(() -> retrying.isFinishing()));
		// One more idle after finishing, so toasts posted by the last attempt are shown before
		// they are counted.
		ShadowLooper.idleMainLooper();
		assertEquals(12, ShadowToast.shownToastCount());
		assertEquals(retrying.getString(R.string.wf_connect_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraRecordingRearChannelSkipsOneChannelFilesAndCannotSeek() throws Exception {
		// launch prepares the process and permissions. The player is then built directly in mode 1
		// on channel 1, the rear channel.
		TestHost.launch();
		startCamera(1300, true);
		String mmc = "http://" + WinyCamGlobal.CAMERA_HOST + "/mmc/";
		// Four sources in list order: INF0 (front only), EVT1, INF1, and a file the camera does
		// not store.
		PlayerActivity player = play(playIntent(1, 1, mmc + INF0, mmc + EVT1, mmc + INF1, mmc + "INF1_20240317_080000.avi"));
		String rear = player.getString(R.string.pl_channel_rear) + " ";

		// INF0 has no rear channel, so it is passed over with a pl_open_err toast and EVT1, 2 s
		// long, plays first.
		assertTrue(TestHost.waitFor(() -> opened() && text(player, R.id.tv_total_time).equals("00:00:02")));
		assertTrue(ShadowToast.showedToast(player.getString(R.string.pl_open_err)));
		assertEquals(rear + EVT1, text(player, R.id.tv_filename));
		SeekBar timeLine = player.findViewById(R.id.sb_time_line);
		// The position shows both as text and as progress in whole seconds: at 00:00:01 the bar
		// reads 1.
		assertTrue(TestHost.waitFor(() -> text(player, R.id.tv_time).equals("00:00:01") && timeLine.getProgress() == 1));

		View menu = player.findViewById(R.id.ly_player_menu);
		click(player, R.id.main_surface_view);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// A tap at 10% of the bar. A camera recording cannot be seeked, so the player toasts
		// vod_timeline_msg, keeps its position and hides the menu.
		touch(timeLine, MotionEvent.ACTION_DOWN, 0.1f);
		touch(timeLine, MotionEvent.ACTION_UP, 0.1f);
		assertEquals(player.getString(R.string.vod_timeline_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(timeLine.getProgress() >= 1);
		assertEquals(View.GONE, menu.getVisibility());

		// ff moves on to INF1 (4 s), and fr goes back to EVT1.
		click(player, R.id.btn_ff);
		assertTrue(TestHost.waitFor(() -> opened() && text(player, R.id.tv_total_time).equals("00:00:04")));
		assertEquals(rear + INF1, text(player, R.id.tv_filename));
		click(player, R.id.btn_fr);
		assertTrue(TestHost.waitFor(() -> opened() && text(player, R.id.tv_filename).equals(rear + EVT1)));

		// a file the camera does not have
		click(player, R.id.btn_ff);
		// Two steps from EVT1 lead to INF1 and then the missing file. That file ends the player
		// with result 4 and a fw_server_fail toast.
		click(player, R.id.btn_ff);
		assertTrue(TestHost.waitFor(() -> player.isFinishing()));
		assertEquals(4, shadowOf(player).getResultCode());
		assertTrue(ShadowToast.showedToast(player.getString(R.string.fw_server_fail)));
	}

	@Test
	public void downloadedFilesPlayToTheEndAndSeek() throws Exception {
		TestHost.launch();
		File folder = mTemp.newFolder();
		// stubs.data names the folder holding the sample recordings. Copies go into a temporary
		// folder, so the player reads paths this test owns.
		File data = new File(System.getProperty("stubs.data"));
		for (String name : new String[] { INF0, INF1 }) {
			Files.copy(new File(data, name).toPath(), new File(folder, name).toPath());
		}
		// Mode 2 with channel 0: local files on the front channel.
		PlayerActivity player = play(playIntent(2, 0, folder + "/" + INF0, folder + "/" + INF1));
		String front = player.getString(R.string.pl_channel_front) + " ";

		assertTrue(TestHost.waitFor(() -> opened() && text(player, R.id.tv_total_time).equals("00:00:02")));
		assertEquals(front + INF0, text(player, R.id.tv_filename));
		// the first file's end plays the next
		assertTrue(TestHost.waitFor(() -> opened() && text(player, R.id.tv_total_time).equals("00:00:04")));
		// Taken when INF1 starts, to time the seek below.
		long started = System.currentTimeMillis();
		assertEquals(front + INF1, text(player, R.id.tv_filename));

		SeekBar timeLine = player.findViewById(R.id.sb_time_line);
		click(player, R.id.main_surface_view);
		// 80% of INF1's 4 s is 3.2 s, shown as 00:00:03. Reaching it within 2500 ms of INF1
		// starting shows a seek happened, since playing up to that point would take 3 s.
		touch(timeLine, MotionEvent.ACTION_DOWN, 0.8f);
		touch(timeLine, MotionEvent.ACTION_UP, 0.8f);
		assertTrue(TestHost.waitFor(() -> text(player, R.id.tv_time).equals("00:00:03")));
		assertTrue(System.currentTimeMillis() - started < 2500);
		// the last file's end closes the player
		assertTrue(TestHost.waitFor(() -> player.isFinishing()));

		// A name the player accepts, filled with 1000 zero bytes, which hold no AVI header.
		File notAvi = new File(folder, "INF0_20240318_100000.avi");
		Files.write(notAvi.toPath(), new byte[1000]);
		PlayerActivity broken = play(playIntent(2, 0, notAvi.getPath()));
		// The progress dialog gives way to an alert. Pressing the alert's positive button finishes
		// the player.
		assertTrue(TestHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(broken.getString(R.string.pl_open_err), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(broken.isFinishing());
	}

	@Test
	public void adasArrowsMoveTheLinesWithinLimitsAndApplyReturnsThem() throws Exception {
		TestHost.launch();
		startCamera(1300, false);
		// as ConfigFragment.changeAdasSetting(x, y) builds it, x = 357 (red), y = 2 (green)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		intent.putExtra("src", new String[] { "rtsp://" + WinyCamGlobal.CAMERA_HOST + ":5555/live.ch0" });
		// The red line follows adas_setup_y and the green line follows adas_setup_x, as the checks
		// below show.
		intent.putExtra("adas_setup_y", 357);
		intent.putExtra("adas_setup_x", 2);
		intent.putExtra("mode", 3);
		PlayerActivity player = play(intent);
		assertTrue(TestHost.waitFor(() -> opened() && mCamera.getStreams().size() == 1));
		View red = player.findViewById(R.id.line_red);
		View green = player.findViewById(R.id.line_green);
		// Red's left edge: 1920 * 357 / 480 = 1428, less 1 gives 1427. Green's top: 1080 * 2 / 320
		// is 6 in integer division, so 1080 - 6 - 1 = 1073.
		assertEquals(1920 * 357 / 480 - 1, ((ScalableLayout.LayoutParams) red.getLayoutParams()).getScale_Left(), 0);
		assertEquals(1080 - 1080 * 2 / 320 - 1, ((ScalableLayout.LayoutParams) green.getLayoutParams()).getScale_Top(), 0);

		// held: one step at once, then one every 50 ms after 200 ms, up to the limits
		for (int id : new int[] { R.id.btn_adas_right, R.id.btn_adas_bottom }) {
			View arrow = player.findViewById(id);
			touch(arrow, MotionEvent.ACTION_DOWN, 0.5f);
			// Holding for 300 ms is enough to reach both limits: right needs 3 steps to go from
			// 357 to 360, and bottom needs 2 steps to go from 2 to 0.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			touch(arrow, MotionEvent.ACTION_UP, 0.5f);
		}
		// At the limits, red sits at 1920 * 360 / 480 - 1 = 1439 and green at 1080 - 0 - 1 = 1079,
		// for a value of 0.
		assertEquals(1920 * 360 / 480 - 1, ((ScalableLayout.LayoutParams) red.getLayoutParams()).getScale_Left(), 0);
		assertEquals(1080 - 1, ((ScalableLayout.LayoutParams) green.getLayoutParams()).getScale_Top(), 0);
		// Each tap moves one step: left takes red to 359, and top twice brings green back to 2.
		for (int id : new int[] { R.id.btn_adas_left, R.id.btn_adas_top, R.id.btn_adas_top }) {
			touch(player.findViewById(id), MotionEvent.ACTION_DOWN, 0.5f);
			touch(player.findViewById(id), MotionEvent.ACTION_UP, 0.5f);
		}

		click(player, R.id.btn_adas_apply);
		assertTrue(player.isFinishing());
		// Apply finishes with result 5 and returns the moved values under the same extras the
		// intent carried.
		assertEquals(5, shadowOf(player).getResultCode());
		assertEquals(359, shadowOf(player).getResultIntent().getIntExtra("adas_setup_y", -1));
		assertEquals(2, shadowOf(player).getResultIntent().getIntExtra("adas_setup_x", -1));
	}
}
