/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * The IceClient object: constructor, start/stop, account, profile, settings, licence, contacts,
 * 1:1 messages and calls, all computed from the in-memory state of state.c. Several clients in
 * one process share that state, so a message or call signal for an account held by another
 * client is delivered to it and raised there as an event. Methods whose behaviour is not
 * served yet answer IceError.Internal.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <ctype.h>
#include "ice_ffi.h"

#define CL(ptr) ((Client *)(uintptr_t)(ptr))
#define BEGIN                  \
    Res r = { 0 };             \
    state_lock();              \
    Client *c = CL(ptr);       \
    Store *s = c->store;       \
    (void)c; (void)s;
#define END_ASYNC return call_end_async(&r);
#define END_SYNC call_end_sync(&r, st);
#define RET_BUF                                 \
    do {                                        \
        call_end_sync(&r, st);                  \
        if (r.code) { RustBuffer none = { 0 }; return none; } \
        return r.buf;                           \
    } while (0)

static const char *USERNAME_RULES = "username must be 3–32 characters: a–z, 0–9, dot, underscore";
static uint64_t g_uid;

/* The licence tiers this stand-in server knows; every redeemed key is refused, so accounts stay free. */
static const struct { const char *tier; int32_t max_devices, max_file_mb; } TIERS[] = {
    { "free", 3, 100 },
};

static const char *signup_mode(void) {
    const char *m = getenv("ICE_FFI_SIGNUP_MODE");
    return m && *m ? m : "open";
}

static Account *need_account(Store *s, Res *r) {
    if (!s->acct) res_err(r, E_NO_ACCOUNT, NULL);
    return s->acct;
}

/* A peer argument (ByteArray): the account it names, or NotFound. */
static Account *peer_arg(RustBuffer b, Res *r) {
    size_t n;
    uint8_t *id = top_bytes(b, &n);
    Account *a = account_by_id(id, n);
    free(id);
    if (!a && !r->code) res_err(r, E_NOT_FOUND, NULL);
    return a;
}

/* A ConversationId argument: the peer account of a 1:1 chat, or NotFound (no groups exist). */
static Account *conversation_arg(RustBuffer b, Res *r) {
    R rd = r_of(b);
    uint32_t tag = r_u32(&rd);
    size_t n;
    uint8_t *id = r_bytes(&rd, &n);
    Account *a = tag == 1 ? account_by_id(id, n) : NULL;
    free(id);
    rb_free(b);
    if (!a && !r->code) res_err(r, E_NOT_FOUND, NULL);
    return a;
}

static void emit_others(Store *except, const Account *a, RustBuffer ev) { emit_account(a, except, ev); }

static char *hex(const uint8_t *p, size_t n) {
    char *o = malloc(n * 2 + 1);
    for (size_t i = 0; i < n; i++) sprintf(o + i * 2, "%02x", p[i]);
    return o;
}

static void synced_defaults(Synced *y) {
    memset(y, 0, sizeof *y);
    y->read_receipts = y->typing = 1;
    y->link_previews = -1;
    y->notification_preview = 1;
    y->pack_order = calloc(1, sizeof(char *));
    y->hidden_packs = calloc(1, sizeof(char *));
}

static void w_account_info(W *w, Store *s) {
    w_bytes(w, s->acct->id, ID_LEN);
    w_u16(w, s->device_no);
    w_u8(w, 0);                                    /* history offered: only when linking */
}

/* ---- object lifetime ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_constructor_iceclient_new(RustBuffer config, RustCallStatus *st) {
    R rd = r_of(config);
    char *db_path = r_str(&rd);
    size_t key_len;
    uint8_t *key = r_bytes(&rd, &key_len);
    char *files_dir = r_str(&rd);
    char *server_url = r_str(&rd);
    free(r_opt_str(&rd));                          /* origin */
    free(r_bytes(&rd, NULL));                      /* trust root */
    free(r_bytes(&rd, NULL));                      /* licence server key */
    rb_free(config);
    Res r = { 0 };
    uint64_t h = 0;
    state_lock();
    Store *s = store_open(db_path);
    if (s->db_key && (s->db_key_len != key_len || memcmp(s->db_key, key, key_len))) {
        res_err(&r, E_WRONG_KEY, NULL);
        free(key);
    } else {
        free(s->db_key);
        s->db_key = key;
        s->db_key_len = key_len;
        free(s->files_dir);
        s->files_dir = files_dir;
        files_dir = NULL;
        free(s->server_url);
        s->server_url = server_url;
        server_url = NULL;
        Client *c = calloc(1, sizeof *c);
        c->store = s;
        vec_push(&g_clients, c);
        h = (uint64_t)(uintptr_t)c;
    }
    call_end_sync(&r, st);
    free(db_path); free(files_dir); free(server_url);
    return h;
}

EXPORT uint64_t uniffi_ice_ffi_fn_clone_iceclient(uint64_t handle, RustCallStatus *st) {
    (void)st;
    return handle;
}

EXPORT void uniffi_ice_ffi_fn_free_iceclient(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    for (size_t i = 0; i < g_clients.n; i++)
        if (g_clients.v[i] == c) vec_del(&g_clients, i);
    if (c->started) ev_free_listener(c->listener);
    free(c);
    END_SYNC
}

EXPORT void uniffi_ice_ffi_fn_method_iceclient_start(uint64_t ptr, uint64_t listener, RustCallStatus *st) {
    BEGIN
    if (c->started && c->listener != listener) ev_free_listener(c->listener);
    c->listener = listener;
    c->started = 1;
    ev_emit(listener, ev_simple(EV_ONLINE));
    END_SYNC
}

EXPORT void uniffi_ice_ffi_fn_method_iceclient_stop(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    if (c->started) {
        ev_emit(c->listener, ev_simple(EV_OFFLINE));
        ev_free_listener(c->listener);
        c->started = 0;
    }
    END_SYNC
}

/* The stand-in server lives in this process, so the connection is up exactly while started. */
EXPORT RustBuffer uniffi_ice_ffi_fn_method_iceclient_connection_state(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    W w = { 0 };
    w_u32(&w, c->started ? 3 : 1);                 /* ONLINE : OFFLINE */
    res_buf(&r, &w);
    RET_BUF;
}

EXPORT void uniffi_ice_ffi_fn_method_iceclient_reconnect(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    if (c->started) {
        ev_emit(c->listener, ev_simple(EV_OFFLINE));
        ev_emit(c->listener, ev_simple(EV_ONLINE));
    }
    END_SYNC
}

EXPORT void uniffi_ice_ffi_fn_method_iceclient_reconnect_if_dead(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    END_SYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_sync_now(uint64_t ptr, int32_t timeout_ms) {
    (void)timeout_ms;
    BEGIN
    if (need_account(s, &r)) r.scalar = 1;         /* delivery is immediate: always in sync */
    END_ASYNC
}

/* ---- account ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_signup_config(uint64_t ptr) {
    BEGIN
    W w = { 0 };
    w_str(&w, signup_mode());
    res_buf(&r, &w);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_create_account(uint64_t ptr, RustBuffer username,
                                                                  RustBuffer license_key, RustBuffer platform) {
    char *u_in = top_str(username), *key = top_opt_str(license_key), *plat = top_str(platform);
    BEGIN
    char *u = username_normalize(u_in);
    if (s->acct) res_err(&r, E_INVALID, "an account already exists on this phone");
    else if (!u) res_err(&r, E_INVALID, USERNAME_RULES);
    else if (account_by_username(u)) res_err(&r, E_REFUSED, "username_taken");
    else if (key && *key) res_err(&r, E_REFUSED, "license_invalid");
    else if (strcmp(signup_mode(), "open")) res_err(&r, E_REFUSED, "license_required");
    else {
        Account *a = calloc(1, sizeof *a);
        do rand_bytes(a->id, ID_LEN); while (account_by_id(a->id, ID_LEN));
        rand_bytes(a->identity, ID_LEN);
        uint8_t w8[24];
        rand_bytes(w8, sizeof w8);
        for (int i = 0; i < 24; i++) a->words[i] = w8[i];
        a->username = u;
        u = NULL;
        a->tier = TIERS[0].tier;
        a->next_device = 2;
        synced_defaults(&a->synced);
        vec_push(&g_accounts, a);
        s->acct = a;
        s->device_no = 1;
        s->username_known = 1;
        free(s->platform);
        s->platform = xstrdup(plat);
        W w = { 0 };
        w_bytes(&w, a->id, ID_LEN);
        w_u16(&w, s->device_no);
        w_str(&w, a->tier);
        w_u32(&w, 24);
        for (int i = 0; i < 24; i++) w_str(&w, WORDS[a->words[i]]);
        res_buf(&r, &w);
    }
    free(u); free(u_in); free(key); free(plat);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_recover_account(uint64_t ptr, RustBuffer username,
                                                                   RustBuffer recovery_words, RustBuffer pin,
                                                                   RustBuffer platform) {
    char *u_in = top_str(username), *words = top_str(recovery_words), *p = top_opt_str(pin),
         *plat = top_str(platform);
    BEGIN
    int idx[24], n = 0, unknown = 0;
    for (char *t = strtok(words, " \t\r\n,"); t; t = strtok(NULL, " \t\r\n,")) {
        for (char *q = t; *q; q++) *q = (char)tolower((unsigned char)*q);
        int i = word_index(t);
        if (i < 0) unknown = 1;
        if (n < 24) idx[n] = i;
        n++;
    }
    char *u = username_normalize(u_in);
    Account *a = u ? account_by_username(u) : NULL;
    if (s->acct) res_err(&r, E_INVALID, "an account already exists on this phone");
    else if (n != 24) res_err(&r, E_INVALID, "the recovery words are 24 words");
    else if (unknown) res_err(&r, E_INVALID, "one of the recovery words is misspelled");
    else if (!a || memcmp(a->words, idx, sizeof idx)) res_err(&r, E_UNAUTHORIZED, NULL);
    else if ((a->pin == NULL) != (p == NULL) || (a->pin && strcmp(a->pin, p))) res_err(&r, E_UNAUTHORIZED, NULL);
    else {
        s->acct = a;
        s->device_no = a->next_device++;
        s->username_known = 1;
        free(s->platform);
        s->platform = xstrdup(plat);
        emit_others(s, a, ev_simple(EV_DEVICES_CHANGED));
        W w = { 0 };
        w_account_info(&w, s);
        res_buf(&r, &w);
    }
    free(u); free(u_in); free(words); free(p); free(plat);
    END_ASYNC
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_iceclient_account(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    W w = { 0 };
    w_u8(&w, s->acct != NULL);
    if (s->acct) w_account_info(&w, s);
    res_buf(&r, &w);
    RET_BUF;
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_iceclient_username(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    W w = { 0 };
    w_opt_str(&w, s->acct && s->username_known ? s->acct->username : NULL);
    res_buf(&r, &w);
    RET_BUF;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_confirm_username(uint64_t ptr, RustBuffer username) {
    char *typed = top_str(username);
    BEGIN
    char *u = username_normalize(typed);
    if (need_account(s, &r)) {
        if (!u || strcmp(u, s->acct->username)) res_err(&r, E_INVALID, "that is not this account's username");
        else {
            s->username_known = 1;
            res_str(&r, s->acct->username);
        }
    }
    free(u); free(typed);
    END_ASYNC
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_iceclient_my_profile(uint64_t ptr, RustCallStatus *st) {
    BEGIN
    if (need_account(s, &r)) {
        W w = { 0 };
        w_opt_str(&w, s->acct->name);
        w_opt_str(&w, s->acct->avatar);
        res_buf(&r, &w);
    }
    RET_BUF;
}

/* The picked photo is copied into this device's files dir, since the app deletes its own copy. */
static char *copy_avatar(Store *s, const char *from) {
    FILE *in = fopen(from, "rb");
    if (!in) return NULL;
    char *id = hex(s->acct->id, 4);
    char path[4096];
    snprintf(path, sizeof path, "%s/profile-%s-%llu", s->files_dir ? s->files_dir : ".", id,
             (unsigned long long)now_ms());
    free(id);
    FILE *out = fopen(path, "wb");
    char buf[65536];
    size_t n, total = 0;
    while (out && (n = fread(buf, 1, sizeof buf, in)) > 0) total += fwrite(buf, 1, n, out);
    fclose(in);
    if (!out || total == 0) {
        if (out) { fclose(out); remove(path); }
        return NULL;
    }
    fclose(out);
    return xstrdup(path);
}

static size_t utf8_len(const char *p) {
    size_t n = 0;
    for (; *p; p++) n += ((unsigned char)*p & 0xC0) != 0x80;
    return n;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_profile(uint64_t ptr, RustBuffer name, RustBuffer avatar_path,
                                                               int8_t remove_avatar) {
    char *nm = top_opt_str(name), *av = top_opt_str(avatar_path);
    BEGIN
    if (need_account(s, &r)) {
        Account *a = s->acct;
        char *copied = av ? copy_avatar(s, av) : NULL;
        if (nm && utf8_len(nm) > 64) res_err(&r, E_INVALID, "the display name is longer than 64 characters");
        else if (av && !copied) res_err(&r, E_INVALID, "the image file could not be read");
        else {
            free(a->name);
            a->name = nm;
            nm = NULL;
            if (copied || remove_avatar) {
                free(a->avatar);
                a->avatar = copied;
                copied = NULL;
            }
            /* Our own devices and everyone holding a chat with us hear of it. */
            emit_account(a, NULL, ev_peer(EV_PROFILE_UPDATED, a->id));
            for (size_t i = 0; i < g_stores.n; i++) {
                Store *t = g_stores.v[i];
                if (t->acct && t->acct != a && conv_find(t, a->id)) emit_store(t, ev_peer(EV_PROFILE_UPDATED, a->id));
            }
        }
        free(copied);
    }
    free(nm); free(av);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_recovery_pin(uint64_t ptr, RustBuffer pin) {
    char *p = top_opt_str(pin);
    BEGIN
    if (need_account(s, &r)) {
        free(s->acct->pin);
        s->acct->pin = p;
        p = NULL;
    }
    free(p);
    END_ASYNC
}

/* ---- licence: the stand-in licence server refuses every key ---- */

static int tier_row(const char *tier) {
    for (size_t i = 0; i < sizeof TIERS / sizeof *TIERS; i++)
        if (!strcmp(TIERS[i].tier, tier)) return (int)i;
    return 0;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_license(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        int t = tier_row(s->acct->tier);
        W w = { 0 };
        w_str(&w, TIERS[t].tier);
        w_str(&w, "active");
        w_opt_str(&w, NULL);
        w_u32(&w, (uint32_t)TIERS[t].max_devices);
        w_u32(&w, (uint32_t)TIERS[t].max_file_mb);
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_redeem_license(uint64_t ptr, RustBuffer license_key) {
    rb_free(license_key);
    BEGIN
    if (need_account(s, &r)) res_err(&r, E_REFUSED, "license_invalid");
    END_ASYNC
}

/* ---- settings ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_privacy(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        W w = { 0 };
        w_u8(&w, s->acct->synced.read_receipts);
        w_u8(&w, s->acct->synced.typing);
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_privacy(uint64_t ptr, int8_t read_receipts, int8_t typing) {
    BEGIN
    if (need_account(s, &r)) {
        s->acct->synced.read_receipts = read_receipts != 0;
        s->acct->synced.typing = typing != 0;
        emit_others(s, s->acct, ev_simple(EV_SETTINGS_CHANGED));
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_synced_settings(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        Synced *y = &s->acct->synced;
        W w = { 0 };
        w_u8(&w, y->read_receipts);
        w_u8(&w, y->typing);
        w_u8(&w, y->link_previews >= 0);
        if (y->link_previews >= 0) w_u8(&w, y->link_previews);
        w_u32(&w, y->default_timer);
        w_u32(&w, (uint32_t)y->notification_preview);
        w_u32(&w, y->n_pack_order);
        for (uint32_t i = 0; i < y->n_pack_order; i++) w_str(&w, y->pack_order[i]);
        w_u32(&w, y->n_hidden_packs);
        for (uint32_t i = 0; i < y->n_hidden_packs; i++) w_str(&w, y->hidden_packs[i]);
        w_u8(&w, y->relay_only);
        w_u8(&w, y->unlisted);
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_synced_settings(uint64_t ptr, RustBuffer settings) {
    Synced n = { 0 };
    R rd = r_of(settings);
    n.read_receipts = r_u8(&rd) != 0;
    n.typing = r_u8(&rd) != 0;
    n.link_previews = r_u8(&rd) ? r_u8(&rd) != 0 : -1;
    n.default_timer = r_u32(&rd);
    n.notification_preview = (int32_t)r_u32(&rd);
    n.pack_order = r_str_list(&rd, &n.n_pack_order);
    n.hidden_packs = r_str_list(&rd, &n.n_hidden_packs);
    n.relay_only = r_u8(&rd) != 0;
    n.unlisted = r_u8(&rd) != 0;
    int bad = rd.bad;
    rb_free(settings);
    BEGIN
    if (bad) res_err(&r, E_INVALID, "the settings could not be read");
    else if (need_account(s, &r)) {
        Synced *y = &s->acct->synced;
        free_str_list(y->pack_order, y->n_pack_order);
        free_str_list(y->hidden_packs, y->n_hidden_packs);
        *y = n;
        n.pack_order = n.hidden_packs = NULL;
        n.n_pack_order = n.n_hidden_packs = 0;
        emit_others(s, s->acct, ev_simple(EV_SETTINGS_CHANGED));
    }
    free_str_list(n.pack_order, n.n_pack_order);
    free_str_list(n.hidden_packs, n.n_hidden_packs);
    END_ASYNC
}

/* ---- contacts and chats ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_lookup_username(uint64_t ptr, RustBuffer username) {
    char *typed = top_str(username);
    BEGIN
    char *u = username_normalize(typed);
    if (need_account(s, &r)) {
        Account *a = u ? account_by_username(u) : NULL;
        if (!u) res_err(&r, E_INVALID, USERNAME_RULES);
        else if (!a) res_err(&r, E_NOT_FOUND, NULL);
        else {
            W w = { 0 };
            w_bytes(&w, a->id, ID_LEN);
            res_buf(&r, &w);
        }
    }
    free(u); free(typed);
    END_ASYNC
}

static uint64_t last_at(Store *s, Conv *cv) {
    Msg *m = conv_last(s, cv->peer);
    return m ? m->sent_at : 0;
}

/* Conversations, newest activity first; blocked_only for the blocked list. */
static void write_convs(Store *s, W *w, int items, int blocked_only) {
    size_t n = 0;
    Conv **sorted = malloc((s->convs.n + 1) * sizeof *sorted);
    for (size_t i = 0; i < s->convs.n; i++) {
        Conv *cv = s->convs.v[i];
        if (blocked_only && !cv->blocked) continue;
        size_t j = n++;
        while (j > 0 && last_at(s, sorted[j - 1]) < last_at(s, cv)) { sorted[j] = sorted[j - 1]; j--; }
        sorted[j] = cv;
    }
    w_u32(w, (uint32_t)n);
    for (size_t i = 0; i < n; i++) {
        if (items) w_chat_item(w, s, sorted[i]);
        else w_conversation(w, s, sorted[i]);
    }
    free(sorted);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_conversations(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) { W w = { 0 }; write_convs(s, &w, 0, 0); res_buf(&r, &w); }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_chat_list(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) { W w = { 0 }; write_convs(s, &w, 1, 0); res_buf(&r, &w); }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_blocked_contacts(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) { W w = { 0 }; write_convs(s, &w, 0, 1); res_buf(&r, &w); }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_contact(uint64_t ptr, RustBuffer peer) {
    size_t n;
    uint8_t *id = top_bytes(peer, &n);
    BEGIN
    if (need_account(s, &r)) {
        Conv *cv = n == ID_LEN ? conv_find(s, id) : NULL;
        W w = { 0 };
        w_u8(&w, cv != NULL);
        if (cv) w_conversation(&w, s, cv);
        res_buf(&r, &w);
    }
    free(id);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_accept(uint64_t ptr, RustBuffer peer) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) {
        Conv *cv = conv_find(s, p->id);
        if (!cv) res_err(&r, E_NOT_FOUND, NULL);
        else cv->accepted = 1;
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_blocked(uint64_t ptr, RustBuffer peer, int8_t blocked) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) conv_get(s, p->id)->blocked = blocked != 0;
    END_ASYNC
}

static void set_muted(Store *s, Account *p, uint64_t until, Res *r) {
    if (need_account(s, r) && p) conv_get(s, p->id)->muted_until = until;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_muted(uint64_t ptr, RustBuffer peer, int64_t until_ms) {
    BEGIN
    set_muted(s, peer_arg(peer, &r), (uint64_t)until_ms, &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_conversation_muted(uint64_t ptr, RustBuffer conversation,
                                                                          int64_t until_ms) {
    BEGIN
    set_muted(s, conversation_arg(conversation, &r), (uint64_t)until_ms, &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_chat_state(uint64_t ptr, RustBuffer conversation,
                                                                   RustBuffer state) {
    R rd = r_of(state);
    int pinned = r_u8(&rd), archived = r_u8(&rd), marked = r_u8(&rd);
    char *wallpaper = r_str(&rd);
    rb_free(state);
    BEGIN
    Account *p = conversation_arg(conversation, &r);
    if (need_account(s, &r) && p) {
        Conv *cv = conv_get(s, p->id);
        cv->pinned = pinned; cv->archived = archived; cv->marked_unread = marked;
        free(cv->wallpaper);
        cv->wallpaper = wallpaper;
        wallpaper = NULL;
    }
    free(wallpaper);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_chat(uint64_t ptr, RustBuffer peer) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) conv_remove(s, p->id);
    END_ASYNC
}

/* ---- messages ---- */

/* Puts a copy of m into every other store it belongs to: the peer's devices (unless the peer
 * blocked us) and our own other devices. Returns whether a peer device got it. */
static int deliver(Store *s, Msg *m, uint32_t timer_for_peer) {
    Account *me = s->acct, *peer = account_by_id(m->peer, ID_LEN);
    int delivered = 0;
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t == s || !t->acct) continue;
        Msg *x;
        if (t->acct == peer && peer != me) {
            Conv *tc = conv_find(t, me->id);
            if (tc && tc->blocked) continue;
            if (!tc) tc = conv_get(t, me->id);
            if (m->kind == K_TIMER_CHANGED) tc->expire_timer = timer_for_peer;
            x = msg_add(t, me->id, me->id, 0, m->uid);
            x->status = ST_RECEIVED;
            tc->unread++;
            delivered = 1;
        } else if (t->acct == me) {
            Conv *tc = conv_get(t, m->peer);
            tc->accepted = 1;
            if (m->kind == K_TIMER_CHANGED) tc->expire_timer = timer_for_peer;
            x = msg_add(t, m->peer, me->id, 1, m->uid);
            x->status = m->status;
        } else {
            continue;
        }
        x->kind = m->kind;
        x->body = xstrdup(m->body);
        x->sent_at = m->sent_at;
        x->received_at = now_ms();
        x->expire_timer = m->expire_timer;
        x->expires_at = m->expires_at;
        x->reply_uid = m->reply_uid;
        Conv *tc = conv_find(t, x->peer);
        emit_store(t, ev_new_message(x->peer, x->id, !tc->accepted));
    }
    return delivered;
}

static void set_status_everywhere(uint64_t uid, Account *author, int status) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        Msg *x = t->acct == author ? msg_find_uid(t, uid) : NULL;
        if (x && x->outgoing) x->status = status;
    }
}

static void send_text(Store *s, Account *p, char *body, int has_reply, int64_t reply_to, Res *r) {
    if (!need_account(s, r) || !p) return;
    Msg *q = has_reply ? msg_find(s, reply_to) : NULL;
    if (has_reply && !q) { res_err(r, E_NOT_FOUND, NULL); return; }
    Conv *cv = conv_get(s, p->id);
    cv->accepted = 1;
    Msg *m = msg_add(s, p->id, s->acct->id, 1, ++g_uid);
    m->body = xstrdup(body);
    m->sent_at = m->received_at = now_ms();
    m->status = ST_SENT;
    m->expire_timer = cv->expire_timer;
    m->expires_at = cv->expire_timer ? m->sent_at + (uint64_t)cv->expire_timer * 1000 : 0;
    m->reply_uid = q ? q->uid : 0;
    if (deliver(s, m, cv->expire_timer)) {
        m->status = ST_DELIVERED;
        set_status_everywhere(m->uid, s->acct, ST_DELIVERED);
    }
    W w = { 0 };
    w_message(&w, s, m);
    res_buf(r, &w);
}

static int64_t opt_i64(RustBuffer b, int *has) {
    R rd = r_of(b);
    *has = r_u8(&rd);
    int64_t v = *has ? (int64_t)r_u64(&rd) : 0;
    rb_free(b);
    return v;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_text(uint64_t ptr, RustBuffer peer, RustBuffer body,
                                                             RustBuffer reply_to) {
    char *text = top_str(body);
    int has;
    int64_t reply = opt_i64(reply_to, &has);
    BEGIN
    send_text(s, peer_arg(peer, &r), text, has, reply, &r);
    free(text);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_text_to(uint64_t ptr, RustBuffer conversation, RustBuffer body,
                                                                RustBuffer reply_to) {
    char *text = top_str(body);
    int has;
    int64_t reply = opt_i64(reply_to, &has);
    BEGIN
    send_text(s, conversation_arg(conversation, &r), text, has, reply, &r);
    free(text);
    END_ASYNC
}

static void list_messages(Store *s, Account *p, uint32_t limit, Res *r) {
    if (!need_account(s, r) || !p) return;
    size_t total = 0;
    for (size_t i = 0; i < s->msgs.n; i++)
        total += !memcmp(((Msg *)s->msgs.v[i])->peer, p->id, ID_LEN);
    size_t skip = total > limit ? total - limit : 0, n = total - skip;
    W w = { 0 };
    w_u32(&w, (uint32_t)n);
    for (size_t i = 0; i < s->msgs.n; i++) {
        Msg *m = s->msgs.v[i];
        if (memcmp(m->peer, p->id, ID_LEN)) continue;
        if (skip) { skip--; continue; }
        w_message(&w, s, m);
    }
    res_buf(r, &w);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_messages(uint64_t ptr, RustBuffer peer, int32_t limit) {
    BEGIN
    list_messages(s, peer_arg(peer, &r), (uint32_t)limit, &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_conversation_messages(uint64_t ptr, RustBuffer conversation,
                                                                         int32_t limit) {
    BEGIN
    list_messages(s, conversation_arg(conversation, &r), (uint32_t)limit, &r);
    END_ASYNC
}

/* Reading a chat clears its unread count on all our devices and, when both sides allow read
 * receipts, marks the sender's copies READ. */
static void mark_read(Store *s, Account *p, Res *r) {
    if (!need_account(s, r) || !p) return;
    Account *me = s->acct;
    int receipts = me->synced.read_receipts && p->synced.read_receipts;
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct != me) continue;
        Conv *cv = conv_find(t, p->id);
        if (!cv) continue;
        cv->unread = 0;
        cv->marked_unread = 0;
        for (size_t j = 0; j < t->msgs.n; j++) {
            Msg *m = t->msgs.v[j];
            if (m->outgoing || m->status != ST_RECEIVED || memcmp(m->peer, p->id, ID_LEN)) continue;
            m->status = ST_SEEN;
            if (!receipts || t != s) continue;
            for (size_t k = 0; k < g_stores.n; k++) {
                Store *u = g_stores.v[k];
                Msg *x = u->acct == p ? msg_find_uid(u, m->uid) : NULL;
                if (!x || !x->outgoing || x->status == ST_READ) continue;
                x->status = ST_READ;
                emit_store(u, ev_peer_id(EV_MESSAGE_UPDATED, x->peer, x->id));
            }
        }
    }
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_mark_read(uint64_t ptr, RustBuffer peer) {
    BEGIN
    mark_read(s, peer_arg(peer, &r), &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_mark_conversation_read(uint64_t ptr, RustBuffer conversation) {
    BEGIN
    mark_read(s, conversation_arg(conversation, &r), &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_expire_timer(uint64_t ptr, RustBuffer peer, int32_t seconds) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) {
        Conv *cv = conv_get(s, p->id);
        cv->expire_timer = (uint32_t)seconds;
        Msg *m = msg_add(s, p->id, s->acct->id, 1, ++g_uid);
        m->kind = K_TIMER_CHANGED;
        m->body = xstrdup("");
        m->sent_at = m->received_at = now_ms();
        m->status = ST_SENT;
        m->expire_timer = (uint32_t)seconds;
        if (deliver(s, m, (uint32_t)seconds)) {
            m->status = ST_DELIVERED;
            set_status_everywhere(m->uid, s->acct, ST_DELIVERED);
        }
        r.scalar = (uint32_t)seconds;
    }
    END_ASYNC
}

/* Applies fn to every copy of message id (found in store s) across all stores, raising
 * MessageUpdated on the other stores. */
typedef void (*MsgFn)(Msg *x, Account *me, const char *arg);
static void each_copy(Store *s, Msg *m, MsgFn fn, const char *arg) {
    Account *peer = account_by_id(m->peer, ID_LEN);
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct != s->acct && t->acct != peer) continue;
        Msg *x = msg_find_uid(t, m->uid);
        if (!x) continue;
        fn(x, s->acct, arg);
        if (t != s) emit_store(t, ev_peer_id(EV_MESSAGE_UPDATED, x->peer, x->id));
    }
}

static void do_edit(Msg *x, Account *me, const char *body) {
    (void)me;
    free(x->body);
    x->body = xstrdup(body);
    x->edited = 1;
}

static void do_react(Msg *x, Account *me, const char *emoji) {
    for (size_t i = 0; i < x->reactions.n; i++) {
        Reaction *o = x->reactions.v[i];
        if (!memcmp(o->who, me->id, ID_LEN)) {
            free(o->emoji);
            free(o);
            vec_del(&x->reactions, i);
            break;
        }
    }
    if (*emoji) {
        Reaction *o = calloc(1, sizeof *o);
        memcpy(o->who, me->id, ID_LEN);
        o->emoji = xstrdup(emoji);
        vec_push(&x->reactions, o);
    }
}

static void do_delete(Msg *x, Account *me, const char *arg) {
    (void)me; (void)arg;
    free(x->body);
    x->body = xstrdup("");
    x->deleted = 1;
    for (size_t i = x->reactions.n; i-- > 0;) {
        Reaction *o = x->reactions.v[i];
        free(o->emoji);
        free(o);
        vec_del(&x->reactions, i);
    }
}

static Msg *own_message(Store *s, int64_t id, Res *r) {
    Msg *m = need_account(s, r) ? msg_find(s, id) : NULL;
    if (!r->code && !m) res_err(r, E_NOT_FOUND, NULL);
    else if (m && (!m->outgoing || m->deleted || m->kind != K_TEXT)) {
        res_err(r, E_INVALID, "only your own messages can be changed");
        m = NULL;
    }
    return m;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_edit_message(uint64_t ptr, int64_t message_id, RustBuffer body) {
    char *text = top_str(body);
    BEGIN
    Msg *m = own_message(s, message_id, &r);
    if (m) each_copy(s, m, do_edit, text);
    free(text);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_for_everyone(uint64_t ptr, int64_t message_id) {
    BEGIN
    Msg *m = own_message(s, message_id, &r);
    if (m) each_copy(s, m, do_delete, NULL);
    END_ASYNC
}

/* Sets our reaction; none (or an empty one) clears it. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_react(uint64_t ptr, int64_t message_id, RustBuffer emoji) {
    char *e = top_opt_str(emoji);
    BEGIN
    Msg *m = need_account(s, &r) ? msg_find(s, message_id) : NULL;
    if (!r.code && !m) res_err(&r, E_NOT_FOUND, NULL);
    else if (m) each_copy(s, m, do_react, e ? e : "");
    free(e);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_for_me(uint64_t ptr, int64_t message_id) {
    BEGIN
    if (need_account(s, &r)) {
        size_t i = 0;
        while (i < s->msgs.n && ((Msg *)s->msgs.v[i])->id != message_id) i++;
        if (i == s->msgs.n) res_err(&r, E_NOT_FOUND, NULL);
        else {
            msg_free(s->msgs.v[i]);
            vec_del(&s->msgs, i);
        }
    }
    END_ASYNC
}

static void typing(Store *s, Account *p, int started, Res *r) {
    if (!need_account(s, r) || !p || !s->acct->synced.typing) return;
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        Conv *tc = t->acct == p && p != s->acct ? conv_find(t, s->acct->id) : NULL;
        if (tc && !tc->blocked) emit_store(t, ev_peer_flag(EV_TYPING, s->acct->id, started));
    }
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_typing(uint64_t ptr, RustBuffer peer, int8_t started) {
    BEGIN
    typing(s, peer_arg(peer, &r), started, &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_conversation_typing(uint64_t ptr, RustBuffer conversation,
                                                                           int8_t started) {
    BEGIN
    typing(s, conversation_arg(conversation, &r), started, &r);
    END_ASYNC
}

/* ---- calls ---- */

static uint64_t fnv64(const char *a, const char *b) {
    uint64_t h = 1469598103934665603ULL;
    for (; *a; a++) h = (h ^ (uint8_t)*a) * 1099511628211ULL;
    for (; *b; b++) h = (h ^ (uint8_t)*b) * 1099511628211ULL;
    return h;
}

/* TURN on the host the server URL names; short-lived credentials derived from the account. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_turn_credentials(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        const char *url = s->server_url ? s->server_url : "";
        const char *h = strstr(url, "://");
        h = h ? h + 3 : url;
        size_t hl = strcspn(h, ":/?#");
        if (hl == 0) res_err(&r, E_NETWORK, "the server URL names no host");
        else {
            char host[512], user[128], key[64], u1[600], u2[640];
            snprintf(host, sizeof host, "%.*s", (int)hl, h);
            char *id = hex(s->acct->id, 8);
            const uint64_t ttl = 86400;
            snprintf(user, sizeof user, "%llu:%s", (unsigned long long)(now_ms() / 1000 + ttl), id);
            char *ident = hex(s->acct->identity, ID_LEN);
            snprintf(key, sizeof key, "%016llx", (unsigned long long)fnv64(user, ident));
            free(id); free(ident);
            snprintf(u1, sizeof u1, "turn:%s:3478", host);
            snprintf(u2, sizeof u2, "turn:%s:3478?transport=tcp", host);
            W w = { 0 };
            w_u32(&w, 2);
            w_str(&w, u1);
            w_str(&w, u2);
            w_str(&w, user);
            w_str(&w, key);
            w_u64(&w, ttl);
            res_buf(&r, &w);
        }
    }
    END_ASYNC
}

/* Relayed as IceEvent.Call to the peer's devices and to our own other devices. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_call(uint64_t ptr, RustBuffer peer, RustBuffer message) {
    size_t n;
    uint8_t *msg = top_bytes(message, &n);
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) {
        Account *me = s->acct;
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            if (t == s) continue;
            if (t->acct == p && p != me) {
                Conv *tc = conv_find(t, me->id);
                if (tc && tc->blocked) continue;
            } else if (t->acct != me) {
                continue;
            }
            emit_store(t, ev_call(me->id, s->device_no, msg, n));
        }
    }
    free(msg);
    END_ASYNC
}

EXPORT int64_t uniffi_ice_ffi_fn_method_iceclient_record_call(uint64_t ptr, RustBuffer entry, RustCallStatus *st) {
    CallEntry *e = calloc(1, sizeof *e);
    R rd = r_of(entry);
    r_u64(&rd);                                    /* id: assigned here */
    size_t n;
    uint8_t *peer = r_bytes(&rd, &n);
    e->call_id = r_u64(&rd);
    e->video = r_u8(&rd);
    e->outgoing = r_u8(&rd);
    e->started_at = r_u64(&rd);
    e->duration = r_u32(&rd);
    e->missed = r_u8(&rd);
    e->outcome = (int32_t)r_u32(&rd);
    int bad = rd.bad || n != ID_LEN;
    if (!bad) memcpy(e->peer, peer, ID_LEN);
    free(peer);
    rb_free(entry);
    BEGIN
    if (bad) res_err(&r, E_INVALID, "the call entry could not be read");
    else if (need_account(s, &r)) {
        e->id = s->next_call_id++;
        vec_push(&s->calls, e);
        r.scalar = e->id;
        e = NULL;
    }
    free(e);
    END_SYNC
    return r.scalar;
}

static void write_calls(Store *s, const uint8_t *peer, uint32_t limit, Res *r) {
    size_t n = 0;
    W body = { 0 };
    for (size_t i = s->calls.n; i-- > 0 && n < limit;) {
        CallEntry *e = s->calls.v[i];
        if (peer && memcmp(e->peer, peer, ID_LEN)) continue;
        w_call_entry(&body, e);
        n++;
    }
    W w = { 0 };
    w_u32(&w, (uint32_t)n);
    w_raw(&w, body.d, body.len);
    free(body.d);
    res_buf(r, &w);
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_iceclient_call_history(uint64_t ptr, int32_t limit, RustCallStatus *st) {
    BEGIN
    if (need_account(s, &r)) write_calls(s, NULL, (uint32_t)limit, &r);
    RET_BUF;
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_iceclient_call_log(uint64_t ptr, RustBuffer peer, int32_t limit,
                                                              RustCallStatus *st) {
    size_t n;
    uint8_t *id = top_bytes(peer, &n);
    BEGIN
    if (need_account(s, &r)) {
        if (n != ID_LEN) res_err(&r, E_NOT_FOUND, NULL);
        else write_calls(s, id, (uint32_t)limit, &r);
    }
    free(id);
    RET_BUF;
}

EXPORT void uniffi_ice_ffi_fn_method_iceclient_delete_call_history(uint64_t ptr, RustBuffer id, RustCallStatus *st) {
    int has;
    int64_t which = opt_i64(id, &has);
    BEGIN
    if (need_account(s, &r)) {
        for (size_t i = s->calls.n; i-- > 0;) {
            CallEntry *e = s->calls.v[i];
            if (has && e->id != which) continue;
            free(e);
            vec_del(&s->calls, i);
        }
    }
    END_SYNC
}

/* ---- not served yet: answered with IceError.Internal ---- */

#define NOT_SERVED(name, params, drop)                                           \
    EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_##name params {          \
        drop;                                                                    \
        BEGIN                                                                    \
        res_not_served(&r, #name);                                               \
        END_ASYNC                                                                \
    }
#define B RustBuffer
#define P uint64_t ptr

NOT_SERVED(accept_identity_change, (P, B a), rb_free(a))
NOT_SERVED(add_group_members, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(answer_join_request, (P, B a, B b, int8_t x), rb_free(a); rb_free(b); (void)x)
NOT_SERVED(begin_link, (P), (void)0)
NOT_SERVED(cancel_history, (P), (void)0)
NOT_SERVED(check_verification_qr, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(close_view_once, (P, int64_t x), (void)x)
NOT_SERVED(create_group, (P, B a), rb_free(a))
NOT_SERVED(delete_account, (P), (void)0)
NOT_SERVED(delete_push_token, (P), (void)0)
NOT_SERVED(device_allowance, (P), (void)0)
NOT_SERVED(devices, (P), (void)0)
NOT_SERVED(download_attachment, (P, int64_t x), (void)x)
NOT_SERVED(edit_group_info, (P, B a, B b, B c_), rb_free(a); rb_free(b); rb_free(c_))
NOT_SERVED(estimate_history, (P, B a), rb_free(a))
NOT_SERVED(forward_message, (P, int64_t x, B a), (void)x; rb_free(a))
NOT_SERVED(forward_message_to, (P, int64_t x, B a), (void)x; rb_free(a))
NOT_SERVED(group, (P, B a), rb_free(a))
NOT_SERVED(group_invite_link, (P, B a), rb_free(a))
NOT_SERVED(group_join_requests, (P, B a), rb_free(a))
NOT_SERVED(group_receipts, (P, int64_t x), (void)x)
NOT_SERVED(groups, (P), (void)0)
NOT_SERVED(join_request_status, (P, B a), rb_free(a))
NOT_SERVED(leave_group, (P, B a), rb_free(a))
NOT_SERVED(link_device, (P, B a), rb_free(a))
NOT_SERVED(link_device_with, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(mark_voice_played, (P, int64_t x), (void)x)
NOT_SERVED(open_view_once, (P, int64_t x), (void)x)
NOT_SERVED(preview_group_link, (P, B a), rb_free(a))
NOT_SERVED(profiles, (P, B a), rb_free(a))
NOT_SERVED(readd_group_member, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(remove_device, (P, int16_t x), (void)x)
NOT_SERVED(remove_group_members, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(rename_this_device, (P, B a), rb_free(a))
NOT_SERVED(repair_group, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(request_history, (P), (void)0)
NOT_SERVED(request_to_join_group, (P, B a), rb_free(a))
NOT_SERVED(reset_group_invite_link, (P, B a), rb_free(a))
NOT_SERVED(respond_group_request, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(retry_pending_members, (P, B a), rb_free(a))
NOT_SERVED(safety_number, (P, B a), rb_free(a))
NOT_SERVED(send_files, (P, B a, B b, B c_, B d, int8_t x), rb_free(a); rb_free(b); rb_free(c_); rb_free(d); (void)x)
NOT_SERVED(send_files_to, (P, B a, B b, B c_, B d, int8_t x), rb_free(a); rb_free(b); rb_free(c_); rb_free(d); (void)x)
NOT_SERVED(send_history, (P, int16_t x, B a), (void)x; rb_free(a))
NOT_SERVED(send_sticker, (P, B a, B b, B c_, B d, B e), rb_free(a); rb_free(b); rb_free(c_); rb_free(d); rb_free(e))
NOT_SERVED(send_sticker_to, (P, B a, B b, B c_, B d, B e), rb_free(a); rb_free(b); rb_free(c_); rb_free(d); rb_free(e))
NOT_SERVED(set_group_admin, (P, B a, B b, int8_t x), rb_free(a); rb_free(b); (void)x)
NOT_SERVED(set_group_expire_timer, (P, B a, int32_t x), rb_free(a); (void)x)
NOT_SERVED(set_group_invite_link, (P, B a, int8_t x), rb_free(a); (void)x)
NOT_SERVED(set_group_photo, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(set_group_settings, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(set_push_token, (P, B a, B b), rb_free(a); rb_free(b))
NOT_SERVED(set_verified, (P, B a, int8_t x), rb_free(a); (void)x)
NOT_SERVED(sync_groups, (P), (void)0)
NOT_SERVED(unlink_this_device, (P), (void)0)

/* ---- LinkRequest (linking is not served yet) ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_clone_linkrequest(uint64_t handle, RustCallStatus *st) {
    (void)st;
    return handle;
}

EXPORT void uniffi_ice_ffi_fn_free_linkrequest(uint64_t handle, RustCallStatus *st) {
    (void)handle; (void)st;
}

EXPORT RustBuffer uniffi_ice_ffi_fn_method_linkrequest_qr(uint64_t handle, RustCallStatus *st) {
    (void)handle;
    st->code = 1;
    st->error_buf = ice_error(E_INTERNAL, "linkrequest_qr is not served by the stand-in core yet");
    RustBuffer none = { 0 };
    return none;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_linkrequest_complete(uint64_t handle, RustBuffer platform) {
    (void)handle;
    rb_free(platform);
    Res r = { 0 };
    state_lock();
    res_not_served(&r, "linkrequest_complete");
    return call_end_async(&r);
}
