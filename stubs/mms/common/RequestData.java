// Stand-in for the MMS encoding library.
package common;

import pdu.MessagePart;

import java.util.HashMap;
import java.util.Vector;

/**
 * The multipart body of a PduRequest: its parts in order, and lookups by content id, location,
 * name and filename.
 */
public class RequestData {
    public Vector<MessagePart> parts;
    public HashMap<String, MessagePart> contentIdMap;
    public HashMap<String, MessagePart> locationMap;
    public HashMap<String, MessagePart> nameMap;
    public HashMap<String, MessagePart> fileNameMap;

    public RequestData(int size) {
    }

    /**
     * Adds part to the lookup maps under each of its headers that is set.
     */
    public void registerPart(MessagePart part) {
        put(contentIdMap, part, 192);
        put(locationMap, part, 142);
        put(nameMap, part, 151);
        put(fileNameMap, part, 152);
    }

    private static void put(HashMap<String, MessagePart> map, MessagePart part, int field) {
        byte[] key = (byte[]) part.headers.get(field);
        if (key != null) map.put(new String(key), part);
    }
}
