package LorbeVel;

class HeaderCodec extends Asn1Element {
   Asn1Component headerCodec = new Asn1Component();
   Asn1Component bodyCodec = new Asn1Component();
   public HeaderCodec() {
      // 0x30 is the DER SEQUENCE tag.
      tag = 0x30;
   }
   
   @Override
   public void encode(DerOutput output) throws SshException {
      DerOutput subOutput = new DerOutput();
      // Header then body are encoded into a buffer first so the tag can be written with the full
      // content.
      headerCodec.encode(subOutput);
      bodyCodec.encode(subOutput);
      
      subOutput.writeTag(tag);
      output.write(subOutput.toByteArray());
   }
   
   @Override
   protected int parseLength(byte[] data, int contentOffset) {
      int ofs = contentOffset;
      ofs = headerCodec.decode(data, ofs);
      // Returns early with the current offset while a part is incomplete, so decoding can resume
      // with more data.
      if (!headerCodec.complete) {
         return ofs;
      }
      
      ofs = bodyCodec.decode(data, ofs);
      if (!bodyCodec.complete) {
         return ofs;
      }
      
      return parseValue(data, ofs);
   }
   
}
