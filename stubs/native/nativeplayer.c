/*
 * Plain stand-in for libnativeplayer, the hardware decoder/renderer behind tv.justin.jni
 * (MediaProducer, OmxEngine, OmxPlayer). Nothing is decoded or drawn: a playing player takes
 * whatever the feeder has written into the producer's ring, reports a video size once data has
 * flowed, and reports completion after the producer signals end of stream. Callbacks into the
 * OmxPlayer run synchronously on the Java thread that made the call (feeder or control thread).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>

#define SLOTS 64
#define VIDEO_WIDTH 640
#define VIDEO_HEIGHT 360

enum { FREE, PRODUCER, ENGINE, PLAYER };

typedef struct {
	int kind;
	/* producer: ring capacity, bytes written and not yet taken, end of stream signalled */
	jlong capacity, filled;
	int eof;
	/* player: its producer's handle, the OmxPlayer object, state flags */
	int producer;
	jobject self;
	int playing, sized, completed;
} Slot;

static Slot slots[SLOTS];
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

/* Handles are slot index + 1, so 0 stays "not created". */
static int alloc_slot(int kind) {
	for (int i = 0; i < SLOTS; i++) {
		if (slots[i].kind == FREE) {
			slots[i] = (Slot) {0};
			slots[i].kind = kind;
			return i + 1;
		}
	}
	return 0;
}

static Slot *get(int handle, int kind) {
	return handle > 0 && handle <= SLOTS && slots[handle - 1].kind == kind ? &slots[handle - 1] : NULL;
}

static void release(int handle, int kind) {
	if (get(handle, kind)) {
		slots[handle - 1].kind = FREE;
	}
}

/* Returns nonzero when the Java callback threw; the exception stays pending for the caller. */
static int call(JNIEnv *env, jobject obj, const char *name, const char *sig, int w, int h) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (m) {
		if (h < 0) (*env)->CallVoidMethod(env, obj, m);
		else (*env)->CallVoidMethod(env, obj, m, w, h);
	}
	return (*env)->ExceptionCheck(env);
}

/* One decoder step for every playing player on this producer: size once data flows, then take
 * the data; completion once the end of stream is reached. */
static void decode(JNIEnv *env, int producer) {
	Slot *p = get(producer, PRODUCER);
	for (int i = 0; p && i < SLOTS; i++) {
		Slot *pl = &slots[i];
		if (pl->kind != PLAYER || pl->producer != producer || !pl->playing || !pl->self) continue;
		if (p->filled > 0 && !pl->sized) {
			pl->sized = 1;
			if (call(env, pl->self, "onVideoSizeChanged", "(II)V", VIDEO_WIDTH, VIDEO_HEIGHT)) return;
		}
		p->filled = 0;
		if (p->eof && !pl->completed) {
			pl->completed = 1;
			if (call(env, pl->self, "onCompleted", "()V", 0, -1)) return;
		}
	}
}

JNIEXPORT jint JNICALL Java_tv_justin_jni_MediaProducer_jniCreate(JNIEnv *env, jobject thiz, jobject buffer) {
	jlong capacity = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
	if (capacity <= 0) return 0;
	pthread_mutex_lock(&lock);
	int handle = alloc_slot(PRODUCER);
	if (handle) slots[handle - 1].capacity = capacity;
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_tv_justin_jni_MediaProducer_jniSignalEof(JNIEnv *env, jobject thiz, jint handle) {
	pthread_mutex_lock(&lock);
	Slot *p = get(handle, PRODUCER);
	if (p) {
		p->eof = 1;
		decode(env, handle);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_tv_justin_jni_MediaProducer_jniDestroy(JNIEnv *env, jobject thiz, jint handle) {
	pthread_mutex_lock(&lock);
	release(handle, PRODUCER);
	pthread_mutex_unlock(&lock);
}

/* Takes the bytes just written and returns the room left in the ring. */
JNIEXPORT jint JNICALL Java_tv_justin_jni_MediaProducer_jniUpdateMarker(JNIEnv *env, jobject thiz, jint handle, jint written) {
	jint room = 0;
	pthread_mutex_lock(&lock);
	Slot *p = get(handle, PRODUCER);
	if (p) {
		if (written > 0) p->filled += written;
		if (p->filled > p->capacity) p->filled = p->capacity;
		decode(env, handle);
		room = (jint) (p->capacity - p->filled);
	}
	pthread_mutex_unlock(&lock);
	return room;
}

JNIEXPORT jint JNICALL Java_tv_justin_jni_OmxEngine_jniCreate(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int handle = alloc_slot(ENGINE);
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_tv_justin_jni_OmxEngine_jniDestroy(JNIEnv *env, jobject thiz, jint handle) {
	pthread_mutex_lock(&lock);
	release(handle, ENGINE);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_tv_justin_jni_OmxEngine_jniCreatePlayer(JNIEnv *env, jobject thiz, jint engine, jint producer, jobject surface) {
	int handle = 0;
	pthread_mutex_lock(&lock);
	if (get(engine, ENGINE) && get(producer, PRODUCER) && surface) {
		handle = alloc_slot(PLAYER);
		if (handle) slots[handle - 1].producer = producer;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_tv_justin_jni_OmxPlayer_jniSetJavaInstance(JNIEnv *env, jobject thiz, jint handle) {
	pthread_mutex_lock(&lock);
	Slot *pl = get(handle, PLAYER);
	if (pl) {
		if (pl->self) (*env)->DeleteGlobalRef(env, pl->self);
		pl->self = (*env)->NewGlobalRef(env, thiz);
	}
	pthread_mutex_unlock(&lock);
}

static void set_playing(JNIEnv *env, jint handle, int playing) {
	pthread_mutex_lock(&lock);
	Slot *pl = get(handle, PLAYER);
	if (pl) {
		pl->playing = playing;
		decode(env, pl->producer);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_tv_justin_jni_OmxPlayer_jniPlay(JNIEnv *env, jobject thiz, jint handle) {
	set_playing(env, handle, 1);
}

JNIEXPORT void JNICALL Java_tv_justin_jni_OmxPlayer_jniPause(JNIEnv *env, jobject thiz, jint handle) {
	set_playing(env, handle, 0);
}

JNIEXPORT void JNICALL Java_tv_justin_jni_OmxPlayer_jniDestroy(JNIEnv *env, jobject thiz, jint handle) {
	pthread_mutex_lock(&lock);
	Slot *pl = get(handle, PLAYER);
	if (pl && pl->self) (*env)->DeleteGlobalRef(env, pl->self);
	release(handle, PLAYER);
	pthread_mutex_unlock(&lock);
}
