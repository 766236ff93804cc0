/*
 * Relays a client key to at most one listener inside the process. getBroadcast lazily creates the
 * shared instance, a screen registers its OnDataChange, and onReceivedToken forwards the key to
 * it. Registering a listener replaces the previous one, and a key that arrives while no listener
 * is set is dropped.
 */
package co.renrozo.fakegps;

/**
 * Simple in-process broadcast for sending data between activities, services or fragments without IPC.
 */

public class InternalBroadcast {

    private static InternalBroadcast broadcast;
    private OnDataChange onDataChange;

    public static InternalBroadcast getBroadcast() {
        if (broadcast == null) {
            broadcast = new InternalBroadcast();
        }
        return broadcast;
    }


    public void setOnDataChange(OnDataChange onDataChange) {
        this.onDataChange = onDataChange;
    }

    public void onReceivedToken(String clientKey) {
        if (onDataChange != null) {
            onDataChange.onClientTokenReceived(clientKey);
        }
    }

    public interface OnDataChange {
        void onClientTokenReceived(String clientKey);
    }
}
