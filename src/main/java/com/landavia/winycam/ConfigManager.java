/*
 * Moves the device's configuration between its FTP server and a native library that converts the
 * file to and from ConfigData. Loading downloads the model's file anonymously into the local
 * download path and parses it natively. Saving has native code write an update file from
 * ConfigData, uploads that file, and then signals completion. Static fields hold values captured
 * by getUnchangeableDefaultValue, so call it on a loaded config before
 * setUnchangeableDefaultValue, setConfigurationDefault or needSDFormat rely on them. The command
 * senders each open a CommandSocket on a new thread and return at once, giving the caller no
 * result.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ConfigManager {

    private static final String LOG_TAG = ConfigManager.class.getSimpleName();

    // Loads the native configuration library.
    static {
        // Runs at class initialization, so the library is linked before either native method can
        // be called; if it cannot be loaded, initialization fails with UnsatisfiedLinkError and
        // the class is unusable.
        System.loadLibrary("configdat");
    }


    /**
     * Returns the parsed configuration, or null on any login, network or transfer failure;
     * modelType selects both the local file path and the remote file name through WinyCamGlobal.
     */
    public static ConfigData loadConfigurationFromFTP(int modelType) {

        File directory = new File(WinyCamGlobal.DOWNLOAD_PATH);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File f = new File(WinyCamGlobal.getInstance().getDownloadFullPath(modelType));
        // The old copy is removed so an earlier download is never parsed; bLoaded is still needed
        // below because opening the output stream creates the file even when retrieval then fails.
        if (f.exists()) {
            f.delete();
        }

        FTPClient ftp = new FTPClient();
        boolean bLogin = false;
        OutputStream os = null;
        boolean bLoaded = false;
        try {
            ftp.connect(WinyCamGlobal.CAMERA_HOST);
            // Returning here still runs the finally block, which skips logout because bLogin is
            // false but still disconnects.
            if (!ftp.login("anonymous", "")) {
                Log.e(LOG_TAG, "login failed");
                return null;
            }
            bLogin = true;
            final int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                Log.e(LOG_TAG, "negative reply");
            }
            // In passive mode the client opens the data connection to the server.
            ftp.enterLocalPassiveMode();
            os = new FileOutputStream(f);
            // Binary type keeps the bytes unchanged; FTP's default ASCII type may rewrite line
            // endings and corrupt the file.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            bLoaded = ftp.retrieveFile(WinyCamGlobal.getInstance().getConfigurationName(modelType), os);
        } catch (SocketException e) {
            Log.e(LOG_TAG, "loadConfigurationFromFTP SocketException");
        } catch (IOException e) {
            Log.e(LOG_TAG, "loadConfigurationFromFTP IOException 1");
        } finally {
            // The finally block runs before the parse below, so closing here flushes every byte to
            // disk before the native loader reads the file.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "loadConfigurationFromFTP os.close IOException");
                }
            }
            // Logout is attempted only after a successful login; disconnect is handled separately
            // so a failed logout still closes the socket.
            if (bLogin) {
                try {
                    ftp.logout();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "loadConfigurationFromFTP logout IOException");
                }
            }
            try {
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "loadConfigurationFromFTP disconnect IOException");
            }
        }

        // Stays null when the file was not transferred whole, so callers must handle a null result.
        ConfigData dat = null;
        if(bLoaded && f.exists()) {
            dat = nativeLoadConfig(f.getAbsolutePath());
        }
        return dat;
    }

    /**
     * Returns the native code when it is negative, -1 on any connection or transfer failure, and 0
     * once the update file is stored; the file is uploaded under its base name into the server's
     * current directory.
     */
    public static int saveConfigurationToFTP(ConfigData config_data, int modelType) {

        String config_dat_path = WinyCamGlobal.getInstance().getDownloadFullPath(modelType);
        String config_update_path = WinyCamGlobal.getInstance().getUpdateFullPath(modelType);

        int ret = nativeSaveOemConfig(config_data, config_dat_path, config_update_path);
        Log.d(LOG_TAG, "nativeSaveOemConfig ret = " + ret);
        // A negative native result means no update file is ready, so no connection is opened.
        if (ret < 0) {
            // internal error
            return ret;
        }

        FTPClient ftp = new FTPClient();
        boolean bLogin = false;
        InputStream is = null;
        try {
            ftp.connect(WinyCamGlobal.CAMERA_HOST);
            if (!ftp.login("anonymous", "")) {
                Log.e(LOG_TAG, "login error");
                return -1;
            }
            bLogin = true;
            final int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                Log.e(LOG_TAG, "negative reply");
            }
            ftp.enterLocalPassiveMode();

            File file = new File(config_update_path);
            is = new FileInputStream(file);
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // A false result ends the method with -1; the finally block still closes the stream
            // and the connection.
            if (!ftp.storeFile(file.getName(), is)) {
                Log.e(LOG_TAG, "store error");
                return -1;
            }
            // Reached only if the file was stored; the command runs on its own thread, so it may
            // reach the device before this method logs out.
            sendCFGFinishCmd();

        } catch (SocketException e) {
            Log.e(LOG_TAG, "SocketException");
            return -1;
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException");
            return -1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "input stream close error");
                }
            }
            if (bLogin) {
                try {
                    ftp.logout();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "log out error");
                }
            }
            try {
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "disconnect error");
            }
        }
        // Native save errors come back as they are; connection and transfer failures return -1.
        return 0;
    }

    /**
     * Only starts the thread, so the command may still be pending when this returns.
     */
    public static void sendAccessSDCmd() {
        Thread accessSDThread = new Thread(new Runnable() {

            @Override
            public void run() {
                CommandSocket sock = new CommandSocket();
                try {
                    Log.d(LOG_TAG, "sendAccessSDCmd start");
                    sock.sendAccessSDCmd();

                    // The socket is closed only after this one-second pause; an interrupt skips
                    // the end log but the finally block still closes it.
                    Thread.sleep(1000);

                    Log.d(LOG_TAG, "sendAccessSDCmd end");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "sendAccessSDCmd IOException");
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "sendAccessSDCmd InterruptedException");
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        });
        accessSDThread.start();
    }

    /**
     * Catches every Exception type, not only IOException as the other senders do.
     */
    public static void sendCFGFinishCmd() {
        Thread cfgFinishThread = new Thread(new Runnable() {

            @Override
            public void run() {
                CommandSocket sock = new CommandSocket();
                try {
                    sock.sendCFGCmd();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sendCFGFinishCmd Exception");
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        });
        cfgFinishThread.start();
    }

    /**
     * Writes back the language and time zone last captured; before any capture both are the static
     * default of zero. A null argument is ignored.
     */
    public static void setUnchangeableDefaultValue(ConfigData configData) {
        if (configData != null) {
            configData.devInfo.language = mLanguage;
            configData.timeZone = mTimeZone;
        }
    }

    /**
     * Captures five values: language and time zone for later restoring, and the two event ratios
     * and time-lapse setting for needSDFormat.
     */
    public static void getUnchangeableDefaultValue(ConfigData configData) {
        if (configData != null) {
            mLanguage = configData.devInfo.language;
            mAutoEventRatio = configData.autoEventRatio;
            mParkEventRatio = configData.parkEventRatio;
            mTimeLaps = configData.statusTimeLaps;
            mTimeZone = configData.timeZone;
        }
    }

    /**
     * Example: captured auto 30 and park 20, new config auto 30 and park 25, gives true; with both
     * ratios equal, a time-lapse change counts only when the model supports time-lapse. config
     * must not be null.
     */
    public static boolean needSDFormat(ConfigData config) {
        Log.e(LOG_TAG, "[before] event:" + mAutoEventRatio + " park:" + mParkEventRatio + " timelapse:" + mTimeLaps);
        Log.e(LOG_TAG, "[after] event:" + config.autoEventRatio + " park:" + config.parkEventRatio + " timelapse:" + config.statusTimeLaps);
        boolean ret = false;
        if (config.autoEventRatio != mAutoEventRatio || config.parkEventRatio != mParkEventRatio) {
            ret = true;
        } else {
            if (WinyCamGlobal.isTimeLapsSupported() && config.statusTimeLaps != mTimeLaps) {
                ret = true;
            }
        }
        Log.e(LOG_TAG, "needSDFormat ret = " + ret);
        return ret;
    }


    /**
     * Resets the settings to fixed defaults; the voltage default is 3 where cut-off voltage and
     * time are supported and 5 otherwise, and Wi-Fi follows the model's default. Example: if the
     * captured ratios were 40 and 20, resetting sets auto to 30, so needSDFormat then returns
     * true.
     */
    public static void setConfigurationDefault(ConfigData config_data) {

        config_data.statusUseEventMode = 0;
        config_data.statusFrontCameraQuility = 2;
        config_data.statusBackCameraQuility = 2;
        config_data.statusMotionSensitive = 3;
        config_data.statusImpactSensitiveParking = 3;
        config_data.statusImpactSensitiveDriving = 3;
        config_data.statusSpeakerOnOff = 1;
        config_data.statusSpeakerVolume = 2;
        config_data.statusMic = 1;
        config_data.statusMicVolume = 2;
        if(WinyCamGlobal.isCutOffVoltageAndTimeSupported()) {
            config_data.statusVoltage = 3;
        }
        else{
            config_data.statusVoltage = 5;
        }
        config_data.tempProtect = 1;
        config_data.screenSaver = 0;
        config_data.statusLcdTime = 1;
        config_data.statusUseOSD = 1;
        config_data.statusUseLED = 1;
        config_data.statusUseDualChannel = 1;
        config_data.gpsConfigInfo.statusSpeedAlarmOnOff = 1;
        config_data.gpsConfigInfo.speed_type = 0;
        config_data.statusDaylight = 0;
        if (WinyCamGlobal.getInstance().isDefaultWifiEnable()) {
            config_data.statusWifi = 1;
        } else {
            config_data.statusWifi = 0;
        }
        config_data.adas_info.adas_run_speed = 0;
        config_data.adas_info.adas_warning = 0;
        config_data.adas_info.adas_fvsa = 0;
        config_data.adas_info.adas_setup_y = 106;
        config_data.adas_info.adas_setup_x = 240;
        config_data.statusIsDST = 0;
        config_data.cameraInfo[0].brightness = 50;
        config_data.cameraInfo[0].contrast =  50;
        config_data.cameraInfo[0].sharpness =  50;
        config_data.autoEventRatio = 30;
        config_data.parkEventRatio = 20;
        config_data.statusTimeLaps = 0;
        config_data.status_parking_mode = 1;
        config_data.LCDFlicker = 1;
        // keep language and time zone as last read from the device
        setUnchangeableDefaultValue(config_data);
    }

    /**
     * Same thread-per-command pattern as sendAccessSDCmd, without the pause before closing.
     */
    public static void sendRearCamCmd() {
        Thread rearCamThread = new Thread(new Runnable() {

            @Override
            public void run() {
                CommandSocket sock = new CommandSocket();
                try {
                    Log.d(LOG_TAG, "sendRearCamCmd start");
                    sock.sendRearCamCmd();
                    Log.d(LOG_TAG, "sendRearCamCmd end");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "sendRearCamCmd IOException");
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        });
        rearCamThread.start();
    }

    /**
     * Parses the file at path into a ConfigData; loadConfigurationFromFTP calls it only after a
     * complete download.
     */
    private static native ConfigData nativeLoadConfig(String path);

    /**
     * A negative result is treated as an internal error; otherwise the file at updatePath is what
     * saveConfigurationToFTP uploads next.
     */
    private static native int nativeSaveOemConfig(ConfigData configData, String configPath, String updatePath);

    // values last read from the device, compared in needSDFormat
    private static long mLanguage;
    private static long mAutoEventRatio;
    private static long mParkEventRatio;
    private static long mTimeLaps;
    /**
     * Held as an int, unlike the other captured values, to match ConfigData.timeZone.
     */
    private static int mTimeZone;
}
