package LorbeVel;

/**
 * The session object a link state is kept for; it holds nothing of its own.
 */
interface EncodedMessage {
}
