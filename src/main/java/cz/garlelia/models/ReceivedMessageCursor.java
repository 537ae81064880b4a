/*
 * Writes ReceivedMessage entities into ObjectBox. The factory builds a cursor for each native
 * handle, and put() sends every field in a single collect call, then stores the returned id on the
 * entity through setID. The cached property ids come from ReceivedMessage_.
 */
package cz.garlelia.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class ReceivedMessageCursor extends Cursor<ReceivedMessage> {
    static final class Factory implements CursorFactory<ReceivedMessage> {
        @Override
        public Cursor<ReceivedMessage> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new ReceivedMessageCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final ReceivedMessage_.ReceivedMessageIdGetter ID_GETTER = ReceivedMessage_.__ID_GETTER;

    /**
     * Property ids from ReceivedMessage_, for example number is 1 and server is 8. A 0 in their
     * place marks a null field.
     */
    private final static int __ID_number = ReceivedMessage_.number.id;
    private final static int __ID_message = ReceivedMessage_.message.id;
    private final static int __ID_simSlot = ReceivedMessage_.simSlot.id;
    private final static int __ID_userID = ReceivedMessage_.userID.id;
    private final static int __ID_sentDate = ReceivedMessage_.sentDate.id;
    private final static int __ID_receivedDate = ReceivedMessage_.receivedDate.id;
    private final static int __ID_server = ReceivedMessage_.server.id;

    public ReceivedMessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ReceivedMessage_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ReceivedMessage entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(ReceivedMessage entity) {
        // With only eight properties everything fits in one call. That call therefore carries both
        // PUT_FLAG_FIRST and PUT_FLAG_COMPLETE, plus the id, which is 0 when getID() is null.
        Long id = entity.getID();
        String number = entity.getNumber();
        int __id1 = number != null ? __ID_number : 0;
        String message = entity.getMessage();
        int __id2 = message != null ? __ID_message : 0;
        String server = entity.getServer();
        int __id7 = server != null ? __ID_server : 0;
        Date sentDate = entity.getSentDate();
        int __id5 = sentDate != null ? __ID_sentDate : 0;
        Date receivedDate = entity.getReceivedDate();
        int __id6 = receivedDate != null ? __ID_receivedDate : 0;
        Integer simSlot = entity.getSimSlot();
        int __id3 = simSlot != null ? __ID_simSlot : 0;
        // simSlot goes in a long slot and userID in an int slot; each is unboxed only when
        // non-null.
        long __idVal3 = __id3 != 0 ? simSlot : 0L;
        Integer userID = entity.getUserID();
        int __id4 = userID != null ? __ID_userID : 0;
        int __idVal4 = __id4 != 0 ? userID : 0;

        // The slots are three strings and one unused slot, then sentDate and receivedDate as epoch
        // milliseconds, then simSlot. userID follows, and the remaining int, float and double
        // slots are left at 0.
        long insertedId = collect313311(
                cursor, id != null ? id : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, number, __id2, message, __id7, server, 0, null,
                __id5, sentDate != null ? sentDate.getTime() : 0, __id6, receivedDate != null ? receivedDate.getTime() : 0,
                __id3, __idVal3, __id4, __idVal4, 0, 0, 0, 0, 0, 0.f, 0, 0.d
        );
        entity.setID(insertedId);
        return insertedId;
    }
}
