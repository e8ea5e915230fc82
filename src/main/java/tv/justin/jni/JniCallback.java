package tv.justin.jni;

/**
 * Annotation to flag a callback from JNI to Java. This provides nothing
 * but information to the developer leading to easier understanding of
 * why some code is bound to be used.
 */
public @interface JniCallback {
}
