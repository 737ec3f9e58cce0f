/*
 * Stand-in (stubs/) for the native VPN core libellerel_client_ffi.so, which is not part of this project.
 * Built from source by Maven with the machine's gcc; loaded by NativeCore's System.loadLibrary through
 * java.library.path. It exports every NativeCore external and keeps a small state: a session that calls
 * back platformWaitUplinkReady / platformOpenTun and reports connecting -> active (or error) -> idle, node
 * candidates, network/sleep/wake/clock notes, fallback DNS and tunnel mode, and real handles over small
 * tables built from the JSON or bytes it is given (domain rules, IP ranges, ownership, CNAME chains, DNS
 * answer cache). It has no transport: no packet leaves this machine and no name is resolved.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/time.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_ellerel_app_core_NativeCore_##name
#define ALREADY_RUNNING (-6)

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
static JavaVM *jvm;
static jclass core_cls; /* global ref, kept from the first static call (sandbox class loader) */

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void cpy(char *dst, size_t cap, const char *src) {
    size_t n = 0;
    for (; src && src[n] && n + 1 < cap; n++) dst[n] = src[n];
    dst[n] = 0;
}

/* ---- minimal JSON scanning (values are looked up by key; nothing is built) ---- */

static const char *ws(const char *p) {
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static const char *skip_str(const char *p) {
    for (p++; *p; p++) {
        if (*p == '\\') { if (!*++p) return NULL; }
        else if (*p == '"') return p + 1;
    }
    return NULL;
}

static const char *skip_val(const char *p, int depth) {
    p = ws(p);
    if (!p || depth > 64) return NULL;
    if (*p == '"') return skip_str(p);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (*p != '"' || !(p = skip_str(p))) return NULL;
                p = ws(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = skip_val(p, depth + 1))) return NULL;
            p = ws(p);
            if (*p == ',') { p = ws(p + 1); continue; }
            return *p == close ? p + 1 : NULL;
        }
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    if (*p == '-' || isdigit((unsigned char)*p)) {
        char *e;
        strtod(p, &e);
        return e > p ? e : NULL;
    }
    return NULL;
}

static int json_ok(const char *s) {
    const char *e = s ? skip_val(s, 0) : NULL;
    return e && !*ws(e);
}

/* Value of a top-level member of the object at o, or NULL. */
static const char *jget(const char *o, const char *key) {
    o = ws(o);
    if (!o || *o != '{') return NULL;
    const char *p = ws(o + 1);
    size_t kl = strlen(key);
    while (*p == '"') {
        const char *k = p + 1, *e = skip_str(p);
        if (!e) return NULL;
        p = ws(e);
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if ((size_t)(e - 1 - k) == kl && !strncmp(k, key, kl)) return p;
        if (!(p = skip_val(p, 0))) return NULL;
        p = ws(p);
        if (*p != ',') break;
        p = ws(p + 1);
    }
    return NULL;
}

/* Copies a JSON string value; -1 when v is not a string. */
static int jstr(const char *v, char *out, size_t cap) {
    size_t n = 0;
    out[0] = 0;
    if (!v || *v != '"') return -1;
    for (v++; *v && *v != '"'; v++) {
        char c = *v;
        if (c == '\\') {
            c = *++v;
            if (c == 'n') c = '\n';
            else if (c == 't') c = '\t';
            else if (c == 'u') { c = '?'; for (int i = 0; i < 4 && v[1]; i++) v++; }
        }
        if (n + 1 < cap) out[n++] = c;
    }
    out[n] = 0;
    return (int)n;
}

static long long jnum(const char *v, long long dflt) {
    if (!v) return dflt;
    if (!strncmp(v, "true", 4)) return 1;
    if (!strncmp(v, "false", 5)) return 0;
    if (*v == '"') v++;
    return (*v == '-' || isdigit((unsigned char)*v)) ? strtoll(v, NULL, 10) : dflt;
}

static const char *jfirst(const char *a) {
    a = ws(a);
    if (!a || *a != '[') return NULL;
    a = ws(a + 1);
    return *a == ']' ? NULL : a;
}

static const char *jnext(const char *e) {
    e = ws(skip_val(e, 0));
    return e && *e == ',' ? ws(e + 1) : NULL;
}

static char *jdup_val(const char *v) {
    const char *e = v ? skip_val(v, 0) : NULL;
    if (!e) return NULL;
    char *s = malloc(e - v + 1);
    memcpy(s, v, e - v);
    s[e - v] = 0;
    return s;
}

/* ---- Java <-> C helpers ---- */

static char *jcopy(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jnew(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static void keep_class(JNIEnv *env, jclass cls) {
    LOCK;
    if (!core_cls && cls) core_cls = (*env)->NewGlobalRef(env, cls);
    UNLOCK;
}

/* Appends s as a JSON string literal. */
static void put_str(char *b, size_t cap, const char *s) {
    size_t n = strlen(b);
    if (n + 2 >= cap) return;
    b[n++] = '"';
    for (; s && *s && n + 3 < cap; s++) {
        if (*s == '"' || *s == '\\') b[n++] = '\\';
        b[n++] = (unsigned char)*s < 0x20 ? ' ' : *s;
    }
    b[n++] = '"';
    b[n] = 0;
}

#define PUTF(b, ...) snprintf((b) + strlen(b), sizeof(b) - strlen(b), __VA_ARGS__)

/* ---- names and string lists ---- */

typedef struct { char **v; int n; } strlist;

static void sl_add(strlist *l, const char *s) {
    l->v = realloc(l->v, (l->n + 1) * sizeof(char *));
    l->v[l->n++] = strdup(s);
}

static void sl_free(strlist *l) {
    for (int i = 0; i < l->n; i++) free(l->v[i]);
    free(l->v);
    l->v = NULL;
    l->n = 0;
}

static int sl_has(const strlist *l, const char *s) {
    for (int i = 0; i < l->n; i++) if (!strcmp(l->v[i], s)) return 1;
    return 0;
}

/* Lower case, no trailing dot, no leading "*." or ".". */
static void norm_name(char *out, size_t cap, const char *in) {
    while (*in == '*' || *in == '.' || *in == ' ') in++;
    size_t n = 0;
    for (; *in && n + 1 < cap; in++) out[n++] = (char)tolower((unsigned char)*in);
    while (n > 0 && (out[n - 1] == '.' || out[n - 1] == ' ')) n--;
    out[n] = 0;
}

static void sl_names(strlist *l, const char *arr) {
    char b[256], n[256];
    for (const char *e = jfirst(arr); e; e = jnext(e))
        if (jstr(e, b, sizeof b) > 0) { norm_name(n, sizeof n, b); if (*n) sl_add(l, n); }
}

static void sl_csv(strlist *l, const char *csv) {
    sl_free(l);
    char b[64];
    while (csv && *csv) {
        size_t k = strcspn(csv, ",");
        snprintf(b, sizeof b, "%.*s", (int)k, csv);
        char *s = b;
        while (*s == ' ') s++;
        for (char *t = s + strlen(s); t > s && t[-1] == ' ';) *--t = 0;
        if (*s && !sl_has(l, s)) sl_add(l, s);
        csv += k + (csv[k] == ',');
    }
}

/* name equals pat or ends with "." + pat */
static int dmatch(const char *name, const char *pat) {
    size_t n = strlen(name), p = strlen(pat);
    return n == p ? !strcmp(name, pat) : n > p && name[n - p - 1] == '.' && !strcmp(name + n - p, pat);
}

static int sl_match(const strlist *l, const char *name) {
    for (int i = 0; i < l->n; i++) if (dmatch(name, l->v[i])) return 1;
    return 0;
}

/* ---- handles: typed slots, so a stale or foreign handle is refused ---- */

enum { H_RULES = 1, H_RANGES, H_OWN, H_CNAME, H_CACHE };
#define NSLOT 1024
static struct { int type; void *p; } slot[NSLOT];

static jlong h_new(int type, void *p) {
    for (int i = 0; i < NSLOT; i++)
        if (!slot[i].p) { slot[i].type = type; slot[i].p = p; return ((jlong)type << 32) | (i + 1); }
    return 0;
}

static void *h_get(jlong h, int type) {
    long i = (long)(h & 0xffffffffL) - 1;
    if ((h >> 32) != type || i < 0 || i >= NSLOT || slot[i].type != type) return NULL;
    return slot[i].p;
}

static void *h_take(jlong h, int type) {
    void *p = h_get(h, type);
    if (p) { slot[(h & 0xffffffffL) - 1].p = NULL; slot[(h & 0xffffffffL) - 1].type = 0; }
    return p;
}

/* Registers a table (object and its entry array) under a new handle; frees both when no slot is left. */
static jlong h_add(int type, void *obj, void *entries) {
    LOCK;
    jlong h = h_new(type, obj);
    UNLOCK;
    if (!h) { free(entries); free(obj); }
    return h;
}

/* One locked expression over a handle's object (dflt for a stale or foreign handle), and the free functions. */
#define H_GET(ret, name, type, T, dflt, expr)                                  \
    JNIEXPORT ret FN(name)(JNIEnv *env, jclass c, jlong h) {                   \
        (void)env; (void)c;                                                    \
        ret v = dflt;                                                          \
        LOCK;                                                                  \
        T *o = h_get(h, type);                                                 \
        if (o) v = (expr);                                                     \
        UNLOCK;                                                                \
        return v;                                                              \
    }
#define H_FREE(name, type, T, release)                                         \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jlong h) {                  \
        (void)env; (void)c;                                                    \
        LOCK;                                                                  \
        T *o = h_take(h, type);                                                \
        if (o) { release; }                                                    \
        UNLOCK;                                                                \
    }

/* One locked expression without arguments. */
#define V_FN(ret, name, expr)                                                  \
    JNIEXPORT ret FN(name)(JNIEnv *env, jclass c) {                            \
        (void)env; (void)c;                                                    \
        LOCK;                                                                  \
        ret v = (expr);                                                        \
        UNLOCK;                                                                \
        return v;                                                              \
    }

/* One locked expression over a string argument, copied into s (NULL for a null argument). */
#define S_FN(ret, name, expr)                                                  \
    JNIEXPORT ret FN(name)(JNIEnv *env, jclass c, jstring arg) {               \
        (void)c;                                                               \
        char *s = jcopy(env, arg);                                             \
        LOCK;                                                                  \
        ret v = (expr);                                                        \
        UNLOCK;                                                                \
        free(s);                                                               \
        return v;                                                              \
    }

/* ---- IP ranges ---- */

typedef struct { uint32_t lo, hi; } span;
typedef struct { char country[16]; long long version; span *v4; int n; } ranges;

static int parse_cidr(const char *s, span *out) {
    unsigned a, b, c, d;
    int p = 32, k = 0;
    if (sscanf(s, "%u.%u.%u.%u%n", &a, &b, &c, &d, &k) != 4 || a > 255 || b > 255 || c > 255 || d > 255) return -1;
    if (s[k] == '/' && (sscanf(s + k + 1, "%d", &p) != 1 || p < 0 || p > 32)) return -1;
    uint32_t ip = a << 24 | b << 16 | c << 8 | d, mask = p ? 0xffffffffu << (32 - p) : 0;
    out->lo = ip & mask;
    out->hi = out->lo | ~mask;
    return 0;
}

static int in_ranges(const ranges *r, uint32_t ip) {
    for (int i = 0; i < r->n; i++) if (ip >= r->v4[i].lo && ip <= r->v4[i].hi) return 1;
    return 0;
}

static void ranges_copy(ranges *dst, const ranges *src) {
    free(dst->v4);
    *dst = *src;
    dst->v4 = malloc((src->n + 1) * sizeof(span));
    memcpy(dst->v4, src->v4, src->n * sizeof(span));
}

static uint64_t ranges_sig(const ranges *r) {
    uint64_t h = 1469598103934665603ULL;
    const unsigned char *p = (const unsigned char *)r->country;
    for (; *p; p++) h = (h ^ *p) * 1099511628211ULL;
    h = (h ^ (uint64_t)r->version) * 1099511628211ULL;
    for (int i = 0; i < r->n; i++) h = (h ^ r->v4[i].lo ^ ((uint64_t)r->v4[i].hi << 32)) * 1099511628211ULL;
    return h;
}

static uint64_t last_ranges_sig;

/* ---- domain rules ---- */

typedef struct {
    char country[16];
    long long ipver;
    strlist sensitive, cname_pat, never_domestic, direct, block;
    ranges r;
} rules;

static void rules_free(rules *r) {
    sl_free(&r->sensitive); sl_free(&r->cname_pat); sl_free(&r->never_domestic);
    sl_free(&r->direct); sl_free(&r->block);
    free(r->r.v4);
    free(r);
}

/* ---- ownership: learned domestic / foreign names ---- */

typedef struct { char name[128]; int domestic; int day; } oent;
typedef struct { oent *e; int n, cap, idle_days, dirty; char country[16]; long long ipver; } owner;

static owner *owner_new(int cap, int idle) {
    owner *o = calloc(1, sizeof *o);
    o->cap = cap > 0 ? cap : 5000;
    o->idle_days = idle > 0 ? idle : 7;
    o->e = calloc(o->cap, sizeof(oent));
    cpy(o->country, sizeof o->country, "CN");
    return o;
}

static oent *owner_find(owner *o, const char *name) {
    for (int i = 0; i < o->n; i++) if (!strcmp(o->e[i].name, name)) return &o->e[i];
    return NULL;
}

/* 1 when the table changed, 0 when not. */
static int owner_put(owner *o, const char *name, int domestic, int day) {
    oent *e = owner_find(o, name);
    if (e && e->domestic == domestic && e->day == day) return 0;
    if (!e && o->n < o->cap) e = &o->e[o->n++];
    if (!e) { /* full: the longest idle entry makes room */
        e = &o->e[0];
        for (int i = 1; i < o->n; i++) if (o->e[i].day < e->day) e = &o->e[i];
    }
    cpy(e->name, sizeof e->name, name);
    e->domestic = domestic;
    e->day = day;
    o->dirty = 1;
    return 1;
}

static void owner_drop(owner *o, int i) { o->e[i] = o->e[--o->n]; o->dirty = 1; }

static int observe(jlong own, jlong rh, JNIEnv *env, jstring host, int today, int domestic) {
    char *h = jcopy(env, host), name[128];
    LOCK;
    owner *o = h_get(own, H_OWN);
    rules *r = h_get(rh, H_RULES);
    int rc = -1;
    if (o && h) {
        norm_name(name, sizeof name, h);
        /* a root the rules call never-domestic is not learned as domestic */
        rc = !*name || (domestic && r && sl_match(&r->never_domestic, name)) ? 0 : owner_put(o, name, domestic, today);
    }
    UNLOCK;
    free(h);
    return rc;
}

/* ---- CNAME chains ---- */

typedef struct { char name[128]; strlist targets; long long expires; } cent;
typedef struct { cent *e; int n, cap; } ctab;

static int chain_domestic(const rules *r, owner *o, const strlist *t) {
    for (int i = 0; i < t->n; i++) {
        if (sl_match(&r->cname_pat, t->v[i])) return 1;
        oent *e = o ? owner_find(o, t->v[i]) : NULL;
        if (e && e->domestic) return 1;
    }
    return 0;
}

/* ---- DNS decision (codes of dns/DnsDecision) ---- */

enum { D_SENSITIVE = 1, D_BLOCKED = 2, D_DOMESTIC = 3, D_TUNNEL = 8, D_TUNNEL_PARALLEL = 9, D_TUNNEL_RECHECK = 10 };

static int plan(rules *r, owner *o, ctab *c, const char *raw, int today, long long now) {
    char name[256];
    norm_name(name, sizeof name, raw);
    if (!*name) return -1;
    if (sl_match(&r->sensitive, name)) return D_SENSITIVE;
    if (sl_match(&r->block, name)) return D_BLOCKED;
    if (sl_match(&r->direct, name)) return D_DOMESTIC;
    if (sl_match(&r->never_domestic, name)) return D_TUNNEL;
    for (int i = 0; c && i < c->n; i++)
        if (!strcmp(c->e[i].name, name) && c->e[i].expires > now && chain_domestic(r, o, &c->e[i].targets))
            return D_DOMESTIC;
    if (!o) return D_TUNNEL;
    /* the learned entry for the name or its nearest parent decides; an idle one is checked again */
    for (const char *p = name; p; p = strchr(p, '.') ? strchr(p, '.') + 1 : NULL) {
        oent *e = owner_find(o, p);
        if (!e) continue;
        if (today - e->day > o->idle_days) return D_TUNNEL_RECHECK;
        return e->domestic ? D_DOMESTIC : D_TUNNEL;
    }
    return D_TUNNEL_PARALLEL; /* unknown: tunnel, and learn from a parallel local answer */
}

/* ---- DNS answer cache ---- */

typedef struct { unsigned char q[272]; int ql; unsigned char *m; int ml; long long expires; int refreshing; } dent;
typedef struct { dent *e; int n, cap, max_msg, paused, caller_driven; } dcache;

/* Question key (name lower-cased + type + class) of a DNS message; its end offset in *end. */
static int dns_question(const unsigned char *m, int len, unsigned char *key, int *end) {
    if (len < 12 || (m[4] << 8 | m[5]) != 1) return -1;
    int i = 12, k = 0;
    while (i < len && m[i]) {
        int l = m[i];
        if (l > 63 || i + 1 + l > len || k + l + 1 > 255) return -1;
        key[k++] = (unsigned char)l;
        for (int j = 1; j <= l; j++) key[k++] = (unsigned char)tolower(m[i + j]);
        i += l + 1;
    }
    if (i + 5 > len) return -1;
    key[k++] = 0;
    memcpy(key + k, m + i + 1, 4);
    *end = i + 5;
    return k + 4;
}

/* Skips a (possibly compressed) name. */
static int dns_skip(const unsigned char *m, int len, int i) {
    while (i < len) {
        if ((m[i] & 0xc0) == 0xc0) return i + 2;
        if (!m[i]) return i + 1;
        i += m[i] + 1;
    }
    return -1;
}

/* Walks the answers: A addresses into ips (up to max), smallest TTL into *ttl; -1 when malformed. */
static int dns_answers(const unsigned char *m, int len, uint32_t *ips, int max, long *ttl) {
    unsigned char key[272];
    int i, n = 0;
    if (dns_question(m, len, key, &i) < 0) return -1;
    *ttl = -1;
    for (int a = m[6] << 8 | m[7]; a > 0; a--) {
        if ((i = dns_skip(m, len, i)) < 0 || i + 10 > len) return -1;
        int type = m[i] << 8 | m[i + 1], rdlen = m[i + 8] << 8 | m[i + 9];
        long t = (long)((uint32_t)m[i + 4] << 24 | m[i + 5] << 16 | m[i + 6] << 8 | m[i + 7]);
        if (i + 10 + rdlen > len) return -1;
        if (*ttl < 0 || t < *ttl) *ttl = t;
        if (type == 1 && rdlen == 4 && n < max)
            ips[n++] = (uint32_t)m[i + 10] << 24 | m[i + 11] << 16 | m[i + 12] << 8 | m[i + 13];
        i += 10 + rdlen;
    }
    return n;
}

static dent *cache_find(dcache *c, const unsigned char *key, int kl) {
    for (int i = 0; i < c->n; i++) if (c->e[i].ql == kl && !memcmp(c->e[i].q, key, kl)) return &c->e[i];
    return NULL;
}

/* Question key of the DNS reply inside an IPv4/UDP packet from port 53; -1 otherwise. */
static int udp_dns_reply(const unsigned char *p, int len, unsigned char *key) {
    if (len < 28 || (p[0] >> 4) != 4 || p[9] != 17) return -1;
    int ihl = (p[0] & 15) * 4, end;
    if (len < ihl + 8 || (p[ihl] << 8 | p[ihl + 1]) != 53) return -1;
    return dns_question(p + ihl + 8, len - ihl - 8, key, &end);
}

/* queries registered for an external refresh (registerExternalRefresh) */
static unsigned char ext_q[32][272];
static int ext_ql[32], ext_next;

/* ---- session ---- */

typedef struct {
    int stop, redial, tun_fd;
    char host[256], server_ip[64], route_mode[16], transport[16];
    int split;
} sess;

static struct {
    sess *cur;
    char phase[16], lifecycle[24], message[96], end_code[48], error_code[48], err_kind[24], last_error[256];
    long long phase_since, active_since;
    int sleeping, dial_hold, captive, path_ok, cellular, path_weak, clock_synced, auto_switch;
    char net_kind[32];
    long long tun_seq;
    int candidates;
    char node_current[128], node_current_host[256];
    int probe_dns_ms, probe_tcp_ms, probe_domestic_ms;
    char *probe_config, *probe_targets, *decoy_profile, *decoy_platform, *decoy_conditions;
    char decoy_day[16];
    long long decoy_bytes, decoy_requests;
    char tunnel_mode[16];
} S = { .phase = "idle", .lifecycle = "idle", .path_ok = 1 };

/* tunnel address, prefix, MTU and DNS this stand-in's (absent) server would assign */
#define TUN_VIP "10.7.0.2"
#define TUN_PREFIX 24
#define TUN_MTU 1400
#define TUN_DNS "10.7.0.1"

static void set_phase(const char *phase, const char *lifecycle) {
    if (strcmp(S.phase, phase)) S.phase_since = now_ms();
    cpy(S.phase, sizeof S.phase, phase);
    cpy(S.lifecycle, sizeof S.lifecycle, lifecycle);
}

static void fail(const char *kind, const char *code, const char *msg) {
    set_phase("error", "error");
    cpy(S.err_kind, sizeof S.err_kind, kind);
    cpy(S.error_code, sizeof S.error_code, code);
    cpy(S.message, sizeof S.message, msg);
    cpy(S.last_error, sizeof S.last_error, msg);
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, sess *s) {
    if (!core_cls) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, core_cls, name, sig);
    jint rc = -1;
    if (m && s) {
        jstring vip = jnew(env, TUN_VIP), dns = jnew(env, TUN_DNS), ip = jnew(env, s->server_ip);
        rc = (*env)->CallStaticIntMethod(env, core_cls, m, vip, TUN_PREFIX, TUN_MTU, dns, ip);
        (*env)->DeleteLocalRef(env, vip); /* the thread stays attached: drop its local refs */
        (*env)->DeleteLocalRef(env, dns);
        (*env)->DeleteLocalRef(env, ip);
    } else if (m) {
        rc = (*env)->CallStaticIntMethod(env, core_cls, m);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); rc = -1; }
    return rc;
}

static void *session_main(void *arg) {
    sess *s = arg;
    JNIEnv *env = NULL;
    int opened = 0;
    if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK) env = NULL;
    LOCK;
    while (!s->stop) {
        s->redial = 0;
        if (!S.sleeping) set_phase("connecting", "waiting_network");
        while ((S.dial_hold || S.sleeping) && !s->stop) pthread_cond_wait(&cv, &mu); /* dial hold, doze */
        if (s->stop) break;
        UNLOCK;
        int up = env ? call_int(env, "platformWaitUplinkReady", "()I", NULL) : -1;
        LOCK;
        if (s->stop) break;
        if (up < 0) {
            fail("network", "uplink_unavailable", "uplink not ready");
        } else {
            if (s->tun_fd < 0) {
                set_phase("connecting", "configuring_tunnel");
                UNLOCK;
                int fd = call_int(env, "platformOpenTun", "(Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;)I", s);
                LOCK;
                if (fd >= 0) { opened = 1; if (s->tun_fd >= 0) close(s->tun_fd); s->tun_fd = fd; }
                if (s->stop) break;
            }
            if (s->tun_fd < 0) {
                fail("tun", "tun_open_failed", "tun could not be opened");
            } else {
                set_phase("active", "connected");
                S.active_since = now_ms();
                S.message[0] = S.error_code[0] = S.err_kind[0] = 0;
            }
        }
        while (!s->stop && !s->redial) pthread_cond_wait(&cv, &mu);
    }
    int fd = s->tun_fd;
    UNLOCK;
    if (fd >= 0) close(fd);
    if (opened && env) {
        jmethodID m = (*env)->GetStaticMethodID(env, core_cls, "platformCloseTun", "()V");
        if (m) (*env)->CallStaticVoidMethod(env, core_cls, m);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    free(s);
    if (env) (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Asks the running session to dial again; -1 when none runs. Call with the lock held. */
static int redial(const char *lifecycle) {
    if (!S.cur) { cpy(S.last_error, sizeof S.last_error, "not running"); return -1; }
    S.cur->redial = 1;
    if (!S.sleeping) set_phase("connecting", lifecycle);
    pthread_cond_broadcast(&cv);
    return 0;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring FN(nativeVersion)(JNIEnv *env, jclass cls) {
    keep_class(env, cls);
    return jnew(env, "ellerel-core stand-in 1.0 (stubs/native)");
}

JNIEXPORT jint FN(nativeStart)(JNIEnv *env, jclass cls, jstring config) {
    keep_class(env, cls);
    char *cfg = jcopy(env, config);
    sess *s = calloc(1, sizeof *s);
    s->tun_fd = -1;
    jstr(jget(jget(cfg, "server"), "host"), s->host, sizeof s->host);
    if (jstr(jget(cfg, "route_mode"), s->route_mode, sizeof s->route_mode) < 0) cpy(s->route_mode, 16, "full");
    if (jstr(jget(cfg, "vpn_protocol"), s->transport, sizeof s->transport) < 0) cpy(s->transport, 16, "quic");
    s->split = (int)jnum(jget(cfg, "split_mode"), 0);
    struct in_addr a;
    if (inet_pton(AF_INET, s->host, &a) == 1) cpy(s->server_ip, sizeof s->server_ip, s->host);
    int ok = json_ok(cfg);
    free(cfg);
    LOCK;
    int rc = 0;
    if (S.cur) {
        cpy(S.last_error, sizeof S.last_error, "core already running");
        rc = ALREADY_RUNNING;
    } else if (!ok || !*s->host) {
        cpy(S.last_error, sizeof S.last_error, ok ? "config: server.host missing" : "config: invalid JSON");
        rc = -1;
    } else {
        pthread_t t;
        pthread_attr_t at;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        S.end_code[0] = S.error_code[0] = S.err_kind[0] = S.message[0] = S.last_error[0] = 0;
        S.active_since = 0;
        set_phase("connecting", "resolving");
        S.cur = s;
        if (pthread_create(&t, &at, session_main, s)) { S.cur = NULL; fail("internal", "thread", "no session thread"); rc = -1; }
        pthread_attr_destroy(&at);
    }
    UNLOCK;
    if (rc) free(s);
    return rc;
}

JNIEXPORT jint FN(nativeStop)(JNIEnv *env, jclass cls) {
    keep_class(env, cls);
    LOCK;
    if (S.cur) { S.cur->stop = 1; S.cur = NULL; pthread_cond_broadcast(&cv); }
    set_phase("idle", "idle");
    S.end_code[0] = S.error_code[0] = S.err_kind[0] = S.message[0] = 0;
    UNLOCK;
    return 0;
}

JNIEXPORT jstring FN(nativeStatusJson)(JNIEnv *env, jclass cls) {
    (void)cls;
    char b[2048] = "{\"phase\":";
    LOCK;
    sess *s = S.cur;
    int active = s && !strcmp(S.phase, "active");
    put_str(b, sizeof b, S.phase);
    PUTF(b, ",\"lifecycle\":"); put_str(b, sizeof b, S.lifecycle);
    PUTF(b, ",\"message\":"); put_str(b, sizeof b, S.message);
    PUTF(b, ",\"end_code\":"); put_str(b, sizeof b, S.end_code);
    PUTF(b, ",\"error_code\":"); put_str(b, sizeof b, S.error_code);
    PUTF(b, ",\"last_error_kind\":"); put_str(b, sizeof b, S.err_kind);
    PUTF(b, ",\"server_host\":"); put_str(b, sizeof b, s ? s->host : "");
    PUTF(b, ",\"server_ip\":"); put_str(b, sizeof b, s ? s->server_ip : "");
    PUTF(b, ",\"vip\":"); put_str(b, sizeof b, s && s->tun_fd >= 0 ? TUN_VIP : "");
    PUTF(b, ",\"route_mode\":"); put_str(b, sizeof b, s ? s->route_mode : "full");
    PUTF(b, ",\"transport\":"); put_str(b, sizeof b, s ? s->transport : "");
    PUTF(b, ",\"node_current\":"); put_str(b, sizeof b, S.node_current);
    PUTF(b, ",\"node_current_host\":"); put_str(b, sizeof b, S.node_current_host);
    PUTF(b, ",\"tunnel_ping_state\":"); put_str(b, sizeof b, active ? "ok" : s ? "pending" : "off");
    PUTF(b, ",\"split_mode\":%s,\"phase_since_ms\":%lld,\"uptime_s\":%lld", s && s->split ? "true" : "false",
         S.phase_since, active ? (now_ms() - S.active_since) / 1000 : 0);
    PUTF(b, ",\"vpn_down_mbps\":0,\"vpn_up_mbps\":0,\"rtt_ms\":0,\"retry_in_ms\":0,\"clock_offset_ms\":0}");
    UNLOCK;
    return jnew(env, b);
}

V_FN(jstring, nativeLastError, jnew(env, S.last_error))

/* The core takes the tun fd of the running session; -1 leaves it with the caller. */
static int adopt_tun(int fd, long long seq) {
    if (!S.cur || fd < 0 || seq < S.tun_seq) return -1;
    S.tun_seq = seq;
    if (S.cur->tun_fd >= 0 && S.cur->tun_fd != fd) close(S.cur->tun_fd);
    S.cur->tun_fd = fd;
    return 0;
}

JNIEXPORT jint FN(nativeTunReady)(JNIEnv *env, jclass cls, jint fd) {
    (void)env; (void)cls;
    LOCK;
    int rc = adopt_tun(fd, S.tun_seq);
    UNLOCK;
    return rc;
}

JNIEXPORT jint FN(nativeTunReadySeq)(JNIEnv *env, jclass cls, jlong seq, jint fd) {
    (void)env; (void)cls;
    LOCK;
    int rc = adopt_tun(fd, seq);
    UNLOCK;
    return rc;
}

JNIEXPORT jint FN(nativeRequestHardEnd)(JNIEnv *env, jclass cls, jstring code) {
    (void)cls;
    char *c = jcopy(env, code);
    LOCK;
    int rc = redial("session_ended");
    if (!rc) cpy(S.end_code, sizeof S.end_code, c);
    UNLOCK;
    free(c);
    return rc;
}

JNIEXPORT jint FN(nativeRegisterExternalRefresh)(JNIEnv *env, jclass cls, jbyteArray query) {
    (void)cls;
    jsize n = query ? (*env)->GetArrayLength(env, query) : 0;
    unsigned char *m = malloc(n + 1);
    int end, rc = -1;
    if (n) (*env)->GetByteArrayRegion(env, query, 0, n, (jbyte *)m);
    LOCK;
    int kl = dns_question(m, n, ext_q[ext_next], &end);
    if (kl > 0) { ext_ql[ext_next] = kl; ext_next = (ext_next + 1) % 32; rc = 0; }
    UNLOCK;
    free(m);
    return rc;
}

JNIEXPORT jint FN(nativeReconnectNow)(JNIEnv *env, jclass cls, jstring trigger) {
    (void)env; (void)cls; (void)trigger;
    LOCK;
    int rc = redial("reconnecting");
    UNLOCK;
    return rc;
}

JNIEXPORT jint FN(nativeNotifyNetworkChanged2)(JNIEnv *env, jclass cls, jstring kind, jint addr_changed) {
    (void)cls;
    char *k = jcopy(env, kind);
    LOCK;
    cpy(S.net_kind, sizeof S.net_kind, k);
    /* a new address breaks the running path: hand the session over */
    if (addr_changed && S.cur && !strcmp(S.phase, "active")) redial("handoff");
    UNLOCK;
    free(k);
    return 0;
}

JNIEXPORT jint FN(nativeNotifyClockSynced)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    LOCK;
    S.clock_synced = 1;
    UNLOCK;
    return 0;
}

JNIEXPORT jint FN(nativeNotifySleep)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    LOCK;
    S.sleeping = 1;
    if (S.cur) { set_phase("connecting", "reconnect_wait"); cpy(S.end_code, sizeof S.end_code, "sleep"); }
    UNLOCK;
    return 0;
}

JNIEXPORT jint FN(nativeNotifyWake)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    LOCK;
    int was = S.sleeping;
    S.sleeping = 0;
    if (was && S.cur) { S.end_code[0] = 0; redial("reconnecting"); }
    UNLOCK;
    return 0;
}

/* 1 = the auth failure stops for good (bad credentials, payment, forbidden), 0 = retry */
JNIEXPORT jint FN(nativeClassifyAuth)(JNIEnv *env, jobject self, jint code, jstring reason) {
    (void)env; (void)self; (void)reason;
    return code == 401 || code == 402 || code == 403 ? 1 : 0;
}

/* ---- decoy, probes, failover ---- */

/* Keeps a JSON setting; -1 when it is not valid JSON (or not an object when one is wanted). */
static jint keep_json(JNIEnv *env, jstring json, char **field, int want_object) {
    char *j = jcopy(env, json);
    if (!json_ok(j) || (want_object && *ws(j) != '{')) { free(j); return -1; }
    LOCK;
    free(*field);
    *field = j;
    UNLOCK;
    return 0;
}

JNIEXPORT jint FN(nativeSetDecoyProfile)(JNIEnv *env, jclass c, jstring j) { (void)c; return keep_json(env, j, &S.decoy_profile, 1); }
JNIEXPORT jint FN(nativeSetDecoyPlatform)(JNIEnv *env, jclass c, jstring j) { (void)c; return keep_json(env, j, &S.decoy_platform, 1); }
JNIEXPORT jint FN(nativeSetDecoyConditions)(JNIEnv *env, jclass c, jstring j) { (void)c; return keep_json(env, j, &S.decoy_conditions, 1); }
JNIEXPORT jint FN(nativeUpdateProbeConfig)(JNIEnv *env, jclass c, jstring j) { (void)c; return keep_json(env, j, &S.probe_config, 1); }
JNIEXPORT jint FN(nativeSetServerProbeTargets)(JNIEnv *env, jclass c, jstring j) { (void)c; return keep_json(env, j, &S.probe_targets, 0); }

JNIEXPORT void FN(nativeSetDecoyUsage)(JNIEnv *env, jclass c, jstring day, jlong bytes, jlong requests) {
    (void)c;
    char *d = jcopy(env, day);
    LOCK;
    cpy(S.decoy_day, sizeof S.decoy_day, d);
    S.decoy_bytes = bytes;
    S.decoy_requests = requests;
    UNLOCK;
    free(d);
}

#define FLAG_SETTER(name, field, ret, val) \
    JNIEXPORT ret FN(name)(JNIEnv *env, jclass c, jint on) { (void)env; (void)c; LOCK; field = on != 0; pthread_cond_broadcast(&cv); UNLOCK; val; }
FLAG_SETTER(nativeSetDialHold, S.dial_hold, jint, return 0)
FLAG_SETTER(nativeSetCaptive, S.captive, jint, return 0)
FLAG_SETTER(nativeSetPathSatisfied, S.path_ok, void, return)
FLAG_SETTER(nativeSetCellular, S.cellular, void, return)
FLAG_SETTER(nativeSetPathWeak, S.path_weak, void, return)

JNIEXPORT jint FN(nativeReportNetProbe)(JNIEnv *env, jclass c, jint dns, jint tcp, jint domestic) {
    (void)env; (void)c;
    LOCK;
    S.probe_dns_ms = dns; S.probe_tcp_ms = tcp; S.probe_domestic_ms = domestic;
    UNLOCK;
    return 0;
}

/* Number of candidates in the JSON ({"mode","nodes":[...],"current"}), negative when unusable. */
JNIEXPORT jint FN(nativeSetNodeCandidates)(JNIEnv *env, jclass c, jstring json) {
    (void)c;
    char *j = jcopy(env, json), cur[128] = "", id[128], host[256] = "", first[256] = "";
    const char *nodes = json_ok(j) ? jget(j, "nodes") : NULL;
    int n = -1;
    if (nodes && *nodes == '[') {
        jstr(jget(j, "current"), cur, sizeof cur);
        n = 0;
        for (const char *e = jfirst(nodes); e; e = jnext(e), n++) {
            if (!n) jstr(jget(e, "address"), first, sizeof first);
            if (*cur && !*host && jstr(jget(e, "node_id"), id, sizeof id) >= 0 && !strcmp(id, cur))
                jstr(jget(e, "address"), host, sizeof host);
        }
        LOCK;
        S.candidates = n;
        cpy(S.node_current, sizeof S.node_current, cur);
        cpy(S.node_current_host, sizeof S.node_current_host, *host ? host : first);
        UNLOCK;
    }
    free(j);
    return n;
}

JNIEXPORT jint FN(nativeSetAutoSwitch)(JNIEnv *env, jclass c, jstring json) {
    (void)c;
    char *j = jcopy(env, json);
    int rc = json_ok(j) && *ws(j) == '{' ? 0 : -1;
    if (!rc) { LOCK; S.auto_switch = (int)jnum(jget(j, "auto_switch"), S.auto_switch); UNLOCK; }
    free(j);
    return rc;
}

/* 1 = the session answers (active, awake, path up), 0 = it would time out */
JNIEXPORT jint FN(nativeProbeLiveness)(JNIEnv *env, jclass c, jint timeout_ms) {
    (void)env; (void)c;
    LOCK;
    int alive = timeout_ms > 0 && S.cur && S.cur->tun_fd >= 0 && !strcmp(S.phase, "active") && !S.sleeping && S.path_ok;
    UNLOCK;
    return alive;
}

/* ---- domain rules, IP ranges, plans ---- */

static int parse_ranges(const char *j, ranges *r) {
    char b[64];
    const char *v4 = json_ok(j) ? jget(j, "v4") : NULL;
    memset(r, 0, sizeof *r);
    if (!v4 || *v4 != '[') return -1;
    jstr(jget(j, "country"), r->country, sizeof r->country);
    r->version = jnum(jget(j, "version"), 0);
    for (const char *e = jfirst(v4); e; e = jnext(e)) r->n++;
    r->v4 = malloc((r->n + 1) * sizeof(span));
    r->n = 0;
    for (const char *e = jfirst(v4); e; e = jnext(e))
        if (jstr(e, b, sizeof b) < 0 || parse_cidr(b, &r->v4[r->n++]) < 0) { free(r->v4); r->v4 = NULL; return -1; }
    return 0;
}

/* Rules from the split profile JSON (dns/DomainClassProfile); 0 for no profile or an unusable one. */
JNIEXPORT jlong FN(nativeDomainRulesNewFromProfile)(JNIEnv *env, jclass c, jstring profile) {
    (void)c;
    char *j = jcopy(env, profile), b[256], n[256], action[16];
    jlong h = 0;
    if (json_ok(j) && *ws(j) == '{') {
        rules *r = calloc(1, sizeof *r);
        jstr(jget(j, "country"), r->country, sizeof r->country);
        r->ipver = jnum(jget(j, "ip_ranges_version"), 0);
        sl_names(&r->sensitive, jget(j, "sensitive_domains"));
        sl_names(&r->cname_pat, jget(j, "domestic_cname_patterns"));
        sl_names(&r->never_domestic, jget(j, "never_domestic_roots"));
        for (const char *e = jfirst(jget(j, "rules")); e; e = jnext(e)) {
            jstr(jget(e, "action"), action, sizeof action);
            if (jstr(jget(e, "pattern"), b, sizeof b) <= 0) continue;
            norm_name(n, sizeof n, b);
            if (!strcmp(action, "direct")) sl_add(&r->direct, n);
            else if (!strcmp(action, "block")) sl_add(&r->block, n);
        }
        LOCK;
        if (!(h = h_new(H_RULES, r))) rules_free(r);
        UNLOCK;
    }
    free(j);
    return h;
}

H_FREE(nativeDomainRulesFree, H_RULES, rules, rules_free(o))
H_GET(jstring, nativeDomainRulesCountry, H_RULES, rules, NULL, jnew(env, o->country))
H_GET(jlong, nativeDomainRulesIpRangesVersion, H_RULES, rules, 0, o->r.v4 ? o->r.version : o->ipver)



/* statusOut[0]: 0 new, 1 unchanged (same table as the last one read), -4 invalid */
JNIEXPORT jlong FN(nativeIpRangesFromJson)(JNIEnv *env, jclass c, jbyteArray json, jintArray status_out) {
    (void)c;
    jsize n = (*env)->GetArrayLength(env, json);
    char *j = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, json, 0, n, (jbyte *)j);
    j[n] = 0;
    ranges tmp;
    jint st = -4;
    jlong h = 0;
    if (parse_ranges(j, &tmp) == 0) {
        ranges *r = malloc(sizeof *r);
        *r = tmp;
        LOCK;
        uint64_t sig = ranges_sig(r);
        st = sig == last_ranges_sig ? 1 : 0;
        last_ranges_sig = sig;
        if (!(h = h_new(H_RANGES, r))) { free(r->v4); free(r); st = -4; }
        UNLOCK;
    }
    free(j);
    if (status_out && (*env)->GetArrayLength(env, status_out) > 0) (*env)->SetIntArrayRegion(env, status_out, 0, 1, &st);
    return h;
}

H_FREE(nativeIpRangesFree, H_RANGES, ranges, free(o->v4); free(o))
H_GET(jstring, nativeIpRangesCountry, H_RANGES, ranges, NULL, jnew(env, o->country))
H_GET(jlong, nativeIpRangesVersion, H_RANGES, ranges, 0, o->version)



/* The rules keep their own copy: the caller frees the ranges handle right after. */
JNIEXPORT jint FN(nativeDomainRulesSetIpRanges)(JNIEnv *env, jclass c, jlong rh, jlong gh) {
    (void)env; (void)c;
    LOCK;
    rules *r = h_get(rh, H_RULES);
    ranges *g = h_get(gh, H_RANGES);
    int rc = r && g ? 0 : -1;
    if (!rc) ranges_copy(&r->r, g);
    UNLOCK;
    return rc;
}

/* Is the address inside an IPv4 table of country CN that the core holds (ranges or rules)? */
JNIEXPORT jint FN(nativeChinaIpv4Contains)(JNIEnv *env, jclass c, jint be_ip) {
    (void)env; (void)c;
    int hit = 0;
    LOCK;
    for (int i = 0; i < NSLOT && !hit; i++) {
        const ranges *r = slot[i].type == H_RANGES ? slot[i].p : slot[i].type == H_RULES ? &((rules *)slot[i].p)->r : NULL;
        if (r && r->v4 && !strcasecmp(r->country, "CN")) hit = in_ranges(r, (uint32_t)be_ip);
    }
    UNLOCK;
    return hit;
}

/* 1 when the answer is domestic: its CNAME tail matches a domestic pattern, or every IPv4 lies in the ranges. */
JNIEXPORT jint FN(nativeIsDomesticAnswerV2)(JNIEnv *env, jclass c, jlong rh, jlong gh, jintArray v4, jbyteArray v6,
                                            jstring cname_tail) {
    (void)c;
    char *t = jcopy(env, cname_tail), name[256];
    jsize n4 = v4 ? (*env)->GetArrayLength(env, v4) : 0, n6 = v6 ? (*env)->GetArrayLength(env, v6) : 0;
    jint *ips = malloc((n4 + 1) * sizeof(jint));
    if (n4) (*env)->GetIntArrayRegion(env, v4, 0, n4, ips);
    LOCK;
    rules *r = h_get(rh, H_RULES);
    ranges *g = h_get(gh, H_RANGES);
    const ranges *use = g ? g : r ? &r->r : NULL;
    int rc = use ? 0 : -1;
    if (t && r) { norm_name(name, sizeof name, t); if (*name && sl_match(&r->cname_pat, name)) rc = 1; }
    if (rc == 0 && n4 > 0 && n6 == 0) {
        rc = 1;
        for (int i = 0; i < n4 && rc; i++) rc = in_ranges(use, (uint32_t)ips[i]);
    }
    UNLOCK;
    free(ips);
    free(t);
    return rc;
}

JNIEXPORT jint FN(nativeIsDomesticAnswer)(JNIEnv *env, jclass c, jlong rh, jbyteArray msg) {
    (void)c;
    jsize n = (*env)->GetArrayLength(env, msg);
    unsigned char *m = malloc(n + 1);
    uint32_t ips[64];
    long ttl;
    (*env)->GetByteArrayRegion(env, msg, 0, n, (jbyte *)m);
    int k = dns_answers(m, n, ips, 64, &ttl), rc;
    free(m);
    LOCK;
    rules *r = h_get(rh, H_RULES);
    rc = !r || k < 0 ? -1 : k > 0;
    for (int i = 0; rc == 1 && i < k; i++) rc = in_ranges(&r->r, ips[i]);
    UNLOCK;
    return rc;
}

static jint plan_call(JNIEnv *env, jlong rh, jlong oh, jlong ch, jstring name, jint today, jlong now) {
    char *n = jcopy(env, name);
    LOCK;
    rules *r = h_get(rh, H_RULES);
    int rc = r && n ? plan(r, h_get(oh, H_OWN), h_get(ch, H_CNAME), n, today, now) : -1;
    UNLOCK;
    free(n);
    return rc;
}

JNIEXPORT jint FN(nativeDomainPlanWithCname)(JNIEnv *env, jclass c, jlong rh, jlong oh, jlong ch, jstring name, jint today,
                                             jlong now) {
    (void)c;
    return plan_call(env, rh, oh, ch, name, today, now);
}

JNIEXPORT jint FN(nativeDomainPlan)(JNIEnv *env, jclass c, jlong rh, jlong oh, jstring name, jint today) {
    (void)c;
    return plan_call(env, rh, oh, 0, name, today, 0);
}

/* A cache miss leaves the cache family for the matching tunnel one (4..7 -> 8..11). */
JNIEXPORT jint FN(nativeDecisionAfterCacheMiss)(JNIEnv *env, jclass c, jint code) {
    (void)env; (void)c;
    return code >= 4 && code <= 7 ? code + 4 : code;
}

/* eTLD+1: the last two labels, three under a two-letter country code with a generic second level. */
JNIEXPORT jstring FN(nativeDomainRegistrable)(JNIEnv *env, jclass c, jstring name) {
    (void)c;
    char *raw = jcopy(env, name), n[256];
    if (!raw) return NULL;
    norm_name(n, sizeof n, raw);
    free(raw);
    const char *dots[3] = { NULL, NULL, NULL };
    int k = 0;
    for (const char *p = n + strlen(n); p > n; p--)
        if (p[-1] == '.' && k < 3) dots[k++] = p - 1;
    if (!*n || strspn(n, "0123456789.") == strlen(n)) return jnew(env, n);
    const char *tld = dots[0] ? dots[0] + 1 : n;
    int sld_len = dots[1] ? (int)(dots[0] - dots[1] - 1) : dots[0] ? (int)(dots[0] - n) : 0;
    const char *sld = dots[1] ? dots[1] + 1 : n;
    int generic = strlen(tld) == 2 && sld_len > 0 && sld_len <= 3 &&
                  (!strncmp(sld, "com", sld_len) || !strncmp(sld, "net", sld_len) || !strncmp(sld, "org", sld_len) ||
                   !strncmp(sld, "gov", sld_len) || !strncmp(sld, "edu", sld_len) || !strncmp(sld, "ac", sld_len) ||
                   !strncmp(sld, "co", sld_len));
    const char *cut = dots[generic ? 2 : 1];
    return jnew(env, cut ? cut + 1 : n);
}

/* ---- ownership ---- */

JNIEXPORT jlong FN(nativeOwnershipNewExplicit)(JNIEnv *env, jclass c, jint capacity, jint idle_days) {
    (void)env; (void)c;
    owner *o = owner_new(capacity, idle_days);
    return h_add(H_OWN, o, o->e);
}

JNIEXPORT jlong FN(nativeOwnershipNew)(JNIEnv *env, jclass c, jstring caps) {
    char *j = jcopy(env, caps);
    int ok = !j || json_ok(j);
    jint cap = ok && j ? (jint)jnum(jget(j, "capacity"), 0) : 0, idle = ok && j ? (jint)jnum(jget(j, "idle_days"), 0) : 0;
    free(j);
    return ok ? FN(nativeOwnershipNewExplicit)(env, c, cap, idle) : 0;
}

H_FREE(nativeOwnershipFree, H_OWN, owner, free(o->e); free(o))

H_GET(jint, nativeOwnershipIsDirty, H_OWN, owner, -1, o->dirty)
H_GET(jint, nativeOwnershipLen, H_OWN, owner, -1, o->n)
H_GET(jint, nativeOwnershipMarkClean, H_OWN, owner, -1, o->dirty = 0)

JNIEXPORT jint FN(nativeOwnershipObserveDomestic)(JNIEnv *env, jclass c, jlong oh, jlong rh, jstring host, jint today) {
    (void)c;
    return observe(oh, rh, env, host, today, 1);
}

JNIEXPORT jint FN(nativeOwnershipObserveForeign)(JNIEnv *env, jclass c, jlong oh, jlong rh, jstring host, jint today) {
    (void)c;
    return observe(oh, rh, env, host, today, 0);
}

/* Snapshot: "QVDO", version 2, 0, country length, country, u32 count, then per entry u8 domestic, u32 day, u8 length,
 * name (integers big-endian). Version 1 has no country (CN) and the count right after the 0 byte. */
JNIEXPORT jbyteArray FN(nativeOwnershipSnapshot)(JNIEnv *env, jclass c, jlong h) {
    (void)c;
    LOCK;
    owner *o = h_get(h, H_OWN);
    if (!o) { UNLOCK; return NULL; }
    size_t cl = strlen(o->country), k = 0;
    unsigned char *b = malloc(11 + cl + (size_t)o->n * 134);
    memcpy(b, "QVDO\2\0", 6);
    k = 6;
    b[k++] = (unsigned char)cl;
    memcpy(b + k, o->country, cl);
    k += cl;
    for (int s = 24; s >= 0; s -= 8) b[k++] = (unsigned char)(o->n >> s);
    for (int i = 0; i < o->n; i++) {
        size_t nl = strlen(o->e[i].name);
        b[k++] = (unsigned char)o->e[i].domestic;
        for (int s = 24; s >= 0; s -= 8) b[k++] = (unsigned char)(o->e[i].day >> s);
        b[k++] = (unsigned char)nl;
        memcpy(b + k, o->e[i].name, nl);
        k += nl;
    }
    UNLOCK;
    jbyteArray r = (*env)->NewByteArray(env, (jsize)k);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, (jsize)k, (jbyte *)b);
    free(b);
    return r;
}

/* Replaces the table with a snapshot (empty blob: cleared). Entries restored, or -1 for a bad snapshot. */
static int owner_restore(owner *o, const unsigned char *b, int n) {
    if (n == 0) { o->n = 0; o->dirty = 1; return 0; }
    if (n < 10 || memcmp(b, "QVDO", 4) || (b[4] != 1 && b[4] != 2)) return -1;
    int k = 6;
    char cc[16] = "CN";
    if (b[4] == 2) {
        int cl = b[k++];
        if (k + cl + 4 > n || cl >= (int)sizeof cc) return -1;
        memcpy(cc, b + k, cl);
        cc[cl] = 0;
        k += cl;
    }
    if (k + 4 > n) return -1;
    int count = b[k] << 24 | b[k + 1] << 16 | b[k + 2] << 8 | b[k + 3], got = 0;
    k += 4;
    oent *e = calloc(count > 0 && count <= o->cap ? count : 1, sizeof(oent));
    for (; got < count && got < o->cap; got++) {
        if (k + 6 > n || k + 6 + b[k + 5] > n || b[k + 5] >= sizeof e->name) { free(e); return -1; }
        e[got].domestic = b[k];
        e[got].day = b[k + 1] << 24 | b[k + 2] << 16 | b[k + 3] << 8 | b[k + 4];
        memcpy(e[got].name, b + k + 6, b[k + 5]);
        k += 6 + b[k + 5];
    }
    free(o->e);
    o->e = realloc(e, o->cap * sizeof(oent));
    o->n = got;
    o->dirty = 0;
    cpy(o->country, sizeof o->country, cc);
    return got;
}

static jint restore_call(JNIEnv *env, jlong h, jlong rh, jbyteArray blob) {
    jsize n = blob ? (*env)->GetArrayLength(env, blob) : 0;
    unsigned char *b = malloc(n + 1);
    if (n) (*env)->GetByteArrayRegion(env, blob, 0, n, (jbyte *)b);
    LOCK;
    owner *o = h_get(h, H_OWN);
    rules *r = rh ? h_get(rh, H_RULES) : NULL;
    int rc = !o || (rh && !r) ? -1 : owner_restore(o, b, n);
    if (rc >= 0 && r) { /* prune what the rules now decide themselves; the count pruned is the answer */
        rc = 0;
        for (int i = o->n - 1; i >= 0; i--) {
            const char *nm = o->e[i].name;
            if (sl_match(&r->sensitive, nm) || sl_match(&r->block, nm) || sl_match(&r->direct, nm) ||
                (o->e[i].domestic && sl_match(&r->never_domestic, nm))) { owner_drop(o, i); rc++; }
        }
    }
    UNLOCK;
    free(b);
    return rc;
}

JNIEXPORT jint FN(nativeOwnershipRestore)(JNIEnv *env, jclass c, jlong h, jbyteArray blob) {
    (void)c;
    return restore_call(env, h, 0, blob);
}

JNIEXPORT jint FN(nativeOwnershipRestoreWithRules)(JNIEnv *env, jclass c, jlong h, jlong rh, jbyteArray blob) {
    (void)c;
    return restore_call(env, h, rh, blob);
}

/* A new country drops what was learned for the old one; the answer is the number dropped. */
JNIEXPORT jint FN(nativeOwnershipSetRegion)(JNIEnv *env, jclass c, jlong h, jstring country, jlong ipver) {
    (void)c;
    char *cc = jcopy(env, country);
    LOCK;
    owner *o = h_get(h, H_OWN);
    int rc = o && cc ? 0 : -1;
    if (!rc && strcasecmp(o->country, cc)) { rc = o->n; o->n = 0; cpy(o->country, sizeof o->country, cc); o->dirty = 1; }
    if (!rc && o->ipver != ipver) { o->ipver = ipver; o->dirty = 1; }
    UNLOCK;
    free(cc);
    return rc;
}

/* ---- CNAME chains ---- */

JNIEXPORT jlong FN(nativeCnameNew)(JNIEnv *env, jclass c, jint capacity) {
    (void)env; (void)c;
    ctab *t = calloc(1, sizeof *t);
    t->cap = capacity > 0 ? capacity : 1024;
    t->e = calloc(t->cap, sizeof(cent));
    return h_add(H_CNAME, t, t->e);
}

H_FREE(nativeCnameFree, H_CNAME, ctab, for (int i = 0; i < o->n; i++) sl_free(&o->e[i].targets); free(o->e); free(o))

/* Records name -> targets for ttl seconds; 1 when the chain is domestic (then learned for the name), 0 when not. */
JNIEXPORT jint FN(nativeCnameRecordChain)(JNIEnv *env, jclass c, jlong ch, jlong rh, jlong oh, jstring name,
                                          jobjectArray targets, jint ttl, jlong now, jint today) {
    (void)c;
    char *nm = jcopy(env, name), n[128], tn[256];
    strlist tl = { 0 };
    for (jsize i = 0, k = targets ? (*env)->GetArrayLength(env, targets) : 0; i < k; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, targets, i);
        char *s = jcopy(env, js);
        if (s) { norm_name(tn, sizeof tn, s); if (*tn) sl_add(&tl, tn); free(s); }
        if (js) (*env)->DeleteLocalRef(env, js);
    }
    norm_name(n, sizeof n, nm ? nm : "");
    free(nm);
    LOCK;
    ctab *t = h_get(ch, H_CNAME);
    rules *r = h_get(rh, H_RULES);
    owner *o = h_get(oh, H_OWN);
    int rc = -1;
    if (t && r && *n && tl.n && ttl > 0) {
        cent *e = NULL;
        for (int i = 0; i < t->n && !e; i++) if (!strcmp(t->e[i].name, n)) e = &t->e[i];
        if (!e && t->n < t->cap) e = &t->e[t->n++];
        if (!e) { e = &t->e[0]; for (int i = 1; i < t->n; i++) if (t->e[i].expires < e->expires) e = &t->e[i]; }
        sl_free(&e->targets);
        cpy(e->name, sizeof e->name, n);
        e->targets = tl;
        tl.v = NULL;
        tl.n = 0;
        e->expires = now + ttl;
        rc = chain_domestic(r, o, &e->targets);
        if (rc && o && !sl_match(&r->never_domestic, n)) owner_put(o, n, 1, today);
    }
    UNLOCK;
    sl_free(&tl);
    return rc;
}

/* ---- DNS answer cache (meta[0]: 0 hit, 1 stale, 2 miss) ---- */

JNIEXPORT jlong FN(nativeDnsCacheNew)(JNIEnv *env, jclass c, jint max_entries, jint max_msg) {
    (void)env; (void)c;
    dcache *d = calloc(1, sizeof *d);
    d->cap = max_entries > 0 ? max_entries : 256;
    d->max_msg = max_msg > 0 ? max_msg : 4096;
    d->e = calloc(d->cap, sizeof(dent));
    return h_add(H_CACHE, d, d->e);
}

H_FREE(nativeDnsCacheFree, H_CACHE, dcache, for (int i = 0; i < o->n; i++) free(o->e[i].m); free(o->e); free(o))

static unsigned char *bytes_of(JNIEnv *env, jbyteArray a, jsize *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *b = malloc(*n + 1);
    if (*n) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)b);
    return b;
}

JNIEXPORT jbyteArray FN(nativeDnsCacheAnswer)(JNIEnv *env, jclass c, jlong h, jbyteArray query, jlong now, jintArray meta) {
    (void)c;
    jsize n;
    unsigned char *q = bytes_of(env, query, &n), key[272], *out = NULL;
    int end, kl = dns_question(q, n, key, &end), ol = 0;
    jint code = 2;
    LOCK;
    dcache *d = h_get(h, H_CACHE);
    dent *e = d && kl > 0 ? cache_find(d, key, kl) : NULL;
    if (e) {
        code = e->expires > now ? 0 : 1;
        out = malloc(ol = e->ml);
        memcpy(out, e->m, ol);
        out[0] = q[0]; /* the answer carries the asker's id */
        out[1] = q[1];
    }
    UNLOCK;
    free(q);
    if (meta && (*env)->GetArrayLength(env, meta) > 0) (*env)->SetIntArrayRegion(env, meta, 0, 1, &code);
    jbyteArray r = out ? (*env)->NewByteArray(env, ol) : NULL;
    if (r) (*env)->SetByteArrayRegion(env, r, 0, ol, (jbyte *)out);
    free(out);
    return r;
}

/* Stores a NOERROR response for its smallest TTL; refreshOut[0] = 1 when it answers a refresh. */
JNIEXPORT jint FN(nativeDnsCacheStore)(JNIEnv *env, jclass c, jlong h, jbyteArray msg, jint source, jlong now,
                                       jintArray refresh_out) {
    (void)c; (void)source;
    jsize n;
    unsigned char *m = bytes_of(env, msg, &n), key[272];
    uint32_t ips[1];
    long ttl;
    int end, kl = dns_question(m, n, key, &end), rc = -1;
    jint refreshed = 0;
    LOCK;
    dcache *d = h_get(h, H_CACHE);
    if (d && kl > 0 && n <= d->max_msg && (m[2] & 0x80) && (m[3] & 15) == 0 && dns_answers(m, n, ips, 1, &ttl) >= 0 && ttl > 0) {
        dent *e = cache_find(d, key, kl);
        if (!e && d->n < d->cap) e = &d->e[d->n++];
        if (!e) { e = &d->e[0]; for (int i = 1; i < d->n; i++) if (d->e[i].expires < e->expires) e = &d->e[i]; e->refreshing = 0; }
        refreshed = e->refreshing && e->ql == kl && !memcmp(e->q, key, kl);
        free(e->m);
        memcpy(e->q, key, kl);
        e->ql = kl;
        e->m = m;
        e->ml = n;
        e->expires = now + ttl;
        e->refreshing = 0;
        m = NULL;
        rc = 0;
    }
    UNLOCK;
    free(m);
    if (refresh_out && (*env)->GetArrayLength(env, refresh_out) > 0) (*env)->SetIntArrayRegion(env, refresh_out, 0, 1, &refreshed);
    return rc;
}

JNIEXPORT jint FN(nativeDnsCacheNoteRefreshSent)(JNIEnv *env, jclass c, jlong h, jbyteArray query, jlong now) {
    (void)c; (void)now;
    jsize n;
    unsigned char *q = bytes_of(env, query, &n), key[272];
    int end, kl = dns_question(q, n, key, &end), rc = -1;
    free(q);
    LOCK;
    dcache *d = h_get(h, H_CACHE);
    dent *e = d && kl > 0 && !d->paused ? cache_find(d, key, kl) : NULL;
    if (e) { e->refreshing = 1; rc = 0; }
    UNLOCK;
    return rc;
}

/* 1 (refresh reply) when the packet answers a refresh this cache sent or one registered from outside, else 0. */
static int classify(dcache *d, const unsigned char *p, int n) {
    unsigned char key[272];
    int kl = udp_dns_reply(p, n, key);
    if (kl <= 0) return 0;
    for (int i = 0; i < 32; i++)
        if (ext_ql[i] == kl && !memcmp(ext_q[i], key, kl)) { ext_ql[i] = 0; return 1; }
    for (int s = 0; s < NSLOT; s++) {
        dcache *c = slot[s].type == H_CACHE ? slot[s].p : NULL;
        dent *e = c && (!d || c == d) ? cache_find(c, key, kl) : NULL;
        if (e && e->refreshing) return 1;
    }
    return 0;
}

JNIEXPORT jint FN(nativeDnsCacheClassifyDownlink)(JNIEnv *env, jclass c, jlong h, jbyteArray pkt) {
    (void)c;
    jsize n;
    unsigned char *p = bytes_of(env, pkt, &n);
    LOCK;
    dcache *d = h_get(h, H_CACHE);
    int rc = d ? classify(d, p, n) : -1;
    UNLOCK;
    free(p);
    return rc;
}

JNIEXPORT jint FN(nativeDnsClassifyDownlink)(JNIEnv *env, jclass c, jbyteArray pkt) {
    (void)c;
    jsize n;
    unsigned char *p = bytes_of(env, pkt, &n);
    LOCK;
    int rc = classify(NULL, p, n);
    UNLOCK;
    free(p);
    return rc;
}

static void cache_flag(jlong h, int all, int paused_flag, int on) {
    LOCK;
    for (int s = 0; s < NSLOT; s++) {
        dcache *d = slot[s].type == H_CACHE ? slot[s].p : NULL;
        if (!d || (!all && d != h_get(h, H_CACHE))) continue;
        if (paused_flag) d->paused = on; else d->caller_driven = on;
    }
    UNLOCK;
}

JNIEXPORT void FN(nativeDnsCacheSetRefreshPaused)(JNIEnv *e, jclass c, jlong h, jint on) { (void)e; (void)c; cache_flag(h, 0, 1, on != 0); }
JNIEXPORT void FN(nativeDnsCacheSetCallerDrivenRefresh)(JNIEnv *e, jclass c, jlong h, jint on) { (void)e; (void)c; cache_flag(h, 0, 0, on != 0); }
JNIEXPORT void FN(nativeDnsSetRefreshPaused)(JNIEnv *e, jclass c, jint on) { (void)e; (void)c; cache_flag(0, 1, 1, on != 0); }
JNIEXPORT void FN(nativeDnsSetCallerDrivenRefresh)(JNIEnv *e, jclass c, jint on) { (void)e; (void)c; cache_flag(0, 1, 0, on != 0); }

/* ---- fallback local DNS and tunnel mode ---- */

static struct {
    char *table; /* the portal's fallback_local_dns block: {"countries":{"CC":{"resolvers":[..],"probe_domain":".."}},..} */
    char country[16], net_key[128];
    strlist net_dns, tun_dns;
    int failures, probe_wanted, primary_bad;
} F;

/* countries[cc] of the table, or NULL */
static const char *country_entry(const char *cc) {
    char up[16];
    size_t i = 0;
    for (; cc && cc[i] && i + 1 < sizeof up; i++) up[i] = (char)toupper((unsigned char)cc[i]);
    up[i] = 0;
    return F.table && *up ? jget(jget(F.table, "countries"), up) : NULL;
}

static jint set_table(char *j) {
    const char *cs = json_ok(j) ? jget(j, "countries") : NULL;
    if (!cs || *cs != '{') { free(j); return -1; }
    int changed = !F.table || strcmp(F.table, j);
    free(F.table);
    F.table = j;
    return changed;
}

JNIEXPORT jint FN(nativeFallbackDnsApplyTable)(JNIEnv *env, jclass c, jstring json) {
    (void)c;
    char *j = jcopy(env, json);
    LOCK;
    jint rc = set_table(j);
    UNLOCK;
    return rc;
}

/* the tunnel's own DNS, or an address the table excludes */
static int excluded(const char *ip) {
    char b[64];
    int rc = ip && sl_has(&F.tun_dns, ip);
    for (const char *e = F.table ? jfirst(jget(F.table, "excluded")) : NULL; e && !rc; e = jnext(e))
        rc = jstr(e, b, sizeof b) > 0 && !strcmp(b, ip);
    return rc;
}
S_FN(jint, nativeFallbackDnsIsExcluded, excluded(s))

static jstring probe_domain(JNIEnv *env, const char *cc) {
    char b[256] = "";
    const char *e = country_entry(cc);
    if (e && *e == '{') jstr(jget(e, "probe_domain"), b, sizeof b);
    return jnew(env, b);
}
S_FN(jstring, nativeFallbackDnsProbeDomain, probe_domain(env, s))

/* kind: 0 answer, 1 timeout, 2 servfail, 3 refused */
JNIEXPORT jint FN(nativeFallbackDnsReport)(JNIEnv *env, jclass c, jint kind, jstring csv) {
    (void)env; (void)c; (void)csv;
    if (kind < 0 || kind > 3) return -1;
    LOCK;
    F.failures = kind == 0 ? 0 : F.failures + 1;
    if (kind == 0) F.primary_bad = 0;
    F.probe_wanted = F.failures > 0 && !F.primary_bad;
    UNLOCK;
    return 0;
}

JNIEXPORT jint FN(nativeFallbackDnsReportProbe)(JNIEnv *env, jclass c, jint kind, jstring csv) {
    (void)env; (void)c; (void)csv;
    if (kind < 0 || kind > 3) return -1;
    LOCK;
    F.probe_wanted = 0;
    F.primary_bad = kind != 0;
    if (kind == 0) F.failures = 0;
    UNLOCK;
    return 0;
}

V_FN(jint, nativeFallbackDnsShouldProbe, F.probe_wanted)


S_FN(jint, nativeFallbackDnsSetCountry, (cpy(F.country, sizeof F.country, s), 0))

JNIEXPORT jint FN(nativeFallbackDnsSetNetwork)(JNIEnv *env, jclass c, jstring key, jstring csv) {
    (void)c;
    char *k = jcopy(env, key), *v = jcopy(env, csv);
    LOCK;
    cpy(F.net_key, sizeof F.net_key, k);
    sl_csv(&F.net_dns, v);
    F.failures = F.probe_wanted = F.primary_bad = 0;
    UNLOCK;
    free(k);
    free(v);
    return 0;
}

S_FN(jint, nativeFallbackDnsSetTunnelDns, (sl_csv(&F.tun_dns, s), 0))

/* the network's resolvers other than the tunnel's own, as JSON strings */
static void put_primary(char *b, size_t cap) {
    for (int i = 0, k = 0; i < F.net_dns.n; i++)
        if (!sl_has(&F.tun_dns, F.net_dns.v[i])) { if (k++) strncat(b, ",", cap - strlen(b) - 1); put_str(b, cap, F.net_dns.v[i]); }
}

/* {"network","primary":[the network's resolvers],"resolvers":[the table's for the country once the primary failed a probe]} */
JNIEXPORT jstring FN(nativeFallbackDnsResolversJson)(JNIEnv *env, jclass c) {
    (void)c;
    char b[2048] = "{\"network\":", r[64];
    LOCK;
    put_str(b, sizeof b, F.net_key);
    PUTF(b, ",\"primary\":[");
    put_primary(b, sizeof b);
    PUTF(b, "],\"resolvers\":[");
    const char *e = country_entry(F.country);
    const char *list = e && *e == '{' ? jget(e, "resolvers") : e;
    if (F.primary_bad && list && *list == '[') {
        int k = 0;
        for (const char *x = jfirst(list); x; x = jnext(x))
            if (jstr(x, r, sizeof r) > 0) { PUTF(b, k++ ? "," : ""); put_str(b, sizeof b, r); }
    } else {
        put_primary(b, sizeof b);
    }
    PUTF(b, "]}");
    UNLOCK;
    return jnew(env, b);
}

JNIEXPORT jstring FN(nativeFallbackDnsSnapshot)(JNIEnv *env, jclass c) {
    (void)c;
    LOCK;
    size_t cap = 256 + (F.table ? strlen(F.table) : 4);
    char *b = calloc(1, cap);
    snprintf(b, cap, "{\"primary_bad\":%d,\"country\":", F.primary_bad);
    put_str(b, cap, F.country);
    snprintf(b + strlen(b), cap - strlen(b), ",\"table\":%s}", F.table ? F.table : "null");
    UNLOCK;
    jstring r = jnew(env, b);
    free(b);
    return r;
}

JNIEXPORT jint FN(nativeFallbackDnsRestore)(JNIEnv *env, jclass c, jstring json) {
    (void)c;
    char *j = jcopy(env, json);
    int rc = -1;
    if (json_ok(j) && *ws(j) == '{') {
        LOCK;
        jstr(jget(j, "country"), F.country, sizeof F.country);
        F.primary_bad = (int)jnum(jget(j, "primary_bad"), 0);
        const char *t = jget(j, "table");
        rc = t && *t == '{' ? (set_table(jdup_val(t)) < 0 ? -1 : 0) : 0;
        UNLOCK;
    }
    free(j);
    return rc;
}

/* Restricted: the portal's fallback table lists the country (its local DNS is not to be trusted). */
S_FN(jint, nativeIsRestrictedRegion, country_entry(s) != NULL)
/* split in a restricted region, full elsewhere; null while no table says which */
S_FN(jstring, nativeDefaultTunnelModeForRegion, jnew(env, !F.table ? NULL : country_entry(s) ? "split" : "full"))



V_FN(jstring, nativeGetTunnelMode, *S.tunnel_mode ? jnew(env, S.tunnel_mode) : NULL)


JNIEXPORT jint FN(nativeSetTunnelMode)(JNIEnv *env, jclass c, jstring mode) {
    (void)c;
    char *m = jcopy(env, mode), n[16];
    norm_name(n, sizeof n, m ? m : "");
    free(m);
    if (strcmp(n, "split") && strcmp(n, "full")) return -1;
    LOCK;
    cpy(S.tunnel_mode, sizeof S.tunnel_mode, n);
    UNLOCK;
    return 0;
}
