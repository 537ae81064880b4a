// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Rows of one entity: id -> (property id -> value), longs for all integral values and dates. */
public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> entityInfo;
    private final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    /** Writes through the entity's own cursor, which hands its values to Cursor's collect calls. */
    public long put(T entity) {
        synchronized (store) {
            return entityInfo.getCursorFactory().createCursor(new Transaction(), 0, store).put(entity);
        }
    }

    /** Key 0 takes the next id after the highest one stored; any other key is kept. */
    long store(long key, Map<Integer, Object> row) {
        if (key == 0) key = rows.isEmpty() ? 1 : rows.lastKey() + 1;
        row.put(entityInfo.getIdProperty().id, key);
        rows.put(key, row);
        return key;
    }

    public T get(long id) {
        synchronized (store) {
            Map<Integer, Object> row = rows.get(id);
            return row != null ? read(row) : null;
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    public void remove(T entity) {
        remove(entityInfo.getIdGetter().getId(entity));
    }

    public void remove(long id) {
        synchronized (store) {
            rows.remove(id);
        }
    }

    /** Matching rows in id order; a limit of 0 means no limit. */
    public List<T> find(Predicate<Map<Integer, Object>> match, long offset, long limit) {
        synchronized (store) {
            return rows.values().stream().filter(match).skip(offset)
                    .limit(limit == 0 ? Long.MAX_VALUE : limit).map(this::read).collect(Collectors.toList());
        }
    }

    private T read(Map<Integer, Object> row) {
        try {
            Constructor<T> constructor = entityInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : entityInfo.getAllProperties()) {
                Object value = row.get(property.id);
                if (value == null) continue;
                Field field = entityInfo.getEntityClass().getDeclaredField(property.name);
                field.setAccessible(true);
                field.set(entity, convert(value, field.getType()));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == Date.class) return new Date((Long) value);
        if (type == boolean.class || type == Boolean.class) return (Long) value != 0;
        if (type == int.class || type == Integer.class) return (int) (long) (Long) value;
        return value;
    }
}
