/*
 * Holds two integer status constants, 1 for OK and 2 for error, assigned in a static initializer.
 */
package meridian.login;

public final class ResponseStatus {
    public static final int STATUS_OK;
    public static final int STATUS_ERROR;
    private static final int[] VALUES;

    static {
        STATUS_OK = 1;
        STATUS_ERROR = 2;
        VALUES = new int[]{STATUS_OK, STATUS_ERROR};
    }

    protected ResponseStatus() {
    }

}
