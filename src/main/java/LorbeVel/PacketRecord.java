package LorbeVel;

import java.util.Vector;

/**
 * Decoded record.
 */
class PacketRecord
{
    /**
     * Version of the record.
     */
    public int version = 3;

    /**
     * Header of the record.
     */
    public BlockHeader header =
        new BlockHeader();

    /**
     * Payload of the record.
     */
    public byte[] payload = null;

    /**
     * Key information.
     */
    public PayloadBuffer keyInfo = new PayloadBuffer();

    /**
     * Entries of the record.
     */
    public Vector<HeaderEncoder> entries =
        new Vector();

    /**
     * Decode.
     */
    public void decode(DerReader con, int tag) {
        con.beginTag(tag);
        version = con.readInteger();
        con.beginTag(0xA0 /*[0]*/);
        header.decode(con);
        con.endTag();
        con.beginTag(0xA1 /*[1]*/);
        payload = con.readOctetString();
        con.endTag();
        keyInfo.decode(con);
        con.beginSequence();
        while (con.hasMore()) {
            HeaderEncoder entry = new HeaderEncoder();
            entry.encodeTo(con);
            entries.add(entry);
        }
        con.endSequence();
        con.endTag();
    }
}
