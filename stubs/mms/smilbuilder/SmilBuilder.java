// Stand-in for the MMS encoding library.
package smilbuilder;

import dom.ElementNode;
import smil.SmilDocument;

/**
 * Builds the par groups and media references of a SMIL document.
 */
public class SmilBuilder {
    /**
     * A new par element, appended to the document's body.
     */
    public static ElementNode createPar(SmilDocument document) {
        ElementNode par = document.createElement("par");
        for (ElementNode child : document.getDocumentElement().children) {
            if (child.tagName.equals("body")) child.appendChild(par);
        }
        return par;
    }

    /**
     * A media element of the given tag ("text", "img", ...) that refers to src.
     */
    public static ElementNode createMedia(String tag, SmilDocument document, String src) {
        ElementNode media = document.createElement(tag);
        media.setAttribute("src", src);
        return media;
    }
}
