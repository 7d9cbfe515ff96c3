/*
 * libCAPI2_JNI.so: stand-in for the maker's CAPI2_JNI.dll, the natives of
 * com.mimedex.security.cryptoapi.CAPIHandler over Windows CryptoAPI.
 *
 * Windows' "My" certificate store is not here. This library keeps it as a folder of PKCS#12 files
 * (*.p12, *.pfx) with an empty password, each holding a private key and its certificate; the Java
 * system property "capi.store.dir" names the folder. It implements listCertificates, getCertificate,
 * signData (a PKCS#7 SignedData without signed attributes, content detached) and getDLLVersionInfo.
 * The other natives (smart-card containers, registering into the store, card info) are left out and
 * throw UnsatisfiedLinkError. Errors are thrown as "text|code", which CAPIDevMgr reads
 * (code 1: the store cannot be opened, 0: any other failure). OpenSSL's libcrypto does the work.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

#define STORE_PROPERTY "capi.store.dir"
#define CSP_NAME "Microsoft Enhanced Cryptographic Provider v1.0"
#define MAX_RDNS 32

static void throw_error(JNIEnv *env, const char *cls, int code, const char *fmt, ...)
{
    char msg[2048];
    size_t n;
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg - 16, fmt, ap);
    va_end(ap);
    n = strlen(msg);
    snprintf(msg + n, sizeof msg - n, "|%d", code);
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static int is_p12(const struct dirent *e)
{
    const char *dot = strrchr(e->d_name, '.');

    return dot && (!strcasecmp(dot, ".p12") || !strcasecmp(dot, ".pfx"));
}

/* Puts the store folder into dir and its PKCS#12 file names, sorted, into *names; their number, or
   -1 with an exception pending. */
static int store_files(JNIEnv *env, char *dir, size_t len, struct dirent ***names)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring val = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, STORE_PROPERTY));
    const char *s;
    int n;

    if ((*env)->ExceptionCheck(env))
        return -1;
    if (val == NULL) {
        throw_error(env, "java/io/IOException", 1, "No certificate store: the system property %s is not set",
                    STORE_PROPERTY);
        return -1;
    }
    s = (*env)->GetStringUTFChars(env, val, NULL);
    snprintf(dir, len, "%s", s);
    (*env)->ReleaseStringUTFChars(env, val, s);
    n = scandir(dir, names, is_p12, alphasort);
    if (n < 0)
        throw_error(env, "java/io/IOException", 1, "Cannot open the certificate store %s: %s", dir, strerror(errno));
    return n;
}

/* Reads the key and certificate of the store file dir/name; 0 (with a warning if warn) if it has not both. */
static int load_p12(const char *dir, const char *name, X509 **cert, EVP_PKEY **key, int warn)
{
    char path[4096];
    FILE *f;
    PKCS12 *p12 = NULL;
    int ok;

    snprintf(path, sizeof path, "%s/%s", dir, name);
    *cert = NULL;
    *key = NULL;
    if ((f = fopen(path, "rb")) != NULL) {
        p12 = d2i_PKCS12_fp(f, NULL);
        fclose(f);
    }
    ok = p12 != NULL && PKCS12_parse(p12, "", key, cert, NULL) && *cert != NULL && *key != NULL;
    PKCS12_free(p12);
    if (!ok) {
        X509_free(*cert);
        EVP_PKEY_free(*key);
        ERR_clear_error();
        if (warn)
            fprintf(stderr, "CAPI2_JNI: skipping %s, not a PKCS#12 file with an empty password, a key and"
                    " its certificate\n", path);
    }
    return ok;
}

static void trim(char *s)
{
    size_t n = strlen(s), i = 0;

    while (n > 0 && (unsigned char)s[n - 1] <= ' ')
        s[--n] = '\0';
    while ((unsigned char)s[i] <= ' ' && s[i])
        i++;
    memmove(s, s + i, n - i + 1);
}

static void unquote(char *s)
{
    char *d = s;

    for (; *s; s++)
        if (*s != '"')
            *d++ = *s;
    *d = '\0';
}

/* The attribute name Java's X500Name.toString() gives an entry: OpenSSL's short name but for these. */
static void entry_key(X509_NAME_ENTRY *e, char *out, size_t len)
{
    static const struct { int nid; const char *key; } jdk[] = {
        { NID_title, "T" }, { NID_surname, "SURNAME" }, { NID_givenName, "GIVENNAME" },
        { NID_generationQualifier, "GENERATION" }, { NID_dnQualifier, "DNQ" } };
    ASN1_OBJECT *obj = X509_NAME_ENTRY_get_object(e);
    int nid = OBJ_obj2nid(obj);
    size_t i;

    for (i = 0; i < sizeof jdk / sizeof jdk[0]; i++)
        if (jdk[i].nid == nid) {
            snprintf(out, len, "%s", jdk[i].key);
            return;
        }
    if (nid != NID_undef) {
        snprintf(out, len, "%s", OBJ_nid2sn(nid));
    } else {
        snprintf(out, len, "OID.");
        OBJ_obj2txt(out + 4, len - 4, obj, 1);
    }
}

/* Whether text, a DN as CAPIDeviceMgr gives it through CDnameParser ("name=value" joined by ',',
   in either order), holds the same attributes as name. Split as CDnameParser.convertDNtoArray does. */
static int dn_matches(const char *text, X509_NAME *name)
{
    char keys[MAX_RDNS][64], vals[MAX_RDNS][512], *copy = strdup(text), *save = NULL, *tok, *eq;
    int n = 0, i, j, count = X509_NAME_entry_count(name), used[MAX_RDNS] = { 0 }, ok = 1;

    for (tok = strtok_r(copy, ",", &save); tok != NULL; tok = strtok_r(NULL, ",", &save)) {
        if ((eq = strchr(tok, '=')) == NULL) {
            if (n > 0) {
                unquote(tok);
                strncat(vals[n - 1], ",", sizeof vals[0] - strlen(vals[n - 1]) - 1);
                strncat(vals[n - 1], tok, sizeof vals[0] - strlen(vals[n - 1]) - 1);
            }
            continue;
        }
        if (n == MAX_RDNS) {
            ok = 0;
            break;
        }
        *eq = '\0';
        snprintf(keys[n], sizeof keys[0], "%s", tok);
        snprintf(vals[n], sizeof vals[0], "%s", eq + 1);
        trim(keys[n]);
        trim(vals[n]);
        unquote(vals[n]);
        n++;
    }
    free(copy);
    if (!ok || n != count)
        return 0;
    for (i = 0; i < count; i++) {
        X509_NAME_ENTRY *e = X509_NAME_get_entry(name, i);
        unsigned char *val = NULL;
        char key[80];

        entry_key(e, key, sizeof key);
        if (ASN1_STRING_to_UTF8(&val, X509_NAME_ENTRY_get_data(e)) < 0)
            return 0;
        for (j = 0; j < n; j++)
            if (!used[j] && !strcasecmp(keys[j], key) && !strcmp(vals[j], (char *)val))
                break;
        OPENSSL_free(val);
        if (j == n)
            return 0;
        used[j] = 1;
    }
    return 1;
}

static int serial_matches(const char *dec, X509 *cert)
{
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
    char *s = bn != NULL ? BN_bn2dec(bn) : NULL;
    int ok = s != NULL && !strcmp(s, dec);

    OPENSSL_free(s);
    BN_free(bn);
    return ok;
}

/* Finds the store's key and certificate by the issuer DN and the decimal serial number; -1 with an
   exception pending if there is none. */
static int find(JNIEnv *env, jstring jissuer, jstring jserial, X509 **cert, EVP_PKEY **key)
{
    char dir[4096];
    struct dirent **names;
    const char *issuer, *serial;
    int i, n, found = 0;

    if (jissuer == NULL || jserial == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "issuer or serial");
        return -1;
    }
    if ((n = store_files(env, dir, sizeof dir, &names)) < 0)
        return -1;
    issuer = (*env)->GetStringUTFChars(env, jissuer, NULL);
    serial = (*env)->GetStringUTFChars(env, jserial, NULL);
    for (i = 0; i < n; i++) {
        if (!found && load_p12(dir, names[i]->d_name, cert, key, 0)) {
            found = serial_matches(serial, *cert) && dn_matches(issuer, X509_get_issuer_name(*cert));
            if (!found) {
                X509_free(*cert);
                EVP_PKEY_free(*key);
            }
        }
        free(names[i]);
    }
    free(names);
    if (!found)
        throw_error(env, "java/lang/Exception", 0, "No certificate of issuer %s with serial number %s in the"
                    " certificate store %s", issuer, serial, dir);
    (*env)->ReleaseStringUTFChars(env, jissuer, issuer);
    (*env)->ReleaseStringUTFChars(env, jserial, serial);
    return found ? 0 : -1;
}

static jbyteArray to_bytes(JNIEnv *env, const unsigned char *der, int len)
{
    jbyteArray bytes = (*env)->NewByteArray(env, len);

    if (bytes != NULL)
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)der);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_mimedex_security_cryptoapi_CAPIHandler_listCertificates
  (JNIEnv *env, jobject self, jobject list)
{
    char dir[4096];
    struct dirent **names;
    X509 *cert;
    EVP_PKEY *key;
    jmethodID add;
    int i, n = store_files(env, dir, sizeof dir, &names);

    if (n < 0)
        return;
    add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "addCertInfo", "([BLjava/lang/String;)V");
    for (i = 0; i < n; i++) {
        if (add != NULL && !(*env)->ExceptionCheck(env) && load_p12(dir, names[i]->d_name, &cert, &key, 1)) {
            unsigned char *der = NULL;
            int len = i2d_X509(cert, &der);
            jbyteArray bytes = to_bytes(env, der, len);
            jstring csp = (*env)->NewStringUTF(env, CSP_NAME);

            if (bytes != NULL && csp != NULL)
                (*env)->CallVoidMethod(env, list, add, bytes, csp);
            (*env)->DeleteLocalRef(env, bytes);
            (*env)->DeleteLocalRef(env, csp);
            OPENSSL_free(der);
            X509_free(cert);
            EVP_PKEY_free(key);
        }
        free(names[i]);
    }
    free(names);
}

JNIEXPORT jbyteArray JNICALL Java_com_mimedex_security_cryptoapi_CAPIHandler_getCertificate
  (JNIEnv *env, jobject self, jstring issuer, jstring serial)
{
    X509 *cert;
    EVP_PKEY *key;
    unsigned char *der = NULL;
    jbyteArray bytes;
    int len;

    if (find(env, issuer, serial, &cert, &key) < 0)
        return NULL;
    len = i2d_X509(cert, &der);
    bytes = to_bytes(env, der, len);
    OPENSSL_free(der);
    X509_free(cert);
    EVP_PKEY_free(key);
    return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_com_mimedex_security_cryptoapi_CAPIHandler_signData
  (JNIEnv *env, jobject self, jbyteArray data, jstring issuer, jstring serial, jstring algOID)
{
    const int flags = PKCS7_BINARY | PKCS7_DETACHED | PKCS7_NOATTR;
    const char *oid;
    ASN1_OBJECT *obj;
    int md_nid, pk_nid, len, ok;
    const EVP_MD *md;
    X509 *cert;
    EVP_PKEY *key;
    jbyte *bytes;
    BIO *in;
    PKCS7 *p7;
    unsigned char *der = NULL;
    jbyteArray result = NULL;

    if (data == NULL || algOID == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "data or algorithm");
        return NULL;
    }
    oid = (*env)->GetStringUTFChars(env, algOID, NULL);
    obj = OBJ_txt2obj(oid, 1);
    md_nid = OBJ_obj2nid(obj);
    OBJ_find_sigid_algs(md_nid, &md_nid, &pk_nid);   /* a signature OID gives its digest, else take it as one */
    md = EVP_get_digestbynid(md_nid);
    if (md == NULL)
        throw_error(env, "java/lang/Exception", 0, "Unsupported signature algorithm %s", oid);
    ASN1_OBJECT_free(obj);
    (*env)->ReleaseStringUTFChars(env, algOID, oid);
    if (md == NULL || find(env, issuer, serial, &cert, &key) < 0)
        return NULL;

    len = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    in = BIO_new_mem_buf(bytes, len);
    p7 = PKCS7_sign(NULL, NULL, NULL, NULL, flags | PKCS7_PARTIAL);
    ok = in != NULL && p7 != NULL && PKCS7_sign_add_signer(p7, cert, key, md, flags) != NULL
         && PKCS7_final(p7, in, flags) && (len = i2d_PKCS7(p7, &der)) > 0;
    if (ok)
        result = to_bytes(env, der, len);
    else
        throw_error(env, "java/lang/Exception", 0, "Signing failed: %s",
                    ERR_error_string(ERR_get_error(), NULL));
    ERR_clear_error();
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    OPENSSL_free(der);
    PKCS7_free(p7);
    BIO_free(in);
    X509_free(cert);
    EVP_PKEY_free(key);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_mimedex_security_cryptoapi_CAPIHandler_getDLLVersionInfo
  (JNIEnv *env, jobject self, jstring dllName)
{
    char text[256];

    snprintf(text, sizeof text, "CAPI2_JNI stand-in 1.0 (PKCS#12 store in %s, %s)", STORE_PROPERTY,
             OpenSSL_version(OPENSSL_VERSION));
    return (*env)->NewStringUTF(env, text);
}
