// Stand-in for the MMS encoding library.
package smilwriter;

import dom.ElementNode;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes an element and its children as XML.
 */
public class SmilWriter {
    public static void writeElement(Writer out, ElementNode element) throws IOException {
        out.write("<" + element.tagName);
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            out.write(" " + attribute.getKey() + "=\"" + escape(attribute.getValue()) + "\"");
        }
        if (element.children.isEmpty()) {
            out.write("/>");
            return;
        }
        out.write(">");
        for (ElementNode child : element.children) writeElement(out, child);
        out.write("</" + element.tagName + ">");
    }

    private static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
