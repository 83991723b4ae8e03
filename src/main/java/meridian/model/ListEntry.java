/*
 * The three values a list row needs, shared by list items and placemarks.
 */
package meridian.model;

/**
 * A row of a list screen: what ItemCellView draws (title, HTML description, thumbnail).
 */
public interface ListEntry {
    String getTitle();

    String getDescription();

    String getImageUrl();
}
