/*
 * Stand-in for libaudio, the game's glue between ata.apekit.media.MediaManager and the FMOD Studio
 * sound engine. It plays nothing. Banks and events are named by a guid made from their path, so
 * cLoadBank and cLookupGuid give the same guid for the same path every time. As the glue does, a
 * started event instance is handed to MediaManager (storeEventInstancePointer, a made-up handle)
 * and a stopped one taken back (removeEventInstance), so MediaManager knows what plays.
 */
#include <jni.h>
#include <stdio.h>

static jstring guid_of(JNIEnv *env, jstring path) {
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	unsigned long long h = 1469598103934665603ULL;	/* FNV-1a */
	for (const char *c = chars; *c; c++)
		h = (h ^ (unsigned char) *c) * 1099511628211ULL;
	(*env)->ReleaseStringUTFChars(env, path, chars);
	char guid[40];
	snprintf(guid, sizeof guid, "{%08x-%04x-%04x-%04x-%012llx}", (unsigned) (h >> 32),
			(unsigned) (h >> 16) & 0xffff, (unsigned) h & 0xffff, (unsigned) (h >> 48),
			h & 0xffffffffffffULL);
	return (*env)->NewStringUTF(env, guid);
}

#define MM(name) Java_ata_apekit_media_MediaManager_##name

JNIEXPORT void JNICALL MM(cFMODRelease)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL MM(cFMODInit)(JNIEnv *env, jobject self, jint samplingRate, jint frameBufferSize) {}
JNIEXPORT void JNICALL MM(cUpdate)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL MM(cUnloadBank)(JNIEnv *env, jobject self, jstring guid, jboolean unloadSampleData) {}
JNIEXPORT void JNICALL MM(cMixerResume)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL MM(cMixerSuspend)(JNIEnv *env, jobject self) {}

JNIEXPORT jstring JNICALL MM(cLoadBank)(JNIEnv *env, jobject self, jstring bankPath, jboolean loadSampleData) {
	return guid_of(env, bankPath);
}

JNIEXPORT void JNICALL MM(cLoadBankSampleData)(JNIEnv *env, jobject self, jstring guid) {}
JNIEXPORT void JNICALL MM(cStartEventOneShot)(JNIEnv *env, jobject self, jstring path, jfloatArray parameters) {}
static jlong next_handle = 0;

JNIEXPORT void JNICALL MM(cStartEventInstance)(JNIEnv *env, jobject self, jstring path, jint instance, jfloatArray parameters, jboolean trackDestroy) {
	jmethodID store = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "storeEventInstancePointer", "(Ljava/lang/String;IJ)V");
	(*env)->CallVoidMethod(env, self, store, guid_of(env, path), instance, ++next_handle);
}

JNIEXPORT void JNICALL MM(cStopEventInstance)(JNIEnv *env, jobject self, jstring path, jint instance, jint stopMode) {
	jmethodID remove = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "removeEventInstance", "(Ljava/lang/String;I)V");
	(*env)->CallVoidMethod(env, self, remove, guid_of(env, path), instance);
}

JNIEXPORT void JNICALL MM(cLoadEventSampleData)(JNIEnv *env, jobject self, jstring path) {}
JNIEXPORT void JNICALL MM(cUnloadEventSampleData)(JNIEnv *env, jobject self, jstring path) {}
JNIEXPORT void JNICALL MM(cSetEventInstanceParameterByIndex)(JNIEnv *env, jobject self, jstring path, jint instance, jint index, jfloat value) {}
JNIEXPORT void JNICALL MM(cSetEventInstanceParameterByName)(JNIEnv *env, jobject self, jstring path, jint instance, jstring name, jfloat value) {}
JNIEXPORT void JNICALL MM(cTriggerEventInstanceCueByIndex)(JNIEnv *env, jobject self, jstring path, jint instance, jint index) {}
JNIEXPORT void JNICALL MM(cTriggerEventInstanceCueByName)(JNIEnv *env, jobject self, jstring path, jint instance, jstring name) {}

JNIEXPORT jstring JNICALL MM(cLookupGuid)(JNIEnv *env, jobject self, jstring path) {
	return guid_of(env, path);
}

JNIEXPORT void JNICALL MM(cSetVcaFaderLevel)(JNIEnv *env, jobject self, jstring path, jfloat level) {}
JNIEXPORT void JNICALL MM(cSetBusMute)(JNIEnv *env, jobject self, jstring path, jboolean mute) {}
JNIEXPORT void JNICALL MM(cSetBusFaderLevel)(JNIEnv *env, jobject self, jstring path, jfloat level) {}
JNIEXPORT void JNICALL MM(cSetBusPaused)(JNIEnv *env, jobject self, jstring path, jboolean paused) {}
