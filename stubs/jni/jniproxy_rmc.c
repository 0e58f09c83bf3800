/*
 * Stand-in for libjniproxy_rmc, the native half that the Java code loads: the RMC library's native
 * core and the game's ad callbacks. Requests are built as form text and posted through
 * JavaUtil.connectHttp; the HTTP events are kept, and the outcome is handed out by
 * checkConnectResult until the next request. It writes nothing to stdout or stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock_ = PTHREAD_MUTEX_INITIALIZER;
static char *package_;  /* package name given to init */
static char *text_;     /* body of the last response */
static char *message_;  /* message of the outcome */
static int http_code_;  /* status code of the last response */
static int result_;     /* result of the outcome */
static int ready_;      /* 1 once the outcome is ready */

static void keep(char **dst, const char *src, size_t len)
{
    free(*dst);
    *dst = malloc(len + 1);
    memcpy(*dst, src, len);
    (*dst)[len] = '\0';
}

static void outcome(int result, const char *message)
{
    result_ = result;
    keep(&message_, message, strlen(message));
    ready_ = 1;
}

/* form text that grows as fields are added */
typedef struct {
    char *buf;
    size_t len;
} form_t;

static void append(form_t *f, const char *s)
{
    size_t n = strlen(s);
    f->buf = realloc(f->buf, f->len + n + 1);
    memcpy(f->buf + f->len, s, n + 1);
    f->len += n;
}

static void field(JNIEnv *env, form_t *f, const char *name, jstring value)
{
    append(f, "&");
    append(f, name);
    append(f, "=");
    if (value != NULL) {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        append(f, v);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
}

static jint request(JNIEnv *env, jstring url, const char *cmd, const char **names, const jstring *values, int n)
{
    pthread_mutex_lock(&lock_);
    ready_ = 0;
    free(text_);
    text_ = NULL;
    form_t form = {NULL, 0};
    append(&form, "cmd=");
    append(&form, cmd);
    append(&form, "&package=");
    append(&form, package_ ? package_ : "");
    pthread_mutex_unlock(&lock_);
    for (int i = 0; i < n; i++) {
        field(env, &form, names[i], values[i]);
    }

    jclass util = (*env)->FindClass(env, "jp/jalletia/rmc/JavaUtil");
    jmethodID convert = (*env)->GetStaticMethodID(env, util, "convertString", "(Ljava/lang/String;Ljava/lang/String;)[B");
    jmethodID connect = (*env)->GetStaticMethodID(env, util, "connectHttp", "(Ljava/lang/String;[BIZ)V");
    jobject bytes = (*env)->CallStaticObjectMethod(env, util, convert,
        (*env)->NewStringUTF(env, form.buf), (*env)->NewStringUTF(env, "UTF-8"));
    free(form.buf);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallStaticVoidMethod(env, util, connect, url, bytes, 10, JNI_FALSE);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_RMCManager_init(JNIEnv *env, jclass cls, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock_);
    keep(&package_, s, strlen(s));
    pthread_mutex_unlock(&lock_);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appInit(JNIEnv *env, jclass cls, jstring url,
    jstring app_id, jstring os_type, jstring term_id, jstring user_id, jstring version, jstring url_scheme)
{
    const char *names[] = {"app_id", "os_type", "term_id", "user_id", "version", "url_scheme"};
    const jstring values[] = {app_id, os_type, term_id, user_id, version, url_scheme};
    return request(env, url, "init", names, values, 6);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appCheck(JNIEnv *env, jclass cls, jstring url,
    jstring app_id, jstring os_type, jstring term_id, jstring user_id)
{
    const char *names[] = {"app_id", "os_type", "term_id", "user_id"};
    const jstring values[] = {app_id, os_type, term_id, user_id};
    return request(env, url, "check", names, values, 4);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appStart(JNIEnv *env, jclass cls, jstring url,
    jstring app_id, jstring os_type, jstring term_id, jstring user_id)
{
    const char *names[] = {"app_id", "os_type", "term_id", "user_id"};
    const jstring values[] = {app_id, os_type, term_id, user_id};
    return request(env, url, "start", names, values, 4);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appEnd(JNIEnv *env, jclass cls, jstring url,
    jstring app_id, jstring os_type, jstring term_id, jstring user_id, jstring score)
{
    const char *names[] = {"app_id", "os_type", "term_id", "user_id", "score"};
    const jstring values[] = {app_id, os_type, term_id, user_id, score};
    return request(env, url, "end", names, values, 5);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appScore(JNIEnv *env, jclass cls, jstring url,
    jstring app_id, jstring os_type, jstring term_id, jstring user_id, jstring score)
{
    const char *names[] = {"app_id", "os_type", "term_id", "user_id", "score"};
    const jstring values[] = {app_id, os_type, term_id, user_id, score};
    return request(env, url, "score", names, values, 5);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appRegist(JNIEnv *env, jclass cls, jstring url_scheme)
{
    jclass util = (*env)->FindClass(env, "jp/jalletia/rmc/JavaUtil");
    jmethodID open = (*env)->GetStaticMethodID(env, util, "openBrowser", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, util, open, url_scheme);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_checkConnectResult(JNIEnv *env, jclass cls, jobject obj)
{
    pthread_mutex_lock(&lock_);
    int ready = ready_;
    int result = result_;
    jstring message = ready ? (*env)->NewStringUTF(env, message_) : NULL;
    pthread_mutex_unlock(&lock_);
    if (!ready) {
        return 0;
    }
    jclass type = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, type, "m_result", "I"), result);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, type, "m_message", "Ljava/lang/String;"), message);
    return 1;
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpResponce(JNIEnv *env, jclass cls, jint code)
{
    pthread_mutex_lock(&lock_);
    http_code_ = code;
    pthread_mutex_unlock(&lock_);
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpReceiveData(JNIEnv *env, jclass cls, jbyteArray data)
{
    jclass util = (*env)->FindClass(env, "jp/jalletia/rmc/JavaUtil");
    jmethodID convert = (*env)->GetStaticMethodID(env, util, "convertStringFromBytes", "([BLjava/lang/String;)[B");
    jbyteArray text = (*env)->CallStaticObjectMethod(env, util, convert, data, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jsize len = (*env)->GetArrayLength(env, text);
    jbyte *bytes = (*env)->GetByteArrayElements(env, text, NULL);
    pthread_mutex_lock(&lock_);
    keep(&text_, (const char *)bytes, len);
    pthread_mutex_unlock(&lock_);
    (*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpFinish(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock_);
    const char *text = text_ ? text_ : "";
    const char *line = strchr(text, '\n');
    outcome(atoi(text), line ? line + 1 : "");
    pthread_mutex_unlock(&lock_);
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpError(JNIEnv *env, jclass cls, jstring id, jstring text)
{
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    pthread_mutex_lock(&lock_);
    outcome(-1, s);
    pthread_mutex_unlock(&lock_);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

static void log_d(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "InterAdfuriAPI"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_jp_quadavex_lib_InterAdfuriAPI_adCloseCallback(JNIEnv *env, jclass cls)
{
    log_d(env, "adCloseCallback");
}

JNIEXPORT void JNICALL Java_jp_quadavex_lib_InterAdfuriAPI_adErrorCallback(JNIEnv *env, jclass cls)
{
    log_d(env, "adErrorCallback");
}
