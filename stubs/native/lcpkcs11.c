/*
 * liblcpkcs11.so: stand-in for the maker's lcpkcs11.dll, the JNI bridge behind the native methods of
 * com.mimedex.security.pkcs11.ckCore.NativeCryptoki (not in the repository). Here every native forwards to
 * the PKCS#11 module whose path load() receives (dlopen + C_GetFunctionList): any module, SoftHSM2 in the tests.
 *
 * Calling convention (NativeCryptoki.java): Java pushes the inputs on APIParameters and the instance handle
 * last; a native pops them in reverse, pushes its outputs in reverse of the order Java pops them, and always
 * reports the CKR code through setErrorCode (0 = CKR_OK). Java ints carry CK_ULONG values as 32-bit numbers.
 * Output buffers and lists come in two passes: a null array asks for the length or count, an array of that
 * size is filled in place. ckTemplate attribute data types: 0 Integer (CK_ULONG), 1 String (UTF-8),
 * 2 Boolean (CK_BBOOL), 3 ByteArray, 4 Date (ckDate, "YYYYMMDD" as in CK_DATE).
 *
 * Each NativeCryptoki gets its own instance handle, but several of them may share one module in the process:
 * the module is opened once per path, initialised by the first C_Initialize and finalised by the last
 * C_Finalize (or unload), so one Java instance never ends the sessions of another. The user's login belongs to
 * the token and is shared by all of them: a second login (CKR_USER_ALREADY_LOGGED_IN, e.g. the cipher device after
 * the signing device) succeeds when its PIN is the one the token was logged in with, and fails with
 * CKR_PIN_INCORRECT otherwise, without logging the first one out.
 */
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

#define NC(name) JNIEXPORT void JNICALL Java_com_mimedex_security_pkcs11_ckCore_NativeCryptoki_##name
#define UL(j) ((CK_ULONG)(unsigned int)(j))
#define JI(v) ((jint)(unsigned int)(v))
#define PKG "com/mimedex/security/pkcs11/"
#define VERSION "L" PKG "query/ckVersion;"

enum { DT_INT, DT_STRING, DT_BOOL, DT_BYTES, DT_DATE };
enum { SIGN, DECRYPT, DECRYPT_UPDATE, SIGN_FINAL, DECRYPT_FINAL };

typedef struct module {
    char *path;
    void *dl;
    CK_FUNCTION_LIST_PTR f;
    int loads, inits, owned;
    struct module *next;
} module;

/* the PIN the user is logged in with on a token of a module */
typedef struct login {
    module *m;
    CK_SLOT_ID slot;
    CK_BYTE *pin;
    CK_ULONG len;
    struct login *next;
} login;

typedef struct inst {
    jint id;
    module *m;
    int inited;
    struct inst *next;
} inst;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static module *modules;
static inst *insts;
static login *logins;
static unsigned int lastId;

/* one native call: JNI env, its APIParameters, the CKR code so far and the module of the instance */
typedef struct {
    JNIEnv *e;
    jobject p;
    CK_RV rv;
    inst *in;
    CK_FUNCTION_LIST_PTR f;
} ctx;

typedef struct {
    CK_ATTRIBUTE *a;
    int *dt;
    CK_ULONG n;
} tmpl;

/* ---- JNI helpers: a Java exception in a callback is cleared and becomes CKR_ARGUMENTS_BAD ---- */

static int check(ctx *c)
{
    if ((*c->e)->ExceptionCheck(c->e)) {
        (*c->e)->ExceptionClear(c->e);
        if (c->rv == CKR_OK)
            c->rv = CKR_ARGUMENTS_BAD;
    }
    return c->rv == CKR_OK;
}

static jmethodID method(ctx *c, jobject o, const char *name, const char *sig)
{
    jclass k;
    jmethodID m;
    if (c->rv != CKR_OK)
        return NULL;
    if (o == NULL) {
        c->rv = CKR_ARGUMENTS_BAD;
        return NULL;
    }
    k = (*c->e)->GetObjectClass(c->e, o);
    m = (*c->e)->GetMethodID(c->e, k, name, sig);
    (*c->e)->DeleteLocalRef(c->e, k);
    check(c);
    return m;
}

static jint ci(ctx *c, jobject o, const char *name, const char *sig, ...)
{
    va_list a;
    jint r = 0;
    jmethodID m = method(c, o, name, sig);
    if (m) {
        va_start(a, sig);
        r = (*c->e)->CallIntMethodV(c->e, o, m, a);
        va_end(a);
        check(c);
    }
    return r;
}

static jboolean cz(ctx *c, jobject o, const char *name, const char *sig, ...)
{
    va_list a;
    jboolean r = JNI_FALSE;
    jmethodID m = method(c, o, name, sig);
    if (m) {
        va_start(a, sig);
        r = (*c->e)->CallBooleanMethodV(c->e, o, m, a);
        va_end(a);
        check(c);
    }
    return r;
}

static jobject co(ctx *c, jobject o, const char *name, const char *sig, ...)
{
    va_list a;
    jobject r = NULL;
    jmethodID m = method(c, o, name, sig);
    if (m) {
        va_start(a, sig);
        r = (*c->e)->CallObjectMethodV(c->e, o, m, a);
        va_end(a);
        if (!check(c))
            r = NULL;
    }
    return r;
}

static void cv(ctx *c, jobject o, const char *name, const char *sig, ...)
{
    va_list a;
    jmethodID m = method(c, o, name, sig);
    if (m) {
        va_start(a, sig);
        (*c->e)->CallVoidMethodV(c->e, o, m, a);
        va_end(a);
        check(c);
    }
}

static jint pop_i(ctx *c) { return ci(c, c->p, "popInteger", "()I"); }
static jobject pop_o(ctx *c, const char *name, const char *sig) { return co(c, c->p, name, sig); }
static void push_i(ctx *c, CK_ULONG v) { cv(c, c->p, "pushInteger", "(I)V", JI(v)); }

static jfieldID field(ctx *c, jobject o, const char *name, const char *sig)
{
    jclass k;
    jfieldID f;
    if (c->rv != CKR_OK || o == NULL)
        return NULL;
    k = (*c->e)->GetObjectClass(c->e, o);
    f = (*c->e)->GetFieldID(c->e, k, name, sig);
    (*c->e)->DeleteLocalRef(c->e, k);
    check(c);
    return f;
}

static void set_int(ctx *c, jobject o, const char *name, CK_ULONG v)
{
    jfieldID f = field(c, o, name, "I");
    if (f)
        (*c->e)->SetIntField(c->e, o, f, JI(v));
}

static jobject get_obj(ctx *c, jobject o, const char *name, const char *sig)
{
    jfieldID f = field(c, o, name, sig);
    return f ? (*c->e)->GetObjectField(c->e, o, f) : NULL;
}

/* a ckFlags subclass held in a field: set its bits through ckFlags.set(int) */
static void set_flags(ctx *c, jobject o, const char *name, const char *cls, CK_ULONG v)
{
    jobject fl = get_obj(c, o, name, cls);
    cv(c, fl, "set", "(I)V", JI(v));
    (*c->e)->DeleteLocalRef(c->e, fl);
}

static void set_version(ctx *c, jobject o, const char *name, CK_VERSION v)
{
    jobject ver = get_obj(c, o, name, VERSION);
    jfieldID major = field(c, ver, "m_major", "B"), minor = field(c, ver, "m_minor", "B");
    if (major && minor) {
        (*c->e)->SetByteField(c->e, ver, major, (jbyte)v.major);
        (*c->e)->SetByteField(c->e, ver, minor, (jbyte)v.minor);
    }
    (*c->e)->DeleteLocalRef(c->e, ver);
}

/* zeroed memory (never NULL while the call is fine) */
static void *alloc(ctx *c, size_t n)
{
    void *d = NULL;
    if (c->rv == CKR_OK && (d = calloc(n ? n : 1, 1)) == NULL)
        c->rv = CKR_HOST_MEMORY;
    return d;
}

static void *copy(ctx *c, const void *src, size_t n)
{
    void *d = alloc(c, n);
    if (d)
        memcpy(d, src, n);
    return d;
}

/* a Java byte[] as a malloc'd C buffer (NULL for null) */
static CK_BYTE *jbytes(ctx *c, jbyteArray a, CK_ULONG *len)
{
    CK_BYTE *b;
    *len = 0;
    if (a == NULL || c->rv != CKR_OK)
        return NULL;
    *len = (CK_ULONG)(*c->e)->GetArrayLength(c->e, a);
    if ((b = alloc(c, *len)) != NULL)
        (*c->e)->GetByteArrayRegion(c->e, a, 0, (jsize)*len, (jbyte *)b);
    return b;
}

static jbyteArray new_bytes(ctx *c, const void *b, CK_ULONG n)
{
    jbyteArray a = NULL;
    if (c->rv == CKR_OK && (a = (*c->e)->NewByteArray(c->e, (jsize)n)) != NULL)
        (*c->e)->SetByteArrayRegion(c->e, a, 0, (jsize)n, (const jbyte *)b);
    check(c);
    return a;
}

static jstring utf8_name(ctx *c)
{
    jstring s = (*c->e)->NewStringUTF(c->e, "UTF-8");
    check(c);
    return s;
}

/* a Java String as malloc'd UTF-8 bytes without NUL (NULL for null) */
static CK_BYTE *jutf8(ctx *c, jstring s, CK_ULONG *len)
{
    jstring cs;
    jbyteArray a;
    CK_BYTE *b;
    *len = 0;
    if (s == NULL || c->rv != CKR_OK)
        return NULL;
    cs = utf8_name(c);
    a = co(c, s, "getBytes", "(Ljava/lang/String;)[B", cs);
    b = jbytes(c, a, len);
    (*c->e)->DeleteLocalRef(c->e, a);
    (*c->e)->DeleteLocalRef(c->e, cs);
    return b;
}

/* a Java String from UTF-8 bytes of a given length (the blank-padded text fields of the info structures) */
static jstring new_string(ctx *c, const void *b, CK_ULONG n)
{
    jclass k;
    jmethodID m;
    jstring s = NULL, cs;
    jbyteArray a = new_bytes(c, b, n);
    if (c->rv != CKR_OK)
        return NULL;
    cs = utf8_name(c);
    k = (*c->e)->FindClass(c->e, "java/lang/String");
    m = (*c->e)->GetMethodID(c->e, k, "<init>", "([BLjava/lang/String;)V");
    if (m && cs)
        s = (*c->e)->NewObject(c->e, k, m, a, cs);
    check(c);
    (*c->e)->DeleteLocalRef(c->e, a);
    (*c->e)->DeleteLocalRef(c->e, cs);
    (*c->e)->DeleteLocalRef(c->e, k);
    return s;
}

static void set_str(ctx *c, jobject o, const char *name, const void *b, CK_ULONG n)
{
    jstring s = new_string(c, b, n);
    jfieldID f = field(c, o, name, "Ljava/lang/String;");
    if (f)
        (*c->e)->SetObjectField(c->e, o, f, s);
    (*c->e)->DeleteLocalRef(c->e, s);
}

/* ---- instances and modules ---- */

/* pops the instance handle (pushed last by Java) and finds its module */
static void begin(ctx *c, JNIEnv *e, jobject p, int needInit)
{
    jint h;
    inst *i;
    memset(c, 0, sizeof *c);
    c->e = e;
    c->p = p;
    h = pop_i(c);
    pthread_mutex_lock(&lock);
    for (i = insts; i && i->id != h; i = i->next)
        ;
    if (i && i->m->f) {
        c->in = i;
        c->f = i->m->f;
    }
    pthread_mutex_unlock(&lock);
    if (c->rv == CKR_OK && (c->f == NULL || (needInit && !i->inited)))
        c->rv = CKR_CRYPTOKI_NOT_INITIALIZED;
}

static void done(ctx *c)
{
    jclass k;
    jmethodID m;
    check(c);
    k = (*c->e)->GetObjectClass(c->e, c->p);
    m = (*c->e)->GetMethodID(c->e, k, "setErrorCode", "(I)V");
    if (m)
        (*c->e)->CallVoidMethod(c->e, c->p, m, JI(c->rv));
    (*c->e)->ExceptionClear(c->e);
    (*c->e)->DeleteLocalRef(c->e, k);
}

/* records (pin != NULL) or forgets the user's login on a token, or on all tokens of the module (lock held) */
static void remember(module *m, CK_SLOT_ID slot, const CK_BYTE *pin, CK_ULONG len, int all)
{
    login **pl = &logins, *l;
    while ((l = *pl) != NULL) {
        if (l->m == m && (all || l->slot == slot)) {
            *pl = l->next;
            free(l->pin);
            free(l);
        } else
            pl = &l->next;
    }
    if (pin && (l = calloc(1, sizeof *l)) != NULL && (l->pin = malloc(len ? len : 1)) != NULL) {
        memcpy(l->pin, pin, len);
        l->m = m;
        l->slot = slot;
        l->len = len;
        l->next = logins;
        logins = l;
    } else if (l)
        free(l);
}

/* the module's share of one instance ends: the last one finalises it (call with the lock held) */
static CK_RV release(inst *i)
{
    CK_RV rv = CKR_OK;
    if (!i->inited)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    i->inited = 0;
    if (--i->m->inits == 0 && i->m->owned) {
        rv = i->m->f->C_Finalize(NULL);
        remember(i->m, 0, NULL, 0, 1);
    }
    return rv;
}

NC(startup)(JNIEnv *e, jobject self)
{
    (void)e;
    (void)self;
}

NC(load)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    jstring jpath;
    const char *path = NULL;
    module *m;
    inst *i;
    jint id = 0;
    CK_C_GetFunctionList getList;
    memset(&c, 0, sizeof c);
    c.e = e;
    c.p = p;
    pop_i(&c);                                  /* 1 */
    (*e)->DeleteLocalRef(e, pop_o(&c, "popString", "()Ljava/lang/String;"));   /* file name */
    jpath = pop_o(&c, "popString", "()Ljava/lang/String;");
    if (jpath)
        path = (*e)->GetStringUTFChars(e, jpath, NULL);
    if (path) {
        pthread_mutex_lock(&lock);
        for (m = modules; m && strcmp(m->path, path); m = m->next)
            ;
        if (m == NULL && (m = calloc(1, sizeof *m)) != NULL && (m->path = strdup(path)) != NULL) {
            m->next = modules;
            modules = m;
        }
        if (m && m->path && m->dl == NULL && (m->dl = dlopen(path, RTLD_NOW | RTLD_LOCAL)) != NULL) {
            getList = (CK_C_GetFunctionList)dlsym(m->dl, "C_GetFunctionList");
            if (getList == NULL || getList(&m->f) != CKR_OK || m->f == NULL) {
                dlclose(m->dl);
                m->dl = NULL;
                m->f = NULL;
            }
        }
        if (m && m->f && (i = calloc(1, sizeof *i)) != NULL) {
            m->loads++;
            i->m = m;
            i->id = id = (jint)++lastId;
            i->next = insts;
            insts = i;
        }
        pthread_mutex_unlock(&lock);
        (*e)->ReleaseStringUTFChars(e, jpath, path);
    }
    push_i(&c, (CK_ULONG)(unsigned int)id);
    done(&c);
}

NC(unload)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    inst **pi, *i;
    begin(&c, e, p, 0);
    pthread_mutex_lock(&lock);
    for (pi = &insts; *pi && *pi != c.in; pi = &(*pi)->next)
        ;
    if (c.in && (i = *pi) != NULL) {
        *pi = i->next;
        release(i);
        if (--i->m->loads == 0 && i->m->inits == 0) {
            dlclose(i->m->dl);
            i->m->dl = NULL;
            i->m->f = NULL;
        }
        free(i);
    }
    pthread_mutex_unlock(&lock);
    done(&c);
}

JNIEXPORT jint JNICALL Java_com_mimedex_security_pkcs11_ckCore_NativeCryptoki_C_1Initialize(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_C_INITIALIZE_ARGS args;
    jboolean threaded;
    begin(&c, e, p, 0);
    threaded = cz(&c, p, "popBoolean", "()Z");
    memset(&args, 0, sizeof args);
    args.flags = CKF_OS_LOCKING_OK;
    pthread_mutex_lock(&lock);
    if (c.rv == CKR_OK && !c.in->inited) {
        if (c.in->m->inits == 0) {
            c.rv = c.f->C_Initialize(threaded ? &args : NULL);
            c.in->m->owned = c.rv == CKR_OK;
            if (c.rv == CKR_CRYPTOKI_ALREADY_INITIALIZED)   /* by someone else in this process */
                c.rv = CKR_OK;
        }
        if (c.rv == CKR_OK) {
            c.in->m->inits++;
            c.in->inited = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    cv(&c, p, "pushBoolean", "(Z)V", JNI_TRUE);
    done(&c);
    return JI(c.rv);
}

JNIEXPORT jint JNICALL Java_com_mimedex_security_pkcs11_ckCore_NativeCryptoki_C_1Finalize(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    begin(&c, e, p, 0);
    pthread_mutex_lock(&lock);
    if (c.rv == CKR_OK)
        c.rv = release(c.in);
    pthread_mutex_unlock(&lock);
    done(&c);
    return JI(c.rv);
}

NC(C_1WaitForSlotEvent)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SLOT_ID slot = 0;
    CK_FLAGS flags;
    begin(&c, e, p, 1);
    flags = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_WaitForSlotEvent(flags, &slot, NULL);
    push_i(&c, slot);
    done(&c);
}

/* ---- slots, tokens, mechanisms ---- */

/* fills a Java int[] in place from CK_ULONGs */
static void fill_ints(ctx *c, jintArray a, const CK_ULONG *v, CK_ULONG n)
{
    CK_ULONG k;
    jint *t = alloc(c, n * sizeof(jint));
    if (t == NULL)
        return;
    for (k = 0; k < n; k++)
        t[k] = JI(v[k]);
    (*c->e)->SetIntArrayRegion(c->e, a, 0, (jsize)n, t);
    free(t);
}

/* GetSlotList / GetMechanismList: a null array asks for the count, else the array is filled in place */
static void list(JNIEnv *e, jobject p, int slots)
{
    ctx c;
    jintArray a;
    CK_ULONG n = 0, *v = NULL, arg;
    begin(&c, e, p, 1);
    a = pop_o(&c, "popIntArray", "()[I");
    arg = slots ? (CK_ULONG)cz(&c, p, "popBoolean", "()Z") : UL(pop_i(&c));
    if (a)
        n = (CK_ULONG)(*e)->GetArrayLength(e, a);
    if (a)
        v = alloc(&c, n * sizeof(CK_ULONG));
    if (c.rv == CKR_OK)
        c.rv = slots ? c.f->C_GetSlotList((CK_BBOOL)arg, v, &n) : c.f->C_GetMechanismList(arg, v, &n);
    if (c.rv == CKR_OK && a)
        fill_ints(&c, a, v, n);
    else if (a == NULL)
        push_i(&c, n);
    free(v);
    done(&c);
}

NC(C_1GetSlotList)(JNIEnv *e, jobject self, jobject p) { list(e, p, 1); }
NC(C_1GetMechanismList)(JNIEnv *e, jobject self, jobject p) { list(e, p, 0); }

NC(C_1GetInfo)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_INFO info;
    jobject o;
    begin(&c, e, p, 1);
    o = pop_o(&c, "popInfo", "()L" PKG "query/ckInfo;");
    if (c.rv == CKR_OK)
        c.rv = c.f->C_GetInfo(&info);
    if (c.rv == CKR_OK) {
        set_version(&c, o, "m_version", info.cryptokiVersion);
        set_str(&c, o, "m_manufacturerID", info.manufacturerID, sizeof info.manufacturerID);
        set_int(&c, o, "m_flags", info.flags);
        set_str(&c, o, "m_libraryDescription", info.libraryDescription, sizeof info.libraryDescription);
        set_version(&c, o, "m_libraryVersion", info.libraryVersion);
    }
    cv(&c, p, "pushInfo", "(L" PKG "query/ckInfo;)V", o);
    done(&c);
}

NC(C_1GetSlotInfo)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SLOT_INFO info;
    CK_SLOT_ID slot;
    jobject o;
    begin(&c, e, p, 1);
    o = pop_o(&c, "popSlotInfo", "()L" PKG "query/ckSlotInfo;");
    slot = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_GetSlotInfo(slot, &info);
    if (c.rv == CKR_OK) {
        set_str(&c, o, "m_slotDescription", info.slotDescription, sizeof info.slotDescription);
        set_str(&c, o, "m_manufacturerID", info.manufacturerID, sizeof info.manufacturerID);
        set_flags(&c, o, "m_flags", "L" PKG "query/ckSlotFlags;", info.flags);
        set_version(&c, o, "m_hardwareVersion", info.hardwareVersion);
        set_version(&c, o, "m_firmwareVersion", info.firmwareVersion);
    }
    cv(&c, p, "pushSlotInfo", "(L" PKG "query/ckSlotInfo;)V", o);
    done(&c);
}

NC(C_1GetTokenInfo)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_TOKEN_INFO t;
    CK_SLOT_ID slot;
    jobject o;
    begin(&c, e, p, 1);
    o = pop_o(&c, "popTokenInfo", "()L" PKG "query/ckTokenInfo;");
    slot = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_GetTokenInfo(slot, &t);
    if (c.rv == CKR_OK) {
        set_str(&c, o, "m_label", t.label, sizeof t.label);
        set_str(&c, o, "m_manufacturerID", t.manufacturerID, sizeof t.manufacturerID);
        set_str(&c, o, "m_model", t.model, sizeof t.model);
        set_str(&c, o, "m_serialNumber", t.serialNumber, sizeof t.serialNumber);
        set_flags(&c, o, "m_flags", "L" PKG "query/ckTokenFlags;", t.flags);
        set_int(&c, o, "m_maxSessionCount", t.ulMaxSessionCount);
        set_int(&c, o, "m_sessionCount", t.ulSessionCount);
        set_int(&c, o, "m_maxRwSessionCount", t.ulMaxRwSessionCount);
        set_int(&c, o, "m_rwSessionCount", t.ulRwSessionCount);
        set_int(&c, o, "m_maxPinLen", t.ulMaxPinLen);
        set_int(&c, o, "m_minPinLen", t.ulMinPinLen);
        set_int(&c, o, "m_totalPublicMemory", t.ulTotalPublicMemory);
        set_int(&c, o, "m_freePublicMemory", t.ulFreePublicMemory);
        set_int(&c, o, "m_totalPrivateMemory", t.ulTotalPrivateMemory);
        set_int(&c, o, "m_freePrivateMemory", t.ulFreePrivateMemory);
        set_version(&c, o, "m_hardwareVersion", t.hardwareVersion);
        set_version(&c, o, "m_firmwareVersion", t.firmwareVersion);
        set_str(&c, o, "m_utcTime", t.utcTime, sizeof t.utcTime);
    }
    cv(&c, p, "pushTokenInfo", "(L" PKG "query/ckTokenInfo;)V", o);
    done(&c);
}

NC(C_1GetMechanismInfo)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_MECHANISM_INFO info;
    CK_MECHANISM_TYPE type;
    CK_SLOT_ID slot;
    jobject o;
    begin(&c, e, p, 1);
    o = pop_o(&c, "popMechanismInfo", "()L" PKG "query/ckMechanismInfo;");
    type = UL(pop_i(&c));
    slot = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_GetMechanismInfo(slot, type, &info);
    if (c.rv == CKR_OK) {
        set_int(&c, o, "m_minKeySize", info.ulMinKeySize);
        set_int(&c, o, "m_maxKeySize", info.ulMaxKeySize);
        set_flags(&c, o, "m_flags", "L" PKG "query/ckMechanismFlags;", info.flags);
    }
    cv(&c, p, "pushMechanismInfo", "(L" PKG "query/ckMechanismInfo;)V", o);
    done(&c);
}

/* ---- sessions ---- */

NC(C_1OpenSession)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SESSION_HANDLE s = 0;
    CK_FLAGS flags;
    CK_SLOT_ID slot;
    begin(&c, e, p, 1);
    flags = UL(pop_i(&c)) | CKF_SERIAL_SESSION;        /* required by PKCS#11, not set by every caller */
    slot = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_OpenSession(slot, flags, NULL, NULL, &s);
    push_i(&c, s);
    done(&c);
}

/* CloseSession, CloseAllSessions, Logout, FindObjectsFinal: one handle in, nothing out */
static void one_handle(JNIEnv *e, jobject p, CK_RV (*fn)(CK_FUNCTION_LIST_PTR, CK_ULONG))
{
    ctx c;
    CK_ULONG h;
    begin(&c, e, p, 1);
    h = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = fn(c.f, h);
    done(&c);
}

static CK_RV close_session(CK_FUNCTION_LIST_PTR f, CK_ULONG h) { return f->C_CloseSession(h); }
static CK_RV close_all(CK_FUNCTION_LIST_PTR f, CK_ULONG h) { return f->C_CloseAllSessions(h); }
static CK_RV find_final(CK_FUNCTION_LIST_PTR f, CK_ULONG h) { return f->C_FindObjectsFinal(h); }

NC(C_1CloseSession)(JNIEnv *e, jobject self, jobject p) { one_handle(e, p, close_session); }
NC(C_1CloseAllSessions)(JNIEnv *e, jobject self, jobject p) { one_handle(e, p, close_all); }
NC(C_1FindObjectsFinal)(JNIEnv *e, jobject self, jobject p) { one_handle(e, p, find_final); }

NC(C_1GetSessionInfo)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SESSION_INFO info;
    CK_SESSION_HANDLE s;
    jobject o, state;
    jfieldID f;
    begin(&c, e, p, 1);
    s = UL(pop_i(&c));
    o = pop_o(&c, "popSessionInfo", "()L" PKG "query/ckSessionInfo;");
    if (c.rv == CKR_OK)
        c.rv = c.f->C_GetSessionInfo(s, &info);
    if (c.rv == CKR_OK) {
        set_int(&c, o, "m_slotID", info.slotID);
        state = get_obj(&c, o, "m_state", "L" PKG "query/ckSessionState;");
        if ((f = field(&c, state, "m_state", "I")) != NULL)
            (*e)->SetIntField(e, state, f, JI(info.state));
        set_flags(&c, o, "m_flags", "L" PKG "query/ckSessionFlags;", info.flags);
        set_int(&c, o, "m_deviceError", info.ulDeviceError);
    }
    cv(&c, p, "pushSessionInfo", "(L" PKG "query/ckSessionInfo;)V", o);
    done(&c);
}

NC(C_1Login)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SESSION_HANDLE s;
    CK_USER_TYPE user;
    CK_BYTE *pin;
    CK_ULONG len;
    CK_SESSION_INFO info;
    login *l;
    begin(&c, e, p, 1);
    pin = jutf8(&c, pop_o(&c, "popString", "()Ljava/lang/String;"), &len);
    user = UL(pop_i(&c));
    s = UL(pop_i(&c));
    pthread_mutex_lock(&lock);     /* logins and logouts one at a time, with their records */
    if (c.rv == CKR_OK)    /* "" means the token's protected authentication path */
        c.rv = c.f->C_Login(s, user, len ? pin : NULL, len);
    if ((c.rv == CKR_OK || c.rv == CKR_USER_ALREADY_LOGGED_IN) && user == CKU_USER
            && c.f->C_GetSessionInfo(s, &info) == CKR_OK) {
        if (c.rv == CKR_OK)
            remember(c.in->m, info.slotID, pin ? pin : (CK_BYTE *)"", len, 0);
        else {
            for (l = logins; l && (l->m != c.in->m || l->slot != info.slotID); l = l->next)
                ;
            if (l)
                c.rv = l->len == len && (len == 0 || memcmp(l->pin, pin, len) == 0) ? CKR_OK : CKR_PIN_INCORRECT;
        }
    }
    pthread_mutex_unlock(&lock);
    free(pin);
    done(&c);
}

NC(C_1Logout)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SESSION_HANDLE s;
    CK_SESSION_INFO info;
    begin(&c, e, p, 1);
    s = UL(pop_i(&c));
    pthread_mutex_lock(&lock);
    if (c.rv == CKR_OK && (c.rv = c.f->C_GetSessionInfo(s, &info)) == CKR_OK)
        c.rv = c.f->C_Logout(s);
    if (c.rv == CKR_OK || c.rv == CKR_USER_NOT_LOGGED_IN)
        remember(c.in->m, info.slotID, NULL, 0, 0);
    pthread_mutex_unlock(&lock);
    done(&c);
}

NC(C_1SetPIN)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_SESSION_HANDLE s;
    CK_BYTE *newPin, *oldPin;
    CK_ULONG newLen, oldLen;
    begin(&c, e, p, 1);
    newPin = jutf8(&c, pop_o(&c, "popString", "()Ljava/lang/String;"), &newLen);
    oldPin = jutf8(&c, pop_o(&c, "popString", "()Ljava/lang/String;"), &oldLen);
    s = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_SetPIN(s, oldPin, oldLen, newPin, newLen);
    if (c.rv == CKR_OK) {   /* a later second login is then checked by the token itself */
        pthread_mutex_lock(&lock);
        remember(c.in->m, 0, NULL, 0, 1);
        pthread_mutex_unlock(&lock);
    }
    free(newPin);
    free(oldPin);
    done(&c);
}

/* ---- templates and objects ---- */

static void tmpl_free(tmpl *t)
{
    CK_ULONG k;
    for (k = 0; k < t->n; k++)
        free(t->a[k].pValue);
    free(t->a);
    free(t->dt);
}

/* reads a ckTemplate into CK_ATTRIBUTEs: with values for find/create/set, types only for GetAttributeValue */
static void tmpl_read(ctx *c, jobject jt, tmpl *t, int values)
{
    jint n = ci(c, jt, "size", "()I"), k;
    jobject o, s;
    CK_ULONG ul, len;
    CK_BBOOL b;
    CK_ATTRIBUTE *a;
    memset(t, 0, sizeof *t);
    t->a = alloc(c, n * sizeof(CK_ATTRIBUTE));
    t->dt = alloc(c, n * sizeof(int));
    for (k = 0; k < n && c->rv == CKR_OK; k++) {
        a = &t->a[t->n++];
        memset(a, 0, sizeof *a);
        a->type = UL(ci(c, jt, "JNI_getAttributeType", "(I)I", k));
        t->dt[k] = ci(c, jt, "JNI_getDataType", "(I)I", k);
        if (!values)
            continue;
        switch (t->dt[k]) {
        case DT_INT:
            ul = UL(ci(c, jt, "JNI_getIntegerAttribute", "(I)I", k));
            a->pValue = copy(c, &ul, a->ulValueLen = sizeof ul);
            break;
        case DT_BOOL:
            b = cz(c, jt, "JNI_getBooleanAttribute", "(I)Z", k) ? CK_TRUE : CK_FALSE;
            a->pValue = copy(c, &b, a->ulValueLen = sizeof b);
            break;
        case DT_BYTES:
            o = co(c, jt, "JNI_getByteArrayAttribute", "(I)[B", k);
            a->pValue = jbytes(c, o, &a->ulValueLen);
            (*c->e)->DeleteLocalRef(c->e, o);
            break;
        case DT_STRING:
            o = co(c, jt, "JNI_getStringAttribute", "(I)Ljava/lang/String;", k);
            a->pValue = jutf8(c, o, &a->ulValueLen);
            (*c->e)->DeleteLocalRef(c->e, o);
            break;
        case DT_DATE:
            o = co(c, jt, "JNI_getDateAttribute", "(I)L" PKG "ckCore/ckDate;", k);
            s = o ? co(c, o, "valueOf", "()Ljava/lang/String;") : NULL;
            a->pValue = jutf8(c, s, &len);
            a->ulValueLen = len;
            if (len && len != sizeof(CK_DATE) && c->rv == CKR_OK)
                c->rv = CKR_ATTRIBUTE_VALUE_INVALID;
            (*c->e)->DeleteLocalRef(c->e, s);
            (*c->e)->DeleteLocalRef(c->e, o);
            break;
        default:
            if (c->rv == CKR_OK)
                c->rv = CKR_ARGUMENTS_BAD;
        }
    }
}

static int digits(const CK_BYTE *b, int n)
{
    int v = 0;
    while (n--) {
        if (*b < '0' || *b > '9')
            return -1;
        v = v * 10 + (*b++ - '0');
    }
    return v;
}

/* writes one fetched attribute back into the ckTemplate through its add(type, value) */
static void tmpl_put(ctx *c, jobject jt, int dt, CK_ATTRIBUTE *a)
{
    jobject o = NULL;
    jclass k;
    jmethodID m;
    const CK_BYTE *v = a->pValue;
    jint type = JI(a->type);
    if (dt == DT_INT && a->ulValueLen == sizeof(CK_ULONG))
        cv(c, jt, "add", "(II)V", type, JI(*(CK_ULONG *)v));
    else if (dt == DT_BOOL && a->ulValueLen >= 1)
        cv(c, jt, "add", "(IZ)V", type, (jboolean)(*v != 0));
    else if (dt == DT_BYTES) {
        o = new_bytes(c, v, a->ulValueLen);
        cv(c, jt, "add", "(I[B)V", type, o);
    } else if (dt == DT_STRING) {
        o = new_string(c, v, a->ulValueLen);
        cv(c, jt, "add", "(ILjava/lang/String;)V", type, o);
    } else if (dt == DT_DATE && a->ulValueLen == sizeof(CK_DATE) && digits(v, 8) >= 0 && c->rv == CKR_OK) {
        k = (*c->e)->FindClass(c->e, PKG "ckCore/ckDate");
        m = k ? (*c->e)->GetMethodID(c->e, k, "<init>", "(III)V") : NULL;
        if (m)
            o = (*c->e)->NewObject(c->e, k, m, digits(v + 6, 2), digits(v + 4, 2), digits(v, 4));
        (*c->e)->DeleteLocalRef(c->e, k);
        if (check(c))
            cv(c, jt, "add", "(IL" PKG "ckCore/ckDate;)V", type, o);
    }
    (*c->e)->DeleteLocalRef(c->e, o);
}

static int attr_ok(CK_RV rv)
{
    return rv == CKR_OK || rv == CKR_ATTRIBUTE_SENSITIVE || rv == CKR_ATTRIBUTE_TYPE_INVALID;
}

/* asks for the lengths, then fetches the attributes that exist; the others keep their value in the template */
NC(C_1GetAttributeValue)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    tmpl t;
    jobject jt;
    CK_SESSION_HANDLE s;
    CK_OBJECT_HANDLE h;
    CK_ATTRIBUTE *got = NULL;
    int *idx = NULL;
    CK_ULONG k, n = 0;
    begin(&c, e, p, 1);
    jt = pop_o(&c, "popTemplate", "()L" PKG "templates/ckTemplate;");
    h = UL(pop_i(&c));
    s = UL(pop_i(&c));
    tmpl_read(&c, jt, &t, 0);
    if (c.rv == CKR_OK && t.n && !attr_ok(c.rv = c.f->C_GetAttributeValue(s, h, t.a, t.n)))
        goto out;
    if (attr_ok(c.rv))
        c.rv = CKR_OK;
    got = alloc(&c, t.n * sizeof(CK_ATTRIBUTE));
    idx = alloc(&c, t.n * sizeof(int));
    for (k = 0; k < t.n && c.rv == CKR_OK; k++) {
        if (t.a[k].ulValueLen == CK_UNAVAILABLE_INFORMATION)
            continue;
        t.a[k].pValue = alloc(&c, t.a[k].ulValueLen);
        got[n] = t.a[k];
        idx[n++] = (int)k;
    }
    if (c.rv == CKR_OK && n && !attr_ok(c.rv = c.f->C_GetAttributeValue(s, h, got, n)))
        goto out;
    if (attr_ok(c.rv))
        c.rv = CKR_OK;
    for (k = 0; k < n && c.rv == CKR_OK; k++)
        if (got[k].ulValueLen != CK_UNAVAILABLE_INFORMATION)
            tmpl_put(&c, jt, t.dt[idx[k]], &got[k]);
    cv(&c, p, "pushTemplate", "(L" PKG "templates/ckTemplate;)V", jt);
out:
    free(got);
    free(idx);
    tmpl_free(&t);
    done(&c);
}

/* FindObjectsInit, CreateObject, SetAttributeValue, CopyObject: [session, (object,)] template in */
static void with_template(JNIEnv *e, jobject p, int fn)
{
    ctx c;
    tmpl t;
    jobject jt;
    CK_ULONG s, h = 0, out = 0;
    begin(&c, e, p, 1);
    jt = pop_o(&c, "popTemplate", "()L" PKG "templates/ckTemplate;");
    if (fn >= 2)
        h = UL(pop_i(&c));
    s = UL(pop_i(&c));
    tmpl_read(&c, jt, &t, 1);
    if (c.rv == CKR_OK) {
        if (fn == 0)
            c.rv = c.f->C_FindObjectsInit(s, t.a, t.n);
        else if (fn == 1)
            c.rv = c.f->C_CreateObject(s, t.a, t.n, &out);
        else if (fn == 2)
            c.rv = c.f->C_SetAttributeValue(s, h, t.a, t.n);
        else
            c.rv = c.f->C_CopyObject(s, h, t.a, t.n, &out);
    }
    if (fn == 1 || fn == 3)
        push_i(&c, out);
    tmpl_free(&t);
    done(&c);
}

NC(C_1FindObjectsInit)(JNIEnv *e, jobject self, jobject p) { with_template(e, p, 0); }
NC(C_1CreateObject)(JNIEnv *e, jobject self, jobject p) { with_template(e, p, 1); }
NC(C_1SetAttributeValue)(JNIEnv *e, jobject self, jobject p) { with_template(e, p, 2); }
NC(C_1CopyObject)(JNIEnv *e, jobject self, jobject p) { with_template(e, p, 3); }

NC(C_1FindObjects)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    jintArray a;
    CK_ULONG max, found = 0;
    CK_OBJECT_HANDLE *h = NULL;
    CK_SESSION_HANDLE s;
    begin(&c, e, p, 1);
    max = UL(pop_i(&c));
    a = pop_o(&c, "popIntArray", "()[I");
    s = UL(pop_i(&c));
    if (a == NULL && c.rv == CKR_OK)
        c.rv = CKR_ARGUMENTS_BAD;
    if (a && (CK_ULONG)(*e)->GetArrayLength(e, a) < max)
        max = (CK_ULONG)(*e)->GetArrayLength(e, a);
    h = alloc(&c, max * sizeof *h);
    if (c.rv == CKR_OK)
        c.rv = c.f->C_FindObjects(s, h, max, &found);
    if (c.rv == CKR_OK)
        fill_ints(&c, a, h, found);
    cv(&c, p, "pushIntArray", "([I)V", a);
    push_i(&c, found);
    free(h);
    done(&c);
}

NC(C_1DestroyObject)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_ULONG h, s;
    begin(&c, e, p, 1);
    h = UL(pop_i(&c));
    s = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_DestroyObject(s, h);
    done(&c);
}

/* ---- signing, decrypting, key generation ---- */

/* a ckMechanism; the only parameter the Java side has is the CryptoPlus PIN policy (type 100): its bytes */
static void mechanism(ctx *c, jobject o, CK_MECHANISM *m)
{
    jobject prm, sig;
    memset(m, 0, sizeof *m);
    m->mechanism = UL(ci(c, o, "type", "()I"));
    prm = co(c, o, "getCkParameter", "()L" PKG "parameter/ckParameter;");
    if (prm == NULL)
        return;
    if (ci(c, prm, "getParameterType", "()I") == 100) {
        sig = co(c, prm, "getPolicySignature", "()[B");
        m->pParameter = jbytes(c, sig, &m->ulParameterLen);
        (*c->e)->DeleteLocalRef(c->e, sig);
    } else if (c->rv == CKR_OK)
        c->rv = CKR_MECHANISM_PARAM_INVALID;
    (*c->e)->DeleteLocalRef(c->e, prm);
}

/* SignInit / DecryptInit: session, mechanism, key in */
static void op_init(JNIEnv *e, jobject p, int sign)
{
    ctx c;
    CK_MECHANISM m;
    CK_OBJECT_HANDLE key;
    jobject o;
    CK_SESSION_HANDLE s;
    begin(&c, e, p, 1);
    key = UL(pop_i(&c));
    o = pop_o(&c, "popMechanism", "()L" PKG "query/ckMechanism;");
    s = UL(pop_i(&c));
    mechanism(&c, o, &m);
    if (c.rv == CKR_OK)
        c.rv = sign ? c.f->C_SignInit(s, &m, key) : c.f->C_DecryptInit(s, &m, key);
    free(m.pParameter);
    done(&c);
}

NC(C_1SignInit)(JNIEnv *e, jobject self, jobject p) { op_init(e, p, 1); }
NC(C_1DecryptInit)(JNIEnv *e, jobject self, jobject p) { op_init(e, p, 0); }

/* two passes: a null output array asks for the length (the operation stays active), else it is filled */
static void two_pass(JNIEnv *e, jobject p, int op)
{
    ctx c;
    jbyteArray out;
    CK_BYTE *data = NULL, *buf = NULL;
    CK_ULONG dlen = 0, olen = 0;
    CK_SESSION_HANDLE s;
    begin(&c, e, p, 1);
    out = pop_o(&c, "popByteArray", "()[B");
    if (op < SIGN_FINAL)
        data = jbytes(&c, pop_o(&c, "popByteArray", "()[B"), &dlen);
    s = UL(pop_i(&c));
    if (out) {
        olen = (CK_ULONG)(*e)->GetArrayLength(e, out);
        buf = alloc(&c, olen);
    }
    if (c.rv == CKR_OK) {
        if (op == SIGN)
            c.rv = c.f->C_Sign(s, data, dlen, buf, &olen);
        else if (op == DECRYPT)
            c.rv = c.f->C_Decrypt(s, data, dlen, buf, &olen);
        else if (op == DECRYPT_UPDATE)
            c.rv = c.f->C_DecryptUpdate(s, data, dlen, buf, &olen);
        else if (op == SIGN_FINAL)
            c.rv = c.f->C_SignFinal(s, buf, &olen);
        else
            c.rv = c.f->C_DecryptFinal(s, buf, &olen);
    }
    if (c.rv == CKR_OK && out) {
        (*e)->SetByteArrayRegion(e, out, 0, (jsize)olen, (jbyte *)buf);
        cv(&c, p, "pushByteArray", "([B)V", out);
    }
    push_i(&c, olen);
    free(data);
    free(buf);
    done(&c);
}

NC(C_1Sign)(JNIEnv *e, jobject self, jobject p) { two_pass(e, p, SIGN); }
NC(C_1SignFinal)(JNIEnv *e, jobject self, jobject p) { two_pass(e, p, SIGN_FINAL); }
NC(C_1Decrypt)(JNIEnv *e, jobject self, jobject p) { two_pass(e, p, DECRYPT); }
NC(C_1DecryptUpdate)(JNIEnv *e, jobject self, jobject p) { two_pass(e, p, DECRYPT_UPDATE); }
NC(C_1DecryptFinal)(JNIEnv *e, jobject self, jobject p) { two_pass(e, p, DECRYPT_FINAL); }

NC(C_1SignUpdate)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    CK_BYTE *data;
    CK_ULONG len;
    CK_SESSION_HANDLE s;
    begin(&c, e, p, 1);
    data = jbytes(&c, pop_o(&c, "popByteArray", "()[B"), &len);
    s = UL(pop_i(&c));
    if (c.rv == CKR_OK)
        c.rv = c.f->C_SignUpdate(s, data, len);
    free(data);
    done(&c);
}

NC(C_1GenerateKeyPair)(JNIEnv *e, jobject self, jobject p)
{
    ctx c;
    tmpl pub, priv;
    jobject jpriv, jpub, o;
    CK_MECHANISM m;
    CK_SESSION_HANDLE s;
    CK_OBJECT_HANDLE hPub = 0, hPriv = 0;
    begin(&c, e, p, 1);
    jpriv = pop_o(&c, "popTemplate", "()L" PKG "templates/ckTemplate;");
    jpub = pop_o(&c, "popTemplate", "()L" PKG "templates/ckTemplate;");
    o = pop_o(&c, "popMechanism", "()L" PKG "query/ckMechanism;");
    s = UL(pop_i(&c));
    mechanism(&c, o, &m);
    tmpl_read(&c, jpub, &pub, 1);
    tmpl_read(&c, jpriv, &priv, 1);
    if (c.rv == CKR_OK)
        c.rv = c.f->C_GenerateKeyPair(s, &m, pub.a, pub.n, priv.a, priv.n, &hPub, &hPriv);
    push_i(&c, hPriv);
    push_i(&c, hPub);
    free(m.pParameter);
    tmpl_free(&pub);
    tmpl_free(&priv);
    done(&c);
}

JNIEXPORT jstring JNICALL Java_com_mimedex_security_pkcs11_ckCore_NativeCryptoki_getDllVersion(JNIEnv *e, jobject self)
{
    return (*e)->NewStringUTF(e, "lcpkcs11 stand-in over PKCS#11 2.40");
}
