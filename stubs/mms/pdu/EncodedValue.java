// Stand-in for the MMS encoding library.
package pdu;

/**
 * An encoded-string-value: text with its charset (MIBenum), 0 for none.
 */
public class EncodedValue {
    public final int charset;
    public final byte[] text;

    public EncodedValue(int charset, byte[] text) {
        this.charset = charset;
        this.text = text;
    }

    public EncodedValue(String text) {
        this(0, text.getBytes());
    }
}
