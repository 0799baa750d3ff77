/*
 * Stand-in for the camera maker's native image-processing library "seekip" (libseekip.so), which
 * cannot be had here. It implements every JNI function com.midelin.Dalnolor.DalnolorNativeLib
 * declares, computed from the buffers it is given:
 *  - init reads the sensor size from the 64-byte info block (LE u16 at 20 = width, 22 = height:
 *    206x156 or 320x240) and hands back a handle; raw frames are the sensor plus pad columns and
 *    rows (208x156 and 342x260, u16 per pixel).
 *  - process: the linear rule is "a raw count is hundredths of a kelvin": T[C] = count/100 - 273.15,
 *    then corrected for emissivity (T_K / e^(1/4)). It writes the copied raw plane, the per-pixel
 *    temperatures, the thermal RGBA image (palette + display mode) and min/max/spot statistics.
 *  - colorize preview, 256-colour palettes per palette id, version, and a TIFF writer that writes
 *    the planes it is handed (16-bit counts, 32-bit float temperatures, 8-bit RGBA) as three pages.
 * All buffers are direct; sizes are bounded by each buffer's capacity.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_PARAM 4
#define ERR_HANDLE 64

typedef struct {
    int sensorW, sensorH, rawW, rawH;
    int displayMode, lut, thermLut, blendSpan, enhanced;
    float threshold, emissivity, spanMin, spanMax;
    uint32_t overColor, underColor; /* ARGB as Java ints */
    float *temps;                   /* temperatures of the latest frame, sensorW*sensorH */
    int haveFrame;
    const char *type;
} Seek;

static Seek *seek(jlong h) { return (h == 0 || h == -1) ? NULL : (Seek *)(intptr_t)h; }

static void *addr(JNIEnv *env, jobject buf, jlong *bytes, int elem) {
    if (buf == NULL) return NULL;
    void *p = (*env)->GetDirectBufferAddress(env, buf);
    if (bytes) *bytes = (*env)->GetDirectBufferCapacity(env, buf) * elem;
    return p;
}

static int32_t rd_i32(const uint8_t *p) { return (int32_t)(p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24); }
static void wr_i32(uint8_t *p, int32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = (uint32_t)v >> 24; }
static float rd_f32(const uint8_t *p) { int32_t i = rd_i32(p); float f; memcpy(&f, &i, 4); return f; }
static void wr_f32(uint8_t *p, float f) { int32_t i; memcpy(&i, &f, 4); wr_i32(p, i); }

/* ---- palettes: 256 RGBA entries per palette id ---- */
static void ramp(uint8_t *rgb, const uint8_t stops[][3], int n, int i) {
    float pos = i * (n - 1) / 255.0f;
    int k = (int)pos; if (k >= n - 1) k = n - 2;
    float f = pos - k;
    for (int c = 0; c < 3; c++) rgb[c] = (uint8_t)(stops[k][c] + (stops[k + 1][c] - stops[k][c]) * f + 0.5f);
}

static void palette_entry(int id, int i, uint8_t *rgba) {
    static const uint8_t spectra[][3] = {{0,0,128},{0,0,255},{0,255,255},{0,255,0},{255,255,0},{255,0,0},{128,0,0}};
    static const uint8_t prism[][3] = {{128,0,255},{0,0,255},{0,255,0},{255,255,0},{255,128,0},{255,0,0},{255,0,255}};
    static const uint8_t tyrian[][3] = {{20,0,30},{102,2,60},{200,40,140},{255,160,220},{255,255,255}};
    static const uint8_t iron[][3] = {{0,0,0},{30,0,100},{140,0,160},{230,80,30},{255,180,0},{255,255,255}};
    static const uint8_t amber[][3] = {{0,0,0},{120,70,0},{255,191,0},{255,240,180}};
    static const uint8_t red[][3] = {{60,0,0},{255,0,0},{255,255,0}};
    static const uint8_t blue[][3] = {{0,0,60},{0,0,255},{0,255,255}};
    static const uint8_t green[][3] = {{0,60,0},{0,255,0},{200,255,200}};
    uint8_t g = (uint8_t)i;
    uint8_t *c = rgba;
    c[0] = c[1] = c[2] = g;
    switch (id) {
    case 101: c[0] = c[1] = c[2] = 255 - g; break;            /* Black: black hot */
    case 102: ramp(c, spectra, 7, i); break;                   /* Spectra */
    case 103: ramp(c, prism, 7, i); break;                     /* Prism */
    case 104: ramp(c, tyrian, 5, i); break;                    /* Tyrian */
    case 105: ramp(c, iron, 6, i); break;                      /* Iron */
    case 106: ramp(c, amber, 4, i); break;                     /* Amber */
    case 107: if (i >= 230) { c[0] = 255; c[1] = c[2] = 0; } break;            /* Hi */
    case 108:                                                  /* HiLo */
        if (i >= 230) { c[0] = 255; c[1] = c[2] = 0; }
        else if (i < 26) { c[0] = c[1] = 0; c[2] = 255; }
        break;
    case 114: if (i >= 200) { c[0] = 255; c[1] = (uint8_t)((i - 200) * 4); c[2] = 0; } break; /* RedHot */
    case 18: ramp(c, red, 3, i); break;                        /* thermography LUTs */
    case 19: ramp(c, blue, 3, i); break;
    case 20: ramp(c, green, 3, i); break;
    default: break;                                            /* 100 White and the rest: white hot */
    }
    c[3] = 255;
}

static void argb_to_rgba(uint32_t argb, uint8_t *p) {
    p[0] = argb >> 16; p[1] = argb >> 8; p[2] = argb; p[3] = argb >> 24;
}

/* colours the temperatures t[0..n) into out as RGBA, scaled from lo to hi with palette lut */
static void colorize(const Seek *s, const float *t, int n, uint8_t *out, int lut, float lo, float hi, int mode) {
    float range = hi - lo; if (range < 0.01f) range = 0.01f;
    for (int i = 0; i < n; i++) {
        int idx = (int)((t[i] - lo) / range * 255.0f + 0.5f);
        if (idx < 0) idx = 0;
        if (idx > 255) idx = 255;
        uint8_t *p = out + 4 * i;
        int hit;
        switch (mode) {
        case 1: hit = t[i] > s->threshold; break;                 /* above */
        case 2: hit = t[i] < s->threshold; break;                 /* below */
        case 3: hit = fabsf(t[i] - s->threshold) <= 1.0f; break;  /* equal, within 1 C */
        default: hit = -1;
        }
        if (hit == 0) { p[0] = p[1] = p[2] = (uint8_t)idx; p[3] = 255; }
        else if (hit == 1) palette_entry(s->thermLut, idx, p);
        else if (mode == 8 && t[i] > hi && s->overColor) argb_to_rgba(s->overColor, p);
        else if (mode == 8 && t[i] < lo && s->underColor) argb_to_rgba(s->underColor, p);
        else palette_entry(lut, idx, p);
    }
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_seekIPinit(JNIEnv *env, jclass cls, jobject table, jobject info, jobject out) {
    jlong infoLen = 0, outLen = 0;
    uint8_t *in = addr(env, info, &infoLen, 1), *o = addr(env, out, &outLen, 1);
    if (table == NULL || in == NULL || o == NULL || infoLen < 24 || outLen < 8) return ERR_PARAM;
    int w = in[20] | in[21] << 8, h = in[22] | in[23] << 8;
    Seek *s = calloc(1, sizeof(Seek));
    if (w == 206 && h == 156) { s->rawW = 208; s->rawH = 156; s->type = "PIR206"; }
    else if (w == 320 && h == 240) { s->rawW = 342; s->rawH = 260; s->type = "PIR320"; }
    else { free(s); return ERR_PARAM; }
    s->sensorW = w; s->sensorH = h;
    s->lut = 100; s->thermLut = 18; s->emissivity = 1.0f; s->threshold = 30.0f;
    s->spanMin = 20.0f; s->spanMax = 40.0f;
    s->temps = calloc((size_t)w * h, sizeof(float));
    int64_t handle = (int64_t)(intptr_t)s;
    for (int i = 0; i < 8; i++) o[i] = (uint8_t)(handle >> (8 * i));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_seekIPdeInit(JNIEnv *env, jclass cls, jlong h) {
    Seek *s = seek(h);
    if (s == NULL) return ERR_HANDLE;
    free(s->temps);
    free(s);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_seekIPgetFeature(JNIEnv *env, jclass cls, jlong h, jint code, jobject buf, jint size) {
    Seek *s = seek(h);
    jlong len = 0;
    uint8_t *p = addr(env, buf, &len, 1);
    if (s == NULL) return ERR_HANDLE;
    if (p == NULL || len < 4) return ERR_PARAM;
    int v;
    switch (code) {
    case 500: v = s->rawW; break;
    case 501: v = s->rawH; break;
    case 502: v = 2; break;
    case 503: case 506: case 509: v = s->sensorW; break;
    case 504: case 507: case 510: v = s->sensorH; break;
    case 505: v = 2; break;
    case 508: case 511: v = 4; break;
    case 607: v = (int)strlen(s->type) + 1; break;
    case 606: {
        int n = size < len ? size : (int)len;
        memset(p, 0, n);
        memcpy(p, s->type, strlen(s->type) < (size_t)n ? strlen(s->type) : (size_t)n);
        return 0;
    }
    default: return ERR_PARAM;
    }
    wr_i32(p, v);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_seekIPsetFeature(JNIEnv *env, jclass cls, jlong h, jint code, jobject buf, jint size) {
    Seek *s = seek(h);
    jlong len = 0;
    uint8_t *p = addr(env, buf, &len, 1);
    if (s == NULL) return ERR_HANDLE;
    if (p == NULL || len < 4) return ERR_PARAM;
    switch (code) {
    case 6: s->displayMode = rd_i32(p); break;
    case 7: s->lut = rd_i32(p); break;
    case 13: s->thermLut = rd_i32(p); break;
    case 14: s->threshold = rd_f32(p); break;
    case 16: { float e = rd_f32(p); if (e > 0.0f && e <= 1.0f) s->emissivity = e; else return ERR_PARAM; break; }
    case 0x325: s->spanMin = rd_f32(p); break;
    case 0x326: s->spanMax = rd_f32(p); break;
    case 0x327: s->blendSpan = rd_i32(p); break;
    case 0x328: s->overColor = (uint32_t)rd_i32(p); break;
    case 0x329: s->underColor = (uint32_t)rd_i32(p); break;
    case 0x384: s->enhanced = rd_i32(p); break;
    default: break; /* other features are accepted and have no effect here */
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_seekIPprocess(JNIEnv *env, jclass cls, jlong h,
        jobject frameInfo, jobject conditions, jobject rawImage, jobject runningImage, jobject runningStats,
        jobject thermalImage, jobject colorImage) {
    Seek *s = seek(h);
    if (s == NULL) return ERR_HANDLE;
    jlong rawLen = 0, runLen = 0, tLen = 0, thLen = 0, stLen = 0;
    const uint8_t *raw = addr(env, rawImage, &rawLen, 1);
    uint8_t *run = addr(env, runningImage, &runLen, 1);
    float *temps = addr(env, runningStats, &tLen, 4);
    uint8_t *rgba = addr(env, thermalImage, &thLen, 1);
    uint8_t *stats = addr(env, colorImage, &stLen, 1);
    int w = s->sensorW, hh = s->sensorH, n = w * hh;
    if (raw == NULL || rawLen < (jlong)s->rawW * s->rawH * 2 || stats == NULL || stLen < 28) return ERR_PARAM;

    if (run) memcpy(run, raw, (size_t)(runLen < rawLen ? runLen : rawLen));
    float lo = 1e9f, hi = -1e9f;
    int minX = 0, minY = 0, maxX = 0, maxY = 0;
    float e4 = sqrtf(sqrtf(s->emissivity));
    for (int y = 0; y < hh; y++) {
        for (int x = 0; x < w; x++) {
            const uint8_t *c = raw + 2 * ((size_t)y * s->rawW + x);
            float kelvin = (c[0] | c[1] << 8) / 100.0f;
            float t = kelvin / e4 - 273.15f;
            s->temps[y * w + x] = t;
            if (t < lo) { lo = t; minX = x; minY = y; }
            if (t > hi) { hi = t; maxX = x; maxY = y; }
        }
    }
    s->haveFrame = 1;
    if (temps) memcpy(temps, s->temps, (size_t)(tLen < (jlong)n * 4 ? tLen : (jlong)n * 4));
    if (rgba && thLen >= (jlong)n * 4) {
        if (s->displayMode == 8) colorize(s, s->temps, n, rgba, s->lut, s->spanMin, s->spanMax, 8);
        else colorize(s, s->temps, n, rgba, s->lut, lo, hi, s->displayMode);
    }
    wr_i32(stats, w - minX);
    wr_i32(stats + 4, hh - minY);
    wr_i32(stats + 8, w - maxX);
    wr_i32(stats + 12, hh - maxY);
    wr_f32(stats + 16, lo);
    wr_f32(stats + 20, hi);
    wr_f32(stats + 24, s->temps[(hh / 2) * w + w / 2]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_colorizeForPreview(JNIEnv *env, jclass cls, jlong h, jobject out, jint w, jint hh, jint lut) {
    Seek *s = seek(h);
    jlong len = 0;
    uint8_t *p = addr(env, out, &len, 1);
    if (s == NULL) return ERR_HANDLE;
    if (!s->haveFrame) return ERR_PARAM;
    if (p == NULL || w != s->sensorW || hh != s->sensorH || len < (jlong)w * hh * 4) return ERR_PARAM;
    int n = w * hh;
    float lo = 1e9f, hi = -1e9f;
    for (int i = 0; i < n; i++) { if (s->temps[i] < lo) lo = s->temps[i]; if (s->temps[i] > hi) hi = s->temps[i]; }
    colorize(s, s->temps, n, p, lut, lo, hi, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_seekIPgetVersion(JNIEnv *env, jclass cls) {
    return 0x01000000; /* 1.0.0.0 */
}

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_analysisGetPalette(JNIEnv *env, jclass cls, jint id, jobject buf) {
    jlong len = 0;
    uint8_t *p = addr(env, buf, &len, 1);
    if (p == NULL || len < 1024) return ERR_PARAM;
    for (int i = 0; i < 256; i++) palette_entry(id, i, p + 4 * i);
    return 0;
}

/* ---- TIFF writer ---- */
typedef struct { uint16_t tag, type; uint32_t count, value; } Entry;

static void put16(FILE *f, uint16_t v) { fputc(v & 255, f); fputc(v >> 8, f); }
static void put32(FILE *f, uint32_t v) { put16(f, v & 0xFFFF); put16(f, v >> 16); }

static uint32_t put_blob(FILE *f, const void *data, size_t n) {
    long at = ftell(f);
    fwrite(data, 1, n, f);
    if (n & 1) fputc(0, f);
    return (uint32_t)at;
}

static void add(Entry *e, int *n, uint16_t tag, uint16_t type, uint32_t count, uint32_t value) {
    e[*n].tag = tag; e[*n].type = type; e[*n].count = count; e[*n].value = value; (*n)++;
}

static uint32_t ascii(FILE *f, Entry *e, int *n, uint16_t tag, const char *s) {
    if (s == NULL || !*s) return 0;
    size_t len = strlen(s) + 1;
    uint32_t off = put_blob(f, s, len);
    if (len <= 4) { uint32_t v = 0; memcpy(&v, s, len); add(e, n, tag, 2, (uint32_t)len, v); }
    else add(e, n, tag, 2, (uint32_t)len, off);
    return off;
}

/* writes one image page and points the IFD link at nextPtr to its IFD */
static void write_page(FILE *f, long nextPtr, int w, int h, const void *pix, int bits, int spp, int fmt, int photometric,
                       const char **strs, int withInfo, short orientation) {
    Entry e[24]; int n = 0;
    size_t bytes = (size_t)w * h * spp * bits / 8;
    uint32_t data = put_blob(f, pix, bytes);
    uint32_t bpsOff = 0;
    if (spp > 1) { bpsOff = (uint32_t)ftell(f); for (int i = 0; i < spp; i++) put16(f, bits); }
    add(e, &n, 256, 4, 1, w);
    add(e, &n, 257, 4, 1, h);
    add(e, &n, 258, 3, spp, spp > 1 ? bpsOff : (uint32_t)bits);
    add(e, &n, 259, 3, 1, 1);
    add(e, &n, 262, 3, 1, photometric);
    if (withInfo) ascii(f, e, &n, 270, strs[0]);
    if (withInfo) ascii(f, e, &n, 272, strs[1]);
    add(e, &n, 273, 4, 1, data);
    if (withInfo) add(e, &n, 274, 3, 1, orientation > 0 ? orientation : 1);
    add(e, &n, 277, 3, 1, spp);
    add(e, &n, 278, 4, 1, h);
    add(e, &n, 279, 4, 1, (uint32_t)bytes);
    add(e, &n, 284, 3, 1, 1);
    if (withInfo) ascii(f, e, &n, 305, strs[2]);
    if (withInfo) ascii(f, e, &n, 316, strs[3]);
    if (spp == 4) add(e, &n, 338, 3, 1, 2);
    add(e, &n, 339, 3, 1, fmt);
    /* entries must be sorted by tag */
    for (int i = 1; i < n; i++) for (int j = i; j > 0 && e[j].tag < e[j - 1].tag; j--) { Entry t = e[j]; e[j] = e[j - 1]; e[j - 1] = t; }
    if (ftell(f) & 1) fputc(0, f);
    long ifd = ftell(f);
    put16(f, n);
    for (int i = 0; i < n; i++) {
        put16(f, e[i].tag); put16(f, e[i].type); put32(f, e[i].count);
        if (e[i].type == 3 && e[i].count == 1) { put16(f, e[i].value); put16(f, 0); }
        else put32(f, e[i].value);
    }
    put32(f, 0);
    fseek(f, nextPtr, SEEK_SET);
    put32(f, (uint32_t)ifd);
    fseek(f, 0, SEEK_END);
}

static const char *str(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static void unstr(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT jint JNICALL Java_com_midelin_Dalnolor_DalnolorNativeLib_imageIOWriteFile(JNIEnv *env, jclass cls,
        jstring fileName, jfloat emissivity, jfloat background, jshort orientation, jstring model, jstring software,
        jstring host, jstring firmware, jboolean hasLocation, jdouble lat, jdouble lon, jdouble alt,
        jshort width, jint height, jobject rawBuf, jobject tempBuf, jobject rgbaBuf) {
    int w = width, h = height;
    jlong rawLen = 0, tLen = 0, cLen = 0;
    const void *raw = addr(env, rawBuf, &rawLen, 2);
    const void *temps = addr(env, tempBuf, &tLen, 4);
    const void *rgba = addr(env, rgbaBuf, &cLen, 4);
    if (fileName == NULL || w <= 0 || h <= 0) return ERR_PARAM;
    jlong n = (jlong)w * h;
    const char *path = str(env, fileName);
    FILE *f = fopen(path, "wb+");
    unstr(env, fileName, path);
    if (f == NULL) return 193; /* IOError */

    const char *m = str(env, model), *sw = str(env, software), *ho = str(env, host), *fw = str(env, firmware);
    char desc[512];
    snprintf(desc, sizeof desc, "emissivity=%.2f background=%.1fC firmware=%s", emissivity, background, fw ? fw : "");
    if (hasLocation) {
        size_t l = strlen(desc);
        snprintf(desc + l, sizeof desc - l, " lat=%.6f lon=%.6f alt=%.1f", lat, lon, alt);
    }
    const char *strs[4] = {desc, m, sw, ho};

    fputc('I', f); fputc('I', f); put16(f, 42); put32(f, 0);
    long nextPtr = 4;
    int pages = 0;
    if (raw && rawLen >= n * 2) {
        write_page(f, nextPtr, w, h, raw, 16, 1, 1, 1, strs, 1, orientation);
        nextPtr = ftell(f) - 4; pages++;
    }
    if (temps && tLen >= n * 4) {
        write_page(f, nextPtr, w, h, temps, 32, 1, 3, 1, strs, pages == 0, orientation);
        nextPtr = ftell(f) - 4; pages++;
    }
    if (rgba && cLen >= n * 4) {
        write_page(f, nextPtr, w, h, rgba, 8, 4, 1, 2, strs, pages == 0, orientation);
        pages++;
    }
    unstr(env, model, m); unstr(env, software, sw); unstr(env, host, ho); unstr(env, firmware, fw);
    fclose(f);
    return pages > 0 ? 0 : ERR_PARAM;
}
