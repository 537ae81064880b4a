// Stand-in for the MMS encoding library.
package pdu;

import android.content.ContentResolver;
import android.content.Context;

import buffers.LengthStack;
import fields.HeaderSet;
import outgoing.PduRequest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Writes the WAP-230 / OMA-MMS-ENC encodings of a PduRequest's values into output. Header field
 * codes are the octets written (code | 0x80).
 */
public class PduWriter {
    /**
     * Well-known content type numbers (WAP-230 WSP table), used as short-integers.
     */
    public static final HashMap<String, Integer> CONTENT_TYPES = new HashMap<>();

    static {
        String[] types = {"text/html", "2", "text/plain", "3", "text/x-vCalendar", "6",
                "text/x-vCard", "7", "multipart/mixed", "0C", "image/*", "1C", "image/gif", "1D",
                "image/jpeg", "1E", "image/tiff", "1F", "image/png", "20", "image/vnd.wap.wbmp", "21",
                "application/vnd.wap.multipart.mixed", "23", "application/vnd.wap.multipart.alternative", "26",
                "application/xml", "27", "text/xml", "28", "application/vnd.wap.multipart.related", "33",
                "application/xhtml+xml", "3B", "text/css", "3D", "application/vnd.wap.mms-message", "3E",
                "application/vnd.wap.xhtml+xml", "45"};
        for (int i = 0; i < types.length; i += 2) {
            CONTENT_TYPES.put(types[i], Integer.parseInt(types[i + 1], 16));
        }
    }

    private static final byte[] INSERT_ADDRESS = "insert-address-token".getBytes();
    private static final String[] MESSAGE_CLASSES = {"personal", "advertisement", "informational", "auto"};

    public final HeaderSet headers;
    public final ContentResolver resolver;
    public final LengthStack lengthStack = new LengthStack(this);
    public ByteArrayOutputStream output;
    public int position;

    public PduWriter(Context context, PduRequest request) {
        headers = request.headers;
        resolver = context == null ? null : context.getContentResolver();
    }

    public void writeOctet(int value) {
        output.write(value);
        position++;
    }

    /**
     * Text-string: quoted with 0x7F when the first byte is 0x80 or above, ended by NUL.
     */
    public void writeText(byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) writeOctet(0x7F);
        output.write(text, 0, text.length);
        position += text.length;
        writeOctet(0);
    }

    public void writeShortInteger(int value) {
        writeOctet(value | 0x80);
    }

    /**
     * Long-integer: a length octet, then the value big-endian without leading zero bytes.
     */
    private void writeLongInteger(long value) {
        int size = 1;
        while (size < 8 && (value >>> (8 * size)) != 0) size++;
        writeOctet(size);
        for (int i = size - 1; i >= 0; i--) writeOctet((int) (value >>> (8 * i)) & 0xFF);
    }

    /**
     * Uintvar: 7-bit groups, most significant first, continuation bit on all but the last.
     */
    public void writeUintvar(long value) {
        int groups = 1;
        while (groups < 10 && (value >>> (7 * groups)) != 0) groups++;
        for (int i = groups - 1; i >= 0; i--) {
            writeOctet((int) (value >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
        }
    }

    /**
     * Value-length: one octet below 31, else 31 and a uintvar.
     */
    public void writeValueLength(long length) {
        if (length < 31) {
            writeOctet((int) length);
        } else {
            writeOctet(31);
            writeUintvar(length);
        }
    }

    /**
     * Writes header field with its value. Returns 0 when written, 1 when the header is not set and
     * 2 when its value can't be encoded.
     */
    public int writeHeader(int field) {
        Object value = headers.values.get(field);
        if (value == null) return 1;
        switch (field) {
            case 141: // MMS-Version
                writeOctet(field);
                writeShortInteger((Integer) value);
                return 0;
            case 137: { // From: Value-length (Address-present-token Encoded-string-value | Insert-address-token)
                EncodedValue from = (EncodedValue) value;
                writeOctet(field);
                LengthMarker length = beginLength();
                if (Arrays.equals(from.text, INSERT_ADDRESS)) {
                    writeOctet(0x81);
                } else {
                    writeOctet(0x80);
                    writeEncoded(address(from));
                }
                endLength(length);
                return 0;
            }
            case 138: { // Message-Class: Class-identifier octet, else Token-text
                int index = Arrays.asList(MESSAGE_CLASSES).indexOf(new String((byte[]) value));
                writeOctet(field);
                if (index >= 0) writeOctet(0x80 + index);
                else writeText((byte[]) value);
                return 0;
            }
            case 136: { // Expiry: Value-length Relative-token Delta-seconds-value
                writeOctet(field);
                LengthMarker length = beginLength();
                writeOctet(0x81);
                writeLongInteger((Long) value);
                endLength(length);
                return 0;
            }
        }
        if (value instanceof Integer) {
            writeOctet(field);
            writeOctet((Integer) value);
        } else if (value instanceof Long) {
            writeOctet(field);
            writeLongInteger((Long) value);
        } else if (value instanceof byte[]) {
            writeOctet(field);
            writeText((byte[]) value);
        } else if (value instanceof EncodedValue) {
            writeOctet(field);
            writeEncoded((EncodedValue) value);
        } else if (value instanceof List) {
            // To, Cc, Bcc: the header repeats for each address
            for (Object address : (List<?>) value) {
                writeOctet(field);
                writeEncoded(address((EncodedValue) address));
            }
        } else {
            return 2;
        }
        return 0;
    }

    /**
     * Encoded-string-value: Text-string, or Value-length Char-set Text-string when a charset is set.
     */
    private void writeEncoded(EncodedValue value) {
        if (value.charset == 0) {
            writeText(value.text);
            return;
        }
        LengthMarker length = beginLength();
        writeShortInteger(value.charset);
        writeText(value.text);
        endLength(length);
    }

    /**
     * Starts buffering a Value-length value; endLength writes its length, then the value.
     */
    private LengthMarker beginLength() {
        lengthStack.push();
        return lengthStack.mark();
    }

    private void endLength(LengthMarker length) {
        int size = length.getLength();
        lengthStack.pop();
        writeValueLength(size);
        lengthStack.copy();
    }

    /**
     * A phone number address gets its type, "/TYPE=PLMN"; other addresses are kept as they are.
     */
    private static EncodedValue address(EncodedValue value) {
        String text = new String(value.text);
        if (!text.matches("\\+?[0-9*#.-]+")) return value;
        return new EncodedValue(value.charset, (text + "/TYPE=PLMN").getBytes());
    }
}
