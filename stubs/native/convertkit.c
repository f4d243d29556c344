/*
 * Stand-in for the convertkit library (Conversion.run). The real library runs ffmpeg inside the
 * app; this one hands the same ffmpeg-style arguments to the system's ffmpeg program
 * (Debian's ffmpeg package), waits for it, and returns its exit status, or -1 when ffmpeg can't
 * be run or doesn't end normally. ffmpeg's standard input is /dev/null, so it never waits for
 * (or reads) keyboard input.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

static const char FFMPEG[] = "ffmpeg";

static void free_argv(char **argv, int count)
{
	int i;

	for (i = 0; i < count; i++)
		free(argv[i]);
	free(argv);
}

static int run_ffmpeg(char **argv)
{
	int fds[2];
	int status;
	int err = 0;
	ssize_t n;
	pid_t pid;

	/* The child reports a failed exec through this pipe; a successful exec closes it. */
	if (pipe2(fds, O_CLOEXEC) < 0)
		return -1;

	pid = fork();
	if (pid < 0) {
		close(fds[0]);
		close(fds[1]);
		return -1;
	}
	if (pid == 0) {
		int fd = open("/dev/null", O_RDONLY);

		if (fd >= 0 && fd != STDIN_FILENO) {
			dup2(fd, STDIN_FILENO);
			close(fd);
		}
		execvp(argv[0], argv);
		err = errno;
		if (write(fds[1], &err, sizeof(err)) < 0) {
			/* nothing more to do */
		}
		_exit(127);
	}

	close(fds[1]);
	do {
		n = read(fds[0], &err, sizeof(err));
	} while (n < 0 && errno == EINTR);
	close(fds[0]);

	while (waitpid(pid, &status, 0) < 0) {
		if (errno != EINTR)
			return -1;
	}
	if (n > 0)
		return -1;
	if (!WIFEXITED(status))
		return -1;
	return WEXITSTATUS(status);
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_Conversion_run(JNIEnv *env, jclass clazz, jobjectArray args)
{
	jsize len, i;
	char **argv;
	int argc = 0;
	int ret;

	(void)clazz;
	if (args == NULL)
		return -1;
	len = (*env)->GetArrayLength(env, args);

	/* argv: "ffmpeg", the arguments after a leading "ffmpeg", NULL */
	argv = calloc((size_t)len + 2, sizeof(char *));
	if (argv == NULL)
		return -1;
	argv[argc] = strdup(FFMPEG);
	if (argv[argc] == NULL) {
		free(argv);
		return -1;
	}
	argc++;

	for (i = 0; i < len; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
		const char *chars;

		if (s == NULL) {
			free_argv(argv, argc);
			return -1;
		}
		chars = (*env)->GetStringUTFChars(env, s, NULL);
		if (chars == NULL) {
			(*env)->DeleteLocalRef(env, s);
			free_argv(argv, argc);
			return -1;
		}
		if (i > 0 || strcmp(chars, FFMPEG) != 0)
			argv[argc++] = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
		(*env)->DeleteLocalRef(env, s);
		if (argv[argc - 1] == NULL) {
			free_argv(argv, argc - 1);
			return -1;
		}
	}
	argv[argc] = NULL;

	ret = run_ffmpeg(argv);
	free_argv(argv, argc);
	return ret;
}
