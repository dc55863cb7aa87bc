/*
 * libjni_pelnelio: natives of com.pelnelio.camera.utils.ImageUtils.
 *
 * BGR buffers are packed rows of width * 3 bytes, blue first.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static inline uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

/* Full-range (JFIF) YUV to BGR; u and v are already centred on 0. */
static inline void yuv_to_bgr(int y, int u, int v, uint8_t *out) {
    out[0] = clamp255(y + ((454 * u + 128) >> 8));
    out[1] = clamp255(y - ((88 * u + 183 * v + 128) >> 8));
    out[2] = clamp255(y + ((359 * v + 128) >> 8));
}

static uint8_t *memory_file_address(JNIEnv *env, jobject memoryFile) {
    jclass cls = (*env)->GetObjectClass(env, memoryFile);
    jmethodID getAddress = (*env)->GetMethodID(env, cls, "getAddress", "()J");
    if (getAddress == NULL) return NULL;
    jlong address = (*env)->CallLongMethod(env, memoryFile, getAddress);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (uint8_t *) (intptr_t) address;
}

/*
 * NV21 width x height to BGR rotated 90 degrees CLOCKWISE: the output is height wide and width
 * tall, the source's bottom-left pixel lands top-left and the source's top row becomes the
 * output's right-most column. With scale 2 each output pixel covers a 2x2 source block (mean of
 * its four lumas, the block's own chroma), so the output is (height / 2) x (width / 2).
 * isRgb false writes the luma only (B = G = R = Y).
 */
static void nv21_to_bgr_rotate90(JNIEnv *env, jobject dst, jbyteArray nv21, jint width,
                                 jint height, jboolean isRgb, int scale) {
    uint8_t *out = memory_file_address(env, dst);
    if (out == NULL) return;
    const uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, nv21, NULL);
    if (src == NULL) return;
    const uint8_t *vu = src + (size_t) width * height;
    int outW = height / scale;
    int outH = width / scale;
    for (int oy = 0; oy < outH; oy++) {
        int sx = oy * scale;                                /* source column */
        for (int ox = 0; ox < outW; ox++) {
            int sy = (outW - 1 - ox) * scale;               /* source row (top row of the block) */
            const uint8_t *yp = src + (size_t) sy * width + sx;
            int y;
            if (scale == 2) {
                y = (yp[0] + yp[1] + yp[width] + yp[width + 1] + 2) >> 2;
            } else {
                y = yp[0];
            }
            uint8_t *o = out + ((size_t) oy * outW + ox) * 3;
            if (isRgb) {
                const uint8_t *c = vu + (size_t) (sy >> 1) * width + (sx & ~1);
                yuv_to_bgr(y, c[1] - 128, c[0] - 128, o);
            } else {
                o[0] = o[1] = o[2] = (uint8_t) y;
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, nv21, (void *) src, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_com_pelnelio_camera_utils_ImageUtils_nativeNV21ToB8G8R8Rotate90(
        JNIEnv *env, jclass clazz, jobject dst, jbyteArray nv21, jint width, jint height,
        jboolean isRgb) {
    nv21_to_bgr_rotate90(env, dst, nv21, width, height, isRgb, 1);
}

JNIEXPORT void JNICALL
Java_com_pelnelio_camera_utils_ImageUtils_nativeNV21ToB8G8R8Rotate90WithDownScale(
        JNIEnv *env, jclass clazz, jobject dst, jbyteArray nv21, jint width, jint height,
        jboolean isRgb) {
    nv21_to_bgr_rotate90(env, dst, nv21, width, height, isRgb, 2);
}

JNIEXPORT void JNICALL
Java_com_pelnelio_camera_utils_ImageUtils_native_1memcpy(
        JNIEnv *env, jclass clazz, jlong dst, jlong src, jlong length) {
    memcpy((void *) (intptr_t) dst, (const void *) (intptr_t) src, (size_t) length);
}

/* Bitmap's pixels as ARGB ints, through Bitmap.getPixels. Returns NULL with an exception pending. */
static jintArray bitmap_pixels(JNIEnv *env, jobject bitmap, jint width, jint height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    if (getPixels == NULL) return NULL;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return pixels;
}

JNIEXPORT void JNICALL
Java_com_pelnelio_camera_utils_ImageUtils_native_1convertBitmapToB8G8R8(
        JNIEnv *env, jclass clazz, jobject src, jlong dstAddress) {
    jclass cls = (*env)->GetObjectClass(env, src);
    jint width = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env)) return;
    jintArray pixels = bitmap_pixels(env, src, width, height);
    if (pixels == NULL) return;
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (argb == NULL) return;
    uint8_t *out = (uint8_t *) (intptr_t) dstAddress;
    for (jint i = 0; i < width * height; i++) {
        uint32_t p = (uint32_t) argb[i];
        out[i * 3] = (uint8_t) p;
        out[i * 3 + 1] = (uint8_t) (p >> 8);
        out[i * 3 + 2] = (uint8_t) (p >> 16);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT void JNICALL
Java_com_pelnelio_camera_utils_ImageUtils_native_1saveToBitmap(
        JNIEnv *env, jclass clazz, jobject dst, jlong srcAddress, jint width, jint height) {
    jclass cls = (*env)->GetObjectClass(env, dst);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (setPixels == NULL) return;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL) return;
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (argb == NULL) return;
    const uint8_t *in = (const uint8_t *) (intptr_t) srcAddress;
    for (jint i = 0; i < width * height; i++) {
        argb[i] = (jint) (0xff000000u | (uint32_t) in[i * 3 + 2] << 16
                          | (uint32_t) in[i * 3 + 1] << 8 | in[i * 3]);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    (*env)->CallVoidMethod(env, dst, setPixels, pixels, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, pixels);
}
