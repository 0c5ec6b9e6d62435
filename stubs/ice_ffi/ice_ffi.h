/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Shared declarations: wire types, buffer reader/writer, in-memory state, events and futures,
 * and the plumbing the method files (client.c, groups.c, devices.c) share.
 * Wire rules: big-endian; nested strings and byte arrays are i32 length + bytes; optionals i8 0/1;
 * sequences i32 count; enums i32 ordinal+1; sealed types and errors i32 tag from 1, then fields.
 */
#ifndef ICE_FFI_H
#define ICE_FFI_H

#include <stdint.h>
#include <stddef.h>
#include <pthread.h>

#define EXPORT __attribute__((visibility("default")))

typedef struct { int64_t capacity; int64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef void (*FutureCallback)(uint64_t data, int8_t poll_result);
typedef struct {
    void (*on_event)(uint64_t handle, RustBuffer event, void *out_return, RustCallStatus *status);
    void (*free)(uint64_t handle);
} EventListenerVTable;

#pragma GCC visibility push(hidden)

/* ---- writer / reader ---- */
typedef struct { uint8_t *d; size_t len, cap; } W;
void w_raw(W *w, const void *p, size_t n);
void w_u8(W *w, uint8_t v);
void w_u16(W *w, uint16_t v);
void w_u32(W *w, uint32_t v);
void w_u64(W *w, uint64_t v);
void w_bytes(W *w, const void *p, size_t n);          /* i32 len + bytes */
void w_str(W *w, const char *s);                      /* i32 len + utf-8 */
void w_opt_str(W *w, const char *s);                  /* NULL -> none */
void w_opt_u64(W *w, int has, uint64_t v);
RustBuffer w_finish(W *w);                            /* malloc'd, owned by the caller */
RustBuffer rb_of(const void *p, size_t n);
void rb_free(RustBuffer b);

typedef struct { const uint8_t *d; size_t len, pos; int bad; } R;
R r_of(RustBuffer b);
uint8_t r_u8(R *r);
uint32_t r_u32(R *r);
uint64_t r_u64(R *r);
uint8_t *r_bytes(R *r, size_t *n);                    /* malloc'd copy (NUL-terminated, zero-padded to ID_LEN) */
char *r_str(R *r);                                    /* malloc'd */
char *r_opt_str(R *r);                                /* NULL when absent */
char *top_str(RustBuffer b);                          /* raw UTF-8 top-level String, frees b */
char *top_opt_str(RustBuffer b);                      /* Option<String> buffer, frees b */
uint8_t *top_bytes(RustBuffer b, size_t *n);          /* ByteArray buffer, frees b */
char **r_str_list(R *r, uint32_t *n);
void free_str_list(char **l, uint32_t n);
char *xstrdup(const char *s);

/* ---- errors (IceError tags) ---- */
enum { E_NETWORK = 1, E_UNAUTHORIZED, E_RATE_LIMITED, E_NOT_FOUND, E_REFUSED, E_IDENTITY_CHANGED,
       E_INVALID, E_WRONG_KEY, E_NO_ACCOUNT, E_INTERNAL, E_NOT_ALLOWED, E_GROUP_FULL };
RustBuffer ice_error(int tag, const char *detail);

/* ---- result of one call ---- */
typedef struct { int8_t code; RustBuffer err; RustBuffer buf; int64_t scalar; } Res;
void res_err(Res *r, int tag, const char *detail);
void res_buf(Res *r, W *w);
void res_str(Res *r, const char *s);                  /* raw top-level String result */

/* ---- global lock, events, futures ---- */
void state_lock(void);
void state_unlock(void);
void ev_emit(uint64_t listener, RustBuffer ev);       /* under the lock: held until the call ends */
void ev_free_listener(uint64_t listener);             /* queued after earlier events */
uint64_t call_end_async(Res *r);                      /* unlocks; returns a future handle */
void call_end_sync(Res *r, RustCallStatus *st);       /* unlocks; fills the status */
void ev_flush(void);                                  /* pending events to the delivery queue */
uint64_t call_end_pending(Res *r, uint64_t *slot);    /* unlocks; a future left waiting, *slot names it */
void future_ready(uint64_t h, Res *r);                /* under the lock: the waiting future's result */
uint64_t now_ms(void);
void rand_bytes(uint8_t *p, size_t n);

/* ---- in-memory state ---- */
#define ID_LEN 32                      /* group ids; buffers hold any id */
#define ACCT_ID_LEN 16                 /* account ids, zero-padded to ID_LEN inside */
typedef struct { void **v; size_t n, cap; } Vec;
void vec_push(Vec *a, void *p);
void vec_del(Vec *a, size_t i);

enum { ST_SENDING = 1, ST_SENT, ST_DELIVERED, ST_READ, ST_FAILED, ST_RECEIVED, ST_SEEN };
enum { K_TEXT = 1, K_TIMER_CHANGED, K_SYSTEM };
enum { A_UPLOADING = 1, A_REMOTE, A_DOWNLOADING, A_LOCAL, A_FAILED, A_EXPIRED };
enum { G_ACTIVE = 1, G_LEFT, G_REMOVED, G_BROKEN };
enum { ACCESS_ALL = 1, ACCESS_ADMINS };
enum { J_NOT_ASKED = 1, J_PENDING, J_APPROVED, J_DECLINED, J_LINK_GONE, J_JOINED };

typedef struct {
    int read_receipts, typing;
    int link_previews;                 /* -1 unset, 0, 1 */
    uint32_t default_timer;
    int32_t notification_preview;      /* enum ordinal+1 */
    char **pack_order; uint32_t n_pack_order;
    char **hidden_packs; uint32_t n_hidden_packs;
    int relay_only, unlisted;
} Synced;

typedef struct Account {
    uint8_t id[ID_LEN];
    uint8_t identity[ID_LEN];
    char *username;
    int words[24];
    char *pin;                         /* NULL: none */
    char *name, *avatar;               /* profile */
    const char *tier;
    uint16_t next_device;
    Synced synced;
} Account;

typedef struct { uint8_t who[ID_LEN]; char *emoji; } Reaction;
typedef struct { uint8_t who[ID_LEN]; uint64_t at; } Reader;

typedef struct {                       /* one attachment of one message copy */
    int64_t id;                        /* unique within its store */
    char *content_type, *file_name;
    uint64_t size;
    uint32_t width, height;
    uint8_t *thumb; size_t thumb_len;
    int32_t state;
    char *file;                        /* this store's copy of the bytes; NULL once gone */
    int voice;
    uint32_t duration_ms;
    uint8_t *waveform; size_t waveform_len;
    uint64_t played_at;                /* 0: not played */
} Att;

typedef struct {
    int64_t id;
    uint64_t uid;                      /* shared by every copy of one message */
    uint8_t peer[ID_LEN], author[ID_LEN];
    uint64_t sent_at, received_at;
    int32_t kind;
    char *body;
    int outgoing;
    int32_t status;
    uint32_t expire_timer;
    uint64_t expires_at;               /* 0: none */
    int edited, deleted, forwarded;
    uint64_t reply_uid;                /* 0: not a reply */
    Vec reactions;                     /* Reaction* */
    int group;                         /* peer is a group id */
    int removed_by_admin;
    uint8_t *sys; size_t sys_len;      /* K_SYSTEM: the GroupSystemEvent in wire form */
    Vec atts;                          /* Att* */
    char *sticker_pack, *sticker_id, *sticker_emoji;   /* NULL: no sticker */
    int view_once, view_once_expired;
    uint64_t viewed_at;                /* 0: not opened */
    Vec readers;                       /* Reader*: who read our group message */
    uint32_t of;                       /* group members it went to */
} Msg;

typedef struct {
    uint8_t peer[ID_LEN];
    int accepted, blocked, verified, identity_changed;
    uint32_t expire_timer;
    uint64_t muted_until;
    uint32_t unread;
    int pinned, archived, marked_unread;
    char *wallpaper;
    int is_group;                      /* peer is a group id; the fields below are for groups */
    int32_t gstate;
    int has_inviter;
    uint8_t inviter[ID_LEN];
    uint64_t joined_at;
} Conv;

#define LINK_LEN 16
typedef struct { uint8_t id[ID_LEN]; int admin; uint8_t added_by[ID_LEN]; uint64_t joined_at; } Member;
typedef struct { uint8_t who[ID_LEN]; uint64_t at_s; int32_t status; uint8_t link[LINK_LEN]; } JoinReq;

typedef struct Group {                 /* the stand-in server's view of one group */
    uint8_t id[ID_LEN];
    char *title, *description, *photo;
    int32_t edit_info, add_members, send;
    uint32_t expire_timer, cap;
    Vec members;                       /* Member* */
    int link_on, link_made;
    uint8_t link_id[LINK_LEN], link_key[LINK_LEN];
    Vec requests;                      /* JoinReq* */
    int moved;
    uint8_t moved_to[ID_LEN];
} Group;

typedef struct {
    int64_t id;
    uint8_t peer[ID_LEN];
    uint64_t call_id, started_at;
    int video, outgoing, missed;
    uint32_t duration;
    int32_t outcome;
} CallEntry;

typedef struct Store {                 /* one device's local database, keyed by dbPath */
    char *db_path, *files_dir, *server_url;
    uint8_t *db_key; size_t db_key_len;
    Account *acct;
    uint16_t device_no;
    int username_known;
    char *platform;
    Vec convs;                         /* Conv* */
    Vec msgs;                          /* Msg*, in arrival order */
    int64_t next_msg_id;
    Vec calls;                         /* CallEntry* */
    int64_t next_call_id;
    int64_t next_att_id;
    char *device_name;
    uint64_t last_active;
    char *push_kind, *push_token;      /* NULL: none registered */
} Store;

typedef struct Client {                /* one IceClient object */
    Store *store;
    uint64_t listener;
    int started;
} Client;

extern Vec g_accounts, g_stores, g_clients, g_groups;

Store *store_open(const char *db_path);
size_t id_len(const uint8_t *id);                    /* ACCT_ID_LEN when the tail is zero, else ID_LEN */
void w_id(W *w, const uint8_t *id);                   /* an account or group id, its own length */
Account *account_by_id(const uint8_t *id, size_t n);
Account *account_by_username(const char *u);
Conv *conv_find(Store *s, const uint8_t *peer);
Conv *conv_get(Store *s, const uint8_t *peer);        /* creates */
void conv_remove(Store *s, const uint8_t *peer);
Msg *msg_find(Store *s, int64_t id);
Msg *msg_find_uid(Store *s, uint64_t uid);
Msg *msg_add(Store *s, const uint8_t *peer, const uint8_t *author, int outgoing, uint64_t uid);
void msg_free(Msg *m);
Msg *conv_last(Store *s, const uint8_t *peer);
void store_wipe(Store *s);                            /* drops the account and everything local */
Group *group_by_id(const uint8_t *id, size_t n);
Member *group_member(Group *g, const uint8_t *who);
Att *att_find(Store *s, int64_t id, Msg **owner);
Att *att_copy(Store *t, const Att *a, int local);     /* a copy of the bytes in t's files dir */
void att_free(Att *a);
char *file_copy(const char *from, const char *dir, const char *prefix, const char *name_hint);
void msg_copy_content(Store *t, Msg *x, const Msg *m, int local_atts);
void msg_preview(const Msg *m, char *out, size_t n);
void emit_store(Store *s, RustBuffer ev);             /* to every started client of the store */
void emit_account(const Account *a, Store *except, RustBuffer ev);
RustBuffer ev_peer_id(int tag, const uint8_t *peer, int64_t id);
RustBuffer ev_new_message(const uint8_t *peer, int64_t id, int request);
RustBuffer ev_simple(int tag);
RustBuffer ev_peer_flag(int tag, const uint8_t *peer, int flag);
RustBuffer ev_peer(int tag, const uint8_t *peer);
RustBuffer ev_call(const uint8_t *peer, uint16_t device, const uint8_t *msg, size_t n);
RustBuffer ev_msg(int tag, const Msg *m);             /* MessageUpdated/Expired or the Group* ones */
void expire_sweep(void);
void timed_work(void);                                /* link timeouts and history transfers, each second */

void w_conversation(W *w, Store *s, Conv *c);
void w_chat_item(W *w, Store *s, Conv *c);
void w_message(W *w, Store *s, Msg *m);
void w_call_entry(W *w, CallEntry *e);
void w_group_chat_item(W *w, Store *s, Conv *c);
const char *badge_of(Account *a);

/* ---- method plumbing shared by client.c, groups.c and devices.c ---- */
#define CL(ptr) ((Client *)(uintptr_t)(ptr))
#define BEGIN                  \
    Res r = { 0 };             \
    state_lock();              \
    Client *c = CL(ptr);       \
    Store *s = c->store;       \
    s->last_active = now_ms(); \
    (void)c; (void)s;
#define END_ASYNC return call_end_async(&r);
#define END_SYNC call_end_sync(&r, st);
#define RET_BUF                                 \
    do {                                        \
        call_end_sync(&r, st);                  \
        if (r.code) { RustBuffer none = { 0 }; return none; } \
        return r.buf;                           \
    } while (0)

typedef struct { Account *peer; Group *group; const uint8_t *id; } Target;   /* a 1:1 chat or a group */

Account *need_account(Store *s, Res *r);
Account *peer_arg(RustBuffer b, Res *r);              /* frees b; NotFound when unknown */
Target conversation_arg(RustBuffer b, Res *r);        /* frees b; NotFound when unknown */
char *hex(const uint8_t *p, size_t n);
size_t utf8_len(const char *p);
uint64_t next_uid(void);
uint32_t tier_max_devices(const Account *a);
uint32_t tier_max_members(const Account *a);
int deliver(Store *s, Msg *m, uint32_t timer_for_peer);
void emit_others(Store *except, const Account *a, RustBuffer ev);

/* groups.c */
Conv *group_conv(Store *t, Group *g);                 /* the group's chat in store t, made if missing */
int group_may_send(Store *s, Group *g, Res *r);
int group_is_admin(Group *g, const Account *a);
void group_mark_read(Store *s, Group *g);
void group_typing(Store *s, Group *g, int started);
void group_drop_account(Account *a);                  /* the account is gone: it leaves every group */
int sticker_id_ok(const char *id);                    /* funcs.c */

char *username_normalize(const char *in);             /* NULL if it breaks the rules */
extern const char *const WORDS[256];
int word_index(const char *w);

#pragma GCC visibility pop

/* IceEvent tags */
enum { EV_ONLINE = 1, EV_OFFLINE = 2, EV_NEW_MESSAGE = 3, EV_MESSAGE_UPDATED = 4, EV_MESSAGE_EXPIRED = 5,
       EV_TYPING = 6, EV_PROFILE_UPDATED = 8, EV_CALL = 9, EV_SIGNED_OUT = 10, EV_GROUP_JOINED = 12,
       EV_GROUP_UPDATED = 13, EV_GROUP_MESSAGE = 14, EV_GROUP_MESSAGE_UPDATED = 15, EV_GROUP_MESSAGE_EXPIRED = 16,
       EV_GROUP_REMOVED = 17, EV_GROUP_TYPING = 18, EV_GROUP_MOVED = 19, EV_GROUP_JOIN_REQUESTS = 20,
       EV_GROUP_LINK_ANSWER = 21, EV_SETTINGS_CHANGED = 22, EV_DEVICES_CHANGED = 23, EV_HISTORY_REQUESTED = 24,
       EV_HISTORY_PROGRESS = 25, EV_HISTORY_FINISHED = 26 };

#endif
