/*
 * Describes a search template parsed from one XML element: its attributes become fields, and the
 * keys of child elements flagged searchable are gathered into a list, with nested array elements
 * flattened into it. A template links to a parent through its inherits id, looked up in the shared
 * AppConfig templatesById map. getTemplatePath and getSearchableKeys both walk that chain and
 * answer from the root ancestor rather than from this template.
 */
package meridian.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import meridian.util.XmlUtils;

import org.w3c.dom.Element;

public final class SearchCategory implements Serializable {

    public String id = "";
    public String forId = "";
    public String name = "";
    public String inherits = "";
    private String path = "";
    public String category = "";
    public String background = "";
    public String pattern = "";
    private List searchableKeys = new ArrayList();
    public Boolean searchable = true;
    public Boolean hidden = false;

    public SearchCategory() {
    }

    public SearchCategory(Element node) {
        id = node.getAttribute("id");
        forId = node.getAttribute("for");
        name = node.getAttribute("name");
        inherits = node.getAttribute("inherits");
        path = node.getAttribute("path");
        category = node.getAttribute("category");
        background = node.getAttribute("background");
        pattern = node.getAttribute("pattern");
        // Searchable unless the attribute is exactly "false", so a missing attribute leaves it
        // true; hidden is the reverse and needs exactly "true".
        searchable = !node.getAttribute("searchable").equals("false");
        hidden = node.getAttribute("hidden").equals("true");
        searchableKeys = collectSearchableKeys(node);
    }

    /**
     * Recursively visit nodes and find all searchable keys.
     */
    private static List collectSearchableKeys(Element node) {
        // Keys come out in document order and duplicates are kept; an array child is descended
        // into whether or not it is itself marked searchable.
        ArrayList result = new ArrayList();
        for (Element child : XmlUtils.getChildElements(node)) {
            if (child.getNodeName().equals("array")) {
                result.addAll(collectSearchableKeys(child));
            } else if (child.getAttribute("searchable").equals("true")) {
                result.add(child.getAttribute("key"));
            }
        }
        return result;
    }

    private SearchCategory getParent() {
        SearchCategory ret = null;
        if (inherits != null) {
            ret = AppConfig.getInstance().templatesById.get(inherits);
        }
        return ret;
    }

    /**
     * An inheriting template uses its root ancestor's path with "templates" replaced by "templates_v3",
     * and its own path is ignored.
     */
    public String getTemplatePath() {
        String ret = "";
        SearchCategory p = getParent();
        if (p != null) {
            while (p.getParent() != null) {
                p = p.getParent();
            }
            // Every occurrence is replaced, so "a/templates/b" becomes "a/templates_v3/b".
            ret = p.path.replace("templates", "templates_v3");
        } else {
            ret = path;
        }
        return ret;
    }

    public List getSearchableKeys() {
        SearchCategory c = this;
        while (c.getParent() != null) {
            c = c.getParent();
        }
        // The root's own list object is returned, so a caller that changes it changes the keys
        // seen by every template inheriting from that root.
        return c.searchableKeys;
    }
}
