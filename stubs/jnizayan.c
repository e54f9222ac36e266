/*
 * Stand-in for the app's native codec library "jnizayan", which can't be had:
 * the JNI functions of RtpPlayer's native methods, coding for real with
 * G.711 mu-law in place of the app's codec.
 */
#include <jni.h>

#define MAX_HANDLES 16

static int opened[MAX_HANDLES];

static unsigned char mulaw_encode(int sample)
{
    int sign = 0, exponent = 7, mantissa;

    if (sample < 0) {
        sample = -sample;
        sign = 0x80;
    }
    sample += 0x84;
    if (sample > 0x7FFF)
        sample = 0x7FFF;
    while (exponent > 0 && !(sample & (0x4000 >> (7 - exponent))))
        exponent--;
    mantissa = (sample >> (exponent + 3)) & 0x0F;
    return (unsigned char) ~(sign | (exponent << 4) | mantissa);
}

static short mulaw_decode(unsigned char byte)
{
    int value;

    byte = ~byte;
    value = ((((byte & 0x0F) << 3) + 0x84) << ((byte >> 4) & 0x07)) - 0x84;
    return (short) ((byte & 0x80) ? -value : value);
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jobject self,
        jint codecConfig, jint port, jint local, jstring remoteHost)
{
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!opened[i]) {
            opened[i] = 1;
            return i;
        }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jobject self, jint handle)
{
    if (handle < 0 || handle >= MAX_HANDLES || !opened[handle])
        return -1;
    opened[handle] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jobject self, jint handle,
        jshortArray raw, jint begin, jbyteArray encoded, jint count, jint maxlen, jint status)
{
    jsize rawLength = (*env)->GetArrayLength(env, raw);
    jsize encodedLength = (*env)->GetArrayLength(env, encoded);

    if (count > maxlen)
        count = maxlen;
    if (count > encodedLength)
        count = encodedLength;
    if (begin < 0 || count > rawLength - begin)
        count = rawLength - begin;
    if (count <= 0)
        return 0;

    jshort *samples = (*env)->GetShortArrayElements(env, raw, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (int i = 0; i < count; i++)
        bytes[i] = (jbyte) mulaw_encode(samples[begin + i]);
    (*env)->ReleaseByteArrayElements(env, encoded, bytes, 0);
    (*env)->ReleaseShortArrayElements(env, raw, samples, JNI_ABORT);
    return count;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jobject self, jint handle,
        jbyteArray raw, jshortArray decoded, jint param)
{
    /* The low 16 bits of param are the byte count; RtpPlayer puts the codec id above them. */
    jint count = param & 0xFFFF;

    if (count > (*env)->GetArrayLength(env, raw))
        count = (*env)->GetArrayLength(env, raw);
    if (count > (*env)->GetArrayLength(env, decoded))
        count = (*env)->GetArrayLength(env, decoded);
    if (count <= 0)
        return 0;

    jbyte *bytes = (*env)->GetByteArrayElements(env, raw, NULL);
    jshort *samples = (*env)->GetShortArrayElements(env, decoded, NULL);
    for (int i = 0; i < count; i++)
        samples[i] = mulaw_decode((unsigned char) bytes[i]);
    (*env)->ReleaseShortArrayElements(env, decoded, samples, 0);
    (*env)->ReleaseByteArrayElements(env, raw, bytes, JNI_ABORT);
    return count;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jobject self,
        jobject context, jshortArray preparationData)
{
    /* The stand-in reads none of the preparation data: not prepared. */
    return -1;
}
