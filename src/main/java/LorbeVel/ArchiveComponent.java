package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gzip archive component that extracts entries one at a time, either through events (mode 0) or by
 * copying the raw input to a file (mode 1).
 */
public class ArchiveComponent extends BaseStreamComponent implements ArchiveCompressor {

    private int entryIndex = 0;
    private boolean opened = false;
    private GzipInputStream archive = null;

    protected String outputFolder = "";

    private int extractMode = 0;
    private InputStream inputStream = null;
    private byte[] archiveBytes = null;
    private byte[] defaultBuffer = EMPTY_BYTES;
    private boolean suggestCompressedName = false;

    private String fileComment = "";
    private String targetName = "";
    private String compressedName = "";
    private long uncompressedSize = 0L;

    public ArchiveComponent(Object callback, Object owner) {
        super(owner);
        if (callback instanceof ParserCallback) {
            this.callback = (ParserCallback) callback;
        }
    }

    @Override // ArchiveCompressor
    public void onData(byte[] data, int offset, int length) {
        fireData(data, length, this.inputFile, this.bytesProcessed);
    }

    /**
     * Sets the name to use for the extracted target file.
     *
     * @param name The name to use for the extracted file.
     * @throws SshException Thrown if the class is busy.
     */
    public void setTargetName(String name) throws SshException {
        if (isBusy()) {
            raiseError(125, "Component is busy.");
        }
        this.targetName = normalizeFileName(name);
    }

    /**
     * Returns the compressed name.
     */
    public String getCompressedName() {
        return this.compressedName;
    }

    /**
     * Sets the file name of the compressed file.
     *
     * @param name 	The path and filename of the compressed file.
     * @throws SshException If the class is busy.
     */
    public void setCompressedName(String name) throws SshException {
        // Only state 2 counts as busy here, unlike setTargetName, which asks isBusy().
        if (this.state == 2) {
            raiseError(125, "Component is busy.");
        }
        this.compressedName = normalizePath(name);
    }

    /**
     * Returns the uncompressed size of the current entry once the archive is opened,
     * otherwise the size of the file named by the compressed name.
     *
     * @return The size, or -1 if the archive is not opened and the file does not exist.
     */
    public long getFileSize() {
        // Once opened, this returns the archive's figure rather than the length of the file named
        // by the compressed name.
        if (this.opened && this.archive != null) {
            return this.archive.getUncompressedSize();
        }
        File f = new File(getCompressedName());
        if (f.exists()) {
            return f.length();
        }
        return -1L;
    }

    /**
     * Sets the extraction mode. Other values are ignored.
     *
     * @param mode  0 = entries are extracted through events (default), 1 = the input is copied to a file
     */
    public void setMode(int mode) {
        if (mode == 0 || mode == 1) {
            this.extractMode = mode;
        }
    }

    /**
     * Picks the first source that is present, in order: stream, then input file, then byte array.
     * It does nothing if an archive is already open. If none is present the archive stays null,
     * and callers must check for that.
     */
    private void openArchive() {
        if (this.archive == null) {
            try {
                if (this.sourceStream != null) {
                    this.archive = new GzipInputStream(this.sourceStream);
                } else if (this.inputFile.length() > 0) {
                    this.archive = new GzipInputStream(new FileInputStream(this.inputFile));
                } else if (this.archiveBytes != null && this.archiveBytes.length > 0) {
                    this.archive = new GzipInputStream(new ByteArrayInputStream(this.archiveBytes));
                }
                if (this.archive != null) {
                    this.archive.readHeader(this.fileNameCharset);
                }
            } catch (IOException ioEx) {
                // A failed open closes any partly built archive before rethrowing, so no file
                // handle is left open.
                try {
                    if (this.archive != null) {
                        this.archive.close();
                    }
                } catch (IOException e) {
                }
                throw new SshException(ioEx);
            }
            // A fresh archive starts at entry 0 and must be prepared again before extraction.
            this.entryIndex = 0;
            this.opened = false;
        }
    }

    /**
     * Returns whether there are archive entries available for extraction.
     */
    public boolean hasEntries() {
        // Open failures are swallowed here, so a bad archive reports no entries instead of
        // throwing.
        try {
            openArchive();
        } catch (SshException e) {
        }
        if (this.archive == null || this.archive.isClosed()) {
            return false;
        }
        return this.archive.hasMoreData();
    }

    @Override
    protected String handleConfig(ParameterToken parm) throws SshException {
        if (parm.nameEquals("writetoprogressevent")) {
            if (parm.isValueless()) {
                return isWriteToProgressEvent() + "";
            }
            setWriteToProgressEvent(parm.asBoolean());
            return "";
        } else if (parm.nameEquals("FileComment")) {
            if (parm.isValueless()) {
                return this.fileComment;
            }
            this.fileComment = parm.getRawValue();
            return "";
        } else if (parm.nameEquals("FileDecompressedSize") && parm.isValueless()) {
            return getFileSize() + "";
        } else {
            if (!parm.nameEquals("SuggestCompressedName")) {
                return super.handleConfig(parm);
            }
            if (parm.isValueless()) {
                return this.suggestCompressedName + "";
            }
            this.suggestCompressedName = parm.asBoolean();
            return "";
        }
    }

    /**
     * Clears the input and closes the open archive.
     */
    @Override 
	public void clear(String filter) throws SshException {
        // The archive field is reset in finally, so a later open creates a new stream even if
        // close threw.
        super.clear(filter);
        this.archiveBytes = null;
        if (this.archive != null) {
            try {
                this.archive.close();
            } catch (IOException e) {
                throw new SshException(e);
            } finally {
                this.archive = null;
            }
        }
    }

    /**
     * The folder (i.e. path) where the output files will be written.
     * A path separator is appended when missing.
     */
    public void setOutputFolder(String folder) throws SshException {
        this.outputFolder = normalizePath(folder);
        // The original argument is tested rather than the normalized value. An empty folder gets
        // no separator, so output goes to the working directory.
        if (!folder.equals("") && !endsWithSeparator(folder)) {
            this.outputFolder += pathSeparator;
        }
    }

    /** 
     * Checks the last character in the path to determine if it is a folder or file.
     */
    protected boolean endsWithSeparator(String outputFolder) {
        if (outputFolder.length() == 0) {
            return false;
        }
        char c = outputFolder.charAt(outputFolder.length() - 1);
        return c == '/' || c == '\\';
    }

    /**
     * Extracts the next available entry in the archive, either through the events
     * or to a file in the output folder.
     */
    public void extract() throws SshException {
        this.aborted = false;
        if (isBusy()) {
            raiseError(125, "Component is busy.");
        }
        // At least one input source must be given: a stream, a file name, or non-empty bytes.
        if (this.sourceStream == null && this.inputFile.equals("") && (this.archiveBytes == null || this.archiveBytes.length <= 0)) {
            raiseError(119, "A valid archive stream or filename must be specified.");
        }
        // Mode 1 bypasses entry events and copies the input straight to a file.
        if (this.extractMode == 1) {
            decompressToFile();
            return;
        }
        try {
            this.bytesProcessed = 0L;
            this.totalBytes = new File(this.inputFile).length();
            openArchive();
            prepare();
            this.state = 3;
            boolean[] abort = new boolean[]{false};
            ((BaseStreamComponent) this).fireBeginEntry(this.entryIndex, abort);
            // If a listener sets abort at the start of an entry, the entry is still read through
            // to its end. This keeps the stream positioned at the next entry.
            if (abort[0]) {
                readAll(this.archive, 0);
            } else {
                if (!this.outputFolder.equals("")) {
                    new File(this.outputFolder).mkdirs();
                }
                // When writeEntry returns false, the unread data is drained for the same reason.
                if (!writeEntry(((this.outputFolder.length() > 0) ? this.outputFolder + this.compressedName : this.compressedName), this.targetName, this.archive, this.archive.getModifiedTime(), 0, false, null)) {
                    readAll(this.archive, 0);
                }
            }
            // After an abort the entry index is not advanced, and no end or progress events are
            // sent.
            if (!this.aborted) {
                this.archive.finishEntry();
                this.archive.prepareNextEntry();
                fireEndEntry(this.entryIndex++);
                fireProgress(0);
            }
            this.state = 1;
            // Clearing opened forces prepare() to read the next entry's header on the next call.
            this.opened = false;
        } catch (Exception e) {
            try {
                if (this.archive != null) {
                    this.archive.close();
                }
            } catch (Exception ex) {
            }
            handleError(e);
        } finally {
            // State always ends at 0, even on error, which overrides the 1 set above.
            this.state = 0;
        }
    }

    // Drains the entry without writing it, reporting progress.
    private void readAll(InputStream arch, int ignored) throws IOException, SshException {
        byte[] buffer = new byte[this.bufferSize];
        while (true) {
            int n = arch.read(buffer, 0, buffer.length);
            // A read of zero also ends draining, not only end of stream (-1).
            if (n <= 0 || this.aborted) {
                return;
            }
            this.bytesProcessed = ((GzipInputStream) arch).getBytesRead();
            fireProgress(0);
        }
    }

    /**
     * Opens the file and populates the relevant properties.
     */
    public void prepare() throws SshException {
        if (isBusy()) {
            raiseError(125, "Component is busy.");
        }
        if (this.sourceStream == null && this.inputFile.equals("") && (this.archiveBytes == null || this.archiveBytes.length <= 0)) {
            raiseError(119, "A valid archive filename must be specified.");
        }
        try {
            if (!this.opened) {
                // In mode 1 the output name comes from the input name. For example, "data.Z" gives
                // "data", "data.gz" gives "data.gz.uncompressed", and byte input gives
                // "temp.uncompressed".
                if (this.extractMode == 1) {
                    String filename;
                    if (this.inputFile.equals("")) {
                        if (this.archiveBytes == null || this.archiveBytes.length <= 0) {
                            // In mode 1, with no file name and no bytes, it returns without
                            // marking opened.
                            return;
                        }
                        filename = "temp.uncompressed";
                    } else {
                        String inputFile = extractFileName(this.inputFile);
                        if (inputFile.endsWith(".Z")) {
                            filename = inputFile.substring(0, inputFile.lastIndexOf(".Z"));
                        } else {
                            filename = inputFile + ".uncompressed";
                        }
                    }
                    this.targetName = filename;
                    this.compressedName = filename;
                    this.opened = true;
                    return;
                }
                openArchive();
                if (hasEntries()) {
                    this.archive.setEncoding(this.encoding);
                    if (StringUtil.isEmpty(this.fileNameCharset)) {
                        this.archive.useDefaultCharset();
                    }
                    this.fileComment = this.archive.getComment();
                    this.targetName = this.archive.getFileName();
                    if (StringUtil.isEmpty(this.targetName) && this.suggestCompressedName) {
                        this.targetName = deriveZippedName();
                    }
                    this.compressedName = deriveUnzippedName();
                    // uncompressedSize is given the archive's modified time here.
                    this.uncompressedSize = this.archive.getModifiedTime();
                }
                this.opened = true;
            }
        } catch (SshException ioEx) {
            try {
                if (this.archive != null) {
                    this.archive.close();
                }
            } catch (IOException e) {
            }
            // Unlike openArchive, this nulls the archive so the next call reopens it.
            this.archive = null;
            throw new SshException(ioEx);
        }
    }

    /**
     * This falls back in order: the compressed name, then the input path minus ".gz", then the
     * input path plus ".zipped". Only the file-name part is kept.
     */
    private String deriveZippedName() {
        String zippedName = this.inputFile + ".zipped";
        if (!this.compressedName.equals("")) {
            zippedName = this.compressedName;
        } else if (this.inputFile.length() > 4 && this.inputFile.toLowerCase().endsWith(".gz")) {
            zippedName = this.inputFile.substring(0, this.inputFile.length() - 3);
        }
        return extractFileName(zippedName);
    }

    private String deriveUnzippedName() {
        // This falls back in order: the target name, then the input minus ".gz" (with ".N" added
        // for entries after the first), then "input.N.unzipped".
        String unzippedName = (this.inputFile + "." + this.entryIndex) + ".unzipped";
        if (!this.targetName.equals("")) {
            unzippedName = this.targetName;
        } else if (this.inputFile.length() > 4 && this.inputFile.toLowerCase().endsWith(".gz")) {
            unzippedName = this.inputFile.substring(0, this.inputFile.length() - 3);
            if (this.entryIndex > 0) {
                unzippedName = unzippedName + "." + this.entryIndex;
            }
        }
        return extractFileName(unzippedName);
    }

    private void decompressToFile() throws SshException {
        if (isBusy()) {
            raiseError(125, "Component is busy.");
        }
        if (this.sourceStream == null && this.inputFile.equals("") && (this.archiveBytes == null || this.archiveBytes.length <= 0)) {
            raiseError(119, "A valid archive filename must be specified.");
        }
        if (this.state != 1) {
            prepare();
        }
        InputStream input;
        OutputStream outputStream = null;
        boolean success = true;
        try {
            if (this.sourceStream == null) {
                if (!this.inputFile.equals("")) {
                    input = new FileInputStream(this.inputFile);
                } else {
                    input = new ByteArrayInputStream(this.archiveBytes);
                }
            } else {
                // A caller-supplied stream is closed only when closeSourceStream is set. Streams
                // this method opens itself are always closed.
                success = this.closeSourceStream;
                input = this.sourceStream;
            }
            // The output path joins the folder and name directly, so it relies on the separator
            // that setOutputFolder adds.
            outputStream = new FileOutputStream(this.outputFolder + this.compressedName);
        } catch (IOException e) {
            int i = 119;
            throw new SshException(i, "Archive file " + this.inputFile + " was not found.");
        }
        try {
            try {
                // available() is only an estimate used for progress totals. It is 0 when it cannot
                // be read.
                this.totalBytes = input.available();
            } catch (Exception e2) {
                this.totalBytes = 0L;
            }
            StreamUtils.copyStream(input, outputStream, this.callback, this.totalBytes);
        } catch (IOException ioEx) {
            throw new SshException(ioEx);
        } finally {
            try {
                if (success && input != null) {
                    input.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e3) {
            }
        }
    }

    /**
     * Closes the open archive.
     */
    @Override
    protected void cleanup() {
        if (this.archive != null) {
            try {
                this.archive.close();
            } catch (Exception ex) {
                // Close failures are rethrown, but the field is still nulled first through
                // finally.
                throw new SshException(ex);
            } finally {
                this.archive = null;
            }
        }
    }
}
