// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds one Box per entity class; every read and write locks this store. */
public class BoxStore {
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(List<EntityInfo<?>> entities) {
        for (EntityInfo<?> entityInfo : entities) {
            boxes.put(entityInfo.getEntityClass(), new Box<>(this, entityInfo));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        return box;
    }

    public synchronized void runInTx(Runnable runnable) {
        runnable.run();
    }
}
