/* Stand-in for SignLite's Windows JNI library "sysdir" (CSPInstaller.getSystemDir, doesRegKeyExist). This machine has
 * neither the Windows system folder nor the registry, so both are kept in a folder of it, the root: the Java system
 * property sysdir.root, else <user.home>/.sysdir. The system folder is <root>/system32 (made when asked for); the
 * registry key "HKLM\A\B" exists when the folder <root>/registry/HKLM/A/B does. The root is also put in the process
 * environment as SYSDIR_ROOT, for the installer stand-in (lib/InstallSignLiteCsp.exe) that CSPInstaller starts. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static char root[4096];

static const char *property(JNIEnv *env, const char *key, char *buf, size_t n) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
	if (v == NULL) return NULL;
	const char *s = (*env)->GetStringUTFChars(env, v, NULL);
	snprintf(buf, n, "%s", s);
	(*env)->ReleaseStringUTFChars(env, v, s);
	return buf;
}

static const char *rootDir(JNIEnv *env) {
	char home[4000];
	if (property(env, "sysdir.root", root, sizeof root) == NULL)
		snprintf(root, sizeof root, "%s/.sysdir", property(env, "user.home", home, sizeof home));
	setenv("SYSDIR_ROOT", root, 1);
	return root;
}

JNIEXPORT jstring JNICALL Java_com_ibm_bluez_jcop_eclipse_signlite_internal_CSPInstaller_getSystemDir(JNIEnv *env, jclass c) {
	char dir[4200];
	snprintf(dir, sizeof dir, "%s/system32", rootDir(env));
	for (char *p = dir + 1; *p; p++)
		if (*p == '/') { *p = 0; mkdir(dir, 0755); *p = '/'; }
	mkdir(dir, 0755);
	return (*env)->NewStringUTF(env, dir);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_bluez_jcop_eclipse_signlite_internal_CSPInstaller_doesRegKeyExist(JNIEnv *env, jclass c, jstring key) {
	char path[8200];
	struct stat st;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	snprintf(path, sizeof path, "%s/registry/%s", rootDir(env), k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	for (char *p = path; *p; p++)
		if (*p == '\\') *p = '/';
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}
