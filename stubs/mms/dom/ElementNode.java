// Stand-in for the MMS encoding library.
package dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An XML element: tag, attributes in the order set, child elements.
 */
public class ElementNode {
    public final String tagName;
    public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    public final ArrayList<ElementNode> children = new ArrayList<>();

    public ElementNode(String tagName) {
        this.tagName = tagName;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public ElementNode appendChild(ElementNode child) {
        children.add(child);
        return child;
    }
}
