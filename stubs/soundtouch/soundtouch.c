/*
 * Stand-in for the native soundtouch library that SoundModulator/SoundTouch.java loads (outside
 * code). ProcessSound takes the whole command "soundtouch IN OUT -pitch=N -rate=N -tempo=N" and
 * hands it to Debian's SoundTouch: its soundstretch program takes exactly that syntax.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define MAX_ARGS 32

JNIEXPORT void JNICALL
Java_com_draviria_talkinganimals_SoundModulator_SoundTouch_ProcessSound(JNIEnv *env, jobject self, jstring command)
{
    const char *chars = (*env)->GetStringUTFChars(env, command, NULL);
    char *line = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, command, chars);

    char *argv[MAX_ARGS + 1];
    int argc = 0;
    for (char *word = strtok(line, " "); word != NULL && argc < MAX_ARGS; word = strtok(NULL, " "))
        argv[argc++] = word;
    argv[argc] = NULL;

    if (argc > 0) {
        argv[0] = "soundstretch";
        pid_t pid = fork();
        if (pid == 0) {
            int null = open("/dev/null", O_WRONLY);
            dup2(null, STDOUT_FILENO);
            dup2(null, STDERR_FILENO);
            execvp(argv[0], argv);
            _exit(127);
        }
        if (pid > 0) {
            int status;
            waitpid(pid, &status, 0);
        }
    }
    free(line);
}
