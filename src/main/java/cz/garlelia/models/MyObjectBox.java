/*
 * Builds the ObjectBox store builder for two entities. getModel serialises the schema of Message
 * and ReceivedMessage to a byte array, covering entity ids, property ids and last-used ids
 * together with their long unique ids. builder wraps that array and registers Message_ and
 * ReceivedMessage_. The ids written here must match the Property ids in those classes and in the
 * cursors that use them.
 */
package cz.garlelia.models;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

@SuppressWarnings("ALL")
public class MyObjectBox {

    @SuppressWarnings("rawtypes")
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Message_.__INSTANCE);
        builder.entity(ReceivedMessage_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id is 2, with the same uid as ReceivedMessage below. No indexes or
        // relations are declared, so both of those counters stay 0.
        modelBuilder.lastEntityId(2, 2117809771121359382L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);
        // Entities are added one after another. Each build method ends with entityDone, which
        // closes that entity before the next one begins.
        buildEntityMessage(modelBuilder);
        buildEntityReceivedMessage(modelBuilder);
        return modelBuilder.build();
    }

    // Property type codes: 1 boolean, 5 int, 6 long, 9 string, 10 date
    private static void buildEntityMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Message");
        // Entity id 1 and property ids 1 to 20 mirror Message_. lastPropertyId reuses the id and
        // uid of type, the highest property.
        entityBuilder.id(1, 5837124904672132984L).lastPropertyId(20, 4992331329782010043L);
        entityBuilder.flags(1);
        // iD comes first here as property 1, matching ordinal 0 in Message_.
        entityBuilder.property("iD", 6).id(1, 6856563929013611960L).flags(131);
        entityBuilder.property("number", 9).id(2, 500813394466764050L);
        entityBuilder.property("message", 9).id(3, 1774517610859323447L);
        entityBuilder.property("attachments", 9).id(4, 217831275753892526L);
        entityBuilder.property("deviceID", 5).id(5, 2478310129314073992L).flags(2);
        entityBuilder.property("userID", 5).id(6, 7996608964386505477L).flags(2);
        entityBuilder.property("simSlot", 5).id(7, 6368207161942212164L).flags(2);
        entityBuilder.property("groupID", 9).id(8, 9125870753222855792L);
        entityBuilder.property("status", 9).id(9, 4332296262153674162L);
        entityBuilder.property("sentDate", 10).id(10, 8350424595527667537L);
        entityBuilder.property("deliveredDate", 10).id(11, 3533279134387099540L);
        entityBuilder.property("resultCode", 5).id(12, 5548695652082136989L).flags(2);
        entityBuilder.property("errorCode", 5).id(13, 2106754860556885018L).flags(2);
        entityBuilder.property("statusDelivered", 1).id(14, 4682172055873515561L);
        entityBuilder.property("server", 9).id(15, 8818081221061915029L);
        entityBuilder.property("requireDeliveryReport", 1).id(16, 4627062374626897038L);
        entityBuilder.property("sentParts", 5).id(17, 841256872072234545L);
        entityBuilder.property("deliveredParts", 5).id(18, 890226282998508578L);
        entityBuilder.property("totalParts", 5).id(19, 2702993309375894241L);
        entityBuilder.property("type", 9).id(20, 4992331329782010043L);
        entityBuilder.entityDone();
    }

    private static void buildEntityReceivedMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ReceivedMessage");
        // Entity id 2, with lastPropertyId 8 taken from server, the last property listed.
        entityBuilder.id(2, 2117809771121359382L).lastPropertyId(8, 3481123148352496320L);
        entityBuilder.flags(1);
        entityBuilder.property("number", 9).id(1, 4135400765280158552L);
        entityBuilder.property("message", 9).id(2, 6716042270402920859L);
        entityBuilder.property("simSlot", 5).id(3, 3025107993366281067L).flags(2);
        entityBuilder.property("userID", 5).id(4, 1332384769520631108L).flags(2);
        entityBuilder.property("sentDate", 10).id(5, 8554052268242037101L);
        entityBuilder.property("receivedDate", 10).id(6, 8920037636123931207L);
        // Here iD is property 7, listed after the date fields, which matches its ordinal 6 and id
        // 7 in ReceivedMessage_. Its flags differ from those of the Message id property.
        entityBuilder.property("iD", 6).id(7, 8359125403435565553L).flags(3);
        entityBuilder.property("server", 9).id(8, 3481123148352496320L);
        entityBuilder.entityDone();
    }

}
