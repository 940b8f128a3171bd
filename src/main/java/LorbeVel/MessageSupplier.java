package LorbeVel;

/**
 * Gives the text of a log message only when it is to be written, so costly messages are built
 * only for enabled levels. May throw; the logger then drops the message.
 */
interface MessageSupplier
{
    String get() throws Exception;
}
