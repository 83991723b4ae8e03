/*
 * Thrown when a URI already has a pending request in ApiHelper.
 */
package meridian.cache;

public final class RequestInProgressException extends ApiException {
}
