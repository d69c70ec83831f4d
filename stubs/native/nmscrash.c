/*
 * Stand-in for the native crash library libnmscrash.so (and libcorkscrew.so), which can't be had
 * here. It exports the two native methods of CrashReportNDKSupport: registering succeeds when the
 * crash data folder it is given exists; it installs no signal handler, since the JVM owns those.
 */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jboolean JNICALL
Java_net_zalvovan_crash_impl_CrashReportNDKSupport_RegisterForNativeCrash(JNIEnv *env, jobject self, jstring path, jstring libPath)
{
    struct stat st;
    jboolean exists = JNI_FALSE;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);

    if (dir != NULL) {
        exists = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
        (*env)->ReleaseStringUTFChars(env, path, dir);
    }
    return exists;
}

JNIEXPORT void JNICALL
Java_net_zalvovan_crash_impl_CrashReportNDKSupport_UnregisterForNativeCrash(JNIEnv *env, jobject self)
{
}
