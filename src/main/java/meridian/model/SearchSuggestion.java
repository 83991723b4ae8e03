/*
 * Wraps one suggestion JSON object as a search row, keeping the raw JSON, and decides whether it
 * can be acted on. The constructor returns early, leaving navigable false and action null, for
 * grouped suggestions in directions mode and for pages whose type is not in
 * SearchSuggestionProvider.pageTypes. Accepted suggestions get either the directions action with
 * the given stops, or the standard view intent action.
 */
package meridian.model;

import android.content.Intent;

import java.util.List;

import meridian.app.DrawableIds;
import meridian.app.StringIds;
import meridian.activity.SearchSuggestionProvider;

import org.json.JSONObject;

public final class SearchSuggestion extends SearchItem {
    private String label;
    public String action;
    public List stops;
    public String rawJson;
    public boolean navigable = false;
    private String kind;
    private String type;
    private String groupedBy;
    private boolean facility;

    public SearchSuggestion(JSONObject json, boolean isDirections, List stops_) {
        label = json.optString("label");
        kind = json.optString("kind");
        type = json.optString("type");
        // With a null fallback, a missing grouped_by stays null, which the checks below read as
        // ungrouped.
        groupedBy = json.optString("grouped_by", null);
        facility = json.optBoolean("is_facility");
        // Captured before any early return, so rejected suggestions still carry their JSON.
        rawJson = json.toString();

        if (isDirections && groupedBy != null) {
            return;
        }

        if (kind.equals("page") &&
            !SearchSuggestionProvider.pageTypes.contains(type)) {
            return;
        }

        action = isDirections ?
            "meridian.GetDirections" : Intent.ACTION_VIEW;

        if (action == "meridian.GetDirections") {
            stops = stops_;
        }

        navigable = true;

        // A grouped facility's label is fed into the "Nearest %s" format, so with the fallback
        // text "Restroom" becomes "Nearest Restroom".
        if (facility && groupedBy != null) {
            label = String.format(
                AppConfig.getResourceString(
                    StringIds.mr_facilities_nearest,
                    "Nearest %s"),
                label);
        }

        subtitle = "";
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public int getIconResource(boolean large) {
        int ret;
        // Facilities use the disclosure arrow at the requested size; placemark and event kinds get
        // their own icon, which ignores large.
        if (facility) {
            if (large) {
                ret = DrawableIds.mro_disclosure_indicator_large;
            } else {
                ret = DrawableIds.mro_disclosure_indicator;
            }
        } else if (kind.equals("placemark")) {
            ret = DrawableIds.mro_search_icon_placemark;
        } else if (kind.equals("event")) {
            ret = DrawableIds.mro_search_icon_event;
        } else {
            ret = DrawableIds.mro_disclosure_indicator;
        }
        return ret;
    }
}
