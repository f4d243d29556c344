package com.landavia.winycam;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: a fresh process (the app's statics cleared, as MainActivity's
 * process kill leaves them), granted permissions, and waiting while the app's threads work.
 */
final class TestHost {

	private TestHost() {
	}

	static void newProcess() throws Exception {
		setStatic(StartFragment.class, "mStartFragment", null);
		setStatic(MarketVersionChecker.class, "VersionMarket", null);
	}

	/**
	 * Grants the permissions MainActivity asks for and plays the media store, which takes the
	 * folder entry MainActivity registers (Robolectric's own refuses the "_data" column).
	 */
	static void grantPermissions() {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** A fresh process with the permissions granted, MainActivity started and resumed. */
	static ActivityController<MainActivity> launch() throws Exception {
		newProcess();
		grantPermissions();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper until the condition holds, ten seconds at most. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static final class MediaStoreHost extends ContentProvider {
		private long mNextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, mNextId++);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
