/*
 * Declares an empty public final class with no fields or methods.
 */
package meridian.app;

public final class Constants {
}
