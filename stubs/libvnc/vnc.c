/*
 * libvnc stand-in: a plain replacement for the native VPN engine (the real one can't be had here).
 * It keeps just the state the Java flow reads: the C-plane (jniVNG) accepts any request with a
 * user id, the U-plane (jniVNC) "connects" at once with a fixed tunnel address, route and DNS,
 * counts the packets it is handed and never sends any back; jniVNCClose ends it. The engine log
 * is a small queue of lines that Vnc4Activity drains. No network traffic is made.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define ACT(name) Java_com_garrebex_vapp_vnc_Vnc4Activity_##name
#define LOG_MAX 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int vng_status, vng_error, vnc_status, vnc_error;
static char vns_addr[128], vns_port[16], user_id[128], domain[128];
static time_t started;
static long tx_packets, tx_bytes;
static char *log_lines[LOG_MAX];
static int log_head, log_count, log_on, log_level, log_dropped;

static const unsigned char tun_ip[4] = {10, 20, 0, 2}, tun_mask[4] = {255, 255, 255, 0};
static const unsigned char route_ip[4] = {10, 20, 0, 0}, route_mask[4] = {255, 255, 0, 0};
static const unsigned char dns_gw[4] = {10, 20, 0, 1}, dns_ip[4] = {10, 20, 0, 53};

/* queues a line when the log is started and the level passes; caller holds lock */
static void engine_log(int level, const char *fmt, const char *arg) {
    if (!log_on || level > log_level) return;
    char line[256];
    snprintf(line, sizeof line, fmt, arg);
    if (log_count == LOG_MAX) { log_dropped++; return; }
    log_lines[(log_head + log_count++) % LOG_MAX] = strdup(line);
}

static void get_string(JNIEnv *env, jobjectArray array, int index, char *out, size_t size) {
    out[0] = 0;
    if (array == NULL || index >= (*env)->GetArrayLength(env, array)) return;
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, array, index);
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void set_string(JNIEnv *env, jobjectArray array, int index, const char *value) {
    (*env)->SetObjectArrayElement(env, array, index, (*env)->NewStringUTF(env, value));
}

static void set_bytes(JNIEnv *env, jbyteArray array, const unsigned char *value) {
    (*env)->SetByteArrayRegion(env, array, 0, 4, (const jbyte *)value);
}

JNIEXPORT jint JNICALL ACT(jniVNG)(JNIEnv *env, jobject self, jobjectArray vng, jbyteArray cert) {
    pthread_mutex_lock(&lock);
    get_string(env, vng, 0, user_id, sizeof user_id);
    get_string(env, vng, 1, domain, sizeof domain);
    get_string(env, vng, 3, vns_addr, sizeof vns_addr);
    get_string(env, vng, 4, vns_port, sizeof vns_port);
    int result = user_id[0] ? 0 : -1;
    vng_status = 0;
    vng_error = 0;
    engine_log(6, "[VNG] request user %s", user_id);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL ACT(jniGetVNGStatus)(JNIEnv *env, jobject self) { return vng_status; }
JNIEXPORT jint JNICALL ACT(jniGetVNGError)(JNIEnv *env, jobject self) { return vng_error; }

JNIEXPORT jint JNICALL ACT(jniGetVNCParams)(JNIEnv *env, jobject self, jobjectArray params) {
    char vnm_uri[160];
    pthread_mutex_lock(&lock);
    snprintf(vnm_uri, sizeof vnm_uri, "sips:vnm@%s", domain);
    const char *values[13] = {vns_addr, vns_port, user_id, "key", "keyseed", "32", "AES256",
                              "3600", "60", vnm_uri, vns_addr, vns_port, "0"};
    for (int i = 0; i < 13; i++) set_string(env, params, i, values[i]);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL ACT(jniVNC)(JNIEnv *env, jobject self, jobjectArray vnc, jobjectArray vng) {
    pthread_mutex_lock(&lock);
    started = time(NULL);
    tx_packets = tx_bytes = 0;
    vnc_status = 500;
    vnc_error = 0;
    engine_log(6, "[VNC] tunnel up to %s", vns_addr);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL ACT(jniVNCClose)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (vnc_status == 500) engine_log(6, "[VNC] tunnel closed%s", "");
    vnc_status = 999;
    vnc_error = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL ACT(jniGetVNCStatus)(JNIEnv *env, jobject self) { return vnc_status; }
JNIEXPORT jint JNICALL ACT(jniGetVNCError)(JNIEnv *env, jobject self) { return vnc_error; }

JNIEXPORT jint JNICALL ACT(jniGetIP)(JNIEnv *env, jobject self, jbyteArray ip, jbyteArray mask) {
    set_bytes(env, ip, tun_ip);
    set_bytes(env, mask, tun_mask);
    return 1;
}

JNIEXPORT jint JNICALL ACT(jniGetRoute)(JNIEnv *env, jobject self, jint index, jbyteArray ip, jbyteArray mask) {
    if (index != 0) return -1;
    set_bytes(env, ip, route_ip);
    set_bytes(env, mask, route_mask);
    return 0;
}

JNIEXPORT jint JNICALL ACT(jniGetDNS)(JNIEnv *env, jobject self, jbyteArray gateway, jbyteArray dns) {
    set_bytes(env, gateway, dns_gw);
    set_bytes(env, dns, dns_ip);
    return 0;
}

/* info: [0] dropped, [1] rx packets, [2] tx packets, [3] rx bytes of control, [4] rx bytes */
JNIEXPORT void JNICALL ACT(jniGetInfo)(JNIEnv *env, jobject self, jintArray info) {
    pthread_mutex_lock(&lock);
    jint values[5] = {0, 0, (jint)tx_packets, 0, 0};
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, info, 0, 5, values);
}

/* traffic: [0] errors, [1] lost, [2] idle seconds, [3] uptime seconds, [4] total bytes, [5] peak */
JNIEXPORT void JNICALL ACT(jniGetTraffic)(JNIEnv *env, jobject self, jintArray traffic) {
    pthread_mutex_lock(&lock);
    jint uptime = vnc_status == 500 ? (jint)(time(NULL) - started) : 0;
    jint values[6] = {0, 0, 0, uptime, (jint)tx_bytes, 0};
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, traffic, 0, 6, values);
}

JNIEXPORT jint JNICALL ACT(jniLogInit)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    log_on = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL ACT(jniLogStart)(JNIEnv *env, jobject self, jint level) {
    pthread_mutex_lock(&lock);
    log_on = 1;
    log_level = level;
    engine_log(6, "[LOG] engine log start%s", "");
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL ACT(jniLogStop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    log_on = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* state: [0] started, [1] level, [2] queued lines, [3] dropped lines */
JNIEXPORT jint JNICALL ACT(jniLogGetState)(JNIEnv *env, jobject self, jintArray state) {
    pthread_mutex_lock(&lock);
    jint values[4] = {log_on, log_level, log_count, log_dropped};
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, state, 0, 4, values);
    return 0;
}

JNIEXPORT jstring JNICALL ACT(jniLogGet)(JNIEnv *env, jobject self) {
    char *line = NULL;
    pthread_mutex_lock(&lock);
    if (log_count > 0) {
        line = log_lines[log_head];
        log_head = (log_head + 1) % LOG_MAX;
        log_count--;
    }
    pthread_mutex_unlock(&lock);
    if (line == NULL) return NULL;
    jstring result = (*env)->NewStringUTF(env, line);
    free(line);
    return result;
}

JNIEXPORT jint JNICALL Java_com_garrebex_vapp_vnc_ConnectionService_jniSendTunnel(JNIEnv *env, jobject self, jbyteArray data, jint len) {
    pthread_mutex_lock(&lock);
    tx_packets++;
    tx_bytes += len;
    pthread_mutex_unlock(&lock);
    return len;
}

JNIEXPORT jint JNICALL Java_com_garrebex_vapp_vnc_ConnectionCoService_jniRecvTunnel(JNIEnv *env, jobject self, jbyteArray data) {
    usleep(100000);
    return 0;
}
