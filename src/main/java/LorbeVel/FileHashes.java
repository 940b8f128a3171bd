package LorbeVel;

/**
 * Each hash of the encoded file is worked out on first request and then cached; an empty string
 * means it has not been computed yet.
 */
class FileHashes
{
    String name = "";
    String path = "";
    String md5 = "";
    String sha1 = "";
    String sha256 = "";
    ExtendedCertOrCert file = null;
    boolean hashed = false;

    public String getMd5()
    {
        // With no file the hash stays an empty string and is tried again on the next call.
        if ((this.md5.length() == 0) && (this.file != null)) {
            this.md5 = CertUtil.hash("MD5", this.file.getEncoded());
        }
        return this.md5;
    }

    public String getSha1()
    {
        if ((this.sha1.length() == 0) && (this.file != null)) {
            this.sha1 = CertUtil.hash("SHA1", this.file.getEncoded());
        }
        return this.sha1;
    }

    public String getSha256()
    {
        if ((this.sha256.length() == 0) && (this.file != null)) {
            this.sha256 = CertUtil.hash("SHA256", this.file.getEncoded());
        }
        return this.sha256;
    }
}
