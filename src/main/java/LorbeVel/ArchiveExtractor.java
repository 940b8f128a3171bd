package LorbeVel;

import java.io.File;

abstract class ArchiveExtractor {
    protected final RequestHandler2 transport;
    protected final DataSession source;
    protected final HttpResponseHandler2 context;
    protected final String separator;
    protected final boolean unixPaths;

    public ArchiveExtractor(RequestHandler2 transport, DataSession source, HttpResponseHandler2 context) {
        this.transport = transport;
        this.source = source;
        this.context = context;
        // Only LOCAL and FILE sources use the platform separator. Every other scheme is treated as
        // remote with "/" paths and is downloaded before extraction.
        this.unixPaths = !(source.getAuthMode() == SchemeType.LOCAL || source.getAuthMode() == SchemeType.FILE);
        this.separator = this.unixPaths ? "/" : File.separator;
    }

    public void extract(StorageNode request) throws ODataException {

        String[] pathParts = StringUtils.splitPath(request.getAbsolutePath(), true, separator);
        
        // On non-Windows local paths, splitting drops the leading root, so an empty first part is
        // added to rebuild the absolute "/..." path when joining.
        if (!StringUtils.getOsName().equals("Windows") && !this.unixPaths) {

            String[] pathParts2 = new String[pathParts.length + 1];
            pathParts2[0] = "";
            for (int i = 0; i < pathParts.length; i++) {
                pathParts2[i + 1] = pathParts[i];
            }
            pathParts = pathParts2;
        }

        StringBuilder pathBuilder = new StringBuilder();
        ArchiveType type = ArchiveType.UNKNOWN;
        String archiveName = null;

        int i;
        // Stops at the first path part that looks like an archive. i is moved past it, so the
        // parts after it name the entries inside the archive.
        for (i = 0; i < pathParts.length; i++) {
            if (i > 0) {
                pathBuilder.append(this.separator);
            }
            String part = pathParts[i];
            pathBuilder.append(part);
            type = detectType(part);
            if (type != ArchiveType.UNKNOWN) {
                archiveName = part;
                ++i;
                break;
            }
        }

        if (type != ArchiveType.UNKNOWN) {
            // Found archive file

            String archivePath = pathBuilder.toString();

            try {

                if (this.unixPaths) {
                    // Download the remote archive into a local temporary file
                    archivePath = StringUtils.createTempPath(StringUtils.getTempDir(), archiveName);
                    // The response body stream is swapped for a file so the transport writes the
                    // archive to disk, then it is always restored, even when the download fails.
                    BinaryStream bodyStream = this.context.getBodyStream();
                    StorageNode dataRequest = new StorageNode(this.source.getAuthMode(), pathBuilder.toString(), archiveName, true);

                    BinaryStream output = new FileOutput(archivePath, false);
                    this.context.setBodyStream(output);
                    try {
                        this.transport.run(dataRequest);
                    } finally {
                        output.close();
                        this.context.setBodyStream(bodyStream);
                    }
                }

                extractEntries(request, type, archivePath, pathParts, i, pathBuilder.toString());
            } catch (Exception ex) {
                throw ErrorFactory2.wrap((Throwable) ex);
            } finally {
                // Only the downloaded temporary copy is deleted; a local archive is never removed.
                if (this.unixPaths && StringUtils.exists(archivePath)) {
                    StringUtils.delete(archivePath);
                }
            }
        } else {
            extractSingle(request);
        }
    }

    protected abstract void extractSingle(StorageNode request) throws ODataException;

    protected abstract void extractEntries(StorageNode request, ArchiveType type, String archivePath, String[] pathParts, int startIndex, String prefix) throws ODataException;

    protected static ArchiveType detectType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".zip"))
            return ArchiveType.ZIP;
        // ".tar.gz" must be checked before ".gz" and ".tar", or tarred gzip files would be
        // detected as plain gzip.
        if (n.endsWith(".tar.gz"))
            return ArchiveType.TAR_GZIP;
        if (n.endsWith(".tar"))
            return ArchiveType.TAR;
        if (n.endsWith(".gzip") || n.endsWith(".gz"))
            return ArchiveType.GZIP;
        if (n.endsWith(".7z"))
            return ArchiveType.SEVEN_ZIP;
        return ArchiveType.UNKNOWN;
    }

    protected String joinPath(String base, String child) {
        // Only one leading separator is dropped, so the join never yields a doubled separator at
        // the seam.
        if (child.startsWith(this.separator)) {
            child = child.substring(1);
        }
        if (this.unixPaths) {
            child = StringUtils.replace(child, File.separator, "/");
        }
        if (!base.endsWith(this.separator)) {
            base = base + this.separator;
        }
        return base + child;
    }

    protected ArchiveHandler createArchive(String archivePath, ArchiveType type) throws ODataException {
        ArchiveHandler archiveReader;
        if (type == ArchiveType.UNKNOWN) {
            throw ErrorFactory3.newCauseError("The '{0}' is not supported.", archivePath);
        }
        // This stays null only if a new ArchiveType is added without a branch here.
        archiveReader = null;
        if (type == ArchiveType.ZIP) {
            archiveReader = new ZipArchive();
        } else if (type == ArchiveType.TAR || type == ArchiveType.TAR_GZIP) {
            TarArchive tarReader = new TarArchive();
            // The flag is set for gzip-compressed tar archives.
            tarReader.setVisible(type == ArchiveType.TAR_GZIP);
            archiveReader = tarReader;
        } else if (type == ArchiveType.GZIP) {
            archiveReader = new GzipArchive();
        } else if (type == ArchiveType.SEVEN_ZIP) {
            archiveReader = new SevenZipArchive();
        }
        if (archiveReader != null) {
            archiveReader.setPath(archivePath);
        }
        return archiveReader;
    }

    interface ArchiveHandler {

        void setPath(String path);

        void close();

        int getFileCount();

        String getEntryName(int index);

        void setDestination(String destination);

        void addEntry(String entryName);

        void extractAll();
    }

    enum ArchiveType {
        UNKNOWN,
        ZIP,
        GZIP,
        TAR,
        TAR_GZIP,
        SEVEN_ZIP;
    }

    class ZipArchive extends ZipFileReader implements ArchiveHandler {
        // inherits all functions needed
    }

    class GzipArchive extends ParserWrapper implements ArchiveHandler {
        @Override
        public int getFileCount() {
            // A gzip file holds a single entry, so index 0 is the only valid index.
            return 1;
        }

        @Override
        public String getEntryName(int index) {
            return getText();
        }

        @Override
        public void setDestination(String destination) {
            resetState();
        }
    }

    class TarArchive extends ExcelFacade implements ArchiveHandler {
        // inherits all functions needed
    }

    class SevenZipArchive extends SevenZipFileReader implements ArchiveHandler {
        // inherits all functions needed
    }
}
