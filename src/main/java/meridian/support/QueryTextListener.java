/*
 * Both callbacks default to false, so an implementation overrides only the one it needs.
 */
package meridian.support;

/**
 * Told when the search text is submitted or changes. Returning false lets the search view do its
 * default, which is what a listener that only handles suggestions wants.
 */
public interface QueryTextListener {
    default boolean onQueryTextSubmit(String query) {
        return false;
    }

    default boolean onQueryTextChange(String newText) {
        return false;
    }
}
