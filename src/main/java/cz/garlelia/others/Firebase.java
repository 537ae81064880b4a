/*
 * Fetches the Firebase Cloud Messaging token synchronously: Tasks.await blocks the calling thread,
 * so it must not run on the main thread, and a failed task's exception is thrown.
 */
package cz.garlelia.others;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class Firebase {
    public static String getCloudMessagingToken() throws Exception {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        Task<String> task = firebaseMessaging.getToken();

        Tasks.await(task);

        String
                token = null;

        if (task.isSuccessful())
            token = task.getResult();
        else if (task.getException() != null)
            throw task.getException();

        return token;
    }
}
