/*
 * Declares an empty interface for image loaders.
 */
package tv.justin.image;

public interface IImageLoader {
}
