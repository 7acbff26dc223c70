/*
 * Stands in for the VPN engine, the native library libwelvilin_android.so, which is not here.
 * It answers every native method the app's classes declare (one JNI symbol per class, as each
 * class declares its own), from the state it keeps and the arguments it gets:
 * - a thread-safe key/value store of params (welvilin.*, mudrun.*) with the time of the last
 *   change; the conf text is that store as one JSON object ("on"/"off" as true/false, small
 *   decimal integers as numbers, all else as strings); JniLibInit always remembers the files
 *   dir, but loads such a text over it only on the engine's first initialisation (its first
 *   call after the library loads or after JniRemoveCachedFiles emptied the store): every screen
 *   calls it so that whichever opens first initialises the engine, and later calls keep the
 *   live params;
 * - the account (mudrun.username, mudrun.token_v3, the uid kept as mudrun.uid), the node list
 *   (sid and ip of each node of the /api/staticnodes body), an in-memory log;
 * - RTT samples per sid, measured by timing a TCP connect to ip:10008;
 * - the tunnel login: the picked node (welvilin.fullvpn_sid) gives the server address, the
 *   protomethod the protocol and port, and the tunnel params are space-separated fields:
 *   "a,10.7.0.2,32 r,0.0.0.0,0 d,10.7.0.1 m,<mtu>" plus, when welvilin.fullvpn_mode is
 *   off, "p,<welvilin.per_app>" (or "P,<welvilin.per_app>" for reverse per-app), where
 *   per_app is a comma list of package names;
 * - packets pass through unchanged (RX gets a trailing flag byte 0) and are appended to
 *   <dir>/var/welvilin.pcap (pcap, raw IP) while welvilin.packetdump_mode is on.
 * SimpleFEC header (4 bytes, at the start of each datagram on UDP port 10023):
 *   client -> server: 'S' 'F' 'C' '1'      server -> client: 'S' 'F' 'S' '1'
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <dirent.h>
#include <poll.h>
#include <netdb.h>
#include <stdint.h>
#include <sys/time.h>
#include <sys/stat.h>
#include <sys/socket.h>

#define RTT_PORT "10008"
#define RTT_TIMEOUT_MS 2000
#define LOG_MAX (512 * 1024)
#define FEC_SIZE 4

static const unsigned char fec_client[FEC_SIZE] = { 'S', 'F', 'C', '1' };
static const unsigned char fec_server[FEC_SIZE] = { 'S', 'F', 'S', '1' };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* ---- small helpers ---- */

typedef struct { char *p; size_t n, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t len)
{
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}

static void buf_adds(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

static char *jdup(JNIEnv *e, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    if (c == NULL)
        return NULL;
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* Makes a Java string of s and frees s. */
static jstring jstr_free(JNIEnv *e, char *s)
{
    jstring r = s ? (*e)->NewStringUTF(e, s) : NULL;
    free(s);
    return r;
}

static long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static int is_on(const char *v) { return v && (!strcmp(v, "on") || !strcmp(v, "true")); }
static int is_off(const char *v) { return v && (!strcmp(v, "off") || !strcmp(v, "false")); }

/* ---- params ---- */

static char **pkeys, **pvals;
static int nparams, capparams;
static long long changed_at;
static char files_dir[1024];
static int initialised; /* JniLibInit has run since the library loaded or the store was emptied */

static int param_find(const char *k)
{
    for (int i = 0; i < nparams; i++)
        if (!strcmp(pkeys[i], k))
            return i;
    return -1;
}

/* Sets (v NULL clears) with mu held; returns 1 when the value changed. */
static int param_set_locked(const char *k, const char *v)
{
    int i = param_find(k);
    if (i >= 0 && v && !strcmp(pvals[i], v))
        return 0;
    if (i >= 0) {
        free(pvals[i]);
        if (v) {
            pvals[i] = strdup(v);
        } else {
            free(pkeys[i]);
            pkeys[i] = pkeys[nparams - 1];
            pvals[i] = pvals[nparams - 1];
            nparams--;
        }
        return 1;
    }
    if (!v)
        return 0;
    if (nparams == capparams) {
        capparams = capparams ? capparams * 2 : 32;
        pkeys = realloc(pkeys, capparams * sizeof(char *));
        pvals = realloc(pvals, capparams * sizeof(char *));
    }
    pkeys[nparams] = strdup(k);
    pvals[nparams++] = strdup(v);
    return 1;
}

static void param_set(const char *k, const char *v)
{
    pthread_mutex_lock(&mu);
    if (param_set_locked(k, v)) {
        long long t = now_ms();
        changed_at = t > changed_at ? t : changed_at + 1;
    }
    pthread_mutex_unlock(&mu);
}

/* The engine's defaults: a two-hop or multipath hop not picked yet reads "0" (not picked, or auto). */
static const char *param_default(const char *k)
{
    return strncmp(k, "welvilin.fullvpn_sid_", 21) ? NULL : "0";
}

static char *param_get(const char *k)
{
    pthread_mutex_lock(&mu);
    int i = param_find(k);
    const char *d = param_default(k);
    char *r = i >= 0 ? strdup(pvals[i]) : d ? strdup(d) : NULL;
    pthread_mutex_unlock(&mu);
    return r;
}

static int param_int(const char *k, int dflt)
{
    char *v = param_get(k), *end = NULL;
    long n = v ? strtol(v, &end, 10) : 0;
    int r = (v && *v && end && *end == 0) ? (int)n : dflt;
    free(v);
    return r;
}

/* ---- conf as JSON ---- */

static void json_str(buf_t *b, const char *s)
{
    buf_adds(b, "\"");
    for (; *s; s++) {
        char esc[8];
        if (*s == '"' || *s == '\\') {
            esc[0] = '\\'; esc[1] = *s;
            buf_add(b, esc, 2);
        } else if ((unsigned char)*s < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", (unsigned char)*s);
            buf_adds(b, esc);
        } else {
            buf_add(b, s, 1);
        }
    }
    buf_adds(b, "\"");
}

static int is_small_int(const char *v)
{
    const char *d = *v == '-' ? v + 1 : v;
    size_t n = strspn(d, "0123456789");
    return n > 0 && n <= 9 && d[n] == 0 && (d[0] != '0' || (n == 1 && d == v));
}

static char *conf_json(void)
{
    buf_t b = { 0 };
    buf_adds(&b, "{");
    pthread_mutex_lock(&mu);
    for (int i = 0; i < nparams; i++) {
        if (i)
            buf_adds(&b, ",");
        json_str(&b, pkeys[i]);
        buf_adds(&b, ":");
        if (!strcmp(pvals[i], "on") || !strcmp(pvals[i], "off"))
            buf_adds(&b, pvals[i][1] == 'n' ? "true" : "false");
        else if (is_small_int(pvals[i]))
            buf_adds(&b, pvals[i]);
        else
            json_str(&b, pvals[i]);
    }
    pthread_mutex_unlock(&mu);
    buf_adds(&b, "}");
    return b.p;
}

static const char *skip_ws(const char *s)
{
    while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r')
        s++;
    return s;
}

/* Reads a JSON string at s (on its opening quote) into b as modified UTF-8; NULL on error. */
static const char *json_read_str(const char *s, buf_t *b)
{
    b->n = 0;
    buf_add(b, "", 0);
    for (s++; *s && *s != '"'; s++) {
        if (*s != '\\') {
            buf_add(b, s, 1);
            continue;
        }
        char c = *++s, out[3];
        if (c == 'u') {
            unsigned u;
            if (sscanf(s + 1, "%4x", &u) != 1)
                return NULL;
            s += 4;
            if (u > 0 && u < 0x80) {
                out[0] = (char)u;
                buf_add(b, out, 1);
            } else if (u < 0x800) {
                out[0] = (char)(0xc0 | (u >> 6)); out[1] = (char)(0x80 | (u & 0x3f));
                buf_add(b, out, 2);
            } else {
                out[0] = (char)(0xe0 | (u >> 12)); out[1] = (char)(0x80 | ((u >> 6) & 0x3f));
                out[2] = (char)(0x80 | (u & 0x3f));
                buf_add(b, out, 3);
            }
            continue;
        }
        out[0] = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b'
               : c == 'f' ? '\f' : c;
        if (!c)
            return NULL;
        buf_add(b, out, 1);
    }
    return *s == '"' ? s + 1 : NULL;
}

/* Loads the keys of a flat JSON object over the store (no change stamp). */
static void conf_load(const char *s)
{
    buf_t k = { 0 }, v = { 0 };
    s = skip_ws(s);
    if (*s++ != '{')
        return;
    pthread_mutex_lock(&mu);
    for (;;) {
        s = skip_ws(s);
        if (*s != '"' || !(s = json_read_str(s, &k)))
            break;
        s = skip_ws(s);
        if (*s++ != ':')
            break;
        s = skip_ws(s);
        int is_null = 0;
        if (*s == '"') {
            if (!(s = json_read_str(s, &v)))
                break;
        } else {
            size_t n = strcspn(s, ",} \t\r\n");
            if (n == 0 || *s == '{' || *s == '[')
                break;
            v.n = 0;
            if (!strncmp(s, "true", n))
                buf_adds(&v, "on");
            else if (!strncmp(s, "false", n))
                buf_adds(&v, "off");
            else
                buf_add(&v, s, n);
            is_null = !strcmp(v.p, "null");
            s += n;
        }
        if (!is_null)
            param_set_locked(k.p, v.p);
        s = skip_ws(s);
        if (*s++ != ',')
            break;
    }
    pthread_mutex_unlock(&mu);
    free(k.p);
    free(v.p);
}

static void rm_tree(const char *path)
{
    DIR *d = opendir(path);
    if (d) {
        struct dirent *de;
        while ((de = readdir(d)) != NULL) {
            if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, ".."))
                continue;
            char sub[2048];
            snprintf(sub, sizeof sub, "%s/%s", path, de->d_name);
            rm_tree(sub);
        }
        closedir(d);
        rmdir(path);
    } else {
        unlink(path);
    }
}

/* ---- log ---- */

static buf_t logbuf;
static char *last_error;

static void log_append(int level, const char *msg)
{
    static const char *names[] = { "ERROR", "WARN", "INFO", "DEBUG" };
    char head[64];
    struct timeval tv;
    struct tm tm;
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    size_t n = strftime(head, sizeof head, "%Y-%m-%d %H:%M:%S", &tm);
    snprintf(head + n, sizeof head - n, ".%03d [%s] ", (int)(tv.tv_usec / 1000),
             level >= 0 && level <= 3 ? names[level] : "?");
    buf_t line = { 0 };
    buf_adds(&line, head);
    buf_adds(&line, msg ? msg : "(null)");
    buf_adds(&line, "\n");

    pthread_mutex_lock(&mu);
    if (logbuf.n + line.n > LOG_MAX && logbuf.n > LOG_MAX / 2) {
        char *cut = strchr(logbuf.p + logbuf.n - LOG_MAX / 2, '\n');
        size_t drop = cut ? (size_t)(cut + 1 - logbuf.p) : logbuf.n;
        memmove(logbuf.p, logbuf.p + drop, logbuf.n - drop + 1);
        logbuf.n -= drop;
    }
    buf_add(&logbuf, line.p, line.n);
    if (level == 0) {
        free(last_error);
        last_error = strdup(line.p);
    }
    pthread_mutex_unlock(&mu);
    free(line.p);
}

/* ---- nodes, account, RTT ---- */

typedef struct { int sid; char ip[64]; } node_t;
static node_t *nodes;
static int nnodes;
static int firewall_bypass, multipath_sids_count;
static int mode_multi, mode_advanced, mode_seed;

/* Each flat {...} that holds "sid": <number> and "ip": "<text>" is one node. */
static void nodes_set(const char *json)
{
    node_t *list = NULL;
    int n = 0;
    for (const char *o = json ? strchr(json, '{') : NULL; o; o = strchr(o + 1, '{')) {
        size_t len = strcspn(o + 1, "{}");
        char *seg = strndup(o + 1, len), *p;
        node_t nd = { .sid = -1 };
        int have_ip = 0;
        if ((p = strstr(seg, "\"sid\"")) && (p = strchr(p + 5, ':')))
            nd.sid = (int)strtol(p + 1, NULL, 10);
        if ((p = strstr(seg, "\"ip\"")) && (p = strchr(p + 4, ':')) && (p = strchr(p, '"')))
            have_ip = sscanf(p + 1, "%63[^\"]", nd.ip) == 1;
        if (nd.sid >= 0 && have_ip) {
            list = realloc(list, (n + 1) * sizeof(node_t));
            list[n++] = nd;
        }
        free(seg);
    }
    pthread_mutex_lock(&mu);
    free(nodes);
    nodes = list;
    nnodes = n;
    pthread_mutex_unlock(&mu);
}

typedef struct rtt { int sid, n; double sum, sumsq; struct rtt *next; } rtt_t;
static rtt_t *rtts;

static rtt_t *rtt_find(int sid)
{
    for (rtt_t *r = rtts; r; r = r->next)
        if (r->sid == sid)
            return r;
    return NULL;
}

static int calc_rtt(int sid, const char *ip)
{
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM, .ai_flags = AI_NUMERICSERV }, *ai;
    if (!ip || getaddrinfo(ip, RTT_PORT, &hints, &ai) != 0)
        return -1;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0), ok = 0;
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            ok = 1;
        } else if (errno == EINPROGRESS) {
            struct pollfd p = { .fd = fd, .events = POLLOUT };
            int err = 0;
            socklen_t el = sizeof err;
            ok = poll(&p, 1, RTT_TIMEOUT_MS) == 1
                 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0;
        }
        close(fd);
    }
    clock_gettime(CLOCK_MONOTONIC, &t1);
    freeaddrinfo(ai);
    if (!ok)
        return -1;
    double ms = (t1.tv_sec - t0.tv_sec) * 1e3 + (t1.tv_nsec - t0.tv_nsec) / 1e6;
    pthread_mutex_lock(&mu);
    rtt_t *r = rtt_find(sid);
    if (!r) {
        r = calloc(1, sizeof *r);
        r->sid = sid;
        r->next = rtts;
        rtts = r;
    }
    r->n++;
    r->sum += ms;
    r->sumsq += ms * ms;
    pthread_mutex_unlock(&mu);
    return (int)(ms + 0.5);
}

static double square_root(double x)
{
    double r = x > 1 ? x : 1;
    for (int i = 0; i < 64 && x > 0; i++)
        r = (r + x / r) / 2;
    return x > 0 ? r : 0;
}

static double rtt_stat(int sid, int want_std)
{
    double res = 0;
    pthread_mutex_lock(&mu);
    rtt_t *r = rtt_find(sid);
    if (r && r->n > 0) {
        double avg = r->sum / r->n, var = r->sumsq / r->n - avg * avg;
        res = want_std ? square_root(var) : avg;
    }
    pthread_mutex_unlock(&mu);
    return res;
}

static void rtt_reset(void)
{
    pthread_mutex_lock(&mu);
    while (rtts) {
        rtt_t *next = rtts->next;
        free(rtts);
        rtts = next;
    }
    pthread_mutex_unlock(&mu);
}

static int try_auto_login(void)
{
    char *a = param_get("mudrun.autologin"), *u = param_get("mudrun.username"),
         *t = param_get("mudrun.token_v3");
    int r = (is_on(a) && u && *u && t && *t) ? 0 : -1;
    free(a); free(u); free(t);
    return r;
}

/* ---- tunnel ---- */

static int errno_, server_proto = -1, server_port;
static char *server_addr;

static char *login(const char *user_arg, const char *pass_arg)
{
    char *user = (user_arg && *user_arg) ? strdup(user_arg) : param_get("mudrun.username");
    char *pass = (pass_arg && *pass_arg) ? strdup(pass_arg) : param_get("mudrun.token_v3");
    int sid = param_int("welvilin.fullvpn_sid", -1), err = 0;
    char ip[64] = "";

    pthread_mutex_lock(&mu);
    for (int i = 0; i < nnodes; i++)
        if (nodes[i].sid == sid)
            strcpy(ip, nodes[i].ip);
    pthread_mutex_unlock(&mu);
    if (!user || !*user)
        err = -1;
    else if (!pass || !*pass)
        err = -2;
    else if (!*ip)
        err = -11;
    free(pass);
    if (err) {
        char msg[256];
        snprintf(msg, sizeof msg, "login: failed for user '%s', errno %d", user ? user : "", err);
        log_append(0, msg);
        free(user);
        errno_ = err;
        return strdup("");
    }

    char *pm = param_get("welvilin.protomethod"), *fec = param_get("welvilin.simplefec_mode");
    const char *m = pm ? pm : "UDP";
    int proto = !strncmp(m, "TCP", 3), port = 10008;
    if (!strcmp(m, "AUTO")) port = 0;
    else if (!strcmp(m, "TCP_HTTPS")) port = 443;
    else if (!strcmp(m, "TCP_P1723")) port = 1723;
    else if (!strcmp(m, "TCP_P10006") || !strcmp(m, "UDP_P10006")) port = 10006;
    else if (!strcmp(m, "UDP_P500")) port = 500;
    else if (!strcmp(m, "UDP_DNS")) port = 53;
    else if (!proto && is_on(fec)) port = 10023;

    pthread_mutex_lock(&mu);
    free(server_addr);
    server_addr = strdup(ip);
    server_proto = proto;
    server_port = port;
    pthread_mutex_unlock(&mu);

    char *full = param_get("welvilin.fullvpn_mode"), *per_app = param_get("welvilin.per_app"),
         *rev = param_get("welvilin.per_app_reverse"), head[128];
    snprintf(head, sizeof head, "a,10.7.0.2,32 r,0.0.0.0,0 d,10.7.0.1 m,%d",
             param_int("welvilin.mtu", 0) > 0 ? param_int("welvilin.mtu", 0) : 1400);
    buf_t b = { 0 };
    buf_adds(&b, head);
    if (is_off(full) && per_app && *per_app) {
        buf_adds(&b, is_off(rev) ? " p," : " P,");
        buf_adds(&b, per_app);
    }
    char msg[256];
    snprintf(msg, sizeof msg, "login: user '%s' sid %d via %s %s:%d", user, sid, m, ip, port);
    log_append(2, msg);
    free(user); free(pm); free(fec); free(full); free(per_app); free(rev);
    return b.p;
}

/* Appends one raw IP packet to <dir>/var/welvilin.pcap while packet dump is on. */
static void dump_packet(const jbyte *data, int n)
{
    char *mode = param_get("welvilin.packetdump_mode"), path[1200];
    int on = is_on(mode);
    free(mode);
    if (!on)
        return;
    pthread_mutex_lock(&mu);
    if (files_dir[0]) {
        snprintf(path, sizeof path, "%s/var", files_dir);
        mkdir(path, 0700);
        strcat(path, "/welvilin.pcap");
        FILE *f = fopen(path, "ab");
        if (f) {
            struct timeval tv;
            gettimeofday(&tv, NULL);
            fseek(f, 0, SEEK_END);
            if (ftell(f) == 0) {
                /* pcap file header (host byte order, readers go by the magic); link type raw IP */
                struct {
                    uint32_t magic; uint16_t major, minor; uint32_t zone, sigfigs, snaplen, link;
                } gh = { 0xa1b2c3d4, 2, 4, 0, 0, 65535, 101 };
                fwrite(&gh, sizeof gh, 1, f);
            }
            uint32_t rh[4] = { (uint32_t)tv.tv_sec, (uint32_t)tv.tv_usec, n, n };
            fwrite(rh, sizeof rh, 1, f);
            fwrite(data, 1, n, f);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&mu);
}

/* The first n bytes of pkt (plus one flag byte 0 when flag), dumped on the way. */
static jbyteArray packet_out(JNIEnv *e, jbyteArray pkt, int n, int flag)
{
    if (pkt == NULL || n <= 0)
        return NULL;
    if (n > (*e)->GetArrayLength(e, pkt))
        n = (*e)->GetArrayLength(e, pkt);
    jbyte *data = calloc(n + 1, 1);
    (*e)->GetByteArrayRegion(e, pkt, 0, n, data);
    dump_packet(data, n);
    jbyteArray r = (*e)->NewByteArray(e, n + flag);
    (*e)->SetByteArrayRegion(e, r, 0, n + flag, data);
    free(data);
    return r;
}

/* Polls the fds that are >= 0 for input for 1 s: the ready fd, -3 on timeout, err on error. */
static int select_fds(const int *fds, int n, int err)
{
    struct pollfd p[4];
    int k = 0;
    for (int i = 0; i < n; i++)
        if (fds[i] >= 0)
            p[k++] = (struct pollfd){ .fd = fds[i], .events = POLLIN };
    int r = poll(p, k, 1000);
    if (r < 0)
        return errno == EINTR ? -3 : err;
    for (int i = 0; i < k; i++) {
        if (p[i].revents & POLLNVAL)
            return err;
        if (p[i].revents)
            return p[i].fd;
    }
    return -3;
}

/* ---- JNI exports ---- */

#define FN(ret, c, name) JNIEXPORT ret JNICALL Java_net_welvilin_vpn_##c##_##name

static jint lib_init(JNIEnv *e, jstring dir, jstring conf)
{
    char *d = jdup(e, dir), *c = jdup(e, conf);
    pthread_mutex_lock(&mu);
    int first = !initialised;
    initialised = 1;
    if (d)
        snprintf(files_dir, sizeof files_dir, "%s", d);
    pthread_mutex_unlock(&mu);
    if (first && c && *c)
        conf_load(c);
    free(d);
    free(c);
    return 0;
}

static jint set_param(JNIEnv *e, jstring k, jstring v)
{
    char *ks = jdup(e, k), *vs = jdup(e, v);
    if (ks)
        param_set(ks, vs);
    free(ks);
    free(vs);
    return ks ? 0 : -1;
}

static jstring get_param(JNIEnv *e, jstring k)
{
    char *ks = jdup(e, k);
    jstring r = ks ? jstr_free(e, param_get(ks)) : NULL;
    free(ks);
    return r;
}

static void remove_cached(void)
{
    char path[1100];
    pthread_mutex_lock(&mu);
    while (nparams > 0)
        param_set_locked(pkeys[0], NULL);
    initialised = 0;
    snprintf(path, sizeof path, "%s/var", files_dir);
    if (files_dir[0])
        rm_tree(path);
    pthread_mutex_unlock(&mu);
}

static int fetch_snodes(void)
{
    pthread_mutex_lock(&mu);
    int n = nnodes;
    pthread_mutex_unlock(&mu);
    return n;
}

static void set_snodes(JNIEnv *e, jstring json)
{
    char *s = jdup(e, json);
    nodes_set(s);
    free(s);
}

static jint calc_rtt_j(JNIEnv *e, jint sid, jstring ip)
{
    char *s = jdup(e, ip);
    int r = calc_rtt(sid, s);
    free(s);
    return r;
}

/* One macro per shared native: NAME(c) exports it for the class c (package path with '_'). */
#define GET_PARAM(c) FN(jstring, c, JniGetParam)(JNIEnv *e, jobject o, jstring k) \
    { return get_param(e, k); }
#define SET_PARAM(c) FN(jint, c, JniSetParam)(JNIEnv *e, jobject o, jstring k, jstring v) \
    { return set_param(e, k, v); }
#define LIB_INIT2(c) FN(jint, c, JniLibInit)(JNIEnv *e, jobject o, jstring d, jstring f) \
    { return lib_init(e, d, f); }
#define LIB_INIT3(c) FN(jint, c, JniLibInit)(JNIEnv *e, jobject o, jstring d, jstring f, jint x) \
    { return lib_init(e, d, f); }
#define READ_CONF(c) FN(jstring, c, JniReadConfFile)(JNIEnv *e, jobject o) \
    { return jstr_free(e, conf_json()); }
#define REMOVE_CACHED(c) FN(void, c, JniRemoveCachedFiles)(JNIEnv *e, jobject o) \
    { remove_cached(); }
#define GET_USERNAME(c) FN(jstring, c, JniGetUsername)(JNIEnv *e, jobject o) \
    { return jstr_free(e, param_get("mudrun.username")); }
#define GET_TOKEN(c) FN(jstring, c, JniGetTokenStr)(JNIEnv *e, jobject o) \
    { return jstr_free(e, param_get("mudrun.token_v3")); }
#define GET_UID(c) FN(jint, c, JniGetUID)(JNIEnv *e, jobject o) \
    { return param_int("mudrun.uid", 0); }
#define TRY_AUTOLOGIN(c) FN(jint, c, JniTryAutoLogin)(JNIEnv *e, jobject o) \
    { return try_auto_login(); }
#define GET_SID(c) FN(jint, c, JniGetFullVPNSid)(JNIEnv *e, jobject o) \
    { return param_int("welvilin.fullvpn_sid", -1); }
#define FETCH_SNODES(c) FN(jint, c, JniFetchSNodes)(JNIEnv *e, jobject o) \
    { return fetch_snodes(); }
#define SET_SNODES(c) FN(void, c, JniSetStaticNodes)(JNIEnv *e, jobject o, jstring j) \
    { set_snodes(e, j); }
#define SET_BYPASS(c) FN(void, c, JniSetFirewallBypassMode)(JNIEnv *e, jobject o, jboolean b) \
    { firewall_bypass = b; log_append(2, b ? "Firewall bypass mode on." : "Firewall bypass mode off."); }
#define CALC_RTT(c) FN(jint, c, JniCalcRTT)(JNIEnv *e, jobject o, jint sid, jstring ip) \
    { return calc_rtt_j(e, sid, ip); }
#define RTT_AVG(c) FN(jdouble, c, JniGetRTTAvg)(JNIEnv *e, jobject o, jint sid) \
    { return rtt_stat(sid, 0); }
#define RTT_STD(c) FN(jdouble, c, JniGetRTTStd)(JNIEnv *e, jobject o, jint sid) \
    { return rtt_stat(sid, 1); }

/* net.welvilin.vpn (the older screens) */
GET_SID(MainStatusFragment) GET_PARAM(MainStatusFragment)
LIB_INIT2(Logo) TRY_AUTOLOGIN(Logo) GET_USERNAME(Logo) FETCH_SNODES(Logo)
LIB_INIT2(Login) SET_PARAM(Login) READ_CONF(Login)
LIB_INIT2(PerApps) GET_PARAM(PerApps)
LIB_INIT2(StaticNodes) RTT_AVG(StaticNodes) RTT_STD(StaticNodes) SET_PARAM(StaticNodes)
    READ_CONF(StaticNodes)
LIB_INIT2(Main) READ_CONF(Main) REMOVE_CACHED(Main) GET_SID(Main) GET_USERNAME(Main)
    GET_TOKEN(Main)
GET_USERNAME(WelvilinAPI) GET_TOKEN(WelvilinAPI)
GET_PARAM(api_WelvilinAPI) GET_TOKEN(api_WelvilinAPI) GET_USERNAME(api_WelvilinAPI)

FN(jobjectArray, MainApplication, JniGetWelvilinNotifications)(JNIEnv *e, jobject o)
{
    return (*e)->NewObjectArray(e, 0, (*e)->FindClass(e, "java/lang/String"), NULL);
}

/* net.welvilin.vpn.main */
GET_UID(main_MainAdvancedNodeMode) GET_PARAM(main_MainAdvancedNodeMode)
    GET_SID(main_MainAdvancedNodeMode)
GET_UID(main_MainMultiPathMode) GET_PARAM(main_MainMultiPathMode) GET_SID(main_MainMultiPathMode)
CALC_RTT(main_MainRttCheck) RTT_AVG(main_MainRttCheck) RTT_STD(main_MainRttCheck)
    GET_PARAM(main_MainRttCheck)
READ_CONF(main_MainConfSync)

FN(void, main_MainMultiPathMode, JniSetMultiPathSidsCount)(JNIEnv *e, jobject o, jint n)
{
    multipath_sids_count = n;
}

FN(void, main_MainRttCheck, JniResetRTT)(JNIEnv *e, jobject o) { rtt_reset(); }
FN(jstring, main_MainConfSync, JniGetConfForJson)(JNIEnv *e, jobject o)
{
    return jstr_free(e, conf_json());
}

FN(jlong, main_MainConfSync, JniGetConfChangedAt)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    jlong t = changed_at;
    pthread_mutex_unlock(&mu);
    return t;
}

FN(void, main_MainLogger, JniLogAppend)(JNIEnv *e, jobject o, jint level, jstring msg)
{
    char *m = jdup(e, msg);
    log_append(level, m);
    free(m);
}

FN(jstring, main_MainProblemReport, JniGetVTCLog)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    char *s = logbuf.n ? strdup(logbuf.p) : NULL;
    pthread_mutex_unlock(&mu);
    return jstr_free(e, s);
}

/* net.welvilin.vpn.ui.* */
LIB_INIT3(ui_logo_Logo) SET_PARAM(ui_logo_Logo) TRY_AUTOLOGIN(ui_logo_Logo) READ_CONF(ui_logo_Logo)
    SET_BYPASS(ui_logo_Logo) FETCH_SNODES(ui_logo_Logo) SET_SNODES(ui_logo_Logo)
    GET_USERNAME(ui_logo_Logo)
LIB_INIT3(ui_login_Login) READ_CONF(ui_login_Login) SET_SNODES(ui_login_Login)
    SET_BYPASS(ui_login_Login) SET_PARAM(ui_login_Login)
LIB_INIT3(ui_main_Main) READ_CONF(ui_main_Main) GET_SID(ui_main_Main) GET_USERNAME(ui_main_Main)
    GET_TOKEN(ui_main_Main) GET_PARAM(ui_main_Main) SET_PARAM(ui_main_Main)
    REMOVE_CACHED(ui_main_Main)
GET_PARAM(ui_main_MainStatusFragment) GET_SID(ui_main_MainStatusFragment)
SET_PARAM(ui_node_1mode_NodeMode)
LIB_INIT3(ui_per_1apps_PerApps) GET_PARAM(ui_per_1apps_PerApps) GET_SID(ui_per_1apps_PerApps)
GET_USERNAME(ui_per_1apps_PerAppsItem) GET_SID(ui_per_1apps_PerAppsItem)
    CALC_RTT(ui_per_1apps_PerAppsItem) SET_PARAM(ui_per_1apps_PerAppsItem)
LIB_INIT3(ui_pref_PreferencesFragment) SET_PARAM(ui_pref_PreferencesFragment)
    GET_PARAM(ui_pref_PreferencesFragment) READ_CONF(ui_pref_PreferencesFragment)
CALC_RTT(ui_staticnodes_StaticNodesPingCheck)
GET_PARAM(ui_staticnodes_StaticNodesAdvanced)
GET_PARAM(ui_staticnodes_StaticNodesMultiPath)
LIB_INIT3(ui_staticnodes_StaticNodes) RTT_AVG(ui_staticnodes_StaticNodes)
    RTT_STD(ui_staticnodes_StaticNodes) SET_PARAM(ui_staticnodes_StaticNodes)
    READ_CONF(ui_staticnodes_StaticNodes)
LIB_INIT3(ui_staticnodes_basic_StaticNodes) RTT_AVG(ui_staticnodes_basic_StaticNodes)
    RTT_STD(ui_staticnodes_basic_StaticNodes) SET_PARAM(ui_staticnodes_basic_StaticNodes)
    READ_CONF(ui_staticnodes_basic_StaticNodes)
LIB_INIT3(ui_staticnodes_advanced_StaticNodesAdvancedList)
    RTT_AVG(ui_staticnodes_advanced_StaticNodesAdvancedList)
    RTT_STD(ui_staticnodes_advanced_StaticNodesAdvancedList)
    SET_PARAM(ui_staticnodes_advanced_StaticNodesAdvancedList)
    READ_CONF(ui_staticnodes_advanced_StaticNodesAdvancedList)
SET_PARAM(ui_staticnodes_advanced_StaticNodesAdvancedRecommendedPathList)
LIB_INIT3(ui_staticnodes_multipath_StaticNodesMultiPathList)
    RTT_AVG(ui_staticnodes_multipath_StaticNodesMultiPathList)
    RTT_STD(ui_staticnodes_multipath_StaticNodesMultiPathList)
    SET_PARAM(ui_staticnodes_multipath_StaticNodesMultiPathList)
    READ_CONF(ui_staticnodes_multipath_StaticNodesMultiPathList)
SET_PARAM(ui_staticnodes_multipath_StaticNodesMultiPathRecommendedPathList)

FN(void, ui_login_Login, JniSetUID)(JNIEnv *e, jobject o, jint uid)
{
    char s[16];
    snprintf(s, sizeof s, "%d", uid);
    param_set("mudrun.uid", s);
}

/* Returns the value it set; the caller ignores it. */
FN(jstring, ui_main_MainStatusFragment, JniSetParam)(JNIEnv *e, jobject o, jstring k, jstring v)
{
    set_param(e, k, v);
    return v;
}

FN(jint, ui_main_MainStatusFragment, JniCheckSpeedCapHit)(JNIEnv *e, jobject o) { return 0; }

/* net.welvilin.vpn.WelvilinService and service.* */
GET_PARAM(WelvilinService) READ_CONF(WelvilinService) LIB_INIT3(WelvilinService)

FN(jint, WelvilinService, JniGetServerProtocol)(JNIEnv *e, jobject o) { return server_proto; }
FN(jint, WelvilinService, JniGetServerPort)(JNIEnv *e, jobject o) { return server_port; }
FN(jint, WelvilinService, JniCheckCredits)(JNIEnv *e, jobject o) { return 0; }
FN(jint, WelvilinService, JniHeartBeat)(JNIEnv *e, jobject o) { return 0; }
FN(jint, WelvilinService, JniGetErrorNo)(JNIEnv *e, jobject o) { return errno_; }
FN(void, WelvilinService, JniSetErrorNo)(JNIEnv *e, jobject o, jint n) { errno_ = n; }

FN(jstring, WelvilinService, JniGetServerAddr)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    char *s = server_addr ? strdup(server_addr) : NULL;
    pthread_mutex_unlock(&mu);
    return jstr_free(e, s);
}

FN(jstring, WelvilinService, JniGetLastVTCLogError)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    char *s = strdup(last_error ? last_error : "");
    pthread_mutex_unlock(&mu);
    return jstr_free(e, s);
}

FN(jstring, WelvilinService, JniGetInfoFromMasterServer)(JNIEnv *e, jobject o, jstring user,
        jstring pass, jboolean remember, jboolean autologin)
{
    char *u = jdup(e, user), *p = jdup(e, pass);
    jstring r = jstr_free(e, login(u, p));
    free(u);
    free(p);
    return r;
}

FN(jint, WelvilinService, JniNodeModeSet)(JNIEnv *e, jobject o, jboolean multi, jboolean advanced,
        jint seed)
{
    mode_multi = multi;
    mode_advanced = advanced;
    mode_seed = seed;
    return 0;
}

FN(jbyteArray, WelvilinService, JniMudTXOutput)(JNIEnv *e, jobject o, jbyteArray pkt, jint n)
{
    return packet_out(e, pkt, n, 0);
}

FN(jbyteArray, WelvilinService, JniMudRXInput)(JNIEnv *e, jobject o, jint type, jbyteArray pkt,
        jint n)
{
    return packet_out(e, pkt, n, 1);
}

FN(jint, WelvilinService, JniSelect)(JNIEnv *e, jobject o, jint fd)
{
    return select_fds(&fd, 1, -1);
}

FN(jint, service_WelvilinBackendManager, JniSelect4)(JNIEnv *e, jobject o, jint f0, jint f1,
        jint f2, jint f3)
{
    int fds[4] = { f0, f1, f2, f3 };
    return select_fds(fds, 4, -2);
}

FN(jint, service_WelvilinBackend, JniSimpleFECInit)(JNIEnv *e, jobject o) { return 0; }
FN(jint, service_WelvilinBackend, JniSimpleFECGetHeaderSize)(JNIEnv *e, jobject o)
{
    return FEC_SIZE;
}

FN(jbyteArray, service_WelvilinBackend, JniSimpleFECGetClientHeader)(JNIEnv *e, jobject o)
{
    jbyteArray r = (*e)->NewByteArray(e, FEC_SIZE);
    (*e)->SetByteArrayRegion(e, r, 0, FEC_SIZE, (const jbyte *)fec_client);
    return r;
}

FN(jint, service_WelvilinBackend, JniSimpleFECCheckServerHeader)(JNIEnv *e, jobject o,
        jbyteArray buf, jint n)
{
    jbyte head[FEC_SIZE];
    if (buf == NULL || n < FEC_SIZE || (*e)->GetArrayLength(e, buf) < FEC_SIZE)
        return -1;
    (*e)->GetByteArrayRegion(e, buf, 0, FEC_SIZE, head);
    return memcmp(head, fec_server, FEC_SIZE) ? -1 : 0;
}
