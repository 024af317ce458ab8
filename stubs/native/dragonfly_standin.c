/*
 * STAND-IN for libDragonfly2Native.so, the maker's native positioning engine and camera drivers,
 * which cannot be had. It exports every native method of com.pellenor.dragonfly2.sdk.Dragonfly and
 * DragonflyUtilities and keeps a plain engine state in C: started flag and state (0..5), origins,
 * reference points, map counts, a token file, and a thread that reports the position given with
 * the origins to the registered JNIFrameListener about ten times a second. It computes nothing
 * from camera images. Built by stubs/native/build.sh.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_pellenor_dragonfly2_sdk_Dragonfly_##name
#define UT(name) Java_com_pellenor_dragonfly2_sdk_DragonflyUtilities_##name
#define MAX_POINTS 1024
#define EARTH_RADIUS 6378137.0
#define DEG (M_PI / 180.0)
#define TOKEN_LIFETIME_MS (24LL * 3600 * 1000)

enum { NOT_READY, IDLE, MAP_INITIALIZATION, NAVIGATION, LOST, MAPPING };
enum { WGS84_POINT, METRIC_POINT };

typedef struct {
	int used, id, kind, level;
	double a, b, c, yaw;
} RefPoint;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static int state = NOT_READY, started, map_loaded, localization_only, camera_open, rectify;
static int map_points, key_frames, loop_count, video_recording;
static char video_path[1024];
static double *origins;
static int origin_count;
static RefPoint points[MAX_POINTS];
static int next_point_id;
static jobject listener;
static pthread_t frame_thread;
static int frame_thread_running;

/* ---------- helpers ---------- */

static char *dup_string(JNIEnv *env, jstring s) {
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jdoubleArray double_array(JNIEnv *env, const double *values, int n) {
	jdoubleArray a = (*env)->NewDoubleArray(env, n);
	if (n > 0)
		(*env)->SetDoubleArrayRegion(env, a, 0, n, values);
	return a;
}

static void make_parent_dirs(const char *path) {
	char tmp[1024];
	snprintf(tmp, sizeof tmp, "%s", path);
	for (char *p = tmp + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(tmp, 0755);
			*p = '/';
		}
	}
}

/* Frame thread: while started with a camera open and a listener registered, reports the first
 * origin as a valid position in state NAVIGATION; without origins it is MAPPING and grows the map. */
static void *frame_loop(void *arg) {
	JNIEnv *env;
	(void) arg;
	(*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
	for (;;) {
		usleep(100000);
		pthread_mutex_lock(&lock);
		if (!frame_thread_running) {
			pthread_mutex_unlock(&lock);
			break;
		}
		if (!started || !camera_open || listener == NULL) {
			pthread_mutex_unlock(&lock);
			continue;
		}
		jobject target = (*env)->NewGlobalRef(env, listener);
		double data[19] = { 0 };
		int valid = origin_count > 0;
		loop_count++;
		if (valid) {
			state = NAVIGATION;
			/* origin layout: levelId, lng, alt, lat, rotation (degrees) */
			double yaw = origins[4];
			double c = cos(yaw * DEG), s = sin(yaw * DEG);
			data[0] = origins[1];
			data[1] = origins[2];
			data[2] = origins[3];
			data[3] = origins[0];
			data[5] = yaw;
			/* rotation about the vertical axis, column-major m00,m10,m20,m01,m11,m21,m02,m12,m22 */
			double m[9] = { c, s, 0, -s, c, 0, 0, 0, 1 };
			memcpy(data + 7, m, sizeof m);
		} else {
			state = MAPPING;
			if (!localization_only) {
				map_points += 10;
				if (loop_count % 10 == 0)
					key_frames++;
			}
		}
		int status = state;
		pthread_mutex_unlock(&lock);

		jclass cls = (*env)->GetObjectClass(env, target);
		jmethodID on_frame = (*env)->GetMethodID(env, cls, "onFrame", "(Ljava/lang/String;IZ[D)V");
		jdoubleArray arr = double_array(env, data, 19);
		(*env)->CallVoidMethod(env, target, on_frame, NULL, status, (jboolean) valid, arr);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		(*env)->DeleteLocalRef(env, arr);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteGlobalRef(env, target);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	(void) reserved;
	jvm = vm;
	frame_thread_running = 1;
	pthread_create(&frame_thread, NULL, frame_loop, NULL);
	pthread_detach(frame_thread);
	return JNI_VERSION_1_8;
}

/* ---------- engine ---------- */

JNIEXPORT jstring JNICALL FN(nGetVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "standin-1.0"); }

static void init_engine(void) {
	pthread_mutex_lock(&lock);
	if (state == NOT_READY)
		state = IDLE;
	pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL FN(nInitStereo)(JNIEnv *env, jobject o, jstring a, jstring b) { init_engine(); }
JNIEXPORT void JNICALL FN(nInitMono)(JNIEnv *env, jobject o, jstring a, jstring b, jboolean r) { init_engine(); }
JNIEXPORT void JNICALL FN(nInitRGBD)(JNIEnv *env, jclass c, jstring a, jstring b) { init_engine(); }

JNIEXPORT void JNICALL FN(nStart)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lock);
	started = 1;
	state = (map_loaded || localization_only || origin_count > 0) ? NAVIGATION : MAPPING;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nStop)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lock);
	started = 0;
	state = IDLE;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nReset)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&lock);
	started = 0;
	state = IDLE;
	map_points = key_frames = loop_count = 0;
	map_loaded = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(nIsStarted)(JNIEnv *env, jobject o) { return started; }
JNIEXPORT jint JNICALL FN(nGetState)(JNIEnv *env, jobject o) { return state; }
JNIEXPORT jint JNICALL FN(nGetLoopCount)(JNIEnv *env, jclass c) { return loop_count; }
JNIEXPORT jint JNICALL FN(nGetKeyFrameCount)(JNIEnv *env, jobject o) { return key_frames; }
JNIEXPORT jint JNICALL FN(nGetMapPointCount)(JNIEnv *env, jobject o) { return map_points; }

JNIEXPORT jint JNICALL FN(nGetMarkerCount)(JNIEnv *env, jobject o) {
	int n = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_POINTS; i++)
		n += points[i].used;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void JNICALL FN(nSetLocalizationOnlyMode)(JNIEnv *env, jobject o, jboolean on) { localization_only = on; }

JNIEXPORT void JNICALL FN(nSetOrigins)(JNIEnv *env, jclass c, jdoubleArray values) {
	if (values == NULL)
		return;
	int n = (*env)->GetArrayLength(env, values);
	pthread_mutex_lock(&lock);
	free(origins);
	origins = NULL;
	origin_count = n / 5;
	if (origin_count > 0) {
		origins = malloc(sizeof(double) * origin_count * 5);
		(*env)->GetDoubleArrayRegion(env, values, 0, origin_count * 5, origins);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nClearOrigins)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	free(origins);
	origins = NULL;
	origin_count = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nRegisterFrameListener)(JNIEnv *env, jclass c, jobject l, jboolean rgba, jint w, jint h) {
	pthread_mutex_lock(&lock);
	if (listener != NULL)
		(*env)->DeleteGlobalRef(env, listener);
	listener = l != NULL ? (*env)->NewGlobalRef(env, l) : NULL;
	pthread_mutex_unlock(&lock);
}

/* ---------- camera sources ---------- */

static jboolean open_camera(void) { camera_open = 1; return JNI_TRUE; }
static void close_camera(void) { camera_open = 0; }

JNIEXPORT jboolean JNICALL FN(nOpenNativeCamera)(JNIEnv *env, jclass c, jint nvr, jint cam, jint w, jint h) { return open_camera(); }
JNIEXPORT jboolean JNICALL FN(nOpenNativeStereoCamera)(JNIEnv *env, jobject o, jint l, jint r, jint w, jint h, jint fps) { return open_camera(); }
JNIEXPORT jboolean JNICALL FN(nOpenGstreamerPipe)(JNIEnv *env, jclass c, jstring pipe) { return open_camera(); }
JNIEXPORT jboolean JNICALL FN(nOpenFFmpegContent)(JNIEnv *env, jclass c, jstring pipe) { return open_camera(); }
JNIEXPORT void JNICALL FN(nOpenJpegB64FrameGrabber)(JNIEnv *env, jclass c) { open_camera(); }
JNIEXPORT void JNICALL FN(nOpenFrameGrabber)(JNIEnv *env, jclass c) { open_camera(); }
JNIEXPORT void JNICALL FN(nCloseNativeCamera)(JNIEnv *env, jclass c) { close_camera(); }
JNIEXPORT void JNICALL FN(nCloseStereoNativeCamera)(JNIEnv *env, jclass c) { close_camera(); }
JNIEXPORT void JNICALL FN(nCloseGstreamerPipe)(JNIEnv *env, jclass c) { close_camera(); }
JNIEXPORT void JNICALL FN(nCloseFFmpegContent)(JNIEnv *env, jclass c) { close_camera(); }
JNIEXPORT void JNICALL FN(nCloseJpegB64FrameGrabber)(JNIEnv *env, jclass c) { close_camera(); }
JNIEXPORT void JNICALL FN(nCloseFrameGrabber)(JNIEnv *env, jclass c) { close_camera(); }
JNIEXPORT void JNICALL FN(nOpenPreview)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(nClosePreview)(JNIEnv *env, jclass c) {}

/* Frames pushed from Java (WebRTC) only count as loops: the stand-in does no image processing. */
JNIEXPORT jboolean JNICALL FN(nNextFrame___3BIIII_3D)(JNIEnv *env, jobject o, jbyteArray f, jint r, jint c, jint t, jint ft, jdoubleArray rot) { loop_count++; return JNI_TRUE; }
JNIEXPORT void JNICALL FN(nNextFrame___3BIILjava_lang_String_2I)(JNIEnv *env, jclass c, jbyteArray f, jint r, jint cols, jstring id, jint t) { loop_count++; }
JNIEXPORT void JNICALL FN(nNextFrameJpegB64)(JNIEnv *env, jclass c, jstring jpeg, jint t) { loop_count++; }
JNIEXPORT void JNICALL FN(nNextStereoFrameB64JpegB64)(JNIEnv *env, jclass c, jstring l, jstring r, jint t) { loop_count++; }

/* ---------- settings without effect on the stand-in's results ---------- */

JNIEXPORT void JNICALL FN(nDisplayDepth)(JNIEnv *env, jobject o, jint min) {}
JNIEXPORT void JNICALL FN(nCalibrate)(JNIEnv *env, jobject o, jfloat a, jfloat b, jfloat c, jfloat d) {}
JNIEXPORT void JNICALL FN(nUndistort)(JNIEnv *env, jobject o, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e) {}
JNIEXPORT void JNICALL FN(nSetMapCalibrationMethod)(JNIEnv *env, jclass c, jint m) {}
JNIEXPORT void JNICALL FN(nEnableMapFusion)(JNIEnv *env, jclass c, jboolean on) {}
JNIEXPORT void JNICALL FN(nSetLogLevel)(JNIEnv *env, jclass c, jint level) {}
JNIEXPORT void JNICALL FN(nBypassProcessing)(JNIEnv *env, jclass c, jboolean rgba) {}
JNIEXPORT void JNICALL FN(nActivateDepthPrediction)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) {}
JNIEXPORT void JNICALL FN(nDeactivateDepthPrediction)(JNIEnv *env, jclass c) {}
JNIEXPORT jboolean JNICALL FN(nIsDepthPredictionCompiled)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(nEnableRectify)(JNIEnv *env, jclass c, jfloat a, jint w, jint h) { rectify = 1; }
JNIEXPORT void JNICALL FN(nDisableRectify)(JNIEnv *env, jclass c) { rectify = 0; }
JNIEXPORT jboolean JNICALL FN(nIsRectifyEnabled)(JNIEnv *env, jclass c) { return rectify; }
JNIEXPORT jintArray JNICALL FN(nGetKeyPoints)(JNIEnv *env, jobject o) { return (*env)->NewIntArray(env, 0); }

JNIEXPORT void JNICALL FN(nEnableVideoRecording)(JNIEnv *env, jclass c, jboolean on, jstring path) {
	char *p = dup_string(env, path);
	video_recording = on;
	snprintf(video_path, sizeof video_path, "%s", on ? p : "");
	free(p);
}
JNIEXPORT jboolean JNICALL FN(nIsVideoRecording)(JNIEnv *env, jclass c) { return video_recording; }
JNIEXPORT jstring JNICALL FN(nGetVideoRecordingPath)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, video_path); }

/* ---------- machine ids ---------- */

JNIEXPORT jstring JNICALL FN(nGetHostname)(JNIEnv *env, jclass c) {
	char name[256] = "";
	gethostname(name, sizeof name - 1);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL FN(nGetCpuId)(JNIEnv *env, jclass c) {
	char id[128] = "";
	FILE *f = fopen("/etc/machine-id", "r");
	if (f == NULL || fgets(id, sizeof id, f) == NULL)
		gethostname(id, sizeof id - 1);
	if (f != NULL)
		fclose(f);
	id[strcspn(id, "\r\n")] = 0;
	return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL FN(nGetVolumeId)(JNIEnv *env, jclass c) {
	struct statvfs st;
	char id[64] = "0";
	if (statvfs(".", &st) == 0)
		snprintf(id, sizeof id, "%lx", (unsigned long) st.f_fsid);
	return (*env)->NewStringUTF(env, id);
}

/* ---------- reference points: one id space for markers and metric markers ---------- */

static int add_point(int kind, double a, double b, double c, int level, double yaw) {
	int id = -1;
	pthread_mutex_lock(&lock);
	if (started) {
		for (int i = 0; i < MAX_POINTS; i++) {
			if (!points[i].used) {
				points[i] = (RefPoint) { 1, next_point_id++, kind, level, a, b, c, yaw };
				id = points[i].id;
				break;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return id;
}

static RefPoint *find_point(int id) {
	for (int i = 0; i < MAX_POINTS; i++)
		if (points[i].used && points[i].id == id)
			return &points[i];
	return NULL;
}

static jboolean edit_point(int id, int kind, double a, double b, double c, int level, double yaw) {
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&lock);
	RefPoint *p = find_point(id);
	if (started && p != NULL && p->kind == kind) {
		*p = (RefPoint) { 1, id, kind, level, a, b, c, yaw };
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

static jdoubleArray get_point(JNIEnv *env, int id, int kind) {
	double v[4];
	int n = 0;
	pthread_mutex_lock(&lock);
	RefPoint *p = find_point(id);
	if (p != NULL && p->kind == kind) {
		v[0] = p->a; v[1] = p->b; v[2] = p->c; v[3] = p->level;
		n = 4;
	}
	pthread_mutex_unlock(&lock);
	return double_array(env, v, n);
}

JNIEXPORT jint JNICALL FN(nAddReferencePoint)(JNIEnv *env, jclass c, jdouble lat, jdouble lng, jdouble alt, jint level) { return add_point(WGS84_POINT, lat, lng, alt, level, 0); }
JNIEXPORT jboolean JNICALL FN(nEditReferencePoint)(JNIEnv *env, jclass c, jint id, jdouble lat, jdouble lng, jdouble alt, jint level) { return edit_point(id, WGS84_POINT, lat, lng, alt, level, 0); }
JNIEXPORT jdoubleArray JNICALL FN(nGetReferencePoint)(JNIEnv *env, jclass c, jint id) { return get_point(env, id, WGS84_POINT); }
JNIEXPORT jint JNICALL FN(nAddMetricReferencePoint)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z, jint level, jdouble yaw) { return add_point(METRIC_POINT, x, y, z, level, yaw); }
JNIEXPORT jboolean JNICALL FN(nEditMetricReferencePoint)(JNIEnv *env, jclass c, jint id, jdouble x, jdouble y, jdouble z, jint level, jdouble yaw) { return edit_point(id, METRIC_POINT, x, y, z, level, yaw); }
JNIEXPORT jdoubleArray JNICALL FN(nGetMetricReferencePoint)(JNIEnv *env, jclass c, jint id) { return get_point(env, id, METRIC_POINT); }

JNIEXPORT jboolean JNICALL FN(nDeleteReferencePoint)(JNIEnv *env, jclass c, jint id) {
	pthread_mutex_lock(&lock);
	RefPoint *p = find_point(id);
	if (p != NULL)
		p->used = 0;
	pthread_mutex_unlock(&lock);
	return p != NULL;
}

JNIEXPORT jintArray JNICALL FN(nGetReferencesPoints)(JNIEnv *env, jclass c) {
	jint ids[MAX_POINTS];
	int n = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_POINTS; i++)
		if (points[i].used)
			ids[n++] = points[i].id;
	pthread_mutex_unlock(&lock);
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, ids);
	return a;
}

/* Metric positions of the metric reference points, as x, y, z triples. */
JNIEXPORT jfloatArray JNICALL FN(nGetMapPoints)(JNIEnv *env, jclass c) {
	jfloat v[3 * MAX_POINTS];
	int n = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_POINTS; i++) {
		if (points[i].used && points[i].kind == METRIC_POINT) {
			v[n++] = points[i].a; v[n++] = points[i].b; v[n++] = points[i].c;
		}
	}
	pthread_mutex_unlock(&lock);
	jfloatArray a = (*env)->NewFloatArray(env, n);
	(*env)->SetFloatArrayRegion(env, a, 0, n, v);
	return a;
}

/* ---------- coordinates: sinusoidal projection around the reference longitude ---------- */

JNIEXPORT jdoubleArray JNICALL FN(nWGS84toMetric)(JNIEnv *env, jclass c, jdouble lat, jdouble lng, jdouble ref_lng) {
	double v[2] = { EARTH_RADIUS * (lng - ref_lng) * DEG * cos(lat * DEG), EARTH_RADIUS * lat * DEG };
	return double_array(env, v, 2);
}

JNIEXPORT jdoubleArray JNICALL FN(nMetrictoWGS84)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble ref_lng) {
	double lat = y / EARTH_RADIUS / DEG;
	double v[2] = { lat, ref_lng + x / (EARTH_RADIUS * cos(lat * DEG)) / DEG };
	return double_array(env, v, 2);
}

/* ---------- maps ---------- */

JNIEXPORT jboolean JNICALL FN(nSaveMap)(JNIEnv *env, jobject o, jstring path) {
	char *p = dup_string(env, path);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (started || map_loaded || map_points > 0) {
		FILE *f = fopen(p, "w");
		if (f != NULL) {
			fprintf(f, "standin-map 1\n%d %d\n", map_points, key_frames);
			for (int i = 0; i < MAX_POINTS; i++) {
				RefPoint *r = &points[i];
				if (r->used)
					fprintf(f, "%d %d %d %.10f %.10f %.10f %.10f\n", r->id, r->kind, r->level, r->a, r->b, r->c, r->yaw);
			}
			ok = fclose(f) == 0;
		}
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return ok;
}

JNIEXPORT jboolean JNICALL FN(nLoadMap)(JNIEnv *env, jclass c, jstring path, jboolean merge) {
	char *p = dup_string(env, path);
	FILE *f = fopen(p, "r");
	free(p);
	if (f == NULL)
		return JNI_FALSE;
	int version, mp, kf;
	if (fscanf(f, "standin-map %d %d %d", &version, &mp, &kf) != 3) {
		fclose(f);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&lock);
	memset(points, 0, sizeof points);
	map_points = mp;
	key_frames = kf;
	RefPoint r = { 1 };
	for (int i = 0; i < MAX_POINTS && fscanf(f, "%d %d %d %lf %lf %lf %lf", &r.id, &r.kind, &r.level, &r.a, &r.b, &r.c, &r.yaw) == 7; i++) {
		points[i] = r;
		if (r.id >= next_point_id)
			next_point_id = r.id + 1;
	}
	map_loaded = 1;
	pthread_mutex_unlock(&lock);
	fclose(f);
	return JNI_TRUE;
}

/* ---------- snapshot: an uncompressed 24-bit BMP ---------- */

static void put_le(unsigned char *b, unsigned v, int n) {
	for (int i = 0; i < n; i++)
		b[i] = (v >> (8 * i)) & 0xff;
}

JNIEXPORT jboolean JNICALL FN(nTakeSnapshot)(JNIEnv *env, jclass c, jstring path, jboolean full) {
	int w = full ? 640 : 320, h = full ? 480 : 240, row = (w * 3 + 3) & ~3;
	unsigned char header[54] = { 'B', 'M' };
	put_le(header + 2, 54 + row * h, 4);
	put_le(header + 10, 54, 4);
	put_le(header + 14, 40, 4);
	put_le(header + 18, w, 4);
	put_le(header + 22, h, 4);
	put_le(header + 26, 1, 2);
	put_le(header + 28, 24, 2);
	put_le(header + 34, row * h, 4);
	char *p = dup_string(env, path);
	make_parent_dirs(p);
	FILE *f = fopen(p, "wb");
	free(p);
	if (f == NULL)
		return JNI_FALSE;
	fwrite(header, 1, sizeof header, f);
	unsigned char *line = calloc(1, row);
	int shift = loop_count;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			line[3 * x] = (x + shift) & 0xff;
			line[3 * x + 1] = y & 0xff;
			line[3 * x + 2] = state * 40;
		}
		fwrite(line, 1, row, f);
	}
	free(line);
	return fclose(f) == 0;
}

/* ---------- tokens: a file under the config path, written after the site server accepted ---------- */

static unsigned long long hash(const char *s) {
	unsigned long long h = 1469598103934665603ULL;
	while (*s)
		h = (h ^ (unsigned char) *s++) * 1099511628211ULL;
	return h;
}

static void token_path(char *out, size_t n, const char *dir) {
	snprintf(out, n, "%s/dragonfly2.token", dir);
}

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jlong JNICALL UT(nGenerateToken)(JNIEnv *env, jclass c, jstring site, jstring user, jstring pass, jstring dir, jstring device) {
	char *s = dup_string(env, site), *u = dup_string(env, user), *p = dup_string(env, pass), *d = dup_string(env, dir), *dev = dup_string(env, device);
	char file[1024];
	long long expiry = now_ms() + TOKEN_LIFETIME_MS;
	mkdir(d, 0755);
	token_path(file, sizeof file, d);
	FILE *f = fopen(file, "w");
	if (f != NULL) {
		fprintf(f, "%s\n%s\n%llx\n%s\n%lld\n", s, u, hash(p), dev, expiry);
		fclose(f);
	}
	free(s); free(u); free(p); free(d); free(dev);
	return f != NULL ? expiry : 0;
}

static int read_token(const char *dir, char *site, char *user, unsigned long long *pass_hash, char *device, long long *expiry) {
	char file[1024];
	token_path(file, sizeof file, dir);
	FILE *f = fopen(file, "r");
	if (f == NULL)
		return 0;
	int n = fscanf(f, "%255[^\n]\n%255[^\n]\n%llx\n%255[^\n]\n%lld", site, user, pass_hash, device, expiry);
	fclose(f);
	return n == 5;
}

JNIEXPORT jboolean JNICALL UT(nCheckToken)(JNIEnv *env, jclass c, jstring site, jstring user, jstring pass, jstring dir, jstring device) {
	char *s = dup_string(env, site), *u = dup_string(env, user), *p = dup_string(env, pass), *d = dup_string(env, dir), *dev = dup_string(env, device);
	char ts[256], tu[256], tdev[256];
	unsigned long long th;
	long long expiry;
	jboolean ok = read_token(d, ts, tu, &th, tdev, &expiry) && strcmp(ts, s) == 0 && strcmp(tu, u) == 0
			&& th == hash(p) && strcmp(tdev, dev) == 0 && expiry > now_ms();
	free(s); free(u); free(p); free(d); free(dev);
	return ok;
}

JNIEXPORT jboolean JNICALL UT(nDeleteToken)(JNIEnv *env, jclass c, jstring site, jstring user, jstring dir) {
	char *s = dup_string(env, site), *u = dup_string(env, user), *d = dup_string(env, dir);
	char ts[256], tu[256], tdev[256], file[1024];
	unsigned long long th;
	long long expiry;
	jboolean ok = JNI_FALSE;
	if (read_token(d, ts, tu, &th, tdev, &expiry) && strcmp(ts, s) == 0 && strcmp(tu, u) == 0) {
		token_path(file, sizeof file, d);
		ok = unlink(file) == 0;
	}
	free(s); free(u); free(d);
	return ok;
}
