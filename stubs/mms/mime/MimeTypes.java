// Stand-in for the MMS encoding library.
package mime;

/**
 * The content types an MMS part may carry.
 */
public class MimeTypes {
    public static boolean isSupported(String mime) {
        return mime != null && (mime.startsWith("image/") || mime.startsWith("audio/")
                || mime.startsWith("video/") || mime.equals("text/plain") || mime.equals("text/html")
                || mime.equalsIgnoreCase("text/x-vCard") || mime.equalsIgnoreCase("text/x-vCalendar"));
    }
}
