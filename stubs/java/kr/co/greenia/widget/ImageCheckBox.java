/*
 * Stand-in for kr.co.greenia.widget.ImageCheckBox from the greenia company library, which no
 * registry serves: a small working replacement holding only the members the app uses. A TextView
 * with a checked state that the owner sets (a click does not toggle it; the app's click listeners
 * call setCheck themselves). Its look comes from the image_check_box attrs: a background for
 * unchecked and checked (each with a pressed variant) and a text colour for unchecked, checked and
 * disabled.
 */
package kr.co.greenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import vn.com.mirotra.letsview.R;

public class ImageCheckBox extends TextView {
	private Drawable mUncheckedBackground;
	private Drawable mCheckedBackground;
	private int mUncheckedTextColor;
	private int mCheckedTextColor;
	private int mDisabledTextColor;

	private boolean mChecked = false;

	public ImageCheckBox(Context context) {
		this(context, null);
	}

	public ImageCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		int textColor = getCurrentTextColor();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.image_check_box);
		mUncheckedBackground = pressable(a.getDrawable(R.styleable.image_check_box_on_unchecked_normal),
				a.getDrawable(R.styleable.image_check_box_on_unchecked_press));
		mCheckedBackground = pressable(a.getDrawable(R.styleable.image_check_box_on_checked_normal),
				a.getDrawable(R.styleable.image_check_box_on_checked_press));
		mUncheckedTextColor = a.getColor(R.styleable.image_check_box_on_unchecked_text_color, textColor);
		mCheckedTextColor = a.getColor(R.styleable.image_check_box_on_checked_text_color, mUncheckedTextColor);
		mDisabledTextColor = a.getColor(R.styleable.image_check_box_on_disabled_text_color, mUncheckedTextColor);
		a.recycle();

		updateLook();
	}

	private static Drawable pressable(Drawable normal, Drawable press) {
		if (normal == null || press == null) {
			return normal;
		}
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, press);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}

	public void setCheck(boolean checked) {
		mChecked = checked;
		updateLook();
	}

	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateLook();
	}

	private void updateLook() {
		Drawable background = mChecked ? mCheckedBackground : mUncheckedBackground;
		if (background != null) {
			setBackground(background);
		}
		if (!isEnabled()) {
			setTextColor(mDisabledTextColor);
		} else {
			setTextColor(mChecked ? mCheckedTextColor : mUncheckedTextColor);
		}
	}
}
