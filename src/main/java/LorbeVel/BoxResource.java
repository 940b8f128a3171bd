package LorbeVel;

/**
 * One file or folder of a Box listing: the times the client gave it, when it expires and when it
 * is purged from the trash, and its shared link (download URL, expiry, whether it may be
 * downloaded).
 */
class BoxResource {
    private final String clientCreatedTime;
    private final String clientModifiedTime;
    private final String expirationTime;
    private final String purgeTime;
    private final boolean sharedLinkCanDownload;
    private final String sharedLinkDownloadUrl;
    private final String sharedLinkExpiration;

    BoxResource(String clientCreatedTime, String clientModifiedTime, String expirationTime, String purgeTime,
            boolean sharedLinkCanDownload, String sharedLinkDownloadUrl, String sharedLinkExpiration) {
        this.clientCreatedTime = clientCreatedTime == null ? "" : clientCreatedTime;
        this.clientModifiedTime = clientModifiedTime == null ? "" : clientModifiedTime;
        this.expirationTime = expirationTime == null ? "" : expirationTime;
        this.purgeTime = purgeTime == null ? "" : purgeTime;
        this.sharedLinkCanDownload = sharedLinkCanDownload;
        this.sharedLinkDownloadUrl = sharedLinkDownloadUrl == null ? "" : sharedLinkDownloadUrl;
        this.sharedLinkExpiration = sharedLinkExpiration == null ? "" : sharedLinkExpiration;
    }

    public String getClientCreatedTime() {
        return clientCreatedTime;
    }

    public String getClientModifiedTime() {
        return clientModifiedTime;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getPurgeTime() {
        return purgeTime;
    }

    public boolean canDownloadSharedLink() {
        return sharedLinkCanDownload;
    }

    public String getSharedLinkDownloadUrl() {
        return sharedLinkDownloadUrl;
    }

    public String getSharedLinkExpiration() {
        return sharedLinkExpiration;
    }
}
