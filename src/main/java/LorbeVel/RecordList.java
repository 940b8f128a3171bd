package LorbeVel;

import java.util.Vector;

/**
 * A DER SEQUENCE (tag 48) whose content is read as a run of CompositeCodec elements.
 */
class RecordList extends Asn1Element
{
   Vector elements = new Vector();

   public RecordList()
   {
       tag = 48;
   }

   protected int decodeContent(byte[] buffer, int offset)
   {
      int i = offset;

      // Reads elements until the end of the buffer, so nothing may follow this sequence's content
      // in the same buffer.
      while( i < buffer.length )
      {
         CompositeCodec e = new CompositeCodec();

         i = e.decodeAt(buffer, i);
         elements.add(e);
      }
      return finishDecode(buffer, i);
   }

   public void encode(DerOutput buffer) throws SshException
   {
      // Children are encoded into a separate buffer first so the tag and length can wrap their
      // full length.
      DerOutput out = new DerOutput();

      for(int i = 0; i < elements.size(); i++)
         ((CompositeCodec)elements.get(i)).writeTo(out);
      out.wrapWithTag(tag);
      buffer.write(out.toByteArray());
   }
}
