/*
 * A checked exception pairing a message with an integer code that Session reads.
 */
package meridian.login;

public final class LoginException extends Exception {
    final int errorCode;

    public LoginException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
