/*
 * Checks the two ways MainActivity can start, depending on the answer to its permission request.
 * With permissions granted through TestHost.launch, StartFragment fills the container and the
 * download folder exists. With one permission refused in the result, the activity toasts
 * retry_after_permission and finishes.
 */
package com.landavia.winycam;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void grantedPermissionsShowStartScreenAndMakeDownloadFolder() throws Exception {
		MainActivity activity = TestHost.launch().get();

		// StartFragment in the container and its start button on screen show that the start screen
		// came up, not just the activity.
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);
		assertTrue(activity.findViewById(R.id.btn_start).isShown());
		// When permissions are granted, the download folder is made during startup.
		assertTrue(new File(WinyCamGlobal.DOWNLOAD_PATH).isDirectory());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedPermissionToastsAndFinishes() throws Exception {
		// Statics are cleared but no permissions are granted, so setup leaves the container empty
		// until a permission result arrives.
		TestHost.newProcess();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) == null);

		// Only the middle one of the three permissions is denied. That single refusal is enough
		// for the toast and the finish.
		activity.onRequestPermissionsResult(101,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
						PackageManager.PERMISSION_GRANTED});

		assertEquals(activity.getString(R.string.retry_after_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
