/*
 * Writes Message entities into an ObjectBox store. The factory builds a cursor for each native
 * cursor handle, and each cursor maps the entity's fields to property ids read from Message_.
 * put() streams the fields to the native side in three collect calls, then writes the assigned id
 * back into the entity. The cached ids must stay in step with Message_ and with the model in
 * MyObjectBox.
 */
package cz.garlelia.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class MessageCursor extends Cursor<Message> {
    /**
     * Handed out through Message_.__CURSOR_FACTORY, so the store can build a cursor for a
     * transaction.
     */
    static final class Factory implements CursorFactory<Message> {
        @Override
        public Cursor<Message> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new MessageCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final Message_.MessageIdGetter ID_GETTER = Message_.__ID_GETTER;

    /**
     * Property ids are read once from Message_; for example __ID_number is 2. Passing 0 in place
     * of one of them leaves that slot without a value.
     */
    private final static int __ID_number = Message_.number.id;
    private final static int __ID_message = Message_.message.id;
    private final static int __ID_attachments = Message_.attachments.id;
    private final static int __ID_deviceID = Message_.deviceID.id;
    private final static int __ID_userID = Message_.userID.id;
    private final static int __ID_simSlot = Message_.simSlot.id;
    private final static int __ID_groupID = Message_.groupID.id;
    private final static int __ID_status = Message_.status.id;
    private final static int __ID_sentDate = Message_.sentDate.id;
    private final static int __ID_deliveredDate = Message_.deliveredDate.id;
    private final static int __ID_resultCode = Message_.resultCode.id;
    private final static int __ID_errorCode = Message_.errorCode.id;
    private final static int __ID_statusDelivered = Message_.statusDelivered.id;
    private final static int __ID_server = Message_.server.id;
    private final static int __ID_requireDeliveryReport = Message_.requireDeliveryReport.id;
    private final static int __ID_sentParts = Message_.sentParts.id;
    private final static int __ID_deliveredParts = Message_.deliveredParts.id;
    private final static int __ID_totalParts = Message_.totalParts.id;
    private final static int __ID_type = Message_.type.id;

    public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Message_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Message entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Each null reference field swaps its property id for 0. Integer fields are unboxed only when
     * that id is non-zero, so a null deviceID never throws. For example, a message with number set
     * and message null sends __id1 = 2 and __id2 = 0.
     */
    @Override
    public long put(Message entity) {
        String number = entity.getNumber();
        int __id1 = number != null ? __ID_number : 0;
        String message = entity.getMessage();
        int __id2 = message != null ? __ID_message : 0;
        String attachments = entity.getAttachments();
        int __id3 = attachments != null ? __ID_attachments : 0;
        String groupID = entity.getGroupID();
        int __id4 = groupID != null ? __ID_groupID : 0;

        // Sends the four strings number, message, attachments and groupID, and opens the put with
        // PUT_FLAG_FIRST; the id argument stays 0 until the last call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, number, __id2, message, __id3, attachments, __id4, groupID);

        String status = entity.getStatus();
        int __id5 = status != null ? __ID_status : 0;
        String server = entity.getServer();
        int __id15 = server != null ? __ID_server : 0;
        String type = entity.getType();
        int __id20 = type != null ? __ID_type : 0;
        Date sentDate = entity.getSentDate();
        int __id10 = sentDate != null ? __ID_sentDate : 0;
        Date deliveredDate = entity.getDeliveredDate();
        int __id11 = deliveredDate != null ? __ID_deliveredDate : 0;
        Integer deviceID = entity.getDeviceID();
        int __id6 = deviceID != null ? __ID_deviceID : 0;
        long __idVal6 = __id6 != 0 ? deviceID : 0;
        Integer userID = entity.getUserID();
        int __id7 = userID != null ? __ID_userID : 0;
        int __idVal7 = __id7 != 0 ? userID : 0;
        Integer simSlot = entity.getSimSlot();
        int __id8 = simSlot != null ? __ID_simSlot : 0;
        int __idVal8 = __id8 != 0 ? simSlot : 0;
        Integer resultCode = entity.getResultCode();
        int __id12 = resultCode != null ? __ID_resultCode : 0;
        int __idVal12 = __id12 != 0 ? resultCode : 0;

        // Middle call with no flags. It carries status, server and type as strings; sentDate and
        // deliveredDate as epoch milliseconds plus deviceID in the long slots; and userID, simSlot
        // and resultCode in the int slots. Unused slots pass 0.
        collect313311(
                cursor, 0, 0,
                __id5, status, __id15, server, __id20, type, 0, null,
                __id10, sentDate != null ? sentDate.getTime() : 0, __id11, deliveredDate != null ? deliveredDate.getTime() : 0,
                __id6, __idVal6, __id7, __idVal7, __id8, __idVal8, __id12, __idVal12,
                0, 0, 0, 0
        );
        Long id = entity.iD;

        Integer errorCode = entity.getErrorCode();
        int __id13 = errorCode != null ? __ID_errorCode : 0;
        long __idVal13 = __id13 != 0 ? errorCode : 0;

        // Closes the put with PUT_FLAG_COMPLETE and the entity's id, which is 0 when iD is null,
        // and gets back the stored id. Booleans go as 1 or 0, and the part counters are always
        // written because they are primitives.
        long insertedId = collect313311(
                cursor, id != null ? id : 0, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __id13, __idVal13,
                __ID_sentParts, entity.getSentParts(),
                __ID_deliveredParts, entity.getDeliveredParts(),
                __ID_totalParts, entity.getTotalParts(),
                __ID_statusDelivered, entity.isStatusDelivered() ? 1 : 0,
                __ID_requireDeliveryReport, entity.isRequireDeliveryReport() ? 1 : 0,
                0, 0,
                0, 0
        );

        // Stores the returned id on the entity so the object carries the id the store assigned.
        entity.iD = insertedId;
        return insertedId;
    }
}
