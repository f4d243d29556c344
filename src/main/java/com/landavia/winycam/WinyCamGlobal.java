package com.landavia.winycam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * App-wide state: the context MainActivity hands over, the preferences, the download folders, the
 * settings read from system properties, and the table of camera models the app knows.
 */
public class WinyCamGlobal {
    private static final String LOG_TAG = WinyCamGlobal.class.getSimpleName();
    private static WinyCamGlobal mWinyCamGlobal = null;

    // Settings, read once; tests point them at stand-ins on this machine.
    public static final String CAMERA_HOST = System.getProperty("winycam.camera.host", "192.168.0.1");
    public static final String FW_SERVER_URL = System.getProperty("winycam.fwserver.url", "http://localhost/firmware/");
    public static final String STORE_URL = System.getProperty("winycam.store.url", "https://play.google.com/store/apps/details?id=");

    // Recordings, config copies and firmware files; callers join names with "/".
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LetsView";
    // MP4 files split out of downloaded recordings.
    public static final String SEPARATE_FILE_PATH = DOWNLOAD_PATH + "/Separate";

    // Less free space than this at DOWNLOAD_PATH stops downloads and splitting.
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    private static final String PREF_NAME = "WinyCam";
    private static final String PREF_SSID = "SSID";
    private static final String SSID_PREFIX = "WCBB_";
    private static final String FW_INFO_PAGE = "fw_info.html";

    /**
     * One row per camera model; the row index is the model index the camera reports (modeltype).
     */
    private static final class Model {
        final String project;
        final String configName;
        final String updateName;
        final String fwFolder;
        final boolean timeLaps;
        final boolean cutOffVoltageAndTime;
        final boolean adasSetting;
        final boolean parkingMode;
        final boolean noneLcd;
        final boolean speedType;
        final boolean wifiSettingNotSupported;
        final boolean defaultWifiEnable;

        Model(String project, String configName, String updateName, String fwFolder,
              boolean timeLaps, boolean cutOffVoltageAndTime, boolean adasSetting, boolean parkingMode,
              boolean noneLcd, boolean speedType, boolean wifiSettingNotSupported, boolean defaultWifiEnable) {
            this.project = project;
            this.configName = configName;
            this.updateName = updateName;
            this.fwFolder = fwFolder;
            this.timeLaps = timeLaps;
            this.cutOffVoltageAndTime = cutOffVoltageAndTime;
            this.adasSetting = adasSetting;
            this.parkingMode = parkingMode;
            this.noneLcd = noneLcd;
            this.speedType = speedType;
            this.wifiSettingNotSupported = wifiSettingNotSupported;
            this.defaultWifiEnable = defaultWifiEnable;
        }
    }

    private static final Model[] MODELS = {
            // an LCD model with ADAS, speed type, time-lapse, parking mode and cut-off time
            new Model("wb19010", "config_wb19010.dat", "update_wb19010.dat", "wb19010",
                    true, true, true, true, false, true, false, false),
            // a model without LCD: Wi-Fi always on, none of the optional settings
            new Model("wb19020", "config_wb19020.dat", "update_wb19020.dat", "wb19020",
                    false, false, false, false, true, false, true, true),
    };

    private Context mContext;

    private WinyCamGlobal() {

    }

    public static WinyCamGlobal getInstance() {
        if (mWinyCamGlobal == null) {
            mWinyCamGlobal = new WinyCamGlobal();
        }
        return mWinyCamGlobal;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    //==============================================
    // Preferences
    //==============================================

    private static SharedPreferences getPreferences() {
        return getInstance().getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(String key) {
        return getPreferences().getString(key, "");
    }

    public static int getIntPreference(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void putStringPreference(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void putIntPreference(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /**
     * The SSID of the camera AP last connected, or null when none is saved.
     */
    public static String getPrefSSID() {
        return getPreferences().getString(PREF_SSID, null);
    }

    /**
     * null clears the saved SSID.
     */
    public static void setPrefSSID(String ssid) {
        if (ssid == null) {
            getPreferences().edit().remove(PREF_SSID).apply();
        } else {
            getPreferences().edit().putString(PREF_SSID, ssid).apply();
        }
    }

    //==============================================
    // Wi-Fi, platform, storage
    //==============================================

    public static boolean isValidSSID(String ssid) {
        return ssid != null && ssid.replace("\"", "").startsWith(SSID_PREFIX);
    }

    public static boolean isConnectedAP(String ssid) {
        return ssid.equals(getPrefSSID());
    }

    public static boolean isAfterMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNotEnoughSpace() {
        long free = new File(DOWNLOAD_PATH).getUsableSpace();
        Log.d(LOG_TAG, "free space at " + DOWNLOAD_PATH + " = " + free);
        return free < MIN_FREE_SPACE;
    }

    //==============================================
    // Camera models
    //==============================================

    public static String getConnectedProjectName() {
        return getStringPreference("ProjectName");
    }

    /**
     * The table row of project, or -1 when the app does not know it.
     */
    public static int getIdxByProject(String project) {
        for (int i = 0; i < MODELS.length; i++) {
            if (MODELS[i].project.equals(project)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row of the connected camera, or null when its project is not in the table.
     */
    private static Model getConnectedModel() {
        int idx = getIdxByProject(getConnectedProjectName());
        return idx < 0 ? null : MODELS[idx];
    }

    /**
     * The config file's name on the camera (FTP).
     */
    public String getConfigurationName(int mtype) {
        return MODELS[mtype].configName;
    }

    /**
     * Where the config file fetched from the camera is kept.
     */
    public String getDownloadFullPath(int mtype) {
        return DOWNLOAD_PATH + "/" + MODELS[mtype].configName;
    }

    /**
     * Where the edited config is written before it is uploaded under this file's name.
     */
    public String getUpdateFullPath(int mtype) {
        return DOWNLOAD_PATH + "/" + MODELS[mtype].updateName;
    }

    /**
     * The model's firmware folder on the server, ending with '/'.
     */
    public String getServerURL(int type) {
        return FW_SERVER_URL + MODELS[type].fwFolder + "/";
    }

    /**
     * The page listing the model's current firmware file, bb_<project>_<version>.bin.
     */
    public String getServerInfoURL(int type) {
        return getServerURL(type) + FW_INFO_PAGE;
    }

    public static boolean isTimeLapsSupported() {
        Model model = getConnectedModel();
        return model != null && model.timeLaps;
    }

    public static boolean isCutOffVoltageAndTimeSupported() {
        Model model = getConnectedModel();
        return model != null && model.cutOffVoltageAndTime;
    }

    public static boolean isAdasSettingSupported() {
        Model model = getConnectedModel();
        return model != null && model.adasSetting;
    }

    public static boolean isParkingModeSupported() {
        Model model = getConnectedModel();
        return model != null && model.parkingMode;
    }

    public boolean isNoneLCDLanguageSet() {
        Model model = getConnectedModel();
        return model != null && model.noneLcd;
    }

    public boolean isNoneLcdModel() {
        Model model = getConnectedModel();
        return model != null && model.noneLcd;
    }

    public boolean isSpeedTypeSupported() {
        Model model = getConnectedModel();
        return model != null && model.speedType;
    }

    public boolean isWifiSettingNotSupported() {
        Model model = getConnectedModel();
        return model != null && model.wifiSettingNotSupported;
    }

    public boolean isDefaultWifiEnable() {
        Model model = getConnectedModel();
        return model != null && model.defaultWifiEnable;
    }
}
