/*
 * STAND-IN for libCalibrationNative.so, the maker's camera calibration library, which cannot be
 * had. It exports every native method of com.pellenor.dragonfly2.sdk.Calibration and keeps a
 * table of calibrator handles with their flip flag, open source, assistant and picture count.
 * Each snapshot and calibration is reported to the registered JNICalibrationListener as a status
 * string. It computes nothing from camera images. Built by stubs/native/build.sh.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_pellenor_dragonfly2_sdk_Calibration_##name
#define MAX_CALIBRATORS 16

typedef struct {
	int used, flip, source_open, assistant, pictures, width, height;
	float error;
	jobject listener;
} Calibrator;

static Calibrator calibrators[MAX_CALIBRATORS + 1];

static Calibrator *get(int h) {
	return h > 0 && h <= MAX_CALIBRATORS && calibrators[h].used ? &calibrators[h] : NULL;
}

static void report(JNIEnv *env, Calibrator *c) {
	if (c->listener == NULL)
		return;
	char status[160];
	snprintf(status, sizeof status, "{\"pictures\": %d, \"error\": %.3f, \"flip\": %s}", c->pictures, c->error, c->flip ? "true" : "false");
	jclass cls = (*env)->GetObjectClass(env, c->listener);
	jmethodID on_frame = (*env)->GetMethodID(env, cls, "onFrame", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, c->listener, on_frame, NULL, (*env)->NewStringUTF(env, status));
}

JNIEXPORT jstring JNICALL FN(nGetVersion)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "standin-1.0"); }
JNIEXPORT jstring JNICALL FN(nGetOpenCVBuildInfo)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "none"); }

JNIEXPORT jint JNICALL FN(nNewCalibrator)(JNIEnv *env, jobject o, jint rows, jint cols, jfloat size, jint type, jint w, jint h) {
	for (int i = 1; i <= MAX_CALIBRATORS; i++) {
		if (!calibrators[i].used) {
			calibrators[i] = (Calibrator) { .used = 1, .width = w, .height = h };
			return i;
		}
	}
	return -1;
}

JNIEXPORT jboolean JNICALL FN(nDeleteCalibrator)(JNIEnv *env, jobject o, jint h) {
	Calibrator *c = get(h);
	if (c == NULL)
		return JNI_FALSE;
	if (c->listener != NULL)
		(*env)->DeleteGlobalRef(env, c->listener);
	memset(c, 0, sizeof *c);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nResetCalibrator)(JNIEnv *env, jobject o, jint h) {
	Calibrator *c = get(h);
	if (c != NULL) {
		c->pictures = 0;
		c->error = 0;
	}
}

JNIEXPORT void JNICALL FN(nRegisterCalibrationListener)(JNIEnv *env, jobject o, jint h, jobject l, jboolean on, jint a, jint b) {
	Calibrator *c = get(h);
	if (c == NULL)
		return;
	if (c->listener != NULL)
		(*env)->DeleteGlobalRef(env, c->listener);
	c->listener = l != NULL ? (*env)->NewGlobalRef(env, l) : NULL;
}

JNIEXPORT void JNICALL FN(nSetFlip)(JNIEnv *env, jobject o, jint h, jboolean flip) {
	Calibrator *c = get(h);
	if (c != NULL)
		c->flip = flip;
}

JNIEXPORT jboolean JNICALL FN(nGetFlip)(JNIEnv *env, jobject o, jint h) {
	Calibrator *c = get(h);
	return c != NULL && c->flip;
}

static jboolean set_source(int h, int open) {
	Calibrator *c = get(h);
	if (c == NULL)
		return JNI_FALSE;
	c->source_open = open;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nOpenNativeCamera)(JNIEnv *env, jobject o, jint h, jint type, jint w, jint hh, jint fps, jint x) { return set_source(h, 1); }
JNIEXPORT jboolean JNICALL FN(nOpenNativeStereoCamera)(JNIEnv *env, jobject o, jint h, jint l, jint r, jint w, jint hh, jint fps) { return set_source(h, 1); }
JNIEXPORT jboolean JNICALL FN(nOpenFFmpegContent)(JNIEnv *env, jobject o, jint h, jstring s) { return set_source(h, 1); }
JNIEXPORT jboolean JNICALL FN(nOpenGstreamerPipe)(JNIEnv *env, jobject o, jint h, jstring s) { return set_source(h, 1); }
JNIEXPORT void JNICALL FN(nOpenJpegB64FrameGrabber)(JNIEnv *env, jobject o, jint h) { set_source(h, 1); }
JNIEXPORT void JNICALL FN(nOpenRGBFrameGrabber)(JNIEnv *env, jobject o, jint h) { set_source(h, 1); }
JNIEXPORT void JNICALL FN(nCloseNativeCamera)(JNIEnv *env, jobject o, jint h) { set_source(h, 0); }
JNIEXPORT void JNICALL FN(nCloseStereoNativeCamera)(JNIEnv *env, jobject o, jint h) { set_source(h, 0); }
JNIEXPORT void JNICALL FN(nCloseFFmpegContent)(JNIEnv *env, jobject o, jint h) { set_source(h, 0); }
JNIEXPORT void JNICALL FN(nCloseGstreamerPipe)(JNIEnv *env, jobject o, jint h) { set_source(h, 0); }
JNIEXPORT void JNICALL FN(nCloseJpegB64FrameGrabber)(JNIEnv *env, jobject o, jint h) { set_source(h, 0); }
JNIEXPORT void JNICALL FN(nCloseRGBFrameGrabber)(JNIEnv *env, jobject o, jint h) { set_source(h, 0); }
JNIEXPORT void JNICALL FN(nNextFrame)(JNIEnv *env, jobject o, jint h, jbyteArray f, jint w, jint hh, jstring fmt, jint t) {}
JNIEXPORT void JNICALL FN(nNextFrameJpegB64)(JNIEnv *env, jobject o, jint h, jstring jpeg, jint t) {}
JNIEXPORT void JNICALL FN(nOpenPreview)(JNIEnv *env, jobject o, jint h) {}
JNIEXPORT void JNICALL FN(nClosePreview)(JNIEnv *env, jobject o, jint h) {}

JNIEXPORT jboolean JNICALL FN(nStartAssistant)(JNIEnv *env, jobject o, jint h, jstring sequence) {
	Calibrator *c = get(h);
	if (c != NULL)
		c->assistant = 1;
	return c != NULL;
}

JNIEXPORT jboolean JNICALL FN(nStopAssistant)(JNIEnv *env, jobject o, jint h) {
	Calibrator *c = get(h);
	if (c != NULL)
		c->assistant = 0;
	return c != NULL;
}

/* A picture is taken only from an open source. */
JNIEXPORT jboolean JNICALL FN(nAddPicture)(JNIEnv *env, jobject o, jint h) {
	Calibrator *c = get(h);
	if (c == NULL || !c->source_open)
		return JNI_FALSE;
	c->pictures++;
	report(env, c);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(nAddStereoPicture)(JNIEnv *env, jobject o, jint h) { return FN(nAddPicture)(env, o, h); }

/* The reprojection error shrinks with the number of pictures; without pictures there is none. */
JNIEXPORT void JNICALL FN(nCalibrate)(JNIEnv *env, jobject o, jint h, jint iterations) {
	Calibrator *c = get(h);
	if (c == NULL)
		return;
	c->error = c->pictures > 0 ? 1.0f / c->pictures : 0;
	report(env, c);
}
JNIEXPORT void JNICALL FN(nCalibrateStereo)(JNIEnv *env, jobject o, jint h, jstring l, jstring r, jint i) { FN(nCalibrate)(env, o, h, i); }

JNIEXPORT jint JNICALL FN(nGetStatus)(JNIEnv *env, jobject o, jint h) { Calibrator *c = get(h); return c != NULL ? c->source_open : -1; }
JNIEXPORT jint JNICALL FN(nGetPictureCount)(JNIEnv *env, jobject o, jint h) { Calibrator *c = get(h); return c != NULL ? c->pictures : 0; }
JNIEXPORT jint JNICALL FN(nGetAssistantGoal)(JNIEnv *env, jobject o, jint h) { return 20; }
JNIEXPORT jfloat JNICALL FN(nGetError)(JNIEnv *env, jobject o, jint h) { Calibrator *c = get(h); return c != NULL ? c->error : 0; }
JNIEXPORT jboolean JNICALL FN(nIsDetected)(JNIEnv *env, jobject o, jint h) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nDetectPattern)(JNIEnv *env, jobject o, jint h, jstring img, jint t) { return NULL; }
JNIEXPORT jstring JNICALL FN(nAddPictureAWC)(JNIEnv *env, jobject o, jint h) { return NULL; }
JNIEXPORT jstring JNICALL FN(nCalibrateAWC)(JNIEnv *env, jobject o, jint h, jint i) { return NULL; }
JNIEXPORT jstring JNICALL FN(nAddStereoPictureAWC)(JNIEnv *env, jobject o, jint h) { return NULL; }
JNIEXPORT jstring JNICALL FN(nCalibrateStereoAWC)(JNIEnv *env, jobject o, jint h, jstring l, jstring r, jint i) { return NULL; }
JNIEXPORT jstring JNICALL FN(nGetStatusAWC)(JNIEnv *env, jobject o, jint h) { return NULL; }
JNIEXPORT jstring JNICALL FN(nGetCalibrationJSON)(JNIEnv *env, jobject o, jint h, jboolean b, jstring s) { return NULL; }
JNIEXPORT void JNICALL FN(nDisableConsoleLogger)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL FN(nDisableFileLogger)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL FN(nSetLogLevel)(JNIEnv *env, jobject o, jint l) {}
JNIEXPORT void JNICALL FN(nRegisterJavaVM)(JNIEnv *env, jobject o, jint v) {}
