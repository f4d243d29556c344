/*
 * Stand-in for kr.co.greenia.app.SimpleDialog from the greenia company library, which no registry
 * serves: a small working replacement holding only the members the app uses. It shows an
 * android.app.AlertDialog with a Yes button, or Yes and No buttons.
 */
package kr.co.greenia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import vn.com.mirotra.letsview.R;

public class SimpleDialog {

	public enum BtnMode {
		YES,
		YES_NO
	}

	/**
	 * title may be null (no title). A null listener just closes the dialog on its button.
	 */
	public static void showAlertDialog(Context context, String title, String message, BtnMode btnMode,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.yes), onYes);
		if (btnMode == BtnMode.YES_NO) {
			builder.setNegativeButton(context.getString(R.string.no), onNo);
		}
		builder.show();
	}
}
