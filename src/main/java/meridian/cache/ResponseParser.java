/*
 * Parser contract for ApiHelper.get: parse a response, then judge whether the parsed result is
 * acceptable.
 */
package meridian.cache;

public interface ResponseParser {
    Object parse(ApiResponse response) throws ResponseParseException;

    boolean isValid(ApiResponse response, Object result);
}
