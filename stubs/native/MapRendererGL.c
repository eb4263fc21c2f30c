/*
 * Stand-in for the native map renderer libMapRendererGL.so, which is absent. It is no renderer:
 * it keeps the maps registered through MapRendererGL's nine natives and answers map-at-point from
 * their extents. A map's .ulmbin file here is a placeholder whose text holds its extent as
 * "minLat minLon maxLat maxLon". Built by pom.xml with the machine's gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_MAPS 4096

typedef struct { char *path; int id; double minLat, minLon, maxLat, maxLon; } map_t;

static map_t maps[MAX_MAPS];
static int mapCount = 0;
static int initialized = 0;
static int lastTrimLevel = -1;

static void removePath(const char *path) {
    for (int i = 0; i < mapCount; i++) {
        if (strcmp(maps[i].path, path) == 0) {
            free(maps[i].path);
            maps[i] = maps[--mapCount];
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeInitRenderer(
        JNIEnv *env, jobject self, jobject assets, jstring crashDir, jstring uploader, jstring device,
        jstring styles, jfloat scale, jbyte fr, jbyte fg, jbyte fb, jbyte fa, jbyte sr, jbyte sg,
        jbyte sb, jbyte sa, jstring mapLanguage, jstring wikiLanguage, jbyte nr, jbyte ng, jbyte nb, jbyte na) {
    initialized = 1;
}

JNIEXPORT void JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeInitServer(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeReleaseRenderer(JNIEnv *env, jobject self) {
    while (mapCount > 0) {
        free(maps[--mapCount].path);
    }
    initialized = 0;
}

JNIEXPORT jboolean JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeIsSane(JNIEnv *env, jobject self) {
    return initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeAddMaps(
        JNIEnv *env, jobject self, jobjectArray files, jintArray ids, jintArray languageStyles,
        jlongArray stylesheetDates, jobjectArray stylesheets, jint count) {
    jint *idv = (*env)->GetIntArrayElements(env, ids, NULL);
    for (int i = 0; i < count; i++) {
        jstring js = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        const char *path = (*env)->GetStringUTFChars(env, js, NULL);
        removePath(path);
        map_t m = { strdup(path), idv[i], 0, 0, 0, 0 };
        FILE *f = fopen(path, "r");
        if (f != NULL) {
            if (fscanf(f, "%lf %lf %lf %lf", &m.minLat, &m.minLon, &m.maxLat, &m.maxLon) != 4) {
                m.minLat = m.minLon = m.maxLat = m.maxLon = 0;
            }
            fclose(f);
        }
        if (mapCount < MAX_MAPS) {
            maps[mapCount++] = m;
        } else {
            free(m.path);
        }
        (*env)->ReleaseStringUTFChars(env, js, path);
        (*env)->DeleteLocalRef(env, js);
    }
    (*env)->ReleaseIntArrayElements(env, ids, idv, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeRemoveMaps(
        JNIEnv *env, jobject self, jobjectArray files, jint count) {
    for (int i = 0; i < count; i++) {
        jstring js = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        const char *path = (*env)->GetStringUTFChars(env, js, NULL);
        removePath(path);
        (*env)->ReleaseStringUTFChars(env, js, path);
        (*env)->DeleteLocalRef(env, js);
    }
}

JNIEXPORT jstring JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeGetVersionName(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT void JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeFreeMemory(JNIEnv *env, jobject self, jint level) {
    lastTrimLevel = level;
}

/* The registered map whose extent holds the point, the smallest where several do; 0 if none. */
JNIEXPORT jint JNICALL Java_com_elbedor_android_maprenderergl_MapRendererGL_nativeGetMapIDForLatLng(
        JNIEnv *env, jobject self, jdouble lat, jdouble lng) {
    int best = 0;
    double bestArea = 0;
    for (int i = 0; i < mapCount; i++) {
        map_t *m = &maps[i];
        if (lat >= m->minLat && lat <= m->maxLat && lng >= m->minLon && lng <= m->maxLon) {
            double area = (m->maxLat - m->minLat) * (m->maxLon - m->minLon);
            if (best == 0 || area < bestArea) {
                best = m->id;
                bestArea = area;
            }
        }
    }
    return best;
}
