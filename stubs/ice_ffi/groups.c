/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Groups: the stand-in server keeps each group (title, description, photo, settings, members and
 * roles, invite link, join requests); every member device holds the group's chat (a Conv marked
 * is_group) with its messages. Each change is written as a system message into the chat of every
 * member device and raised there as GroupUpdated; being added or approved raises GroupJoined,
 * being removed GroupRemoved, a join request GroupJoinRequests at the admins, and its answer
 * GroupLinkAnswer at the asker.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <ctype.h>
#include "ice_ffi.h"

#define SMALL_GROUP 100                /* receipts and typing only up to this many members */

enum { NA_NEEDS_UPDATE = 1, NA_BLOCKED, NA_NOT_FOUND, NA_FAILED };

static void group_full(Res *r, uint32_t cap) {
    if (r->code) return;
    W w = { 0 };
    w_u32(&w, E_GROUP_FULL);
    w_u32(&w, cap);
    r->code = 1;
    r->err = w_finish(&w);
}

/* A group id argument (ByteArray): the group, or NotFound. */
static Group *group_arg(RustBuffer b, Res *r) {
    size_t n;
    uint8_t *id = top_bytes(b, &n);
    Group *g = group_by_id(id, n);
    free(id);
    if (!g && !r->code) res_err(r, E_NOT_FOUND, NULL);
    return g;
}

static uint8_t **id_list(RustBuffer b, uint32_t *count, size_t **lens) {
    R rd = r_of(b);
    uint32_t n = r_u32(&rd);
    if (n > rd.len) n = 0;
    uint8_t **ids = calloc(n ? n : 1, sizeof *ids);
    *lens = calloc(n ? n : 1, sizeof **lens);
    for (uint32_t i = 0; i < n; i++) ids[i] = r_bytes(&rd, &(*lens)[i]);
    rb_free(b);
    *count = n;
    return ids;
}

static void free_ids(uint8_t **ids, size_t *lens, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) free(ids[i]);
    free(ids);
    free(lens);
}

Conv *group_conv(Store *t, Group *g) {
    Conv *c = conv_find(t, g->id);
    if (c) return c;
    c = conv_get(t, g->id);
    c->is_group = 1;
    c->gstate = G_ACTIVE;
    c->accepted = 1;
    c->expire_timer = 0;
    return c;
}

int group_is_admin(Group *g, const Account *a) {
    Member *m = g && a ? group_member(g, a->id) : NULL;
    return m && m->admin;
}

static int allowed(Group *g, const Account *a, int32_t access) {
    Member *m = group_member(g, a->id);
    return m && !g->moved && (m->admin || access == ACCESS_ALL);
}

/* The caller may act on g: it knows the group (else NotFound) and, as a current member, is let
 * by access (ACCESS_ALL: any member) (else NotAllowed). */
static int may(Store *s, Group *g, int32_t access, Res *r) {
    if (!need_account(s, r) || !g) return 0;
    if (!conv_find(s, g->id) && !group_member(g, s->acct->id)) {
        res_err(r, E_NOT_FOUND, NULL);
        return 0;
    }
    if (!allowed(g, s->acct, access)) {
        res_err(r, E_NOT_ALLOWED, NULL);
        return 0;
    }
    return 1;
}

int group_may_send(Store *s, Group *g, Res *r) {
    if (!may(s, g, g->send, r)) return 0;
    if (!group_conv(s, g)->accepted) {
        res_err(r, E_NOT_ALLOWED, NULL);
        return 0;
    }
    return 1;
}

static int blocked_between(const Account *a, const Account *b) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        Conv *cv = t->acct == a ? conv_find(t, b->id) : t->acct == b ? conv_find(t, a->id) : NULL;
        if (cv && cv->blocked) return 1;
    }
    return 0;
}

/* The group's chat on every device of account a takes the state. */
static void set_state(Account *a, Group *g, int32_t state) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct == a) group_conv(t, g)->gstate = state;
    }
}

static void emit_member_stores(Group *g, const Account *only, RustBuffer ev) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct && (only ? t->acct == only : group_member(g, t->acct->id) != NULL))
            emit_store(t, rb_of(ev.data, (size_t)ev.len));
    }
    rb_free(ev);
}

static void emit_admin_stores(Group *g, RustBuffer ev) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (group_is_admin(g, t->acct)) emit_store(t, rb_of(ev.data, (size_t)ev.len));
    }
    rb_free(ev);
}

static RustBuffer ev_group(int tag, const Group *g) { return ev_peer(tag, g->id); }

/* ---- system messages ---- */

static W sys_event(uint32_t tag, const uint8_t *who) {
    W w = { 0 };
    w_u32(&w, tag);
    w_id(&w, who);
    return w;
}

/* Writes system event ev into the group chat of every device of the current members (or of only
 * that account) and raises GroupUpdated there. Consumes ev. */
static void announce(Group *g, const Account *actor, W *ev, const Account *only) {
    uint64_t uid = next_uid(), now = now_ms();
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (!t->acct || (only ? t->acct != only : !group_member(g, t->acct->id))) continue;
        group_conv(t, g);
        Msg *x = msg_add(t, g->id, actor->id, t->acct == actor, uid);
        x->kind = K_SYSTEM;
        x->group = 1;
        x->body = xstrdup("");
        x->sent_at = x->received_at = now;
        x->status = x->outgoing ? ST_DELIVERED : ST_SEEN;
        x->sys = malloc(ev->len);
        memcpy(x->sys, ev->d, ev->len);
        x->sys_len = ev->len;
        emit_store(t, ev_group(EV_GROUP_UPDATED, g));
    }
    free(ev->d);
}

/* ---- records ---- */

static void w_role(W *w, const Member *m) { w_u32(w, m->admin ? 2 : 1); }

static void w_group_info(W *w, Store *s, Group *g) {
    Account *me = s->acct;
    Conv *cv = conv_find(s, g->id);
    Member *mine = group_member(g, me->id);
    int accepted = cv ? cv->accepted : 1;
    w_id(w, g->id);
    w_str(w, g->title);
    w_str(w, g->description);
    w_opt_str(w, g->photo);
    w_u32(w, (uint32_t)g->edit_info);
    w_u32(w, (uint32_t)g->add_members);
    w_u32(w, (uint32_t)g->send);
    w_u32(w, g->expire_timer);
    w_u32(w, g->cap);
    w_u32(w, (uint32_t)g->members.n);
    w_u32(w, (uint32_t)g->members.n);
    for (size_t i = 0; i < g->members.n; i++) {
        Member *m = g->members.v[i];
        Account *a = account_by_id(m->id, ACCT_ID_LEN);
        w_id(w, m->id);
        w_u8(w, m == mine);
        w_role(w, m);
        uint32_t nd = 0;
        for (size_t j = 0; j < g_stores.n; j++) nd += a && ((Store *)g_stores.v[j])->acct == a;
        w_u32(w, nd);
        for (size_t j = 0; j < g_stores.n; j++) {
            Store *t = g_stores.v[j];
            if (a && t->acct == a) w_u16(w, t->device_no);
        }
        w_id(w, m->added_by);
        w_u64(w, m->joined_at);
        w_opt_str(w, a ? a->username : NULL);
        w_opt_str(w, a ? a->name : NULL);
        w_opt_str(w, a ? a->avatar : NULL);
        w_opt_str(w, badge_of(a));
    }
    w_u8(w, mine != NULL);
    if (mine) w_role(w, mine);
    w_u8(w, allowed(g, me, g->edit_info));
    w_u8(w, allowed(g, me, g->add_members));
    w_u8(w, allowed(g, me, g->send) && accepted);
    w_u8(w, g->members.n <= SMALL_GROUP);
    w_u32(w, (uint32_t)(mine ? G_ACTIVE : cv ? cv->gstate : G_LEFT));
    w_u32(w, 1);                                   /* GroupProblem.NONE */
    w_u8(w, accepted);
    w_u8(w, cv && cv->has_inviter);
    if (cv && cv->has_inviter) w_id(w, cv->inviter);
    w_u64(w, mine ? mine->joined_at : cv ? cv->joined_at : 0);
    w_u8(w, g->moved);
    if (g->moved) w_id(w, g->moved_to);
    w_u32(w, 0);                                   /* pending: nobody waits, see retry_pending_members */
}

static void w_not_added(W *w, const uint8_t *id, size_t n, int reason) {
    Account *a = account_by_id(id, n);
    w_bytes(w, id, n);
    w_opt_str(w, a ? a->username : NULL);
    w_opt_str(w, a ? a->name : NULL);
    w_u32(w, (uint32_t)reason);
    w_u8(w, 0);                                    /* blocked or gone: a retry cannot change it */
}

/* ---- membership ---- */

/* Makes account a a member (added by actor) and sets up its devices' chat; accepted unless the
 * actor is a stranger to it (no accepted 1:1 chat): then the group shows as an invitation. */
static void join(Group *g, Account *a, const Account *actor, int asked) {
    Member *m = group_member(g, a->id);
    uint64_t now = now_ms();
    if (!m) {
        m = calloc(1, sizeof *m);
        memcpy(m->id, a->id, ID_LEN);
        memcpy(m->added_by, actor->id, ID_LEN);
        m->joined_at = now;
        vec_push(&g->members, m);
    }
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct != a) continue;
        Conv *known = conv_find(t, actor->id);
        Conv *cv = group_conv(t, g);
        cv->gstate = G_ACTIVE;
        cv->accepted = a == actor || asked || (known && known->accepted && !known->blocked);
        cv->has_inviter = a != actor;
        memcpy(cv->inviter, actor->id, ID_LEN);
        cv->joined_at = now;
    }
}

/* Adds the accounts named in ids; writes the ones not added (NotAddedMember) to na and the added
 * ones (their ids) to added. */
static uint32_t add_accounts(Group *g, Account *me, uint8_t **ids, size_t *lens, uint32_t n, W *na, W *added,
                             uint32_t *n_added) {
    uint32_t not_added = 0;
    *n_added = 0;
    for (uint32_t i = 0; i < n; i++) {
        Account *a = account_by_id(ids[i], lens[i]);
        int dup = 0;
        for (uint32_t j = 0; j < i; j++) dup |= lens[j] == lens[i] && !memcmp(ids[j], ids[i], lens[i]);
        if (dup || a == me || (a && group_member(g, a->id))) continue;
        int why = !a ? NA_NOT_FOUND : blocked_between(me, a) ? NA_BLOCKED : 0;
        if (why) {
            w_not_added(na, ids[i], lens[i], why);
            not_added++;
            continue;
        }
        join(g, a, me, 0);
        w_id(added, a->id);
        (*n_added)++;
    }
    return not_added;
}

/* Accounts among ids that would be new members. */
static uint32_t count_new(Group *g, Account *me, uint8_t **ids, size_t *lens, uint32_t n) {
    uint32_t k = 0;
    for (uint32_t i = 0; i < n; i++) {
        Account *a = account_by_id(ids[i], lens[i]);
        int dup = 0;
        for (uint32_t j = 0; j < i; j++) dup |= lens[j] == lens[i] && !memcmp(ids[j], ids[i], lens[i]);
        k += !dup && a && a != me && !group_member(g, a->id);
    }
    return k;
}

static void announce_added(Group *g, Account *me, W *added, uint32_t n_added) {
    if (!n_added) {
        free(added->d);
        return;
    }
    W ev = sys_event(2, me->id);
    w_u32(&ev, n_added);
    w_raw(&ev, added->d, added->len);
    free(added->d);
    announce(g, me, &ev, NULL);
}

static void joined_events(Group *g, uint8_t **ids, size_t *lens, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) {
        Account *a = account_by_id(ids[i], lens[i]);
        if (a && group_member(g, a->id)) emit_member_stores(g, a, ev_group(EV_GROUP_JOINED, g));
    }
}

/* Takes a out of the member list; the earliest joiner becomes admin when a was the last one. */
static void drop_member(Group *g, Account *a, const Account *actor) {
    for (size_t i = 0; i < g->members.n; i++) {
        Member *m = g->members.v[i];
        if (memcmp(m->id, a->id, ID_LEN)) continue;
        int admin = m->admin;
        free(m);
        vec_del(&g->members, i);
        int admins = 0;
        Member *heir = NULL;
        for (size_t j = 0; j < g->members.n; j++) {
            Member *o = g->members.v[j];
            admins += o->admin;
            if (!heir || o->joined_at < heir->joined_at) heir = o;
        }
        if (admin && !admins && heir) {
            heir->admin = 1;
            W ev = sys_event(5, actor->id);
            w_id(&ev, heir->id);
            w_u8(&ev, 1);
            announce(g, actor, &ev, NULL);
        }
        return;
    }
}

static void leave(Group *g, Account *a) {
    drop_member(g, a, a);
    W ev = sys_event(4, a->id);
    W mine = sys_event(4, a->id);
    announce(g, a, &ev, NULL);
    announce(g, a, &mine, a);
    set_state(a, g, G_LEFT);
}

void group_drop_account(Account *a) {
    for (size_t i = 0; i < g_groups.n; i++) {
        Group *g = g_groups.v[i];
        if (!group_member(g, a->id)) continue;
        drop_member(g, a, a);
        W ev = sys_event(4, a->id);
        announce(g, a, &ev, NULL);
    }
}

static int access_ok(int32_t v) { return v == ACCESS_ALL || v == ACCESS_ADMINS; }

static char *trimmed(const char *p) {
    while (isspace((unsigned char)*p)) p++;
    size_t n = strlen(p);
    while (n && isspace((unsigned char)p[n - 1])) n--;
    char *o = malloc(n + 1);
    memcpy(o, p, n);
    o[n] = 0;
    return o;
}

static const char *title_problem(const char *t) {
    if (!*t) return "the group needs a name";
    if (utf8_len(t) > 64) return "the group name is longer than 64 characters";
    return NULL;
}

/* A fresh random group id, full length and unlike any group's or account's. */
static void new_group_id(uint8_t *id) {
    do rand_bytes(id, ID_LEN); while (id_len(id) != ID_LEN || group_by_id(id, ID_LEN) || account_by_id(id, ACCT_ID_LEN));
}

/* ---- methods ---- */

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_create_group(uint64_t ptr, RustBuffer group) {
    R rd = r_of(group);
    char *title_in = r_str(&rd), *desc = r_str(&rd), *photo = r_opt_str(&rd);
    int has_settings = r_u8(&rd);
    int32_t edit = ACCESS_ADMINS, add = ACCESS_ADMINS, send = ACCESS_ALL;
    uint32_t timer = 0;
    if (has_settings) {
        edit = (int32_t)r_u32(&rd);
        add = (int32_t)r_u32(&rd);
        send = (int32_t)r_u32(&rd);
        timer = r_u32(&rd);
    }
    uint32_t n = r_u32(&rd);
    if (n > rd.len) n = 0, rd.bad = 1;
    uint8_t **ids = calloc(n ? n : 1, sizeof *ids);
    size_t *lens = calloc(n ? n : 1, sizeof *lens);
    for (uint32_t i = 0; i < n; i++) ids[i] = r_bytes(&rd, &lens[i]);
    int bad = rd.bad;
    rb_free(group);
    char *title = trimmed(title_in);
    BEGIN
    if (need_account(s, &r)) {
        Account *me = s->acct;
        char *copied = photo ? file_copy(photo, s->files_dir, "group", photo) : NULL;
        Group probe = { 0 };
        uint32_t cap = tier_max_members(me);
        if (bad) res_err(&r, E_INVALID, "the new group could not be read");
        else if (title_problem(title)) res_err(&r, E_INVALID, title_problem(title));
        else if (utf8_len(desc) > 512) res_err(&r, E_INVALID, "the description is longer than 512 characters");
        else if (!access_ok(edit) || !access_ok(add) || !access_ok(send)) res_err(&r, E_INVALID, "unknown group access");
        else if (photo && !copied) res_err(&r, E_INVALID, "the image file could not be read");
        else if (count_new(&probe, me, ids, lens, n) + 1 > cap) group_full(&r, cap);
        else {
            Group *g = calloc(1, sizeof *g);
            new_group_id(g->id);
            g->title = title;
            title = NULL;
            g->description = desc;
            desc = NULL;
            g->photo = copied;
            copied = NULL;
            g->edit_info = edit;
            g->add_members = add;
            g->send = send;
            g->expire_timer = timer;
            g->cap = cap;
            vec_push(&g_groups, g);
            join(g, me, me, 1);
            ((Member *)g->members.v[0])->admin = 1;
            W na = { 0 }, added = { 0 };
            uint32_t n_added;
            uint32_t n_na = add_accounts(g, me, ids, lens, n, &na, &added, &n_added);
            free(added.d);
            W ev = sys_event(1, me->id);
            announce(g, me, &ev, NULL);
            emit_member_stores(g, NULL, ev_group(EV_GROUP_JOINED, g));
            W w = { 0 };
            w_group_info(&w, s, g);
            w_u32(&w, n_na);
            w_raw(&w, na.d, na.len);
            free(na.d);
            res_buf(&r, &w);
        }
        if (copied) remove(copied);
        free(copied);
    }
    free(title_in); free(title); free(desc); free(photo);
    free_ids(ids, lens, n);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_group(uint64_t ptr, RustBuffer group_id) {
    BEGIN
    size_t n;
    uint8_t *id = top_bytes(group_id, &n);
    Group *g = group_by_id(id, n);
    free(id);
    if (need_account(s, &r)) {
        int known = g && (conv_find(s, g->id) || group_member(g, s->acct->id));
        W w = { 0 };
        w_u8(&w, known);
        if (known) w_group_info(&w, s, g);
        res_buf(&r, &w);
    }
    END_ASYNC
}

/* The groups this device holds a chat for. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_groups(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        W body = { 0 };
        uint32_t k = 0;
        for (size_t i = 0; i < s->convs.n; i++) {
            Conv *cv = s->convs.v[i];
            Group *g = cv->is_group ? group_by_id(cv->peer, ID_LEN) : NULL;
            if (!g) continue;
            w_group_info(&body, s, g);
            k++;
        }
        W w = { 0 };
        w_u32(&w, k);
        w_raw(&w, body.d, body.len);
        free(body.d);
        res_buf(&r, &w);
    }
    END_ASYNC
}

/* Every group the account is in gets its chat on this device (a newly linked one). */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_sync_groups(uint64_t ptr) {
    BEGIN
    if (need_account(s, &r)) {
        for (size_t i = 0; i < g_groups.n; i++) {
            Group *g = g_groups.v[i];
            if (group_member(g, s->acct->id) && !conv_find(s, g->id)) group_conv(s, g);
        }
    }
    END_ASYNC
}

static void add_members(Store *s, Group *g, uint8_t **ids, size_t *lens, uint32_t n, Res *r, int write) {
    if (!may(s, g, g->add_members, r)) return;
    Account *me = s->acct;
    if (g->members.n + count_new(g, me, ids, lens, n) > g->cap) {
        group_full(r, g->cap);
        return;
    }
    W na = { 0 }, added = { 0 };
    uint32_t n_added, n_na = add_accounts(g, me, ids, lens, n, &na, &added, &n_added);
    announce_added(g, me, &added, n_added);
    joined_events(g, ids, lens, n);
    if (write) {
        W w = { 0 };
        w_u32(&w, n_na);
        w_raw(&w, na.d, na.len);
        res_buf(r, &w);
    } else if (n_na) {
        R rd = { na.d, na.len, 0, 0 };
        free(r_bytes(&rd, NULL));
        free(r_opt_str(&rd));
        free(r_opt_str(&rd));
        if (r_u32(&rd) == NA_BLOCKED) res_err(r, E_REFUSED, "blocked");
        else res_err(r, E_NOT_FOUND, NULL);
    }
    free(na.d);
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_add_group_members(uint64_t ptr, RustBuffer group_id,
                                                                     RustBuffer accounts) {
    uint32_t n;
    size_t *lens;
    uint8_t **ids = id_list(accounts, &n, &lens);
    BEGIN
    add_members(s, group_arg(group_id, &r), ids, lens, n, &r, 1);
    free_ids(ids, lens, n);
    END_ASYNC
}

/* Adds back one account that left or was removed. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_readd_group_member(uint64_t ptr, RustBuffer group_id,
                                                                      RustBuffer account) {
    size_t len;
    uint8_t *id = top_bytes(account, &len);
    BEGIN
    add_members(s, group_arg(group_id, &r), &id, &len, 1, &r, 0);
    free(id);
    END_ASYNC
}

/* Nobody is kept waiting: accounts are refused only for reasons a retry cannot change (blocked,
 * gone), so the answer is always the empty list once the caller may add members. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_retry_pending_members(uint64_t ptr, RustBuffer group_id) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, g ? g->add_members : ACCESS_ALL, &r)) {
        W w = { 0 };
        w_u32(&w, 0);
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_remove_group_members(uint64_t ptr, RustBuffer group_id,
                                                                        RustBuffer accounts) {
    uint32_t n;
    size_t *lens;
    uint8_t **ids = id_list(accounts, &n, &lens);
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ADMINS, &r)) {
        Account *me = s->acct;
        for (uint32_t i = 0; i < n && !r.code; i++) {
            Account *a = account_by_id(ids[i], lens[i]);
            if (a == me) res_err(&r, E_INVALID, "leave the group instead of removing yourself");
            else if (!a || !group_member(g, a->id)) res_err(&r, E_NOT_FOUND, NULL);
        }
        W gone = { 0 };
        uint32_t k = 0;
        for (uint32_t i = 0; i < n && !r.code; i++) {
            Account *a = account_by_id(ids[i], lens[i]);
            if (!group_member(g, a->id)) continue;  /* named twice */
            drop_member(g, a, me);
            set_state(a, g, G_REMOVED);
            W yours = sys_event(12, me->id);
            announce(g, me, &yours, a);
            emit_member_stores(g, a, ev_group(EV_GROUP_REMOVED, g));
            w_id(&gone, a->id);
            k++;
        }
        if (k) {
            W ev = sys_event(3, me->id);
            w_u32(&ev, k);
            w_raw(&ev, gone.d, gone.len);
            announce(g, me, &ev, NULL);
        }
        free(gone.d);
    }
    free_ids(ids, lens, n);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_leave_group(uint64_t ptr, RustBuffer group_id) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (need_account(s, &r) && g) {
        if (!group_member(g, s->acct->id)) res_err(&r, E_NOT_ALLOWED, NULL);
        else leave(g, s->acct);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_group_admin(uint64_t ptr, RustBuffer group_id,
                                                                   RustBuffer account, int8_t admin) {
    size_t len;
    uint8_t *id = top_bytes(account, &len);
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ADMINS, &r)) {
        Account *a = account_by_id(id, len);
        Member *m = a ? group_member(g, a->id) : NULL;
        int admins = 0;
        for (size_t i = 0; i < g->members.n; i++) admins += ((Member *)g->members.v[i])->admin;
        if (!m) res_err(&r, E_NOT_FOUND, NULL);
        else if (!admin && m->admin && admins == 1) res_err(&r, E_INVALID, "a group needs at least one admin");
        else if (m->admin != (admin != 0)) {
            m->admin = admin != 0;
            W ev = sys_event(5, s->acct->id);
            w_id(&ev, a->id);
            w_u8(&ev, m->admin);
            announce(g, s->acct, &ev, NULL);
        }
    }
    free(id);
    END_ASYNC
}

/* None leaves a field as it is. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_edit_group_info(uint64_t ptr, RustBuffer group_id,
                                                                   RustBuffer title, RustBuffer description) {
    char *t_in = top_opt_str(title), *d = top_opt_str(description);
    char *t = t_in ? trimmed(t_in) : NULL;
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, g ? g->edit_info : ACCESS_ALL, &r)) {
        if (t && title_problem(t)) res_err(&r, E_INVALID, title_problem(t));
        else if (d && utf8_len(d) > 512) res_err(&r, E_INVALID, "the description is longer than 512 characters");
        else {
            if (t && strcmp(t, g->title)) {
                free(g->title);
                g->title = xstrdup(t);
                W ev = sys_event(6, s->acct->id);
                w_str(&ev, t);
                announce(g, s->acct, &ev, NULL);
            }
            if (d && strcmp(d, g->description)) {
                free(g->description);
                g->description = xstrdup(d);
                W ev = sys_event(7, s->acct->id);
                announce(g, s->acct, &ev, NULL);
            }
        }
    }
    free(t_in); free(t); free(d);
    END_ASYNC
}

/* The photo is copied into this device's files dir; none removes it. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_group_photo(uint64_t ptr, RustBuffer group_id,
                                                                   RustBuffer photo_path) {
    char *p = top_opt_str(photo_path);
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, g ? g->edit_info : ACCESS_ALL, &r)) {
        char *copied = p ? file_copy(p, s->files_dir, "group", p) : NULL;
        if (p && !copied) res_err(&r, E_INVALID, "the image file could not be read");
        else if (p || g->photo) {
            free(g->photo);
            g->photo = copied;
            W ev = sys_event(8, s->acct->id);
            announce(g, s->acct, &ev, NULL);
        }
    }
    free(p);
    END_ASYNC
}

static void set_timer(Store *s, Group *g, uint32_t seconds) {
    if (g->expire_timer == seconds) return;
    g->expire_timer = seconds;
    W ev = sys_event(10, s->acct->id);
    w_u32(&ev, seconds);
    announce(g, s->acct, &ev, NULL);
}

/* Access changes are for admins; the timer for whoever may edit the info. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_group_settings(uint64_t ptr, RustBuffer group_id,
                                                                      RustBuffer settings) {
    R rd = r_of(settings);
    int32_t edit = (int32_t)r_u32(&rd), add = (int32_t)r_u32(&rd), send = (int32_t)r_u32(&rd);
    uint32_t timer = r_u32(&rd);
    int bad = rd.bad || !access_ok(edit) || !access_ok(add) || !access_ok(send);
    rb_free(settings);
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (bad) res_err(&r, E_INVALID, "the group settings could not be read");
    else if (may(s, g, g ? g->edit_info : ACCESS_ALL, &r)) {
        int access = edit != g->edit_info || add != g->add_members || send != g->send;
        if (access && !group_is_admin(g, s->acct)) res_err(&r, E_NOT_ALLOWED, NULL);
        else {
            if (access) {
                g->edit_info = edit;
                g->add_members = add;
                g->send = send;
                W ev = sys_event(9, s->acct->id);
                announce(g, s->acct, &ev, NULL);
            }
            set_timer(s, g, timer);
        }
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_group_expire_timer(uint64_t ptr, RustBuffer group_id,
                                                                          int32_t seconds) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, g ? g->edit_info : ACCESS_ALL, &r)) {
        set_timer(s, g, (uint32_t)seconds);
        r.scalar = (uint32_t)seconds;
    }
    END_ASYNC
}

/* JOIN accepts an invitation; DELETE declines it (leaving the group) and drops the chat from our
 * devices; BLOCK does that and blocks whoever invited us. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_respond_group_request(uint64_t ptr, RustBuffer group_id,
                                                                         RustBuffer action) {
    R rd = r_of(action);
    uint32_t what = r_u32(&rd);
    rb_free(action);
    BEGIN
    Group *g = group_arg(group_id, &r);
    Conv *cv = g && need_account(s, &r) ? conv_find(s, g->id) : NULL;
    if (!r.code && !cv) res_err(&r, E_NOT_FOUND, NULL);
    else if (cv && (what < 1 || what > 3)) res_err(&r, E_INVALID, "unknown group request action");
    else if (cv && what == 1 && !group_member(g, s->acct->id)) res_err(&r, E_NOT_ALLOWED, NULL);
    else if (cv) {
        Account *me = s->acct;
        int has_inviter = cv->has_inviter;
        uint8_t inviter[ID_LEN];
        memcpy(inviter, cv->inviter, ID_LEN);
        if (what != 1 && group_member(g, me->id)) leave(g, me);
        for (size_t i = 0; i < g_stores.n; i++) {
            Store *t = g_stores.v[i];
            if (t->acct != me) continue;
            if (what == 1) group_conv(t, g)->accepted = 1;
            else conv_remove(t, g->id);
            if (what == 3 && has_inviter && memcmp(inviter, me->id, ID_LEN)) conv_get(t, inviter)->blocked = 1;
            emit_store(t, ev_group(EV_GROUP_UPDATED, g));
        }
    }
    END_ASYNC
}

/* An admin moves the group to a new one with the same info and members (minus drop); the old
 * chat says so and its members get GroupMoved. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_repair_group(uint64_t ptr, RustBuffer group_id, RustBuffer drop) {
    uint32_t n;
    size_t *lens;
    uint8_t **ids = id_list(drop, &n, &lens);
    BEGIN
    Group *old = group_arg(group_id, &r);
    if (may(s, old, ACCESS_ADMINS, &r)) {
        Account *me = s->acct;
        Group *g = calloc(1, sizeof *g);
        new_group_id(g->id);
        g->title = xstrdup(old->title);
        g->description = xstrdup(old->description);
        g->photo = xstrdup(old->photo);
        g->edit_info = old->edit_info;
        g->add_members = old->add_members;
        g->send = old->send;
        g->expire_timer = old->expire_timer;
        g->cap = old->cap;
        vec_push(&g_groups, g);
        for (size_t i = 0; i < old->members.n; i++) {
            Member *m = old->members.v[i];
            int dropped = 0;
            for (uint32_t j = 0; j < n; j++) dropped |= lens[j] == ACCT_ID_LEN && !memcmp(ids[j], m->id, ID_LEN);
            Account *a = account_by_id(m->id, ACCT_ID_LEN);
            if (!a || (dropped && a != me)) continue;
            Member *x = calloc(1, sizeof *x);
            *x = *m;
            vec_push(&g->members, x);
            for (size_t k = 0; k < g_stores.n; k++) {
                Store *t = g_stores.v[k];
                Conv *oc = t->acct == a ? conv_find(t, old->id) : NULL;
                if (t->acct != a) continue;
                Conv *cv = group_conv(t, g);
                cv->accepted = oc ? oc->accepted : 1;
                cv->has_inviter = oc && oc->has_inviter;
                if (oc) memcpy(cv->inviter, oc->inviter, ID_LEN);
                cv->joined_at = m->joined_at;
            }
        }
        old->moved = 1;
        memcpy(old->moved_to, g->id, ID_LEN);
        W moved = sys_event(13, g->id);
        announce(old, me, &moved, NULL);
        W moved_ev = { 0 };
        w_u32(&moved_ev, EV_GROUP_MOVED);
        w_id(&moved_ev, old->id);
        w_id(&moved_ev, g->id);
        emit_member_stores(old, NULL, w_finish(&moved_ev));
        W ev = sys_event(1, me->id);
        announce(g, me, &ev, NULL);
        emit_member_stores(g, NULL, ev_group(EV_GROUP_JOINED, g));
        W w = { 0 };
        w_group_info(&w, s, g);
        res_buf(&r, &w);
    }
    free_ids(ids, lens, n);
    END_ASYNC
}

/* ---- read receipts and typing ---- */

void group_mark_read(Store *s, Group *g) {
    Account *me = s->acct;
    int receipts = me->synced.read_receipts && g->members.n <= SMALL_GROUP;
    uint64_t now = now_ms();
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *u = g_stores.v[i];
        Conv *cv = u->acct == me ? conv_find(u, g->id) : NULL;
        if (!cv) continue;
        cv->unread = 0;
        cv->marked_unread = 0;
        for (size_t j = 0; j < u->msgs.n; j++) {
            Msg *m = u->msgs.v[j];
            if (m->outgoing || m->status != ST_RECEIVED || memcmp(m->peer, g->id, ID_LEN)) continue;
            m->status = ST_SEEN;
            if (!receipts || u != s || m->kind != K_TEXT) continue;
            Account *author = account_by_id(m->author, ACCT_ID_LEN);
            if (!author || !author->synced.read_receipts) continue;
            for (size_t k = 0; k < g_stores.n; k++) {
                Store *v = g_stores.v[k];
                Msg *x = v->acct == author ? msg_find_uid(v, m->uid) : NULL;
                if (!x || !x->outgoing) continue;
                int seen = 0;
                for (size_t q = 0; q < x->readers.n; q++) seen |= !memcmp(((Reader *)x->readers.v[q])->who, me->id, ID_LEN);
                if (seen) continue;
                Reader *rd = calloc(1, sizeof *rd);
                memcpy(rd->who, me->id, ID_LEN);
                rd->at = now;
                vec_push(&x->readers, rd);
                if (x->readers.n >= x->of) x->status = ST_READ;
                emit_store(v, ev_msg(EV_MESSAGE_UPDATED, x));
            }
        }
    }
}

void group_typing(Store *s, Group *g, int started) {
    Account *me = s->acct;
    if (!group_member(g, me->id) || g->members.n > SMALL_GROUP) return;
    W w = { 0 };
    w_u32(&w, EV_GROUP_TYPING);
    w_id(&w, g->id);
    w_id(&w, me->id);
    w_u8(&w, started != 0);
    RustBuffer ev = w_finish(&w);
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *t = g_stores.v[i];
        if (t->acct && t->acct != me && group_member(g, t->acct->id)) emit_store(t, rb_of(ev.data, (size_t)ev.len));
    }
    rb_free(ev);
}

/* Who has read one of our group messages, out of how many it went to. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_group_receipts(uint64_t ptr, int64_t message_id) {
    BEGIN
    Msg *m = need_account(s, &r) ? msg_find(s, message_id) : NULL;
    Group *g = m && m->group ? group_by_id(m->peer, ID_LEN) : NULL;
    if (!r.code && !m) res_err(&r, E_NOT_FOUND, NULL);
    else if (m && (!g || !m->outgoing)) res_err(&r, E_INVALID, "read-by is kept for your own group messages");
    else if (m) {
        W w = { 0 };
        w_u32(&w, (uint32_t)m->readers.n);
        for (size_t i = 0; i < m->readers.n; i++) {
            Reader *rd = m->readers.v[i];
            w_id(&w, rd->who);
            w_u64(&w, rd->at);
        }
        w_u32(&w, m->of);
        w_u8(&w, s->acct->synced.read_receipts && g->members.n <= SMALL_GROUP);
        res_buf(&r, &w);
    }
    END_ASYNC
}

/* ---- invite links and join requests ---- */

/* <server>/g/#l=<link id>&k=<key>&v=1 to share; icechat://group?l=…&k=…&v=1 for the app. */
static void w_link(W *w, Store *s, Group *g) {
    char *l = hex(g->link_id, LINK_LEN), *k = hex(g->link_key, LINK_LEN);
    const char *base = s->server_url ? s->server_url : "";
    size_t bl = strlen(base);
    while (bl && base[bl - 1] == '/') bl--;
    char url[256], web[1024];
    snprintf(url, sizeof url, "icechat://group?l=%s&k=%s&v=1", l, k);
    snprintf(web, sizeof web, "%.*s/g/#l=%s&k=%s&v=1", (int)bl, base, l, k);
    w_str(w, url);
    w_str(w, web);
    free(l); free(k);
}

static int unhex(const char *p, size_t n, uint8_t *out, size_t len) {
    if (n != len * 2) return 0;
    for (size_t i = 0; i < len; i++) {
        unsigned v;
        if (!isxdigit((unsigned char)p[2 * i]) || !isxdigit((unsigned char)p[2 * i + 1]) ||
            sscanf(p + 2 * i, "%2x", &v) != 1) return 0;
        out[i] = (uint8_t)v;
    }
    return 1;
}

/* The link id and key a group link names; 0 when the text is no group link. */
static int parse_link(const char *url, uint8_t *l, uint8_t *k) {
    while (isspace((unsigned char)*url)) url++;
    const char *q = !strncmp(url, "icechat://group?", 16) ? url + 16 : strstr(url, "/g/#");
    if (!q) return 0;
    if (q != url + 16) q += 4;
    int has_l = 0, has_k = 0;
    while (*q && !isspace((unsigned char)*q)) {
        size_t n = strcspn(q, "& \t\r\n");
        if (!strncmp(q, "l=", 2)) has_l = unhex(q + 2, n - 2, l, LINK_LEN);
        if (!strncmp(q, "k=", 2)) has_k = unhex(q + 2, n - 2, k, LINK_LEN);
        q += n;
        if (*q == '&') q++;
    }
    return has_l && has_k;
}

/* The group whose live link this is, or NULL (with the link id in l) when it is gone. */
static Group *link_group(const char *url, uint8_t *l, Res *r) {
    uint8_t k[LINK_LEN];
    if (!parse_link(url, l, k)) {
        res_err(r, E_INVALID, "that is not a group link");
        return NULL;
    }
    for (size_t i = 0; i < g_groups.n; i++) {
        Group *g = g_groups.v[i];
        if (g->link_on && !g->moved && !memcmp(g->link_id, l, LINK_LEN) && !memcmp(g->link_key, k, LINK_LEN)) return g;
    }
    return NULL;
}

static JoinReq *request_of(Group *g, const uint8_t *who) {
    for (size_t i = 0; i < g->requests.n; i++) {
        JoinReq *q = g->requests.v[i];
        if (!memcmp(q->who, who, ID_LEN)) return q;
    }
    return NULL;
}

static uint32_t pending_count(Group *g) {
    uint32_t n = 0;
    for (size_t i = 0; i < g->requests.n; i++) n += ((JoinReq *)g->requests.v[i])->status == J_PENDING;
    return n;
}

static void emit_requests(Group *g) {
    W w = { 0 };
    w_u32(&w, EV_GROUP_JOIN_REQUESTS);
    w_id(&w, g->id);
    w_u32(&w, pending_count(g));
    emit_admin_stores(g, w_finish(&w));
}

static int32_t status_in(Group *g, const Account *me) {
    JoinReq *q = request_of(g, me->id);
    return group_member(g, me->id) ? J_JOINED : q ? q->status : J_NOT_ASKED;
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_group_invite_link(uint64_t ptr, RustBuffer group_id) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ALL, &r)) {
        W w = { 0 };
        w_u8(&w, g->link_on);
        if (g->link_on) w_link(&w, s, g);
        res_buf(&r, &w);
    }
    END_ASYNC
}

/* On brings back the group's link (made the first time); off disables it. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_set_group_invite_link(uint64_t ptr, RustBuffer group_id, int8_t on) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ADMINS, &r)) {
        if (on && !g->link_made) {
            rand_bytes(g->link_id, LINK_LEN);
            rand_bytes(g->link_key, LINK_LEN);
            g->link_made = 1;
        }
        if (g->link_on != (on != 0)) {
            g->link_on = on != 0;
            emit_member_stores(g, NULL, ev_group(EV_GROUP_UPDATED, g));
        }
        W w = { 0 };
        w_u8(&w, g->link_on);
        if (g->link_on) w_link(&w, s, g);
        res_buf(&r, &w);
    }
    END_ASYNC
}

/* A new link id and key; the old link stops working. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_reset_group_invite_link(uint64_t ptr, RustBuffer group_id) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ADMINS, &r)) {
        rand_bytes(g->link_id, LINK_LEN);
        rand_bytes(g->link_key, LINK_LEN);
        g->link_made = g->link_on = 1;
        emit_member_stores(g, NULL, ev_group(EV_GROUP_UPDATED, g));
        W w = { 0 };
        w_link(&w, s, g);
        res_buf(&r, &w);
    }
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_preview_group_link(uint64_t ptr, RustBuffer url) {
    char *u = top_str(url);
    BEGIN
    uint8_t l[LINK_LEN];
    Group *g = need_account(s, &r) ? link_group(u, l, &r) : NULL;
    if (!r.code && !g) res_err(&r, E_NOT_FOUND, NULL);
    else if (g) {
        int32_t st = status_in(g, s->acct);
        W w = { 0 };
        w_str(&w, g->title);
        w_u32(&w, (uint32_t)g->members.n);
        w_opt_str(&w, g->photo);
        w_u8(&w, 1);                               /* admins approve every join */
        w_u32(&w, (uint32_t)st);
        w_u8(&w, st == J_JOINED);
        if (st == J_JOINED) w_id(&w, g->id);
        res_buf(&r, &w);
    }
    free(u);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_request_to_join_group(uint64_t ptr, RustBuffer url) {
    char *u = top_str(url);
    BEGIN
    uint8_t l[LINK_LEN];
    Group *g = need_account(s, &r) ? link_group(u, l, &r) : NULL;
    if (!r.code && !g) res_err(&r, E_NOT_FOUND, NULL);
    else if (g && !group_member(g, s->acct->id)) {
        if (g->members.n >= g->cap) group_full(&r, g->cap);
        else {
            JoinReq *q = request_of(g, s->acct->id);
            if (!q) {
                q = calloc(1, sizeof *q);
                memcpy(q->who, s->acct->id, ID_LEN);
                vec_push(&g->requests, q);
            }
            q->status = J_PENDING;
            q->at_s = now_ms() / 1000;
            memcpy(q->link, l, LINK_LEN);
            emit_requests(g);
        }
    }
    free(u);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_join_request_status(uint64_t ptr, RustBuffer url) {
    char *u = top_str(url);
    BEGIN
    uint8_t l[LINK_LEN];
    Group *g = need_account(s, &r) ? link_group(u, l, &r) : NULL;
    if (!r.code) {
        int32_t st = g ? status_in(g, s->acct) : J_LINK_GONE;
        for (size_t i = 0; !g && i < g_groups.n; i++) {   /* a request made through an older link */
            Group *o = g_groups.v[i];
            JoinReq *q = request_of(o, s->acct->id);
            if (q && !memcmp(q->link, l, LINK_LEN))
                st = group_member(o, s->acct->id) ? J_JOINED : q->status == J_DECLINED ? J_DECLINED : J_LINK_GONE;
        }
        W w = { 0 };
        w_u32(&w, (uint32_t)st);
        res_buf(&r, &w);
    }
    free(u);
    END_ASYNC
}

EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_group_join_requests(uint64_t ptr, RustBuffer group_id) {
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ADMINS, &r)) {
        W w = { 0 };
        w_u32(&w, pending_count(g));
        for (size_t i = 0; i < g->requests.n; i++) {
            JoinReq *q = g->requests.v[i];
            if (q->status != J_PENDING) continue;
            w_id(&w, q->who);
            w_u64(&w, q->at_s);
        }
        res_buf(&r, &w);
    }
    END_ASYNC
}

/* Approving makes the asker a member ("joined"); either answer reaches the asker as
 * GroupLinkAnswer. The answer lists the asker when it could not be added. */
EXPORT uint64_t uniffi_ice_ffi_fn_method_iceclient_answer_join_request(uint64_t ptr, RustBuffer group_id,
                                                                       RustBuffer account, int8_t approve) {
    size_t len;
    uint8_t *id = top_bytes(account, &len);
    BEGIN
    Group *g = group_arg(group_id, &r);
    if (may(s, g, ACCESS_ADMINS, &r)) {
        JoinReq *q = len == ACCT_ID_LEN ? request_of(g, id) : NULL;
        Account *a = account_by_id(id, len);
        if (!q || q->status != J_PENDING) res_err(&r, E_NOT_FOUND, NULL);
        else if (approve && a && g->members.n >= g->cap) group_full(&r, g->cap);
        else {
            W w = { 0 };
            int why = !approve ? 0 : !a ? NA_NOT_FOUND : blocked_between(s->acct, a) ? NA_BLOCKED : 0;
            w_u32(&w, why != 0);
            if (why) w_not_added(&w, id, len, why);
            q->status = approve && !why ? J_APPROVED : J_DECLINED;
            if (q->status == J_APPROVED) {
                join(g, a, s->acct, 1);
                W ev = sys_event(2, a->id);
                w_u32(&ev, 1);
                w_id(&ev, a->id);
                announce(g, a, &ev, NULL);
            }
            if (a) {
                W ans = { 0 };
                w_u32(&ans, EV_GROUP_LINK_ANSWER);
                w_bytes(&ans, q->link, LINK_LEN);
                w_u32(&ans, (uint32_t)q->status);
                emit_member_stores(g, a, w_finish(&ans));
                if (q->status == J_APPROVED) emit_member_stores(g, a, ev_group(EV_GROUP_JOINED, g));
            }
            emit_requests(g);
            res_buf(&r, &w);
        }
    }
    free(id);
    END_ASYNC
}
