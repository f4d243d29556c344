/*
 * Stands in for the player engine (gplayer) behind PlayerActivity and PlayerAudioTrack.
 * Play opens the source (a file path, http:// by GET, rtsp:// by DESCRIBE on a TCP connection)
 * on a thread of its own, reads the AVI header (video sizes, length in seconds) and calls
 * nativeCbOnPlay, or nativeCbOnError(code) when it can't. Nothing is decoded or drawn: a play
 * clock (start offset + wall time while playing, at most the length) stands for the position.
 * One player at a time; its state is below, guarded by s_lock.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>

#define ERR_OPEN	(-1)	/* no such file, no connection, or the server did not answer 200 */
#define ERR_FORMAT	(-2)	/* the source is not an AVI with a readable header */
#define MAX_HDRL	(1 << 20)

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *s_vm;
static int s_gen;		/* each play and stop bumps it: an older play's thread stays silent */
static int s_fd = -1;		/* the source being played, open until stop */
static int s_width[2], s_height[2];	/* main video, second video (0 when none) */
static int s_duration;		/* seconds */
static long long s_offset_ms, s_start_ms;
static int s_paused;

struct avi { int width[2], height[2], duration; };
struct job { jobject obj; char *src; int channel, gen; };

static long long now_ms(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* The play clock in milliseconds; s_lock held. */
static long long clock_ms(void)
{
	long long ms = s_offset_ms + (s_paused ? 0 : now_ms() - s_start_ms);

	return ms > s_duration * 1000LL ? s_duration * 1000LL : ms;
}

/* Forgets the current play; s_lock held. */
static void close_source(void)
{
	s_gen++;
	if (s_fd >= 0) close(s_fd);
	s_fd = -1;
}

static unsigned le32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

static int read_full(int fd, void *buf, size_t len)
{
	ssize_t n;

	for (; len > 0; len -= n, buf = (char *)buf + n)
		if ((n = read(fd, buf, len)) <= 0) return -1;
	return 0;
}

/* Reads a response's status line and headers, up to the empty line. */
static int read_head(int fd, char *buf, size_t size)
{
	size_t n = 0;

	while (n + 1 < size && read(fd, buf + n, 1) == 1) {
		buf[++n] = 0;
		if (n >= 4 && !memcmp(buf + n - 4, "\r\n\r\n", 4)) return 0;
	}
	return -1;
}

/* Connects to the host of "scheme://host[:port][/path]"; host gets the host, *path the path. */
static int connect_url(const char *url, const char *defport, char *host, const char **path)
{
	const char *p = url + 7;
	size_t n = strcspn(p, ":/");
	char port[16];
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res, *ai;
	int fd = -1;

	snprintf(host, 256, "%.*s", (int)n, p);
	p += n;
	if (*p == ':') {
		n = strcspn(++p, "/");
		snprintf(port, sizeof port, "%.*s", (int)n, p);
		p += n;
	} else {
		snprintf(port, sizeof port, "%s", defport);
	}
	*path = *p ? p : "/";
	if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

/* Opens the source and leaves it at the first byte of the AVI. */
static int open_source(const char *src)
{
	char host[256], head[8192];
	const char *path;
	int fd, ok;

	if (strncmp(src, "http://", 7) && strncmp(src, "rtsp://", 7)) return open(src, O_RDONLY);
	fd = connect_url(src, src[0] == 'h' ? "80" : "554", host, &path);
	if (fd < 0) return -1;
	if (src[0] == 'h')
		snprintf(head, sizeof head, "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path, host);
	else
		snprintf(head, sizeof head, "DESCRIBE %s RTSP/1.0\r\n\r\n", src);
	ok = send(fd, head, strlen(head), MSG_NOSIGNAL) == (ssize_t)strlen(head)
		&& read_head(fd, head, sizeof head) == 0
		&& (src[0] == 'h' ? !strncmp(head, "HTTP/1.", 7) && atoi(head + 9) == 200
			: !strncmp(head, "RTSP/1.0 200 OK", 15));
	if (!ok) {
		close(fd);
		return -1;
	}
	return fd;
}

/*
 * Reads RIFF/AVI and its LIST hdrl: avih gives the length (microseconds per frame x total
 * frames, to the nearest second), the strf after each video strh gives a video size (first
 * two video streams).
 */
static int read_avi_header(int fd, struct avi *avi)
{
	unsigned char h[24], *buf, *p, *end;
	unsigned size, len;
	int vids = 0, videos = 0;

	memset(avi, 0, sizeof *avi);
	if (read_full(fd, h, sizeof h) < 0 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "AVI ", 4)
			|| memcmp(h + 12, "LIST", 4) || memcmp(h + 20, "hdrl", 4))
		return -1;
	size = le32(h + 16) - 4;
	if (size > MAX_HDRL || !(buf = malloc(size))) return -1;
	if (read_full(fd, buf, size) < 0) {
		free(buf);
		return -1;
	}
	end = buf + size;
	/* A LIST is entered (its chunks come next), any other chunk is stepped over. */
	for (p = buf; end - p >= 8; p += !memcmp(p, "LIST", 4) ? 12 : 8 + len + (len & 1)) {
		len = le32(p + 4);
		if (len > end - p - 8) break;
		if (!memcmp(p, "avih", 4) && len >= 40)
			avi->duration = ((unsigned long long)le32(p + 8) * le32(p + 24) + 500000) / 1000000;
		else if (!memcmp(p, "strh", 4) && len >= 4)
			vids = !memcmp(p + 8, "vids", 4);
		else if (!memcmp(p, "strf", 4) && len >= 12 && vids && videos < 2) {
			avi->width[videos] = le32(p + 12);
			avi->height[videos] = abs((int)le32(p + 16));
			videos++;
		}
	}
	free(buf);
	return 0;
}

static void call_back(JNIEnv *env, jobject obj, const char *name, const char *sig, int code)
{
	jclass cls = (*env)->GetObjectClass(env, obj);

	(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig), code);
}

static void *play_thread(void *arg)
{
	struct job *job = arg;
	struct avi avi;
	JNIEnv *env;
	int fd = open_source(job->src);
	int err = fd < 0 ? ERR_OPEN : read_avi_header(fd, &avi) < 0 ? ERR_FORMAT : 0;
	int current, m;

	pthread_mutex_lock(&s_lock);
	current = job->gen == s_gen;
	if (current && !err) {
		/* The rear channel's video is the main one when the file holds two. */
		m = job->channel == 1 && avi.width[1] > 0;
		s_width[0] = avi.width[m];
		s_height[0] = avi.height[m];
		s_width[1] = avi.width[1 - m];
		s_height[1] = avi.height[1 - m];
		s_duration = avi.duration;
		s_offset_ms = 0;
		s_start_ms = now_ms();
		s_paused = 0;
		s_fd = fd;
		fd = -1;
	}
	pthread_mutex_unlock(&s_lock);
	if (fd >= 0) close(fd);

	(*s_vm)->AttachCurrentThread(s_vm, (void **)&env, NULL);
	if (current) {
		if (err) call_back(env, job->obj, "nativeCbOnError", "(I)V", err);
		else call_back(env, job->obj, "nativeCbOnPlay", "()V", 0);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	}
	(*env)->DeleteGlobalRef(env, job->obj);
	(*s_vm)->DetachCurrentThread(s_vm);
	free(job->src);
	free(job);
	return NULL;
}

static void start_play(JNIEnv *env, jobject obj, jstring src, int channel)
{
	struct job *job = malloc(sizeof *job);
	const char *s = (*env)->GetStringUTFChars(env, src, NULL);
	pthread_t thread;

	(*env)->GetJavaVM(env, &s_vm);
	job->obj = (*env)->NewGlobalRef(env, obj);
	job->src = strdup(s);
	job->channel = channel;
	(*env)->ReleaseStringUTFChars(env, src, s);
	pthread_mutex_lock(&s_lock);
	close_source();
	job->gen = s_gen;
	pthread_mutex_unlock(&s_lock);
	pthread_create(&thread, NULL, play_thread, job);
	pthread_detach(thread);
}

static jint get(int *value)
{
	jint v;

	pthread_mutex_lock(&s_lock);
	v = *value;
	pthread_mutex_unlock(&s_lock);
	return v;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeInit(JNIEnv *env, jobject obj)
{
	/* Nothing to set up. */
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeDeInit(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&s_lock);
	close_source();
	pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePlay(JNIEnv *env, jobject obj, jstring src)
{
	start_play(env, obj, src, 0);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePlayChannel(JNIEnv *env, jobject obj, jstring src, jint channel)
{
	start_play(env, obj, src, channel);
}

/* Closes the source and calls nativeCbOnStop on the caller's thread, playing or not. */
JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeStop(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&s_lock);
	close_source();
	pthread_mutex_unlock(&s_lock);
	call_back(env, obj, "nativeCbOnStop", "()V", 0);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePause(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&s_lock);
	if (!s_paused) {
		s_offset_ms = clock_ms();
		s_paused = 1;
	}
	pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeResume(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&s_lock);
	if (s_paused) {
		s_start_ms = now_ms();
		s_paused = 0;
	}
	pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeSeek(JNIEnv *env, jobject obj, jint position)
{
	pthread_mutex_lock(&s_lock);
	s_offset_ms = position * 1000LL;
	s_start_ms = now_ms();
	pthread_mutex_unlock(&s_lock);
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetDuration(JNIEnv *env, jobject obj)
{
	return get(&s_duration);
}

/* Seconds played, or -1 when no source is open (PlayerActivity ignores negative positions). */
JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetCurTime(JNIEnv *env, jobject obj)
{
	jint t;

	pthread_mutex_lock(&s_lock);
	t = s_fd < 0 ? -1 : (jint)(clock_ms() / 1000);
	pthread_mutex_unlock(&s_lock);
	return t;
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetVideoWidth(JNIEnv *env, jobject obj)
{
	return get(&s_width[0]);
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetVideoHeight(JNIEnv *env, jobject obj)
{
	return get(&s_height[0]);
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetVideo2Width(JNIEnv *env, jobject obj)
{
	return get(&s_width[1]);
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetVideo2Height(JNIEnv *env, jobject obj)
{
	return get(&s_height[1]);
}

/* No audio: rate 0 keeps PlayerActivity from starting the audio track. */
JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetAudioSampleRate(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetAudioChannels(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioInit(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioDeInit(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jbyteArray JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioGetData(JNIEnv *env, jobject obj)
{
	return NULL;
}
