/*
 * Runs a local search over the shared AppConfig placemarks, pages and events and holds the
 * resulting items. The query constructor splits the query on whitespace, and each search keeps a
 * source only if every term is found in at least one of its fields. Each field hit adds one to the
 * match's score and a hit at the start of a field adds one more. Field text is lowercased before
 * the test but terms are not, so only lowercase terms can match. Results are then sorted with
 * SearchItem.compareTo, so the highest scores come first.
 */
package meridian.model;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meridian.util.Analytics;
import meridian.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults {
    private static final String LOG_TAG = SearchResults.class.getSimpleName();
    /**
     * Holds SearchMatch or SearchLink objects depending on the constructor; all are SearchItems,
     * which the sort relies on.
     */
    public List results = new ArrayList();

    public SearchResults(String query) {
        this(query, false);
    }

    public SearchResults(String query, boolean placemarksOnly) {
        // placemarksOnly restricts the search to placemark titles; otherwise placemarks are
        // searched across all their fields and pages and events are added after them.
        if (placemarksOnly) {
            results.addAll(searchPlacemarks(query));
        } else {
            results.addAll(searchEntries(query));
        }

        // Only queries of three or more characters are reported as an autocomplete page view, with
        // the query URI-encoded into the path.
        if (query != null && query.length() > 2) {
            Analytics.trackPageView(String.format(
                "/%s/search/autocomplete/%s",
                AppConfig.getInstance().site.getUniqueKey(),
                Uri.encode(query)));
        }

        if (!placemarksOnly) {
            results.addAll(searchPages(query));
            results.addAll(searchEvents(query));
        }

        // Sort.
        Collections.sort(results);
    }

    public SearchResults(List results) {
        this.results = results;
    }

    public SearchResults(JSONObject json) throws JSONException {
        // Server-provided results become SearchLinks in their given order and are not sorted.
        for (JSONObject link : (List<JSONObject>) JsonUtils.toObjectList(json.getJSONArray("results"))) {
            results.add(new SearchLink(link));
        }
    }

    public final SearchResults limit(int nResults) {
        // Returns at most nResults items; subList is a view, so the new object shares storage with
        // this one and changes to either show in both.
        return new SearchResults(results.subList(0, Math.min(results.size(), nResults)));
    }

    /**
     * Returns the first string value whose key is in keys and whose lowercased text contains
     * query, checking top-level values in the order json.keys() yields them and descending into
     * JSON objects held in arrays. Objects not inside an array, and plain strings inside arrays,
     * are not searched, and an empty recursive hit is skipped. Returns null when nothing matches.
     */
    private static String findMatchingValue(JSONObject json, String query, List keys)
            throws JSONException {
        for (Iterator it = json.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            Object value = json.get(key);
            if (value instanceof String) {
                if (keys.contains(key) && ((String) value).toLowerCase(Locale.US).contains(query)) {
                    return (String) value;
                }
            } else if (value instanceof JSONArray) {
                JSONArray values = (JSONArray) value;
                for (int i = 0; i < values.length(); i++) {
                    Object entry = values.get(i);
                    if (entry instanceof JSONObject) {
                        value = findMatchingValue((JSONObject) entry, query, keys);
                        if (value != null && ((String) value).length() > 0) {
                            return (String) value;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static List searchPlacemarks(String query) {
        // A leading space makes the first term empty, and indexOf finds an empty term at 0 in any
        // field.
        List queryTerms = Arrays.asList(query.split("\\s+"));

        List results = new ArrayList();
        for (Placemark2 placemark : AppConfig.getInstance().placemarks.values()) {
            // Placemarks that belong to a group are left out of the search.
            if (placemark.group.length() > 0) {
                continue;
            }

            SearchCategory searchCategory =
                AppConfig.getInstance().templatesById.get(placemark.categoryId);
            // Placemarks whose template is unknown or marked not searchable are skipped.
            if (searchCategory == null || !searchCategory.searchable) {
                continue;
            }

            SearchMatch match = null;

            for (Iterator qIt = queryTerms.iterator(); qIt.hasNext(); ) {
                String queryTerm = (String) qIt.next();

                // An untitled placemark skips every term check, so match stays null and it is
                // never returned.
                if (placemark.title.length() > 0) {
                    int index = placemark.title.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        if (match == null) {
                            match = new SearchMatch(placemark, queryTerm, placemark.title);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    } else {
                        // Every term must hit the title; one miss discards the placemark even if
                        // earlier terms scored.
                        match = null;
                        break;
                    }
                }
            }

            if (match != null) {
                results.add(match);
            }
        }

        return results;
    }

    /**
     * Tests the title, subtitle, names, category and searchable JSON values of each ungrouped
     * placemark for every term, then merges same-titled matches within a category.
     */
    private static List searchEntries(String query) {
        List queryTerms = Arrays.asList(query.split("\\s+"));

        List results = new ArrayList();
        Map results_by_category = new HashMap();

        for (Iterator pIt = AppConfig.getInstance().placemarks.values().iterator();
                pIt.hasNext(); ) {
            Placemark2 placemark = (Placemark2) pIt.next();
            if (placemark.group.length() > 0) {
                continue;
            }

            SearchCategory searchCategory =
                AppConfig.getInstance().templatesById.get(placemark.categoryId);
            // Reset for each placemark; it stays empty when the category id is "generic", so such
            // placemarks all fall into one group below.
            String normCategory = "";
            if (searchCategory == null || !searchCategory.searchable) {
                continue;
            }

            SearchMatch match = null;

            // For the query "cafe main" and a placemark titled "Main Cafe": "cafe" is found at
            // title index 5 for 1 point and "main" at index 0 for 2 more, giving a score of 3 if
            // no other field also hits.
            for (Iterator qIt = queryTerms.iterator(); qIt.hasNext(); ) {
                int index;

                boolean titleFound = false;
                boolean subtitleFound = false;
                boolean categoryFound = false;
                boolean jsonFound = false;
                boolean namesFound = false;

                String queryTerm = (String) qIt.next();

                // Each field is tested in turn for the current term and every field that hits adds
                // to the score, but the match keeps the text of the first field that hit.
                if (placemark.title.length() > 0) {
                    index = placemark.title.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        titleFound = true;
                        if (match == null) {
                            match = new SearchMatch(placemark, queryTerm, placemark.title);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    }
                }

                if (placemark.subtitle.length() > 0) {
                    index = placemark.subtitle.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        subtitleFound = true;
                        if (match == null) {
                            match = new SearchMatch(placemark, queryTerm, placemark.subtitle);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    }
                }

                if (placemark.names.size() > 0) {
                    // Only the first name containing the term counts, so several matching names
                    // score once.
                    for (Iterator name_it = placemark.names.iterator(); name_it.hasNext(); ) {
                        String name = (String) name_it.next();
                        index = name.toLowerCase(Locale.US).indexOf(queryTerm);
                        if (index != -1) {
                            namesFound = true;
                            if (match == null) {
                                match = new SearchMatch(placemark, queryTerm, name);
                            }
                            match.score += 1;
                            if (index == 0) {
                                match.score += 1;
                            }
                            break;
                        }
                    }
                }

                if (searchCategory != null &&
                    (!placemark.categoryId.equals("generic"))) {
                    if (searchCategory.category.length() > 0) {
                        normCategory = searchCategory.category;
                    } else {
                        normCategory = searchCategory.name;
                    }

                    index = normCategory.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        categoryFound = true;
                        if (match == null) {
                            match = new SearchMatch(placemark, queryTerm, normCategory);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    }
                }

                // A JSON hit scores one point with no start-of-field bonus; a parse error is
                // logged and counts as no hit.
                if (placemark.json != null) {
                    String match_entry = null;
                    try {
                        match_entry = findMatchingValue(
                            placemark.json, queryTerm, searchCategory.getSearchableKeys());
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing json", e);
                    }

                    if (match_entry != null) {
                        jsonFound = true;
                        if (match == null) {
                            match = new SearchMatch(placemark, queryTerm, match_entry);
                        }
                        match.score += 1;
                    }
                }

                // A term found in no field discards the whole placemark; otherwise the match text
                // is moved to the title, or failing that to the category, which changes how
                // equal-score matches sort.
                if (!titleFound && !categoryFound && !jsonFound && !namesFound && !subtitleFound) {
                    match = null;
                    break;
                } else if (titleFound) {
                    match.text = placemark.title;
                } else if (categoryFound) {
                    match.text = normCategory;
                }
            }

            if (match != null) {
                // Matches are grouped by category and then by title: a later placemark with the
                // same category and title adds no row but appends its id to the first match's
                // matchedNames, which SearchMatch uses for directions and its title.
                Map category_hash =
                    (Map) results_by_category.get(normCategory);
                if (category_hash == null) {
                    category_hash = new HashMap();
                    results_by_category.put(normCategory, category_hash);
                }

                SearchMatch prev_match = (SearchMatch) category_hash.get(placemark.title);
                if (prev_match != null) {
                    if (prev_match.matchedNames == null) {
                        prev_match.matchedNames = new ArrayList();
                    }
                    prev_match.matchedNames.add(placemark.id);
                } else {
                    category_hash.put(placemark.title, match);
                    results.add(match);
                }
            }
        }

        return results;
    }

    /**
     * Works like searchEntries but over pages, testing title, subtitle, keys and searchable JSON
     * values, with no merging of matches.
     */
    private static List searchPages(String query) {
        List queryTerms = Arrays.asList(query.split("\\s+"));

        List results = new ArrayList();

        for (Iterator pIt = AppConfig.getInstance().pages.values().iterator();
                pIt.hasNext(); ) {
            LinkResolver page = (LinkResolver) pIt.next();

            SearchCategory searchCategory =
                AppConfig.getInstance().templatesById.get(page.categoryId);
            // Pages need a known, searchable template whose resolved template path is non-empty;
            // that path comes from the root ancestor when the template inherits.
            if (searchCategory == null ||
                searchCategory.getTemplatePath().length() <= 0 ||
                !searchCategory.searchable) {
                continue;
            }

            SearchMatch match = null;

            for (Iterator qIt = queryTerms.iterator(); qIt.hasNext(); ) {
                int index;

                boolean titleFound = false;
                boolean subtitleFound = false;
                boolean keysFound = false;
                boolean jsonFound = false;

                String queryTerm = (String) qIt.next();

                if (page.title.length() > 0) {
                    index = page.title.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        titleFound = true;
                        if (match == null) {
                            match = new SearchMatch(page, queryTerm, page.title);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    }
                }

                if (page.subtitle.length() > 0) {
                    index = page.subtitle.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        subtitleFound = true;
                        if (match == null) {
                            match = new SearchMatch(page, queryTerm, page.subtitle);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    }
                }

                // Only the first key containing the term scores.
                if (page.keys.size() > 0) {
                    for (Iterator keys_it = page.keys.iterator(); keys_it.hasNext(); ) {
                        String key = (String) keys_it.next();
                        index = key.toLowerCase(Locale.US).indexOf(queryTerm);
                        if (index != -1) {
                            keysFound = true;
                            if (match == null) {
                                match = new SearchMatch(page, queryTerm, key);
                            }
                            match.score += 1;
                            if (index == 0) {
                                match.score += 1;
                            }
                            break;
                        }
                    }
                }

                if (page.json != null) {
                    String match_entry = null;
                    try {
                        match_entry = findMatchingValue(
                            page.json, queryTerm, searchCategory.getSearchableKeys());
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing json", e);
                    }

                    if (match_entry != null) {
                        jsonFound = true;
                        if (match == null) {
                            match = new SearchMatch(page, queryTerm, match_entry);
                        }
                        match.score += 1;
                    }
                }

                // Only a title hit rewrites the match text; pages have no category step.
                if (!titleFound && !keysFound && !jsonFound && !subtitleFound) {
                    match = null;
                    break;
                } else if (titleFound) {
                    match.text = page.title;
                }
            }

            if (match != null) {
                results.add(match);
            }
        }

        return results;
    }

    /**
     * Matches events by name and categories only.
     */
    private static List searchEvents(String query) {
        List queryTerms = Arrays.asList(query.split("\\s+"));

        List results = new ArrayList();
        // Names of events already added; a later event whose name is listed here is skipped, so
        // each name yields at most one result. An event that fails to match adds nothing and does
        // not block later events of the same name.
        List added_names = new ArrayList();

        for (Event event : AppConfig.getInstance().events.values()) {
            if (added_names.contains(event.name)) {
                continue;
            }

            SearchMatch match = null;

            for (Iterator qIt = queryTerms.iterator(); qIt.hasNext(); ) {
                int index;

                boolean name_found = false;
                boolean category_found = false;

                String queryTerm = (String) qIt.next();

                if (event.name.length() > 0) {
                    index = event.name.toLowerCase(Locale.US).indexOf(queryTerm);
                    if (index != -1) {
                        name_found = true;
                        if (match == null) {
                            match = new SearchMatch(event, queryTerm, event.name);
                        }
                        match.score += 1;
                        if (index == 0) {
                            match.score += 1;
                        }
                    }
                }

                // Only the first category containing the term scores.
                if (event.categories.size() > 0) {
                    for (Iterator cIt = event.categories.iterator(); cIt.hasNext(); ) {
                        String category = (String) cIt.next();
                        index = category.toLowerCase(Locale.US).indexOf(queryTerm);
                        if (index != -1) {
                            category_found = true;
                            if (match == null) {
                                match = new SearchMatch(event, queryTerm, category);
                            }
                            match.score += 1;
                            if (index == 0) {
                                match.score += 1;
                            }
                            break;
                        }
                    }
                }

                // Events need every term in the name or in one of the categories.
                if (!name_found && !category_found) {
                    match = null;
                    break;
                }
            }

            if (match != null) {
                results.add(match);
                added_names.add(event.name);
            }
        }

        return results;
    }
}
