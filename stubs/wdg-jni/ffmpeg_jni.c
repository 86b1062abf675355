/* Stand-in for the native video codec of com.brilaro.wdg (ffmpeg-jni): it has no demuxer, muxer or transcoder and says so. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_nativeReadStreamInfo(JNIEnv *env, jclass c, jobject input) {
    return -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_brilaro_wdg_ffmpeg_impl_InputFormat_nativeGetExtensions(JNIEnv *env, jclass c) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_ffmpeg_impl_MediaOutputImpl_nativeOpen(JNIEnv *env, jclass c, jstring format, jstring path) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_ffmpeg_impl_MediaOutputImpl_nativeClose(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_FFMPEGVideoRecoder_nativeRecode(JNIEnv *env, jclass c, jstring in, jstring out,
        jint w, jint h, jint bitrate, jint fps) {
    return -1;
}
