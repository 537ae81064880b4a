// Stand-in for the MMS encoding library.
package pdu;

import java.io.ByteArrayOutputStream;

/**
 * Counts the bytes written to one buffer since the mark.
 */
public class LengthMarker {
    private final ByteArrayOutputStream buffer;
    private final int start;

    public LengthMarker(ByteArrayOutputStream buffer) {
        this.buffer = buffer;
        start = buffer.size();
    }

    public int getLength() {
        return buffer.size() - start;
    }
}
