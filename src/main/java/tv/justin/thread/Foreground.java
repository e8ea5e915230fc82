/*
 * Empty marker annotation; with default retention, reflection cannot see it.
 */
package tv.justin.thread;

public @interface Foreground {

}
