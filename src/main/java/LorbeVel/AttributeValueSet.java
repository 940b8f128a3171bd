package LorbeVel;

/**
 * SET wrapper, tag 49 (0x31), whose elements are ChainedCodec blocks.
 */
class AttributeValueSet extends BlockSequence {
   byte[] encodedLength = null;
   /** Whether decode keeps the tag and length octets of the set in encodedLength. */
   boolean keepRawHeader = false;

   public AttributeValueSet() {
      this.tag = 49;
   }

   @Override
   public int decode(byte[] buffer, int start) throws SshException {
      int i = super.decode(buffer, start);
      // keep the raw tag and length bytes of the first decoded element
      if(this.keepRawHeader && this.encodedLength == null) {
         int j = buffer[start + 1] & 255;
         if((j & 128) > 0) {
            this.encodedLength = new byte[2 + (j & -129)];

            for(int k = 0; k < this.encodedLength.length; ++k) {
               this.encodedLength[k] = buffer[start + k];
            }
         } else {
            this.encodedLength = new byte[]{buffer[start], buffer[start + 1]};
         }
      }

      return i;
   }

   @Override
   public void encode(DerOutput out) throws SshException {
      DerOutput enc = new DerOutput();

      for(int i = 0; i < this.blocks.size(); ++i) {
         // Only ChainedCodec elements can be encoded; any other element type fails with error 222.
         if(!(this.blocks.get(i) instanceof ChainedCodec)) {
            throw new SshException(222, "Type validation error in SetOfAttributeValues.");
         }

         ((ChainedCodec)this.blocks.get(i)).encode(enc);
      }

      // The elements are encoded first so the outer tag and length can wrap the full content.
      enc.wrap(this.tag);
      out.write(enc.toByteArray());
   }

   @Override
   protected Asn1Element createBlock() {
      return new ChainedCodec();
   }
}
