package cz.garlelia.mms;

/**
 * Thrown when a value does not fit the MMS header it is set on.
 */
public class InvalidHeaderValueException extends Exception {
    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
