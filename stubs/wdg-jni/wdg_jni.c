/* Stand-in for the native renderer/codec of com.brilaro.wdg (skia-jni): pixels in memory, still images through stb. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

#define STB_IMAGE_IMPLEMENTATION
#define STBI_NO_HDR
#define STBI_NO_LINEAR
#include <stb/stb_image.h>
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include <stb/stb_image_write.h>

/* color types, numbered like the renderer's own */
enum { kUnknown = 0, kAlpha8 = 1, kRGBA8888 = 4, kBGRA8888 = 6, kGray8 = 9 };

/* image formats, numbered like com.brilaro.wdg.skia.ImageFormat */
enum { FMT_BMP = 1, FMT_JPEG = 4, FMT_PNG = 5 };

/* error codes of ImageDecoder.JNI_Callback */
enum { ERR_INVALID_ARGUMENT = 1, ERR_OUT_OF_MEMORY = 5, ERR_PARSE = 6 };

typedef struct {
    int width, height, rowBytes, colorType, premul;
    uint8_t *pixels;
} Bitmap;

static int bytes_per_pixel(int ct) {
    switch (ct) {
    case kAlpha8: case kGray8: return 1;
    case kRGBA8888: case kBGRA8888: return 4;
    default: return 0;
    }
}

/* ---------- clock ---------- */

static jlong monotonic_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_Chrono_nativeClockMonotonicMS(JNIEnv *env, jclass c) {
    return monotonic_ns() / 1000000LL;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_Chrono_nativeClockMonotonicNS(JNIEnv *env, jclass c) {
    return monotonic_ns();
}

/* ---------- transcoding: this stand-in has no transcoder ---------- */

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_FFMPEG_nativeInvoke(JNIEnv *env, jclass c, jstring source, jstring target) {
    return -1;
}

/* ---------- memory ---------- */

JNIEXPORT jobject JNICALL Java_com_brilaro_wdg_MemoryManager_nativeNewDirectByteBuffer(JNIEnv *env, jclass c, jlong addr, jlong size) {
    return (*env)->NewDirectByteBuffer(env, (void *) (intptr_t) addr, size);
}

/* ---------- bitmap ---------- */

#define BMP(h) ((Bitmap *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeCreate(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(Bitmap));
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeSetInfo(JNIEnv *env, jclass c, jlong h, jint w, jint hgt,
        jint rowBytes, jint ct, jboolean premul) {
    Bitmap *b = BMP(h);
    if (w <= 0 || hgt <= 0 || bytes_per_pixel(ct) == 0 || rowBytes < w * bytes_per_pixel(ct)) {
        return JNI_FALSE;
    }
    free(b->pixels);
    b->pixels = NULL;
    b->width = w;
    b->height = hgt;
    b->rowBytes = rowBytes;
    b->colorType = ct;
    b->premul = premul;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeAllocPixels(JNIEnv *env, jclass c, jlong h) {
    Bitmap *b = BMP(h);
    free(b->pixels);
    b->pixels = calloc((size_t) b->rowBytes, (size_t) b->height);
    return b->pixels != NULL;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeGetSize(JNIEnv *env, jclass c, jlong h) {
    return (jlong) BMP(h)->rowBytes * BMP(h)->height;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeGetPixels(JNIEnv *env, jclass c, jlong h) {
    return (jlong) (intptr_t) BMP(h)->pixels;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeGetWidth(JNIEnv *env, jclass c, jlong h) {
    return BMP(h)->width;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeGetHeight(JNIEnv *env, jclass c, jlong h) {
    return BMP(h)->height;
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeIsNull(JNIEnv *env, jclass c, jlong h) {
    return h == 0 || BMP(h)->pixels == NULL;
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeLockPixels(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeUnlockPixels(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeDestroy(JNIEnv *env, jclass c, jlong h) {
    if (h != 0) {
        free(BMP(h)->pixels);
        free(BMP(h));
    }
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeGetColorType(JNIEnv *env, jclass c, jlong h) {
    return BMP(h)->colorType;
}

static uint8_t premul8(int v, int a) {
    return (uint8_t) ((v * a + 127) / 255);
}

/* writes one non premultiplied pixel r,g,b,a at p in the given color type */
static void put_pixel(uint8_t *p, int ct, int premul, int r, int g, int bl, int a) {
    if (premul && (ct == kRGBA8888 || ct == kBGRA8888)) {
        r = premul8(r, a);
        g = premul8(g, a);
        bl = premul8(bl, a);
    }
    switch (ct) {
    case kRGBA8888: p[0] = r; p[1] = g; p[2] = bl; p[3] = a; break;
    case kBGRA8888: p[0] = bl; p[1] = g; p[2] = r; p[3] = a; break;
    case kGray8: p[0] = (uint8_t) ((r * 77 + g * 150 + bl * 29) >> 8); break;
    case kAlpha8: p[0] = a; break;
    }
}

/* reads one pixel at p as non premultiplied r,g,b,a */
static void get_pixel(const uint8_t *p, int ct, int premul, int *r, int *g, int *bl, int *a) {
    switch (ct) {
    case kRGBA8888: *r = p[0]; *g = p[1]; *bl = p[2]; *a = p[3]; break;
    case kBGRA8888: *bl = p[0]; *g = p[1]; *r = p[2]; *a = p[3]; break;
    case kGray8: *r = *g = *bl = p[0]; *a = 255; return;
    case kAlpha8: *r = *g = *bl = 0; *a = p[0]; return;
    default: *r = *g = *bl = *a = 0; return;
    }
    if (premul && *a != 0 && *a != 255) {
        *r = *r * 255 / *a;
        *g = *g * 255 / *a;
        *bl = *bl * 255 / *a;
        if (*r > 255) *r = 255;
        if (*g > 255) *g = 255;
        if (*bl > 255) *bl = 255;
    } else if (premul && *a == 0) {
        *r = *g = *bl = 0;
    }
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativeEraseColor(JNIEnv *env, jclass c, jlong h, jint color) {
    Bitmap *b = BMP(h);
    int bpp = bytes_per_pixel(b->colorType);
    if (b->pixels == NULL || bpp == 0) {
        return;
    }
    uint8_t px[4];
    put_pixel(px, b->colorType, b->premul, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF);
    for (int y = 0; y < b->height; y++) {
        uint8_t *row = b->pixels + (size_t) y * b->rowBytes;
        for (int x = 0; x < b->width; x++) {
            memcpy(row + x * bpp, px, bpp);
        }
    }
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_convertToColorType(JNIEnv *env, jclass c, jlong h, jint ct) {
    Bitmap *b = BMP(h);
    int srcBpp = bytes_per_pixel(b->colorType), dstBpp = bytes_per_pixel(ct);
    if (b->pixels == NULL || srcBpp == 0 || dstBpp == 0) {
        return JNI_FALSE;
    }
    if (ct == b->colorType) {
        return JNI_TRUE;
    }
    int rowBytes = b->width * dstBpp;
    uint8_t *dst = calloc((size_t) rowBytes, (size_t) b->height);
    if (dst == NULL) {
        return JNI_FALSE;
    }
    for (int y = 0; y < b->height; y++) {
        for (int x = 0; x < b->width; x++) {
            int r, g, bl, a;
            get_pixel(b->pixels + (size_t) y * b->rowBytes + x * srcBpp, b->colorType, b->premul, &r, &g, &bl, &a);
            put_pixel(dst + (size_t) y * rowBytes + x * dstBpp, ct, b->premul, r, g, bl, a);
        }
    }
    free(b->pixels);
    b->pixels = dst;
    b->rowBytes = rowBytes;
    b->colorType = ct;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativekGray8(JNIEnv *env, jclass c) { return kGray8; }
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativekRGBA(JNIEnv *env, jclass c) { return kRGBA8888; }
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativekBGRA(JNIEnv *env, jclass c) { return kBGRA8888; }
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativekN32(JNIEnv *env, jclass c) { return kRGBA8888; }
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativekUnkown(JNIEnv *env, jclass c) { return kUnknown; }
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_skia_ImageBitmap_nativekAlpha8(JNIEnv *env, jclass c) { return kAlpha8; }

/* ---------- decoding ---------- */

static void report(JNIEnv *env, jobject cb, int code, const char *msg) {
    if (cb == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, cls, "onError", "(ILjava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, cb, m, code, (*env)->NewStringUTF(env, msg));
    }
}

/* reads the whole stream through tmp into a malloc'ed buffer; NULL on a Java exception */
static uint8_t *read_all(JNIEnv *env, jobject in, jbyteArray tmp, size_t *outLen) {
    jclass cls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([BII)I");
    jint tmpLen = (*env)->GetArrayLength(env, tmp);
    size_t cap = 64 * 1024, len = 0;
    uint8_t *buf = malloc(cap);
    while (buf != NULL) {
        jint n = (*env)->CallIntMethod(env, in, read, tmp, 0, tmpLen);
        if ((*env)->ExceptionCheck(env)) {
            free(buf);
            return NULL;
        }
        if (n < 0) {
            break;
        }
        if (len + n > cap) {
            while (len + n > cap) cap *= 2;
            uint8_t *nb = realloc(buf, cap);
            if (nb == NULL) {
                free(buf);
                return NULL;
            }
            buf = nb;
        }
        (*env)->GetByteArrayRegion(env, tmp, 0, n, (jbyte *) buf + len);
        len += n;
    }
    *outLen = len;
    return buf;
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageDecoder_nativeDecodeStreamAdvanced(JNIEnv *env, jclass c, jobject in,
        jbyteArray tmp, jlong h, jint mode, jint sampleSize, jboolean allowSlow, jboolean requireUnpremul, jobject cb) {
    Bitmap *b = BMP(h);
    if (in == NULL || tmp == NULL || b == NULL) {
        report(env, cb, ERR_INVALID_ARGUMENT, "null argument");
        return JNI_FALSE;
    }
    size_t len = 0;
    uint8_t *data = read_all(env, in, tmp, &len);
    if (data == NULL) {
        if (!(*env)->ExceptionCheck(env)) {
            report(env, cb, ERR_OUT_OF_MEMORY, "cannot buffer the stream");
        }
        return JNI_FALSE;
    }
    int w, hgt, comp;
    if (mode == 0) {
        int ok = stbi_info_from_memory(data, (int) len, &w, &hgt, &comp);
        free(data);
        if (!ok) {
            report(env, cb, ERR_PARSE, stbi_failure_reason());
            return JNI_FALSE;
        }
        b->width = w;
        b->height = hgt;
        b->colorType = kRGBA8888;
        b->rowBytes = w * 4;
        b->premul = 1;
        return JNI_TRUE;
    }
    uint8_t *rgba = stbi_load_from_memory(data, (int) len, &w, &hgt, &comp, 4);
    free(data);
    if (rgba == NULL) {
        report(env, cb, ERR_PARSE, stbi_failure_reason());
        return JNI_FALSE;
    }
    int s = sampleSize < 1 ? 1 : sampleSize;
    int ow = w / s > 0 ? w / s : 1, oh = hgt / s > 0 ? hgt / s : 1;
    free(b->pixels);
    b->width = ow;
    b->height = oh;
    b->colorType = kRGBA8888;
    b->rowBytes = ow * 4;
    b->premul = !requireUnpremul;
    b->pixels = malloc((size_t) b->rowBytes * oh);
    if (b->pixels == NULL) {
        stbi_image_free(rgba);
        report(env, cb, ERR_OUT_OF_MEMORY, "cannot allocate pixels");
        return JNI_FALSE;
    }
    /* box filter over each s x s block, clipped at the image edge */
    for (int y = 0; y < oh; y++) {
        for (int x = 0; x < ow; x++) {
            unsigned sum[4] = {0, 0, 0, 0}, n = 0;
            for (int sy = y * s; sy < y * s + s && sy < hgt; sy++) {
                for (int sx = x * s; sx < x * s + s && sx < w; sx++) {
                    const uint8_t *p = rgba + ((size_t) sy * w + sx) * 4;
                    sum[0] += p[0] * p[3];
                    sum[1] += p[1] * p[3];
                    sum[2] += p[2] * p[3];
                    sum[3] += p[3];
                    n++;
                }
            }
            int a = (int) ((sum[3] + n / 2) / n);
            int r = sum[3] ? (int) (sum[0] / sum[3]) : 0;
            int g = sum[3] ? (int) (sum[1] / sum[3]) : 0;
            int bl = sum[3] ? (int) (sum[2] / sum[3]) : 0;
            put_pixel(b->pixels + (size_t) y * b->rowBytes + x * 4, kRGBA8888, b->premul, r, g, bl, a);
        }
    }
    stbi_image_free(rgba);
    return JNI_TRUE;
}

/* ---------- write streams ---------- */

typedef struct {
    FILE *file;
    jobject out;      /* global ref to the OutputStream, or NULL */
    jbyteArray buffer; /* global ref to the transfer buffer */
    int fill, capacity, failed;
    JNIEnv *env;      /* valid during one native call only */
} WStream;

#define WST(h) ((WStream *) (intptr_t) (h))

static void wstream_flush(JNIEnv *env, WStream *s) {
    if (s->out == NULL || s->fill == 0 || s->failed) {
        s->fill = 0;
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, s->out);
    jmethodID write = (*env)->GetMethodID(env, cls, "write", "([BII)V");
    (*env)->CallVoidMethod(env, s->out, write, s->buffer, 0, s->fill);
    if ((*env)->ExceptionCheck(env)) {
        s->failed = 1;
    }
    s->fill = 0;
}

static void wstream_write(void *ctx, void *data, int size) {
    WStream *s = ctx;
    if (s->failed) {
        return;
    }
    if (s->file != NULL) {
        if (fwrite(data, 1, size, s->file) != (size_t) size) {
            s->failed = 1;
        }
        return;
    }
    const uint8_t *p = data;
    while (size > 0 && !s->failed) {
        int n = s->capacity - s->fill;
        if (n > size) n = size;
        (*s->env)->SetByteArrayRegion(s->env, s->buffer, s->fill, n, (const jbyte *) p);
        s->fill += n;
        p += n;
        size -= n;
        if (s->fill == s->capacity) {
            wstream_flush(s->env, s);
        }
    }
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_SkWStream_nativeCreate(JNIEnv *env, jclass c, jobject out, jbyteArray buffer) {
    WStream *s = calloc(1, sizeof(WStream));
    if (s == NULL) return 0;
    s->out = (*env)->NewGlobalRef(env, out);
    s->buffer = (*env)->NewGlobalRef(env, buffer);
    s->capacity = (*env)->GetArrayLength(env, buffer);
    return (jlong) (intptr_t) s;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_skia_SkWStream_nativeOpenFile(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    WStream *s = calloc(1, sizeof(WStream));
    s->file = f;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_SkWStream_nativeFlush(JNIEnv *env, jclass c, jlong h) {
    if (h == 0) return;
    WStream *s = WST(h);
    if (s->file != NULL) {
        fflush(s->file);
    } else {
        wstream_flush(env, s);
    }
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_SkWStream_nativeDestroy(JNIEnv *env, jclass c, jlong h) {
    if (h == 0) return;
    WStream *s = WST(h);
    if (s->file != NULL) fclose(s->file);
    if (s->out != NULL) (*env)->DeleteGlobalRef(env, s->out);
    if (s->buffer != NULL) (*env)->DeleteGlobalRef(env, s->buffer);
    free(s);
}

/* ---------- encoding ---------- */

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_skia_ImageEncoder_nativeEncode(JNIEnv *env, jclass c, jlong bh, jlong sh,
        jint format, jint quality) {
    Bitmap *b = BMP(bh);
    WStream *s = WST(sh);
    if (b == NULL || b->pixels == NULL || s == NULL) {
        return JNI_FALSE;
    }
    int comp = (b->colorType == kGray8) ? 1 : 4;
    int bpp = bytes_per_pixel(b->colorType);
    uint8_t *plain = malloc((size_t) b->width * b->height * comp);
    if (plain == NULL) {
        return JNI_FALSE;
    }
    for (int y = 0; y < b->height; y++) {
        for (int x = 0; x < b->width; x++) {
            int r, g, bl, a;
            get_pixel(b->pixels + (size_t) y * b->rowBytes + x * bpp, b->colorType, b->premul, &r, &g, &bl, &a);
            uint8_t *d = plain + ((size_t) y * b->width + x) * comp;
            if (comp == 1) {
                d[0] = r;
            } else {
                d[0] = r; d[1] = g; d[2] = bl; d[3] = a;
            }
        }
    }
    s->env = env;
    s->failed = 0;
    int ok;
    switch (format) {
    case FMT_JPEG:
        ok = stbi_write_jpg_to_func(wstream_write, s, b->width, b->height, comp, plain, quality < 1 ? 1 : (quality > 100 ? 100 : quality));
        break;
    case FMT_PNG:
        ok = stbi_write_png_to_func(wstream_write, s, b->width, b->height, comp, plain, b->width * comp);
        break;
    case FMT_BMP:
        ok = stbi_write_bmp_to_func(wstream_write, s, b->width, b->height, comp, plain);
        break;
    default:
        ok = 0;
    }
    free(plain);
    if (ok && s->file == NULL) {
        wstream_flush(env, s);
    }
    return ok && !s->failed;
}
