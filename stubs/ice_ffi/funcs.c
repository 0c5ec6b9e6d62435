/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Top-level functions: username normalisation, group link test, voice duration text, the call
 * messages, the sticker id test and the quick reactions. A call message is a version byte (1)
 * followed by the CallSignal in wire form.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include "ice_ffi.h"

static void fail(RustCallStatus *st, int tag, const char *detail) {
    st->code = 1;
    st->error_buf = ice_error(tag, detail);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_normalize_username(RustBuffer username, RustCallStatus *st) {
    (void)st;
    char *in = top_str(username);
    char *u = username_normalize(in);
    W w = { 0 };
    w_opt_str(&w, u);
    free(in); free(u);
    return w_finish(&w);
}

/* A group invite link: <server>/g/#l=<link id>&k=<key>[&v=<version>], or the app's form of it,
 * icechat://group?l=<link id>&k=<key>[&v=<version>]. */
EXPORT int8_t uniffi_ice_ffi_fn_func_is_group_link(RustBuffer text, RustCallStatus *st) {
    (void)st;
    char *t = top_str(text);
    char *p = t;
    while (*p == ' ' || *p == '\n' || *p == '\t' || *p == '\r') p++;
    int app = !strncmp(p, "icechat://group?", 16);
    int ok = (app || !strncmp(p, "https://", 8) || !strncmp(p, "http://", 7)) && !strpbrk(p, " \t\r\n");
    char *frag = !ok ? NULL : app ? p + 12 : strstr(p, "/g/#");   /* the parameters follow frag + 4 */
    ok = 0;
    if (frag) {
        int has_l = 0, has_k = 0;
        for (char *f = frag + 4; *f;) {
            size_t n = strcspn(f, "&");
            if (n > 2 && !strncmp(f, "l=", 2)) has_l = 1;
            if (n > 2 && !strncmp(f, "k=", 2)) has_k = 1;
            f += n;
            if (*f) f++;
        }
        ok = has_l && has_k;
    }
    free(t);
    return (int8_t)ok;
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_format_voice_duration(int32_t duration_ms, RustCallStatus *st) {
    (void)st;
    uint32_t s = (uint32_t)duration_ms / 1000;
    char out[32];
    if (s >= 3600) snprintf(out, sizeof out, "%u:%02u:%02u", s / 3600, s / 60 % 60, s % 60);
    else snprintf(out, sizeof out, "%u:%02u", s / 60, s % 60);
    return rb_of(out, strlen(out));
}

/* ---- call messages ---- */

static RustBuffer message_of(W *sig) {
    W w = { 0 };
    w_u32(&w, (uint32_t)(sig->len + 1));
    w_u8(&w, 1);
    w_raw(&w, sig->d, sig->len);
    free(sig->d);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_encode_call_offer(int64_t call_id, int8_t video, RustBuffer sdp,
                                                           RustCallStatus *st) {
    (void)st;
    char *s = top_str(sdp);
    W w = { 0 };
    w_u32(&w, 1);
    w_u64(&w, (uint64_t)call_id);
    w_u8(&w, video != 0);
    w_str(&w, s);
    free(s);
    return message_of(&w);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_encode_call_answer(int64_t call_id, RustBuffer sdp, RustCallStatus *st) {
    (void)st;
    char *s = top_str(sdp);
    W w = { 0 };
    w_u32(&w, 2);
    w_u64(&w, (uint64_t)call_id);
    w_str(&w, s);
    free(s);
    return message_of(&w);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_encode_ice_candidates(int64_t call_id, RustBuffer candidates,
                                                               RustCallStatus *st) {
    R rd = r_of(candidates);
    uint32_t n;
    char **l = r_str_list(&rd, &n);
    int bad = rd.bad;
    rb_free(candidates);
    RustBuffer out = { 0 };
    if (bad) {
        fail(st, E_INVALID, "the candidates could not be read");
    } else {
        W w = { 0 };
        w_u32(&w, 3);
        w_u64(&w, (uint64_t)call_id);
        w_u32(&w, n);
        for (uint32_t i = 0; i < n; i++) w_str(&w, l[i]);
        out = message_of(&w);
    }
    free_str_list(l, n);
    return out;
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_encode_call_hangup(int64_t call_id, RustBuffer reason, RustCallStatus *st) {
    R rd = r_of(reason);
    uint32_t why = r_u32(&rd);
    rb_free(reason);
    if (why < 1 || why > 3) {
        fail(st, E_INVALID, "unknown hangup reason");
        RustBuffer none = { 0 };
        return none;
    }
    W w = { 0 };
    w_u32(&w, 4);
    w_u64(&w, (uint64_t)call_id);
    w_u32(&w, why);
    return message_of(&w);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_encode_call_busy(int64_t call_id, RustCallStatus *st) {
    (void)st;
    W w = { 0 };
    w_u32(&w, 5);
    w_u64(&w, (uint64_t)call_id);
    return message_of(&w);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_func_encode_call_renegotiate(int64_t call_id, int8_t answer, int8_t video,
                                                                 RustBuffer sdp, RustCallStatus *st) {
    (void)st;
    char *s = top_str(sdp);
    W w = { 0 };
    w_u32(&w, 6);
    w_u64(&w, (uint64_t)call_id);
    w_u8(&w, answer != 0);
    w_u8(&w, video != 0);
    w_str(&w, s);
    free(s);
    return message_of(&w);
}

/* Optional CallSignal: none for anything that is not a well-formed call message. */
EXPORT RustBuffer uniffi_ice_ffi_fn_func_decode_call_message(RustBuffer message, RustCallStatus *st) {
    (void)st;
    size_t n;
    uint8_t *m = top_bytes(message, &n);
    int ok = n > 5 && m[0] == 1;
    if (ok) {
        RustBuffer body = { (int64_t)n - 1, (int64_t)n - 1, m + 1 };
        R rd = r_of(body);
        uint32_t tag = r_u32(&rd), count;
        r_u64(&rd);
        switch (tag) {
        case 1: r_u8(&rd); free(r_str(&rd)); break;
        case 2: free(r_str(&rd)); break;
        case 3: { char **l = r_str_list(&rd, &count); free_str_list(l, count); break; }
        case 4: { uint32_t why = r_u32(&rd); ok = why >= 1 && why <= 3; break; }
        case 5: break;
        case 6: r_u8(&rd); r_u8(&rd); free(r_str(&rd)); break;
        default: ok = 0;
        }
        ok = ok && !rd.bad && rd.pos == rd.len;
    }
    W w = { 0 };
    w_u8(&w, ok);
    if (ok) w_raw(&w, m + 1, n - 1);
    free(m);
    return w_finish(&w);
}

/* The DTLS fingerprints of both descriptions (or the whole text when there are none). */
static char *fingerprints(const char *sdp) {
    W w = { 0 };
    for (const char *p = strstr(sdp, "a=fingerprint:"); p; p = strstr(p + 1, "a=fingerprint:")) {
        size_t n = strcspn(p, "\r\n");
        w_raw(&w, p, n);
        w_u8(&w, '\n');
    }
    if (!w.len) w_raw(&w, sdp, strlen(sdp));
    w_u8(&w, 0);
    return (char *)w.d;
}

/* The same six digits on both ends: the two sides are taken in a fixed order. */
EXPORT RustBuffer uniffi_ice_ffi_fn_func_call_verification_code(RustBuffer local, RustBuffer remote,
                                                                RustCallStatus *st) {
    (void)st;
    char *l = top_str(local), *r = top_str(remote);
    char *a = fingerprints(l), *b = fingerprints(r);
    if (strcmp(a, b) > 0) { char *t = a; a = b; b = t; }
    uint64_t h = 1469598103934665603ULL;
    for (const char *p = a; *p; p++) h = (h ^ (uint8_t)*p) * 1099511628211ULL;
    h = (h ^ 0xFF) * 1099511628211ULL;
    for (const char *p = b; *p; p++) h = (h ^ (uint8_t)*p) * 1099511628211ULL;
    /* Two groups of three digits, as a List<String>. */
    char g1[4], g2[4];
    unsigned code = (unsigned)(h % 1000000);
    snprintf(g1, sizeof g1, "%03u", code / 1000);
    snprintf(g2, sizeof g2, "%03u", code % 1000);
    free(l); free(r); free(a); free(b);
    W w = { 0 };
    w_u32(&w, 2);
    w_str(&w, g1);
    w_str(&w, g2);
    return w_finish(&w);
}

/* ---- stickers and reactions ---- */

/* Pack and sticker ids: 1–64 characters of a–z, A–Z, 0–9, '_', '-', '.'. */
int sticker_id_ok(const char *id) {
    size_t n = strlen(id);
    return n >= 1 && n <= 64 &&
           strspn(id, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.") == n;
}

EXPORT int8_t uniffi_ice_ffi_fn_func_is_valid_sticker_id(RustBuffer id, RustCallStatus *st) {
    (void)st;
    char *s = top_str(id);
    int ok = sticker_id_ok(s);
    free(s);
    return (int8_t)ok;
}

/* The quick-reaction emoji, as a List<String>. */
EXPORT RustBuffer uniffi_ice_ffi_fn_func_reaction_emoji(RustCallStatus *st) {
    (void)st;
    static const char *const QUICK[] = { "\xF0\x9F\x91\x8D", "\xE2\x9D\xA4\xEF\xB8\x8F", "\xF0\x9F\x98\x82",
                                         "\xF0\x9F\x98\xAE", "\xF0\x9F\x98\xA2", "\xF0\x9F\x99\x8F" };
    W w = { 0 };
    w_u32(&w, sizeof QUICK / sizeof *QUICK);
    for (size_t i = 0; i < sizeof QUICK / sizeof *QUICK; i++) w_str(&w, QUICK[i]);
    return w_finish(&w);
}
