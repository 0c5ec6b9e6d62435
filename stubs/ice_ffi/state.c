/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * In-memory state: the accounts the stand-in server knows, one store per dbPath (a device's local
 * database) with its conversations, messages and call log, and the IceClient objects over them.
 * Nothing is written to disk. Also the record writers (Conversation, ChatListItem, Message, ...).
 */
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "ice_ffi.h"

Vec g_accounts, g_stores, g_clients;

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
    vec_push(&g_stores, s);
    return s;
}

Account *account_by_id(const uint8_t *id, size_t n) {
    if (n != ID_LEN) return NULL;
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

void msg_free(Msg *m) {
    free(m->body);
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
    w_bytes(&w, peer, ID_LEN);
    return w_finish(&w);
}

RustBuffer ev_peer_id(int tag, const uint8_t *peer, int64_t id) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    w_bytes(&w, peer, ID_LEN);
    w_u64(&w, (uint64_t)id);
    return w_finish(&w);
}

RustBuffer ev_new_message(const uint8_t *peer, int64_t id, int request) {
    W w = { 0 };
    w_u32(&w, EV_NEW_MESSAGE);
    w_bytes(&w, peer, ID_LEN);
    w_u64(&w, (uint64_t)id);
    w_u8(&w, request != 0);
    return w_finish(&w);
}

RustBuffer ev_peer_flag(int tag, const uint8_t *peer, int flag) {
    W w = { 0 };
    w_u32(&w, (uint32_t)tag);
    w_bytes(&w, peer, ID_LEN);
    w_u8(&w, flag != 0);
    return w_finish(&w);
}

RustBuffer ev_call(const uint8_t *peer, uint16_t device, const uint8_t *msg, size_t n) {
    W w = { 0 };
    w_u32(&w, EV_CALL);
    w_bytes(&w, peer, ID_LEN);
    w_u16(&w, device);
    w_bytes(&w, msg, n);
    return w_finish(&w);
}

/* Disappearing messages: removed from every store once their time is up. */
void expire_sweep(void) {
    uint64_t now = now_ms();
    for (size_t i = 0; i < g_stores.n; i++) {
        Store *s = g_stores.v[i];
        for (size_t j = s->msgs.n; j-- > 0;) {
            Msg *m = s->msgs.v[j];
            if (m->expires_at && m->expires_at <= now) {
                emit_store(s, ev_peer_id(EV_MESSAGE_EXPIRED, m->peer, m->id));
                msg_free(m);
                vec_del(&s->msgs, j);
            }
        }
    }
}

/* ---- record writers ---- */

static const char *badge_of(Account *a) { return a && strcmp(a->tier, "free") ? a->tier : NULL; }

void w_conversation(W *w, Store *s, Conv *c) {
    Account *p = account_by_id(c->peer, ID_LEN);
    Msg *last = conv_last(s, c->peer);
    w_bytes(w, c->peer, ID_LEN);
    w_u8(w, c->accepted);
    w_u32(w, c->expire_timer);
    w_u8(w, c->identity_changed);
    w_u8(w, c->verified);
    w_opt_str(w, badge_of(p));
    w_opt_str(w, p ? p->username : NULL);
    w_u32(w, c->unread);
    w_opt_u64(w, last != NULL, last ? last->sent_at : 0);
    w_opt_str(w, last ? last->body : NULL);
    w_opt_str(w, p ? p->name : NULL);
    w_opt_str(w, p ? p->avatar : NULL);
    w_u8(w, c->blocked);
    w_u64(w, c->muted_until);
}

void w_chat_item(W *w, Store *s, Conv *c) {
    Account *p = account_by_id(c->peer, ID_LEN);
    Msg *last = conv_last(s, c->peer);
    w_u32(w, 1);                                   /* ConversationId.Peer */
    w_bytes(w, c->peer, ID_LEN);
    w_opt_str(w, p ? (p->name ? p->name : p->username) : NULL);
    w_opt_str(w, p ? p->username : NULL);
    w_opt_str(w, p ? p->avatar : NULL);
    w_u32(w, c->unread);
    w_opt_u64(w, last != NULL, last ? last->sent_at : 0);
    w_opt_str(w, last ? last->body : NULL);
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

void w_message(W *w, Store *s, Msg *m) {
    w_u64(w, (uint64_t)m->id);
    w_bytes(w, m->peer, ID_LEN);
    w_bytes(w, m->author, ID_LEN);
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
    w_u32(w, 0);                                   /* attachments */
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
        w_bytes(w, q->author, ID_LEN);
        w_u64(w, q->sent_at);
        w_str(w, q->body);
        w_u8(w, 1);
        w_u64(w, (uint64_t)q->id);
    }
    w_u8(w, 0);                                    /* sticker */
    w_u8(w, 0);                                    /* view once */
    w_u8(w, 0);                                    /* viewed at */
    w_u8(w, 0);                                    /* view once expired */
    w_str(w, m->body);                             /* preview */
    w_u8(w, 0);                                    /* group id */
    w_u8(w, 0);                                    /* removed by admin */
    w_u8(w, 0);                                    /* system event */
}

void w_call_entry(W *w, CallEntry *e) {
    w_u64(w, (uint64_t)e->id);
    w_bytes(w, e->peer, ID_LEN);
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
