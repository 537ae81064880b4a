// Stand-in for the MMS encoding library.
package fields;

import cz.garlelia.mms.InvalidHeaderValueException;

import java.util.HashMap;

/**
 * PDU header values by field code: Integer octets, Long integers, byte[] text, EncodedValue
 * addresses and lists of them.
 */
public class HeaderSet {
    public HashMap<Integer, Object> values;

    public HeaderSet(int size) {
    }

    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        if (value < 0 || value > 0xFF) {
            throw new InvalidHeaderValueException("Invalid octet " + value + " for header " + field);
        }
        values.put(field, value);
    }

    public int getOctet(int field) {
        Integer value = (Integer) values.get(field);
        return value == null ? 0 : value;
    }

    public void setTextString(int field, byte[] value) {
        values.put(field, value);
    }

    public void setLongInteger(int field, long value) {
        values.put(field, value);
    }
}
