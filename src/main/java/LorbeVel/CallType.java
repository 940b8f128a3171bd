package LorbeVel;

/**
 * Kinds of call that can be issued.
 */
public enum CallType {
    CALL_OPERATION, CALL_TABLE_META, CALL_TABLE_DATA, CALL_DISCONNECT, CALL_CONNECT, CALL_INFO;

}
