/*
 * Parser contract for asynchronous requests. FetchTask uses isStale to decide whether a cached
 * copy is returned without fetching.
 */
package meridian.cache;

public interface CacheCallback {
    Object parse(ApiResponse response) throws ResponseParseException;

    boolean isValid(ApiResponse response, Object result);

    boolean isStale(ApiResponse response, Object result);
}
