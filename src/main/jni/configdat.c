/*
 * configdat: the app's config file logic, the native methods of com.landavia.winycam.ConfigManager.
 *
 * File format: one record, struct config_data below: ConfigData's fields in declaration order,
 * each nested object inline where its field is declared. Every number is 32-bit little-endian,
 * unsigned for a Java long field and signed for a Java int field. modelName is MODEL_NAME_LEN
 * bytes (zero padded), each pad is PAD_LEN numbers, and cameraInfo is CAMERA_COUNT entries,
 * front then rear. A file shorter than the record is refused; bytes after the record are kept.
 *
 * nativeLoadConfig reads the record into a new ConfigData. nativeSaveOemConfig copies the
 * downloaded file to the update file with every number taken from the edited ConfigData;
 * modelName and the pads stay as the downloaded file has them.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MODEL_NAME_LEN 32
#define PAD_LEN 4
#define CAMERA_COUNT 2

#if __BYTE_ORDER__ != __ORDER_LITTLE_ENDIAN__
#error "the record is read and written in host byte order, which must be little-endian"
#endif

#define CONFIG_DATA "com/landavia/winycam/ConfigData"
#define DEVICE_INFO CONFIG_DATA "$ConfigDeviceInfo"
#define CAMERA_INFO CONFIG_DATA "$ConfigCameraInfo"
#define GPS_CONFIG_INFO CONFIG_DATA "$GPSConfigInfo"
#define PC_VIEWER_TIME CONFIG_DATA "$PCViewerTime"
#define ADAS_INFO CONFIG_DATA "$ADAS_INFO"

#define ERR_CONFIG_FILE (-1)	/* the downloaded file is missing or short */
#define ERR_UPDATE_FILE (-2)	/* the update file cannot be written */

struct config_device_info {
	uint32_t versionMajor;
	uint32_t versionMinor1;
	uint32_t versionMinor2;
	uint32_t language;
	uint8_t modelName[MODEL_NAME_LEN];
	uint32_t pad[PAD_LEN];
};

struct config_camera_info {
	uint32_t videoQuality;
	uint32_t videoResolution;
	uint32_t videoFrameRate;
	int32_t brightness;
	int32_t contrast;
	int32_t sharpness;
	uint32_t cameraRotate;
	uint32_t pad[PAD_LEN];
};

struct gps_config_info {
	uint32_t dbVersion;
	uint32_t statusSpeedAlarmOnOff;
	uint32_t speed_type;
	uint32_t pad[PAD_LEN];
};

struct pc_viewer_time {
	uint32_t vYear;
	uint32_t vMonth;
	uint32_t vDay;
	uint32_t vHour;
	uint32_t vMin;
	uint32_t vSec;
	uint32_t pad[PAD_LEN];
};

struct adas_info {
	uint32_t adas_warning;
	uint32_t adas_run_speed;
	uint32_t adas_fvsa;
	uint32_t adas_setup_x;
	uint32_t adas_setup_y;
	uint32_t pad[PAD_LEN];
};

struct config_data {
	uint32_t userSetTime;
	uint32_t pad[PAD_LEN];
	struct config_device_info devInfo;
	struct config_camera_info cameraInfo[CAMERA_COUNT];
	uint32_t statusWifi;
	uint32_t statusTimeLaps;
	uint32_t statusFrontCameraQuility;
	uint32_t statusBackCameraQuility;
	uint32_t statusVoltage;
	uint32_t statusParking;
	uint32_t statusUseLED;
	uint32_t statusDaylight;
	uint32_t statusMicVolume;
	uint32_t statusSpeakerVolume;
	uint32_t statusSpeakerOnOff;
	uint32_t statusMotionSensitive;
	uint32_t statusImpactSensitiveDriving;
	uint32_t statusImpactSensitiveParking;
	uint32_t statusLcdTime;
	uint32_t statusAutoParkingMode;
	uint32_t statusUseOSD;
	uint32_t statusUseEventMode;
	uint32_t statusUseDualChannel;
	uint32_t statusIsDST;
	uint32_t statusMic;
	uint32_t statusCutoffTime;
	uint32_t statusPip;
	uint32_t statusFps;
	uint32_t statusViwerTimeApply;
	uint32_t checksumValue;
	int32_t valueCalibrationX;
	int32_t valueCalibrationY;
	struct gps_config_info gpsConfigInfo;
	uint32_t status_parking_mode;
	uint32_t infinityOverwrite;
	struct pc_viewer_time pcViewerTime;
	uint32_t manualEvtOverwrite;
	uint32_t manualEventRatio;
	uint32_t autoEvtOverwrite;
	uint32_t autoEventRatio;
	uint32_t parkEvtOverwrite;
	uint32_t parkEventRatio;
	uint32_t screenSaver;
	uint32_t cutoff;
	uint32_t tempProtect;
	uint32_t forceFormat;
	uint32_t forceTimeSetting;
	uint32_t accelerStat;
	uint32_t pmEvtDetec;
	uint32_t LCDFlicker;
	int32_t timeZone;
	uint32_t continousSec;
	uint32_t lcdBrightness;
	struct adas_info adas_info;
};

/* 80 named numbers, 7 pads and the model name, with no gaps between them */
_Static_assert(sizeof(struct config_data) == (80 + 7 * PAD_LEN) * 4 + MODEL_NAME_LEN, "record size");

/*
 * Files
 */

/* The whole file in a new buffer, or NULL when it is missing or shorter than a record. */
static uint8_t *read_config_file(JNIEnv *env, jstring path, long *size)
{
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(cpath, "rb");
	uint8_t *buf = NULL;

	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= (long) sizeof(struct config_data)) {
		rewind(f);
		buf = malloc(*size);
		if (buf != NULL && fread(buf, 1, *size, f) != (size_t) *size) {
			free(buf);
			buf = NULL;
		}
	}
	fclose(f);
	return buf;
}

static int write_update_file(JNIEnv *env, jstring path, const uint8_t *buf, long size)
{
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(cpath, "wb");
	int ok;

	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (f == NULL)
		return ERR_UPDATE_FILE;
	ok = fwrite(buf, 1, size, f) == (size_t) size;
	if (fclose(f) != 0)
		ok = 0;
	return ok ? 0 : ERR_UPDATE_FILE;
}

/*
 * Java fields by name
 */

static jfieldID field_id(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);

	(*env)->DeleteLocalRef(env, cls);
	return id;
}

static void set_long(JNIEnv *env, jobject obj, const char *name, uint32_t value)
{
	(*env)->SetLongField(env, obj, field_id(env, obj, name, "J"), value);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int32_t value)
{
	(*env)->SetIntField(env, obj, field_id(env, obj, name, "I"), value);
}

/* Stores value in the field and drops the local reference to it. */
static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
	(*env)->SetObjectField(env, obj, field_id(env, obj, name, sig), value);
	(*env)->DeleteLocalRef(env, value);
}

static uint32_t get_long(JNIEnv *env, jobject obj, const char *name)
{
	return (uint32_t) (*env)->GetLongField(env, obj, field_id(env, obj, name, "J"));
}

static int32_t get_int(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetIntField(env, obj, field_id(env, obj, name, "I"));
}

/* A local reference the caller deletes. */
static jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->GetObjectField(env, obj, field_id(env, obj, name, sig));
}

static jobject new_object(JNIEnv *env, const char *class_name)
{
	jclass cls = (*env)->FindClass(env, class_name);
	jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));

	(*env)->DeleteLocalRef(env, cls);
	return obj;
}

static void set_pad(JNIEnv *env, jobject obj, const uint32_t *pad)
{
	jlongArray array = (*env)->NewLongArray(env, PAD_LEN);
	jlong values[PAD_LEN];
	int i;

	for (i = 0; i < PAD_LEN; i++)
		values[i] = pad[i];
	(*env)->SetLongArrayRegion(env, array, 0, PAD_LEN, values);
	set_object(env, obj, "pad", "[J", array);
}

/* Copy the field called name between a struct (c) and the Java object of its class (obj). */
#define LONG_TO_JAVA(obj, c, name) set_long(env, obj, #name, (c)->name)
#define INT_TO_JAVA(obj, c, name) set_int(env, obj, #name, (c)->name)
#define LONG_FROM_JAVA(obj, c, name) ((c)->name = get_long(env, obj, #name))
#define INT_FROM_JAVA(obj, c, name) ((c)->name = get_int(env, obj, #name))

/*
 * Record to Java (load)
 */

static jobject device_info_to_java(JNIEnv *env, const struct config_device_info *c)
{
	jobject obj = new_object(env, DEVICE_INFO);
	jbyteArray model_name = (*env)->NewByteArray(env, MODEL_NAME_LEN);

	LONG_TO_JAVA(obj, c, versionMajor);
	LONG_TO_JAVA(obj, c, versionMinor1);
	LONG_TO_JAVA(obj, c, versionMinor2);
	LONG_TO_JAVA(obj, c, language);
	(*env)->SetByteArrayRegion(env, model_name, 0, MODEL_NAME_LEN, (const jbyte *) c->modelName);
	set_object(env, obj, "modelName", "[B", model_name);
	set_pad(env, obj, c->pad);
	return obj;
}

static jobject camera_info_to_java(JNIEnv *env, const struct config_camera_info *c)
{
	jobject obj = new_object(env, CAMERA_INFO);

	LONG_TO_JAVA(obj, c, videoQuality);
	LONG_TO_JAVA(obj, c, videoResolution);
	LONG_TO_JAVA(obj, c, videoFrameRate);
	INT_TO_JAVA(obj, c, brightness);
	INT_TO_JAVA(obj, c, contrast);
	INT_TO_JAVA(obj, c, sharpness);
	LONG_TO_JAVA(obj, c, cameraRotate);
	set_pad(env, obj, c->pad);
	return obj;
}

static jobject camera_infos_to_java(JNIEnv *env, const struct config_camera_info *c)
{
	jclass cls = (*env)->FindClass(env, CAMERA_INFO);
	jobjectArray array = (*env)->NewObjectArray(env, CAMERA_COUNT, cls, NULL);
	int i;

	(*env)->DeleteLocalRef(env, cls);
	for (i = 0; i < CAMERA_COUNT; i++) {
		jobject info = camera_info_to_java(env, &c[i]);

		(*env)->SetObjectArrayElement(env, array, i, info);
		(*env)->DeleteLocalRef(env, info);
	}
	return array;
}

static jobject gps_config_info_to_java(JNIEnv *env, const struct gps_config_info *c)
{
	jobject obj = new_object(env, GPS_CONFIG_INFO);

	LONG_TO_JAVA(obj, c, dbVersion);
	LONG_TO_JAVA(obj, c, statusSpeedAlarmOnOff);
	LONG_TO_JAVA(obj, c, speed_type);
	set_pad(env, obj, c->pad);
	return obj;
}

static jobject pc_viewer_time_to_java(JNIEnv *env, const struct pc_viewer_time *c)
{
	jobject obj = new_object(env, PC_VIEWER_TIME);

	LONG_TO_JAVA(obj, c, vYear);
	LONG_TO_JAVA(obj, c, vMonth);
	LONG_TO_JAVA(obj, c, vDay);
	LONG_TO_JAVA(obj, c, vHour);
	LONG_TO_JAVA(obj, c, vMin);
	LONG_TO_JAVA(obj, c, vSec);
	set_pad(env, obj, c->pad);
	return obj;
}

static jobject adas_info_to_java(JNIEnv *env, const struct adas_info *c)
{
	jobject obj = new_object(env, ADAS_INFO);

	LONG_TO_JAVA(obj, c, adas_warning);
	LONG_TO_JAVA(obj, c, adas_run_speed);
	LONG_TO_JAVA(obj, c, adas_fvsa);
	LONG_TO_JAVA(obj, c, adas_setup_x);
	LONG_TO_JAVA(obj, c, adas_setup_y);
	set_pad(env, obj, c->pad);
	return obj;
}

static jobject config_data_to_java(JNIEnv *env, const struct config_data *c)
{
	jobject obj = new_object(env, CONFIG_DATA);

	LONG_TO_JAVA(obj, c, userSetTime);
	set_pad(env, obj, c->pad);
	set_object(env, obj, "devInfo", "L" DEVICE_INFO ";", device_info_to_java(env, &c->devInfo));
	set_object(env, obj, "cameraInfo", "[L" CAMERA_INFO ";", camera_infos_to_java(env, c->cameraInfo));
	LONG_TO_JAVA(obj, c, statusWifi);
	LONG_TO_JAVA(obj, c, statusTimeLaps);
	LONG_TO_JAVA(obj, c, statusFrontCameraQuility);
	LONG_TO_JAVA(obj, c, statusBackCameraQuility);
	LONG_TO_JAVA(obj, c, statusVoltage);
	LONG_TO_JAVA(obj, c, statusParking);
	LONG_TO_JAVA(obj, c, statusUseLED);
	LONG_TO_JAVA(obj, c, statusDaylight);
	LONG_TO_JAVA(obj, c, statusMicVolume);
	LONG_TO_JAVA(obj, c, statusSpeakerVolume);
	LONG_TO_JAVA(obj, c, statusSpeakerOnOff);
	LONG_TO_JAVA(obj, c, statusMotionSensitive);
	LONG_TO_JAVA(obj, c, statusImpactSensitiveDriving);
	LONG_TO_JAVA(obj, c, statusImpactSensitiveParking);
	LONG_TO_JAVA(obj, c, statusLcdTime);
	LONG_TO_JAVA(obj, c, statusAutoParkingMode);
	LONG_TO_JAVA(obj, c, statusUseOSD);
	LONG_TO_JAVA(obj, c, statusUseEventMode);
	LONG_TO_JAVA(obj, c, statusUseDualChannel);
	LONG_TO_JAVA(obj, c, statusIsDST);
	LONG_TO_JAVA(obj, c, statusMic);
	LONG_TO_JAVA(obj, c, statusCutoffTime);
	LONG_TO_JAVA(obj, c, statusPip);
	LONG_TO_JAVA(obj, c, statusFps);
	LONG_TO_JAVA(obj, c, statusViwerTimeApply);
	LONG_TO_JAVA(obj, c, checksumValue);
	INT_TO_JAVA(obj, c, valueCalibrationX);
	INT_TO_JAVA(obj, c, valueCalibrationY);
	set_object(env, obj, "gpsConfigInfo", "L" GPS_CONFIG_INFO ";",
			gps_config_info_to_java(env, &c->gpsConfigInfo));
	LONG_TO_JAVA(obj, c, status_parking_mode);
	LONG_TO_JAVA(obj, c, infinityOverwrite);
	set_object(env, obj, "pcViewerTime", "L" PC_VIEWER_TIME ";",
			pc_viewer_time_to_java(env, &c->pcViewerTime));
	LONG_TO_JAVA(obj, c, manualEvtOverwrite);
	LONG_TO_JAVA(obj, c, manualEventRatio);
	LONG_TO_JAVA(obj, c, autoEvtOverwrite);
	LONG_TO_JAVA(obj, c, autoEventRatio);
	LONG_TO_JAVA(obj, c, parkEvtOverwrite);
	LONG_TO_JAVA(obj, c, parkEventRatio);
	LONG_TO_JAVA(obj, c, screenSaver);
	LONG_TO_JAVA(obj, c, cutoff);
	LONG_TO_JAVA(obj, c, tempProtect);
	LONG_TO_JAVA(obj, c, forceFormat);
	LONG_TO_JAVA(obj, c, forceTimeSetting);
	LONG_TO_JAVA(obj, c, accelerStat);
	LONG_TO_JAVA(obj, c, pmEvtDetec);
	LONG_TO_JAVA(obj, c, LCDFlicker);
	INT_TO_JAVA(obj, c, timeZone);
	LONG_TO_JAVA(obj, c, continousSec);
	LONG_TO_JAVA(obj, c, lcdBrightness);
	set_object(env, obj, "adas_info", "L" ADAS_INFO ";", adas_info_to_java(env, &c->adas_info));
	return obj;
}

/*
 * Java to record (save): the numbers only
 */

static void device_info_from_java(JNIEnv *env, jobject obj, struct config_device_info *c)
{
	LONG_FROM_JAVA(obj, c, versionMajor);
	LONG_FROM_JAVA(obj, c, versionMinor1);
	LONG_FROM_JAVA(obj, c, versionMinor2);
	LONG_FROM_JAVA(obj, c, language);
}

static void camera_info_from_java(JNIEnv *env, jobject obj, struct config_camera_info *c)
{
	LONG_FROM_JAVA(obj, c, videoQuality);
	LONG_FROM_JAVA(obj, c, videoResolution);
	LONG_FROM_JAVA(obj, c, videoFrameRate);
	INT_FROM_JAVA(obj, c, brightness);
	INT_FROM_JAVA(obj, c, contrast);
	INT_FROM_JAVA(obj, c, sharpness);
	LONG_FROM_JAVA(obj, c, cameraRotate);
}

static void camera_infos_from_java(JNIEnv *env, jobjectArray array, struct config_camera_info *c)
{
	int i;

	for (i = 0; i < CAMERA_COUNT; i++) {
		jobject info = (*env)->GetObjectArrayElement(env, array, i);

		camera_info_from_java(env, info, &c[i]);
		(*env)->DeleteLocalRef(env, info);
	}
}

static void gps_config_info_from_java(JNIEnv *env, jobject obj, struct gps_config_info *c)
{
	LONG_FROM_JAVA(obj, c, dbVersion);
	LONG_FROM_JAVA(obj, c, statusSpeedAlarmOnOff);
	LONG_FROM_JAVA(obj, c, speed_type);
}

static void pc_viewer_time_from_java(JNIEnv *env, jobject obj, struct pc_viewer_time *c)
{
	LONG_FROM_JAVA(obj, c, vYear);
	LONG_FROM_JAVA(obj, c, vMonth);
	LONG_FROM_JAVA(obj, c, vDay);
	LONG_FROM_JAVA(obj, c, vHour);
	LONG_FROM_JAVA(obj, c, vMin);
	LONG_FROM_JAVA(obj, c, vSec);
}

static void adas_info_from_java(JNIEnv *env, jobject obj, struct adas_info *c)
{
	LONG_FROM_JAVA(obj, c, adas_warning);
	LONG_FROM_JAVA(obj, c, adas_run_speed);
	LONG_FROM_JAVA(obj, c, adas_fvsa);
	LONG_FROM_JAVA(obj, c, adas_setup_x);
	LONG_FROM_JAVA(obj, c, adas_setup_y);
}

static void config_data_from_java(JNIEnv *env, jobject obj, struct config_data *c)
{
	jobject nested;

	LONG_FROM_JAVA(obj, c, userSetTime);
	nested = get_object(env, obj, "devInfo", "L" DEVICE_INFO ";");
	device_info_from_java(env, nested, &c->devInfo);
	(*env)->DeleteLocalRef(env, nested);
	nested = get_object(env, obj, "cameraInfo", "[L" CAMERA_INFO ";");
	camera_infos_from_java(env, nested, c->cameraInfo);
	(*env)->DeleteLocalRef(env, nested);
	LONG_FROM_JAVA(obj, c, statusWifi);
	LONG_FROM_JAVA(obj, c, statusTimeLaps);
	LONG_FROM_JAVA(obj, c, statusFrontCameraQuility);
	LONG_FROM_JAVA(obj, c, statusBackCameraQuility);
	LONG_FROM_JAVA(obj, c, statusVoltage);
	LONG_FROM_JAVA(obj, c, statusParking);
	LONG_FROM_JAVA(obj, c, statusUseLED);
	LONG_FROM_JAVA(obj, c, statusDaylight);
	LONG_FROM_JAVA(obj, c, statusMicVolume);
	LONG_FROM_JAVA(obj, c, statusSpeakerVolume);
	LONG_FROM_JAVA(obj, c, statusSpeakerOnOff);
	LONG_FROM_JAVA(obj, c, statusMotionSensitive);
	LONG_FROM_JAVA(obj, c, statusImpactSensitiveDriving);
	LONG_FROM_JAVA(obj, c, statusImpactSensitiveParking);
	LONG_FROM_JAVA(obj, c, statusLcdTime);
	LONG_FROM_JAVA(obj, c, statusAutoParkingMode);
	LONG_FROM_JAVA(obj, c, statusUseOSD);
	LONG_FROM_JAVA(obj, c, statusUseEventMode);
	LONG_FROM_JAVA(obj, c, statusUseDualChannel);
	LONG_FROM_JAVA(obj, c, statusIsDST);
	LONG_FROM_JAVA(obj, c, statusMic);
	LONG_FROM_JAVA(obj, c, statusCutoffTime);
	LONG_FROM_JAVA(obj, c, statusPip);
	LONG_FROM_JAVA(obj, c, statusFps);
	LONG_FROM_JAVA(obj, c, statusViwerTimeApply);
	LONG_FROM_JAVA(obj, c, checksumValue);
	INT_FROM_JAVA(obj, c, valueCalibrationX);
	INT_FROM_JAVA(obj, c, valueCalibrationY);
	nested = get_object(env, obj, "gpsConfigInfo", "L" GPS_CONFIG_INFO ";");
	gps_config_info_from_java(env, nested, &c->gpsConfigInfo);
	(*env)->DeleteLocalRef(env, nested);
	LONG_FROM_JAVA(obj, c, status_parking_mode);
	LONG_FROM_JAVA(obj, c, infinityOverwrite);
	nested = get_object(env, obj, "pcViewerTime", "L" PC_VIEWER_TIME ";");
	pc_viewer_time_from_java(env, nested, &c->pcViewerTime);
	(*env)->DeleteLocalRef(env, nested);
	LONG_FROM_JAVA(obj, c, manualEvtOverwrite);
	LONG_FROM_JAVA(obj, c, manualEventRatio);
	LONG_FROM_JAVA(obj, c, autoEvtOverwrite);
	LONG_FROM_JAVA(obj, c, autoEventRatio);
	LONG_FROM_JAVA(obj, c, parkEvtOverwrite);
	LONG_FROM_JAVA(obj, c, parkEventRatio);
	LONG_FROM_JAVA(obj, c, screenSaver);
	LONG_FROM_JAVA(obj, c, cutoff);
	LONG_FROM_JAVA(obj, c, tempProtect);
	LONG_FROM_JAVA(obj, c, forceFormat);
	LONG_FROM_JAVA(obj, c, forceTimeSetting);
	LONG_FROM_JAVA(obj, c, accelerStat);
	LONG_FROM_JAVA(obj, c, pmEvtDetec);
	LONG_FROM_JAVA(obj, c, LCDFlicker);
	INT_FROM_JAVA(obj, c, timeZone);
	LONG_FROM_JAVA(obj, c, continousSec);
	LONG_FROM_JAVA(obj, c, lcdBrightness);
	nested = get_object(env, obj, "adas_info", "L" ADAS_INFO ";");
	adas_info_from_java(env, nested, &c->adas_info);
	(*env)->DeleteLocalRef(env, nested);
}

/*
 * Native methods
 */

JNIEXPORT jobject JNICALL
Java_com_landavia_winycam_ConfigManager_nativeLoadConfig(JNIEnv *env, jclass cls, jstring path)
{
	struct config_data record;
	long size;
	uint8_t *buf = read_config_file(env, path, &size);

	if (buf == NULL)
		return NULL;
	memcpy(&record, buf, sizeof(record));
	free(buf);
	return config_data_to_java(env, &record);
}

JNIEXPORT jint JNICALL
Java_com_landavia_winycam_ConfigManager_nativeSaveOemConfig(JNIEnv *env, jclass cls, jobject data,
		jstring configPath, jstring updatePath)
{
	struct config_data record;
	long size;
	uint8_t *buf = read_config_file(env, configPath, &size);
	int ret;

	if (buf == NULL)
		return ERR_CONFIG_FILE;
	memcpy(&record, buf, sizeof(record));
	config_data_from_java(env, data, &record);
	memcpy(buf, &record, sizeof(record));
	ret = write_update_file(env, updatePath, buf, size);
	free(buf);
	return ret;
}
