package LorbeVel;

/**
 * The owner of a SocketSession: gets the requests its connections receive (the GET path, or "/"
 * and a POST body) and lets their events run while it waits.
 */
interface CallbackReceiver {
    void processEvents();

    void sendMessage(String connectionId, String path, String body);
}
