// Stand-in for the MMS encoding library.
package smil;

import dom.ElementNode;

/**
 * An element of a SMIL document.
 */
public class SmilElement extends ElementNode {
    public SmilElement(String tagName) {
        super(tagName);
    }
}
