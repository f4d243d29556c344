/*
 * Provides a three-column settings editor for a connected camera. A background load fills one
 * ConfigData object, which the lists show as category, item and option columns. Taps and
 * number-picker dialogs edit that object in place, and the send button writes it back. The field
 * mnSLvMenu1, set by loadMenu2List, tells loadMenu3List which category's layout to build, so a
 * category must be loaded before its item options. Format, password change and password reset go
 * straight to a CommandSocket on worker threads. On success each of them, like a successful save,
 * pops two back-stack entries and calls disconnectWiFiMgr.
 */
package com.landavia.winycam;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.io.IOException;

import kr.co.greenia.app.SimpleDialog;

import vn.com.mirotra.letsview.R;

/**
 * Listens to its own two buttons and all three list views. onClick and onItemClick route by view
 * id, so a new list or button needs both a listener registration in onCreateView and a case in the
 * matching switch.
 */
public class ConfigFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String LOG_TAG = ConfigFragment.class.getSimpleName();

    /**
     * Option label arrays for the third column. For basic items, the stored ConfigData value is
     * used directly as the row index into the matching array, so array order must match the
     * numbers read in loadMenu3List and written in onItemClickMenu3.
     */
    private String[] BCFG_LANGUAGE;

    private String[] BCFG_MOTION_SENSITIVE;
    private String[] BCFG_IMPACT_SENSITIVE_PARKING;
    private String[] BCFG_IMPACT_SENSITIVE_DRIVING;
    private String[] BCFG_SPEAKER_VOLUME;
    private String[] BCFG_USE_LED;
    private String[] BCFG_USE_EVENT_MODE;
    private String[] BCFG_USE_DUAL_CHANNEL;
    private String[] BCFG_DAYLIGHT;
    private String[] BCFG_SPEED_TYPE;
    private String[] BCFG_SPEED_ALARM;
    private String[] BCFG_WIFI;
    private String[] BCFG_FRONT_CAMERA_QUILITY;
    private String[] BCFG_BACK_CAMERA_QUILITY;
    private String[] BCFG_MIC_VOLUME;
    private String[] BCFG_VOLTAGE;
    private String[] BCFG_TEMP_PROTECT;
    private String[] BCFG_LCD_SCREEN;
    private String[] SCFG_IS_DST;
    private String[] SCFG_SENSOR;
    private String[] SCFG_SDCARD;
    private String[] BCFG_ADAS_SPEED;
    private String[] BCFG_ADAS_WARING;
    private String[] BCFG_ADAS_FVSA;
    private String[] BCFG_ADAS_SETTING;
    private String[] BCFG_RECORDING_SETTING;
    private String[] BCFG_PARKING_MODE;
    private String[] BCFG_LCD_FLICKER_SETTING;
    /**
     * Shown in place of an item's options when the connected model, or the current language, does
     * not allow the item.
     */
    private String[] BCFG_NOT_SUPPORTED;
    private String[] BCFG_USE_OSD;
    /**
     * Password accepted by the input dialog and held until the confirmation dialog's OK handler
     * sends it from a worker thread; only the input dialog's OK handler sets it.
     */
    private String mInputPassword;

    /**
     * Offsets run from +12 down to -11, one per index. The time-zone picker and its parser map
     * between index and the integer hour offset: index 12 is "+00:00" and gives 0, and index 15 is
     * "-03:00" and gives -3.
     */
    private String[] SCFG_TIME_ZONE = {
            "+12:00", "+11:00", "+10:00", "+09:00", "+08:00", "+07:00", "+06:00", "+05:00",
            "+04:00", "+03:00", "+02:00", "+01:00", "+00:00", "-01:00", "-02:00", "-03:00",
            "-04:00", "-05:00", "-06:00", "-07:00", "-08:00", "-09:00", "-10:00", "-11:00"
    };

    /**
     * CONFIGS labels the first column, whose positions 0 to 4 are handled in onItemClickMenu1. The
     * other three arrays are the second-column item lists: BASIC_CONFIGS for category 0,
     * SYSTEM_CONFIGS for category 1, and WIFI_CONFIGS for any other index passed to loadMenu2List.
     */
    private String[] CONFIGS;
    private String[] BASIC_CONFIGS;
    private String[] SYSTEM_CONFIGS;
    private String[] WIFI_CONFIGS;

    private ViewGroup mRootView;
    private Button mBtnSend, mBtnCancel;
    private HorizontalScrollView mScrollView;
    /**
     * Columns from left to right. The horizontal scroll view moves between them.
     */
    private ListView mLvMenu1, mLvMenu2, mLvMenu3;
    private ConfigListAdapter mLvMenu1Adapter, mLvMenu2Adapter, mLvMenu3Adapter;
    /**
     * One progress dialog shared by the load and save tasks. Each task dismisses any existing
     * dialog before showing its own, and nulls the field when it dismisses.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Working copy of the device configuration. It is null until the load task finishes, and stays
     * null if loading fails, which makes loadMenu3List return without building anything. Edits
     * change it in place, and only the send path writes it out.
     */
    private ConfigData mConfigData;

    /**
     * Connected firmware; its modeltype is passed to both the load call and the save call.
     */
    private FWVersion mFWVerBlackbox;

    /**
     * Category index last loaded into the second column; loadMenu3List uses it instead of the
     * first column's selection. Values 0 and 1 get option lists, and any other value leaves the
     * third column as loadMenu2List cleared it.
     */
    private int mnSLvMenu1;

    private FWManager mFWManager = FWManager.getInstance();
    /**
     * Used after format, password change, password reset and a successful save to call
     * disconnectWiFiMgr.
     */
    private WifiConnector mWifiConnector;

    /**
     * Loads every label array from resources, binds the views and adapters, then builds the first
     * column and starts the background load. The order matters because the load's completion calls
     * onItemClickMenu1(0), which needs the adapters and arrays already in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources r = getResources();

        BCFG_NOT_SUPPORTED = r.getStringArray(R.array.cfg_bcfg_not_supported);
        CONFIGS = r.getStringArray(R.array.cfg_configs);
        BASIC_CONFIGS = r.getStringArray(R.array.cfg_basic_configs_default);
        BCFG_USE_EVENT_MODE = r.getStringArray(R.array.cfg_bcfg_use_event_mode);
        // The chained assignment makes both fields refer to the same array object, so the front
        // and back resolution items show identical option lists; the next statement does the same
        // for the three sensitivity items.
        BCFG_FRONT_CAMERA_QUILITY = BCFG_BACK_CAMERA_QUILITY = r.getStringArray(R.array.cfg_bcfg_camera_quility);
        BCFG_MOTION_SENSITIVE = BCFG_IMPACT_SENSITIVE_PARKING = BCFG_IMPACT_SENSITIVE_DRIVING
                = r.getStringArray(R.array.cfg_bcfg_sensitive);
        BCFG_SPEAKER_VOLUME = r.getStringArray(R.array.cfg_bcfg_volume);
        BCFG_MIC_VOLUME = r.getStringArray(R.array.cfg_bcfg_mic_volume);
        // The voltage list chosen here must agree with case 8 in onItemClickMenu3 and
        // loadMenu3List. Those cases treat rows above 5 as cut-off times only when this same check
        // is true.
        if (WinyCamGlobal.isCutOffVoltageAndTimeSupported()) {
            BCFG_VOLTAGE = r.getStringArray(R.array.cfg_bcfg_voltage_time);
        } else {
            BCFG_VOLTAGE = r.getStringArray(R.array.cfg_bcfg_voltage);
        }
        BCFG_TEMP_PROTECT = r.getStringArray(R.array.cfg_common_off_on);
        BCFG_LCD_SCREEN = r.getStringArray(R.array.cfg_bcfg_lcd_screensave);
        BCFG_USE_OSD = r.getStringArray(R.array.cfg_common_off_on);

        BCFG_USE_LED = r.getStringArray(R.array.cfg_common_off_on);
        BCFG_SPEED_TYPE = r.getStringArray(R.array.cfg_speed_type);
        BCFG_USE_DUAL_CHANNEL = r.getStringArray(R.array.cfg_bcfg_use_dual_channel);
        BCFG_SPEED_ALARM = r.getStringArray(R.array.cfg_common_off_on);
        BCFG_DAYLIGHT = r.getStringArray(R.array.cfg_common_off_on);
        // The language list depends on whether the none-LCD language set is active; the stored
        // language index selects a row in whichever list is loaded.
        if (WinyCamGlobal.getInstance().isNoneLCDLanguageSet()) {
            BCFG_LANGUAGE = r.getStringArray(R.array.cfg_language_list_none_lcd);
        } else {
            BCFG_LANGUAGE = r.getStringArray(R.array.cfg_language_list);
        }
        BCFG_WIFI = r.getStringArray(R.array.cfg_common_off_on);
        SYSTEM_CONFIGS = r.getStringArray(R.array.cfg_system_configs);
        WIFI_CONFIGS = r.getStringArray(R.array.cfg_wifi_setting);
        BCFG_ADAS_SPEED = r.getStringArray(R.array.cfg_adas_speed);
        BCFG_ADAS_WARING = r.getStringArray(R.array.cfg_common_off_on);
        BCFG_ADAS_FVSA = r.getStringArray(R.array.cfg_common_off_on);
        BCFG_ADAS_SETTING = r.getStringArray(R.array.cfg_adas_setting);
        BCFG_RECORDING_SETTING = r.getStringArray(R.array.cfg_recording_settings);
        SCFG_IS_DST = r.getStringArray(R.array.cfg_common_off_on);
        SCFG_SENSOR = r.getStringArray(R.array.cfg_scfg_sensor);
        SCFG_SDCARD = r.getStringArray(R.array.cfg_scfg_sdcard);
        BCFG_PARKING_MODE = r.getStringArray(R.array.cfg_common_off_on);
        BCFG_LCD_FLICKER_SETTING = r.getStringArray(R.array.cfg_lcd_flicker);

        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_config, container, false);

        mScrollView = (HorizontalScrollView) mRootView.findViewById(R.id.scrollview1);
        mBtnSend = (Button) mRootView.findViewById(R.id.btn_send);
        mBtnCancel = (Button) mRootView.findViewById(R.id.btn_cancel);
        mBtnSend.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mLvMenu1 = (ListView) mRootView.findViewById(R.id.lv_menu1);
        mLvMenu2 = (ListView) mRootView.findViewById(R.id.lv_menu2);
        mLvMenu3 = (ListView) mRootView.findViewById(R.id.lv_menu3);
        // The first column's adapter is created with false and the other two with true. All three
        // report taps to onItemClick, which tells them apart by the parent's id.
        mLvMenu1Adapter = new ConfigListAdapter(getActivity(), false);
        mLvMenu2Adapter = new ConfigListAdapter(getActivity(), true);
        mLvMenu3Adapter = new ConfigListAdapter(getActivity(), true);
        mLvMenu1.setAdapter(mLvMenu1Adapter);
        mLvMenu2.setAdapter(mLvMenu2Adapter);
        mLvMenu3.setAdapter(mLvMenu3Adapter);
        mLvMenu1.setOnItemClickListener(this);
        mLvMenu2.setOnItemClickListener(this);
        mLvMenu3.setOnItemClickListener(this);

        // Read once here. Both the load and save tasks use its modeltype, so it must be set before
        // loadConfigurationFromFTP runs.
        mFWVerBlackbox = mFWManager.getConnectedFW();
        mWifiConnector = new WifiConnector(getActivity());

        // After 100 ms, animates the horizontal scroll back to x = 0 so the first column is in
        // view; onItemClickMenu2 later scrolls to 800 to reveal the third column.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.ofInt(mScrollView, "scrollX", 0).start();
            }
        }, 100L);
        // Builds the first column right away so it is visible while the configuration loads; the
        // second and third columns stay empty until the load finishes.
        loadMenu1List();
        loadConfigurationFromFTP();
        return mRootView;
    }

    /**
     * Dismisses any open progress dialog before the view goes away and clears the field. A load or
     * save that finishes later then finds null and does not touch the dialog again.
     */
    @Override
    public void onDestroyView() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onDestroyView();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only result code 5 is handled, whatever the request code. It carries the ADAS point chosen
     * in PlayerActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 5:
                // Extras are read crossed: adas_setup_y goes into adas_setup_x, and the reverse.
                // This mirrors changeAdasSetting, which writes x under adas_setup_y, so the two
                // must change together. The defaults 240 and 106 are the same values the ADAS
                // reset row writes.
                mConfigData.adas_info.adas_setup_x = data.getIntExtra("adas_setup_y", 240);
                mConfigData.adas_info.adas_setup_y = data.getIntExtra("adas_setup_x", 106);
                // Rebuilds the third column from the second column's current selection, so the
                // display rows show the updated coordinates.
                loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                onClickBtnCancel();
                break;
            case R.id.btn_send:
                onClickBtnSend();
                break;
        }
    }

    /**
     * Asks for confirmation. On yes it sends the SD access command, marks the configuration for
     * formatting when ConfigManager says so, and starts the save; the no button does nothing.
     */
    private void onClickBtnSend() {
        SimpleDialog.showAlertDialog(
                getActivity(),
                getResources().getString(R.string.cfg_dlg_send_title),
                getResources().getString(R.string.cfg_dlg_send_msg),
                SimpleDialog.BtnMode.YES_NO,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigManager.sendAccessSDCmd();
                        if (ConfigManager.needSDFormat(mConfigData)) {
                            // This fragment sets forceFormat only here and never resets it, so the
                            // flag travels with this save.
                            mConfigData.forceFormat = 1L;
                        }

                        saveConfigurationToFTP();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
    }

    /**
     * Cancel drops all edits, because mConfigData is written back only through the send path.
     */
    private void onClickBtnCancel() {
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_menu1:
                onItemClickMenu1(position);
                break;
            case R.id.lv_menu2:
                onItemClickMenu2(position);
                break;
            case R.id.lv_menu3:
                onItemClickMenu3(position);
                break;
        }
    }

    /**
     * Handles first-column taps. Positions 0 and 1 open a settings category and show its first
     * item at once. Positions 2 and 3 empty the other columns and ask before resetting to defaults
     * or sending a format command, and 4 opens the password items; positions above 4 do nothing.
     * It is also called with 0 after a reset and when the load task finishes, to rebuild the view
     * from mConfigData.
     */
    private void onItemClickMenu1(final int position) {
        AlertDialog.Builder builder;

        Log.i(LOG_TAG, "onItemClickMenu1 " + position);
        if (position < 2) {
            mLvMenu1Adapter.select(position);
            // loadMenu2List resets the selection to -1, so selecting item 0 and loading its
            // options must come after it. Otherwise the second column would show no highlight and
            // the third would stay empty.
            loadMenu2List(position);

            mLvMenu2Adapter.select(0);
            loadMenu3List(0);
        } else if (position == 2) {
            // Highlights the action row and empties both other columns, so the user must pick a
            // category again afterwards. A confirmed reset does this itself through
            // onItemClickMenu1(0).
            mLvMenu1Adapter.select(position);
            mLvMenu2Adapter.clear();
            mLvMenu2Adapter.notifyDataSetChanged();
            mLvMenu3Adapter.clear();
            mLvMenu3Adapter.notifyDataSetChanged();

            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.cfg_dlg_reset_title));
            builder.setMessage(getResources().getString(R.string.cfg_dlg_reset_msg_1) + "\n" +
                    getResources().getString(R.string.cfg_dlg_reset_msg_2));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null configuration means the load failed; the reset shows the save-error
                    // toast and writes nothing.
                    if (mConfigData == null) {
                        Toast.makeText(
                                getActivity(), getResources().getString(R.string.cfg_save_err), Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        ConfigManager.setConfigurationDefault(mConfigData);
                        // Re-entering with position 0 reloads the basic category, so the reset
                        // values show immediately.
                        onItemClickMenu1(0);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else if (position == 3) {
            mLvMenu1Adapter.select(position);
            mLvMenu2Adapter.clear();
            mLvMenu2Adapter.notifyDataSetChanged();
            mLvMenu3Adapter.clear();
            mLvMenu3Adapter.notifyDataSetChanged();

            // Format is sent straight to the device on confirmation, independent of the edited
            // configuration and the send button.
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.cfg_dlg_sdfmt_title));
            builder.setMessage(getResources().getString(R.string.cfg_dlg_sdfmt_msg));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The completion toast appears once the command has been sent; a failure
                    // toast appears if sendFormatCmd throws.
                    // Socket commands run on a worker thread because Android does not allow
                    // network I/O on the main thread. UI updates come back through runOnUiThread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh CommandSocket per command. sendFormatCmd blocks this worker
                            // thread until it returns or throws IOException.
                            CommandSocket sock = new CommandSocket();
                            try {
                                sock.sendFormatCmd();

                                // getActivity() is null once the fragment is detached; the result
                                // is then dropped without any toast.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    getActivity(),
                                                    getResources().getString(R.string.cfg_dlg_sdfmt_complete) + "\n" +
                                                            getResources().getString(R.string.cfg_dlg_goto_start),
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                            // Two pops leave both this screen and the one below
                                            // it, then disconnectWiFiMgr is called. The password
                                            // and save paths end the same way on success.
                                            getFragmentManager().popBackStack();
                                            getFragmentManager().popBackStack();
                                            if (mWifiConnector != null) {
                                                mWifiConnector.disconnectWiFiMgr();
                                            }
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                // Failure leaves the screen open and only shows the format-failure
                                // toast.
                                Log.e(LOG_TAG, "onItemClickMenu1 IOException");
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    getActivity(),
                                                    getResources().getString(R.string.cfg_dlg_sdfmt_fail),
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    t.start();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else if (position == 4) {
            // Index 4 loads WIFI_CONFIGS, because loadMenu2List treats every index other than 0
            // and 1 as that category. It also sets mnSLvMenu1 to 4, for which loadMenu3List builds
            // nothing. loadMenu2List then resets the second column's selection to -1.
            mLvMenu1Adapter.select(position);
            mLvMenu2Adapter.select(0);
            loadMenu2List(position);
        }
    }

    /**
     * Handles second-column taps. Under the password category (first column at 4), position 0 runs
     * the change-password dialogs and 1 the reset. Any other category scrolls the third column
     * into view and loads that item's options.
     */
    private void onItemClickMenu2(final int position) {
        Log.i(LOG_TAG, "onItemClickMenu2 Idx=" + mLvMenu1Adapter.getSelectedIdx() + ", position=" + position);

        // The first column's selection, not mnSLvMenu1, decides the branch; after a tap on
        // position 4 both hold 4.
        if (mLvMenu1Adapter.getSelectedIdx() == 4) {
            mLvMenu2Adapter.select(position);

            if (position == 0) {
                // The dialog layout is inflated with the context held by WinyCamGlobal, while the
                // dialogs themselves are built on the activity.
                Context context = WinyCamGlobal.getInstance().getContext();

                // Built first but shown second. The input dialog's OK handler shows this
                // confirmation only after the new password passes validation and differs from the
                // stored one.
                final AlertDialog.Builder changePwdBuilder;
                final View dlg_input_pwd_layout = LayoutInflater.from(context).inflate(R.layout.dlg_input_pwd, null);
                final CheckBox auto_connect = (CheckBox) dlg_input_pwd_layout.findViewById(R.id.auto_connect);
                final EditText input = (EditText) dlg_input_pwd_layout.findViewById(R.id.edit_text);

                changePwdBuilder = new AlertDialog.Builder(getActivity());
                changePwdBuilder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_change));
                changePwdBuilder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_change_msg));
                changePwdBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state is saved before the command is sent, so it persists
                        // even if sendSetPasswordCmd then throws.
                        WinyCamGlobal.putIntPreference("AUTO_CONNECT", auto_connect.isChecked() ? 1 : 0);
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CommandSocket sock = new CommandSocket();

                                try {
                                    // Sends the bytes of mInputPassword in the platform default
                                    // charset; validation has already limited it to 8 characters.
                                    sock.sendSetPasswordCmd(mInputPassword.getBytes());

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getResources().getString(R.string.cfg_dlg_goto_start),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                                // The new password is stored in preferences only
                                                // after sendSetPasswordCmd returned without an
                                                // IOException.
                                                WinyCamGlobal.putStringPreference("WIFI_PASSWORD", mInputPassword);
                                                Log.e(LOG_TAG, "save password");
                                                getFragmentManager().popBackStack();
                                                getFragmentManager().popBackStack();
                                                mWifiConnector.disconnectWiFiMgr();
                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "onItemClickMenu2 IOException 1");
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getResources().getString(R.string.cfg_dlg_pwd_fail),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        t.start();
                    }
                });
                changePwdBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog.Builder inputPwdBuilder;
                // CONNECT_BY_WINY decides whether the saved password is prefilled. With 0, or with
                // no saved password, the field shows a hint instead.
                String savedPassword = WinyCamGlobal.getStringPreference("WIFI_PASSWORD");
                int connectByWiny = WinyCamGlobal.getIntPreference("CONNECT_BY_WINY");

                // The checkbox starts from the AUTO_CONNECT preference, where 1 means checked.
                auto_connect.setChecked(WinyCamGlobal.getIntPreference("AUTO_CONNECT") == 1);

                Log.w(LOG_TAG, "hasSavedPassword=" + (savedPassword != null) +
                        ",auto_connect=" + auto_connect.isChecked() +
                        ",connectByWiny=" + connectByWiny);

                input.setPrivateImeOptions("defaultInputmode=english;");

                if (savedPassword == null || connectByWiny == 0) {
                    input.setHint(R.string.cfg_dlg_pwd_hint);
                } else {
                    input.setText(savedPassword);
                }
                // Moves the cursor to the end of any prefilled text.
                input.setSelection(input.getText().length());

                inputPwdBuilder = new AlertDialog.Builder(getActivity());
                inputPwdBuilder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_change));
                // A stored value equal to "00000000", which is what a password reset writes,
                // switches the prompt to the change-password message.
                if (savedPassword != null &&
                        "00000000".equals(savedPassword)) {
                    inputPwdBuilder.setMessage(getResources().getString(R.string.cfg_dlg_chagne_password_msg));
                } else {
                    inputPwdBuilder.setMessage(getResources().getString(R.string.cfg_dlg_input_pwd_msg));
                }
                inputPwdBuilder.setView(dlg_input_pwd_layout);
                inputPwdBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Compared against the cleaned input below to tell an unchanged password
                        // from a new one.
                        String savedPassword = WinyCamGlobal.getStringPreference("WIFI_PASSWORD");

                        // Cleans the input in three passes. It strips Unicode separator characters
                        // at both ends, removes any left inside, then trims whitespace and control
                        // characters at the ends. For example, " ab cd1234 " becomes "abcd1234",
                        // which meets the required length of 8.
                        String inputPassword = input.getText().toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "");
                        inputPassword = inputPassword.replaceAll("\\p{Z}", "");
                        inputPassword = inputPassword.trim();
                        Log.e(LOG_TAG, "inputPassword length = " + inputPassword.length());
                        // The input is rejected when empty, not exactly 8 characters long, or
                        // containing a character outside the pattern's class. Only valid input
                        // reaches the comparisons with the stored password and auto-connect flag.
                        if (inputPassword.compareTo("") == 0 ||
                                inputPassword.length() != 8 ||
                                inputPassword.matches(".*[^\uac00-\ud7a3xfe0-9a-zA-Z\\s].*") ||
                                inputPassword.matches("\\s")) {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.cfg_dlg_input_invalid),
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else if (inputPassword.equals(savedPassword) &&
                                (auto_connect.isChecked() == (WinyCamGlobal.getIntPreference("AUTO_CONNECT") == 1))) {
                            // Same password and unchanged auto-connect: nothing to send or save.
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.cfg_dlg_pwd_no_changes),
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else if (inputPassword.equals(savedPassword) &&
                                (auto_connect.isChecked() != (WinyCamGlobal.getIntPreference("AUTO_CONNECT") == 1))) {
                            // Same password with a toggled checkbox only updates the local
                            // AUTO_CONNECT preference; no command is sent.
                            WinyCamGlobal.putIntPreference("AUTO_CONNECT", auto_connect.isChecked() ? 1 : 0);
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.cfg_changed_auto_connect),
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            // A different password is parked in mInputPassword for the
                            // confirmation dialog, whose OK handler reads it on the worker thread.
                            mInputPassword = inputPassword;
                            changePwdBuilder.show();
                        }
                    }
                });
                inputPwdBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                inputPwdBuilder.show();

            } else if (position == 1) {
                // Reset asks for confirmation, then calls sendResetPasswordCmd on a worker thread.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_reset));
                builder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_reset_dialog));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CommandSocket sock = new CommandSocket();
                                try {
                                    sock.sendResetPasswordCmd();

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getResources().getString(R.string.cfg_dlg_goto_start),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                                // After a successful reset, the local state is set
                                                // to the password "00000000" with auto-connect off.
                                                // That stored value later makes the input dialog
                                                // show the change-password message.
                                                WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "00000000");
                                                WinyCamGlobal.putIntPreference("AUTO_CONNECT", 0);
                                                getFragmentManager().popBackStack();
                                                getFragmentManager().popBackStack();
                                                mWifiConnector.disconnectWiFiMgr();
                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "onItemClickMenu2 IOException 2");
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getResources().getString(R.string.cfg_dlg_pwd_fail),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        t.start();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        } else {
            // Scrolls 800 pixels right over 700 ms so the third column comes into view. It runs
            // 100 ms later, after the lists below have been updated.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofInt(mScrollView, "scrollX", 800)
                            .setDuration(700)
                            .start();
                }
            }, 100L);
            // The second column's selection must be set here: onItemClickMenu3 reads it later to
            // decide which field a tap changes.
            mLvMenu2Adapter.select(position);

            // This preset matters only for the system category, where loadMenu3List keeps the
            // third column's current highlight. Item 3 therefore starts on row 1, the first
            // editable ratio. For basic items, loadMenu3List overrides the preset with the stored
            // value.
            if (mLvMenu2Adapter.getSelectedIdx() == 3) {
                mLvMenu3Adapter.select(1);
            } else {
                mLvMenu3Adapter.select(0);
            }
            loadMenu3List(position);
        }
    }

    /**
     * Handles third-column taps. For basic items, the tapped position is stored directly in the
     * ConfigData field of the item selected in the second column, using the same numbering as
     * loadMenu3List. For system items, taps open number pickers or reset values. Nothing reaches
     * the device until send is pressed.
     */
    private void onItemClickMenu3(int position) {
        // Labels for picker values 0 to 10; a stored brightness or sharpness of 50 (value 5) shows
        // as "0".
        String[] disp_values = {"-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5"};
        Log.i(LOG_TAG, "onItemClickMenu3 " + position);
        // The branch follows the first column's selection, which equals mnSLvMenu1 whenever
        // category 0 or 1 is shown, since onItemClickMenu1 sets both together.
        if (mLvMenu1Adapter.getSelectedIdx() == 0) {
            // Stays true for every item from 0 to 24, so the tapped row is highlighted even when
            // an unsupported item left its field unchanged.
            boolean refresh_menu3_adapter = true;
            switch (mLvMenu2Adapter.getSelectedIdx()) {
                case 0: {
                    mConfigData.statusUseEventMode = position;
                    break;
                }
                case 1: {
                    mConfigData.statusFrontCameraQuility = position;
                    break;
                }
                case 2: {
                    mConfigData.statusBackCameraQuility = position;
                    break;
                }
                case 3: {
                    mConfigData.statusMotionSensitive = position;
                    break;
                }
                case 4: {
                    mConfigData.statusImpactSensitiveParking = position;
                    break;
                }
                case 5: {
                    mConfigData.statusImpactSensitiveDriving = position;
                    break;
                }
                // Position 0 is the off row: it sets the speaker flag to 0, any other position
                // sets it to 1, and the position is also kept as the volume. loadMenu3List shows
                // row 0 while the flag is off. Case 7 uses the same scheme for the microphone.
                case 6: {
                    if (position == 0) {
                        mConfigData.statusSpeakerOnOff = 0;
                    } else {
                        mConfigData.statusSpeakerOnOff = 1;
                    }
                    mConfigData.statusSpeakerVolume = position;
                    break;
                }
                case 7: {
                    if (position == 0) {
                        mConfigData.statusMic = 0;
                    } else {
                        mConfigData.statusMic = 1;
                    }
                    mConfigData.statusMicVolume = position;
                    break;
                }
                // With cut-off time support, rows 0 to 5 are voltages and later rows are timers.
                // Row 7 stores voltage 5 and cut-off time 2, and row 3 stores voltage 3 and time
                // 0. loadMenu3List rebuilds the row as voltage plus time, 5 + 2 = 7.
                case 8: {
                    if (WinyCamGlobal.isCutOffVoltageAndTimeSupported()) {
                        if (position > 5) {
                            mConfigData.statusVoltage = 5;
                            mConfigData.statusCutoffTime = position - 5;
                        } else {
                            mConfigData.statusVoltage = position;
                            mConfigData.statusCutoffTime = 0;
                        }
                    } else {
                        mConfigData.statusVoltage = position;
                    }

                    break;
                }
                case 9: {
                    mConfigData.tempProtect = position;
                    break;
                }
                case 10: {
                    // Ignored on none-LCD models, whose list shows BCFG_NOT_SUPPORTED. Cases 12,
                    // 18, 23 and 24 guard their writes with support checks that loadMenu3List also
                    // consults.
                    if (!WinyCamGlobal.getInstance().isNoneLcdModel()) {
                        mConfigData.statusLcdTime = position;
                    }
                    break;
                }
                case 11: {
                    mConfigData.LCDFlicker = position;
                    break;
                }
                case 12: {
                    if (WinyCamGlobal.getInstance().isSpeedTypeSupported()) {
                        mConfigData.gpsConfigInfo.speed_type = position;
                    }
                    break;
                }
                case 13: {
                    mConfigData.statusUseLED = position;
                    break;
                }
                case 14: {
                    mConfigData.statusUseDualChannel = position;
                    break;
                }
                case 15: {
                    if (mConfigData.devInfo.language == 0) {
                        // The speed alarm can be changed only while the language index is 0,
                        // mirroring loadMenu3List. Changing the language in case 17 therefore also
                        // decides whether this item is editable.
                        mConfigData.gpsConfigInfo.statusSpeedAlarmOnOff = position;
                    }
                    break;
                }
                case 16: {
                    mConfigData.statusDaylight = position;
                    break;
                }
                case 17: {
                    mConfigData.devInfo.language = position;
                    break;
                }
                case 18: {
                    if (!WinyCamGlobal.getInstance().isWifiSettingNotSupported()) {
                        mConfigData.statusWifi = position;
                    }
                    break;
                }
                case 19: {
                    mConfigData.adas_info.adas_run_speed = position;
                    break;
                }
                case 20: {
                    mConfigData.adas_info.adas_warning = position;
                    break;
                }
                case 21: {
                    // Rows 1 and 2 only display the coordinates and are built disabled. Row 0
                    // opens PlayerActivity in ADAS mode with the current point, and row 3 restores
                    // 240 and 106 and redraws. After case 3, execution runs on into case 1's empty
                    // break.
                    if (WinyCamGlobal.isAdasSettingSupported()) {
                        switch (position) {
                            case 0:
                                changeAdasSetting((int) mConfigData.adas_info.adas_setup_x,
                                        (int) mConfigData.adas_info.adas_setup_y);
                                break;
                            case 3:
                                mConfigData.adas_info.adas_setup_x = 240L;
                                mConfigData.adas_info.adas_setup_y = 106L;
                                loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                            case 1: break;
                            case 2: break;
                        }
                    }
                    break;
                }
                case 22: {
                    mConfigData.adas_info.adas_fvsa = position;
                    break;
                }
                case 23: {
                    if (WinyCamGlobal.isTimeLapsSupported()) {
                        mConfigData.statusTimeLaps = position;
                    }
                    break;
                }
                case 24: {
                    if (WinyCamGlobal.isParkingModeSupported()) {
                        mConfigData.status_parking_mode = position;
                    }
                    break;
                }
                default:
                    // Item indices past 24 change nothing and leave the highlight as it was.
                    refresh_menu3_adapter = false;
                    break;
            }
            if (refresh_menu3_adapter) {
                // Only the highlight changes here; the option labels are not rebuilt.
                mLvMenu3Adapter.select(position);
            }
        } else if (mLvMenu1Adapter.getSelectedIdx() == 1) {
            // Cases 1 to 3 set the highlight themselves. Case 0 redraws through loadMenu3List
            // after the picker's OK.
            switch (mLvMenu2Adapter.getSelectedIdx()) {
                case 0: {
                    // Finds the picker index of the stored offset by parsing each entry's hour
                    // part, for example "-03" gives -3 at index 15. If nothing matches, the picker
                    // starts at index 0.
                    int numberPickerIndex = 0;

                    for (int i = 0; i < SCFG_TIME_ZONE.length; i++) {
                        String[] splited = SCFG_TIME_ZONE[i].split(":");
                        if (splited.length > 1) {
                            try {
                                // Only the plus sign is stripped before parsing; parseInt handles
                                // the leading minus of negative offsets itself.
                                splited[0] = splited[0].replace("+", "");
                                int parsed = Integer.parseInt(splited[0]);
                                if (parsed == mConfigData.timeZone) {
                                    numberPickerIndex = i;
                                    break;
                                }
                            } catch (NumberFormatException e) {
                                Log.e(LOG_TAG, "NumberFormatException 1");
                            }
                        }
                    }
                    Log.d(LOG_TAG, "numberPickerIndex=" + numberPickerIndex);
                    // The picker spans indices 0 to 23 and uses the offset strings as labels; the
                    // OK handler reads the chosen index from the dialog's NumberPicker.
                    NumberPickerDialog.show(
                            getActivity(),
                            mRootView,
                            SYSTEM_CONFIGS[0],
                            0,
                            SCFG_TIME_ZONE.length - 1,
                            numberPickerIndex,
                            SCFG_TIME_ZONE,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                    // The chosen index is converted back the same way ("+05:00"
                                    // gives 5), and the single display row is then rebuilt.
                                    String[] splited = SCFG_TIME_ZONE[np.getValue()].split(":");
                                    splited[0] = splited[0].replace("+", "");
                                    if (splited.length > 1) {
                                        try {
                                            mConfigData.timeZone = Integer.parseInt(splited[0]);
                                        } catch (NumberFormatException e) {
                                            Log.e(LOG_TAG, "NumberFormatException 2");
                                        }
                                    }
                                    loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                }
                            }
                    );
                    break;
                }
                case 1: {
                    // DST is the only system item whose tap writes straight to the configuration.
                    mConfigData.statusIsDST = position;

                    mLvMenu3Adapter.select(position);
                    break;
                }
                case 2: {
                    // Row 0 opens the brightness picker, row 1 the sharpness picker, and row 2
                    // resets both.
                    mLvMenu3Adapter.select(position);

                    switch (position) {
                        case 0: {
                            // Brightness is kept as 0 to 100 in steps of 10. Dividing gives picker
                            // value 0 to 10, and OK multiplies back, so picker 7 stores 70 and is
                            // labelled "+2".
                            int brightness = mConfigData.cameraInfo[0].brightness / 10;
                            NumberPickerDialog.show(
                                    getActivity(),
                                    mRootView,
                                    SCFG_SENSOR[position],
                                    0,
                                    10,
                                    brightness,
                                    disp_values,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                            mConfigData.cameraInfo[0].brightness = np.getValue() * 10;
                                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                        }
                                    }
                            );
                            break;
                        }
                        case 1: {
                            // Same scale as brightness: a stored sharpness of 30 opens the picker
                            // on 3, labelled "-2".
                            int sharpness = mConfigData.cameraInfo[0].sharpness / 10;
                            NumberPickerDialog.show(
                                    getActivity(),
                                    mRootView,
                                    SCFG_SENSOR[position],
                                    0,
                                    10,
                                    sharpness,
                                    disp_values,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                            Log.d(LOG_TAG, "select value = " + np.getValue());
                                            mConfigData.cameraInfo[0].sharpness = np.getValue() * 10;
                                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                        }
                                    }
                            );
                            break;
                        }
                        case 2: {
                            // Both go back to 50, which is picker value 5 and is shown as "0".
                            mConfigData.cameraInfo[0].brightness = 50;
                            mConfigData.cameraInfo[0].sharpness = 50;
                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // Event ratios are percentages in steps of 5, mapped to picker values by
                    // (ratio − 5) / 5, so 20 gives 3. On OK, a value v stores v × 5 + 5, so 3
                    // gives 20 again. The picker minimum of 1 corresponds to 10 percent.
                    int remain_auto, remain_park;
                    String[] values = new String[]
                            {"10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80"};
                    // Highlights the tapped row. Row 0, the free-space display, has no case and
                    // opens nothing.
                    mLvMenu3Adapter.select(position);
                    switch (position) {
                        case 1: {
                            int min = 1;
                            remain_auto = (int) ((mConfigData.autoEventRatio - 5) / 5);
                            remain_park = (int) ((mConfigData.parkEventRatio - 5) / 5);
                            // The upper bound leaves room for the other ratio. With parkEventRatio
                            // 20, remain_park is 3 and max is 13, so the auto ratio can reach 70
                            // and free space stays at 100 − 70 − 20 = 10.
                            int max = 15 - remain_park + 1;
                            Log.d(LOG_TAG, "remain_auto=" + remain_auto + ", remain_park=" + remain_park);
                            NumberPickerDialog.show(
                                    getActivity(),
                                    mRootView,
                                    SCFG_SDCARD[position],
                                    min,
                                    max,
                                    remain_auto,
                                    values,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                            mConfigData.autoEventRatio = np.getValue() * 5 + 5;
                                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                        }
                                    }
                            );
                            break;
                        }
                        case 2: {
                            int min = 1;
                            remain_auto = (int) ((mConfigData.autoEventRatio - 5) / 5);
                            remain_park = (int) ((mConfigData.parkEventRatio - 5) / 5);
                            // Same bound in the other direction: an auto ratio of 30 gives
                            // remain_auto 5 and max 11, so the park ratio can reach 60.
                            int max = 15 - remain_auto + 1;
                            Log.d(LOG_TAG, "remain_auto=" + remain_auto + ", remain_park=" + remain_park);
                            NumberPickerDialog.show(
                                    getActivity(),
                                    mRootView,
                                    SCFG_SDCARD[position],
                                    min,
                                    max,
                                    remain_park,
                                    values,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                            mConfigData.parkEventRatio = np.getValue() * 5 + 5;
                                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                        }
                                    }
                            );
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens PlayerActivity on the front live source in ADAS mode with request code 0;
     * onActivityResult acts only on result code 5.
     */
    private void changeAdasSetting(int x, int y) {
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_SRC, new String[] {PlayerActivity.EXTRA_SRC_LIVE_FRONT});
        // x goes out under adas_setup_y and y under adas_setup_x, matching the crossed reads in
        // onActivityResult.
        intent.putExtra("adas_setup_y", x);
        intent.putExtra("adas_setup_x", y);
        intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_ADAS);
        startActivityForResult(intent, 0);
    }

    private void loadMenu1List() {
        Log.d(LOG_TAG, "loadMenu1List");
        // The first column is filled once and never rebuilt.
        setStringsToListAdapter(CONFIGS, mLvMenu1Adapter);
        mLvMenu1Adapter.notifyDataSetChanged();
    }

    /**
     * Fills the second column for a category and records it in mnSLvMenu1. It also empties the
     * third column and clears both highlights, so callers that want an item shown must select and
     * load it afterwards.
     */
    private void loadMenu2List(int idx) {
        Log.d(LOG_TAG, "loadMenu2List " + idx);
        mnSLvMenu1 = idx;
        if (idx == 0) { // 기본설정
            setStringsToListAdapter(BASIC_CONFIGS, mLvMenu2Adapter);
        } else if (idx == 1) { // 시스템설정
            setStringsToListAdapter(SYSTEM_CONFIGS, mLvMenu2Adapter);
        } else { // 암호설정
            setStringsToListAdapter(WIFI_CONFIGS, mLvMenu2Adapter);
        }
        // -1 clears any previous highlight, so an item index from the old category is not shown
        // against the new list.
        mLvMenu2Adapter.select(-1);
        mLvMenu2Adapter.notifyDataSetChanged();

        // 다른 항목을 선택했을경우는 3단에 있는 모든 설정값을 지운다.
        mLvMenu3Adapter.clear();
        mLvMenu3Adapter.select(-1);
        mLvMenu3Adapter.notifyDataSetChanged();
    }

    /**
     * Builds the third column for item idx of the category in mnSLvMenu1. For basic settings it
     * picks an option array and highlights the stored value. For system settings it builds rows
     * that show current values and keeps the existing highlight.
     */
    private void loadMenu3List(int idx) {
        Log.d(LOG_TAG, "loadMenu3List idx=" + idx + ", mnSLvMenu1=" + mnSLvMenu1);

        // The load task calls onItemClickMenu1(0) even on failure; this guard keeps the third
        // column empty in that case.
        if (mConfigData == null) return;

        if (mnSLvMenu1 == 0) {
            String[] menuset = null;
            // -1 means no row highlighted; it stays -1 for unavailable items that set no stored
            // value.
            int select = -1;
            switch (idx) {
                case 0: // 사고감지모드
                    menuset = BCFG_USE_EVENT_MODE;
                    select = (int) mConfigData.statusUseEventMode;
                    break;
                case 1: // 전방해상도
                    menuset = BCFG_FRONT_CAMERA_QUILITY;
                    select = (int) mConfigData.statusFrontCameraQuility;
                    break;
                case 2: // 후방해상도
                    menuset = BCFG_BACK_CAMERA_QUILITY;
                    select = (int) mConfigData.statusBackCameraQuility;
                    break;
                case 3: // 정지감지민감도
                    menuset = BCFG_MOTION_SENSITIVE;
                    select = (int) mConfigData.statusMotionSensitive;
                    break;
                case 4: // 파킹모드충격
                    menuset = BCFG_IMPACT_SENSITIVE_PARKING;
                    select = (int) mConfigData.statusImpactSensitiveParking;
                    break;
                case 5: // 주행모드충격
                    menuset = BCFG_IMPACT_SENSITIVE_DRIVING;
                    select = (int) mConfigData.statusImpactSensitiveDriving;
                    break;
                case 6: // 스피커볼륨
                    menuset = BCFG_SPEAKER_VOLUME;
                    // With the speaker flag at 0, the off row is highlighted whatever volume is
                    // stored.
                    if (mConfigData.statusSpeakerOnOff == 0) {
                        select = 0;
                    } else {
                        select = (int) mConfigData.statusSpeakerVolume;
                    }
                    break;
                case 7: // 마이크볼륨
                    menuset = BCFG_MIC_VOLUME;
                    if (mConfigData.statusMic == 0) {    // 0 is OFF
                        select = 0;
                    } else {
                        select = (int) mConfigData.statusMicVolume;
                    }
                    break;
                case 8: // 차단전압 및  타이머
                    menuset = BCFG_VOLTAGE;
                    if (WinyCamGlobal.isCutOffVoltageAndTimeSupported()) {
                        // Inverse of case 8 in onItemClickMenu3: voltage 5 with cut-off time 2
                        // gives row 7, and with time 0 the row is the voltage itself.
                        select = (int) mConfigData.statusVoltage + (int) mConfigData.statusCutoffTime;
                    } else {
                        select = (int) mConfigData.statusVoltage;
                    }

                    break;
                case 9: // 온도보호
                    menuset = BCFG_TEMP_PROTECT;
                    select = (int) mConfigData.tempProtect;
                    break;
                case 10: // 액정화면제어
                    // On none-LCD models the not-supported row is shown with no highlight.
                    if (WinyCamGlobal.getInstance().isNoneLcdModel()) {
                        menuset = BCFG_NOT_SUPPORTED;
                    } else {
                        menuset = BCFG_LCD_SCREEN;
                        select = (int) mConfigData.statusLcdTime;
                    }
                    break;
                case 11: // LCD flicker 설정
                    menuset = BCFG_LCD_FLICKER_SETTING;
                    select = (int) mConfigData.LCDFlicker;
                    break;
                case 12: // 속도단위
                    if (WinyCamGlobal.getInstance().isSpeedTypeSupported()) {
                        menuset = BCFG_SPEED_TYPE;
                        select = (int) mConfigData.gpsConfigInfo.speed_type;
                    } else {
                        menuset = BCFG_NOT_SUPPORTED;
                        select = 0;
                    }
                    break;
                case 13: // 경광등사용
                    menuset = BCFG_USE_LED;
                    select = (int) mConfigData.statusUseLED;
                    break;
                case 14: // 2채널사용
                    menuset = BCFG_USE_DUAL_CHANNEL;
                    select = (int) mConfigData.statusUseDualChannel;
                    break;
                case 15: // 속도경고
                    // Only language index 0 offers the speed alarm; any other language shows the
                    // not-supported row with no highlight.
                    if (mConfigData.devInfo.language == 0) {
                        menuset = BCFG_SPEED_ALARM;
                        select = (int) mConfigData.gpsConfigInfo.statusSpeedAlarmOnOff;
                    } else {
                        menuset = BCFG_NOT_SUPPORTED;
                    }
                    break;
                case 16: // 주야간자동전환
                    menuset = BCFG_DAYLIGHT;
                    select = (int) mConfigData.statusDaylight;
                    break;
                case 17: // 언어선택
                    menuset = BCFG_LANGUAGE;
                    select = (int) mConfigData.devInfo.language;
                    break;
                case 18: //Wifi set
                    if (WinyCamGlobal.getInstance().isWifiSettingNotSupported()) {
                        menuset = BCFG_NOT_SUPPORTED;
                    } else {
                        menuset = BCFG_WIFI;
                        select = (int) mConfigData.statusWifi;
                    }
                    break;
                case 19: // ADAS 감지
                    if (WinyCamGlobal.isAdasSettingSupported()) {
                        menuset = BCFG_ADAS_SPEED;
                        select = (int) mConfigData.adas_info.adas_run_speed;
                    } else {
                        menuset = BCFG_NOT_SUPPORTED;
                    }
                    break;
                case 20:    // ADAS 경고
                    if (WinyCamGlobal.isAdasSettingSupported()) {
                        menuset = BCFG_ADAS_WARING;
                        select = (int) mConfigData.adas_info.adas_warning;
                    } else {
                        menuset = BCFG_NOT_SUPPORTED;
                    }
                    break;
                case 21:    // ADAS SETUP
                    // The ADAS setup rows are built here and the method returns early, so no
                    // stored value is highlighted for this item. Rows 1 and 2 show the coordinates
                    // and are disabled, so only rows 0 and 3 act on a tap.
                    if (WinyCamGlobal.isAdasSettingSupported()) {
                        menuset = BCFG_ADAS_SETTING;

                        mLvMenu3Adapter.clear();
                        for(int i = 0; i < menuset.length; i++) {
                            boolean enable = true;

                            String str = null;
                            switch(i) {
                                case 0:
                                    enable = true;
                                    str = menuset[i];
                                    break;
                                case 1:
                                    enable = false;
                                    str = menuset[i] + " : " + mConfigData.adas_info.adas_setup_x;
                                    break;
                                case 2:
                                    enable = false;
                                    str = menuset[i] + " : " + mConfigData.adas_info.adas_setup_y;
                                    break;
                                case 3:
                                    enable = true;
                                    str = menuset[i];
                                    break;
                            }
                            // Array entries past index 3 get no text and are left out.
                            if(str != null)
                                mLvMenu3Adapter.add(new ConfigListAdapter.Item(str, enable));
                        }
                        mLvMenu3Adapter.notifyDataSetChanged();
                        return;
                    } else {
                        menuset = BCFG_NOT_SUPPORTED;
                    }
                    break;
                case 22:    // ADAS FVSA
                    if (WinyCamGlobal.isAdasSettingSupported()) {
                        menuset = BCFG_ADAS_FVSA;
                        select = (int) mConfigData.adas_info.adas_fvsa;
                    } else {
                        menuset = BCFG_NOT_SUPPORTED;
                    }
                    break;
                case 23:    // Timelapse Recording
                    if(WinyCamGlobal.isTimeLapsSupported()) {
                        menuset = BCFG_RECORDING_SETTING;
                        select = (int) mConfigData.statusTimeLaps;
                    } else
                        menuset = BCFG_NOT_SUPPORTED;
                    break;
                case 24:    // Parking mode
                    if(WinyCamGlobal.isParkingModeSupported()) {
                        menuset = BCFG_PARKING_MODE;
                        select = (int) mConfigData.status_parking_mode;
                    } else
                        menuset = BCFG_PARKING_MODE;
                    break;
                default:
                    menuset = BCFG_NOT_SUPPORTED;
                    break;
            }

            // Every case assigns menuset, so this holds whenever the switch completes; the ADAS
            // setup case returns before reaching it.
            if (menuset != null) {
                setStringsToListAdapter(menuset, mLvMenu3Adapter);
                mLvMenu3Adapter.select(select);
                mLvMenu3Adapter.notifyDataSetChanged();
            }
        } else if (mnSLvMenu1 == 1) {
            String[] menuset = null;
            // The current highlight is kept by default, so the preset made in onItemClickMenu2
            // survives (row 1 for the SD card item, row 0 otherwise). Only DST replaces it with a
            // stored value.
            int select = mLvMenu3Adapter.getSelectedIdx();
            String[] disp_values = {"-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5"};
            switch (idx) {
                case 0: // 시간대
                    mLvMenu3Adapter.clear();

                    StringBuffer sb = new StringBuffer();
                    sb.append(SYSTEM_CONFIGS[0] + " : ");

                    // The sign is added separately because %02d is applied to the absolute value:
                    // -3 becomes "-03:00", and 0 becomes "+00:00".
                    if (mConfigData.timeZone >= 0) sb.append("+");
                    else sb.append("-");

                    sb.append(String.format("%02d:00", Math.abs(mConfigData.timeZone)));

                    // A single row; any tap on it opens the time-zone picker in onItemClickMenu3.
                    mLvMenu3Adapter.add(new ConfigListAdapter.Item(sb.toString()));
                    break;
                case 1: // IsDST
                    menuset = SCFG_IS_DST;
                    select = (int) mConfigData.statusIsDST;
                    // The stored DST flag replaces the kept highlight.
                    setStringsToListAdapter(menuset, mLvMenu3Adapter);
                    break;
                case 2: // sensors
                    menuset = SCFG_SENSOR;
                    mLvMenu3Adapter.clear();
                    for (int i = 0; i < menuset.length; i++) {
                        String str = null;
                        switch (i) {
                            case 0:
                                // Sensor rows show the picker label for the stored value, so a
                                // brightness of 50 gives index 5 and the label "0".
                                str = menuset[i] + " : " + disp_values[mConfigData.cameraInfo[0]
                                        .brightness / 10];
                                break;
                            case 1:
                                str = menuset[i] + " : " + disp_values[mConfigData.cameraInfo[0]
                                        .sharpness / 10];
                                break;
                            case 2:
                                str = menuset[i];
                                break;
                        }
                        if (str != null) {
                            mLvMenu3Adapter.add(new ConfigListAdapter.Item(str));
                        }
                    }
                    break;
                case 3: // sdcard
                    menuset = SCFG_SDCARD;
                    mLvMenu3Adapter.clear();
                    for (int i = 0; i < menuset.length; i++) {
                        String str = null;
                        boolean enable = true;
                        switch (i) {
                            case 0:
                                // free space = 100 - auto event - park event
                                str = menuset[i] + " : " + (100 - mConfigData.autoEventRatio -
                                        mConfigData.parkEventRatio);
                                // The free-space row is derived, for example ratios 20 and 30
                                // leave 50, so it is built disabled. The two ratio rows stay
                                // enabled and open pickers in onItemClickMenu3.
                                enable = false;
                                break;
                            case 1:
                                str = menuset[i] + " : " + mConfigData.autoEventRatio;
                                break;
                            case 2:
                                str = menuset[i] + " : " + mConfigData.parkEventRatio;
                                break;
                        }
                        if (str != null) {
                            mLvMenu3Adapter.add(new ConfigListAdapter.Item(str, enable));
                        }
                    }
                    break;
                default:
                    break;
            }
            // Applied after every system item; for the time zone it is row 0, preset by
            // onItemClickMenu2.
            mLvMenu3Adapter.select(select);
            mLvMenu3Adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null array leaves the adapter untouched; otherwise the adapter is cleared and refilled,
     * and callers must still call notifyDataSetChanged.
     */
    private void setStringsToListAdapter(String[] arr, ConfigListAdapter adapter) {
        if (arr != null) {
            adapter.clear();
            for (int i = 0; i < arr.length; i++) {
                adapter.add(new ConfigListAdapter.Item(arr[i]));
            }
        }
    }

    /**
     * Loads the configuration for the connected model type on the thread pool behind a progress
     * dialog. The result is stored in mConfigData from the worker thread and first read on the UI
     * thread in onPostExecute.
     */
    private void loadConfigurationFromFTP() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A dialog still open from an earlier task is dismissed before a new one takes the
                // field.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.cfg_loading));
                mProgressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // A null result is reported as failure. Otherwise getUnchangeableDefaultValue is
                // applied before any list reads the data.
                mConfigData = ConfigManager.loadConfigurationFromFTP(mFWVerBlackbox.modeltype);
                if (mConfigData == null) {
                    return false;
                } else {
                    ConfigManager.getUnchangeableDefaultValue(mConfigData);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (isCancelled()) return;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // Runs on failure too. The category lists are built, but loadMenu3List returns
                // early because mConfigData is null, and the screen is then popped.
                onItemClickMenu1(0);
                if (!result) {
                    if (getActivity() != null)
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.cfg_dlg_pwd_fail),
                                Toast.LENGTH_SHORT
                        ).show();

                    // getFragmentManager() returns null once the fragment is detached, hence the
                    // check before popping.
                    if (getFragmentManager() != null)
                        getFragmentManager().popBackStack();
                } else {
                    if (getActivity() != null) Toast.makeText(
                            getActivity(), getResources().getString(R.string.cfg_loading_completed), Toast.LENGTH_SHORT
                    ).show();
                }

                super.onPostExecute(result);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes mConfigData back for the connected model type on the thread pool; ConfigManager
     * returns a negative number on error.
     */
    private void saveConfigurationToFTP() {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.cfg_saving));
                mProgressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // mConfigData is read on the worker thread while the progress dialog is shown.
                int errno = ConfigManager.saveConfigurationToFTP(mConfigData, mFWVerBlackbox.modeltype);
                // Negative values are logged here and become the error toast in onPostExecute.
                if (errno < 0) {
                    Log.e(LOG_TAG, "saveConfigurationToFTP errno =" + errno);
                }
                return errno;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // This is posted to the view's queue; once the screen has been left there is no view
                // and nothing to update.
                if (getView() == null) {
                    return;
                }
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }

                        // On failure, one pop leaves this screen and the connection stays up. On
                        // success, two pops and disconnectWiFiMgr follow, as on the format and
                        // password paths.
                        if (result < 0) {
                            if (getActivity() != null) {
                                Toast.makeText(
                                        getActivity(),
                                        getResources().getString(R.string.cfg_save_err),
                                        Toast.LENGTH_SHORT
                                ).show();
                                getFragmentManager().popBackStack();
                            }
                        } else {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_ok), Toast.LENGTH_SHORT).show();
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                            mWifiConnector.disconnectWiFiMgr();
                        }
                    }
                });
                super.onPostExecute(result);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
