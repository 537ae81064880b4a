/*
 * Stores one outbound SMS or MMS as an ObjectBox entity, maps it to and from the server's JSON,
 * and sends it through the platform SmsManager. send chooses the SmsManager for the SIM's
 * subscription. For text it splits the message into pieces, each with its own sent intent and, if
 * required, a delivery intent. For MMS it downloads the attachments, which a static map caches,
 * builds a PDU with buildMmsPdu, writes it to a cache file that a content URI exposes, and passes
 * that file to the platform. On a failure the message is marked failed and reported through
 * sendStatusReport; a report the server accepts also marks the message as reported in the store.
 * All instances share the static box, the attachment cache and the request-code counter count.
 */
package cz.garlelia.models;

import common.RequestData;

import outgoing.PduRequest;

import fields.HeaderSet;

import pdu.EncodedValue;
import pdu.LengthMarker;
import pdu.MessagePart;
import pdu.PduWriter;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import model.MmsPart;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import buffers.LengthStack;

import androidx.core.app.ActivityCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.garlelia.R;
import cz.garlelia.mms.InvalidHeaderValueException;
import cz.garlelia.others.Common;
import cz.garlelia.receivers.DeliveryReceiver;
import cz.garlelia.receivers.MmsSentReceiver;
import cz.garlelia.receivers.SentReceiver;
import cz.garlelia.services.GetCampaignsService;

import dom.ElementNode;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Objects;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import mime.MimeTypes;

import smil.SmilDocument;
import smil.SmilElement;
import smil.SmilLayout;

import smilbuilder.SmilBuilder;

import smilwriter.SmilWriter;


@Entity()
public class Message {
    /**
     * Result code that send's catch-all stores when any exception stops sending. It differs from
     * MMS_ERROR_IO_ERROR, which is used only when the PDU file can't be written.
     */
    private static final int APP_ERROR = 26012019;
    /**
     * 800 * 1024 = 819200 bytes, passed to the platform as the MMS_CONFIG_MAX_MESSAGE_SIZE
     * override in send's config bundle.
     */
    private static final int MMS_MAX_SIZE = 800 * 1024;
    /**
     * Downloaded attachments, keyed by the attachment entry exactly as written in attachments,
     * before any server prefix is added. All messages share it, and only clearMmsCache empties it.
     * A hit hands back the same MmsPart object, so its name and bytes are reused unchanged.
     */
    private static final ArrayMap<String, MmsPart> mmsParts = new ArrayMap<>();

    /**
     * With assignable ids ObjectBox stores the id read from the server's "ID" field and does not
     * generate one. send puts this id into every result intent as EXTRA_MESSAGE_ID.
     */
    @SerializedName("ID")
    @Expose
    @Id(assignable = true)
    public Long iD;

    @SerializedName("userID")
    @Expose(serialize = false)
    private Integer userID;

    @SerializedName("deviceID")
    @Expose(serialize = false)
    private Integer deviceID;

    /**
     * Only the exact value "mms" takes send's MMS path. Any other value, null included, sends
     * plain text.
     */
    @SerializedName("type")
    @Expose(serialize = false)
    private String type;

    @SerializedName("groupID")
    @Expose(serialize = false)
    private String groupID;

    @SerializedName("sentDate")
    @Expose(serialize = false)
    private Date sentDate;

    @SerializedName("deliveredDate")
    @Expose
    private Date deliveredDate;

    /**
     * For MMS the value is split on "|" into one recipient per entry, e.g. "111|222" gives two To
     * addresses. For SMS the whole string is passed as the single destination.
     */
    @SerializedName("number")
    @Expose(serialize = false)
    private String number;

    @SerializedName("message")
    @Expose(serialize = false)
    private String message;

    /**
     * Comma-separated attachment entries. Spaces around the commas are trimmed away. An entry that
     * isn't an http or https URL is appended to server before download.
     */
    @SerializedName("attachments")
    @Expose(serialize = false)
    private String attachments;

    /**
     * send sets "Failed" on each failure path. No other value is written in this class.
     */
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("resultCode")
    @Expose
    private Integer resultCode;

    @SerializedName("errorCode")
    @Expose
    private Integer errorCode;

    /**
     * Turned into a subscription id by Common.getSubscriptionId. A null id makes send fall back to
     * the default SMS subscription.
     */
    @SerializedName("simSlot")
    @Expose
    private Integer simSlot;

    /**
     * Read only on the SMS path, where it adds one delivery PendingIntent per piece. MMS ignores
     * it.
     */
    private boolean requireDeliveryReport;
    /**
     * Set to true by sendStatusReports once the server has accepted a report for this message, and
     * set to false on send's failure paths before the report is attempted.
     */
    private boolean statusDelivered;
    /**
     * Base URL that relative attachment entries are appended to, and the server that
     * sendSelfStatusReport posts to.
     */
    private String server;
    private int sentParts;
    private int deliveredParts;
    /**
     * send sets this before handing off: the number of divideMessage pieces for SMS, or 1 for MMS.
     * sentParts and deliveredParts change only through their setters.
     */
    private int totalParts;

    /**
     * Created lazily by getBox on first use and then shared by every Message.
     */
    private static Box<Message> box;
    /**
     * PendingIntent request code counter. It is bumped for each intent so every broadcast gets its
     * own request code within the process. Being static and not persisted, it starts again at 0
     * when the process starts.
     */
    public static int count = 0;

    /**
     * Makes no network call. It sets statusDelivered on each message and saves it.
     * sendStatusReport calls it inside runInTx, so all the puts land in one transaction.
     */
    public static void sendStatusReports(Context context, List<Message> sms) {
        for (Message m : sms) {
            m.statusDelivered = true;
            getBox(context).put(m);
        }
    }

    /**
     * Fills a header map and a list of body parts, puts a generated SMIL part in front, then
     * serialises everything with PduWriter into the returned bytes. It returns null when a
     * required header write fails, when the multipart content type has no identifier in
     * CONTENT_TYPES, or when a part lacks a type or name.
     */
    public static byte[] buildMmsPdu(Context context, Integer subscriptionId, String[] phoneNumbers, ArrayList<MmsPart> parts) {
        final PduRequest request = new PduRequest(8);
        request.headers = null;

        // Create PDU headers
        final HeaderSet headers = new HeaderSet(9);
        // The header set's map is swapped for one this method keeps in map, so later map.put calls
        // write straight into the headers and skip the setters' value checks.
        headers.values = null;
        HashMap<Integer, Object> map = new HashMap<>();
        headers.values = map;
        request.headers = headers;

        try {
            // An InvalidHeaderValueException from these constant settings is rethrown as a
            // RuntimeException. Inside send, the outer catch then marks the message failed with
            // APP_ERROR.
            headers.setOctet(128, 140);
            headers.setOctet(18, 141);
            headers.setTextString(132, "application/vnd.wap.multipart.related".getBytes());
            map.put(137, new EncodedValue(106, "insert-address-token".getBytes()));
            // Transaction id is "T" followed by the current milliseconds in hex, e.g.
            // 1700000000000 ms gives "T18bcfe56800".
            headers.setTextString(152, ("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
        } catch (InvalidHeaderValueException e) {
            Log.e("SendReq", "Unexpected InvalidHeaderValueException.", e);
            throw new RuntimeException(e);
        }

        // Get the "From" phone number
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With a subscription id, the number is looked up only if READ_PHONE_NUMBERS is granted,
        // otherwise from stays null. Without one, the default line's number is used. A null or
        // empty result leaves the From token in place.
        String from = null;
        if (subscriptionId != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                from = Common.getPhoneNumber(context, subscriptionId);
            }
        } else {
            from = telephonyManager.getLine1Number();
        }
        if (!TextUtils.isEmpty(from)) {
            map.put(137, new EncodedValue(from));
        }

        // Set the "To" phone number
        for (String phoneNumber : phoneNumbers) {
            // The recipient list under 151 is fetched again on each pass and created on the first
            // one, so every number ends up as one entry, in the order given.
            EncodedValue to = new EncodedValue(phoneNumber);
            HashMap<Integer, Object> hashMap = request.headers.values;
            ArrayList<EncodedValue> recipients = (ArrayList) hashMap.get(151);
            if (recipients == null) {
                recipients = new ArrayList<>();
            }
            recipients.add(to);
            hashMap.put(151, recipients);
        }

        // Set the date header
        long timestamp = System.currentTimeMillis() / 1000;
        request.headers.setLongInteger(133, timestamp);

        // Create PDU body
        final RequestData body = new RequestData(3);
        body.parts = null;
        body.contentIdMap = null;
        body.locationMap = null;
        body.nameMap = null;
        body.fileNameMap = null;
        body.parts = new Vector<>();
        body.contentIdMap = new HashMap<>();
        body.locationMap = new HashMap<>();
        body.nameMap = new HashMap<>();
        body.fileNameMap = new HashMap<>();

        // Add parts
        int pduBodySize = 0;
        // Each caller part becomes a MessagePart. text/plain parts also get header 129 set to 106.
        // The content type goes under 145, the part name under 142 as the location, and the name
        // minus its last extension becomes the content id: "photo.jpg" gives "photo", "a.b.c"
        // gives "a.b", and "file_123" stays as it is.
        for (int i = 0; i < parts.size(); i++) {
            MmsPart part = parts.get(i);
            String location = part.name;
            MessagePart pbody = new MessagePart();
            // Part-Header Content-type
            if (part.contentType.equals("text/plain")) {
                pbody.headers.put(129, 106);
            }
            byte[] contentType = part.contentType.getBytes();
            if (contentType == null) {
                throw new NullPointerException("null content-type");
            }
            pbody.headers.put(145, contentType);
            // Part-Header Content-location
            byte[] contentLocation = location.getBytes();
            if (contentLocation == null) {
                throw new NullPointerException("null content-location");
            }
            pbody.headers.put(142, contentLocation);
            // Part-Header Content-ID
            int index = location.lastIndexOf(".");
            String contentId = (index == -1) ? location : location.substring(0, index);
            pbody.setContentId(contentId.getBytes());
            // Part-Data
            byte[] original = part.data;
            if (original != null) {
                byte[] sdata = new byte[original.length];
                System.arraycopy(original, 0, sdata, 0, sdata.length);
                pbody.data = sdata;
            }
            body.registerPart(pbody);
            body.parts.add(pbody);
            byte[] mdata = pbody.data;
            byte[] cdata = null;
            if (mdata != null) {
                cdata = new byte[mdata.length];
                System.arraycopy(mdata, 0, cdata, 0, mdata.length);
            }
            // pduBodySize adds up the raw data bytes of the caller's parts only. The SMIL part
            // added below is not counted.
            pduBodySize += cdata.length;
        }

        // Add the smil part to the front
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Builds a SMIL document: a smil root with the SMIL 2.0 namespace, a head holding a
        // layout, and a body. Each part gets a media element in the current par.
        SmilDocument smilDoc = new SmilDocument(null);

        SmilElement smilElement = (SmilElement) smilDoc.createElement("smil");
        smilElement.setAttribute("xmlns", "http://www.w3.org/2001/SMIL20/Language");
        smilDoc.appendChild(smilElement);
        SmilElement headElement = (SmilElement) smilDoc.createElement("head");
        smilElement.appendChild(headElement);
        SmilLayout layoutElement = (SmilLayout) smilDoc.createElement("layout");
        headElement.appendChild(layoutElement);
        SmilElement bodyElement = (SmilElement) smilDoc.createElement("body");
        smilElement.appendChild(bodyElement);
        ElementNode par = SmilBuilder.createPar(smilDoc);
        int partCount = body.parts.size();
        if (partCount != 0) {
            boolean hasText = false;
            boolean hasMedia = false;
            for (int i = 0; i < partCount; i++) {
                // A new par starts only once the current one has both a text and a media entry.
                // For parts [image, text, image] the first two share a par and the second image
                // opens a new one.
                if (hasText && hasMedia) {
                    par = SmilBuilder.createPar(smilDoc);
                    hasText = false;
                    hasMedia = false;
                }
                MessagePart part = body.parts.get(i);
                String type = new String((byte[]) part.headers.get(145));
                if (type.equals("text/plain") ||
                        type.equalsIgnoreCase("application/vnd.wap.xhtml+xml") ||
                        type.equals("text/html")) {
                    par.appendChild(SmilBuilder.createMedia("text", smilDoc, part.getSource()));
                    hasText = true;
                } else if (type.startsWith("image/")) {
                    par.appendChild(SmilBuilder.createMedia("img", smilDoc, part.getSource()));
                    hasMedia = true;
                } else if (type.startsWith("video/")) {
                    par.appendChild(SmilBuilder.createMedia("video", smilDoc, part.getSource()));
                    hasMedia = true;
                } else if (type.startsWith("audio/")) {
                    par.appendChild(SmilBuilder.createMedia("audio", smilDoc, part.getSource()));
                    hasMedia = true;
                } else if (type.equals("text/x-vCard")) {
                    par.appendChild(SmilBuilder.createMedia("vcard", smilDoc, part.getSource()));
                    hasMedia = true;
                } else {
                    // A part of any other type is logged and left out of the SMIL, but it stays in
                    // the PDU body.
                    Log.e("creating_smil_document", "unknown mimetype");
                    continue;
                }
            }
        }

        // Writes the SMIL as UTF-8 through a 2048-char buffer. The flush is needed to push the
        // buffered characters into baos before toByteArray. An encoding or IO error is only
        // logged, so smilData may come out empty.
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"), 2048);
            SmilWriter.writeElement(out, smilDoc.getDocumentElement());
            out.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e("SmilXmlSerializer", "exception thrown", e);
        } catch (IOException e) {
            Log.e("SmilXmlSerializer", "exception thrown", e);
        }
        byte[] smilData = baos.toByteArray();
        // The SMIL part gets content id "smil", location "smil.xml" and type application/smil.
        // Index 0 makes it the first part, and the writer reads its content id and type for the
        // start and type parameters of the multipart header.
        MessagePart smilPart = new MessagePart();
        smilPart.setContentId("smil".getBytes());
        byte[] smilLocation = "smil.xml".getBytes();
        if (smilLocation == null) {
            throw new NullPointerException("null content-location");
        }
        smilPart.headers.put(142, smilLocation);
        byte[] smilType = "application/smil".getBytes();
        if (smilType == null) {
            throw new NullPointerException("null content-type");
        }
        smilPart.headers.put(145, smilType);
        if (smilData != null) {
            byte[] sdata = new byte[smilData.length];
            System.arraycopy(smilData, 0, sdata, 0, sdata.length);
            smilPart.data = sdata;
        }
        body.registerPart(smilPart);
        body.parts.add(0, smilPart);
        request.body = body;

        // Header 142 of the request carries pduBodySize as computed above, without the SMIL bytes.
        request.headers.setLongInteger(142, pduBodySize);
        request.headers.setTextString(138, "personal".getBytes());
        // 7 * 24 * 60 * 60 = 604800 seconds, stored under header 136.
        request.headers.setLongInteger(136, 7 * 24 * 60 * 60);
        try {
            request.headers.setOctet(129, 143);
            request.headers.setOctet(129, 134);
            request.headers.setOctet(129, 144);
        } catch (InvalidHeaderValueException e) {
        }

        // The writer exposes output, position, headers, lengthStack and resolver as fields, and
        // the code below drives them directly.
        PduWriter composer = new PduWriter(context, request);

        // The value 128 stored under 140 at 183 picks the first case for PDUs built here. The
        // other cases write shorter header sets and return null as soon as a required header write
        // gives a non-zero result.
        switch (request.headers.getOctet(140)) {
            case 128:
                // Creates the output stream on first use and sets position to 0. Every later write
                // must move position forward by the number of bytes written.
                if (composer.output == null) {
                    composer.output = new ByteArrayOutputStream();
                    composer.position = 0;
                }
                composer.writeOctet(140);
                composer.writeOctet(128);

                // The transaction id is read back from the writer's own header set and written
                // right after the type octets. If it is missing, an IllegalArgumentException is
                // thrown instead of returning null.
                composer.writeOctet(152);
                HeaderSet composerHeaders = composer.headers;
                byte[] trid = (byte[]) composerHeaders.values.get(152);
                if (trid == null) {
                    throw new IllegalArgumentException("Transaction-ID is null.");
                }
                composer.writeText(trid);

                // Headers 141 and 137 must return 0, while the date's result is ignored. Among the
                // three recipient headers, any result other than 1 counts as written, and at least
                // one is needed.
                boolean failed = false;
                if (composer.writeHeader(141) != 0) {
                    failed = true;
                } else {
                    composer.writeHeader(133);
                    if (composer.writeHeader(137) != 0) {
                        failed = true;
                    } else {
                        // At least one of the recipient headers has to be written
                        boolean hasRecipient = composer.writeHeader(151) != 1;
                        hasRecipient |= composer.writeHeader(130) != 1;
                        hasRecipient |= composer.writeHeader(129) != 1;
                        if (!hasRecipient) {
                            failed = true;
                        }
                    }
                }

                // Optional headers are written with their results ignored. The multipart content
                // type then opens a length frame, so its value length can be placed in front of it
                // once it is known.
                if (!failed) {
                    composer.writeHeader(150);
                    composer.writeHeader(138);
                    composer.writeHeader(136);
                    composer.writeHeader(143);
                    composer.writeHeader(134);
                    composer.writeHeader(144);
                    composer.writeOctet(132);
                    LengthStack lengthStack = composer.lengthStack;
                    // Every length frame keeps the same order: push and mark, write the content,
                    // read getLength, pop, write the length, then copy. Reordering these steps
                    // would put the length in the wrong place.
                    lengthStack.push();
                    LengthMarker lengthRecord = lengthStack.mark();
                    String type = new String((byte[]) composerHeaders.values.get(132));
                    // The request content type must have an identifier in PduWriter.CONTENT_TYPES.
                    // An unknown one makes the whole PDU null.
                    Integer contentTypeIdentifier = PduWriter.CONTENT_TYPES.get(type);
                    if (contentTypeIdentifier == null) {
                        return null;
                    }
                    composer.writeShortInteger(contentTypeIdentifier);

                    RequestData pdu = request.body;
                    if (pdu == null || pdu.parts.size() == 0) {
                        composer.writeUintvar(0);
                        lengthStack.pop();
                        lengthStack.copy();
                    } else {
                        Vector<MessagePart> pduParts = pdu.parts;

                        try {
                            MessagePart part = pduParts.get(0);
                            // The start parameter is the first part's content id, wrapped in angle
                            // brackets unless it already has them, e.g. "smil" becomes "<smil>".
                            // After it come 137 and the first part's type.
                            byte[] start = (byte[]) part.headers.get(192);
                            if (start != null) {
                                composer.writeOctet(138);
                                if ('<' == start[0] && '>' == start[start.length - 1]) {
                                    composer.writeText(start);
                                } else {
                                    composer.writeText(("<" + new String(start) + ">").getBytes());
                                }
                            }
                            composer.writeOctet(137);
                            composer.writeText((byte[]) part.headers.get(145));
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        // Closes the content-type frame, so its value length ends up in front of
                        // the type and parameters.
                        int size = lengthRecord.getLength();
                        lengthStack.pop();
                        composer.writeValueLength(size);
                        lengthStack.copy();

                        // Parts
                        int size1 = pduParts.size();
                        // After the part count, each part opens two nested frames. The outer one
                        // spans the part's headers and data; the inner one spans just the
                        // content-type value.
                        composer.writeUintvar(size1);
                        for (int i = 0; i < size1; i++) {
                            MessagePart pbody = pduParts.get(i);
                            lengthStack.push();
                            LengthMarker partLengthRecord = lengthStack.mark();
                            lengthStack.push();
                            LengthMarker contentTypeLengthRecord = lengthStack.mark();
                            HashMap<Integer, byte[]> hashMap = pbody.headers;
                            HashMap<Integer, Object> sMap = pbody.headers;
                            // Content-Type
                            byte[] contentType = hashMap.get(145);
                            if (contentType == null) {
                                failed = true;
                                break;
                            }
                            Integer index = PduWriter.CONTENT_TYPES.get(new String(contentType));
                            if (index == null) {
                                composer.writeText(contentType);
                            } else {
                                composer.writeShortInteger(index);
                            }
                            // Part name
                            byte[] loc = (byte[]) sMap.get(151);
                            if (loc == null) {
                                loc = (byte[]) sMap.get(152);
                                if (loc == null) {
                                    loc = (byte[]) sMap.get(142);
                                    if (loc == null) {
                                        failed = true;
                                        break;
                                    }
                                }
                            }
                            composer.writeOctet(133);
                            composer.writeText(loc);
                            // Charset
                            Integer charset = (Integer) sMap.get(129);
                            // A missing charset counts as 0 and is not written. A text/plain part
                            // built above carries 106, so it gets 129 followed by 106.
                            charset = charset == null ? 0 : charset;
                            if (charset != 0) {
                                composer.writeOctet(129);
                                composer.writeShortInteger(charset);
                            }
                            // Closes the content-type frame inside the part headers. The remaining
                            // headers go only into the outer part frame.
                            int contentTypeLength = contentTypeLengthRecord.getLength();
                            lengthStack.pop();
                            composer.writeValueLength(contentTypeLength);
                            lengthStack.copy();
                            // Content-Id
                            byte[] contentId = (byte[]) sMap.get(192);
                            // The content id goes out as 192, the octet 34, the id in angle
                            // brackets, and a 0 terminator; "photo" becomes 34 "<photo>" 0. These
                            // raw writes skip the writer's helpers, so position is moved forward
                            // by hand.
                            if (contentId != null) {
                                composer.writeOctet(192);
                                if ('<' == contentId[0] && '>' == contentId[contentId.length - 1]) {
                                    composer.writeOctet(34);
                                    composer.output.write(contentId, 0, contentId.length);
                                    composer.position += contentId.length;
                                    composer.writeOctet(0);
                                } else {
                                    byte[] quotedContentId = ("<" + new String(contentId) + ">").getBytes();
                                    composer.writeOctet(34);
                                    composer.output.write(quotedContentId, 0, quotedContentId.length);
                                    composer.position += quotedContentId.length;
                                    composer.writeOctet(0);
                                }
                            }
                            // Content-Location
                            byte[] contentLocation = (byte[]) sMap.get(142);
                            if (contentLocation != null) {
                                composer.writeOctet(142);
                                composer.writeText(contentLocation);
                            }
                            // Content-data
                            int headerLength = partLengthRecord.getLength();
                            int dataLength = 0;
                            byte[] sdata = pbody.data;
                            // Part bytes are copied and written in a single call. Only a part with
                            // no data reads from the resolver stream in 1024-byte chunks, and any
                            // failure there sets failed and leaves the loop.
                            byte[] cdata = sdata == null ? null : new byte[sdata.length];
                            if (sdata != null) System.arraycopy(sdata, 0, cdata, 0, sdata.length);
                            if (cdata == null) {
                                InputStream in = null;
                                try {
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    in = composer.resolver.openInputStream(null);

                                    while ((len = in.read(buffer)) != -1) {
                                        composer.output.write(buffer, 0, len);
                                        composer.position += len;
                                        dataLength += len;
                                    }
                                } catch (FileNotFoundException e) {
                                    failed = true;
                                    break;
                                } catch (IOException e) {
                                    failed = true;
                                    break;
                                } catch (RuntimeException e) {
                                    failed = true;
                                    break;
                                } finally {
                                    if (in != null) {
                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            // Ignore
                                        }
                                    }
                                }
                            } else {
                                dataLength = cdata.length;
                                int len = cdata.length;
                                composer.output.write(cdata, 0, len);
                                composer.position += len;
                            }
                            if (dataLength != partLengthRecord.getLength() - headerLength) {
                                throw new RuntimeException("BUG: Length check failed");
                            }
                            // Closes the part frame with two uintvars in front of the buffered
                            // headers and data, e.g. 20 header bytes and 1500 data bytes write 20,
                            // then 1500.
                            lengthStack.pop();
                            composer.writeUintvar(headerLength);
                            composer.writeUintvar(dataLength);
                            lengthStack.copy();

                        }
                    }
                }

                // A break out of the part loop leaves failed set, so a failing part yields null
                // rather than a truncated body.
                if (failed) return null;
                break;
            // Each of the other cases writes 140 and its own type, then its required headers in a
            // fixed order. In 133, header 145 and in 135, header 133 are written without a check.
            case 131:
                if (composer.output == null) {
                    composer.output = new ByteArrayOutputStream();
                    composer.position = 0;
                }
                composer.writeOctet(140);
                composer.writeOctet(131);
                if (composer.writeHeader(152) != 0) {
                    return null;
                } else if (composer.writeHeader(141) != 0) {
                    return null;
                } else if (composer.writeHeader(149) != 0) {
                    return null;
                }
                break;
            case 133:
                if (composer.output == null) {
                    composer.output = new ByteArrayOutputStream();
                    composer.position = 0;
                }
                composer.writeOctet(140);
                composer.writeOctet(133);
                if (composer.writeHeader(152) != 0) {
                    return null;
                } else if (composer.writeHeader(141) != 0) {
                    return null;
                }
                composer.writeHeader(145);
                break;
            case 135:
                if (composer.output == null) {
                    composer.output = new ByteArrayOutputStream();
                    composer.position = 0;
                }
                composer.writeOctet(140);
                composer.writeOctet(135);
                if (composer.writeHeader(141) != 0) {
                    return null;
                } else if (composer.writeHeader(139) != 0) {
                    return null;
                } else if (composer.writeHeader(151) != 0) {
                    return null;
                } else if (composer.writeHeader(137) != 0) {
                    return null;
                }
                composer.writeHeader(133);
                if (composer.writeHeader(155) != 0) {
                    return null;
                }
                break;
            default:
                return null;
        }
        // Returns everything written to the writer's output stream so far.
        return composer.output.toByteArray();
    }

    /**
     * Drops every cached attachment and sets Common.cache to null, so the next MMS downloads its
     * attachments again.
     */
    public static void clearMmsCache() {
        mmsParts.clear();
        Common.cache = null;
    }

    /**
     * The first call uses the context to open the store. Later calls return the same box and
     * ignore the context.
     */
    public static Box<Message> getBox(Context context) {
        if (box == null) box = Common.getStore(context).boxFor(Message.class);
        return box;
    }

    /**
     * Returns true once the message is saved and handed to the platform. The final result comes
     * later through the receivers, which get the message id. Returns false after marking the
     * message failed and reporting it, and saves it locally only when the report fails.
     */
    public final boolean send(Context context) {
        try {
            // Both READ_PHONE_STATE and SEND_SMS must be granted. If either is missing, the thrown
            // exception goes to the catch below and ends as APP_ERROR.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                String msg = context.getString(R.string.requiredPermissionsNotGranted);
                throw new Exception(msg);
            }
            // With no subscription for the slot, the default SMS subscription is used. An invalid
            // default throws. From Android S on the manager comes from the system service; older
            // versions use the static factory.
            Integer subscriptionId = Common.getSubscriptionId(context, simSlot);
            SmsManager smsManager;
            if (subscriptionId == null) {
                int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
                if (defaultSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        smsManager = context.getSystemService(SmsManager.class).createForSubscriptionId(defaultSubId);
                    } else {
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(defaultSubId);
                    }
                } else {
                    throw new Exception();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    smsManager = context.getSystemService(SmsManager.class).createForSubscriptionId(subscriptionId);
                } else {
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                }
            }

            if (Objects.equals(type, "mms")) {
                // Load message parts
                ArrayList<MmsPart> list = new ArrayList<>();
                if (attachments != null) {
                    // Trimming and splitting on commas with optional spaces, e.g. " a.jpg ,
                    // img/b.png " gives "a.jpg" and "img/b.png", and both get the server prefix.
                    String[] parts = attachments.trim().split("\\s*,\\s*");
                    for (String url : parts) {
                        // A cache hit is reused without any network call, so the same entry in
                        // later messages downloads only once.
                        if (mmsParts.containsKey(url)) {
                            list.add(mmsParts.get(url));
                            continue;
                        }

                        String full_url;
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            full_url = url;
                        } else {
                            full_url = this.server + url;
                        }

                        OkHttpClient client = Common.getHttpClient();
                        // try-with-resources closes the response. A non-2xx reply throws, and the
                        // whole send fails with APP_ERROR. A successful reply with a null body
                        // adds no part.
                        try (Response resp = client.newCall(new Request.Builder().url(full_url).build()).execute()) {
                            ResponseBody mms_part = resp.body();
                            if (!resp.isSuccessful()) {
                                String msg = String.format("Unable to download attachment : %d %s", resp.code(), resp.message());
                                throw new Exception(msg);
                            } else if (mms_part != null) {
                                final MmsPart item = new MmsPart();
                                // Get MIME type
                                MediaType mediaType = mms_part.contentType();
                                if (mediaType != null) {
                                    String mime = mediaType.type() + "/" + mediaType.subtype();
                                    if (MimeTypes.isSupported(mime)) item.contentType = mime;
                                }
                                // Use guessed MIME type
                                if (TextUtils.isEmpty(item.contentType)) {
                                    String ext = MimeTypeMap.getFileExtensionFromUrl(full_url);
                                    String mime = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                    item.contentType = MimeTypes.isSupported(mime) ? mime : "image/*";
                                }

                                // Set data
                                item.name = "file_" + System.currentTimeMillis();
                                item.data = mms_part.bytes();
                                list.add(item);
                                // Only downloads that succeed are cached. A failed entry is
                                // fetched again on the next send.
                                mmsParts.put(url, item);
                            }
                        }
                    }
                }

                // Set text
                if (!TextUtils.isEmpty(message)) {
                    MmsPart textPart = new MmsPart();
                    textPart.name = "text";
                    textPart.contentType = "text/plain";
                    textPart.data = message.getBytes();
                    list.add(textPart);
                }

                // Create Mms request and write it to file
                String path = "send." + Math.abs(new Random().nextLong()) + ".dat";

                File file = new File(context.getCacheDir(), path);
                byte[] request = buildMmsPdu(context, subscriptionId, number.split("\\|"), list);

                Uri fileUri = new Uri.Builder()
                        .authority(context.getPackageName() + ".MmsFileProvider")
                        .path(path)
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .build();

                // Intent to monitor the results
                Context appContext = context.getApplicationContext();
                // A single one-shot, immutable PendingIntent reports the MMS result. Its request
                // code is count's current value, and count is then incremented.
                Intent receiverIntent = new Intent(appContext, MmsSentReceiver.class);
                receiverIntent.setAction("MMS_SENT");
                receiverIntent.putExtra("EXTRA_MESSAGE_ID", iD);
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), count++, receiverIntent, flags);

                // A write failure sets fileUri to null, which sends control to the failure branch
                // below without throwing.
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(request);
                } catch (IOException e) {
                    Log.e("GarleLia", "Error writing send file", e);
                    fileUri = null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }

                // Create bundle
                Bundle configOverrides = new Bundle();
                configOverrides.putBoolean("enableGroupMms", false);
                configOverrides.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, MMS_MAX_SIZE);

                // Send Mms
                totalParts = 1;
                if (fileUri != null) {
                    getBox(context).put(this);
                    smsManager.sendMultimediaMessage(
                            context.getApplicationContext(),
                            fileUri,
                            null,
                            configOverrides,
                            pendingIntent
                    );
                    return true;
                } else {
                    Log.e("GarleLia", "Error writing Mms data");
                    setStatus("Failed");
                    setDeliveredDate(new Date());
                    setStatusDelivered(false);
                    setResultCode(SmsManager.MMS_ERROR_IO_ERROR);
                    // A successful report with autoMark already saves the message through
                    // sendStatusReports, so a second put is needed only when the report fails.
                    if (!sendSelfStatusReport(context)) getBox(context).put(this);
                    return false;
                }
            } else {
                // divideMessage splits the text into pieces that each fit one SMS. There is one
                // sent PendingIntent per piece, and a delivery one too when required.
                ArrayList<String> pieces = smsManager.divideMessage(message);

                // Intent to monitor the results
                Context appContext = context.getApplicationContext();
                Intent receiverIntent = new Intent(appContext, SentReceiver.class);
                receiverIntent.setAction("SMS_SENT");
                receiverIntent.putExtra("EXTRA_MESSAGE_ID", iD);
                // Mutable, so that the platform can add the "errorCode" extra of a failed part.
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;

                ArrayList<PendingIntent> sentIntents = new ArrayList<>(pieces.size());
                ArrayList<PendingIntent> deliveryIntents = null;
                Intent deliveryIntent = null;

                if (requireDeliveryReport) {
                    deliveryIntents = new ArrayList<>(pieces.size());
                    appContext = context.getApplicationContext();
                    deliveryIntent = new Intent(appContext, DeliveryReceiver.class);
                    deliveryIntent.setAction("SMS_DELIVERED");
                    deliveryIntent.putExtra("EXTRA_MESSAGE_ID", iD);
                }

                // Each piece bumps count and uses it as its request code, e.g. count 5 with three
                // pieces gives codes 6, 7 and 8. A piece's sent and delivery intents share a code
                // but target different receivers.
                for (int i = 1; i <= pieces.size(); i++) {
                    count++;
                    sentIntents.add(PendingIntent.getBroadcast(context.getApplicationContext(), count, receiverIntent, flags));
                    if (deliveryIntent != null) {
                        deliveryIntents.add(PendingIntent.getBroadcast(context.getApplicationContext(), count, deliveryIntent, flags));
                    }
                }

                // Send SMS
                totalParts = pieces.size();
                getBox(context).put(this);
                smsManager.sendMultipartTextMessage(number, null, pieces, sentIntents, deliveryIntents);
                return true;
            }
        } catch (Exception e) {
            setStatus("Failed");
            setDeliveredDate(new Date());
            setStatusDelivered(false);
            setResultCode(APP_ERROR);
            if (!sendSelfStatusReport(context)) getBox(context).put(this);
            return false;
        }
    }

    /**
     * Called once every part has been sent: the campaign's next message may go.
     */
    public final void processed(Context context) {
        GetCampaignsService.processed(iD);
    }

    /**
     * Reports this message alone to its own server with autoMark on, so an accepted report also
     * sets statusDelivered and saves the message. The outcome is only logged.
     */
    public final boolean sendSelfStatusReport(Context context) {
        ArrayList<Message> temp = new ArrayList<>();
        temp.add(this);

        boolean status = sendStatusReport(context, getServer(), temp, true);
        if (status) {
            Log.d("GarleLia", String.format("Status report of Message #%d sent successfully.", iD));
        } else {
            Log.d("GarleLia", String.format("Unable to send status report of Message #%d.", iD));
        }

        return status;
    }

    /**
     * Returns true only when the HTTP call succeeds and the response body reports success. An HTTP
     * error, a null body, a failed result or an IOException gives false. With autoMark, success
     * also marks the reported messages as delivered to the server.
     */
    public static boolean sendStatusReport(Context context, String server, List<Message> sms, boolean autoMark) {
        // The messages are serialised to one JSON string with Common's serializer and posted
        // through the web service for that server. execute blocks the calling thread until the
        // reply arrives.
        retrofit2.Call<JsonResponse> call = Common.getWebService(server).sendStatusReport(Common.getSerializer().toJson(sms));

        try {
            retrofit2.Response<JsonResponse> response = call.execute();
            if (response.isSuccessful()) {
                JsonResponse body = response.body();
                if (body != null) {
                    if (body.getSuccess()) {
                        // runInTx makes marking every reported message a single store transaction.
                        if (autoMark) Common.getStore(context).runInTx(() -> sendStatusReports(context, sms));
                        return true;
                    }
                    Log.d("GarleLia", "sendStatusReport: " + body.getError().getMessage());
                }
            } else {
                Log.d("GarleLia", String.format("sendStatusReport: %d %s", response.code(), response.message()));
            }
        } catch (IOException e) {
            Log.d("GarleLia", "sendStatusReport: " + e.getMessage());
        }

        return false;
    }

    public final void setDeliveredDate(Date deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public final void setDeliveredParts(int deliveredParts) {
        this.deliveredParts = deliveredParts;
    }

    public final void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public final void setRequireDeliveryReport(boolean requireDeliveryReport) {
        this.requireDeliveryReport = requireDeliveryReport;
    }

    public final void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public final void setSentParts(int sentParts) {
        this.sentParts = sentParts;
    }

    public final void setServer(String server) {
        this.server = server;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setStatusDelivered(boolean statusDelivered) {
        this.statusDelivered = statusDelivered;
    }

    /**
     * Forces the text path in send, whatever type the server supplied.
     */
    public final void setTypeSms() {
        type = "sms";
    }

    public final String getAttachments() {
        return attachments;
    }

    public final Date getDeliveredDate() {
        return deliveredDate;
    }

    public final int getDeliveredParts() {
        return deliveredParts;
    }

    public final Integer getDeviceID() {
        return deviceID;
    }

    public final Integer getErrorCode() {
        return errorCode;
    }

    public final String getGroupID() {
        return groupID;
    }

    public final String getMessage() {
        return message;
    }

    public final String getNumber() {
        return number;
    }

    public final Integer getResultCode() {
        return resultCode;
    }

    public final Date getSentDate() {
        return sentDate;
    }

    public final int getSentParts() {
        return sentParts;
    }

    public final String getServer() {
        return server;
    }

    public final Integer getSimSlot() {
        return simSlot;
    }

    public final String getStatus() {
        return status;
    }

    /**
     * Stays 0 until send sets it.
     */
    public final int getTotalParts() {
        return totalParts;
    }

    public final String getType() {
        return type;
    }

    public final Integer getUserID() {
        return userID;
    }

    public final boolean isRequireDeliveryReport() {
        return requireDeliveryReport;
    }

    public final boolean isStatusDelivered() {
        return statusDelivered;
    }
}
