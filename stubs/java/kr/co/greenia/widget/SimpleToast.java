/*
 * Stand-in for kr.co.greenia.widget.SimpleToast from the greenia company library, which no
 * registry serves: a small working replacement holding only the members the app uses. One Toast
 * is kept and reused, so a new message replaces the one showing instead of queueing behind it.
 */
package kr.co.greenia.widget;

import android.content.Context;
import android.widget.Toast;

public class SimpleToast {
	private static SimpleToast mInstance = null;

	private Context mContext;
	private Toast mToast;

	private SimpleToast(Context context) {
		mContext = context.getApplicationContext();
	}

	public static SimpleToast getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SimpleToast(context);
		}
		return mInstance;
	}

	public void showToast(String message) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(message);
		}
		mToast.show();
	}
}
