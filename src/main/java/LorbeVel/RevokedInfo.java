package LorbeVel;

/**
 * OCSP RevokedInfo (RFC 6960): when the certificate was revoked and, when given, why (a CRL reason
 * code; -1 when absent).
 */
class RevokedInfo {
   public String revocationTime = "";
   public int revocationReason = -1;

   /** Reads the element with the given (implicit) tag. */
   public void read(DerReader reader, int tag) {
      reader.beginTag(tag);
      revocationTime = reader.readTime();
      if (reader.hasMore() && reader.peekTag() == 0xA0) {
         reader.beginTag(0xA0);
         revocationReason = reader.readInt();
         reader.endTag();
      }
      reader.endTag();
   }
}
