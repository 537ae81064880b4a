// Stand-in for the MMS encoding library.
package buffers;

import pdu.LengthMarker;
import pdu.PduWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Nested buffers of a PduWriter, so a value can be measured before its length is written: push
 * sends writes to a new buffer, pop returns to the outer one and copy appends the popped bytes.
 */
public class LengthStack {
    private final PduWriter writer;
    private final ArrayDeque<ByteArrayOutputStream> outer = new ArrayDeque<>();
    private final ArrayDeque<Integer> positions = new ArrayDeque<>();
    private ByteArrayOutputStream popped;

    public LengthStack(PduWriter writer) {
        this.writer = writer;
    }

    public void push() {
        outer.push(writer.output);
        positions.push(writer.position);
        writer.output = new ByteArrayOutputStream();
        writer.position = 0;
    }

    public LengthMarker mark() {
        return new LengthMarker(writer.output);
    }

    public void pop() {
        popped = writer.output;
        writer.output = outer.pop();
        writer.position = positions.pop();
    }

    public void copy() {
        writer.output.write(popped.toByteArray(), 0, popped.size());
        writer.position += popped.size();
    }
}
