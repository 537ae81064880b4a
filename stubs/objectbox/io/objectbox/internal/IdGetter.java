// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T entity);
}
