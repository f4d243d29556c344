/*
 * Shows a dialog that keeps requesting Wi‑Fi scans, lists the networks whose SSIDs pass
 * WinyCamGlobal.isValidSSID, and drives the connection to one of them. A background thread calls
 * WifiScanner.startScan every second until onScanComplete stops it. onScanComplete then fills the
 * adapter and either handles a single match directly or reveals the list for the user to pick.
 * inputPasswordProc starts each connection, with the saved password or one typed into an
 * AlertDialog. Wi‑Fi state callbacks update each row's status text, save the password and connect
 * flag on success, and pass the connected SSID to the OnClickBtnNext listener.
 */
package com.landavia.winycam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import com.landavia.winycam.WifiListAdapter.Item;

import kr.co.greenia.widget.SimpleToast;

import vn.com.mirotra.letsview.R;

/**
 * The dialog is its own listener for scan completion, row clicks, Wi‑Fi state and the Next button,
 * so all callbacks share the fields below. onCreate must run before any callback, because it
 * builds the adapter and the views they touch.
 */
@SuppressLint("InflateParams")
public class WifiSelectionDialog extends Dialog implements
        WifiScanner.OnScanComplete, AdapterView.OnItemClickListener,
        WifiStateReceiver.OnReceiveWifiState, View.OnClickListener {
    /**
     * Receives this dialog and the SSID once a connection is confirmed, either already present at
     * scan time or reported by a state callback. Both paths call it without a null check, so a
     * listener must be set before the dialog is shown.
     */
    public interface OnClickBtnNext {
        void onClickBtnNext(WifiSelectionDialog dialog,
                String currentConnectedSSID);
    }

    private static final String LOG_TAG = WifiSelectionDialog.class
            .getSimpleName();

    private ListView mLvWifi;

    private TextView mTxtTry, mTxtNotice;
    private Button mBtnNext;
    private OnClickBtnNext mOnClickBtnNext;

    /**
     * Holds the filtered scan results. It is cleared and refilled on each scan completion, and
     * state callbacks rewrite each Item.mDescription to show per-network status.
     */
    private WifiListAdapter mLvWifiAdapter;

    private Context mContext;
    private Resources mResources;

    private WifiScanner mWifiScanner;
    private WifiConnector mWifiConnector;
    private WifiStateReceiver mWifiStateReceiver;
    private WifiManager mWifiManager;

    private SimpleToast mToast;
    /**
     * Created in onCreate; stopped by quit() once results arrive or the dialog is dismissed.
     */
    private WifiScanStartThread mWifiScanStartThread;
    /**
     * Set only when a scan yields exactly one valid network. When non-null it selects the
     * direct-connect branch of onScanComplete, and it is the fallback target in the password OK
     * handler when no item is given.
     */
    private ScanResult mScanResult;

    /**
     * The password last entered or loaded for auto-connect. It is written to the WIFI_PASSWORD
     * preference only when a connected state is reported.
     */
    private String mInputPassword = null;
    /**
     * The current password prompt, kept so that dismiss(), the Next button and the back key can
     * close it; it is set back to null after each close.
     */
    private AlertDialog mPasswordAlert = null;
    /**
     * Becomes true once this dialog starts a connection itself. Connected callbacks store it as
     * CONNECT_BY_WINY 1 or 0.
     */
    private boolean mConnectByWinyCam = false;

    /**
     * Repeats startScan once per second until quit() is called, so scans keep being requested
     * until the first onScanComplete stops the thread.
     */
    private class WifiScanStartThread extends Thread {
        /**
         * Written by quit() on the calling thread and read by the loop. The interrupt in quit()
         * wakes the sleep so the loop rechecks the flag.
         */
        boolean quit = false;

        @Override
        public void run() {
            while (!quit) {
                mWifiScanner.startScan();
                Log.d(LOG_TAG, "startScan");
                try {
                    // The one-second pause paces the requests. An interrupt ends it early, and the
                    // loop condition is then checked again.
                    sleep(1000);
                } catch (InterruptedException e) {
                    Log.i(LOG_TAG, "retry startScan end after 1000ms");
                }
            }
        }

        /**
         * Sets the flag, interrupts the sleep and unregisters the scanner's receiver as part of
         * stopping.
         */
        public void quit() {
            quit = true;
            Log.d(LOG_TAG, "startScan quit");
            interrupt();
            mWifiScanner.unregisterReceiver();
        }
    }

    /**
     * Creates the scanner, connector and state receiver but registers nothing. Scan registration
     * happens in onCreate, and Wi‑Fi state registration after the first scan result.
     */
    public WifiSelectionDialog(Context context) {
        super(context);

        mContext = context;
        mResources = context.getResources();

        mWifiScanner = new WifiScanner(mContext);
        mWifiConnector = new WifiConnector(mContext);
        mWifiStateReceiver = new WifiStateReceiver(mContext);
        mToast = SimpleToast.getInstance(mContext);

        setTitle(mResources.getString(R.string.wf_dlg_wifi_title));
    }

    public void setOnClickBtnNext(OnClickBtnNext onClickBtnNext) {
        mOnClickBtnNext = onClickBtnNext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_wifi_list);

        mLvWifi = (ListView) findViewById(R.id.lv_wifi);
        mLvWifi.setOnItemClickListener(this);
        mLvWifi.setVisibility(View.INVISIBLE);
        mLvWifiAdapter = new WifiListAdapter(mContext);
        mLvWifi.setAdapter(mLvWifiAdapter);

        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setVisibility(View.INVISIBLE);
        mTxtTry = (TextView) findViewById(R.id.txt_try);
        mTxtNotice = (TextView) findViewById(R.id.txt_notice);

        // Converts 350 by 300 density-independent units to pixels; at a density of 2.0 the window
        // becomes 700 by 600 pixels.
        float density = mContext.getResources().getDisplayMetrics().density;
        getWindow().setLayout((int) (350 * density), (int) (300 * density));

        // The callback is attached before the receiver is registered and the thread starts, so
        // every delivered result goes to onScanComplete.
        mWifiScanner.setOnScanComplete(this);
        mWifiScanner.registerReceiver();
        mWifiScanStartThread = new WifiScanStartThread();
        mWifiScanStartThread.start();
        // Only the listener is attached here; the state receiver itself is registered in
        // onScanComplete.
        mWifiStateReceiver.setOnReceiveWifiState(this);
        mTxtNotice.setVisibility(View.INVISIBLE);

        // Obtained through the global application context and used in onReceiveWifiState to read
        // the current connection info.
        mWifiManager = (WifiManager) WinyCamGlobal.getInstance().getContext()
                .getSystemService(Context.WIFI_SERVICE);

    }

    @Override
    public void dismiss() {
        // isAlive skips quitting a thread that has already ended, for example after onScanComplete
        // stopped it.
        if (mWifiScanStartThread != null && mWifiScanStartThread.isAlive()) {
            mWifiScanStartThread.quit();
        }
        if (mWifiScanner != null) {
            mWifiScanner.unregisterReceiver();
        }
        if (mWifiStateReceiver != null) {
            mWifiStateReceiver.unregisterReceiver();
            mWifiStateReceiver.setOnReceiveWifiState(null);
        }

        if (mPasswordAlert != null && mPasswordAlert.isShowing()) {
            Log.i(LOG_TAG, "dismiss mPasswordAlert");
            mPasswordAlert.dismiss();
            mPasswordAlert = null;
        }

        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_next:
            if (mPasswordAlert != null && mPasswordAlert.isShowing()) {
                mPasswordAlert.dismiss();
                mPasswordAlert = null;
            }
            dismiss();
            break;
        }
    }

    @Override
    public void onScanComplete(List<ScanResult> results) {
        ScanResult sr;
        String ssid = null;

        // A null result is ignored and scanning continues.
        if (results == null) {
            return;
        }

        Log.d(LOG_TAG, "onScanComplete() getCount=" + mLvWifiAdapter.getCount());

        // This check uses the count left from the previous fill; the unconditional check after the
        // loop covers the first completion.
        if (mLvWifiAdapter.getCount() > 0
                && mWifiScanStartThread != null
                && mWifiScanStartThread.isAlive()) {
            mWifiScanStartThread.quit();
        }

        // Clearing first makes each completion replace the list rather than append to it.
        mLvWifiAdapter.clear();

        WifiListAdapter.Item item;
        for (Iterator<ScanResult> i = results.iterator(); i.hasNext();) {
            sr = i.next();

            // Only SSIDs accepted by WinyCamGlobal.isValidSSID are added, so rejected networks
            // never count toward the zero, one or many decision.
            if (WinyCamGlobal.isValidSSID(sr.SSID)) {
                item = new WifiListAdapter.Item(sr.SSID, sr);

                // add
                mLvWifiAdapter.add(item);

                Log.d(LOG_TAG, "onScanComplete() ssid:" + sr.SSID
                        + ",level:" + sr.level);
            }
        }

        // Sorting is skipped for zero or one entry; the order itself is defined by
        // WifiListAdapter.sortDESC.
        if (mLvWifiAdapter.getCount() >= 2) {
            mLvWifiAdapter.sortDESC();
        }

        // Scanning stops after the first completion that reaches this point, whatever the count.
        if (mWifiScanStartThread.isAlive()) {
            mWifiScanStartThread.quit();
        }

        mLvWifiAdapter.notifyDataSetChanged();

        // State callbacks are enabled only after the list is built, so onReceiveWifiState works on
        // a filled adapter.
        mWifiStateReceiver.registerReceiver();

        // With no valid network, the dialog closes and a not-found message is shown.
        if (mLvWifiAdapter.getCount() == 0) {
            dismiss();
            mToast.showToast(mResources
                    .getString(R.string.wf_no_find_dashcam));
            return;
        }

        // With exactly one network, it becomes the target without asking the user. ssid stays null
        // for two or more networks.
        if (mLvWifiAdapter.getCount() == 1) {
            item = mLvWifiAdapter.getItem(0);
            mScanResult = item.mScanResult;
            ssid = item.mSSID;
            Log.d(LOG_TAG, "connecting ssid:" + ssid);
        }

        Log.d(LOG_TAG,
                "onScanComplete() getCount =" + mLvWifiAdapter.getCount());
        // A non-null mScanResult takes the single-network path; a value left from an earlier
        // one-network scan also selects it.
        if (mScanResult != null) {
            // reset Password
            if ("".equals(WinyCamGlobal
                    .getStringPreference("WIFI_PASSWORD"))) {

                // An empty stored password is replaced by the fixed default so later steps see a
                // non-empty value. A null preference does not equal "" and is left as it is.
                WinyCamGlobal.putStringPreference("WIFI_PASSWORD",
                        "00000000");
            }

            // If mWifiConnector.isValidConnected() is true, the listener is told the single
            // network's SSID at once, with no new connection. Otherwise the password step runs.
            if (mWifiConnector.isValidConnected() && ssid != null) {
                Log.d(LOG_TAG, "networkId:"
                        + mWifiConnector.getConnectedNetworkId() + " ssid:"
                        + ssid + " is connected already.");

                Log.i(LOG_TAG, "[0][CONNECTED][" + mConnectByWinyCam + "]["
                        + (mInputPassword != null ? "****" : "null") + "]");
                // Records whether this dialog made the connection. The flag stays false unless an
                // auto-connect or password entry already happened in this dialog.
                if (mConnectByWinyCam) {
                    WinyCamGlobal.putIntPreference(
                            "CONNECT_BY_WINY", 1);
                } else {
                    WinyCamGlobal.putIntPreference(
                            "CONNECT_BY_WINY", 0);
                }

                Log.d(LOG_TAG,
                        "[0][CONNECTED]["
                                + WinyCamGlobal
                                        .getIntPreference("CONNECT_BY_WINY")
                                + "]["
                                + (WinyCamGlobal
                                        .getStringPreference("WIFI_PASSWORD") != null ? "****"
                                        : "null")
                                + "]");

                mOnClickBtnNext.onClickBtnNext(this, ssid);
            } else {
                // Item 0 is the only entry here, the same one held in mScanResult.
                Log.i(LOG_TAG,
                        "inputPasswordProc ssid = "
                                + mLvWifiAdapter.getItem(0).mScanResult.SSID);
                inputPasswordProc(mLvWifiAdapter.getItem(0));
            }
        } else {
            // 두 개 이상인 경우 목록을 보여줌
            mTxtNotice.setVisibility(View.VISIBLE);
            // With two or more networks, the hint text is hidden and the list, notice and Next
            // button are shown so the user can pick one.
            mTxtTry.setVisibility(View.INVISIBLE);
            mLvWifi.setVisibility(View.VISIBLE);
            mBtnNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connects to the given item silently when AUTO_CONNECT is 1, or through a password prompt
     * otherwise. Either way, the connection outcome arrives later through onReceiveWifiState.
     */
    private void inputPasswordProc(Item item) {
        int auto_checked = WinyCamGlobal
                .getIntPreference("AUTO_CONNECT");

        // read password
        String SavedPassword = WinyCamGlobal
                .getStringPreference("WIFI_PASSWORD");

        Log.d(LOG_TAG, "auto_checked=" + auto_checked + " SavedPassword="
                + (SavedPassword != null ? "****" : "null"));

        // For auto-connect the saved password is tried directly. A false return from tryConnect
        // only shows a failure toast and leaves the dialog open.
        if (auto_checked == 1) {
            mConnectByWinyCam = true;
            mInputPassword = SavedPassword;

            if (!mWifiConnector.tryConnect(item.mScanResult, SavedPassword)) {
                mToast.showToast(mResources.getString(R.string.wf_connect_fail));
            }
        } else {
            // Any earlier prompt is closed, so only one exists at a time.
            if (mPasswordAlert != null && mPasswordAlert.isShowing()) {
                mPasswordAlert.dismiss();
                mPasswordAlert = null;
            }

            // The prompt is built on the global context rather than on this dialog's context.
            final Context context = WinyCamGlobal.getInstance().getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dlg_input_pwd_layout = inflater.inflate(R.layout.dlg_input_pwd, null);

            final CheckBox auto_connect = (CheckBox) dlg_input_pwd_layout.findViewById(R.id.auto_connect);
            final EditText input = (EditText) dlg_input_pwd_layout.findViewById(R.id.edit_text);

            // The checkbox shows the current preference; its value is saved only when OK accepts a
            // valid password.
            auto_connect.setChecked(WinyCamGlobal.getIntPreference("AUTO_CONNECT") == 1);

            // Passes a keyboard-specific option asking for English input mode.
            input.setPrivateImeOptions("defaultInputmode=english;");

            // A null saved password shows the hint; any stored value, including the default, is
            // prefilled.
            if (SavedPassword == null) {
                input.setHint(R.string.cfg_dlg_pwd_hint);
            } else {
                input.setText(SavedPassword);
            }

            // Moves the caret to the end of the prefilled text, for example position 8 for an
            // eight-character password.
            int pos = input.getText().length();
            input.setSelection(pos);

            // A final copy lets the OK handler reach the item; the handler falls back to
            // mScanResult when it is null.
            final Item _item = item;
            AlertDialog.Builder builder = new AlertDialog.Builder(WinyCamGlobal.getInstance().getContext());
            builder.setTitle(context.getResources().getString(R.string.cfg_dlg_pwd_input));

            // When the stored password still equals the fixed default, the message asks the user
            // to change it; otherwise it just asks for input.
            if ((SavedPassword != null) && ("00000000".equals(SavedPassword))) {
                builder.setMessage(context.getResources()
                        .getString(R.string.cfg_dlg_chagne_password_msg)
                        + "\n"
                        + context.getResources().getString(
                                R.string.cfg_dlg_chagne_password_msg_2));
            } else {
                builder.setMessage(context.getResources().getString(
                        R.string.cfg_dlg_input_pwd_msg));
            }

            builder.setView(dlg_input_pwd_layout)
                    .setPositiveButton(
                            context.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                // Validates the text. On success it saves the auto-connect choice,
                                // marks the connection as made by this dialog and calls
                                // tryConnect. The prompt is closed on every press, and this dialog
                                // too when tryConnect returns false.
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    String inputPassword = input.getText()
                                            .toString();
                                    boolean bDismiss = false;
                                    // remove all spaces
                                    inputPassword = inputPassword.replaceAll(
                                            "(^\\p{Z}+|\\p{Z}+$)", "");
                                    // The first replace strips leading and trailing Unicode
                                    // separators, this one removes any left inside, and trim drops
                                    // ASCII control characters at the ends. For example, " ab cd
                                    // 1234 " becomes "abcd1234".
                                    inputPassword = inputPassword.replaceAll(
                                            "\\p{Z}", "");
                                    inputPassword = inputPassword.trim();
                                    // Input is rejected unless exactly eight characters remain and
                                    // none falls outside the allowed character class. A rejection
                                    // only shows a toast, but the prompt still closes below.
                                    if (inputPassword.compareTo("") == 0
                                            || inputPassword.length() != 8
                                            || inputPassword
                                                    .matches(".*[^\uac00-\ud7a3xfe0-9a-zA-Z\\s].*")
                                            || inputPassword.matches("\\s")) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(context
                                                .getResources()
                                                .getString(
                                                        R.string.wf_status_incorrect_password)).append("\n");
                                        sb.append(context
                                                .getResources()
                                                .getString(
                                                        R.string.cfg_dlg_input_invalid));
                                        Toast.makeText(
                                                context,
                                                sb.toString(),
                                                Toast.LENGTH_SHORT).show();

                                    } else {
                                        // Saved only for valid input, so Cancel or an invalid
                                        // entry keeps the old AUTO_CONNECT value.
                                        WinyCamGlobal
                                                .putIntPreference(
                                                        "AUTO_CONNECT",
                                                        (auto_connect
                                                                .isChecked() ? 1
                                                                : 0));

                                        // Kept in memory rather than saved here; a CONNECTED
                                        // callback writes it to WIFI_PASSWORD.
                                        mInputPassword = inputPassword;
                                        mConnectByWinyCam = true;

                                        if (_item != null) {
                                            Log.d(LOG_TAG, "item="
                                                    + _item);
                                            // The row shows "connecting" at once; state callbacks
                                            // overwrite this text later.
                                            _item.mDescription = mResources
                                                    .getString(R.string.wf_status_connecting);

                                            mLvWifiAdapter
                                                    .notifyDataSetChanged();
                                            if (!mWifiConnector.tryConnect(
                                                    _item.mScanResult,
                                                    inputPassword)) {

                                                mToast.showToast(mResources
                                                        .getString(R.string.wf_connect_fail));

                                                bDismiss = true;
                                            }
                                        } else {
                                            if (mScanResult != null
                                                    && !mWifiConnector
                                                            .tryConnect(
                                                                    mScanResult,
                                                                    inputPassword)) {

                                                mToast.showToast(mResources
                                                        .getString(R.string.wf_connect_fail));

                                                bDismiss = true;
                                            }
                                        }
                                    }

                                    // Closes the prompt after every OK press, valid or not.
                                    if (mPasswordAlert != null
                                            && mPasswordAlert.isShowing()) {
                                        mPasswordAlert.dismiss();
                                        mPasswordAlert = null;
                                    }

                                    if (bDismiss) {
                                        dismiss();
                                    }
                                }
                            });
            builder.setNegativeButton(
                    context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        // Cancel closes this whole dialog, and dismiss() closes the prompt along
                        // with it.
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                        }
                    });

            // set key listener
            builder.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    boolean ret = false;

                    // Back closes both windows and consumes the key, which is needed because the
                    // prompt is not cancelable. Other keys pass through.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Log.d(LOG_TAG, "KEYCODE_BACK");
                        if (mPasswordAlert != null
                                && mPasswordAlert.isShowing()) {
                            mPasswordAlert.dismiss();
                            mPasswordAlert = null;
                        }
                        dismiss();
                        ret = true;
                    }

                    return ret;
                }
            });

            mPasswordAlert = builder.create();
            // Not cancelable, so neither back nor an outside touch closes it by default; only OK,
            // Cancel and the key listener do.
            mPasswordAlert.setCancelable(false);

            mPasswordAlert.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        Item item = mLvWifiAdapter.getItem(position);

        // reset Password
        if ("".equals(WinyCamGlobal
                .getStringPreference("WIFI_PASSWORD"))) {

            WinyCamGlobal.putStringPreference("WIFI_PASSWORD",
                    "00000000");
        }

        mLvWifiAdapter.notifyDataSetChanged();
        inputPasswordProc(item);
    }

    /**
     * Copies a network's state onto the list rows. On CONNECTED it also saves the password and
     * connect flag and notifies the listener. Unlike the boolean variant, it does not dismiss the
     * dialog.
     */
    @Override
    public void onReceiveWifiState(String ssid, NetworkInfo networkInfo) {

        // Ignores events with no NetworkInfo, an empty or placeholder SSID, or an SSID that
        // isValidSSID would not have listed.
        if (networkInfo == null || ssid == null || ssid.length() == 0
                || ssid.equals("<unknown ssid>")
                || !WinyCamGlobal.isValidSSID(ssid)) {
            return;
        }

        State state = networkInfo.getState();

        int count = mLvWifiAdapter.getCount();

        Log.d(LOG_TAG, "ssid:" + ssid + " state:" + state
                + " in total list count:" + count);

        // The matching row gets the text for its state. When a network reports CONNECTED, every
        // other row is cleared: connecting to B, for example, wipes a stale note on A.
        for (int i = 0; i < count; i++) {
            Item item = mLvWifiAdapter.getItem(i);

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            Log.d(LOG_TAG, "list[" + i + "] ssid:" + item.mScanResult.SSID
                    + " id:" + wifiInfo.getNetworkId());
            if (item.mScanResult.SSID.equals(ssid)) {
                switch (state) {
                case CONNECTED:
                    item.mDescription = mResources
                            .getString(R.string.wf_status_connected);
                    break;
                case CONNECTING:
                    item.mDescription = mResources
                            .getString(R.string.wf_status_connecting);
                    break;
                case DISCONNECTED:
                    item.mDescription = mResources
                            .getString(R.string.wf_status_disconnected);
                    break;
                case DISCONNECTING:
                    item.mDescription = mResources
                            .getString(R.string.wf_status_disconnecting);
                    break;
                case SUSPENDED:
                    item.mDescription = mResources
                            .getString(R.string.wf_status_suspended);
                    break;
                case UNKNOWN:
                    item.mDescription = mResources
                            .getString(R.string.wf_status_unknown);
                    break;
                }
            } else {
                if (state == State.CONNECTED) {
                    item.mDescription = "";
                }
            }
        }

        mLvWifiAdapter.notifyDataSetChanged();

        try {
            // Only logs the connected network id; a NullPointerException here is caught, so the
            // state handling below still runs.
            if (state == State.CONNECTED) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                Log.d(LOG_TAG,
                        "connected ssid:" + ssid + " netId:"
                                + wifiInfo.getNetworkId());
            }
        } catch (NullPointerException e) {

        }

        switch (state) {
        case CONNECTED:
            Log.i(LOG_TAG, "[1][CONNECTED][" + mConnectByWinyCam + "]["
                    + (mInputPassword != null ? "****" : "null") + "]");
            // A null mInputPassword leaves the stored password unchanged, as when this dialog did
            // not start the connection.
            if (mInputPassword != null) {
                WinyCamGlobal.putStringPreference("WIFI_PASSWORD",
                        mInputPassword);
            }
            if (mConnectByWinyCam) {
                WinyCamGlobal.putIntPreference("CONNECT_BY_WINY", 1);
            } else {
                WinyCamGlobal.putIntPreference("CONNECT_BY_WINY", 0);
            }

            Log.d(LOG_TAG,
                    "[1][CONNECTED]["
                            + WinyCamGlobal
                                    .getIntPreference("CONNECT_BY_WINY")
                            + "]["
                            + (WinyCamGlobal
                                    .getStringPreference("WIFI_PASSWORD") != null ? "****"
                                    : "null")
                            + "]");

            mOnClickBtnNext.onClickBtnNext(this, ssid);
            break;
        case CONNECTING:
            Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " CONNECTING");
            break;
        case DISCONNECTED:
            Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " DISCONNECTED");
            break;
        default:
            Log.d(LOG_TAG, "default state:" + state);
            break;
        }
    }

    @Override
    public void onReceiveWifiState(boolean connected, String ssid) {
        if (connected) {
            Log.i(LOG_TAG, "[2][CONNECTED][" + mConnectByWinyCam + "]["
                    + (mInputPassword != null ? "****" : "null") + "]");
            if (mInputPassword != null) {
                WinyCamGlobal.putStringPreference("WIFI_PASSWORD",
                        mInputPassword);
            }
            if (mConnectByWinyCam) {
                WinyCamGlobal.putIntPreference("CONNECT_BY_WINY", 1);
            } else {
                WinyCamGlobal.putIntPreference("CONNECT_BY_WINY", 0);
            }

            Log.d(LOG_TAG,
                    "[2][CONNECTED]["
                            + WinyCamGlobal
                                    .getIntPreference("CONNECT_BY_WINY")
                            + "]["
                            + (WinyCamGlobal
                                    .getStringPreference("WIFI_PASSWORD") != null ? "****"
                                    : "null")
                            + "]");

            mOnClickBtnNext.onClickBtnNext(this, ssid);

            if (isShowing()) {
                dismiss();
            }
        } else {
            int count = mLvWifiAdapter.getCount();
            // The list is shown only for two or more networks, so then the matching row is marked.
            // With fewer, a toast is used and the dialog closes.
            if (count > 1) {
                for (int i = 0; i < count; i++) {
                    Item item = mLvWifiAdapter.getItem(i);
                    if (item.mScanResult.SSID.equals(ssid)) {
                        item.mDescription = mResources
                                .getString(R.string.wf_status_incorrect_password);
                    }
                }
                mLvWifiAdapter.notifyDataSetChanged();
            } else {
                mToast.showToast(mResources
                        .getString(R.string.wf_status_incorrect_password));
                if (isShowing()) {
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onReceiveWifiState(int rssi) {
    }
}
