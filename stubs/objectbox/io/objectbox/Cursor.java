// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the entity cursors. Their collect calls fill one row by property id (id 0 marks an absent
 * slot); PUT_FLAG_FIRST starts the row and PUT_FLAG_COMPLETE stores it under the key.
 */
public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 1 << 1;

    protected final long cursor;
    private final EntityInfo<T> entityInfo;
    private final BoxStore boxStore;
    private Map<Integer, Object> row = new HashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStore = boxStore;
    }

    public abstract long getId(T entity);

    public abstract long put(T entity);

    protected long collect400000(long cursor, long keyIfComplete, int flags, int idStr1, String v1,
                                 int idStr2, String v2, int idStr3, String v3, int idStr4, String v4) {
        return collect(keyIfComplete, flags, idStr1, v1, idStr2, v2, idStr3, v3, idStr4, v4);
    }

    protected long collect313311(long cursor, long keyIfComplete, int flags, int idStr1, String v1,
                                 int idStr2, String v2, int idStr3, String v3, int idBA4, byte[] v4,
                                 int idLong1, long vL1, int idLong2, long vL2, int idLong3, long vL3,
                                 int idInt1, int vI1, int idInt2, int vI2, int idInt3, int vI3,
                                 int idFloat, float vF, int idDouble, double vD) {
        return collect(keyIfComplete, flags, idStr1, v1, idStr2, v2, idStr3, v3, idBA4, v4,
                idLong1, vL1, idLong2, vL2, idLong3, vL3, idInt1, (long) vI1, idInt2, (long) vI2,
                idInt3, (long) vI3, idFloat, vF, idDouble, vD);
    }

    /** Takes (property id, value) pairs; returns the row's id once complete, else the key given. */
    private long collect(long key, int flags, Object... idsAndValues) {
        synchronized (boxStore) {
            if ((flags & PUT_FLAG_FIRST) != 0) row = new HashMap<>();
            for (int i = 0; i < idsAndValues.length; i += 2) {
                int id = (Integer) idsAndValues[i];
                if (id != 0) row.put(id, idsAndValues[i + 1]);
            }
            if ((flags & PUT_FLAG_COMPLETE) == 0) return key;
            return boxStore.boxFor(entityInfo.getEntityClass()).store(key, row);
        }
    }
}
