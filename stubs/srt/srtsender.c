/*
 * Stand-in of the native SRT library (libsrtsender.so), not the real one.
 *
 * com.dorsara.libsrtsender.SrtSender loads the maker's native libraries (c++_shared, mbedcrypto,
 * mbedx509, mbedtls, srt, rist, srtsender), which are not part of this project. This file gives
 * SrtSender's native methods a plain body so the app's SRT path runs: startup and cleanup succeed,
 * a connect attempt fails with CONNECTION_FAIL in status[0] (what SrtConnection reads), and the
 * other calls do nothing or report SRT_ERROR. It sends and receives no SRT. build.sh also makes the
 * six other libraries, empty, so that they load.
 */
#include <jni.h>

#define SRT_ERROR (-1)
#define CONNECTION_FAIL 3

static void set_status(JNIEnv *env, jintArray status, jint value) {
    if (status != NULL && (*env)->GetArrayLength(env, status) > 0) {
        (*env)->SetIntArrayRegion(env, status, 0, 1, &value);
    }
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtStartup(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtCleanup(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtClose(JNIEnv *env, jobject self, jint socketId) {
    return 0;
}

/* No SRT here: every connect attempt fails as if the peer could not be reached. */
JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_srtConnect(JNIEnv *env, jobject self, jint socketId,
        jint connectMode, jstring ip, jint port, jintArray status) {
    set_status(env, status, CONNECTION_FAIL);
    return SRT_ERROR;
}

JNIEXPORT jbyteArray JNICALL Java_com_dorsara_libsrtsender_SrtSender_getConfigRecord(JNIEnv *env, jobject self,
        jint channelId, jint type) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_sendVideoFrame(JNIEnv *env, jobject self,
        jint channelId, jint codecId, jbyteArray frame, jlong pts, jint dts, jbyteArray sps, jboolean isKeyFrame,
        jintArray pac) {
    return SRT_ERROR;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_sendAacFrame(JNIEnv *env, jobject self,
        jint channelId, jint aacProfile, jint chCnt, jint sampleRate, jlong pts, jint dts, jbyteArray frame,
        jboolean isKeyFrame, jintArray pac) {
    return SRT_ERROR;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_sendPatPmt(JNIEnv *env, jobject self,
        jint channelId, jint pmtPid, jint pcrPid, jintArray pac) {
    return SRT_ERROR;
}

JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_getMediaFormat(JNIEnv *env, jobject self,
        jint channelId, jintArray mediaFormat, jint codecType) {
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_receive(JNIEnv *env, jobject self, jint ssrc,
        jint numChunks, jintArray status) {
    set_status(env, status, CONNECTION_FAIL);
    return SRT_ERROR;
}

JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_getActualIds(JNIEnv *env, jobject self,
        jint channelId, jintArray pids, jintArray codecTypes) {
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_ristConnect(JNIEnv *env, jobject self, jint ssrc,
        jstring hostname, jint port) {
    return SRT_ERROR;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_getSrtStats(JNIEnv *env, jobject self,
        jint channelId, jobject cBytePerfMon) {
    return SRT_ERROR;
}

JNIEXPORT jint JNICALL Java_com_dorsara_libsrtsender_SrtSender_getRistStatsSenderPeer(JNIEnv *env, jobject self,
        jint channelId, jobject ristStatsSenderPeer) {
    return SRT_ERROR;
}

JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_register(JNIEnv *env, jobject self, jint streamId,
        jint mode, jboolean srtMode, jstring senderIp, jint senderPort, jint latency, jint srtServerMode,
        jstring url, jint port, jint ssrc, jstring alias, jint udpBufSize) {
}

JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_ristRegister(JNIEnv *env, jobject self,
        jint streamId, jint mode, jstring ristUrl) {
}

JNIEXPORT void JNICALL Java_com_dorsara_libsrtsender_SrtSender_unregister(JNIEnv *env, jobject self,
        jint streamId) {
}
