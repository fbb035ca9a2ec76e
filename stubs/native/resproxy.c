/*
 * Stand-in for the app's native "resproxy" library, which is not in the repository and no
 * registry serves. It binds the native methods of com.evrivio.resproxy.ResProxy that are called
 * and forwards each to the plain Java engine com.evrivio.resproxy.ResProxyEngine (stubs/java),
 * as a static method of the same name that takes the plugin first.
 */
#include <jni.h>

#define PLUGIN "Lcom/evrivio/resproxy/ResProxy;"
#define STRING "Ljava/lang/String;"

static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, "com/evrivio/resproxy/ResProxyEngine");
    *method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return *method ? cls : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject self,
        jstring rootUrl, jstring contentRealm, jobjectArray cdnRoots, jstring cacheDir, jobject assets, jstring networkRegion)
{
    jmethodID m;
    jclass cls = engine(env, "NativeStart",
        "(" PLUGIN STRING STRING "[" STRING STRING "Landroid/content/res/AssetManager;" STRING ")Z", &m);
    return cls ? (*env)->CallStaticBooleanMethod(env, cls, m, self, rootUrl, contentRealm, cdnRoots, cacheDir, assets, networkRegion) : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject self,
        jstring indexName, jobject onComplete)
{
    jmethodID m;
    jclass cls = engine(env, "NativeDetectUpdate", "(" PLUGIN STRING "Lcom/evrivio/resproxy/DetectUpdateCallback;)V", &m);
    if (cls)
        (*env)->CallStaticVoidMethod(env, cls, m, self, indexName, onComplete);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject self,
        jstring idName, jobject onProgress)
{
    jmethodID m;
    jclass cls = engine(env, "Preload", "(" PLUGIN STRING "Lcom/evrivio/resproxy/PreloadCallback;)V", &m);
    if (cls)
        (*env)->CallStaticVoidMethod(env, cls, m, self, idName, onProgress);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject self,
        jstring idName, jstring realName, jobject onProgress)
{
    jmethodID m;
    jclass cls = engine(env, "PreloadRes", "(" PLUGIN STRING STRING "Lcom/evrivio/resproxy/PreloadCallback;)V", &m);
    if (cls)
        (*env)->CallStaticVoidMethod(env, cls, m, self, idName, realName, onProgress);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject self,
        jstring idName, jstring realName)
{
    jmethodID m;
    jclass cls = engine(env, "DeleteCachedRes", "(" PLUGIN STRING STRING ")V", &m);
    if (cls)
        (*env)->CallStaticVoidMethod(env, cls, m, self, idName, realName);
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_BeginProcessResRequest(JNIEnv *env, jobject self,
        jstring idName, jstring realName, jobject writer)
{
    jmethodID m;
    jclass cls = engine(env, "BeginProcessResRequest", "(" PLUGIN STRING STRING "Lcom/evrivio/resproxy/URLResponseStream;)Z", &m);
    return cls ? (*env)->CallStaticBooleanMethod(env, cls, m, self, idName, realName, writer) : JNI_FALSE;
}

/* Progress is not needed: the engine waits for DownloadComplete. */
JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject self,
        jint ctxID, jint currentDownloaded, jint contentSize, jint downloaded)
{
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject self,
        jint ctxID, jint httpStatus, jint receivedBodyBytes)
{
    jmethodID m;
    jclass cls = engine(env, "DownloadComplete", "(" PLUGIN "III)V", &m);
    if (cls)
        (*env)->CallStaticVoidMethod(env, cls, m, self, ctxID, httpStatus, receivedBodyBytes);
}
