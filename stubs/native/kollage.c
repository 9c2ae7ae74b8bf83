/*
 * Stand-in for libkollage, the native avatar animation renderer behind ata.kollage.Kollage and
 * ata.kollage.Animation. It draws nothing: an animation is a small struct with a size and a play
 * state (none for an empty name, which no bundle holds). A one-shot animation that is playing
 * completes after one second of updates and calls back Animation.animationCompleteCallback, as
 * the renderer does at the end of an animation.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define ANIMATION_SIZE 400.0f
#define ONE_SHOT_LENGTH 1.0f

typedef struct {
	jobject self;
	float width, height;
	float time;
	int playing, loop;
} animation;

JNIEXPORT void JNICALL Java_ata_kollage_Kollage_clearContext(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_ata_kollage_Kollage_provideAssets(JNIEnv *env, jclass cls, jobject assets) {}
JNIEXPORT void JNICALL Java_ata_kollage_Kollage_setAssetDensity(JNIEnv *env, jclass cls, jfloat density) {}
JNIEXPORT void JNICALL Java_ata_kollage_Kollage_loadBundle(JNIEnv *env, jclass cls, jstring id, jstring colorDna, jstring compoundDna) {}
JNIEXPORT void JNICALL Java_ata_kollage_Kollage_provideCustomAssetLocator(JNIEnv *env, jclass cls, jobject locator) {}
JNIEXPORT void JNICALL Java_ata_kollage_Kollage_unloadBundle(JNIEnv *env, jclass cls, jstring id) {}

JNIEXPORT jlong JNICALL Java_ata_kollage_Animation_createAnimation(JNIEnv *env, jclass cls, jstring name,
		jobject self, jobjectArray collections, jobjectArray colorKeys, jintArray colorValues) {
	/* no bundle holds an animation without a name */
	if (name == NULL || (*env)->GetStringUTFLength(env, name) == 0)
		return 0;
	animation *a = calloc(1, sizeof(animation));
	if (a == NULL)
		return 0;
	a->self = (*env)->NewGlobalRef(env, self);
	a->width = ANIMATION_SIZE;
	a->height = ANIMATION_SIZE;
	return (jlong) (intptr_t) a;
}

JNIEXPORT void JNICALL Java_ata_kollage_Animation_deleteAnimation(JNIEnv *env, jclass cls, jlong ptr) {
	animation *a = (animation *) (intptr_t) ptr;
	(*env)->DeleteGlobalRef(env, a->self);
	free(a);
}

JNIEXPORT void JNICALL Java_ata_kollage_Animation_nativeSetMatrix(JNIEnv *env, jclass cls, jlong ptr, jfloatArray m) {}
JNIEXPORT void JNICALL Java_ata_kollage_Animation_nativeDraw(JNIEnv *env, jclass cls, jlong ptr) {}

JNIEXPORT jobjectArray JNICALL Java_ata_kollage_Animation_nativeGetPhoneNodeNames(JNIEnv *env, jclass cls, jlong ptr) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jobjectArray JNICALL Java_ata_kollage_Animation_nativeGetPhoneNodeMatrices(JNIEnv *env, jclass cls, jlong ptr) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[[F"), NULL);
}

JNIEXPORT jint JNICALL Java_ata_kollage_Animation_nativeUpdate(JNIEnv *env, jclass cls, jlong ptr, jfloat delta) {
	animation *a = (animation *) (intptr_t) ptr;
	if (!a->playing)
		return 0;
	a->time += delta;
	if (!a->loop && a->time >= ONE_SHOT_LENGTH) {
		a->playing = 0;
		jclass animationClass = (*env)->GetObjectClass(env, a->self);
		jmethodID complete = (*env)->GetMethodID(env, animationClass, "animationCompleteCallback", "()V");
		(*env)->CallVoidMethod(env, a->self, complete);
	}
	return 0;
}

JNIEXPORT jboolean JNICALL Java_ata_kollage_Animation_nativeIsRepeat(JNIEnv *env, jclass cls, jlong ptr) {
	return ((animation *) (intptr_t) ptr)->loop ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ata_kollage_Animation_nativePlay(JNIEnv *env, jclass cls, jlong ptr, jboolean loop, jboolean restart) {
	animation *a = (animation *) (intptr_t) ptr;
	if (restart || !a->playing)
		a->time = 0;
	a->loop = loop;
	a->playing = 1;
}

JNIEXPORT void JNICALL Java_ata_kollage_Animation_nativeStop(JNIEnv *env, jclass cls, jlong ptr) {
	((animation *) (intptr_t) ptr)->playing = 0;
}

JNIEXPORT jfloat JNICALL Java_ata_kollage_Animation_nativeGetWidth(JNIEnv *env, jclass cls, jlong ptr) {
	return ((animation *) (intptr_t) ptr)->width;
}

JNIEXPORT jfloat JNICALL Java_ata_kollage_Animation_nativeGetHeight(JNIEnv *env, jclass cls, jlong ptr) {
	return ((animation *) (intptr_t) ptr)->height;
}
