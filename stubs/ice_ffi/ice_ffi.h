/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * Shared declarations: wire types, buffer reader/writer, in-memory state, events and futures.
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
uint8_t *r_bytes(R *r, size_t *n);                    /* malloc'd copy (NUL-terminated) */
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
void res_not_served(Res *r, const char *method);

/* ---- global lock, events, futures ---- */
void state_lock(void);
void state_unlock(void);
void ev_emit(uint64_t listener, RustBuffer ev);       /* under the lock: held until the call ends */
void ev_free_listener(uint64_t listener);             /* queued after earlier events */
uint64_t call_end_async(Res *r);                      /* unlocks; returns a future handle */
void call_end_sync(Res *r, RustCallStatus *st);       /* unlocks; fills the status */
void ev_flush(void);                                  /* pending events to the delivery queue */
uint64_t now_ms(void);
void rand_bytes(uint8_t *p, size_t n);

/* ---- in-memory state ---- */
#define ID_LEN 32
typedef struct { void **v; size_t n, cap; } Vec;
void vec_push(Vec *a, void *p);
void vec_del(Vec *a, size_t i);

enum { ST_SENDING = 1, ST_SENT, ST_DELIVERED, ST_READ, ST_FAILED, ST_RECEIVED, ST_SEEN };
enum { K_TEXT = 1, K_TIMER_CHANGED, K_SYSTEM };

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
} Msg;

typedef struct {
    uint8_t peer[ID_LEN];
    int accepted, blocked, verified, identity_changed;
    uint32_t expire_timer;
    uint64_t muted_until;
    uint32_t unread;
    int pinned, archived, marked_unread;
    char *wallpaper;
} Conv;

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
} Store;

typedef struct Client {                /* one IceClient object */
    Store *store;
    uint64_t listener;
    int started;
} Client;

extern Vec g_accounts, g_stores, g_clients;

Store *store_open(const char *db_path);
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
void emit_store(Store *s, RustBuffer ev);             /* to every started client of the store */
void emit_account(const Account *a, Store *except, RustBuffer ev);
RustBuffer ev_peer_id(int tag, const uint8_t *peer, int64_t id);
RustBuffer ev_new_message(const uint8_t *peer, int64_t id, int request);
RustBuffer ev_simple(int tag);
RustBuffer ev_peer_flag(int tag, const uint8_t *peer, int flag);
RustBuffer ev_peer(int tag, const uint8_t *peer);
RustBuffer ev_call(const uint8_t *peer, uint16_t device, const uint8_t *msg, size_t n);
void expire_sweep(void);

void w_conversation(W *w, Store *s, Conv *c);
void w_chat_item(W *w, Store *s, Conv *c);
void w_message(W *w, Store *s, Msg *m);
void w_call_entry(W *w, CallEntry *e);

char *username_normalize(const char *in);             /* NULL if it breaks the rules */
extern const char *const WORDS[256];
int word_index(const char *w);

#pragma GCC visibility pop

/* IceEvent tags */
enum { EV_ONLINE = 1, EV_OFFLINE = 2, EV_NEW_MESSAGE = 3, EV_MESSAGE_UPDATED = 4, EV_MESSAGE_EXPIRED = 5,
       EV_TYPING = 6, EV_PROFILE_UPDATED = 8, EV_CALL = 9, EV_SETTINGS_CHANGED = 22, EV_DEVICES_CHANGED = 23 };

#endif
