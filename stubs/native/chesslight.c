/* Stand-in for the C++ half of the game, which can't run here: the native callbacks of PromoManager and
 * StoreManager, each printing its name to the JVM's stderr. Built by the Maven build into target/. */
#include <jni.h>

static void print(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, name));
}

#define CALLBACK(manager, name) \
    JNIEXPORT void JNICALL Java_net_mivatix_chesslight_##manager##_##name(JNIEnv *env, jclass cls) { print(env, #name); }

CALLBACK(PromoManager, nativeOnRedeemSucceeded)
CALLBACK(PromoManager, nativeOnRedeemCancelled)
CALLBACK(PromoManager, nativeOnRedeemDuplicated)
CALLBACK(PromoManager, nativeOnRedeemFailed)
CALLBACK(StoreManager, nativeOnProductsFetchedSucceeded)
CALLBACK(StoreManager, nativeOnPurchaseSucceeded)
CALLBACK(StoreManager, nativeOnPurchaseFailed)
CALLBACK(StoreManager, nativeOnPurchaseCancelled)
