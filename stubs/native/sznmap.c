/* Stand-in for the native map renderer library (libsznmap, not part of this project): each JNI function hands
 * its native method on to the static method of the same name in stubs.map.NativeMap (Java), with the object
 * first. Built during the build for the machine it runs on. */
#include <jni.h>

static jclass target(JNIEnv *env) { return (*env)->FindClass(env, "stubs/map/NativeMap"); }

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_allocate(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jfloat a3, jint a4, jobject a5, jobject a6) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "allocate", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;FILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_pickupClickedPois(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "pickupClickedPois", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/poi/MapPoiPoiArray;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_setPoiClickHandler(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setPoiClickHandler", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_setMapSpaceChangedHandler(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setMapSpaceChangedHandler", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_onClick(JNIEnv *env, jobject self, jfloat a0, jfloat a1) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "onClick", "(Lcz/obrirel/libmapy/core/jni/NMapControl;FF)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_onLongClick(JNIEnv *env, jobject self, jfloat a0, jfloat a1) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "onLongClick", "(Lcz/obrirel/libmapy/core/jni/NMapControl;FF)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_notifyNetworkTypeChanged(JNIEnv *env, jobject self, jint a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "notifyNetworkTypeChanged", "(Lcz/obrirel/libmapy/core/jni/NMapControl;I)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getDefaultStyleSet(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getDefaultStyleSet", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/StyleSetCfg;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getMapRenderInfo(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getMapRenderInfo", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/NRenderInfo;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_addMapObject(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "addMapObject", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_removeMapObject(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "removeMapObject", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getAvailableStyleSets(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getAvailableStyleSets", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/NStyleSetVector;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getCurrentStyleSet(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getCurrentStyleSet", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/StyleSetCfg;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_setStyleSet(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setStyleSet", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Lcz/obrirel/libmapy/core/jni/StyleSetCfg;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getMapControl(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getMapControl", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/NMapControlCore;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getMapRender(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getMapRender", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/NMapRender;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_getHiddenPoiList(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getHiddenPoiList", "(Lcz/obrirel/libmapy/core/jni/NMapControl;)Lcz/obrirel/libmapy/core/jni/poi/NSyncedPoiList;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_NMapControl_setPoiIconResolver(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setPoiIconResolver", "(Lcz/obrirel/libmapy/core/jni/NMapControl;Lcz/obrirel/libmapy/core/jni/poi/NPoiIconResolver;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_mapobject_NMapObject_setOnClickListener(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setOnClickListener", "(Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_mapobject_NMapObject_setOrder(JNIEnv *env, jobject self, jshort a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setOrder", "(Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;S)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_mapobject_NMapObject_enable(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "enable", "(Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_mapobject_NMapObject_disable(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "disable", "(Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self);
}

JNIEXPORT jboolean JNICALL Java_cz_obrirel_libmapy_core_jni_mapobject_NMapObject_isEnabled(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "isEnabled", "(Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, self);
}

JNIEXPORT jboolean JNICALL Java_cz_obrirel_libmapy_core_jni_mapobject_NMapObject_isRegistered(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "isRegistered", "(Lcz/obrirel/libmapy/core/jni/mapobject/NMapObject;)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_resource_NTexture_setBitmap(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setBitmap", "(Lcz/obrirel/libmapy/core/jni/resource/NTexture;Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_cz_obrirel_libmapy_core_jni_resource_NTexture_getHeight(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getHeight", "(Lcz/obrirel/libmapy/core/jni/resource/NTexture;)I");
    return (*env)->CallStaticIntMethod(env, c, m, self);
}

JNIEXPORT jint JNICALL Java_cz_obrirel_libmapy_core_jni_resource_NTexture_getWidth(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getWidth", "(Lcz/obrirel/libmapy/core/jni/resource/NTexture;)I");
    return (*env)->CallStaticIntMethod(env, c, m, self);
}

JNIEXPORT jobject JNICALL Java_cz_obrirel_libmapy_core_jni_resource_NTexture_getTexturePointer(JNIEnv *env, jobject self) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getTexturePointer", "(Lcz/obrirel/libmapy/core/jni/resource/NTexture;)Lcz/obrirel/libmapy/core/jni/resource/TexturePointer;");
    return (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_resource_NTexture_allocate__Ljava_lang_Object_2(JNIEnv *env, jobject self, jobject a0) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "allocateTexture", "(Lcz/obrirel/libmapy/core/jni/resource/NTexture;Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_cz_obrirel_libmapy_core_jni_resource_NTexture_allocate__Ljava_lang_Object_2Ljava_lang_String_2(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jclass c = target(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "allocateAssetTexture", "(Lcz/obrirel/libmapy/core/jni/resource/NTexture;Ljava/lang/Object;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1);
}
