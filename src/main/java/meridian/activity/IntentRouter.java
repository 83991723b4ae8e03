package meridian.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valrorio.meridian.editor.Placemark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.Event;
import meridian.model.LinkResolver;
import meridian.model.ListItem;
import meridian.model.Placemark2;
import meridian.model.SearchCategory;
import meridian.util.IntentUtil;
import meridian.util.ResourceUtils;

/**
 * Builds intents for app links, pages, placemarks and directions; most methods return null when
 * nothing matches.
 */
public class IntentRouter {

    private static final String LOG_TAG = IntentRouter.class.getSimpleName();

    /**
     * Creates an Intent to navigate to the option specified in a Uri.
     *
     * @param context Context to create the intent from.
     * @param uri Url intended to navigate to.
     * @return The generated intent.
     */
    public static Intent uriIntent(Context context, Uri uri) {
        Intent intent = null;
        // App links are matched on their first path segment (the trigger) and an optional second
        // one (the segment).
        if (AppConfig.matchesAppLink(uri)) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 0) {
                String trigger = pathSegments.get(0);
                String segment = (pathSegments.size() >= 2) ? pathSegments.get(1) : null;

                // A bare default page such as map or facilities is rewritten to the app's own
                // scheme. CLEAR_TOP with SINGLE_TOP brings back an existing instance instead of
                // stacking a new one.
                if ((trigger.equalsIgnoreCase("account") || trigger.equalsIgnoreCase("map") || trigger.equalsIgnoreCase("featured") || trigger.equalsIgnoreCase("facilities")) && segment == null) {
                    //trigger equals a default page, use that
                    String urlString = String.format(Locale.US, "%s:///%s", ResourceUtils.loadString(context, "url_scheme"), trigger);
                    Intent bareIntent = new Intent("meridian.action.VIEW", Uri.parse(urlString));
                    bareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    return bareIntent;
                } else if (trigger.equals("templates") || segment == null) {
                    if (segment == null) {
                        segment = trigger;
                    }
                    SearchCategory template = AppConfig.getInstance().templatesById.get(segment);
                    if (template != null) {
                        return templateIntent(context, segment, uri.getQuery());
                    } else {
                        Log.e(LOG_TAG, "no template found for identifier: " + segment);
                    }
                } else if (trigger.equals("placemarks") && segment != null) {
                    if (segment.equals("directions")) {
                        // Returns null if the to parameter is absent. Ids that are not in placemarks add
                        // null entries to the destination list.
                        String to = uri.getQueryParameter("to");
                        if (to == null) {
                            return intent;
                        }
                        String[] ids= to.split(",");
                        List<Placemark2> destinations = new ArrayList<Placemark2>();
                        for (String id : ids) {
                            Placemark2 p = AppConfig.getInstance().placemarks.get(id);
                            destinations.add(p);
                        }
                        return IntentRouter.directionsIntent(AppConfig.getInstance(), destinations, null, null);
                    } else {
                        AppConfig configInstance = AppConfig.getInstance();
                        // With templates enabled outside legacy mode, the placemark page is
                        // rendered from placemark.html by id, without checking that the placemark
                        // exists.
                        if (configInstance.site.templatesEnabled && !configInstance.site.legacyMode) {
                            return new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateName", "placemark.html").putExtra("meridian.TemplateKind", "placemark").putExtra("meridian.TemplateTitle", "Placemark").putExtra("meridian.TemplateKindId", segment);
                        }
                        Placemark2 placemark = configInstance.placemarks.get(segment);
                        return placemarkControllerIntent(context, placemark);
                    }
                } else if (trigger.equals("events")) {
                    if (AppConfig.getInstance().site.templatesEnabled) {
                        return new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateName", "event.html").putExtra("meridian.TemplateKind", "event").putExtra("meridian.TemplateTitle", "Event").putExtra("meridian.TemplateKindId", segment);
                    }
                    Event event = AppConfig.getInstance().events.get(segment);
                    if (event != null) {
                        String encodedEventName = Uri.encode(event.name);
                        String query = "name=" + encodedEventName + "&title=" + encodedEventName;
                        return templateIntent(context, "event", query);
                    } else {
                        Log.e(LOG_TAG, "no event found for identifier: " + segment);
                        // Returns null so an unknown event does not fall through to the external
                        // view intent.
                        return intent;
                    }
                } else if (trigger.equals("pages")) {
                    String page_type = uri.getQueryParameter("type");
                    if (page_type != null) {
                        // event_list is an alias for the list template.
                        switch (page_type) {
                            case "event_list":
                                page_type = "list";
                                break;
                            default:
                                break;
                        }
                    }

                    String title = uri.getQueryParameter("title");
                    if (title == null) {
                        title = "";
                    }

                    if (page_type == null) {
                        // Without a type the whole link is handed to PageActivity.
                        return new Intent(context, PageActivity.class).setData(uri);
                    } else if (page_type.equals("list") || page_type.equals("flightstats") || page_type.equals("slideshow") || page_type.equals("poster") || page_type.equals("twitter")) {
                        return new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateName", page_type + ".html").putExtra("meridian.TemplateKind", "page").putExtra("meridian.TemplateTitle", title).putExtra("meridian.TemplateKindId", segment);
                    }
                }
            }
        } else if (LinkResolver.isHosted(uri) || LinkResolver.requiresLogin(uri)) {
            return HostedBrowserActivity.createUrlIntentWithOptions(context, uri.toString(), "", LinkResolver.isHosted(uri), LinkResolver.requiresLogin(uri));
        }

        // Fallback for everything not handled above: hand the link to another app if one can take
        // it, otherwise null.
        Intent escapeIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (IntentUtil.canResolve(context, escapeIntent)) {
            return escapeIntent;
        }
        return intent;
    }

    /**
     * Creates an Intent to show the details of a Placemark
     *
     * @param context Context to create the intent from.
     * @param placemark Placemark intended to show.
     * @return The generated intent.
     */
    public static Intent placemarkIntent(Context context, Placemark placemark) {
        return new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateName", "placemark.html").putExtra("meridian.TemplateKind", "placemark").putExtra("meridian.TemplateTitle", placemark.getName()).putExtra("meridian.TemplateKindId", placemark.getKey().getId());
    }

    /**
     * Creates an Intent that asks the app to open a url string with the app's own url scheme.
     *
     * @param context Context to create the intent from.
     * @param urlString Url string intended to navigate to.
     * @return The generated intent.
     */
    public static Intent openUriStringIntent(Context context, String urlString) {
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
        uriBuilder.scheme(ResourceUtils.loadString(context, "url_scheme"));
        // The link is re-schemed to the app's url_scheme and sent as an action scoped to this
        // package.
        return new Intent().setAction(context.getPackageName() + ".OpenMeridianUri").putExtra("meridian.UrlString", uriBuilder.build().toString());
    }

    /**
     * Creates an Intent to show an arbitrary list on a page from a url.
     *
     * @param context Context to create the intent from.
     * @param resourceId Identifier of the page to get the list url from.
     * @param pageTitle Title of the intent.
     * @return The generated intent.
     */
    public static Intent listIntent(Context context, String resourceId, String pageTitle) {
        // The format has no Locale, so the default locale applies; both values are plain strings
        // here.
        String listUrl = String.format("list?id=%s&page_id=%s", AppConfig.getInstance().site.siteId, resourceId);
        return new Intent(context, ListViewActivity.class).putExtra("meridian.ListUrl", listUrl).putExtra("meridian.ListTitle", pageTitle);
    }

    public static Intent placemarkControllerIntent(Context context, Placemark2 placemark) {
        AppConfig configInstance = AppConfig.getInstance();
        if (configInstance.site.templatesEnabled && !configInstance.site.legacyMode) {
            // This dereferences placemark before the null check below, so a null placemark is only
            // tolerated in legacy or non-template mode.
            return new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateName", "placemark.html").putExtra("meridian.TemplateKind", "placemark").putExtra("meridian.TemplateTitle", placemark.name).putExtra("meridian.TemplateKindId", placemark.id);
        }
        Intent intent = null;
        if (placemark != null) {
            SearchCategory template = configInstance.templatesById.get(placemark.templateId);
            // Both a known template and a non-empty template path are required; otherwise null is
            // returned.
            if ((template != null) && (template.getTemplatePath().length() > 0)) {
                String query = "placemark_id=" + placemark.id + "&title=" + Uri.encode(placemark.name);
                return templateIntent(context, placemark.templateId, query);
            } else {
                Log.d(LOG_TAG, "Tried to create a controller for a placemark without a valid template containing a path to a template file. Placemark identifier: " + placemark.id);
            }
        }
        return intent;
    }


    /**
     * Creates an Intent based on the settings of a page to navigate to it.
     *
     * @param context Context to create the intent from.
     * @param page Page of which the intent will allow the user to navigate.
     * @return The generated intent.
     */
    public static Intent pageIntent(Context context, ListItem page) {
        String filename = null;
        if (context == null || page == null) {
            return null;
        }
        if (page.kind.equals("page")) {
            if (page.style.equals("webpage")) {
                String url = page.options.optString("url", null);
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    // A url without a scheme, such as example.com/x, becomes https so it can open
                    // in the browser.
                    if (uri.getScheme() == null) {
                        uri = (uri.getAuthority() == null) ? Uri.parse("https://" + url) : uri.buildUpon().scheme("https").build();
                        url = uri.toString();
                    }
                    // Hosted or login-required http(s) pages open in the in-app browser; every
                    // other url goes through uriIntent routing.
                    if (uri.getScheme().startsWith("http")) {
                        boolean loginRequired = page.loginRequiredFlag.equalsIgnoreCase("true");
                        boolean hosted = page.options.optString("mode").equals("hosted");
                        if (hosted || loginRequired) {
                            return HostedBrowserActivity.createUrlIntentWithOptions(context, url, page.getTitle(), hosted, loginRequired);
                        }
                        return uriIntent(context, uri);
                    }
                    return uriIntent(context, uri);
                } else {
                    // A webpage without a url is loaded by page id.
                    return HostedBrowserActivity.createPageUriIntent(context, page.id);
                }
            } else if (page.style.equals("list")) {
                return listIntent(context, page.id, page.getTitle());
            } else if (page.style.equals("tabs") || page.style.equals("flightstats")) {
                return TabbedListActivity.createIntent(context, page);
            } else if (page.style.equals("default")) {
                filename = "default_page.html";
            } else if (page.style.equals("list") || page.style.equals("event_list")) {
                filename = "list.html";
            } else {
                // An unknown style maps to a template named after it, for example gallery becomes
                // gallery.html.
                filename = String.format("%s.html", page.style);
            }
        } else {
            filename = String.format("%s.html", page.kind);
        }

        return new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateKind", page.kind).putExtra("meridian.TemplateName", filename).putExtra("meridian.TemplateTitle", page.getTitle()).putExtra("meridian.TemplateKindId", page.id);
    }

    /**
     * Creates an Intent to search for a destination to navigate to, and, optionally, a source to navigate from.
     *
     * @param appConfig App configuration that contains the available placemarks.
     * @param placemarks Target destination placemarks.
     * @return The generated intent.
     */
    public static Intent directionsIntent(AppConfig appConfig, List<Placemark2> placemarks) {
        return directionsIntent(appConfig, placemarks, null, null);
    }

    /**
     * Creates an Intent to search for a destination to navigate to, and, optionally, a source to navigate from.
     *
     * @param appConfig App configuration that contains the available placemarks.
     * @param searchText Initial search text for the destination.
     * @return The generated intent.
     */
    public static Intent directionsIntent(AppConfig appConfig, String searchText) {
        return directionsIntent(appConfig, null, searchText, null);
    }

    /**
     * Creates an Intent to search for a destination to navigate to, and, optionally, a source to navigate from.
     *
     * @param appConfig App configuration that contains the available placemarks.
     * @param placemark Target destination placemark.
     * @return The generated intent.
     */
    public static Intent directionsIntent(AppConfig appConfig, Placemark2 placemark) {
        return directionsIntent(appConfig, Arrays.asList(placemark), null, null);
    }

    /**
     * Creates an Intent to search for a destination to navigate to, and, optionally, a source to navigate from.
     *
     * @param appConfig App configuration that contains the available placemarks.
     * @param placemarks Target destination placemark.
     * @param searchText Initial search text for the destination.
     * @param from Direction source placemark. Uses the closest point to the current location if the app has one, or an initial search screen otherwise.
     * @return The generated intent.
     */
    public static Intent directionsIntent(AppConfig appConfig, List<Placemark2> placemarks, String searchText, Placemark2 from) {
        // A destination list or search text is required, along with a config that has a context.
        if ((placemarks == null && searchText == null) || appConfig == null || appConfig.context == null) {
            return null;
        }

        if (from == null && !AppConfig.getInstance().isLocationDisabled()) {
            LocationEstimate currentEst = LocationHelper.getCurrentFix(appConfig.context);
            // A location estimate older than 30 seconds (30 * 1000 ms) counts as stale, and the
            // user picks a start point instead.
            if (currentEst == null || currentEst.getAge() > 30 * 1000) {
                return FindLocationActivity.createIntent(appConfig, placemarks, searchText);
            }

            from = Placemark2.fromEstimate(currentEst);
            if (from == null) {
                return FindLocationActivity.createIntent(appConfig, placemarks, searchText);
            }
        }

        // When location is disabled and from is null, directions open without a start point.
        return DirectionsActivity.createIntent(AppConfig.getInstance(), from, placemarks, searchText);
    }

    private static Intent templateIntent(Context context, String identifier, String query) {
        Intent intent = null;
        SearchCategory template = AppConfig.getInstance().templatesById.get(identifier);
        // Returns null for an unknown template id, and the caller passes that null on.
        if (template != null) {
            intent = new Intent(context, TemplateViewActivity.class).putExtra("meridian.TemplateId", identifier).putExtra(TemplateViewActivity.queryExtraKey, query);
        } else {
            Log.e(LOG_TAG, "no template found for identifier: " + identifier);
        }

        return intent;
    }
}
