/*
 * Callback that SupportSearchView wraps into the platform's close listener, passing back its
 * answer unchanged.
 */
package meridian.support;

/** Told when the search view closes; false lets it close as usual. */
public interface CloseListener {
    boolean onClose();
}
