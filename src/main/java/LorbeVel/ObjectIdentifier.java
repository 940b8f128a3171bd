package LorbeVel;

/**
 * ASN.1 OBJECT IDENTIFIER with tag 6, held as a dotted decimal string.
 */
class ObjectIdentifier extends Asn1Element
{
    String oid;
    
    public ObjectIdentifier() {
        this.tag = 6;
    }
    
    @Override
    public void encode(final DerOutput derOutput) throws SshException {
        derOutput.writeObjectId(this.oid, this.tag);
    }
    
    @Override
    protected void decodeOid() {
        this.oid = formatOid(this.decodeSubIds());
    }
    
    /**
     * Base-128 subidentifiers, high bit meaning continuation. Slot 0 is kept free so the first two
     * arcs can be split into it.
     */
    private int[] decodeSubIds() throws SshException {
        int count = 1;
        final int[] buffer = new int[255];
        if (this.length == 0) {
            throw new SshException(446, "Error decoding.");
        }
        int i = 0;
        int offset = 0;
        while (i < this.length) {
            int value = 0;
            int octet;
            do {
                octet = (this.content[offset++] & 0xFF);
                // Rejects a value that would overflow 32 bits on the next 7-bit shift.
                if ((value & 0xFE000000) != 0x0) {
                    throw new SshException(446, "Error decoding: subidentifier too long.");
                }
                value = (value << 7) + (octet & 0xFFFFFF7F);
                ++i;
            } while ((octet & 0x80) != 0x0);
            if (count == 255) {
                throw new SshException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            buffer[count++] = value;
        }
        final int[] subIds = new int[count];
        System.arraycopy(buffer, 0, subIds, 0, count);
        // the first subidentifier carries the first two arcs
        final int firstSubId = subIds[1];
        subIds[0] = Math.min(2, firstSubId / 40);
        subIds[1] = firstSubId - subIds[0] * 40;
        return subIds;
    }
    
    private static String formatOid(final int[] array) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0, length = array.length; i < length; ++i) {
            // Arcs are printed as unsigned 32-bit values.
            sb.append(0xFFFFFFFFL & (long)array[i]);
            if (i < length - 1) {
                sb.append('.');
            }
        }
        return sb.toString();
    }
}
