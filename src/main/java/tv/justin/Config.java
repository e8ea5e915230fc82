/*
 * Empty configuration class; it declares no fields or methods.
 */
package tv.justin;

public class Config {
}
