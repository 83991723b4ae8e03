/*
 * Thrown by parsers for unusable responses; a cached copy that triggers it is deleted.
 */
package meridian.cache;

public final class ResponseParseException extends ApiException {
}
