package LorbeVel;

/**
 * Enum used to maintain handshake state.
 */
enum HandshakeState {
    /** Handshake is idle in this state. */
    IDLE_STATE,
    /** Waiting for a client hello message. */
    WAIT_CLIENT_HELLO_STATE,
    /** A client hello message has been received. */
    RECV_CLIENT_HELLO_STATE,
    /** A server hello message has been sent. */
    SENT_SERVER_HELLO_STATE,
    /** A key change message has been received. */
    RECV_KEY_CHANGE_STATE,
    /** Handshake is done. */
    HAND_SHAKE_DONE_STAGE,
    /** MySQL protocol: the server greeting with the scramble has been sent. */
    SentScramble,
    /** MySQL protocol: the client was asked to switch its authentication method. */
    AuthSwitch,
    /** MySQL protocol: the client is authenticated. */
    Authenticated
}
