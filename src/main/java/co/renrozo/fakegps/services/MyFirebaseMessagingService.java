/*
 * Receives Firebase push messages and forwards the "client_key" value from a non-empty data
 * payload to the current InternalBroadcast, if one exists.
 */
package co.renrozo.fakegps.services;

import co.renrozo.fakegps.InternalBroadcast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FakeGPS";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // A data payload without "client_key" yields null here, and that null is still
            // forwarded.
            String newToken = remoteMessage.getData().get("client_key");

            InternalBroadcast broadcast = InternalBroadcast.getBroadcast();
            // With no broadcast available the key is dropped, not stored for later.
            if(broadcast != null) {
                broadcast.onReceivedToken(newToken);
            }
        }
    }
}
