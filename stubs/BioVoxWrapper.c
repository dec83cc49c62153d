/*
 * Stand-in for the BioVox JNI wrapper (libBioVoxWrapper): binds the natives that
 * es.mivelin.voiceunlock.jni.BioVoxWrapper calls to the engine stand-in in BioVox_ndk.c.
 * The licence check always refuses.
 */
#include <jni.h>

#include "BioVox_ndk.h"

#define FN(name) Java_es_mivelin_voiceunlock_jni_BioVoxWrapper_##name

static jfloatArray pair(JNIEnv *env, const float out[2]) {
	jfloatArray result = (*env)->NewFloatArray(env, 2);
	(*env)->SetFloatArrayRegion(env, result, 0, 2, out);
	return result;
}

JNIEXPORT jint JNICALL FN(initLicense)(JNIEnv *env, jclass cls, jobject context) {
	return 0;
}

JNIEXPORT jint JNICALL FN(createBioVox)(JNIEnv *env, jclass cls, jstring ctx) {
	const char *path = (*env)->GetStringUTFChars(env, ctx, 0);
	int r = bv_create(path);
	(*env)->ReleaseStringUTFChars(env, ctx, path);
	return r;
}

JNIEXPORT void JNICALL FN(destroyBioVox)(JNIEnv *env, jclass cls) { bv_destroy(); }

JNIEXPORT void JNICALL FN(changeSecurityLevel)(JNIEnv *env, jclass cls, jint level) { bv_set_level(level); }

JNIEXPORT jint JNICALL FN(currentSecurityLevel)(JNIEnv *env, jclass cls) { return bv_level(); }

JNIEXPORT jint JNICALL FN(numOfSignatures)(JNIEnv *env, jclass cls) { return bv_num_signatures(); }

JNIEXPORT jint JNICALL FN(deleteSignature)(JNIEnv *env, jclass cls, jint index) { return bv_delete_signature(); }

JNIEXPORT jfloat JNICALL FN(signatureQuality)(JNIEnv *env, jclass cls, jint index) { return bv_quality(); }

JNIEXPORT void JNICALL FN(cleanPreprocess)(JNIEnv *env, jclass cls) { bv_clean_preprocess(); }

JNIEXPORT jint JNICALL FN(preprocess)(JNIEnv *env, jclass cls, jshortArray samples, jint rate) {
	jshort *s = (*env)->GetShortArrayElements(env, samples, 0);
	int r = bv_preprocess(s, (*env)->GetArrayLength(env, samples), rate);
	(*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
	return r;
}

JNIEXPORT jfloatArray JNICALL FN(calculateSignatureFromBuffer)(JNIEnv *env, jclass cls, jshortArray samples, jint rate, jint index) {
	float out[2];
	jshort *s = (*env)->GetShortArrayElements(env, samples, 0);
	bv_sign_from_buffer(s, (*env)->GetArrayLength(env, samples), rate, out);
	(*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
	return pair(env, out);
}

JNIEXPORT jfloatArray JNICALL FN(calculateSignatureFromFile)(JNIEnv *env, jclass cls, jstring fileids, jint index) {
	float out[2];
	const char *path = (*env)->GetStringUTFChars(env, fileids, 0);
	bv_sign_from_fileids(path, out);
	(*env)->ReleaseStringUTFChars(env, fileids, path);
	return pair(env, out);
}

JNIEXPORT jfloatArray JNICALL FN(verifySpeaker)(JNIEnv *env, jclass cls, jshortArray samples, jint rate, jint index) {
	float out[2];
	jshort *s = (*env)->GetShortArrayElements(env, samples, 0);
	bv_verify(s, (*env)->GetArrayLength(env, samples), rate, out);
	(*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
	return pair(env, out);
}

JNIEXPORT jint JNICALL FN(saveSignatures)(JNIEnv *env, jclass cls, jstring file) {
	const char *path = (*env)->GetStringUTFChars(env, file, 0);
	int r = bv_save(path);
	(*env)->ReleaseStringUTFChars(env, file, path);
	return r;
}

JNIEXPORT jint JNICALL FN(loadSignatures)(JNIEnv *env, jclass cls, jstring file) {
	const char *path = (*env)->GetStringUTFChars(env, file, 0);
	int r = bv_load(path);
	(*env)->ReleaseStringUTFChars(env, file, path);
	return r;
}
