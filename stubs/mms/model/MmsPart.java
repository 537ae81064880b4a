// Stand-in for the MMS encoding library.
package model;

/**
 * One part of an MMS to send: its name, content type and bytes.
 */
public class MmsPart {
    public String name;
    public String contentType;
    public byte[] data;
}
