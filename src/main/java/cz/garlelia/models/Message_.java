/*
 * Describes the Message entity to ObjectBox: its name, entity id 1, Java class, the ordered
 * properties with their ids and types, which property is the id, how to read that id from an
 * object, and which factory builds its cursor. MessageCursor reads property ids from here, and
 * MyObjectBox declares the same ids in the stored model, so all three must agree.
 */
package cz.garlelia.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class Message_ implements EntityInfo<Message> {

    public static final String __DB_NAME = "Message";

    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "Message";

    public static final Class<Message> __ENTITY_CLASS = Message.class;

    public static final CursorFactory<Message> __CURSOR_FACTORY = new MessageCursor.Factory();

    /**
     * Shared with MessageCursor, whose getId delegates to it.
     */
    @SuppressWarnings("unused")
    static final MessageIdGetter __ID_GETTER = new MessageIdGetter();

    /**
     * Must be initialised before the properties below, which pass it as their entity. Static
     * fields run in textual order, so moving it lower would leave them holding null.
     */
    public final static Message_ __INSTANCE = new Message_();

    /**
     * Each Property takes the entity, its ordinal in __ALL_PROPERTIES, its property id, its Java
     * type and its name. iD is flagged as the id property, with ordinal 0 and id 1, and every
     * later id is its ordinal plus one.
     */
    public final static Property<Message> iD = new Property<>(__INSTANCE, 0, 1, Long.class, "iD", true,
            "iD");

    public final static Property<Message> number = new Property<>(__INSTANCE, 1, 2, String.class, "number");

    public final static Property<Message> message = new Property<>(__INSTANCE, 2, 3, String.class, "message");

    public final static Property<Message> attachments = new Property<>(__INSTANCE, 3, 4, String.class, "attachments");

    public final static Property<Message> deviceID = new Property<>(__INSTANCE, 4, 5, Integer.class, "deviceID");

    public final static Property<Message> userID = new Property<>(__INSTANCE, 5, 6, Integer.class, "userID");

    public final static Property<Message> simSlot = new Property<>(__INSTANCE, 6, 7, Integer.class, "simSlot");

    public final static Property<Message> groupID = new Property<>(__INSTANCE, 7, 8, String.class, "groupID");

    public final static Property<Message> status = new Property<>(__INSTANCE, 8, 9, String.class, "status");

    public final static Property<Message> sentDate = new Property<>(__INSTANCE, 9, 10, Date.class, "sentDate");

    public final static Property<Message> deliveredDate = new Property<>(__INSTANCE, 10, 11, Date.class, "deliveredDate");

    public final static Property<Message> resultCode = new Property<>(__INSTANCE, 11, 12, Integer.class, "resultCode");

    public final static Property<Message> errorCode = new Property<>(__INSTANCE, 12, 13, Integer.class, "errorCode");

    /**
     * statusDelivered, requireDeliveryReport and the three part counters use primitive types, so
     * they can never be null, while the Integer and Date fields may be.
     */
    public final static Property<Message> statusDelivered = new Property<>(__INSTANCE, 13, 14, boolean.class, "statusDelivered");

    public final static Property<Message> server = new Property<>(__INSTANCE, 14, 15, String.class, "server");

    public final static Property<Message> requireDeliveryReport = new Property<>(__INSTANCE, 15, 16, boolean.class, "requireDeliveryReport");

    public final static Property<Message> sentParts = new Property<>(__INSTANCE, 16, 17, int.class, "sentParts");

    public final static Property<Message> deliveredParts = new Property<>(__INSTANCE, 17, 18, int.class, "deliveredParts");

    public final static Property<Message> totalParts = new Property<>(__INSTANCE, 18, 19, int.class, "totalParts");

    public final static Property<Message> type = new Property<>(__INSTANCE, 19, 20, String.class, "type");

    /**
     * The order matches each property's ordinal, from iD at 0 to type at 19. The array is built
     * after all of them, so no entry is null.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Message>[] __ALL_PROPERTIES = new Property[]{
            iD,
            number,
            message,
            attachments,
            deviceID,
            userID,
            simSlot,
            groupID,
            status,
            sentDate,
            deliveredDate,
            resultCode,
            errorCode,
            statusDelivered,
            server,
            requireDeliveryReport,
            sentParts,
            deliveredParts,
            totalParts,
            type
    };

    public final static Property<Message> __ID_PROPERTY = iD;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<Message> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Message>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Message> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Message> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Message> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Maps a null iD to 0, which is also the id the cursor passes for an object not yet stored.
     */
    @SuppressWarnings("unchecked")
    static final class MessageIdGetter implements IdGetter<Message> {
        @Override
        public long getId(Message object) {
            Long id = object.iD;
            return id != null ? id : 0;
        }
    }
}
