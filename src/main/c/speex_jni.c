/*
 * libspeex_jni: the native side of com.velbetec.speechtrainer.codecs.SpeexJni, on the system's
 * libspeex. Wideband (16 kHz, 320 samples a frame); one encoder and one decoder for the process.
 * An encode after close opens the encoder again at the last quality; one lock keeps a close from
 * another thread out of a running encode.
 */
#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>

static void *enc_state = NULL;
static void *dec_state = NULL;
static SpeexBits enc_bits;
static SpeexBits dec_bits;
static int enc_quality = 6;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void open_codec(void)
{
    if (enc_state == NULL) {
        enc_state = speex_encoder_init(&speex_wb_mode);
        speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &enc_quality);
        speex_bits_init(&enc_bits);
    }
    if (dec_state == NULL) {
        dec_state = speex_decoder_init(&speex_wb_mode);
        speex_bits_init(&dec_bits);
    }
}

JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_open(JNIEnv *env, jobject obj, jint quality)
{
    pthread_mutex_lock(&lock);
    enc_quality = quality;
    if (enc_state != NULL) {
        speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &enc_quality);
    }
    open_codec();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_getEncoderFrameSize(JNIEnv *env, jobject obj)
{
    int frame_size = 0;
    pthread_mutex_lock(&lock);
    open_codec();
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
    pthread_mutex_unlock(&lock);
    return frame_size;
}

JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_encode(JNIEnv *env, jobject obj,
        jshortArray lin, jint offset, jbyteArray encoded, jint count)
{
    int frame_size = 0, written = 0, i;
    jsize out_length = (*env)->GetArrayLength(env, encoded);
    jshort *in;
    jbyte *out;

    pthread_mutex_lock(&lock);
    open_codec();
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
    if (offset < 0 || offset + (jlong)count * frame_size > (*env)->GetArrayLength(env, lin)) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    in = (*env)->GetShortArrayElements(env, lin, NULL);
    out = (*env)->GetByteArrayElements(env, encoded, NULL);
    speex_bits_reset(&enc_bits);
    for (i = 0; i < count; i++) {
        speex_encode_int(enc_state, in + offset + i * frame_size, &enc_bits);
    }
    written = speex_bits_write(&enc_bits, (char *)out, out_length);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    (*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
    pthread_mutex_unlock(&lock);
    return written;
}

JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_decode(JNIEnv *env, jobject obj,
        jbyteArray encoded, jshortArray lin, jint count)
{
    int frame_size = 0, decoded = 0, i;
    jsize in_length = (*env)->GetArrayLength(env, encoded);
    jsize out_length = (*env)->GetArrayLength(env, lin);
    jbyte *in;
    jshort *out;

    pthread_mutex_lock(&lock);
    open_codec();
    speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &frame_size);
    in = (*env)->GetByteArrayElements(env, encoded, NULL);
    out = (*env)->GetShortArrayElements(env, lin, NULL);
    speex_bits_read_from(&dec_bits, (char *)in, in_length);
    for (i = 0; i < count && (decoded + frame_size) <= out_length; i++) {
        if (speex_decode_int(dec_state, &dec_bits, out + decoded) != 0) {
            break;
        }
        decoded += frame_size;
    }
    (*env)->ReleaseShortArrayElements(env, lin, out, 0);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    pthread_mutex_unlock(&lock);
    return decoded * 2;
}

JNIEXPORT void JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_close(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    if (enc_state != NULL) {
        speex_encoder_destroy(enc_state);
        speex_bits_destroy(&enc_bits);
        enc_state = NULL;
    }
    if (dec_state != NULL) {
        speex_decoder_destroy(dec_state);
        speex_bits_destroy(&dec_bits);
        dec_state = NULL;
    }
    pthread_mutex_unlock(&lock);
}
