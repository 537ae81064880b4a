// Stand-in for the MMS encoding library.
package pdu;

import java.util.HashMap;

/**
 * One body part: its headers by part-header code (145 type, 142 location, 192 content id,
 * 129 charset, 151 name, 152 filename) and its data.
 */
public class MessagePart {
    public HashMap headers = new HashMap();
    public byte[] data;

    public void setContentId(byte[] contentId) {
        headers.put(192, contentId);
    }

    /**
     * The name the SMIL refers to the part by: its location, else its name or filename.
     */
    public String getSource() {
        for (int field : new int[]{142, 151, 152}) {
            byte[] value = (byte[]) headers.get(field);
            if (value != null) return new String(value);
        }
        return null;
    }
}
