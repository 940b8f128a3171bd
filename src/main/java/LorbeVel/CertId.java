package LorbeVel;

/**
 * OCSP CertID (RFC 6960): the hash algorithm, the hashes of the issuer's name and public key, and
 * the certificate's serial number.
 */
class CertId {
   public PayloadBuffer hashAlgorithm = new PayloadBuffer();
   public byte[] issuerNameHash = ConfigurableProcessor.EMPTY_BYTES;
   public byte[] issuerKeyHash = ConfigurableProcessor.EMPTY_BYTES;
   public byte[] serialNumber = ConfigurableProcessor.EMPTY_BYTES;

   public CertId() {
      // Hash algorithm identifiers carry a NULL parameter.
      hashAlgorithm.parameterBytes = ConfigurableProcessor.EMPTY_BYTES;
   }

   public void read(DerReader reader) {
      reader.enterSequence();
      hashAlgorithm.decode(reader);
      issuerNameHash = reader.readOctetString();
      issuerKeyHash = reader.readOctetString();
      serialNumber = reader.readBytes();
      reader.exitSequence();
   }

   public void encode(DerWriter writer) {
      writer.beginSequence();
      hashAlgorithm.encode(writer);
      writer.writeOctetString(issuerNameHash);
      writer.writeOctetString(issuerKeyHash);
      writer.write(0x02, serialNumber);
      writer.endSequence();
   }
}
