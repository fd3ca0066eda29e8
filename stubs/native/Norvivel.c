/*
 * Stand-in for the maker's native image library "Norvivel" (CameraFinder's native methods),
 * which can't be had: a plain library that lets the app's code run. A preview frame whose
 * brightness is mostly paper counts as a sheet in view; a picture taken is taken as the sheet
 * itself, already straight and cropped, so each image the app asks for is a copy of it, but for
 * the TIFF, which is that picture written as a TIFF. Debian's libjpeg, libpng and libtiff read
 * and write the formats.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <png.h>
#include <tiffio.h>

#define FN(name) Java_jp_ne_norvivel_chui_dortalio_camera_business_CameraFinder_##name

/* A method that writes the image asked for: a copy of the sheet picture. */
#define COPY_WRITER(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, jstring path) { copy_sheet(env, path); }

/* The picture last given to imageProcessing. */
static char sheet[4096];

/* Copies the file from_path to the path the app names. Returns 0, or -1 when it can't. */
static int copy_file(JNIEnv *env, const char *from_path, jstring path) {
    const char *out_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *in = fopen(from_path, "rb");
    FILE *out = in ? fopen(out_path, "wb") : NULL;
    char buf[8192];
    size_t n;
    int result = -1;
    if (out) {
        while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
            fwrite(buf, 1, n, out);
        }
        result = fclose(out) == 0 ? 0 : -1;
    }
    if (in) {
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, path, out_path);
    return result;
}

/* Copies the sheet picture to the path the app names. Returns 0, or -1 when it can't. */
static int copy_sheet(JNIEnv *env, jstring path) {
    return copy_file(env, sheet, path);
}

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

/* 111 (a sheet in view) when the frame's luminance plane (NV21) averages above mid-grey, else 0. */
JNIEXPORT jint JNICALL FN(videoProcessing)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height,
        jbyteArray frame, jdoubleArray outRect, jint cameraType, jint appCode, jstring rootPath,
        jdouble blurForFocus, jdouble blurForPicture, jint detectionLoop) {
    jsize length = (*env)->GetArrayLength(env, frame);
    jsize pixels = width * height < length ? width * height : length;
    jbyte *bytes;
    long long sum = 0;
    jsize i;
    if (pixels <= 0) {
        return 0;
    }
    bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    for (i = 0; i < pixels; i++) {
        sum += (unsigned char) bytes[i];
    }
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    return sum / pixels > 128 ? 111 : 0;
}

JNIEXPORT jint JNICALL FN(imageStitching)(JNIEnv *env, jclass cls, jstring back, jstring front,
        jboolean backLandscape, jboolean frontLandscape) {
    return 0;
}

JNIEXPORT jint JNICALL FN(imageProcessing)(JNIEnv *env, jclass cls, jstring back, jint width, jint height,
        jstring filePath, jdoubleArray results, jobjectArray absolutePath, jobjectArray fileList) {
    /* 3: the sheet was found; 10: there is no picture to look at. */
    const char *path = (*env)->GetStringUTFChars(env, back, NULL);
    FILE *in;
    long size = 0;
    strncpy(sheet, path, sizeof sheet - 1);
    (*env)->ReleaseStringUTFChars(env, back, path);
    in = fopen(sheet, "rb");
    if (in) {
        fseek(in, 0, SEEK_END);
        size = ftell(in);
        fclose(in);
    }
    return size > 0 ? 3 : 10;
}

/* The sheet picture, a JPEG as the camera gives it, as 8-bit RGB rows; NULL when it is no JPEG. */
static unsigned char *read_sheet(unsigned *width, unsigned *height) {
    FILE *in = fopen(sheet, "rb");
    unsigned char *pixels = NULL;
    unsigned char magic[2] = {0, 0};
    if (!in) {
        return NULL;
    }
    if (fread(magic, 1, 2, in) == 2 && magic[0] == 0xFF && magic[1] == 0xD8) {
        struct jpeg_decompress_struct jpeg;
        struct jpeg_error_mgr errors;
        rewind(in);
        jpeg.err = jpeg_std_error(&errors);
        jpeg_create_decompress(&jpeg);
        jpeg_stdio_src(&jpeg, in);
        jpeg_read_header(&jpeg, TRUE);
        jpeg.out_color_space = JCS_RGB;
        jpeg_start_decompress(&jpeg);
        *width = jpeg.output_width;
        *height = jpeg.output_height;
        pixels = malloc((size_t) *width * *height * 3);
        while (jpeg.output_scanline < jpeg.output_height) {
            JSAMPROW row = pixels + (size_t) jpeg.output_scanline * *width * 3;
            jpeg_read_scanlines(&jpeg, &row, 1);
        }
        jpeg_finish_decompress(&jpeg);
        jpeg_destroy_decompress(&jpeg);
    }
    fclose(in);
    return pixels;
}

/* The sheet picture written as an uncompressed RGB TIFF. */
JNIEXPORT void JNICALL FN(saveTiffFile)(JNIEnv *env, jclass cls, jstring path) {
    unsigned width, height, y;
    unsigned char *pixels = read_sheet(&width, &height);
    const char *tiff_path = (*env)->GetStringUTFChars(env, path, NULL);
    TIFF *tiff = pixels ? TIFFOpen(tiff_path, "w") : NULL;
    if (tiff) {
        TIFFSetField(tiff, TIFFTAG_IMAGEWIDTH, width);
        TIFFSetField(tiff, TIFFTAG_IMAGELENGTH, height);
        TIFFSetField(tiff, TIFFTAG_BITSPERSAMPLE, 8);
        TIFFSetField(tiff, TIFFTAG_SAMPLESPERPIXEL, 3);
        TIFFSetField(tiff, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_RGB);
        TIFFSetField(tiff, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
        TIFFSetField(tiff, TIFFTAG_ROWSPERSTRIP, TIFFDefaultStripSize(tiff, 0));
        for (y = 0; y < height; y++) {
            TIFFWriteScanline(tiff, pixels + (size_t) y * width * 3, y, 0);
        }
        TIFFClose(tiff);
    }
    (*env)->ReleaseStringUTFChars(env, path, tiff_path);
    free(pixels);
}

/* A PNG of the TIFF given; nothing is written when it can't be read. */
JNIEXPORT void JNICALL FN(tiffToPng)(JNIEnv *env, jclass cls, jstring path, jstring pngPath) {
    const char *tiff_path = (*env)->GetStringUTFChars(env, path, NULL);
    const char *png_path = (*env)->GetStringUTFChars(env, pngPath, NULL);
    TIFF *tiff = TIFFOpen(tiff_path, "r");
    uint32_t width, height, *raster, i;
    unsigned char *pixels;
    png_image png;
    if (tiff) {
        TIFFGetField(tiff, TIFFTAG_IMAGEWIDTH, &width);
        TIFFGetField(tiff, TIFFTAG_IMAGELENGTH, &height);
        raster = _TIFFmalloc((tmsize_t) width * height * sizeof(uint32_t));
        pixels = malloc((size_t) width * height * 4);
        if (TIFFReadRGBAImageOriented(tiff, width, height, raster, ORIENTATION_TOPLEFT, 0)) {
            for (i = 0; i < width * height; i++) {
                pixels[i * 4] = TIFFGetR(raster[i]);
                pixels[i * 4 + 1] = TIFFGetG(raster[i]);
                pixels[i * 4 + 2] = TIFFGetB(raster[i]);
                pixels[i * 4 + 3] = TIFFGetA(raster[i]);
            }
            memset(&png, 0, sizeof png);
            png.version = PNG_IMAGE_VERSION;
            png.width = width;
            png.height = height;
            png.format = PNG_FORMAT_RGBA;
            png_image_write_to_file(&png, png_path, 0, pixels, 0, NULL);
        }
        _TIFFfree(raster);
        free(pixels);
        TIFFClose(tiff);
    }
    (*env)->ReleaseStringUTFChars(env, path, tiff_path);
    (*env)->ReleaseStringUTFChars(env, pngPath, png_path);
}

/* The file's bytes in base64, or "" when it can't be read. */
JNIEXPORT jstring JNICALL FN(makeBase64EncodeTextWithImage)(JNIEnv *env, jclass cls, jstring path, jdouble ratio) {
    static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *in = fopen(file_path, "rb");
    unsigned char *data;
    char *text;
    long size = 0, i, o = 0;
    jstring result;
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (!in) {
        return (*env)->NewStringUTF(env, "");
    }
    fseek(in, 0, SEEK_END);
    size = ftell(in);
    fseek(in, 0, SEEK_SET);
    data = malloc(size + 1);
    text = malloc(size / 3 * 4 + 5);
    size = fread(data, 1, size, in);
    fclose(in);
    for (i = 0; i < size; i += 3) {
        unsigned long group = (unsigned long) data[i] << 16;
        if (i + 1 < size) group |= (unsigned long) data[i + 1] << 8;
        if (i + 2 < size) group |= data[i + 2];
        text[o++] = digits[(group >> 18) & 63];
        text[o++] = digits[(group >> 12) & 63];
        text[o++] = i + 1 < size ? digits[(group >> 6) & 63] : '=';
        text[o++] = i + 2 < size ? digits[group & 63] : '=';
    }
    text[o] = 0;
    result = (*env)->NewStringUTF(env, text);
    free(data);
    free(text);
    return result;
}

JNIEXPORT jint JNICALL FN(getExamPaperType)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL FN(writeChumoshiComplexNumberCodeImage)(JNIEnv *env, jclass cls, jstring path) {
    return copy_sheet(env, path);
}

COPY_WRITER(writeShozemiComplexNumberCodeImage)
COPY_WRITER(writeSheetIdImage)
COPY_WRITER(writePngImage)
COPY_WRITER(writeColorJpegImage)
COPY_WRITER(writePagesImage)
COPY_WRITER(writeColorJpegImageAnswer)

JNIEXPORT void JNICALL FN(writeNumberCodeImage)(JNIEnv *env, jclass cls, jstring path, jstring sheetId) {
    copy_sheet(env, path);
}
