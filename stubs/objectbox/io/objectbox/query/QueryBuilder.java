// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.Map;
import java.util.function.Predicate;

/** Conditions on stored rows (property id -> value), all of which must hold. */
public class QueryBuilder<T> {
    public enum StringOrder { CASE_INSENSITIVE, CASE_SENSITIVE }

    private final Box<T> box;
    private Predicate<Map<Integer, Object>> match = row -> true;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public QueryBuilder<T> equal(Property<T> property, String value, StringOrder order) {
        match = match.and(row -> same((String) row.get(property.id), value, order));
        return this;
    }

    /** An absent (null) string matches neither equal nor notEqual, as in ObjectBox. */
    public QueryBuilder<T> notEqual(Property<T> property, String value, StringOrder order) {
        match = match.and(row -> row.get(property.id) != null && !same((String) row.get(property.id), value, order));
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        match = match.and(row -> row.get(property.id) instanceof Long && (Long) row.get(property.id) == value);
        return this;
    }

    /** Booleans are stored as 1 or 0. */
    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return equal(property, value ? 1 : 0);
    }

    public Query<T> build() {
        return new Query<>(box, match);
    }

    private static boolean same(String stored, String value, StringOrder order) {
        if (stored == null) return false;
        return order == StringOrder.CASE_INSENSITIVE ? stored.equalsIgnoreCase(value) : stored.equals(value);
    }
}
