package LorbeVel;

/**
 * Constants of the OFTP session commands.
 */
class ProtocolConstants
{
    /** The carriage return that ends a command's fields (e.g. ESIDCR). */
    public static final byte FIELD_END = 0x0D;
}
