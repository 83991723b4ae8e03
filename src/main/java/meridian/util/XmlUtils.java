/*
 * Copies the element children of a DOM element into a new list the caller owns; the element itself
 * is not changed.
 */
package meridian.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public final class XmlUtils {
    private XmlUtils() {
    }

    /**
     * The element children of the node, in document order (text and comments skipped).
     */
    public static List<Element> getChildElements(Element parent) {
        List<Element> result = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct children are checked, not deeper descendants; a parent with no element
            // children gives an empty list, never null.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) child);
            }
        }
        return result;
    }
}
