/*
 * Describes the ReceivedMessage entity to ObjectBox: entity id 2, its class, eight properties with
 * their ordinals, ids and types, the id property, an id getter and the cursor factory.
 * ReceivedMessageCursor reads its property ids from here, and MyObjectBox declares the same ids,
 * so they must agree.
 */
package cz.garlelia.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class ReceivedMessage_ implements EntityInfo<ReceivedMessage> {
    public static final String __DB_NAME = "ReceivedMessage";
    
    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "ReceivedMessage";

    public static final Class<ReceivedMessage> __ENTITY_CLASS = ReceivedMessage.class;
    
    /**
     * Builds ReceivedMessageCursor instances for the store.
     */
    public static final CursorFactory<ReceivedMessage> __CURSOR_FACTORY = new ReceivedMessageCursor.Factory();
    
    @SuppressWarnings("unused")
    static final ReceivedMessageIdGetter __ID_GETTER = new ReceivedMessageIdGetter();

    
    /**
     * Declared before the properties that take it as their entity, because static fields
     * initialise in textual order.
     */
    public final static ReceivedMessage_ __INSTANCE = new ReceivedMessage_();

    
    /**
     * The arguments are entity, ordinal, property id, type and name. Each id is the ordinal plus
     * one; for example number is ordinal 0 with id 1.
     */
    public final static Property<ReceivedMessage> number =
            new Property<>(__INSTANCE, 0, 1, String.class, "number");

    public final static Property<ReceivedMessage> message =
            new Property<>(__INSTANCE, 1, 2, String.class, "message");

    public final static Property<ReceivedMessage> simSlot =
            new Property<>(__INSTANCE, 2, 3, Integer.class, "simSlot");

    public final static Property<ReceivedMessage> userID =
            new Property<>(__INSTANCE, 3, 4, Integer.class, "userID");
 
    public final static Property<ReceivedMessage> sentDate =
            new Property<>(__INSTANCE, 4, 5, Date.class, "sentDate");

    public final static Property<ReceivedMessage> receivedDate =
            new Property<>(__INSTANCE, 5, 6, Date.class, "receivedDate");

    /**
     * The id property sits seventh, at ordinal 6 with id 7, and is flagged by the extra true
     * argument.
     */
    public final static Property<ReceivedMessage> iD =
            new Property<>(__INSTANCE, 6, 7, Long.class, "iD", true, "iD");

    public final static Property<ReceivedMessage> server =
            new Property<>(__INSTANCE, 7, 8, String.class, "server");

    
    /**
     * Lists properties in ordinal order, so iD stays between receivedDate and server.
     */
    @SuppressWarnings("unchecked")
    public final static Property<ReceivedMessage>[] __ALL_PROPERTIES = new Property[]{
            number,
            message,
            simSlot,
            userID,
            sentDate,
            receivedDate,
            iD,
            server
    };
    
    public final static Property<ReceivedMessage> __ID_PROPERTY = iD;
    

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }
    
    @Override
    public Class<ReceivedMessage> getEntityClass() {
        return __ENTITY_CLASS;
    }
    
    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<ReceivedMessage>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ReceivedMessage> getIdProperty() {
        return __ID_PROPERTY;
    }
    
    @Override
    public IdGetter<ReceivedMessage> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ReceivedMessage> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id through getID() and turns null into 0, the same value the cursor sends for an
     * unsaved object.
     */
    @SuppressWarnings("unchecked")
    static final class ReceivedMessageIdGetter implements IdGetter<ReceivedMessage> {
        @Override
        public long getId(ReceivedMessage object) {
            Long id = object.getID();
            return id != null ? id : 0;
        }
    }
}
