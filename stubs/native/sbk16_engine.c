/*
 * Stand-in for the game's native engine libSBK16Android: implements every native method of the
 * Java code with plain answers. Installer type from the system property sbk16.installer
 * (eIT_Invalid, eIT_Google or eIT_CustomFTP, default eIT_CustomFTP); GL view created; no PVRTC,
 * ATC or DDS; the game counts as running once nativeInitGame was called; no track loading; hi-res
 * when the screen's shorter side is at least 720; a debug target; game name "SBK16"; Flurry yes,
 * Crittercism no. nativeRead reads the given range of the descriptor (the data is dropped, the
 * engine's buffer pointers are left alone). Every call is logged through android.util.Log with
 * tag SBK16Android and its arguments, so a run shows what the engine was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define PKG(cls, name) Java_it_ralletix_sbk16_##cls##_##name
#define IAB(name) Java_it_ralletix_sbk16_services_InAppBillingInterface_##name

static int s_bInitGame = 0;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char msg[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(msg, sizeof msg, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "SBK16Android");
	jstring text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java string as C text, kept in one of a few per-thread buffers until later calls reuse it. */
static const char *utf(JNIEnv *env, jstring s)
{
	static __thread char buf[5][256];
	static __thread int next;
	if (s == NULL)
		return "null";
	char *out = buf[next++ % 5];
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, sizeof buf[0], "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return out;
}

#define ANSWER(cls, name, self, value) \
	JNIEXPORT jboolean JNICALL PKG(cls, name)(JNIEnv *env, self c) { say(env, #name "()"); return value; }
#define CALLBACK(fn, name, self) \
	JNIEXPORT void JNICALL fn(JNIEnv *env, self c) { say(env, #name "()"); }

ANSWER(Launcher, nativeIsGLViewCreated, jobject, JNI_TRUE)
ANSWER(Launcher, nativeIsLoadingTrack, jclass, JNI_FALSE)
ANSWER(Launcher, nativeCppTargetIsDistribution, jclass, JNI_FALSE)
ANSWER(Launcher, nativeCppTargetIsDebug, jclass, JNI_TRUE)
ANSWER(Launcher, nativeCppTargetIsRelease, jclass, JNI_FALSE)
ANSWER(Launcher, nativeIsPVRTCSupported, jobject, JNI_FALSE)
ANSWER(Launcher, nativeIsATCSupported, jobject, JNI_FALSE)
ANSWER(Launcher, nativeIsDDSSupported, jobject, JNI_FALSE)
ANSWER(Launcher, useCrittercism, jobject, JNI_FALSE)
ANSWER(Launcher, useFlurry, jobject, JNI_TRUE)
ANSWER(Launcher, nativeIsFlashRunning, jclass, s_bInitGame ? JNI_TRUE : JNI_FALSE)
CALLBACK(PKG(Launcher, nativeResetGLView), nativeResetGLView, jobject)
CALLBACK(PKG(AdManager, notifyAdLoadFailed), notifyAdLoadFailed, jclass)
CALLBACK(PKG(VideoAdManager, setVideoAdvCompleted), setVideoAdvCompleted, jclass)
CALLBACK(PKG(VideoAdManager, setVideoAdvFailed), setVideoAdvFailed, jclass)
CALLBACK(PKG(VideoAdManager, setVideoAdvReady), setVideoAdvReady, jclass)

JNIEXPORT jint JNICALL PKG(Launcher, getInstallerType)(JNIEnv *env, jobject self)
{
	static const char *names[] = { "eIT_Invalid", "eIT_Google", "eIT_CustomFTP" };
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "sbk16.installer");
	const char *value = utf(env, (*env)->CallStaticObjectMethod(env, sys, get, key));
	jint type = 2;
	for (jint i = 0; i < 3; i++)
		if (strcmp(value, names[i]) == 0)
			type = i;
	say(env, "getInstallerType() = %s", names[type]);
	return type;
}

JNIEXPORT jboolean JNICALL PKG(Launcher, nativeRead)(JNIEnv *env, jobject self, jobject file, jlong offset,
	jlong length, jint o_ppBuffer, jint o_pSize, jint i_iOffset)
{
	char chunk[65536];
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, file), "fd", "I");
	int fd = (*env)->GetIntField(env, file, field);
	jlong done = 0;
	while (done < length)
	{
		ssize_t n = pread(fd, chunk, length - done < (jlong) sizeof chunk ? (size_t) (length - done) : sizeof chunk, offset + done);
		if (n <= 0)
			break;
		done += n;
	}
	say(env, "nativeRead(fd=%d, offset=%lld, length=%lld, buffer=%d, size=%d, at=%d) read %lld bytes", fd,
		(long long) offset, (long long) length, o_ppBuffer, o_pSize, i_iOffset, (long long) done);
	return done == length ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL PKG(Launcher, nativeInitGame)(JNIEnv *env, jobject self)
{
	s_bInitGame = 1;
	say(env, "nativeInitGame()");
}

JNIEXPORT void JNICALL PKG(Launcher, nativeSetObbFileName)(JNIEnv *env, jclass c, jstring name)
{
	say(env, "nativeSetObbFileName(%s)", utf(env, name));
}

JNIEXPORT jboolean JNICALL PKG(Launcher, nativeWillBeFlashInHiRes)(JNIEnv *env, jclass c, jfloat w, jfloat h)
{
	say(env, "nativeWillBeFlashInHiRes(%g, %g)", w, h);
	return (w < h ? w : h) >= 720 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL PKG(Launcher, nativeGetGameName)(JNIEnv *env, jclass c)
{
	say(env, "nativeGetGameName()");
	return (*env)->NewStringUTF(env, "SBK16");
}

JNIEXPORT void JNICALL PKG(Launcher, nativeSetDeviceIDCRC)(JNIEnv *env, jobject self, jstring id)
{
	say(env, "nativeSetDeviceIDCRC(%s)", utf(env, id));
}

JNIEXPORT void JNICALL PKG(VideoPlayer, onCompletionNative)(JNIEnv *env, jclass c, jboolean skipped)
{
	say(env, "onCompletionNative(%s)", skipped ? "true" : "false");
}

JNIEXPORT void JNICALL Java_it_ralletix_sbk16_services_VoucherVerifier_notifyVoucherCode(JNIEnv *env, jclass c, jstring code)
{
	say(env, "notifyVoucherCode(%s)", utf(env, code));
}

JNIEXPORT void JNICALL IAB(notifyPurchase)(JNIEnv *env, jclass c, jstring item)
{
	say(env, "notifyPurchase(%s)", utf(env, item));
}

JNIEXPORT void JNICALL IAB(notifyError)(JNIEnv *env, jclass c, jstring item, jstring error)
{
	say(env, "notifyError(%s, %s)", utf(env, item), utf(env, error));
}

JNIEXPORT void JNICALL IAB(purchaseCancelled)(JNIEnv *env, jclass c, jstring item)
{
	say(env, "purchaseCancelled(%s)", utf(env, item));
}

JNIEXPORT void JNICALL IAB(nonConsumableItemPurchaseChecked)(JNIEnv *env, jclass c, jstring item)
{
	say(env, "nonConsumableItemPurchaseChecked(%s)", utf(env, item));
}

JNIEXPORT void JNICALL IAB(setInfo)(JNIEnv *env, jclass c, jstring item, jstring title, jstring description,
	jstring currency, jstring price)
{
	say(env, "setInfo(%s, %s, %s, %s, %s)", utf(env, item), utf(env, title), utf(env, description),
		utf(env, currency), utf(env, price));
}
