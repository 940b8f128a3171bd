package LorbeVel;

import java.io.File;
import java.util.Vector;

public class Pkcs7CertificateReader extends CertificateStoreBase implements KeyStoreAccess {
   protected Pkcs7CertificateReader() {
   }

   @Override
   public void setEntry(int type, byte[] data, String password) {
      // type 11: data holds the path of the file to read
      if(type == 11) {
         String path = ByteUtil.bytesToString(data);
         File file = new File(path);
         if(!TimeSource.fileExists(path)) {
            throw new ParseException(303, "Could not open file (" + file.getName() + ").");
         }

         try {
            data = CertUtil.readFile(path);
         } catch (Exception e) {
            throw new ParseException(305, "Could not read file (" + file.getName() + ").");
         }
      }

      byte[] beginMarker = ByteUtil.stringToBytes("-----BEGIN PKCS7-----");
      byte[] endMarker = ByteUtil.stringToBytes("-----END PKCS7-----");
      // PEM form with the BEGIN PKCS7 header: the Base64 body lies between the header and the END
      // marker, with CR and LF trimmed at both edges.
      if (ByteBuffer2.regionMatches(beginMarker, 0, data, 0, beginMarker.length)) {
         int start = beginMarker.length;

         while(start < data.length && (data[start] == 13 || data[start] == 10)) {
            ++start;
         }

         int end = ByteBuffer2.indexOf(data, endMarker);
         if (end < 0) {
            throw new ParseException(0, "Cannot find \'-----END PKCS7-----\' in the P7B file.");
         }

         // end points at the first byte of the END marker, so it is stepped back onto the last
         // body byte.
         --end;

         while (end >= 0 && (data[end] == 13 || data[end] == 10)) {
               --end;
         }

         data = ByteUtil.decodeBase64(ByteUtil.subArray(data, start, end - start + 1));
      } else if(ByteUtil.isText(data)) {
         String text = ByteUtil.bytesToString(data);
         int beginIndex = text.indexOf("-----BEGIN PKCS #7 SIGNED DATA-----");
         if(beginIndex >= 0) {
            int endIndex = text.indexOf("-----END PKCS #7 SIGNED DATA-----", beginIndex);
            if(endIndex > beginIndex) {
               String body = text.substring(beginIndex + "-----BEGIN PKCS #7 SIGNED DATA-----".length(), endIndex);
               body = body.replace("\r", "");
               body = body.replace("\n", "");
               body = body.replace("\t", "");
               body = body.replace(" ", "");

               try {
                  data = ByteUtil.decodeBase64Text(body);
               } catch (Exception e) {
                  // the data is left as it is when the body cannot be decoded
               }
            }
         }
      }

      this.parseBlob(data);
   }

   private void parseBlob(byte[] blob) {
      ContentInfoParser contentInfo = new ContentInfoParser();
      contentInfo.decode(blob);
      // Only a signed-data content is accepted; every certificate it carries is added with its
      // subject as the name.
      if(!(contentInfo.content.inner instanceof TransportParamsHandler)) {
         throw new ParseException(271, "Blob is not a correct PKCS7 structure.");
      } else {
         TransportParamsHandler signedData = (TransportParamsHandler)contentInfo.content.inner;

         for(int index = 0; index < signedData.migrationParam.size(); ++index) {
            FileHashes entry = new FileHashes();
            entry.file = (ExtendedCertOrCert)signedData.migrationParam.get(index);
            entry.name = getSubject(entry.file);
            this.certificates.add(entry);
         }

         this.orderChain(this.certificates);
      }
   }

   // Reorders the certificates into a chain: issuers first, then the certificates they issued
   private void orderChain(Vector entries) {
      if(entries.size() > 1) {
         Vector chain = new Vector();
         FileHashes current = (FileHashes)entries.get(0);
         entries.removeElementAt(0);
         chain.add(current);

         // Each issuer found is removed from entries, so the loop ends when no issuer remains; a
         // self-issued certificate is matched only if another copy of it is still in entries.
         for(FileHashes next = current; (next = this.findNext(next, entries, true)) != null; current = next) {
            chain.insertElementAt(next, 0);
         }

         // The descent starts at the chain tail, the first certificate taken.
         for(current = (FileHashes)chain.lastElement(); (current = this.findNext(current, entries, false)) != null; chain.add(current)) {
            ;
         }

         entries.clear();

         for(int index = 0; index < chain.size(); ++index) {
            entries.add(chain.get(index));
         }
      }

   }

   /**
    * Returns the first matching entry and removes it from entries, or null if none matches.
    */
   private FileHashes findNext(FileHashes entry, Vector entries, boolean findIssuer) {
      FileHashes found = null;
      String subject = getSubject(entry.file);
      String issuer = getIssuer(entry.file);
      FileHashes candidate;
      if(findIssuer) {
         for(int index = 0; index < entries.size(); ++index) {
            candidate = (FileHashes)entries.get(index);
            int matchIndex = index;
            String candidateSubject = getSubject(candidate.file);
            if(issuer.equals(candidateSubject)) {
               entries.removeElementAt(matchIndex);
               found = candidate;
               break;
            }
         }
      } else {
         for(int index = 0; index < entries.size(); ++index) {
            candidate = (FileHashes)entries.get(index);
            int matchIndex = index;
            String candidateIssuer = getIssuer(candidate.file);
            if(subject.equals(candidateIssuer)) {
               entries.removeElementAt(matchIndex);
               found = candidate;
               break;
            }
         }
      }

      return found;
   }

   @Override
   public RequestSettings getCertificate(String subjectName, byte[] certificateData) {
      FileHashes selected = null;

      for(int index = 0; index < this.certificates.size(); ++index) {
         FileHashes entry;
         String subject = getSubject((entry = (FileHashes)this.certificates.get(index)).file);
         // "*" selects the last certificate.
         if(subjectName.equals("*")) {
            selected = entry;
         } else if(ByteUtil.textEquals(subject, subjectName) || ByteUtil.textEquals(CertUtil.normalizeName(subject), CertUtil.normalizeName(subjectName))) {
            selected = entry;
         } else if(selected == null && (subject.toLowerCase().indexOf(subjectName.toLowerCase()) > -1 || CertUtil.normalizeName(subject).toLowerCase().indexOf(CertUtil.normalizeName(subjectName.toLowerCase())) > -1)) {
            selected = entry;
         }

         // A certificate whose encoding equals certificateData wins over any name match seen
         // before it.
         if(ByteUtil.bytesEqual(CertUtil.decodeCertificateData(certificateData), getEncoded(entry.file))) {
            selected = entry;
         }
      }

      RequestSettings settings = new RequestSettings();
      if(selected != null) {
         this.selectedSubject = getSubject(selected.file);
         byte[] encoded = getEncoded(selected.file);
         settings.setPayload(encoded);
         settings.setPrefix(getPrefix(selected.file));
         settings.setSuffix(getSuffix(selected.file));
         settings.setTitle(getTitle(selected.file));
         settings.setNamespace(getIssuer(selected.file));
         settings.setDescription(getDescription(selected.file));
         settings.setVersion(selected.name);
         settings.setEdmType(getEdmType(selected.file));
         settings.setEnabled(isEnabled(selected.file));
         settings.setKeyColumn(getKeyColumn(selected.file));
         settings.setTableName(getTableName(selected.file));
         settings.setColumnName(this.selectedSubject);
         // Overwrites the payload set from the encoding above.
         settings.setPayload(getPayloadData(selected.file));
         settings.setUserName(CertUtil.fingerprint("MD5", encoded));
         settings.setPassword(CertUtil.fingerprint("SHA1", encoded));
         settings.setToken(CertUtil.fingerprint("SHA256", encoded));
         settings.setHostName(getHostName(selected.file));
         settings.setEndpoint(selected.path);
         this.selectedPayload = settings.getPayload();
         return settings;
      } else {
         // Thrown when no certificate matched by name or by data.
         throw new ParseException(272, "Cannot find specified certificate.");
      }
   }

   /**
    * Builds an empty signed-data container whose inner content type is data.
    */
   public static ContentInfoParser createEmpty() {
      ContentInfoParser contentInfo = new ContentInfoParser();
      contentInfo.content = new TaggedValue2();
      TransportParamsHandler signedData = new TransportParamsHandler();
      contentInfo.content.inner = signedData;
      signedData.tokenParam.contentType.oid = "1.2.840.113549.1.7.1";
      signedData.tokenParam.contentType.setOptional(false);
      signedData.tokenParam.content.setOptional(false);
      contentInfo.header.oid = "1.2.840.113549.1.7.2";
      return contentInfo;
   }

   /**
    * Creates the container and signed-data parts when they are missing, then appends the
    * certificate.
    */
   public static void addContent(ContentInfoParser contentInfo, byte[] certificate) {
      if(contentInfo.content == null) {
         contentInfo.content = new TaggedValue2();
      }

      TransportParamsHandler signedData = (TransportParamsHandler)contentInfo.content.inner;
      if(signedData == null) {
         signedData = new TransportParamsHandler();
         contentInfo.content.inner = signedData;
         signedData.tokenParam.contentType.oid = "1.2.840.113549.1.7.1";
         signedData.tokenParam.contentType.setOptional(false);
         signedData.tokenParam.content.setOptional(false);
      }

      ExtendedCertOrCert entry = new ExtendedCertOrCert();
      CompositeCodec codec = new CompositeCodec();
      codec.load(certificate);
      entry.sequenceChoice = codec;
      signedData.migrationParam.add(entry);
   }
}
