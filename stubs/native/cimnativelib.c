/*
 * libCIMNativeLib.so: stand-in for the maker's CIMNativeLib.dll, the natives of
 * com.mimedex.apps.ivs.client.nativ.CIMNativeLibraryWrapper (station identification, and Internet
 * Explorer's protected mode and security zone of a URL, on Windows).
 *
 * getStationIDPlainNative answers from this machine, fields separated by ';': the library's version
 * text, then host name, machine id (/etc/machine-id), operating system (uname), user name and the MAC
 * address of the first network interface backed by a device; "-1" where a fact cannot be read.
 * getDLLVersionInfo gives the version text. This host has no protected mode: isProtectedModeURL gives
 * "FALSE" for a URL it can parse ("scheme://[user@]host[:port][/...]") and "INVALID_URL" otherwise.
 * getURLZone gives the zone the URL's host implies: "Local" for this machine, "Intranet" for a name
 * without dots, "Internet" otherwise ("INVALID_URL" if it cannot parse the URL).
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <sys/utsname.h>

#define VERSION "CIMNativeLib stand-in 1.0"

/* Reads the first line of path into buf; whether it is there and not empty. */
static int read_line(const char *path, char *buf, size_t len)
{
    FILE *f = fopen(path, "r");
    int ok = f != NULL && fgets(buf, (int)len, f) != NULL;

    if (f != NULL)
        fclose(f);
    if (ok)
        buf[strcspn(buf, "\r\n")] = '\0';
    return ok && buf[0] != '\0';
}

static int mac_address(char *buf, size_t len)
{
    struct dirent **names;
    char path[512];
    int i, n = scandir("/sys/class/net", &names, NULL, alphasort), found = 0;

    for (i = 0; i < n; i++) {
        snprintf(path, sizeof path, "/sys/class/net/%s/device", names[i]->d_name);
        if (!found && access(path, F_OK) == 0) {
            snprintf(path, sizeof path, "/sys/class/net/%s/address", names[i]->d_name);
            found = read_line(path, buf, len) && strcmp(buf, "00:00:00:00:00:00") != 0;
        }
        free(names[i]);
    }
    if (n >= 0)
        free(names);
    return found;
}

/* Appends ';' and the fact, or "-1" if it could not be read; ';' and control characters become '_'. */
static void add_field(char *out, size_t len, int ok, const char *fact)
{
    size_t n = strlen(out), i;

    snprintf(out + n, len - n, ";%s", ok && fact[0] != '\0' ? fact : "-1");
    for (i = n + 1; out[i]; i++)
        if (out[i] == ';' || (unsigned char)out[i] < ' ')
            out[i] = '_';
}

JNIEXPORT jstring JNICALL Java_com_mimedex_apps_ivs_client_nativ_CIMNativeLibraryWrapper_getStationIDPlainNative
  (JNIEnv *env, jobject self)
{
    char out[2048] = VERSION, buf[512];
    struct utsname un;
    struct passwd *pw = getpwuid(geteuid());
    int ok;

    ok = gethostname(buf, sizeof buf) == 0;
    buf[sizeof buf - 1] = '\0';
    add_field(out, sizeof out, ok, buf);
    ok = read_line("/etc/machine-id", buf, sizeof buf) || read_line("/var/lib/dbus/machine-id", buf, sizeof buf);
    add_field(out, sizeof out, ok, buf);
    ok = uname(&un) == 0;
    if (ok)
        snprintf(buf, sizeof buf, "%s %s %s", un.sysname, un.release, un.machine);
    add_field(out, sizeof out, ok, buf);
    add_field(out, sizeof out, pw != NULL, pw != NULL ? pw->pw_name : "");
    ok = mac_address(buf, sizeof buf);
    add_field(out, sizeof out, ok, buf);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_mimedex_apps_ivs_client_nativ_CIMNativeLibraryWrapper_getDLLVersionInfo
  (JNIEnv *env, jobject self, jstring path)
{
    return (*env)->NewStringUTF(env, VERSION);
}

/* Puts the host of url, in lower case, into host; whether url has the form
   scheme://[userinfo@]host[:port][/?#...] (an empty host only with "file"). */
static int url_host(const char *url, char *host, size_t len)
{
    const char *p = url, *h, *end, *at, *stop, *allowed = "-._";
    size_t n;

    if (!isalpha((unsigned char)*p))
        return 0;
    while (isalnum((unsigned char)*p) || *p == '+' || *p == '-' || *p == '.')
        p++;
    if (strncmp(p, "://", 3) != 0)
        return 0;
    h = p + 3;
    end = h + strcspn(h, "/?#");
    for (at = h; at < end; at++)
        if (*at == '@')
            h = at + 1;
    if (*h == '[') {
        if ((stop = memchr(h, ']', end - h)) == NULL)
            return 0;
        h++;
        p = stop + 1;
        allowed = ":.";
    } else {
        for (stop = h; stop < end && *stop != ':'; stop++)
            ;
        p = stop;
    }
    if (p < end && (*p != ':' || strspn(p + 1, "0123456789") != (size_t)(end - p - 1)))
        return 0;
    n = stop - h;
    if (n >= len || (n == 0 && strncasecmp(url, "file:", 5) != 0))
        return 0;
    for (p = h; p < stop; p++) {
        if (!isalnum((unsigned char)*p) && !strchr(allowed, *p))
            return 0;
        host[p - h] = (char)tolower((unsigned char)*p);
    }
    host[n] = '\0';
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_mimedex_apps_ivs_client_nativ_CIMNativeLibraryWrapper_isProtectedModeURL
  (JNIEnv *env, jobject self, jstring url)
{
    char host[256];
    const char *u = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    int ok = u != NULL && url_host(u, host, sizeof host);

    if (u != NULL)
        (*env)->ReleaseStringUTFChars(env, url, u);
    return (*env)->NewStringUTF(env, ok ? "FALSE" : "INVALID_URL");
}

JNIEXPORT jstring JNICALL Java_com_mimedex_apps_ivs_client_nativ_CIMNativeLibraryWrapper_getURLZone
  (JNIEnv *env, jobject self, jstring url)
{
    char host[256], me[256];
    const char *u = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL, *zone;

    if (u == NULL || !url_host(u, host, sizeof host))
        zone = "INVALID_URL";
    else if (host[0] == '\0' || !strcmp(host, "localhost") || !strcmp(host, "::1")
             || (!strncmp(host, "127.", 4) && strspn(host, "0123456789.") == strlen(host))
             || (gethostname(me, sizeof me) == 0 && !strcasecmp(host, me)))
        zone = "Local";
    else if (strchr(host, '.') == NULL && strchr(host, ':') == NULL)
        zone = "Intranet";
    else
        zone = "Internet";
    if (u != NULL)
        (*env)->ReleaseStringUTFChars(env, url, u);
    return (*env)->NewStringUTF(env, zone);
}
