package cz.garlelia.services;

import android.app.IntentService;

/**
 * Base of the sync services: the platform's IntentService handles each intent on a worker thread.
 */
public abstract class MyIntentService extends IntentService {
    public MyIntentService(String name) {
        super(name);
    }
}
