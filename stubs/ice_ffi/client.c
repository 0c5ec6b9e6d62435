/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * The IceClient object: constructor, start/stop, account, profile, settings, licence, contacts,
 * safety numbers, messages (text, files, stickers, view-once, forwards) to 1:1 chats and groups,
 * and calls, all computed from the in-memory state of state.c. Several clients in one process
 * share that state, so a message or call signal for an account held by another client is
 * delivered to it and raised there as an event. Groups live in groups.c, devices in devices.c.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <ctype.h>
#include "ice_ffi.h"

static const char *USERNAME_RULES = "username must be 3–32 characters: a–z, 0–9, dot, underscore";
static uint64_t g_uid;

/* The licence tiers this stand-in server knows; every redeemed key is refused, so accounts stay free. */
static const struct { const char *tier; int32_t max_devices, max_file_mb, max_members; } TIERS[] = {
    { "free", 3, 100, 100 },
};

static const char *signup_mode(void) {
    const char *m = getenv("ICE_FFI_SIGNUP_MODE");
    return m && *m ? m : "open";
}

uint64_t next_uid(void) { return ++g_uid; }

Account *need_account(Store *s, Res *r) {
    if (!s->acct) res_err(r, E_NO_ACCOUNT, NULL);
    return s->acct;
}

/* A peer argument (ByteArray): the account it names, or NotFound. */
Account *peer_arg(RustBuffer b, Res *r) {
    size_t n;
    uint8_t *id = top_bytes(b, &n);
    Account *a = account_by_id(id, n);
    free(id);
    if (!a && !r->code) res_err(r, E_NOT_FOUND, NULL);
    return a;
}

/* A ConversationId argument: the peer account of a 1:1 chat or a group, or NotFound. */
Target conversation_arg(RustBuffer b, Res *r) {
    R rd = r_of(b);
    uint32_t tag = r_u32(&rd);
    size_t n;
    uint8_t *id = r_bytes(&rd, &n);
    Target t = { 0 };
    if (tag == 1) t.peer = account_by_id(id, n);
    if (tag == 2) t.group = group_by_id(id, n);
    t.id = t.peer ? t.peer->id : t.group ? t.group->id : NULL;
    free(id);
    rb_free(b);
    if (!t.id && !r->code) res_err(r, E_NOT_FOUND, NULL);
    return t;
}

static Target peer_target(Account *p) {
    Target t = { p, NULL, p ? p->id : NULL };
    return t;
}

void emit_others(Store *except, const Account *a, RustBuffer ev) { emit_account(a, except, ev); }

char *hex(const uint8_t *p, size_t n) {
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
    w_id(w, s->acct->id);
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
        do rand_bytes(a->id, ACCT_ID_LEN); while (account_by_id(a->id, ACCT_ID_LEN));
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
        w_id(&w, a->id);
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
static char *copy_avatar(Store *s, const char *from) { return file_copy(from, s->files_dir, "profile", from); }

size_t utf8_len(const char *p) {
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

uint32_t tier_max_devices(const Account *a) { return (uint32_t)TIERS[tier_row(a->tier)].max_devices; }
uint32_t tier_max_members(const Account *a) { return (uint32_t)TIERS[tier_row(a->tier)].max_members; }
static uint32_t tier_file_mb(const Account *a) { return (uint32_t)TIERS[tier_row(a->tier)].max_file_mb; }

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
            w_id(&w, a->id);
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

/* Conversations, newest activity first; blocked_only for the blocked list. Groups are chats
 * (items) but not contacts. */
static void write_convs(Store *s, W *w, int items, int blocked_only) {
    size_t n = 0;
    Conv **sorted = malloc((s->convs.n + 1) * sizeof *sorted);
    for (size_t i = 0; i < s->convs.n; i++) {
        Conv *cv = s->convs.v[i];
        if (blocked_only && !cv->blocked) continue;
        if (cv->is_group && !items) continue;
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
        Conv *cv = n == id_len(id) ? conv_find(s, id) : NULL;
        if (cv && cv->is_group) cv = NULL;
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

/* This device's chat with t: a 1:1 chat is made when missing, a group chat must exist here. */
static Conv *chat_of(Store *s, Target t, Res *r) {
    if (!need_account(s, r) || !t.id) return NULL;
    Conv *cv = t.peer ? conv_get(s, t.id) : conv_find(s, t.id);
    if (!cv) res_err(r, E_NOT_FOUND, NULL);
    return cv;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_muted(uint64_t ptr, RustBuffer peer, int64_t until_ms) {
    BEGIN
    Conv *cv = chat_of(s, peer_target(peer_arg(peer, &r)), &r);
    if (cv) cv->muted_until = (uint64_t)until_ms;
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_conversation_muted(uint64_t ptr, RustBuffer conversation,
                                                                          int64_t until_ms) {
    BEGIN
    Conv *cv = chat_of(s, conversation_arg(conversation, &r), &r);
    if (cv) cv->muted_until = (uint64_t)until_ms;
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_chat_state(uint64_t ptr, RustBuffer conversation,
                                                                   RustBuffer state) {
    R rd = r_of(state);
    int pinned = r_u8(&rd), archived = r_u8(&rd), marked = r_u8(&rd);
    char *wallpaper = r_str(&rd);
    rb_free(state);
    BEGIN
    Conv *cv = chat_of(s, conversation_arg(conversation, &r), &r);
    if (cv) {
        cv->pinned = pinned; cv->archived = archived; cv->marked_unread = marked;
        free(cv->wallpaper);
        cv->wallpaper = wallpaper;
        wallpaper = NULL;
    }
    free(wallpaper);
    END_ASYNC
}

/* A 1:1 chat, or a group chat this device holds (its messages go; membership is left alone). */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_chat(uint64_t ptr, RustBuffer peer) {
    size_t n;
    uint8_t *id = top_bytes(peer, &n);
    BEGIN
    Conv *cv = n == id_len(id) ? conv_find(s, id) : NULL;
    Account *p = account_by_id(id, n);
    if (need_account(s, &r)) {
        if (!p && !(cv && cv->is_group)) res_err(&r, E_NOT_FOUND, NULL);
        else conv_remove(s, id);
    }
    free(id);
    END_ASYNC
}

/* ---- messages ---- */

static RustBuffer ev_arrived(const Msg *x, int request) {
    W w = { 0 };
    w_u32(&w, x->group ? EV_GROUP_MESSAGE : EV_NEW_MESSAGE);
    w_id(&w, x->peer);
    w_u64(&w, (uint64_t)x->id);
    w_u8(&w, request != 0);
    return w_finish(&w);
}

/* Puts a copy of m into every other store it belongs to: the peer's devices, or the devices of
 * the group's other members (unless they blocked us), and our own other devices. Our devices hold
 * the attachments as local files; the others' copies wait for downloadAttachment (voice notes
 * arrive downloaded). Returns whether another account's device got it. */
int deliver(Store *s, Msg *m, uint32_t timer_for_peer) {
    Account *me = s->acct, *peer = m->group ? NULL : account_by_id(m->peer, ACCT_ID_LEN);
    Group *g = m->group ? group_by_id(m->peer, ID_LEN) : NULL;
    int delivered = 0;
    if (g) {
        m->of = 0;
        for (size_t i = 0; i < g->members.n; i++) m->of += memcmp(((Member *)g->members.v[i])->id, me->id, ID_LEN) != 0;
    }
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t == s || !t->acct) continue;
        Msg *x;
        Conv *tc;
        if (g ? t->acct != me && group_member(g, t->acct->id) : t->acct == peer && peer != me) {
            Conv *bc = conv_find(t, me->id);
            if (bc && bc->blocked) continue;
            tc = g ? group_conv(t, g) : conv_get(t, me->id);
            if (m->kind == K_TIMER_CHANGED) tc->expire_timer = timer_for_peer;
            x = msg_add(t, g ? m->peer : me->id, me->id, 0, m->uid);
            msg_copy_content(t, x, m, 0);
            x->status = ST_RECEIVED;
            tc->unread++;
            delivered = 1;
        } else if (t->acct == me) {
            tc = g ? group_conv(t, g) : conv_get(t, m->peer);
            if (!g) tc->accepted = 1;
            if (m->kind == K_TIMER_CHANGED) tc->expire_timer = timer_for_peer;
            x = msg_add(t, m->peer, me->id, 1, m->uid);
            msg_copy_content(t, x, m, 1);
            x->status = m->status;
        } else {
            continue;
        }
        x->received_at = now_ms();
        emit_store(t, ev_arrived(x, !tc->accepted));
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

/* A new outgoing message to t (empty, with its reply and timer set), or NULL with the error set
 * when it may not go there. */
static Msg *msg_begin(Store *s, Target t, int has_reply, int64_t reply_to, Res *r) {
    if (!need_account(s, r) || !t.id) return NULL;
    Msg *q = has_reply ? msg_find(s, reply_to) : NULL;
    if (has_reply && !q) { res_err(r, E_NOT_FOUND, NULL); return NULL; }
    uint32_t timer;
    if (t.group) {
        if (!group_may_send(s, t.group, r)) return NULL;
        timer = t.group->expire_timer;
    } else {
        Conv *cv = conv_get(s, t.id);
        cv->accepted = 1;
        timer = cv->expire_timer;
    }
    Msg *m = msg_add(s, t.id, s->acct->id, 1, next_uid());
    m->group = t.group != NULL;
    m->body = xstrdup("");
    m->sent_at = m->received_at = now_ms();
    m->status = ST_SENT;
    m->expire_timer = timer;
    m->expires_at = timer ? m->sent_at + (uint64_t)timer * 1000 : 0;
    m->reply_uid = q ? q->uid : 0;
    return m;
}

/* Delivers m; r (when given) answers with our copy. */
static void msg_send(Store *s, Msg *m, Res *r) {
    if (deliver(s, m, m->expire_timer)) {
        m->status = ST_DELIVERED;
        set_status_everywhere(m->uid, s->acct, ST_DELIVERED);
    }
    if (!r) return;
    W w = { 0 };
    w_message(&w, s, m);
    res_buf(r, &w);
}

static void send_text(Store *s, Target t, const char *body, int has_reply, int64_t reply_to, Res *r) {
    Msg *m = msg_begin(s, t, has_reply, reply_to, r);
    if (!m) return;
    free(m->body);
    m->body = xstrdup(body);
    msg_send(s, m, r);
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
    send_text(s, peer_target(peer_arg(peer, &r)), text, has, reply, &r);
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

static void list_messages(Store *s, Target t, uint32_t limit, Res *r) {
    if (!need_account(s, r) || !t.id) return;
    size_t total = 0;
    for (size_t i = 0; i < s->msgs.n; i++)
        total += !memcmp(((Msg *)s->msgs.v[i])->peer, t.id, ID_LEN);
    size_t skip = total > limit ? total - limit : 0, n = total - skip;
    W w = { 0 };
    w_u32(&w, (uint32_t)n);
    for (size_t i = 0; i < s->msgs.n; i++) {
        Msg *m = s->msgs.v[i];
        if (memcmp(m->peer, t.id, ID_LEN)) continue;
        if (skip) { skip--; continue; }
        w_message(&w, s, m);
    }
    res_buf(r, &w);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_messages(uint64_t ptr, RustBuffer peer, int32_t limit) {
    BEGIN
    list_messages(s, peer_target(peer_arg(peer, &r)), (uint32_t)limit, &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_conversation_messages(uint64_t ptr, RustBuffer conversation,
                                                                         int32_t limit) {
    BEGIN
    list_messages(s, conversation_arg(conversation, &r), (uint32_t)limit, &r);
    END_ASYNC
}

/* Reading a chat clears its unread count on all our devices and, when both sides allow read
 * receipts, marks the sender's copies READ (groups: groups.c). */
static void mark_read(Store *s, Target t, Res *r) {
    if (!need_account(s, r) || !t.id) return;
    if (t.group) {
        group_mark_read(s, t.group);
        return;
    }
    Account *me = s->acct, *p = t.peer;
    int receipts = me->synced.read_receipts && p->synced.read_receipts;
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *u = g_stores.v[i];
        if (u->acct != me) continue;
        Conv *cv = conv_find(u, p->id);
        if (!cv) continue;
        cv->unread = 0;
        cv->marked_unread = 0;
        for (size_t j = 0; j < u->msgs.n; j++) {
            Msg *m = u->msgs.v[j];
            if (m->outgoing || m->status != ST_RECEIVED || memcmp(m->peer, p->id, ID_LEN)) continue;
            m->status = ST_SEEN;
            if (!receipts || u != s) continue;
            for (size_t k = 0; k < g_stores.n; k++) {
                Store *v = g_stores.v[k];
                Msg *x = v->acct == p ? msg_find_uid(v, m->uid) : NULL;
                if (!x || !x->outgoing || x->status == ST_READ) continue;
                x->status = ST_READ;
                emit_store(v, ev_peer_id(EV_MESSAGE_UPDATED, x->peer, x->id));
            }
        }
    }
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_mark_read(uint64_t ptr, RustBuffer peer) {
    BEGIN
    mark_read(s, peer_target(peer_arg(peer, &r)), &r);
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
        Msg *m = msg_add(s, p->id, s->acct->id, 1, next_uid());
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

/* Applies fn to every copy of message m (found in store s) across all stores, raising
 * MessageUpdated (GroupMessageUpdated) on the other stores. */
typedef void (*MsgFn)(Msg *x, Account *me, const char *arg);
static void each_copy(Store *s, Msg *m, MsgFn fn, const char *arg) {
    uint64_t uid = m->uid;
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        Msg *x = msg_find_uid(t, uid);
        if (!x) continue;
        fn(x, s->acct, arg);
        if (t != s) emit_store(t, ev_msg(EV_MESSAGE_UPDATED, x));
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

/* arg "admin": a group admin removed someone else's message. */
static void do_delete(Msg *x, Account *me, const char *arg) {
    (void)me;
    free(x->body);
    x->body = xstrdup("");
    x->deleted = 1;
    x->removed_by_admin = arg != NULL;
    for (size_t i = x->reactions.n; i-- > 0;) {
        Reaction *o = x->reactions.v[i];
        free(o->emoji);
        free(o);
        vec_del(&x->reactions, i);
    }
    for (size_t i = 0; i < x->atts.n; i++) att_free(x->atts.v[i]);
    x->atts.n = 0;
    free(x->sticker_pack); free(x->sticker_id); free(x->sticker_emoji);
    x->sticker_pack = x->sticker_id = x->sticker_emoji = NULL;
}

/* A message of ours that may be changed; with admin_may, also another member's message in a
 * group we administer. */
static Msg *own_message(Store *s, int64_t id, int admin_may, Res *r) {
    Msg *m = need_account(s, r) ? msg_find(s, id) : NULL;
    if (!r->code && !m) res_err(r, E_NOT_FOUND, NULL);
    else if (m && (m->deleted || m->kind != K_TEXT ||
                   (!m->outgoing && !(admin_may && m->group && group_is_admin(group_by_id(m->peer, ID_LEN), s->acct))))) {
        res_err(r, E_INVALID, "only your own messages can be changed");
        m = NULL;
    }
    return m;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_edit_message(uint64_t ptr, int64_t message_id, RustBuffer body) {
    char *text = top_str(body);
    BEGIN
    Msg *m = own_message(s, message_id, 0, &r);
    if (m) each_copy(s, m, do_edit, text);
    free(text);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_delete_for_everyone(uint64_t ptr, int64_t message_id) {
    BEGIN
    Msg *m = own_message(s, message_id, 1, &r);
    if (m) each_copy(s, m, do_delete, m->outgoing ? NULL : "admin");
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

static void typing(Store *s, Target t, int started, Res *r) {
    if (!need_account(s, r) || !t.id || !s->acct->synced.typing) return;
    if (t.group) {
        group_typing(s, t.group, started);
        return;
    }
    Account *p = t.peer;
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *u = g_stores.v[i];
        Conv *tc = u->acct == p && p != s->acct ? conv_find(u, s->acct->id) : NULL;
        if (tc && !tc->blocked) emit_store(u, ev_peer_flag(EV_TYPING, s->acct->id, started));
    }
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_typing(uint64_t ptr, RustBuffer peer, int8_t started) {
    BEGIN
    typing(s, peer_target(peer_arg(peer, &r)), started, &r);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_conversation_typing(uint64_t ptr, RustBuffer conversation,
                                                                           int8_t started) {
    BEGIN
    typing(s, conversation_arg(conversation, &r), started, &r);
    END_ASYNC
}

/* ---- files, stickers, forwards, view-once ---- */

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]; }

/* The pixel size of a PNG, GIF or JPEG file; 0×0 for anything else. */
static void image_size(const char *path, uint32_t *w, uint32_t *h) {
    *w = *h = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return;
    uint8_t b[24];
    size_t n = fread(b, 1, sizeof b, f);
    if (n >= 24 && !memcmp(b, "\x89PNG\r\n\x1a\n", 8)) {
        *w = be32(b + 16);
        *h = be32(b + 20);
    } else if (n >= 10 && !memcmp(b, "GIF8", 4)) {
        *w = (uint32_t)(b[6] | b[7] << 8);
        *h = (uint32_t)(b[8] | b[9] << 8);
    } else if (n >= 4 && b[0] == 0xFF && b[1] == 0xD8 && !fseek(f, 2, SEEK_SET)) {
        for (;;) {                                 /* walk the segments to the frame header */
            int mk = fgetc(f);
            if (mk != 0xFF) break;
            while ((mk = fgetc(f)) == 0xFF) {}
            uint8_t l[7];
            if (mk == EOF || fread(l, 1, 2, f) != 2) break;
            long len = l[0] << 8 | l[1];
            if (mk >= 0xC0 && mk <= 0xCF && mk != 0xC4 && mk != 0xC8 && mk != 0xCC) {
                if (fread(l, 1, 5, f) == 5) {
                    *h = (uint32_t)(l[1] << 8 | l[2]);
                    *w = (uint32_t)(l[3] << 8 | l[4]);
                }
                break;
            }
            if (len < 2 || fseek(f, len - 2, SEEK_CUR)) break;
        }
    }
    fclose(f);
}

/* A small file's bytes (thumbnails), or NULL when missing or larger than max. */
static uint8_t *read_small(const char *path, size_t max, size_t *len) {
    *len = 0;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    uint8_t *p = malloc(max + 1);
    size_t n = fread(p, 1, max + 1, f);
    fclose(f);
    if (n == 0 || n > max) { free(p); return NULL; }
    *len = n;
    return p;
}

typedef struct {
    char *path, *content_type, *file_name, *thumb_path;
    int voice;
    uint32_t duration_ms;
    uint8_t *waveform; size_t waveform_len;
} OutFile;

static OutFile *read_files(RustBuffer b, uint32_t *count, int *bad) {
    R rd = r_of(b);
    uint32_t n = r_u32(&rd);
    if (n > rd.len) n = 0, rd.bad = 1;
    OutFile *f = calloc(n ? n : 1, sizeof *f);
    for (uint32_t i = 0; i < n; i++) {
        f[i].path = r_str(&rd);
        f[i].content_type = r_str(&rd);
        f[i].file_name = r_str(&rd);
        f[i].voice = r_u8(&rd);
        f[i].duration_ms = r_u32(&rd);
        if (r_u8(&rd)) f[i].waveform = r_bytes(&rd, &f[i].waveform_len);
        f[i].thumb_path = r_opt_str(&rd);
    }
    *bad = rd.bad;
    *count = n;
    rb_free(b);
    return f;
}

static void free_files(OutFile *f, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) {
        free(f[i].path); free(f[i].content_type); free(f[i].file_name); free(f[i].thumb_path); free(f[i].waveform);
    }
    free(f);
}

/* Files are copied into this device's files dir (the app removes its own copies afterwards);
 * each receiving device gets its own copy. View-once takes one photo, video or voice message and no
 * thumbnail. */
static void send_files(Store *s, Target t, OutFile *f, uint32_t n, int bad, const char *caption, int has_reply,
                       int64_t reply_to, int view_once, Res *r) {
    if (!need_account(s, r) || !t.id) return;
    uint64_t max = (uint64_t)tier_file_mb(s->acct) * 1024 * 1024;
    char why[600];
    if (bad || n == 0) { res_err(r, E_INVALID, "no files to send"); return; }
    if (view_once && (n != 1 || (strncmp(f[0].content_type, "image/", 6) && strncmp(f[0].content_type, "video/", 6) &&
                                 !f[0].voice))) {
        res_err(r, E_INVALID, "a view-once message holds one photo, video or voice message");
        return;
    }
    Vec atts = { 0 };
    for (uint32_t i = 0; i < n && !r->code; i++) {
        Att *a = calloc(1, sizeof *a);
        vec_push(&atts, a);
        a->file = file_copy(f[i].path, s->files_dir, "att", f[i].file_name);
        FILE *in = a->file ? fopen(a->file, "rb") : NULL;
        if (in) {
            fseek(in, 0, SEEK_END);
            a->size = (uint64_t)ftell(in);
            fclose(in);
        }
        if (!a->file) {
            snprintf(why, sizeof why, "the file could not be read: %s", f[i].file_name);
            res_err(r, E_INVALID, why);
        } else if (a->size > max) {
            snprintf(why, sizeof why, "%s is larger than %u MB", f[i].file_name, (unsigned)(max >> 20));
            res_err(r, E_INVALID, why);
        }
        a->content_type = xstrdup(f[i].content_type);
        a->file_name = xstrdup(f[i].file_name);
        if (a->file && !strncmp(a->content_type, "image/", 6)) image_size(a->file, &a->width, &a->height);
        if (!view_once) a->thumb = read_small(f[i].thumb_path, 256 * 1024, &a->thumb_len);
        a->voice = f[i].voice;
        a->duration_ms = f[i].duration_ms;
        a->waveform = f[i].waveform;
        a->waveform_len = f[i].waveform_len;
        f[i].waveform = NULL;
        a->state = A_LOCAL;
        a->id = s->next_att_id++;
    }
    Msg *m = r->code ? NULL : msg_begin(s, t, has_reply, reply_to, r);
    if (!m) {
        for (size_t i = 0; i < atts.n; i++) att_free(atts.v[i]);
        free(atts.v);
        return;
    }
    free(m->body);
    m->body = xstrdup(caption);
    m->atts = atts;
    m->view_once = view_once != 0;
    msg_send(s, m, r);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_files(uint64_t ptr, RustBuffer peer, RustBuffer files,
                                                              RustBuffer caption, RustBuffer reply_to, int8_t view_once) {
    uint32_t n;
    int bad, has;
    OutFile *f = read_files(files, &n, &bad);
    char *text = top_str(caption);
    int64_t reply = opt_i64(reply_to, &has);
    BEGIN
    send_files(s, peer_target(peer_arg(peer, &r)), f, n, bad, text, has, reply, view_once, &r);
    free_files(f, n);
    free(text);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_files_to(uint64_t ptr, RustBuffer conversation,
                                                                 RustBuffer files, RustBuffer caption,
                                                                 RustBuffer reply_to, int8_t view_once) {
    uint32_t n;
    int bad, has;
    OutFile *f = read_files(files, &n, &bad);
    char *text = top_str(caption);
    int64_t reply = opt_i64(reply_to, &has);
    BEGIN
    send_files(s, conversation_arg(conversation, &r), f, n, bad, text, has, reply, view_once, &r);
    free_files(f, n);
    free(text);
    END_ASYNC
}

static void send_sticker(Store *s, Target t, const char *pack, const char *id, const char *emoji, int has_reply,
                         int64_t reply_to, Res *r) {
    if (!sticker_id_ok(pack) || !sticker_id_ok(id)) {
        res_err(r, E_INVALID, "not a sticker id");
        return;
    }
    Msg *m = msg_begin(s, t, has_reply, reply_to, r);
    if (!m) return;
    m->sticker_pack = xstrdup(pack);
    m->sticker_id = xstrdup(id);
    m->sticker_emoji = xstrdup(emoji);
    msg_send(s, m, r);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_sticker(uint64_t ptr, RustBuffer peer, RustBuffer pack_id,
                                                                RustBuffer sticker_id, RustBuffer emoji,
                                                                RustBuffer reply_to) {
    char *pack = top_str(pack_id), *id = top_str(sticker_id), *e = top_str(emoji);
    int has;
    int64_t reply = opt_i64(reply_to, &has);
    BEGIN
    send_sticker(s, peer_target(peer_arg(peer, &r)), pack, id, e, has, reply, &r);
    free(pack); free(id); free(e);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_send_sticker_to(uint64_t ptr, RustBuffer conversation,
                                                                   RustBuffer pack_id, RustBuffer sticker_id,
                                                                   RustBuffer emoji, RustBuffer reply_to) {
    char *pack = top_str(pack_id), *id = top_str(sticker_id), *e = top_str(emoji);
    int has;
    int64_t reply = opt_i64(reply_to, &has);
    BEGIN
    send_sticker(s, conversation_arg(conversation, &r), pack, id, e, has, reply, &r);
    free(pack); free(id); free(e);
    END_ASYNC
}

/* Sends a copy of message id (text, sticker, attachments) to each target, marked forwarded; the
 * answer lists the new messages. View-once messages are not forwarded; one target that may not
 * be sent to stops them all. */
static void forward(Store *s, int64_t id, Target *to, uint32_t n, Res *r) {
    Msg *m = need_account(s, r) ? msg_find(s, id) : NULL;
    if (!r->code && !m) res_err(r, E_NOT_FOUND, NULL);
    if (m && (m->deleted || m->kind != K_TEXT || m->view_once)) res_err(r, E_INVALID, "this message cannot be forwarded");
    for (uint32_t i = 0; i < n && !r->code; i++) {      /* every target is checked before any is sent */
        if (!to[i].id) res_err(r, E_NOT_FOUND, NULL);
        else if (to[i].group) group_may_send(s, to[i].group, r);
    }
    if (r->code) return;
    W body = { 0 };
    uint32_t sent = 0;
    for (uint32_t i = 0; i < n; i++) {
        Msg *x = msg_begin(s, to[i], 0, 0, r);
        if (!x) break;
        free(x->body);
        x->body = xstrdup(m->body);
        x->forwarded = 1;
        x->sticker_pack = xstrdup(m->sticker_pack);
        x->sticker_id = xstrdup(m->sticker_id);
        x->sticker_emoji = xstrdup(m->sticker_emoji);
        for (size_t j = 0; j < m->atts.n; j++) vec_push(&x->atts, att_copy(s, m->atts.v[j], 1));
        msg_send(s, x, NULL);
        w_message(&body, s, x);
        sent++;
    }
    if (r->code) { free(body.d); return; }
    W w = { 0 };
    w_u32(&w, sent);
    w_raw(&w, body.d, body.len);
    free(body.d);
    res_buf(r, &w);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_forward_message(uint64_t ptr, int64_t message_id, RustBuffer peers) {
    R rd = r_of(peers);
    uint32_t n = r_u32(&rd);
    if (n > rd.len) n = 0;
    uint8_t **ids = calloc(n ? n : 1, sizeof *ids);
    size_t *lens = calloc(n ? n : 1, sizeof *lens);
    for (uint32_t i = 0; i < n; i++) ids[i] = r_bytes(&rd, &lens[i]);
    rb_free(peers);
    BEGIN
    Target *to = calloc(n ? n : 1, sizeof *to);
    for (uint32_t i = 0; i < n; i++) to[i] = peer_target(account_by_id(ids[i], lens[i]));
    forward(s, message_id, to, n, &r);
    for (uint32_t i = 0; i < n; i++) free(ids[i]);
    free(ids); free(lens); free(to);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_forward_message_to(uint64_t ptr, int64_t message_id, RustBuffer to_) {
    R rd = r_of(to_);
    uint32_t n = r_u32(&rd);
    if (n > rd.len) n = 0;
    uint32_t *tags = calloc(n ? n : 1, sizeof *tags);
    uint8_t **ids = calloc(n ? n : 1, sizeof *ids);
    size_t *lens = calloc(n ? n : 1, sizeof *lens);
    for (uint32_t i = 0; i < n; i++) {
        tags[i] = r_u32(&rd);
        ids[i] = r_bytes(&rd, &lens[i]);
    }
    rb_free(to_);
    BEGIN
    Target *to = calloc(n ? n : 1, sizeof *to);
    for (uint32_t i = 0; i < n; i++) {
        if (tags[i] == 1) to[i].peer = account_by_id(ids[i], lens[i]);
        if (tags[i] == 2) to[i].group = group_by_id(ids[i], lens[i]);
        to[i].id = to[i].peer ? to[i].peer->id : to[i].group ? to[i].group->id : NULL;
    }
    forward(s, message_id, to, n, &r);
    for (uint32_t i = 0; i < n; i++) free(ids[i]);
    free(tags); free(ids); free(lens); free(to);
    END_ASYNC
}

/* The bytes this device received are made available (LOCAL at localPath). */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_download_attachment(uint64_t ptr, int64_t attachment_id) {
    BEGIN
    Msg *m = NULL;
    Att *a = need_account(s, &r) ? att_find(s, attachment_id, &m) : NULL;
    if (!r.code && !a) res_err(&r, E_NOT_FOUND, NULL);
    else if (a && a->state != A_LOCAL) {
        FILE *in = a->file ? fopen(a->file, "rb") : NULL;
        if (in) fclose(in);
        if (!a->file) res_err(&r, E_NOT_FOUND, NULL);
        else if (!in) res_err(&r, E_NETWORK, "the attachment could not be fetched");
        a->state = !a->file ? A_EXPIRED : in ? A_LOCAL : A_FAILED;
        emit_store(s, ev_msg(EV_MESSAGE_UPDATED, m));
    }
    END_ASYNC
}

/* The attachment at the same place in another copy of message m. */
static Att *att_twin(Msg *x, Msg *m, Att *a) {
    for (size_t j = 0; j < m->atts.n && j < x->atts.n; j++)
        if (m->atts.v[j] == a) return x->atts.v[j];
    return NULL;
}

/* First play of a voice note we received: noted on our devices and on the sender's. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_mark_voice_played(uint64_t ptr, int64_t attachment_id) {
    BEGIN
    Msg *m = NULL;
    Att *a = need_account(s, &r) ? att_find(s, attachment_id, &m) : NULL;
    if (!r.code && !a) res_err(&r, E_NOT_FOUND, NULL);
    else if (a && (!a->voice || m->outgoing)) res_err(&r, E_INVALID, "not a voice message you received");
    else if (a && !a->played_at) {
        Account *author = account_by_id(m->author, ACCT_ID_LEN);
        uint64_t now = now_ms();
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            Msg *x = t->acct && (t->acct == s->acct || t->acct == author) ? msg_find_uid(t, m->uid) : NULL;
            Att *y = x ? att_twin(x, m, a) : NULL;
            if (!y || y->played_at) continue;
            y->played_at = now;
            emit_store(t, ev_msg(EV_MESSAGE_UPDATED, x));
        }
    }
    END_ASYNC
}

/* Removes the files of a view-once message for good. */
static void drop_files(Msg *m) {
    for (size_t j = 0; j < m->atts.n; j++) {
        Att *a = m->atts.v[j];
        if (a->file) remove(a->file);
        free(a->file);
        a->file = NULL;
        a->state = A_EXPIRED;
    }
}

/* A view-once message we received opens once: the answer is the path of its file. The sender's
 * copies note when; our other devices lose theirs. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_open_view_once(uint64_t ptr, int64_t message_id) {
    BEGIN
    Msg *m = need_account(s, &r) ? msg_find(s, message_id) : NULL;
    Att *a = m && m->atts.n ? m->atts.v[0] : NULL;
    if (!r.code && !m) res_err(&r, E_NOT_FOUND, NULL);
    else if (m && (!m->view_once || m->outgoing)) res_err(&r, E_INVALID, "not a view-once message you received");
    else if (m && (m->viewed_at || m->view_once_expired)) res_err(&r, E_INVALID, "this view-once message was already opened");
    else if (m && (!a || !a->file)) res_err(&r, E_NOT_FOUND, NULL);
    else if (m) {
        uint64_t now = now_ms();
        Account *author = account_by_id(m->author, ACCT_ID_LEN);
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            Msg *x = t->acct && (t->acct == s->acct || t->acct == author) ? msg_find_uid(t, m->uid) : NULL;
            if (!x || x == m) continue;
            x->viewed_at = now;
            if (t->acct == s->acct) {
                x->view_once_expired = 1;
                drop_files(x);
            }
            emit_store(t, ev_msg(EV_MESSAGE_UPDATED, x));
        }
        m->viewed_at = now;
        a->state = A_LOCAL;
        res_str(&r, a->file);
    }
    END_ASYNC
}

/* Closing an opened view-once message removes its file for good; it stays opened (viewed_at),
 * not expired. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_close_view_once(uint64_t ptr, int64_t message_id) {
    BEGIN
    Msg *m = need_account(s, &r) ? msg_find(s, message_id) : NULL;
    if (!r.code && !m) res_err(&r, E_NOT_FOUND, NULL);
    else if (m && (!m->view_once || m->outgoing || !m->viewed_at)) res_err(&r, E_INVALID, "this view-once message is not open");
    else if (m && m->atts.n && ((Att *)m->atts.v[0])->file) {
        drop_files(m);
        emit_store(s, ev_msg(EV_MESSAGE_UPDATED, m));
    }
    END_ASYNC
}

/* ---- safety numbers ---- */

/* 1, then each side's account id and identity key, the lower account id first: the same bytes
 * on both phones. */
#define SIDE_LEN (ACCT_ID_LEN + ID_LEN)
#define QR_LEN (1 + 2 * SIDE_LEN)
static void safety_qr(const Account *a, const Account *b, uint8_t *q) {
    if (memcmp(a->id, b->id, ACCT_ID_LEN) > 0) { const Account *t = a; a = b; b = t; }
    q[0] = 1;
    memcpy(q + 1, a->id, ACCT_ID_LEN);
    memcpy(q + 1 + ACCT_ID_LEN, a->identity, ID_LEN);
    memcpy(q + 1 + SIDE_LEN, b->id, ACCT_ID_LEN);
    memcpy(q + 1 + SIDE_LEN + ACCT_ID_LEN, b->identity, ID_LEN);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_safety_number(uint64_t ptr, RustBuffer peer) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) {
        uint8_t q[QR_LEN];
        safety_qr(s->acct, p, q);
        W w = { 0 };
        w_u32(&w, 12);                             /* six groups of five digits per side */
        for (int side = 0; side < 2; side++) {
            const uint8_t *key = q + 1 + side * SIDE_LEN;
            for (uint32_t g = 0; g < 6; g++) {
                uint64_t h = 1469598103934665603ULL ^ g;
                for (int round = 0; round < 2; round++)
                    for (int i = 0; i < SIDE_LEN; i++) h = (h ^ key[i]) * 1099511628211ULL;
                char d[8];
                snprintf(d, sizeof d, "%05u", (unsigned)(h % 100000));
                w_str(&w, d);
            }
        }
        w_bytes(&w, q, QR_LEN);
        res_buf(&r, &w);
    }
    END_ASYNC
}

static void set_verified(Account *me, const uint8_t *peer, int verified) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct == me) conv_get(t, peer)->verified = verified;
    }
}

/* The peer's screen shows the same QR bytes as ours: equal means verified; another well-formed
 * safety QR (another contact's) is a mismatch. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_check_verification_qr(uint64_t ptr, RustBuffer peer,
                                                                         RustBuffer scanned) {
    size_t n;
    uint8_t *got = top_bytes(scanned, &n);
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) {
        uint8_t q[QR_LEN];
        safety_qr(s->acct, p, q);
        int check = n != QR_LEN || got[0] != 1 ? 3 : memcmp(q, got, QR_LEN) ? 2 : 1;
        if (check == 1) set_verified(s->acct, p->id, 1);
        W w = { 0 };
        w_u32(&w, (uint32_t)check);                /* QrCheck: VERIFIED, MISMATCH, INVALID */
        res_buf(&r, &w);
    }
    free(got);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_verified(uint64_t ptr, RustBuffer peer, int8_t verified) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) set_verified(s->acct, p->id, verified != 0);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_accept_identity_change(uint64_t ptr, RustBuffer peer) {
    BEGIN
    Account *p = peer_arg(peer, &r);
    if (need_account(s, &r) && p) {
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            Conv *cv = t->acct == s->acct ? conv_find(t, p->id) : NULL;
            if (cv) cv->identity_changed = cv->verified = 0;
        }
    }
    END_ASYNC
}

/* Profiles of the accounts the server knows (group members, join requesters). */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_profiles(uint64_t ptr, RustBuffer accounts) {
    R rd = r_of(accounts);
    uint32_t n = r_u32(&rd);
    if (n > rd.len) n = 0;
    uint8_t **ids = calloc(n ? n : 1, sizeof *ids);
    size_t *lens = calloc(n ? n : 1, sizeof *lens);
    for (uint32_t i = 0; i < n; i++) ids[i] = r_bytes(&rd, &lens[i]);
    rb_free(accounts);
    BEGIN
    if (need_account(s, &r)) {
        W body = { 0 };
        uint32_t k = 0;
        for (uint32_t i = 0; i < n; i++) {
            Account *a = account_by_id(ids[i], lens[i]);
            if (!a) continue;
            w_id(&body, a->id);
            w_opt_str(&body, a->username);
            w_opt_str(&body, a->name);
            w_opt_str(&body, a->avatar);
            w_opt_str(&body, badge_of(a));
            k++;
        }
        W w = { 0 };
        w_u32(&w, k);
        w_raw(&w, body.d, body.len);
        free(body.d);
        res_buf(&r, &w);
    }
    for (uint32_t i = 0; i < n; i++) free(ids[i]);
    free(ids); free(lens);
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
    int bad = rd.bad || n != ACCT_ID_LEN;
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
        if (n != ACCT_ID_LEN) res_err(&r, E_NOT_FOUND, NULL);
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
