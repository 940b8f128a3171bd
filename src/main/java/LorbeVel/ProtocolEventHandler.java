package LorbeVel;

/**
 * The owner of a TransferSession: gets its protocol events and approves requests (flags[0]).
 */
interface ProtocolEventHandler {
    void notifyEvent(int code, String message, String name);

    void notifyCode(int code, String name);

    void requestApproval(String name, boolean[] flags);
}
