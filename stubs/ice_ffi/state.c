/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * In-memory state: the accounts and groups the stand-in server knows, one store per dbPath (a
 * device's local database) with its conversations, messages and call log, and the IceClient
 * objects over them. Only attachment bytes are written to disk: each store keeps its own copy in
 * its files dir. Also the record writers (Conversation, ChatListItem, Message, ...).
 */
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdio.h>
#include "ice_ffi.h"

Vec g_accounts, g_stores, g_clients, g_groups;

void vec_push(Vec *a, void *p) {
    if (a->n == a->cap) {
        a->cap = a->cap ? a->cap * 2 : 8;
        a->v = realloc(a->v, a->cap * sizeof *a->v);
    }
    a->v[a->n++] = p;
}

void vec_del(Vec *a, size_t i) {
    memmove(a->v + i, a->v + i + 1, (a->n - i - 1) * sizeof *a->v);
    a->n--;
}

Store *store_open(const char *db_path) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *s = g_stores.v[i];
        if (!strcmp(s->db_path, db_path)) return s;
    }
    Store *s = calloc(1, sizeof *s);
    s->db_path = xstrdup(db_path);
    s->next_msg_id = 1;
    s->next_call_id = 1;
    s->next_att_id = 1;
    s->device_name = xstrdup("");
    vec_push(&g_stores, s);
    return s;
}

size_t id_len(const uint8_t *id) {
    for (size_t i = ACCT_ID_LEN; i < ID_LEN; i++)
        if (id[i]) return ID_LEN;
    return ACCT_ID_LEN;
}

void w_id(W *w, const uint8_t *id) { w_bytes(w, id, id_len(id)); }

Account *account_by_id(const uint8_t *id, size_t n) {
    if (n != ACCT_ID_LEN) return NULL;
    for (size_t i = 0; i < g_accounts.n; i++) {
        Account *a = g_accounts.v[i];
        if (!memcmp(a->id, id, ID_LEN)) return a;
    }
    return NULL;
}

Account *account_by_username(const char *u) {
    for (size_t i = 0; i < g_accounts.n; i++) {
        Account *a = g_accounts.v[i];
        if (!strcmp(a->username, u)) return a;
    }
    return NULL;
}

Conv *conv_find(Store *s, const uint8_t *peer) {
    for (size_t i = 0; i < s->convs.n; i++) {
        Conv *c = s->convs.v[i];
        if (!memcmp(c->peer, peer, ID_LEN)) return c;
    }
    return NULL;
}

Conv *conv_get(Store *s, const uint8_t *peer) {
    Conv *c = conv_find(s, peer);
    if (c) return c;
    c = calloc(1, sizeof *c);
    memcpy(c->peer, peer, ID_LEN);
    c->wallpaper = xstrdup("");
    c->expire_timer = s->acct ? s->acct->synced.default_timer : 0;
    vec_push(&s->convs, c);
    return c;
}

void att_free(Att *a) {
    if (a->file) remove(a->file);
    free(a->file); free(a->content_type); free(a->file_name); free(a->thumb); free(a->waveform);
    free(a);
}

void msg_free(Msg *m) {
    free(m->body);
    for (size_t i = 0; i < m->atts.n; i++) att_free(m->atts.v[i]);
    free(m->atts.v);
    for (size_t i = 0; i < m->readers.n; i++) free(m->readers.v[i]);
    free(m->readers.v);
    free(m->sys); free(m->sticker_pack); free(m->sticker_id); free(m->sticker_emoji);
    for (size_t i = 0; i < m->reactions.n; i++) {
        Reaction *r = m->reactions.v[i];
        free(r->emoji);
        free(r);
    }
    free(m->reactions.v);
    free(m);
}

void conv_remove(Store *s, const uint8_t *peer) {
    for (size_t i = 0; i < s->convs.n; i++) {
        Conv *c = s->convs.v[i];
        if (!memcmp(c->peer, peer, ID_LEN)) {
            free(c->wallpaper);
            free(c);
            vec_del(&s->convs, i);
            break;
        }
    }
    for (size_t i = s->msgs.n; i-- > 0;) {
        Msg *m = s->msgs.v[i];
        if (!memcmp(m->peer, peer, ID_LEN)) {
            msg_free(m);
            vec_del(&s->msgs, i);
        }
    }
}

Msg *msg_find(Store *s, int64_t id) {
    for (size_t i = 0; i < s->msgs.n; i++) {
        Msg *m = s->msgs.v[i];
        if (m->id == id) return m;
    }
    return NULL;
}

Msg *msg_find_uid(Store *s, uint64_t uid) {
    for (size_t i = 0; i < s->msgs.n; i++) {
        Msg *m = s->msgs.v[i];
        if (m->uid == uid) return m;
    }
    return NULL;
}

Msg *msg_add(Store *s, const uint8_t *peer, const uint8_t *author, int outgoing, uint64_t uid) {
    Msg *m = calloc(1, sizeof *m);
    m->id = s->next_msg_id++;
    m->uid = uid;
    memcpy(m->peer, peer, ID_LEN);
    memcpy(m->author, author, ID_LEN);
    m->outgoing = outgoing;
    m->kind = K_TEXT;
    vec_push(&s->msgs, m);
    return m;
}

/* The newest text message of a chat, for its row (timer notices and deleted messages are skipped). */
Msg *conv_last(Store *s, const uint8_t *peer) {
    for (size_t i = s->msgs.n; i-- > 0;) {
        Msg *m = s->msgs.v[i];
        if (!memcmp(m->peer, peer, ID_LEN) && m->kind == K_TEXT && !m->deleted) return m;
    }
    return NULL;
}

/* A signed-out device forgets the account and everything it held locally. */
void store_wipe(Store *s) {
    while (s->convs.n) {
        uint8_t peer[ID_LEN];
        memcpy(peer, ((Conv *)s->convs.v[0])->peer, ID_LEN);
        conv_remove(s, peer);
    }
    for (size_t i = 0; i < s->msgs.n; i++) msg_free(s->msgs.v[i]);
    s->msgs.n = 0;
    for (size_t i = 0; i < s->calls.n; i++) free(s->calls.v[i]);
    s->calls.n = 0;
    s->acct = NULL;
    s->device_no = 0;
    s->username_known = 0;
    free(s->device_name); s->device_name = xstrdup("");
    free(s->push_kind); free(s->push_token);
    s->push_kind = s->push_token = NULL;
}

Group *group_by_id(const uint8_t *id, size_t n) {
    if (n != ID_LEN || id_len(id) != ID_LEN) return NULL;
    for (size_t i = 0; i < g_groups.n; i++) {
        Group *g = g_groups.v[i];
        if (!memcmp(g->id, id, ID_LEN)) return g;
    }
    return NULL;
}

Member *group_member(Group *g, const uint8_t *who) {
    for (size_t i = 0; i < g->members.n; i++) {
        Member *m = g->members.v[i];
        if (!memcmp(m->id, who, ID_LEN)) return m;
    }
    return NULL;
}

/* ---- attachments ---- */

Att *att_find(Store *s, int64_t id, Msg **owner) {
    for (size_t i = 0; i < s->msgs.n; i++) {
        Msg *m = s->msgs.v[i];
        for (size_t j = 0; j < m->atts.n; j++) {
            Att *a = m->atts.v[j];
            if (a->id == id) {
                if (owner) *owner = m;
                return a;
            }
        }
    }
    return NULL;
}

/* Copies a file into dir as <prefix>-<random><.ext of name_hint>; NULL when it cannot be read. */
char *file_copy(const char *from, const char *dir, const char *prefix, const char *name_hint) {
    FILE *in = from ? fopen(from, "rb") : NULL;
    if (!in) return NULL;
    uint8_t rnd[8];
    rand_bytes(rnd, sizeof rnd);
    const char *dot = name_hint ? strrchr(name_hint, '.') : NULL;
    char ext[16] = "";
    if (dot && strlen(dot) < sizeof ext && !strpbrk(dot, "/\\ ")) strcpy(ext, dot);
    char path[4096];
    snprintf(path, sizeof path, "%s/%s-%02x%02x%02x%02x%02x%02x%02x%02x%s", dir && *dir ? dir : ".", prefix,
             rnd[0], rnd[1], rnd[2], rnd[3], rnd[4], rnd[5], rnd[6], rnd[7], ext);
    FILE *out = fopen(path, "wb");
    char buf[65536];
    size_t n, total = 0;
    int ok = out != NULL;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        ok = fwrite(buf, 1, n, out) == n;
        total += n;
    }
    fclose(in);
    if (out && fclose(out)) ok = 0;
    if (!ok || total == 0) {
        if (out) remove(path);
        return NULL;
    }
    return xstrdup(path);
}

/* A copy of attachment a for store t. local: 0 the bytes wait for downloadAttachment, 1 they are
 * downloaded, 2 they are not passed on (the copy shows as expired). */
Att *att_copy(Store *t, const Att *a, int local) {
    Att *x = calloc(1, sizeof *x);
    x->id = t->next_att_id++;
    x->content_type = xstrdup(a->content_type);
    x->file_name = xstrdup(a->file_name);
    x->size = a->size;
    x->width = a->width;
    x->height = a->height;
    if (a->thumb_len) {
        x->thumb = malloc(a->thumb_len);
        memcpy(x->thumb, a->thumb, a->thumb_len);
        x->thumb_len = a->thumb_len;
    }
    x->voice = a->voice;
    x->duration_ms = a->duration_ms;
    if (a->waveform_len) {
        x->waveform = malloc(a->waveform_len);
        memcpy(x->waveform, a->waveform, a->waveform_len);
        x->waveform_len = a->waveform_len;
    }
    x->file = a->file && local != 2 ? file_copy(a->file, t->files_dir, "att", a->file_name) : NULL;
    x->state = !x->file ? A_EXPIRED : local ? A_LOCAL : A_REMOTE;
    return x;
}

/* Everything a message says, copied from m into x (a copy kept by store t); local_atts as for
 * att_copy, except that voice notes always arrive downloaded. */
void msg_copy_content(Store *t, Msg *x, const Msg *m, int local_atts) {
    x->kind = m->kind;
    x->body = xstrdup(m->body);
    x->sent_at = m->sent_at;
    x->expire_timer = m->expire_timer;
    x->expires_at = m->expires_at;
    x->reply_uid = m->reply_uid;
    x->forwarded = m->forwarded;
    x->group = m->group;
    x->edited = m->edited;
    x->deleted = m->deleted;
    x->removed_by_admin = m->removed_by_admin;
    x->of = m->of;
    if (m->sys_len) {
        x->sys = malloc(m->sys_len);
        memcpy(x->sys, m->sys, m->sys_len);
        x->sys_len = m->sys_len;
    }
    x->sticker_pack = xstrdup(m->sticker_pack);
    x->sticker_id = xstrdup(m->sticker_id);
    x->sticker_emoji = xstrdup(m->sticker_emoji);
    x->view_once = m->view_once;
    x->viewed_at = m->viewed_at;
    x->view_once_expired = m->view_once_expired;
    for (size_t i = 0; i < m->atts.n; i++) {
        const Att *a = m->atts.v[i];
        vec_push(&x->atts, att_copy(t, a, local_atts == 0 && a->voice ? 1 : local_atts));
    }
}

/* The one-line summary of a message, for its preview and the chat list. */
void msg_preview(const Msg *m, char *out, size_t n) {
    const Att *a = m->atts.n ? m->atts.v[0] : NULL;
    const char *ct = a ? a->content_type : "";
    const char *what = !a ? NULL
                     : a->voice ? "Voice message"
                     : !strncmp(ct, "image/", 6) ? "Photo"
                     : !strncmp(ct, "video/", 6) ? "Video"
                     : NULL;
    if (m->deleted || m->kind != K_TEXT) snprintf(out, n, "%s", "");
    else if (m->sticker_emoji) snprintf(out, n, "%s Sticker", m->sticker_emoji);
    else if (m->view_once) snprintf(out, n, "View-once %s", !strncmp(ct, "video/", 6) ? "video" : "photo");
    else if (*m->body) snprintf(out, n, "%s", m->body);
    else if (what && m->atts.n > 1) snprintf(out, n, "%zu attachments", m->atts.n);
    else if (what) snprintf(out, n, "%s", what);
    else if (a) snprintf(out, n, "%s", a->file_name);
    else snprintf(out, n, "%s", "");
}

/* ---- events ---- */

void emit_store(Store *s, RustBuffer ev) {
    int sent = 0;
    for (size_t i = 0; i < g_clients.n; i++) {
        Client *c = g_clients.v[i];
        if (c->store == s && c->started) {
            ev_emit(c->listener, sent ? rb_of(ev.data, (size_t)ev.len) : ev);
            sent = 1;
        }
    }
    if (!sent) rb_free(ev);
}

void emit_account(const Account *a, Store *except, RustBuffer ev) {
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *s = g_stores.v[i];
        if (s->acct == a && s != except) emit_store(s, rb_of(ev.data, (size_t)ev.len));
    }
    rb_free(ev);
}

RustBuffer ev_simple(int tag) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    return w_finish(&w);
}

RustBuffer ev_peer(int tag, const uint8_t *peer) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    w_id(&w, peer);
    return w_finish(&w);
}

RustBuffer ev_peer_id(int tag, const uint8_t *peer, int64_t id) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    w_id(&w, peer);
    w_u64(&w, (uint64_t)id);
    return w_finish(&w);
}

RustBuffer ev_new_message(const uint8_t *peer, int64_t id, int request) {
    W w = { 0 };
    w_u32(&w, EV_NEW_MESSAGE);
    w_id(&w, peer);
    w_u64(&w, (uint64_t)id);
    w_u8(&w, request != 0);
    return w_finish(&w);
}

RustBuffer ev_peer_flag(int tag, const uint8_t *peer, int flag) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    w_id(&w, peer);
    w_u8(&w, flag != 0);
    return w_finish(&w);
}

RustBuffer ev_call(const uint8_t *peer, uint16_t device, const uint8_t *msg, size_t n) {
    W w = { 0 };
    w_u32(&w, EV_CALL);
    w_id(&w, peer);
    w_u16(&w, device);
    w_bytes(&w, msg, n);
    return w_finish(&w);
}

RustBuffer ev_msg(int tag, const Msg *m) {
    if (m->group) tag = tag == EV_MESSAGE_UPDATED ? EV_GROUP_MESSAGE_UPDATED : EV_GROUP_MESSAGE_EXPIRED;
    return ev_peer_id(tag, m->peer, m->id);
}

/* Disappearing messages: removed from every store once their time is up. */
void expire_sweep(void) {
    uint64_t now = now_ms();
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *s = g_stores.v[i];
        for (size_t j = s->msgs.n; j-- > 0;) {
            Msg *m = s->msgs.v[j];
            if (m->expires_at && m->expires_at <= now) {
                emit_store(s, ev_msg(EV_MESSAGE_EXPIRED, m));
                msg_free(m);
                vec_del(&s->msgs, j);
            }
        }
    }
}

/* ---- record writers ---- */

const char *badge_of(Account *a) { return a && strcmp(a->tier, "free") ? a->tier : NULL; }

void w_conversation(W *w, Store *s, Conv *c) {
    Account *p = account_by_id(c->peer, ACCT_ID_LEN);
    Msg *last = conv_last(s, c->peer);
    char pv[512];
    if (last) msg_preview(last, pv, sizeof pv);
    w_id(w, c->peer);
    w_u8(w, c->accepted);
    w_u32(w, c->expire_timer);
    w_u8(w, c->identity_changed);
    w_u8(w, c->verified);
    w_opt_str(w, badge_of(p));
    w_opt_str(w, p ? p->username : NULL);
    w_u32(w, c->unread);
    w_opt_u64(w, last != NULL, last ? last->sent_at : 0);
    w_opt_str(w, last ? pv : NULL);
    w_opt_str(w, p ? p->name : NULL);
    w_opt_str(w, p ? p->avatar : NULL);
    w_u8(w, c->blocked);
    w_u64(w, c->muted_until);
}

void w_chat_item(W *w, Store *s, Conv *c) {
    if (c->is_group) { w_group_chat_item(w, s, c); return; }
    Account *p = account_by_id(c->peer, ACCT_ID_LEN);
    Msg *last = conv_last(s, c->peer);
    char pv[512];
    if (last) msg_preview(last, pv, sizeof pv);
    w_u32(w, 1);                                   /* ConversationId.Peer */
    w_id(w, c->peer);
    w_opt_str(w, p ? (p->name ? p->name : p->username) : NULL);
    w_opt_str(w, p ? p->username : NULL);
    w_opt_str(w, p ? p->avatar : NULL);
    w_u32(w, c->unread);
    w_opt_u64(w, last != NULL, last ? last->sent_at : 0);
    w_opt_str(w, last ? pv : NULL);
    w_u64(w, c->muted_until);
    w_u8(w, c->pinned);                            /* ChatState */
    w_u8(w, c->archived);
    w_u8(w, c->marked_unread);
    w_str(w, c->wallpaper);
    w_u8(w, c->accepted);
    w_u8(w, c->blocked);
    w_opt_str(w, badge_of(p));
    w_u8(w, c->verified);
    w_u32(w, 2);                                   /* the two sides of a 1:1 chat */
    w_u8(w, 0);                                    /* no group state */
}

void w_group_chat_item(W *w, Store *s, Conv *c) {
    Group *g = group_by_id(c->peer, ID_LEN);
    Msg *last = conv_last(s, c->peer);
    char pv[512];
    if (last) msg_preview(last, pv, sizeof pv);
    w_u32(w, 2);                                   /* ConversationId.Group */
    w_id(w, c->peer);
    w_opt_str(w, g ? g->title : NULL);
    w_opt_str(w, NULL);
    w_opt_str(w, g ? g->photo : NULL);
    w_u32(w, c->unread);
    w_opt_u64(w, last != NULL, last ? last->sent_at : 0);
    w_opt_str(w, last ? pv : NULL);
    w_u64(w, c->muted_until);
    w_u8(w, c->pinned);
    w_u8(w, c->archived);
    w_u8(w, c->marked_unread);
    w_str(w, c->wallpaper);
    w_u8(w, c->accepted);
    w_u8(w, 0);                                    /* groups are not blocked, their members are */
    w_opt_str(w, NULL);
    w_u8(w, 0);
    w_u32(w, g ? (uint32_t)g->members.n : 0);
    w_u8(w, 1);
    w_u32(w, (uint32_t)c->gstate);
}

void w_message(W *w, Store *s, Msg *m) {
    w_u64(w, (uint64_t)m->id);
    w_id(w, m->peer);
    w_id(w, m->author);
    w_u64(w, m->sent_at);
    w_u64(w, m->received_at);
    w_u32(w, (uint32_t)m->kind);
    w_str(w, m->body);
    w_u8(w, m->outgoing);
    w_u32(w, (uint32_t)m->status);
    w_u32(w, m->expire_timer);
    w_opt_u64(w, m->expires_at != 0, m->expires_at);
    w_u8(w, m->edited);
    w_u8(w, m->deleted);
    w_u32(w, (uint32_t)m->atts.n);
    for (size_t i = 0; i < m->atts.n; i++) {
        Att *a = m->atts.v[i];
        w_u64(w, (uint64_t)a->id);
        w_str(w, a->content_type);
        w_str(w, a->file_name);
        w_u64(w, a->size);
        w_u32(w, a->width);
        w_u32(w, a->height);
        w_str(w, "");                              /* no blurhash: the thumbnail stands in */
        w_bytes(w, a->thumb, a->thumb_len);
        w_u32(w, (uint32_t)a->state);
        w_opt_str(w, a->state == A_LOCAL ? a->file : NULL);
        w_u8(w, a->voice);
        w_u32(w, a->duration_ms);
        w_bytes(w, a->waveform, a->waveform_len);
        w_opt_u64(w, a->played_at != 0, a->played_at);
    }
    w_u8(w, m->forwarded);
    /* reactions, one entry per emoji */
    size_t n = 0;
    for (size_t i = 0; i < m->reactions.n; i++) {
        Reaction *r = m->reactions.v[i];
        size_t j = 0;
        while (j < i && strcmp(((Reaction *)m->reactions.v[j])->emoji, r->emoji)) j++;
        if (j == i) n++;
    }
    w_u32(w, (uint32_t)n);
    for (size_t i = 0; i < m->reactions.n; i++) {
        Reaction *r = m->reactions.v[i];
        size_t j = 0;
        while (j < i && strcmp(((Reaction *)m->reactions.v[j])->emoji, r->emoji)) j++;
        if (j < i) continue;
        uint32_t count = 0;
        int mine = 0;
        for (size_t k = i; k < m->reactions.n; k++) {
            Reaction *o = m->reactions.v[k];
            if (strcmp(o->emoji, r->emoji)) continue;
            count++;
            if (s->acct && !memcmp(o->who, s->acct->id, ID_LEN)) mine = 1;
        }
        w_str(w, r->emoji);
        w_u32(w, count);
        w_u8(w, mine);
    }
    /* quote */
    Msg *q = NULL;
    if (m->reply_uid) {
        for (size_t i = 0; i < s->msgs.n && !q; i++) {
            Msg *o = s->msgs.v[i];
            if (o->uid == m->reply_uid && !memcmp(o->peer, m->peer, ID_LEN)) q = o;
        }
    }
    w_u8(w, q != NULL);
    if (q) {
        char qb[512];
        msg_preview(q, qb, sizeof qb);
        w_id(w, q->author);
        w_u64(w, q->sent_at);
        w_str(w, qb);
        w_u8(w, 1);
        w_u64(w, (uint64_t)q->id);
    }
    w_u8(w, m->sticker_id != NULL);
    if (m->sticker_id) {
        w_str(w, m->sticker_pack);
        w_str(w, m->sticker_id);
        w_str(w, m->sticker_emoji);
    }
    w_u8(w, m->view_once);
    w_opt_u64(w, m->viewed_at != 0, m->viewed_at);
    w_u8(w, m->view_once_expired);
    char pv[512];
    msg_preview(m, pv, sizeof pv);
    w_str(w, pv);
    w_u8(w, m->group);
    if (m->group) w_id(w, m->peer);
    w_u8(w, m->removed_by_admin);
    w_u8(w, m->sys_len != 0);
    if (m->sys_len) w_raw(w, m->sys, m->sys_len);
}

void w_call_entry(W *w, CallEntry *e) {
    w_u64(w, (uint64_t)e->id);
    w_id(w, e->peer);
    w_u64(w, e->call_id);
    w_u8(w, e->video);
    w_u8(w, e->outgoing);
    w_u64(w, e->started_at);
    w_u32(w, e->duration);
    w_u8(w, e->missed);
    w_u32(w, (uint32_t)e->outcome);
}

/* ---- usernames ---- */

/* The app's rules (OnboardingViewModel.USERNAME_RULES): 3–32 characters: a–z, 0–9, dot, underscore.
 * Surrounding space and one leading '@' are dropped and capitals lowered first. */
char *username_normalize(const char *in) {
    while (isspace((unsigned char)*in)) in++;
    if (*in == '@') in++;
    size_t n = strlen(in);
    while (n && isspace((unsigned char)in[n - 1])) n--;
    if (n < 3 || n > 32) return NULL;
    char *out = malloc(n + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char ch = (unsigned char)in[i];
        if (ch >= 'A' && ch <= 'Z') ch = (unsigned char)(ch - 'A' + 'a');
        if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '_')) {
            free(out);
            return NULL;
        }
        out[i] = (char)ch;
    }
    out[n] = 0;
    return out;
}
