/*
 * Stand-in for the native libadotloader, which is not available here. Only forName is written:
 * it loads the named class through a URLClassLoader over the jar file whose parent is the loader
 * it is handed, so a class the app already holds comes from the app. encrpt and decrypt are not
 * written.
 */
#include <jni.h>

JNIEXPORT jclass JNICALL Java_com_galtator_android_YDClassLoader_forName(JNIEnv *env, jclass clazz,
		jstring jarPath, jstring className, jobject appLoader)
{
	jclass fileCls = (*env)->FindClass(env, "java/io/File");
	jobject file = (*env)->NewObject(env, fileCls,
			(*env)->GetMethodID(env, fileCls, "<init>", "(Ljava/lang/String;)V"), jarPath);
	jobject uri = (*env)->CallObjectMethod(env, file,
			(*env)->GetMethodID(env, fileCls, "toURI", "()Ljava/net/URI;"));
	jclass uriCls = (*env)->FindClass(env, "java/net/URI");
	jobject url = (*env)->CallObjectMethod(env, uri,
			(*env)->GetMethodID(env, uriCls, "toURL", "()Ljava/net/URL;"));
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	jclass urlCls = (*env)->FindClass(env, "java/net/URL");
	jobjectArray urls = (*env)->NewObjectArray(env, 1, urlCls, url);
	jclass loaderCls = (*env)->FindClass(env, "java/net/URLClassLoader");
	jobject loader = (*env)->NewObject(env, loaderCls,
			(*env)->GetMethodID(env, loaderCls, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"),
			urls, appLoader);
	return (jclass) (*env)->CallObjectMethod(env, loader,
			(*env)->GetMethodID(env, loaderCls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
			className);
}
