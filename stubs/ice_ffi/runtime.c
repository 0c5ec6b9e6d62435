/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Runtime: the state lock, event delivery to the registered EventListener vtable on one delivery
 * thread, and the future functions. Results are computed eagerly and poll reports ready at once,
 * except for a future left waiting (call_end_pending): its poll is answered from the delivery
 * thread once future_ready gives it a result. That thread also runs the timed work once a second.
 */
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <stdio.h>
#include "ice_ffi.h"

static pthread_mutex_t g_state = PTHREAD_MUTEX_INITIALIZER;

void state_lock(void) { pthread_mutex_lock(&g_state); }
void state_unlock(void) { pthread_mutex_unlock(&g_state); }

uint64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (uint64_t)t.tv_sec * 1000 + (uint64_t)t.tv_nsec / 1000000;
}

void rand_bytes(uint8_t *p, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got = f ? fread(p, 1, n, f) : 0;
    if (f) fclose(f);
    for (size_t i = got; i < n; i++) p[i] = (uint8_t)rand();
}

/* ---- events ---- */

typedef struct Ev {
    uint64_t listener; RustBuffer ev; int is_free;
    FutureCallback wake; uint64_t wake_data;       /* set: a waiting poll to answer */
    struct Ev *next;
} Ev;

static Ev *g_pending, **g_pending_tail = &g_pending;   /* under g_state, for the current call */
static Ev *g_queue, **g_queue_tail = &g_queue;         /* under g_q */
static pthread_mutex_t g_q = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_q_cond = PTHREAD_COND_INITIALIZER;
static pthread_t g_thread;
static int g_thread_on;
static EventListenerVTable g_vtable;
static int g_have_vtable;

static void *delivery(void *arg);

static void pend(uint64_t listener, RustBuffer ev, int is_free) {
    Ev *e = calloc(1, sizeof *e);
    e->listener = listener; e->ev = ev; e->is_free = is_free;
    *g_pending_tail = e;
    g_pending_tail = &e->next;
}

void ev_emit(uint64_t listener, RustBuffer ev) { pend(listener, ev, 0); }
void ev_free_listener(uint64_t listener) { RustBuffer none = { 0 }; pend(listener, none, 1); }

static Ev *take_pending(void) {
    Ev *l = g_pending;
    g_pending = NULL; g_pending_tail = &g_pending;
    return l;
}

static void enqueue(Ev *l) {
    pthread_mutex_lock(&g_q);
    if (!g_thread_on) {
        pthread_attr_t a;
        pthread_attr_init(&a);
        pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
        g_thread_on = pthread_create(&g_thread, &a, delivery, NULL) == 0;
        pthread_attr_destroy(&a);
    }
    if (!l) {                                      /* only makes sure the thread runs */
        pthread_mutex_unlock(&g_q);
        return;
    }
    *g_queue_tail = l;
    while (l->next) l = l->next;
    g_queue_tail = &l->next;
    pthread_cond_signal(&g_q_cond);
    pthread_mutex_unlock(&g_q);
}

void ev_flush(void) {
    Ev *l = take_pending();
    if (l) enqueue(l);
}

static void *delivery(void *arg) {
    (void)arg;
    uint64_t last_sweep = 0;
    for (;;) {
        pthread_mutex_lock(&g_q);
        while (!g_queue) {
            struct timespec t;
            clock_gettime(CLOCK_REALTIME, &t);
            t.tv_nsec += 500000000;
            if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
            if (pthread_cond_timedwait(&g_q_cond, &g_q, &t) != 0 && !g_queue) break;
        }
        Ev *e = g_queue;
        if (e) {
            g_queue = e->next;
            if (!g_queue) g_queue_tail = &g_queue;
        }
        pthread_mutex_unlock(&g_q);
        if (now_ms() - last_sweep >= 1000) {
            last_sweep = now_ms();
            state_lock();
            expire_sweep();
            timed_work();
            ev_flush();
            state_unlock();
        }
        if (!e) continue;
        if (e->wake) {
            e->wake(e->wake_data, 0);
        } else if (!g_have_vtable) {
            rb_free(e->ev);
        } else if (e->is_free) {
            g_vtable.free(e->listener);
        } else {
            RustCallStatus st = { 0 };
            uint64_t out = 0;
            g_vtable.on_event(e->listener, e->ev, &out, &st);
            if (st.code != 0 && st.error_buf.data) rb_free(st.error_buf);
        }
        free(e);
    }
    return NULL;
}

EXPORT void uniffi_ice_ffi_fn_init_callback_vtable_eventlistener(EventListenerVTable *vtable) {
    g_vtable = *vtable;
    g_have_vtable = 1;
}

/* EventListener objects implemented on this side: there are none; handles pass through. */
EXPORT uint64_t uniffi_ice_ffi_fn_clone_eventlistener(uint64_t handle, RustCallStatus *st) {
    (void)st;
    return handle;
}

EXPORT void uniffi_ice_ffi_fn_free_eventlistener(uint64_t handle, RustCallStatus *st) {
    (void)handle; (void)st;
}

EXPORT void uniffi_ice_ffi_fn_method_eventlistener_on_event(uint64_t ptr, RustBuffer event, RustCallStatus *st) {
    (void)ptr;
    rb_free(event);
    st->code = 1;
    st->error_buf = ice_error(E_INTERNAL, "the stand-in core holds no EventListener of its own");
}

EXPORT int32_t ffi_ice_ffi_uniffi_contract_version(void) { return 29; }

/* ---- call endings ---- */

typedef struct {
    Res r; Ev *events; int completed;
    int waiting;                                   /* no result yet */
    FutureCallback cb; uint64_t cb_data;           /* a poll made while waiting */
    uint64_t *slot;                                /* cleared when the future is freed */
} Future;

uint64_t call_end_async(Res *r) {
    Future *f = calloc(1, sizeof *f);
    f->r = *r;
    f->events = take_pending();
    state_unlock();
    return (uint64_t)(uintptr_t)f;
}

uint64_t call_end_pending(Res *r, uint64_t *slot) {
    Future *f = calloc(1, sizeof *f);
    f->r = *r;
    f->events = take_pending();
    f->waiting = !r->code;
    if (f->waiting) {
        f->slot = slot;
        *slot = (uint64_t)(uintptr_t)f;
    }
    state_unlock();
    if (f->waiting) enqueue(NULL);                 /* the delivery thread runs the timeouts */
    return (uint64_t)(uintptr_t)f;
}

void future_ready(uint64_t h, Res *r) {
    Future *f = (Future *)(uintptr_t)h;
    if (!f || !f->waiting) return;
    rb_free(f->r.buf);
    f->r = *r;
    f->waiting = 0;
    if (f->slot) *f->slot = 0;
    f->slot = NULL;
    if (f->cb) {
        Ev *e = calloc(1, sizeof *e);
        e->wake = f->cb;
        e->wake_data = f->cb_data;
        f->cb = NULL;
        enqueue(e);
    }
}

static void future_poll(uint64_t h, FutureCallback cb, uint64_t data) {
    Future *f = (Future *)(uintptr_t)h;
    state_lock();
    int wait = f->waiting;
    if (wait) {
        f->cb = cb;
        f->cb_data = data;
    }
    state_unlock();
    if (!wait) cb(data, 0);
}

void call_end_sync(Res *r, RustCallStatus *st) {
    if (r->code) {
        st->code = r->code;
        st->error_buf = r->err;
    }
    ev_flush();
    state_unlock();
}

static Future *complete(uint64_t h, RustCallStatus *st) {
    Future *f = (Future *)(uintptr_t)h;
    if (!f->completed) {
        f->completed = 1;
        if (f->r.code) {
            st->code = f->r.code;
            st->error_buf = f->r.err;
            f->r.err.data = NULL;
        }
        if (f->events) enqueue(f->events);
        f->events = NULL;
    }
    return f;
}

static void future_free(uint64_t h) {
    Future *f = (Future *)(uintptr_t)h;
    if (!f) return;
    state_lock();
    if (f->slot) *f->slot = 0;
    f->waiting = 0;
    state_unlock();
    if (f->events) enqueue(f->events);
    rb_free(f->r.err);
    rb_free(f->r.buf);
    free(f);
}

#define FUTURE_FAMILY(sfx, T, value)                                                               \
    EXPORT void ffi_ice_ffi_rust_future_poll_##sfx(uint64_t h, FutureCallback cb, uint64_t data) { \
        future_poll(h, cb, data);                                                                  \
    }                                                                                              \
    EXPORT void ffi_ice_ffi_rust_future_cancel_##sfx(uint64_t h) { (void)h; }                      \
    EXPORT void ffi_ice_ffi_rust_future_free_##sfx(uint64_t h) { future_free(h); }                 \
    EXPORT T ffi_ice_ffi_rust_future_complete_##sfx(uint64_t h, RustCallStatus *st) {              \
        Future *f = complete(h, st);                                                               \
        value;                                                                                     \
    }

FUTURE_FAMILY(u8, int32_t, return (uint8_t)f->r.scalar)
FUTURE_FAMILY(i8, int8_t, return (int8_t)f->r.scalar)
FUTURE_FAMILY(u16, int32_t, return (uint16_t)f->r.scalar)
FUTURE_FAMILY(i16, int16_t, return (int16_t)f->r.scalar)
FUTURE_FAMILY(u32, int32_t, return (int32_t)f->r.scalar)
FUTURE_FAMILY(i32, int32_t, return (int32_t)f->r.scalar)
FUTURE_FAMILY(u64, int64_t, return f->r.scalar)
FUTURE_FAMILY(i64, int64_t, return f->r.scalar)
FUTURE_FAMILY(f32, float, return (float)f->r.scalar)
FUTURE_FAMILY(f64, double, return (double)f->r.scalar)
FUTURE_FAMILY(void, void, (void)f)
FUTURE_FAMILY(rust_buffer, RustBuffer, {
    RustBuffer b = f->r.buf;
    f->r.buf.data = NULL;
    f->r.buf.len = f->r.buf.capacity = 0;
    if (!b.data && !f->r.code) b = rb_of("", 0);
    return b;
})
