// Stand-in for the MMS encoding library.
package outgoing;

import common.RequestData;
import fields.HeaderSet;

/**
 * An m-send-req: its headers and its multipart body.
 */
public class PduRequest {
    public HeaderSet headers;
    public RequestData body;

    public PduRequest(int type) {
    }
}
