/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Devices: every store signed in to an account is one of its devices (numbered from 1). A new
 * device links through a LinkRequest: its QR names the request, the old device's linkDevice
 * pairs them (the new store joins the account and takes its chats, contacts and groups) and the
 * waiting LinkRequest.complete answers. History moves between two devices of one account in
 * steps on the delivery thread, with HistoryProgress and HistoryFinished on both. Also push
 * tokens and deleting the account.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <ctype.h>
#include "ice_ffi.h"

#define LINK_WAIT_MS 60000
#define TOKEN_LEN 16

typedef struct {
    uint8_t token[TOKEN_LEN];
    Store *store;                      /* the new device */
    char *platform;                    /* given to complete; NULL before */
    int paired, history, done;
    uint64_t fut;                      /* the waiting complete(); 0 when none */
    uint64_t wait_until;
} LinkReq;

typedef struct {
    Store *from, *to;
    uint64_t since;                    /* oldest sentAt passed on; 0: all */
    int media;
    uint64_t next_at;
    size_t pos, total;
    uint64_t done;
    int started;
} Transfer;

static Vec g_links, g_transfers;

static int holds_aik(const Store *t) {
    return t->platform && (!strcmp(t->platform, "android") || !strcmp(t->platform, "ios"));
}

static uint32_t device_count(const Account *a) {
    uint32_t n = 0;
    for (size_t i = 0; i < g_stores.n; i++) n += ((Store *)g_stores.v[i])->acct == a;
    return n;
}

static RustBuffer ev_progress(int outgoing, uint64_t done, uint64_t total) {
    W w = { 0 };
    w_u32(&w, EV_HISTORY_PROGRESS);
    w_u8(&w, outgoing != 0);
    w_u64(&w, done);
    w_u64(&w, total);
    return w_finish(&w);
}

static RustBuffer ev_finished(int outgoing, uint64_t messages, const char *error) {
    W w = { 0 };
    w_u32(&w, EV_HISTORY_FINISHED);
    w_u8(&w, outgoing != 0);
    w_u64(&w, messages);
    w_opt_str(&w, error);
    return w_finish(&w);
}

/* ---- history ---- */

static int in_window(const Msg *m, uint64_t since) { return m->sent_at >= since; }

static uint64_t window_start(uint32_t days) {
    uint64_t span = (uint64_t)days * 86400000ULL, now = now_ms();
    return days && span < now ? now - span : 0;
}

/* Reads an Option<HistoryTransfer> (or a bare one with opt 0); 0 when absent. */
static int read_history(R *rd, int opt, uint32_t *days, int *media) {
    if (opt && !r_u8(rd)) return 0;
    *days = r_u32(rd);
    *media = r_u8(rd) != 0;
    return !rd->bad;
}

static void start_transfer(Store *from, Store *to, uint32_t days, int media) {
    Transfer *t = calloc(1, sizeof *t);
    t->from = from;
    t->to = to;
    t->since = window_start(days);
    t->media = media;
    t->next_at = now_ms() + 1000;              /* after the linking call has answered */
    for (size_t i = 0; i < from->msgs.n; i++) t->total += in_window(from->msgs.v[i], t->since);
    vec_push(&g_transfers, t);
}

static void end_transfer(size_t i, const char *error, Store *quiet) {
    Transfer *t = g_transfers.v[i];
    if (t->from->acct && t->from != quiet) emit_store(t->from, ev_finished(1, t->done, error));
    if (t->to->acct && t->to != quiet) emit_store(t->to, ev_finished(0, t->done, error));
    free(t);
    vec_del(&g_transfers, i);
}

static void end_transfers_of(Store *s, const char *error) {
    for (size_t i = g_transfers.n; i-- > 0;) {
        Transfer *t = g_transfers.v[i];
        if (t->from == s || t->to == s) end_transfer(i, error, s);
    }
}

/* The chat a history message belongs in on the new device, set up like the old device's. */
static Conv *history_conv(Store *from, Store *to, const Msg *m) {
    Conv *x = conv_find(to, m->peer);
    if (x) return x;
    Conv *cv = conv_find(from, m->peer);
    x = conv_get(to, m->peer);
    if (cv) {
        char *wp = x->wallpaper;
        *x = *cv;
        x->wallpaper = xstrdup(cv->wallpaper);
        free(wp);
        x->unread = 0;
        x->marked_unread = 0;
    }
    return x;
}

/* Copies up to 200 messages per step, in the old device's order, skipping those the new one has. */
static void transfer_step(Transfer *t) {
    Store *from = t->from, *to = t->to;
    for (int k = 0; k < 200 && t->pos < from->msgs.n; t->pos++) {
        Msg *m = from->msgs.v[t->pos];
        if (!in_window(m, t->since)) continue;
        k++;
        t->done++;
        if (msg_find_uid(to, m->uid)) continue;
        history_conv(from, to, m);
        Msg *x = msg_add(to, m->peer, m->author, m->outgoing, m->uid);
        msg_copy_content(to, x, m, t->media ? 1 : 2);
        x->status = m->status;
        x->received_at = m->received_at;
        for (size_t j = 0; j < m->reactions.n; j++) {
            Reaction *o = m->reactions.v[j], *c = calloc(1, sizeof *c);
            memcpy(c->who, o->who, ID_LEN);
            c->emoji = xstrdup(o->emoji);
            vec_push(&x->reactions, c);
        }
        size_t j = to->msgs.n - 1;                 /* into place by sentAt */
        while (j > 0 && ((Msg *)to->msgs.v[j - 1])->sent_at > x->sent_at) {
            to->msgs.v[j] = to->msgs.v[j - 1];
            j--;
        }
        to->msgs.v[j] = x;
    }
}

void timed_work(void) {
    uint64_t now = now_ms();
    for (size_t i = 0; i < g_links.n; i++) {
        LinkReq *lr = g_links.v[i];
        if (!lr->fut || now < lr->wait_until) continue;
        Res e = { 0 };
        res_err(&e, E_NETWORK, "the other device did not answer in time");
        future_ready(lr->fut, &e);
    }
    for (size_t i = g_transfers.n; i-- > 0;) {
        Transfer *t = g_transfers.v[i];
        if (now < t->next_at) continue;
        if (!t->from->acct || t->from->acct != t->to->acct) {
            end_transfer(i, "the device was unlinked", NULL);
            continue;
        }
        if (t->started) transfer_step(t);
        t->started = 1;
        t->next_at = now + 300;
        emit_store(t->from, ev_progress(1, t->done, t->total));
        emit_store(t->to, ev_progress(0, t->done, t->total));
        if (t->pos >= t->from->msgs.n) end_transfer(i, NULL, NULL);
    }
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_estimate_history(uint64_t ptr, RustBuffer options) {
    R rd = r_of(options);
    uint32_t days = 0;
    int media = 0, ok = read_history(&rd, 0, &days, &media);
    rb_free(options);
    BEGIN
    if (!ok) res_err(&r, E_INVALID, "the history options could not be read");
    else if (need_account(s, &r)) {
        uint64_t since = window_start(days), msgs = 0, bytes = 0, convs = 0;
        for (size_t i = 0; i < s->msgs.n; i++) {
            Msg *m = s->msgs.v[i];
            if (!in_window(m, since)) continue;
            msgs++;
            int first = 1;
            for (size_t j = 0; j < i && first; j++) {
                Msg *o = s->msgs.v[j];
                first = !(in_window(o, since) && !memcmp(o->peer, m->peer, ID_LEN));
            }
            convs += first;
            for (size_t j = 0; media && j < m->atts.n; j++) {
                Att *a = m->atts.v[j];
                if (a->file) bytes += a->size;
            }
        }
        W w = { 0 };
        w_u64(&w, convs);
        w_u64(&w, msgs);
        w_u64(&w, bytes);
        res_buf(&r, &w);
    }
    END_ASYNC
}

static Store *device_of(const Account *a, uint16_t no) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct == a && t->device_no == no) return t;
    }
    return NULL;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_history(uint64_t ptr, int16_t device_no, RustBuffer options) {
    R rd = r_of(options);
    uint32_t days = 0;
    int media = 0, ok = read_history(&rd, 0, &days, &media);
    rb_free(options);
    BEGIN
    if (!ok) res_err(&r, E_INVALID, "the history options could not be read");
    else if (need_account(s, &r)) {
        Store *to = device_of(s->acct, (uint16_t)device_no);
        if (!to) res_err(&r, E_NOT_FOUND, NULL);
        else if (to == s) res_err(&r, E_INVALID, "history goes to another device");
        else start_transfer(s, to, days, media);
    }
    END_ASYNC
}

/* Asks the account's other phones for history: they get HistoryRequested. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_request_history(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        int asked = 0;
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            if (t == s || t->acct != s->acct || !holds_aik(t)) continue;
            W w = { 0 };
            w_u32(&w, EV_HISTORY_REQUESTED);
            w_u16(&w, s->device_no);
            emit_store(t, w_finish(&w));
            asked = 1;
        }
        if (!asked) res_err(&r, E_NOT_FOUND, NULL);
    }
    END_ASYNC
}

/* Stops the transfers this device sends or receives; the other side hears it. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_cancel_history(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        size_t before = g_transfers.n;
        end_transfers_of(s, "cancelled");
        if (g_transfers.n == before) res_err(&r, E_NOT_FOUND, NULL);
    }
    END_ASYNC
}

/* ---- devices ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_devices(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        W w = { 0 };
        w_u32(&w, device_count(s->acct));
        for (uint32_t no = 1; no < s->acct->next_device; no++) {
            Store *t = device_of(s->acct, (uint16_t)no);
            if (!t) continue;
            w_u16(&w, t->device_no);
            w_str(&w, t->platform ? t->platform : "");
            w_u8(&w, holds_aik(t));
            w_u8(&w, t == s);
            w_str(&w, t->device_name);
            w_opt_u64(&w, t->last_active != 0, t->last_active);
            w_u8(&w, t != s && holds_aik(s));
        }
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_device_allowance(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        uint32_t used = device_count(s->acct), max = tier_max_devices(s->acct);
        W w = { 0 };
        w_u32(&w, used);
        w_u32(&w, max);
        w_u8(&w, used < max);
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_rename_this_device(uint64_t ptr, RustBuffer name) {
    char *in = top_str(name);
    BEGIN
    char *p = in;
    while (isspace((unsigned char)*p)) p++;
    size_t n = strlen(p);
    while (n && isspace((unsigned char)p[n - 1])) n--;
    p[n] = 0;
    if (need_account(s, &r)) {
        if (!n || utf8_len(p) > 64) res_err(&r, E_INVALID, "a device name has 1 to 64 characters");
        else {
            free(s->device_name);
            s->device_name = xstrdup(p);
            emit_account(s->acct, NULL, ev_simple(EV_DEVICES_CHANGED));
        }
    }
    free(in);
    END_ASYNC
}

/* The removed device is signed out and forgets the account. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_remove_device(uint64_t ptr, int16_t device_no) {
    BEGIN
    if (need_account(s, &r)) {
        Store *t = device_of(s->acct, (uint16_t)device_no);
        if (!t) res_err(&r, E_NOT_FOUND, NULL);
        else if (t == s) res_err(&r, E_INVALID, "unlink this device instead");
        else if (!holds_aik(s)) res_err(&r, E_NOT_ALLOWED, NULL);
        else {
            Account *a = s->acct;
            end_transfers_of(t, "the device was unlinked");
            emit_store(t, ev_simple(EV_SIGNED_OUT));
            store_wipe(t);
            emit_account(a, NULL, ev_simple(EV_DEVICES_CHANGED));
        }
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_unlink_this_device(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        Account *a = s->acct;
        int phones = 0;
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            phones += t->acct == a && holds_aik(t);
        }
        if (holds_aik(s) && phones <= 1) res_err(&r, E_INVALID, "last_full_device");
        else {
            end_transfers_of(s, "the device was unlinked");
            emit_store(s, ev_simple(EV_SIGNED_OUT));
            store_wipe(s);
            emit_account(a, NULL, ev_simple(EV_DEVICES_CHANGED));
        }
    }
    END_ASYNC
}

/* ---- linking a new device ---- */

#define LR(h) ((LinkReq *)(uintptr_t)(h))

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_begin_link(uint64_t ptr) {
    BEGIN
    if (s->acct) res_err(&r, E_INVALID, "an account already exists on this phone");
    else {
        LinkReq *lr = calloc(1, sizeof *lr);
        rand_bytes(lr->token, TOKEN_LEN);
        lr->store = s;
        vec_push(&g_links, lr);
        r.scalar = (int64_t)(uintptr_t)lr;
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_clone_linkrequest(uint64_t handle, RustCallStatus *st) {
    (void)st;
    return handle;
}

/* Requests stay known to the server (a later QR scan must still find or refuse them). */
EXPORT void uniffi_ice_ffi_fn_free_linkrequest(uint64_t handle, RustCallStatus *st) {
    (void)handle; (void)st;
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_linkrequest_qr(uint64_t handle, RustCallStatus *st) {
    Res r = { 0 };
    state_lock();
    char *t = hex(LR(handle)->token, TOKEN_LEN);
    char qr[128];
    snprintf(qr, sizeof qr, "icechat://link?t=%s&v=1", t);
    free(t);
    res_str(&r, qr);
    RET_BUF;
}

static void link_answer(LinkReq *lr, Res *r) {
    Store *s = lr->store;
    lr->done = 1;
    free(s->platform);
    s->platform = xstrdup(lr->platform);
    W w = { 0 };
    w_id(&w, s->acct->id);
    w_u16(&w, s->device_no);
    w_u8(&w, lr->history);
    res_buf(r, &w);
}

/* Answers once the old device has scanned the QR (at once when it already has), or after a
 * minute with Network. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_linkrequest_complete(uint64_t handle, RustBuffer platform) {
    char *plat = top_str(platform);
    Res r = { 0 };
    state_lock();
    LinkReq *lr = LR(handle);
    if (lr->done || lr->fut) {
        res_err(&r, E_INVALID, "this link request was already used");
    } else if (lr->store->acct && !lr->paired) {
        res_err(&r, E_INVALID, "an account already exists on this phone");
    } else {
        free(lr->platform);
        lr->platform = plat;
        plat = NULL;
        if (lr->paired) {
            link_answer(lr, &r);
        } else {
            lr->wait_until = now_ms() + LINK_WAIT_MS;
            free(plat);
            return call_end_pending(&r, &lr->fut);
        }
    }
    free(plat);
    return call_end_async(&r);
}

/* The new device takes the old one's chats, contacts and groups (not their messages). */
static void copy_chats(Store *from, Store *to) {
    for (size_t i = 0; i < from->convs.n; i++) {
        Conv *cv = from->convs.v[i];
        if (conv_find(to, cv->peer)) continue;
        Conv *x = conv_get(to, cv->peer);
        char *wp = x->wallpaper;
        *x = *cv;
        x->wallpaper = xstrdup(cv->wallpaper);
        free(wp);
        x->unread = 0;
        x->marked_unread = 0;
    }
}

static void link_device(Store *s, const char *qr, int history, uint32_t days, int media, Res *r) {
    if (!need_account(s, r)) return;
    Account *a = s->acct;
    const char *t = strncmp(qr, "icechat://link?", 15) ? NULL : strstr(qr, "t=");
    uint8_t token[TOKEN_LEN];
    int ok = t != NULL && strspn(t + 2, "0123456789abcdef") == TOKEN_LEN * 2;
    for (int i = 0; ok && i < TOKEN_LEN; i++) {
        unsigned v;
        ok = sscanf(t + 2 + 2 * i, "%2x", &v) == 1;
        token[i] = (uint8_t)v;
    }
    LinkReq *lr = NULL;
    for (size_t i = 0; ok && i < g_links.n && !lr; i++) {
        LinkReq *o = g_links.v[i];
        if (!memcmp(o->token, token, TOKEN_LEN)) lr = o;
    }
    if (!ok) res_err(r, E_INVALID, "that is not a link code");
    else if (!lr || lr->paired || lr->done) res_err(r, E_NOT_FOUND, NULL);
    else if (lr->store == s || lr->store->acct) res_err(r, E_INVALID, "that device already has an account");
    else if (device_count(a) >= tier_max_devices(a)) res_err(r, E_REFUSED, "device_limit");
    else {
        Store *n = lr->store;
        store_wipe(n);
        n->acct = a;
        n->device_no = a->next_device++;
        n->username_known = 1;
        free(n->platform);
        n->platform = xstrdup(lr->platform ? lr->platform : "");
        copy_chats(s, n);
        lr->paired = 1;
        lr->history = history;
        if (history) start_transfer(s, n, days, media);
        emit_account(a, NULL, ev_simple(EV_DEVICES_CHANGED));
        if (lr->fut) {
            Res done = { 0 };
            link_answer(lr, &done);
            future_ready(lr->fut, &done);
        }
        r->scalar = n->device_no;
    }
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_link_device(uint64_t ptr, RustBuffer qr) {
    char *q = top_str(qr);
    BEGIN
    link_device(s, q, 0, 0, 0, &r);
    free(q);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_link_device_with(uint64_t ptr, RustBuffer qr, RustBuffer history) {
    char *q = top_str(qr);
    R rd = r_of(history);
    uint32_t days = 0;
    int media = 0, has = read_history(&rd, 1, &days, &media);
    int bad = rd.bad;
    rb_free(history);
    BEGIN
    if (bad) res_err(&r, E_INVALID, "the history options could not be read");
    else link_device(s, q, has, days, media, &r);
    free(q);
    END_ASYNC
}

/* ---- push tokens and the account ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_push_token(uint64_t ptr, RustBuffer kind, RustBuffer token) {
    char *k = top_str(kind), *t = top_str(token);
    BEGIN
    if (need_account(s, &r)) {
        if (!*k || !*t) res_err(&r, E_INVALID, "a push token needs its kind and value");
        else {
            free(s->push_kind); free(s->push_token);
            s->push_kind = k;
            s->push_token = t;
            k = t = NULL;
        }
    }
    free(k); free(t);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_push_token(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        free(s->push_kind); free(s->push_token);
        s->push_kind = s->push_token = NULL;
    }
    END_ASYNC
}

/* The server forgets the account: it leaves its groups, every device of it is signed out (the
 * others hear SignedOut) and its contacts see the profile gone. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_account(uint64_t ptr) {
    BEGIN
    Account *a = need_account(s, &r);
    if (a) {
        group_drop_account(a);
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            if (t->acct == a) {
                end_transfers_of(t, "the account was deleted");
                if (t != s) emit_store(t, ev_simple(EV_SIGNED_OUT));
                store_wipe(t);
            } else if (t->acct && conv_find(t, a->id)) {
                emit_store(t, ev_peer(EV_PROFILE_UPDATED, a->id));
            }
        }
        for (size_t i = 0; i < g_accounts.n; i++)
            if (g_accounts.v[i] == a) vec_del(&g_accounts, i);
    }
    END_ASYNC
}
