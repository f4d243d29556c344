/*
 * Stand-in for kr.co.greenia.widget.ProgressView from the greenia company library, which no
 * registry serves: a small working replacement holding only the members the app uses. show() adds
 * a full-size overlay (dimmed, a spinner and the message) as the last child of the given group, so
 * it covers the group when that group stacks its children (FrameLayout, RelativeLayout) and
 * swallows touches meant for the views below; dismiss() removes it again.
 */
package kr.co.greenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressView {
	private ViewGroup mParent;
	private FrameLayout mOverlay;
	private TextView mTvMessage;

	public ProgressView(Context context, ViewGroup parent) {
		mParent = parent;

		mOverlay = new FrameLayout(context);
		mOverlay.setBackgroundColor(0x80000000);
		mOverlay.setClickable(true);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.addView(new ProgressBar(context));
		mTvMessage = new TextView(context);
		mTvMessage.setTextColor(Color.WHITE);
		mTvMessage.setGravity(Gravity.CENTER);
		box.addView(mTvMessage);

		mOverlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setMessage(String message) {
		mTvMessage.setText(message);
	}

	public void show() {
		if (mOverlay.getParent() == null) {
			mParent.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void dismiss() {
		if (mOverlay.getParent() != null) {
			mParent.removeView(mOverlay);
		}
	}
}
