package com.landavia.winycam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StorePageStandIn;

/**
 * The start example: plays the host's part only. It grants the permissions, starts the store page
 * the start screen asks, launches MainActivity and saves what it shows to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		StorePageStandIn store = new StorePageStandIn("1.0.5");
		try {
			Activity activity = TestHost.launch().get();
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			screenshot(activity, "start");
		} finally {
			store.stop();
		}
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
