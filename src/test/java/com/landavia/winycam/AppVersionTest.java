/*
 * Checks the start screen's version button and update button against the app version the store
 * page reports. Each test launches MainActivity through TestHost and polls with TestHost.waitFor,
 * because the store answer arrives after launch. StorePageStandIn is given the store's version,
 * and the first two tests stop it in finally so that a failed assertion does not leave it running
 * into the next test.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.StorePageStandIn;
import vn.com.mirotra.letsview.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the start screen's app version check against the store page (local version 1.0.5).
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

	@Test
	public void newerStoreVersionShowsUpdateWhichOpensTheStore() throws Exception {
		// 1.0.10 is newer than 1.0.5 only when the parts are compared as numbers
		StorePageStandIn store = new StorePageStandIn("1.0.10");
		try {
			Activity activity = TestHost.launch().get();
			View update = activity.findViewById(R.id.btn_new_version);
			// The update button is shown only after the store version has been fetched and
			// compared, so the test polls for it instead of asserting at once.
			assertTrue(TestHost.waitFor(() -> update.getVisibility() == View.VISIBLE));

			activity.findViewById(R.id.btn_version).performClick();
			assertEquals(activity.getString(R.string.new_version), ShadowToast.getTextOfLatestToast());

			update.performClick();
			// getNextStartedActivity takes the intent the click started off Robolectric's queue,
			// so this checks that the update button opens the store listing.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("market://details?id=vn.com.mirotra.letsview", intent.getDataString());
		} finally {
			store.stop();
		}
	}

	@Test
	public void sameStoreVersionHidesUpdate() throws Exception {
		StorePageStandIn store = new StorePageStandIn("1.0.5");
		try {
			Activity activity = TestHost.launch().get();
			Object start = activity.getFragmentManager().findFragmentById(R.id.container);
			// When the versions are equal no view changes, so the end of the check is found by
			// reading StartFragment's private mLastestAppVersion by reflection until it is set.
			Field latest = StartFragment.class.getDeclaredField("mLastestAppVersion");
			latest.setAccessible(true);
			assertTrue(TestHost.waitFor(() -> latest.get(start) != null));

			activity.findViewById(R.id.btn_version).performClick();
			assertEquals(activity.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, activity.findViewById(R.id.btn_new_version).getVisibility());
		} finally {
			store.stop();
		}
	}

	@Test
	public void storeDownToastsFailureOrTheCameraNetwork() throws Exception {
		// No store page is started in this test, so the check has no answer and the button toasts
		// new_version_fail.
		Activity activity = TestHost.launch().get();
		activity.findViewById(R.id.btn_version).performClick();
		assertEquals(activity.getString(R.string.new_version_fail), ShadowToast.getTextOfLatestToast());

		// the system has joined a camera network
		CameraTestHost.connect(CameraTestHost.SSID, 1);

		// After CameraTestHost.connect has made WCBB_CAM01 (network id 1) the active Wi-Fi
		// connection, the same click toasts connected_dashcam instead.
		activity.findViewById(R.id.btn_version).performClick();
		assertEquals(activity.getString(R.string.connected_dashcam), ShadowToast.getTextOfLatestToast());
	}
}
