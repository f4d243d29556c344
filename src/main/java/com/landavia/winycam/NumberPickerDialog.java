package com.landavia.winycam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import vn.com.mirotra.letsview.R;

/**
 * Helper for showing a NumberPicker inside an AlertDialog.
 */
public class NumberPickerDialog {
    /**
     * Shows a dialog containing a NumberPicker.
     *
     * @param context    Parent Context
     * @param view       The parent view that this dialog will be attached to.
     * @param title      Title for dialog.
     * @param min        Minimum value of NumberPicker.
     * @param max        Maximum value of NumberPicker.
     * @param val        Set value of NumberPicker.
     * @param dispValues Displayed values of NumberPicker, or null.
     * @param onOK       Listener for the OK button.
     * @return AlertDialog object.
     */
    public static AlertDialog show(Context context, ViewGroup view, String title,
                            int min, int max, int val,
                            String[] dispValues, DialogInterface.OnClickListener onOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        String strOK = context.getResources().getString(R.string.ok);
        builder.setPositiveButton(strOK, onOK);
        AlertDialog adlg = builder.create();

        // Set layout resource
        View dlgView = adlg.getLayoutInflater().inflate(R.layout.dlg_number_picker, view, false);
        adlg.setView(dlgView);

        // Show Dialog
        adlg.show();

        // Set Dialog Attribute
        float density = context.getResources().getDisplayMetrics().density;
        // Sets a 300 dp square window in pixels; at density 2.0 that is 600 × 600. This is applied
        // after show().
        adlg.getWindow().setLayout((int) (300 * density), (int) (300 * density));

        // Set Number Picker
        NumberPicker np = getNumberPicker(adlg);
        // The picker is looked up after show(), once the dialog's content view exists.
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(val);
        if (dispValues != null) {
            // When given, the displayed values need at least max - min + 1 entries; otherwise
            // NumberPicker throws IllegalArgumentException.
            np.setDisplayedValues(dispValues);
        }
        return adlg;
    }

    /**
     * Returns null if the dialog has not been shown yet or its layout lacks the picker id.
     */
    public static NumberPicker getNumberPicker(AlertDialog dlg) {
        return (NumberPicker) dlg.findViewById(R.id.np_number_picker);
    }
}
