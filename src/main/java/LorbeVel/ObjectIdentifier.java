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
        int n = 1;
        final int[] array = new int[255];
        if (this.length == 0) {
            throw new SshException(446, "Error decoding.");
        }
        int i = 0;
        int n2 = 0;
        while (i < this.length) {
            int n4 = 0;
            int n3;
            do {
                n3 = (this.content[n2++] & 0xFF);
                // Rejects a value that would overflow 32 bits on the next 7-bit shift.
                if ((n4 & 0xFE000000) != 0x0) {
                    throw new SshException(446, "Error decoding: subidentifier too long.");
                }
                n4 = (n4 << 7) + (n3 & 0xFFFFFF7F);
                ++i;
            } while ((n3 & 0x80) != 0x0);
            if (n == 255) {
                throw new SshException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            array[n++] = n4;
        }
        final int[] array2 = new int[n];
        System.arraycopy(array, 0, array2, 0, n);
        // the first subidentifier carries the first two arcs
        final int n5 = array2[1];
        array2[0] = Math.min(2, n5 / 40);
        array2[1] = n5 - array2[0] * 40;
        return array2;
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
