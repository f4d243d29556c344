/*
 * Plain holder of configuration values in public fields, with nested static classes for device,
 * per-camera, GPS, viewer-time and ADAS groups; it has no behaviour. No constructor allocates the
 * arrays or nested objects, so pad, modelName, cameraInfo and every nested group stay null until
 * whoever fills the object assigns them.
 */
package com.landavia.winycam;

public class ConfigData {
	public long userSetTime;
	/**
	 * Null until assigned; its length is set by the code that fills it.
	 */
	public long pad[];
	
	/**
	 * Static, so it can be created on its own with new ConfigData.ConfigDeviceInfo().
	 */
	public static class ConfigDeviceInfo {
		public long versionMajor;
		public long versionMinor1;
		public long versionMinor2;
		public long language;
		/**
		 * Kept as raw bytes, not a String, so readers must decode it themselves.
		 */
		public byte modelName[];
		public long pad[];
	}
	public ConfigDeviceInfo devInfo;
	
	/**
	 * brightness, contrast and sharpness are int while the other fields are long.
	 */
	public static class ConfigCameraInfo {
		public long videoQuality;
		public long videoResolution;
		public long videoFrameRate;
		public int brightness;
		public int contrast;
		public int sharpness;
		public long cameraRotate;
		public long pad[];
	}
	/**
	 * One entry per camera; the array length is chosen by the code that fills it.
	 */
	public ConfigCameraInfo cameraInfo[];
	
	public long statusWifi;
	public long statusTimeLaps;
	public long statusFrontCameraQuility;
	public long statusBackCameraQuility;
	public long statusVoltage;
	public long statusParking;
	public long statusUseLED;
	public long statusDaylight;
	public long statusMicVolume;
	
	public long statusSpeakerVolume;
	public long statusSpeakerOnOff;
	public long statusMotionSensitive;
	public long statusImpactSensitiveDriving;
	public long statusImpactSensitiveParking;
	public long statusLcdTime;
	public long statusAutoParkingMode;
	public long statusUseOSD;
	public long statusUseEventMode;
	public long statusUseDualChannel;
	
	public long statusIsDST;
	public long statusMic;
	public long statusCutoffTime;
	public long statusPip;
	public long statusFps;
	public long statusViwerTimeApply;
	public long checksumValue;
	
	/**
	 * Held as int, unlike most status fields, which are long.
	 */
	public int valueCalibrationX;
	public int valueCalibrationY;
	
	
	public static class GPSConfigInfo {
		public long dbVersion;
		public long statusSpeedAlarmOnOff;
		public long speed_type;
		public long pad[];
	}
	public GPSConfigInfo gpsConfigInfo;
	
	public static class PCViewerTime {
		public long vYear;
		public long vMonth;
		public long vDay;
		public long vHour;
		public long vMin;
		public long vSec;
		public long pad[];
	}
	public long status_parking_mode;
	public long infinityOverwrite;
	public PCViewerTime pcViewerTime;
	public long manualEvtOverwrite;
	public long manualEventRatio;
	public long autoEvtOverwrite;
	public long autoEventRatio;
	public long parkEvtOverwrite;
	public long parkEventRatio;
	public long screenSaver;
	public long cutoff;
	public long tempProtect;
	public long forceFormat;
	public long forceTimeSetting;
	public long accelerStat;
	public long pmEvtDetec; 
	public long LCDFlicker; 
	public int timeZone; 
	public long continousSec;
	public long lcdBrightness;
	/**
	 * Refers to the nested class declared below; Java allows a member to be used before its
	 * declaration.
	 */
	public ConfigData.ADAS_INFO adas_info;
	
	public static class ADAS_INFO {
		public long adas_warning ;
		public long adas_run_speed;
		public long adas_fvsa;
		public long adas_setup_x;
		public long adas_setup_y;
		public long pad[];
	}
	
}
