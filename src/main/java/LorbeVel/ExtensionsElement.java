package LorbeVel;

class ExtensionsElement extends BlockSequence {
   public ExtensionsElement() {
      // 48 is the DER SEQUENCE tag used as the wrapper.
      this.tag = 48;
   }

   /**
    * Each entry is encoded into a buffer before it is wrapped with the tag, so any non-entry fails
    * before anything reaches the output.
    */
   public void encodeEntries(DerOutput output) throws SshException {
      DerOutput content = new DerOutput();

      for(int i = 0; i < this.blocks.size(); ++i) {
         if (!(this.blocks.get(i) instanceof ExtensionEntry)) {
            throw new SshException(222, "Type validation error in Extensions.");
         }

         ((ExtensionEntry)this.blocks.get(i)).encode(content);
      }

      content.wrap(this.tag);
      output.write(content.toByteArray());
   }

   protected Asn1Element createBlock() {
      return new ExtensionEntry();
   }
}
