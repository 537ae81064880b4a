// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox.query;

import io.objectbox.Box;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query<T> implements AutoCloseable {
    private final Box<T> box;
    private final Predicate<Map<Integer, Object>> match;

    Query(Box<T> box, Predicate<Map<Integer, Object>> match) {
        this.box = box;
        this.match = match;
    }

    public List<T> find() {
        return find(0, 0);
    }

    /** Results in id order; a limit of 0 means no limit. */
    public List<T> find(long offset, long limit) {
        return box.find(match, offset, limit);
    }

    @Override
    public void close() {
    }
}
