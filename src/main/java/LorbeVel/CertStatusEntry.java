package LorbeVel;

import java.util.Vector;

/**
 * One certificate status entry read from DER input.
 */
class CertStatusEntry
{
   public CertId certId = new CertId();
   public int statusType;
   public String thisUpdate = "";
   public String nextUpdate = null;
   public Vector<TaggedField> extensions = null;

   public RevokedInfo revokedInfo = null;
  
   public void readFrom(DerReader reader)
   {
      int cert_status_tag;
      
      reader.beginSequence();

      certId.read(reader);

      cert_status_tag = reader.peekTag();
      // The context tag chooses the status: 0x80 good, 0xA1 revoked, 0x82 unknown; any other tag
      // fails with error 446.
      if (cert_status_tag == 0x80)
      {
         reader.beginTag(cert_status_tag);
         reader.endTag();
         statusType = 0; // good
      }
      else if (cert_status_tag == 0xA1)
      {
         statusType = 1; // revoked
         revokedInfo = new RevokedInfo();
         revokedInfo.read(reader, cert_status_tag);
      }
      else if (cert_status_tag == 0x82)
      {
         reader.beginTag(cert_status_tag);
         reader.endTag();
         statusType = 2; // unknown
      }
      else
         throw new SshException(446, "Unsupported CertStatus type " + cert_status_tag);
      
      // thisUpdate is required; nextUpdate and extensions are optional and read in that order.
      thisUpdate = reader.readTime();
      if (reader.hasMore())
      {
         cert_status_tag = reader.peekTag();
         if (cert_status_tag == 0xA0)
         {
            reader.beginTag(cert_status_tag);
            nextUpdate = reader.readTime();
            reader.endTag();
         }
         if (reader.hasMore())
            cert_status_tag = reader.peekTag();
         
         if (cert_status_tag == 0xA1)
         {
            reader.beginTag(cert_status_tag);
            extensions = new Vector<TaggedField>();
            TaggedField.readAll(reader, extensions);
            reader.endTag();
         }
      }

      reader.endSequence();
   }
}
