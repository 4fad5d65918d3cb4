/*
 * Engine stand-in: the native half of plugin.tpnlibrarybase.LuaCallback. It keeps the Lua function
 * found at the given stack index, with the LuaState it came from, and on invoke hands both with the
 * Java arguments to LuaState.invokeFunction, which converts them and queues calls made off the Lua
 * thread. The handle lives in the Java object's loveLuaCallback field.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jobject state;
    jobject function;
} lua_callback;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "loveLuaCallback", "J");
}

static lua_callback *handle(JNIEnv *env, jobject self) {
    return (lua_callback *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void invoke(JNIEnv *env, lua_callback *callback, jobject state, jobjectArray args) {
    jclass cls = (*env)->GetObjectClass(env, state);
    jmethodID method = (*env)->GetMethodID(env, cls, "invokeFunction",
                                           "(Lorg/luaj/vm2/LuaValue;[Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, state, method, callback->function, args);
}

JNIEXPORT void JNICALL
Java_plugin_tpnlibrarybase_LuaCallback_releaseLuaCallback(JNIEnv *env, jobject self) {
    lua_callback *callback = handle(env, self);
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback->state);
        (*env)->DeleteGlobalRef(env, callback->function);
        free(callback);
        (*env)->SetLongField(env, self, handle_field(env, self), 0);
    }
}

JNIEXPORT void JNICALL
Java_plugin_tpnlibrarybase_LuaCallback_setLuaCallbackFromLua(JNIEnv *env, jobject self, jobject state, jint index) {
    jclass cls = (*env)->GetObjectClass(env, state);
    jmethodID method = (*env)->GetMethodID(env, cls, "toLuaValue", "(I)Lorg/luaj/vm2/LuaValue;");
    jobject function = (*env)->CallObjectMethod(env, state, method, index);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    Java_plugin_tpnlibrarybase_LuaCallback_releaseLuaCallback(env, self);
    lua_callback *callback = malloc(sizeof *callback);
    callback->state = (*env)->NewGlobalRef(env, state);
    callback->function = (*env)->NewGlobalRef(env, function);
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) callback);
}

JNIEXPORT void JNICALL
Java_plugin_tpnlibrarybase_LuaCallback_internalLoveInvokeWith(JNIEnv *env, jobject self, jobjectArray args) {
    lua_callback *callback = handle(env, self);
    if (callback != NULL) {
        invoke(env, callback, callback->state, args);
    }
}

/* Calls the function on the given state, with the values on its stack as arguments. */
JNIEXPORT void JNICALL
Java_plugin_tpnlibrarybase_LuaCallback_internalLuaInvokeWith(JNIEnv *env, jobject self, jobject state) {
    lua_callback *callback = handle(env, self);
    if (callback != NULL) {
        invoke(env, callback, state, NULL);
    }
}
