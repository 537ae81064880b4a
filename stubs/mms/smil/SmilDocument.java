// Stand-in for the MMS encoding library.
package smil;

import dom.ElementNode;

/**
 * A SMIL document: makes its elements and holds the root one.
 */
public class SmilDocument {
    private ElementNode documentElement;

    public SmilDocument(Object doctype) {
    }

    public ElementNode createElement(String tagName) {
        return "layout".equals(tagName) ? new SmilLayout() : new SmilElement(tagName);
    }

    public ElementNode appendChild(ElementNode child) {
        documentElement = child;
        return child;
    }

    public ElementNode getDocumentElement() {
        return documentElement;
    }
}
