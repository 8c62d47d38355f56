/*
 * Stand-in for the game's native engine (libtoygame.so), which is not part of this project.
 * It has the JNI entry points that ToyGame declares and keeps the engine's state: whether it is
 * initialised, how many frames it has drawn and the last touch it was sent. It draws nothing;
 * a frame waits about 16 ms, as a buffer swap would. It writes nothing to stdout.
 */
#include <jni.h>
#include <time.h>

static int g_initialised = 0;
static long g_frames = 0;
static int g_mouse_state = 0;
static float g_mouse_x = 0, g_mouse_y = 0;

JNIEXPORT void JNICALL Java_com_ixvolia_toygame_ToyGame_nativeInitGL(JNIEnv *env, jobject game,
		jobject surface, jobject asset_mgr)
{
	g_initialised = 1;
	g_frames = 0;
}

JNIEXPORT void JNICALL Java_com_ixvolia_toygame_ToyGame_ReInit(JNIEnv *env, jobject game,
		jobject surface, jobject asset_mgr)
{
	g_initialised = 1;
}

JNIEXPORT void JNICALL Java_com_ixvolia_toygame_ToyGame_resetContext(JNIEnv *env, jobject game)
{
}

JNIEXPORT void JNICALL Java_com_ixvolia_toygame_ToyGame_nativeDrawIteration(JNIEnv *env, jobject game)
{
	struct timespec frame = { 0, 16 * 1000 * 1000 };
	if (!g_initialised)
		return;
	nanosleep(&frame, NULL);
	g_frames++;
}

/* Reads the touch as the engine does: a missing field throws NoSuchFieldError in Java. */
JNIEXPORT void JNICALL Java_com_ixvolia_toygame_ToyGame_nativeSendEvent(JNIEnv *env, jobject game,
		jobject event)
{
	jclass cls = (*env)->GetObjectClass(env, event);
	jfieldID state = (*env)->GetFieldID(env, cls, "nMouseState", "I");
	jfieldID x = state ? (*env)->GetFieldID(env, cls, "fMouseX", "F") : NULL;
	jfieldID y = x ? (*env)->GetFieldID(env, cls, "fMouseY", "F") : NULL;
	if (!y)
		return;
	g_mouse_state = (*env)->GetIntField(env, event, state);
	g_mouse_x = (*env)->GetFloatField(env, event, x);
	g_mouse_y = (*env)->GetFloatField(env, event, y);
}
