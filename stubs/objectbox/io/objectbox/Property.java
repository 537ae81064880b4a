// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox;

/** A stored property: rows are keyed by its id, entity fields are found by its name. */
public class Property<T> {
    public final int id;
    public final String name;
    public final Class<?> type;

    public Property(EntityInfo<T> entity, int ordinal, int id, Class<?> type, String name) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public Property(EntityInfo<T> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this(entity, ordinal, id, type, name);
    }
}
