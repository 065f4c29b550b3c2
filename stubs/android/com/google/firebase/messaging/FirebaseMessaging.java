// Stand-in for Firebase's push client, since the push service cannot be reached here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "fcm-" + UUID.randomUUID();
    // Topics subscribed so far, for tests to read.
    public final List<String> topics = new CopyOnWriteArrayList<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Gives a random per-run token at once; Firebase's token task waits on its servers.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!topics.contains(topic)) topics.add(topic);
        return Tasks.forResult(null);
    }
}
