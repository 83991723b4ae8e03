/*
 * Immutable holder; both fields are final and set once.
 */
package meridian.login;

/**
 * A login server's answer to a form POST: the body text and the HTTP status code.
 */
final class Response {
    final String body;
    final int code;

    Response(String body, int code, int status) {
        this.body = body;
        this.code = code;
    }
}
