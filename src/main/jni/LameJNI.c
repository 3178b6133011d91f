/* JNI side of fox.midi.utils.LameJNI: 16-bit PCM to an MP3 file through libmp3lame. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <lame/lame.h>

typedef struct {
    lame_global_flags *gf;
    FILE *out;
    jint total;           /* MP3 bytes written so far */
    unsigned char *buf;
    int bufSize;
} Encoder;

static void write_mp3(Encoder *e, int n)
{
    if (n > 0)
        e->total += (jint) fwrite(e->buf, 1, n, e->out);
}

JNIEXPORT jlong JNICALL Java_fox_midi_utils_LameJNI_lame_1init(JNIEnv *env, jclass cls,
        jint sampleRate, jint channels, jint bitrate, jfloat scale, jstring mp3Path)
{
    const char *path = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    Encoder *e = calloc(1, sizeof(Encoder));
    /* read+write: lame_mp3_tags_fid reads the file start when it writes the LAME tag */
    e->out = fopen(path, "w+b");
    e->gf = lame_init();
    lame_set_in_samplerate(e->gf, sampleRate);
    lame_set_out_samplerate(e->gf, sampleRate);
    lame_set_num_channels(e->gf, channels);
    lame_set_mode(e->gf, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(e->gf, bitrate);
    lame_set_scale(e->gf, scale);
    if (e->out == NULL || lame_init_params(e->gf) < 0) {
        char msg[512];
        snprintf(msg, sizeof msg, "lame_init failed for %s", path);
        if (e->out != NULL)
            fclose(e->out);
        lame_close(e->gf);
        free(e);
        (*env)->ReleaseStringUTFChars(env, mp3Path, path);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
        return 0;
    }
    (*env)->ReleaseStringUTFChars(env, mp3Path, path);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_fox_midi_utils_LameJNI_lame_1encode16(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray wave, jint numSamples)
{
    Encoder *e = (Encoder *) (intptr_t) handle;
    int channels = lame_get_num_channels(e->gf);
    int frames = (*env)->GetArrayLength(env, wave) / (2 * channels);
    if (numSamples > frames)
        numSamples = frames;
    if (numSamples <= 0)
        return e->total;

    /* worst case from lame.h: 1.25 * samples + 7200 */
    int need = numSamples * 5 / 4 + 7200;
    if (need > e->bufSize) {
        e->buf = realloc(e->buf, need);
        e->bufSize = need;
    }
    /* Java bytes are little-endian 16-bit samples, the host order on x86 and Arm */
    jbyte *pcm = (*env)->GetByteArrayElements(env, wave, NULL);
    int n = channels == 2
        ? lame_encode_buffer_interleaved(e->gf, (short *) pcm, numSamples, e->buf, e->bufSize)
        : lame_encode_buffer(e->gf, (short *) pcm, (short *) pcm, numSamples, e->buf, e->bufSize);
    (*env)->ReleaseByteArrayElements(env, wave, pcm, JNI_ABORT);
    write_mp3(e, n);
    return e->total;
}

JNIEXPORT jint JNICALL Java_fox_midi_utils_LameJNI_lame_1close(JNIEnv *env, jclass cls, jlong handle)
{
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (e->bufSize < 7200) {
        e->buf = realloc(e->buf, 7200);
        e->bufSize = 7200;
    }
    write_mp3(e, lame_encode_flush(e->gf, e->buf, e->bufSize));
    fflush(e->out);
    /* fills the Info/LAME frame LAME left at the start of the stream */
    lame_mp3_tags_fid(e->gf, e->out);
    fclose(e->out);
    lame_close(e->gf);
    free(e->buf);
    free(e);
    return 0;
}
