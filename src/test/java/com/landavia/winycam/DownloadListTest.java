/*
 * Robolectric tests of the downloaded-files screen: files are copied from the folder named by the
 * "stubs.data" system property into WinyCamGlobal.DOWNLOAD_PATH, then the list opened by
 * btn_DownloadView is filtered, played, deleted from and split into channels. The @Before hook
 * launches MainActivity, wipes the download tree and recreates SEPARATE_FILE_PATH, so every test
 * starts with no files. Split output is checked by running the ffprobe program, which must be on
 * the PATH. Clicks idle the main looper, and list or dialog checks poll through TestHost.waitFor,
 * because loading and splitting finish on other threads. MediaScannerHost stands in for the system
 * scanner during these tests.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadListTest.MediaScannerHost.class)
public class DownloadListTest {
	/**
	 * The list shows these names in descending string order, not by date: PRK1 > PRK0 > MAN0 >
	 * INF1 > INF0 > EVT1.
	 */
	static final String INF1 = "INF1_20240316_101500.avi", INF0 = "INF0_20240315_093000.avi",
			EVT1 = "EVT1_20240314_174210.avi", MAN0 = "MAN0_20240313_081505.avi",
			PRK1 = "PRK1_20240312_230000.avi", PRK0 = "PRK0_20240311_021500.avi";

	private MainActivity mActivity;

	@Before
	public void launch() throws Exception {
		mActivity = TestHost.launch().get();
		deleteTree(new File(WinyCamGlobal.DOWNLOAD_PATH));
		new File(WinyCamGlobal.SEPARATE_FILE_PATH).mkdirs();
	}

	@Test
	public void startScreenListsDescendingFiltersAndPlays() throws Exception {
		seed(INF1, INF0, EVT1, MAN0, PRK1, PRK0);
		// Neither the upper-case ".AVI" file nor the ".mp4" file shows up in the expected list.
		Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, "EVT0_20240101_000000.AVI").toPath(), new byte[1]);
		Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, "INF0_20240101_000000.mp4").toPath(), new byte[1]);
		click(mActivity, R.id.btn_DownloadView);

		ListView list = waitForList(mActivity, PRK1, PRK0, MAN0, INF1, INF0, EVT1);
		// Trace: cb_n hides INF1 and INF0; cb_e then hides EVT1 and also MAN0; cb_n again brings
		// back the INF rows; cb_p hides both PRK rows.
		filterWhileShown(mActivity, R.id.cb_n, list);
		waitForList(mActivity, PRK1, PRK0, MAN0, EVT1);
		click(mActivity, R.id.cb_e);
		waitForList(mActivity, PRK1, PRK0);
		click(mActivity, R.id.cb_n);
		waitForList(mActivity, PRK1, PRK0, INF1, INF0);
		click(mActivity, R.id.cb_p);
		waitForList(mActivity, INF1, INF0);

		// Rows 1 and 0 are clicked in that order, yet "src" carries the paths in list order, INF1
		// then INF0.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		click(mActivity, R.id.btn_play);
		press(dialog(mActivity.getString(R.string.pl_select_channel)), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("mode", -1));
		assertEquals(0, intent.getIntExtra("channel", -1));
		assertEquals(1, intent.getIntExtra("notConnected", -1));
		assertArrayEquals(new String[] {path(INF1), path(INF0)}, intent.getStringArrayExtra("src"));
	}

	@Test
	public void deleteRemovesTickedFilesAndReloads() throws Exception {
		// With no files, delete reports no_item.
		click(mActivity, R.id.btn_DownloadView);
		click(mActivity, R.id.btn_delete);
		assertEquals(mActivity.getString(R.string.no_item), ShadowToast.getTextOfLatestToast());

		seed(EVT1, MAN0, PRK0);
		click(mActivity, R.id.cb_n);
		ListView list = waitForList(mActivity, PRK0, MAN0, EVT1);
		// After long presses on rows 0 and 2 alone, delete reports list_not_selected; after a long
		// press and a click on row 1, delete removes the row 0 and row 2 files (PRK0, EVT1) and
		// keeps MAN0.
		longPress(list, 0);
		longPress(list, 2);
		click(mActivity, R.id.btn_delete);
		assertEquals(mActivity.getString(R.string.list_not_selected), ShadowToast.getTextOfLatestToast());

		longPress(list, 1);
		list.performItemClick(null, 1, 1);
		click(mActivity, R.id.btn_delete);
		press(dialog(mActivity.getString(R.string.dl_delete_msg)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(mActivity.getString(R.string.dl_num_files_deleted, 2), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(path(PRK0)).exists());
		assertFalse(new File(path(EVT1)).exists());
		assertTrue(new File(path(MAN0)).exists());
		waitForList(mActivity, MAN0);
	}

	@Test
	public void separateSplitsChannelsWithOrWithoutAudio() throws Exception {
		seed(INF1, MAN0, PRK1, EVT1);
		// EVT1 is overwritten with text that is not video, and an empty EVT0 file is added; both
		// still appear in the list.
		Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, EVT1).toPath(), "not a video".getBytes());
		Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, "EVT0_20240101_000000.avi").toPath(), new byte[0]);
		File old = new File(WinyCamGlobal.SEPARATE_FILE_PATH, "MAN0_20240313_081505.mp4");
		Files.write(old.toPath(), "old".getBytes());
		click(mActivity, R.id.btn_DownloadView);
		ListView list = waitForList(mActivity, PRK1, MAN0, INF1, EVT1, "EVT0_20240101_000000.avi");

		longPress(list, 0);
		list.performItemClick(null, 0, 0);
		click(mActivity, R.id.btn_separate);
		press(dialog(mActivity.getString(R.string.dl_separate_msg)), DialogInterface.BUTTON_POSITIVE);
		// The overwrite prompt names the existing MAN0 .mp4; accepting it replaces the "old"
		// contents with real video.
		press(dialog(mActivity.getString(R.string.dl_overwrite_msg, old.getName())), DialogInterface.BUTTON_POSITIVE);
		waitForToast(mActivity, R.string.dl_complete);
		// The expected names come out sorted because File.list() gives no order.
		assertEquals(Arrays.asList("Front_INF1_20240316_101500.mp4", "MAN0_20240313_081505.mp4", "Rear_INF1_20240316_101500.mp4"),
				sorted(new File(WinyCamGlobal.SEPARATE_FILE_PATH).list()));
		assertEquals("video:320 audio", probe("Front_INF1_20240316_101500.mp4"));
		assertEquals("video:160 audio", probe("Rear_INF1_20240316_101500.mp4"));
		assertEquals("video:160 audio", probe(old.getName()));

		longPress(list, 1);
		list.performItemClick(null, 0, 0);
		click(mActivity, R.id.btn_separate);
		AlertDialog ask = dialog(mActivity.getString(R.string.dl_separate_msg));
		((CheckBox) ask.findViewById(R.id.check_audio)).setChecked(false);
		// showedToast() matches any toast shown so far, so the first split's dl_complete toast is
		// cleared before the second wait.
		ShadowToast.reset();
		press(ask, DialogInterface.BUTTON_POSITIVE);
		waitForToast(mActivity, R.string.dl_complete);
		assertEquals("video:160", probe("Front_PRK1_20240312_230000.mp4"));
		assertEquals("video:128", probe("Rear_PRK1_20240312_230000.mp4"));
	}

	/**
	 * Leaving the list while a split is held back must still let the task finish within 60 s,
	 * writing INF1's Front and Rear files and leaving the old MAN0 .mp4 as "old".
	 */
	@Test
	public void separateEndsAndKeepsItsFilesWhenTheListIsLeft() throws Exception {
		seed(INF1, MAN0);
		File old = new File(WinyCamGlobal.SEPARATE_FILE_PATH, "MAN0_20240313_081505.mp4");
		Files.write(old.toPath(), "old".getBytes());
		click(mActivity, R.id.btn_DownloadView);
		longPress(waitForList(mActivity, MAN0, INF1), 0);
		click(mActivity, R.id.btn_separate);
		assertTrue(endsAfterLeaving(mActivity, dialog(mActivity.getString(R.string.dl_separate_msg)), R.id.lv_downloadlist, 60000));
		assertEquals("old", new String(Files.readAllBytes(old.toPath())));
		assertEquals("video:320 audio", probe("Front_INF1_20240316_101500.mp4"));
		assertEquals("video:160 audio", probe("Rear_INF1_20240316_101500.mp4"));
	}

	/** The system's media scanner: it reports each scanned path back, off the main thread. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScannerHost {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// Calls the callback once per path, in order, with a null Uri, on a new thread rather
			// than the caller's.
			new Thread(() -> {
				for (String path : paths) {
					callback.onScanCompleted(path, null);
				}
			}).start();
		}
	}

	static void seed(String... names) throws IOException {
		for (String name : names) {
			// Files.copy fails if the target exists, which holds only because launch() wipes the
			// download tree first.
			Files.copy(new File(System.getProperty("stubs.data"), name).toPath(), new File(path(name)).toPath());
		}
	}

	static String path(String name) {
		return new File(WinyCamGlobal.DOWNLOAD_PATH, name).getAbsolutePath();
	}

	static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteTree(child);
			}
		}
		f.delete();
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileListAdapter.Item item = (FileListAdapter.Item) list.getAdapter().getItem(i);
			// A null adapter item becomes a null entry so the list comparison still lines up.
			names.add(item == null ? null : item.name);
		}
		return names;
	}

	/** Waits until the screen's list shows these names in this order. */
	static ListView waitForList(Activity activity, String... expected) throws Exception {
		// The waitFor result is ignored so the assertEquals below fails with a readable diff when
		// the wait times out.
		TestHost.waitFor(() -> findList(activity) != null && Arrays.asList(expected).equals(names(findList(activity))));
		assertEquals(Arrays.asList(expected), names(findList(activity)));
		return findList(activity);
	}

	private static ListView findList(Activity activity) {
		ListView list = activity.findViewById(R.id.lv_downloadlist);
		// Falls back to lv_vodlist when the screen shows that list instead.
		return list != null ? list : activity.findViewById(R.id.lv_vodlist);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idles so the work the click posted runs before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a type filter with its reload held back, then runs the reload here while the list is shown. */
	static void filterWhileShown(Activity activity, int filterId, ListView list) {
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask runnables are stored instead of run; passing null afterwards restores normal
		// execution.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		click(activity, filterId);
		ShadowPausedAsyncTask.overrideExecutor(null);
		loads.get(0).run();
		// ListView keeps its own item count, so it matches the adapter only if the view was told
		// of the change.
		assertEquals("the list view was told of each change", list.getAdapter().getCount(), list.getCount());
	}

	/**
	 * Presses OK with the task it starts held back, leaves the list by Back, then runs the task on a
	 * thread of its own: whether it ended within timeout ms.
	 */
	static boolean endsAfterLeaving(Activity activity, AlertDialog ask, int listId, long timeout) throws Exception {
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		ShadowPausedAsyncTask.overrideExecutor(null);
		click(activity, R.id.btn_back);
		assertTrue(TestHost.waitFor(() -> activity.findViewById(listId) == null));

		// Runs the held task on its own thread, waits up to the timeout, then idles so work it
		// posted to the main looper runs.
		Thread task = new Thread(tasks.get(0));
		task.start();
		task.join(timeout);
		ShadowLooper.idleMainLooper();
		return !task.isAlive();
	}

	static void longPress(ListView list, int position) {
		// Calls the listener directly, with no row view and the position used as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Waits for the showing dialog whose title or message is this text. */
	static AlertDialog dialog(String text) throws Exception {
		assertTrue(text, TestHost.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// String.valueOf turns a null message or title into "null" instead of throwing.
			return d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
		}));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void waitForToast(Activity activity, int id) throws Exception {
		String text = activity.getString(id);
		assertTrue(text, TestHost.waitFor(() -> ShadowToast.showedToast(text)));
	}

	static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		list.sort(null);
		return list;
	}

	/** The stream types of a separated file as ffprobe gives them, e.g. "video:320 audio". */
	static String probe(String name) throws Exception {
		// With csv=p=0 ffprobe prints one line per stream, such as "video,320" and "audio", since
		// audio streams have no width.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width",
				"-of", "csv=p=0", new File(WinyCamGlobal.SEPARATE_FILE_PATH, name).getPath()).redirectErrorStream(true).start();
		// The output is read fully before waitFor() so a full pipe cannot stall the process;
		// merged stderr means an ffprobe error ends up in the compared text.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		// "video,320\naudio" becomes "video:320 audio".
		return out.replace(",", ":").replace("\n", " ");
	}
}
