/* Stand-in for the native TitanTV decryption library (TitanTVWrapper), which is not to be had:
   the file is left as it is; returns 0, or 1 when the file can't be read. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_pelnono_programs_remoteControl_TitanTV_decryptTvpiFile(JNIEnv *env,
        jobject self, jstring filename, jint serialNumber, jstring masterKey, jint keyLength)
{
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (file == NULL) return 1;
    fclose(file);
    return 0;
}
