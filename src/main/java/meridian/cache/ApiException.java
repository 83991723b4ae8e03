/*
 * Base type for this package's API errors; being an IOException, it is caught wherever I/O
 * failures are caught.
 */
package meridian.cache;

import java.io.IOException;

public class ApiException extends IOException {
}
