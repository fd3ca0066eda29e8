/*
 * Stand-in for the maker's native image library "Norvivel" (CameraFinder's native methods),
 * which can't be had: a plain library that lets the app's code run. It finds no sheet in preview
 * frames, processes nothing, and writes no images.
 */
#include <jni.h>

#define FN(name) Java_jp_ne_norvivel_chui_dortalio_camera_business_CameraFinder_##name

JNIEXPORT void JNICALL FN(setRotationImage)(JNIEnv *env, jclass cls, jboolean rotate) {}

JNIEXPORT void JNICALL FN(setParamater)(JNIEnv *env, jclass cls, jint width, jint height, jdouble r,
        jstring chumoshiAreaRectPath, jstring alignmentAreaRectPath, jint colordist, jdouble diffThreshold,
        jint dpi, jboolean isColorMode, jint maxImageSize) {}

JNIEXPORT void JNICALL FN(addImageFileNameStitching)(JNIEnv *env, jclass cls, jstring fileName, jboolean first) {}

JNIEXPORT void JNICALL FN(autoFocusRunShowing)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height,
        jbyteArray frame, jdoubleArray oldAreaInfo, jint frameWidth, jint frameHeight, jstring filePath) {}

JNIEXPORT void JNICALL FN(imageModeShowing)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height,
        jbyteArray frame, jdoubleArray oldAreaInfo, jint frameWidth, jint frameHeight, jstring filePath) {}

JNIEXPORT void JNICALL FN(videoShowing)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height,
        jbyteArray frame, jdoubleArray oldAreaInfo, jint areaInfoBytes) {}

/* No sheet is found in the frame. */
JNIEXPORT jint JNICALL FN(videoProcessing)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height,
        jbyteArray frame, jdoubleArray outRect, jint frameWidth, jint frameHeight, jstring filePath,
        jdouble xRatio, jdouble yRatio, jint sheetIndex) {
    return 0;
}

JNIEXPORT jint JNICALL FN(imageStitching)(JNIEnv *env, jclass cls, jstring back, jstring front,
        jboolean backLandscape, jboolean frontLandscape) {
    return 0;
}

JNIEXPORT jint JNICALL FN(imageProcessing)(JNIEnv *env, jclass cls, jstring back, jint width, jint height,
        jstring filePath, jdoubleArray results, jobjectArray absolutePath, jobjectArray fileList) {
    return 0;
}

JNIEXPORT void JNICALL FN(saveTiffFile)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(tiffToPng)(JNIEnv *env, jclass cls, jstring path, jstring pngPath) {}

JNIEXPORT jstring JNICALL FN(makeBase64EncodeTextWithImage)(JNIEnv *env, jclass cls, jstring path, jdouble ratio) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL FN(getExamPaperType)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL FN(writeChumoshiComplexNumberCodeImage)(JNIEnv *env, jclass cls, jstring path) {
    return 0;
}

JNIEXPORT void JNICALL FN(writeShozemiComplexNumberCodeImage)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(writeSheetIdImage)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(writePngImage)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(writeColorJpegImage)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(writePagesImage)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(writeColorJpegImageAnswer)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(writeNumberCodeImage)(JNIEnv *env, jclass cls, jstring path, jstring sheetId) {}

JNIEXPORT void JNICALL FN(removeNoiseFromAudioRawData)(JNIEnv *env, jclass cls, jshortArray data,
        jintArray taps, jint size, jdouble ratio) {}
