package LorbeVel;

/**
 * The account details of a Box user that the client reports: the largest file it may upload
 * (max_upload_size), in bytes; 0 while unknown.
 */
class AccountInfo {
    private long maxFileSize;

    void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    long getMaxFileSize() {
        return maxFileSize;
    }

    void clear() {
        maxFileSize = 0L;
    }
}
