/*
 * Reports a failed fetch or parse while NetworkUtils still says the internet is reachable.
 */
package meridian.cache;

public final class OfflineException extends ApiException {
}
