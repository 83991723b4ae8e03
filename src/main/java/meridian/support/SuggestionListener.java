/*
 * Callback that SupportSearchView wires to suggestion clicks only, passing the clicked position
 * and returning the result.
 */
package meridian.support;

/** Told which suggestion was clicked; true means the click was handled. */
public interface SuggestionListener {
    boolean onSuggestionClick(int position);
}
