/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Wire level: RustBuffer functions, the buffer writer and reader, IceError buffers.
 * Every buffer handed to the JVM is malloc'd and comes back through ffi_ice_ffi_rustbuffer_free.
 */
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include "ice_ffi.h"

/* ---- writer ---- */

void w_raw(W *w, const void *p, size_t n) {
    if (w->len + n > w->cap) {
        size_t c = w->cap ? w->cap : 64;
        while (c < w->len + n) c *= 2;
        w->d = realloc(w->d, c);
        w->cap = c;
    }
    if (n) memcpy(w->d + w->len, p, n);
    w->len += n;
}
void w_u8(W *w, uint8_t v) { w_raw(w, &v, 1); }
void w_u16(W *w, uint16_t v) { uint8_t b[2] = { v >> 8, v }; w_raw(w, b, 2); }
void w_u32(W *w, uint32_t v) { uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v }; w_raw(w, b, 4); }
void w_u64(W *w, uint64_t v) { w_u32(w, (uint32_t)(v >> 32)); w_u32(w, (uint32_t)v); }
void w_bytes(W *w, const void *p, size_t n) { w_u32(w, (uint32_t)n); w_raw(w, p, n); }
void w_str(W *w, const char *s) { w_bytes(w, s, strlen(s)); }
void w_opt_str(W *w, const char *s) { w_u8(w, s != NULL); if (s) w_str(w, s); }
void w_opt_u64(W *w, int has, uint64_t v) { w_u8(w, has != 0); if (has) w_u64(w, v); }

RustBuffer w_finish(W *w) {
    RustBuffer b = rb_of(w->d, w->len);
    free(w->d);
    w->d = NULL; w->len = w->cap = 0;
    return b;
}

RustBuffer rb_of(const void *p, size_t n) {
    RustBuffer b;
    b.data = malloc(n ? n : 1);
    if (n) memcpy(b.data, p, n);
    b.len = b.capacity = (int64_t)n;
    return b;
}

void rb_free(RustBuffer b) { free(b.data); }

/* ---- reader ---- */

R r_of(RustBuffer b) { R r = { b.data, (size_t)(b.len > 0 ? b.len : 0), 0, 0 }; return r; }

static const uint8_t *take(R *r, size_t n) {
    if (r->bad || r->len - r->pos < n) { r->bad = 1; return NULL; }
    const uint8_t *p = r->d + r->pos;
    r->pos += n;
    return p;
}
uint8_t r_u8(R *r) { const uint8_t *p = take(r, 1); return p ? p[0] : 0; }
uint32_t r_u32(R *r) {
    const uint8_t *p = take(r, 4);
    return p ? (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3] : 0;
}
uint64_t r_u64(R *r) { uint64_t hi = r_u32(r); return hi << 32 | r_u32(r); }

uint8_t *r_bytes(R *r, size_t *n) {
    uint32_t len = r_u32(r);
    const uint8_t *p = take(r, len);
    uint8_t *out = calloc((p && len > ID_LEN ? len : ID_LEN) + 1, 1);
    if (p) memcpy(out, p, len);
    out[p ? len : 0] = 0;
    if (n) *n = p ? len : 0;
    return out;
}
char *r_str(R *r) { return (char *)r_bytes(r, NULL); }
char *r_opt_str(R *r) { return r_u8(r) ? r_str(r) : NULL; }

char **r_str_list(R *r, uint32_t *n) {
    uint32_t c = r_u32(r);
    if (r->bad || c > r->len) { *n = 0; return NULL; }
    char **l = calloc(c ? c : 1, sizeof *l);
    for (uint32_t i = 0; i < c; i++) l[i] = r_str(r);
    *n = c;
    return l;
}

void free_str_list(char **l, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) free(l[i]);
    free(l);
}

char *top_str(RustBuffer b) {
    char *s = malloc((size_t)(b.len > 0 ? b.len : 0) + 1);
    if (b.len > 0) memcpy(s, b.data, (size_t)b.len);
    s[b.len > 0 ? b.len : 0] = 0;
    rb_free(b);
    return s;
}

char *top_opt_str(RustBuffer b) {
    R r = r_of(b);
    char *s = r_opt_str(&r);
    rb_free(b);
    return s;
}

uint8_t *top_bytes(RustBuffer b, size_t *n) {
    R r = r_of(b);
    uint8_t *p = r_bytes(&r, n);
    rb_free(b);
    return p;
}

char *xstrdup(const char *s) { return s ? strdup(s) : NULL; }

/* ---- errors and results ---- */

RustBuffer ice_error(int tag, const char *detail) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    if (tag == E_NETWORK || tag == E_REFUSED || tag == E_INVALID || tag == E_INTERNAL) w_str(&w, detail);
    return w_finish(&w);
}

void res_err(Res *r, int tag, const char *detail) {
    if (r->code) return;                           /* the first error stands */
    r->code = 1;
    r->err = ice_error(tag, detail);
}

void res_buf(Res *r, W *w) { r->buf = w_finish(w); }
void res_str(Res *r, const char *s) { r->buf = rb_of(s, strlen(s)); }

/* ---- RustBuffer exports ---- */

EXPORT RustBuffer ffi_ice_ffi_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    (void)st;
    RustBuffer b;
    b.data = calloc(size > 0 ? (size_t)size : 1, 1);
    b.len = b.capacity = size > 0 ? size : 0;
    return b;
}

EXPORT RustBuffer ffi_ice_ffi_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    (void)st;
    return rb_of(bytes.data, bytes.len > 0 ? (size_t)bytes.len : 0);
}

EXPORT void ffi_ice_ffi_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    (void)st;
    free(buf.data);
}

EXPORT RustBuffer ffi_ice_ffi_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st) {
    (void)st;
    int64_t need = buf.len + (additional > 0 ? additional : 0);
    if (need > buf.capacity) {
        buf.data = realloc(buf.data, need ? (size_t)need : 1);
        buf.capacity = need;
    }
    return buf;
}
