/* JNI side of com.velnotec.sound.meter.spl.SPLCalculator: sound level in dB from the RMS of 16-bit PCM. */
#include <jni.h>
#include <math.h>

/* 20*log10(rms / 32768) - caliberation, never below 0 (also for silence or no samples) */
static jdouble level(double sumSquares, int count, jdouble caliberation)
{
    double db = 20.0 * log10(sqrt(sumSquares / count) / 32768.0) - caliberation;
    return db > 0 ? db : 0;
}

JNIEXPORT jdouble JNICALL Java_com_velnotec_sound_meter_spl_SPLCalculator_nativeCalc(JNIEnv *env, jclass cls,
        jshortArray buffer, jdouble caliberation)
{
    int count = (*env)->GetArrayLength(env, buffer);
    jshort *s = (*env)->GetShortArrayElements(env, buffer, NULL);
    double sum = 0;
    for (int i = 0; i < count; i++)
        sum += (double) s[i] * s[i];
    (*env)->ReleaseShortArrayElements(env, buffer, s, JNI_ABORT);
    return level(sum, count, caliberation);
}

JNIEXPORT jdouble JNICALL Java_com_velnotec_sound_meter_spl_SPLCalculator_nativeCalcByte(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint channels, jdouble caliberation)
{
    /* whole frames only; every channel's samples go into the one RMS */
    int count = (*env)->GetArrayLength(env, buffer) / (2 * channels) * channels;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    double sum = 0;
    for (int i = 0; i < count; i++) {
        short v = (short) ((unsigned char) b[2 * i] | (b[2 * i + 1] << 8));
        sum += (double) v * v;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return level(sum, count, caliberation);
}
