/* Stand-in for the office suite's native library officebean: the JNI methods of
   com.ibm.symphony.internal.LinuxNative that the launcher calls, on the C library. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_ibm_symphony_internal_LinuxNative_SetEnv(JNIEnv *env, jobject self, jstring name, jstring value)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_com_ibm_symphony_internal_LinuxNative_GetEnv(JNIEnv *env, jobject self, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = getenv(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}
