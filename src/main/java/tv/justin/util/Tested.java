/*
 * Declares an empty marker annotation that carries no members or settings.
 */
package tv.justin.util;

public @interface Tested {}
