// Stand-in for Google Play services' Tasks: the stand-in tasks are complete when handed out.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() { }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> T await(Task<T> task) throws ExecutionException {
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
