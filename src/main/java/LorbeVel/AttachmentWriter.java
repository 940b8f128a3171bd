package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Output stream that stores a received attachment.
 * 
 * The data is decoded from base64 or quoted-printable when the part headers ask for it
 * and is written to the given stream, to a file in the output directory or to memory.
 * The file name is taken from the Content-Disposition or Content-Type header; without one
 * a time stamp is used. An existing file is never overwritten, a "-duplicate-N" suffix is
 * added instead. The data may also be copied to a raw stream, encoded or decoded.
 */
public class AttachmentWriter extends OutputStream {
    private OutputStream rawSink = null;
    private OutputStream decodedSink = null;
    private int bufferCount = 0;
    /**
     * Input is collected in 64 KB chunks before being decoded and written.
     */
    private byte[] buffer = new byte[65536];
    private String contentType = "";
    private String filePath = "";
    private String fileName = "";
    private Base64Decoder base64Decoder = null;
    private QuotedPrintableDecoder quotedPrintableDecoder = null;
    private byte[] content = new byte[0];
    private boolean rawCopy = false;

    public AttachmentWriter(String outputDir, String partHeaders, boolean enableQP, OutputStream rawOut,
            OutputStream decodeOut, LogListener2 fileListener, String alternativeHeaders, int nameSource) {
        rawSink = rawOut;
        Vector headers = new Vector();
        HttpHeaders.parseInto(headers, partHeaders);
        // Header lookup is expected to return a non-null value, or toLowerCase would throw here.
        String encoding = HttpHeaders.getHeaderValue(headers, "Content-Transfer-Encoding").toLowerCase();
        if (encoding.equals("base64")) {
            base64Decoder = new Base64Decoder();
        } else if (enableQP && encoding.equals("quoted-printable")) {
            quotedPrintableDecoder = new QuotedPrintableDecoder();
        }
        contentType = HttpHeaders.getHeaderValue(headers, "Content-Type");
        String fileName = "";
        boolean fileRenamed = false;
        boolean wasSanitized = false;
        int sanitizedIdx = 0;
        String rawFileName = "";
        String ext = "";
        String prefix = "";
        File f = null;
        String disposition = HttpHeaders.getHeaderValue(headers, "Content-Disposition");
        fileName = extractFilename(disposition);
        boolean noFileName = StringUtil.isNullOrEmpty(fileName);
        // nameSource 2 or -1 falls back to the Content-Type parameters: first filename, then name.
        if (noFileName && (nameSource == 2 || nameSource == -1)) {
            try {
                disposition = HttpHeaders.getHeaderValue(headers, "Content-Type");
                fileName = extractFilename(disposition);
                if (StringUtil.isNullOrEmpty(fileName)) {
                    disposition = HttpHeaders.getHeaderValue(headers, "Content-Type");
                    fileName = extractParam(disposition, "name");
                }
                noFileName = StringUtil.isNullOrEmpty(fileName);
            } catch (Throwable ignored) {
            }
        }
        // nameSource 1 or -1 falls back to the alternative headers.
        if (noFileName && !StringUtil.isNullOrEmpty(alternativeHeaders)
                && (nameSource == 1 || nameSource == -1)) {
            try {
                Vector altHeaders = new Vector();
                HttpHeaders.parseInto(altHeaders, alternativeHeaders);
                disposition = HttpHeaders.getHeaderValue(altHeaders, "Content-Disposition");
                fileName = extractFilename(disposition);
                if (StringUtil.isNullOrEmpty(fileName)) {
                    disposition = HttpHeaders.getHeaderValue(altHeaders, "Content-Type");
                    fileName = extractParam(disposition, "name");
                }
                noFileName = StringUtil.isNullOrEmpty(fileName);
            } catch (Throwable ignored) {
            }
        }
        rawFileName = fileName;
        // A null name may reach sanitizeName here when every lookup failed.
        fileName = sanitizeName(fileName);
        if (!noFileName) {
            // True when path parts or characters invalid in file names were removed, for example
            // "a/b?.txt" becomes "b.txt".
            wasSanitized = !rawFileName.equals(fileName);
        }
        if (outputDir.length() > 0) {
            f = new File(outputDir);
            f.mkdirs();
        }
        String resultantOutputDir = "";
        // The content-type based extension applies only to time-stamp names. A given name keeps
        // its own extension.
        if (contentType.toLowerCase().indexOf("x12") > -1) {
            ext = ".x12";
        } else if (contentType.toLowerCase().indexOf("edifact") > -1) {
            ext = ".edifact";
        } else if (contentType.toLowerCase().indexOf("xml") > -1) {
            ext = ".xml";
        } else {
            ext = ".edi";
        }

        if (fileName != null && !fileName.equals("")) {
            int idxExtension = 0;
            // The name is split at its first dot, so "a.tar.gz" gives the prefix "a" and the
            // extension ".tar.gz".
            if ((idxExtension = fileName.indexOf(".")) != -1) {
                prefix = StringUtils.combinePath(outputDir, fileName.substring(0, idxExtension));
                ext = fileName.substring(idxExtension);
            } else {
                prefix = StringUtils.combinePath(outputDir, fileName);
                ext = "";
            }
        } else {
            String fn = DateFormatter.formatNow("yyyy-MM-dd-HH-mm-ss-SSS");
            prefix = StringUtils.combinePath(outputDir, fn);
        }
        this.fileName = fileName;
        // Certificate-exchange parts are always kept in memory. No file, listener or caller stream
        // is used.
        if (this.contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1) {
            this.fileName = "";
            outputDir = "";
            fileListener = null;
            decodeOut = null;
        }
        // A caller stream takes precedence over the directory, and memory is the last resort.
        if (decodeOut != null) {
            decodedSink = decodeOut;
        } else if (!outputDir.equals("")) {
            try {
                filePath = uniqueFile(prefix, ext);
                decodedSink = new FileOutputStream(filePath);
                fileName = filePath;
                String originalFileName = prefix + ext;
                // True when a "-duplicate-N" suffix had to be added.
                fileRenamed = !fileName.equals(originalFileName);
            } catch (Exception e) {
                throw new SshException(304, SshException.messageOf(e));
            }
        } else {
            decodedSink = new ByteArrayOutputStream();
        }
        try {
            // The listener may reject the file. The stream is then closed, any created file is
            // deleted, and the exception is rethrown.
            if (fileListener != null && fileListener instanceof ConnectionConfigurable) {
                ((ConnectionConfigurable) fileListener).configure(this.fileName, this.contentType,
                        noFileName, wasSanitized, fileRenamed);
            }
        } catch (SshException ex) {
            try {
                decodedSink.close();
            } catch (IOException ignored) {
            }
            try {
                if (!StringUtil.isNullOrEmpty(filePath)) {
                    File f2 = new File(filePath);

                    if (f2.exists()) {
                        f2.delete();
                    }
                }
            } catch (Exception exFileClose) {
            }
            throw ex;
        }
    }

    public void setRawCopy(boolean copy) {
        rawCopy = copy;
    }

    @Override
    public void write(int b) throws IOException {
        // The buffer is flushed only when full, so a partial buffer waits for flush or close.
        if (bufferCount >= buffer.length) {
            flushBuffer();
        }
        buffer[bufferCount++] = (byte) b;
    }


    @Override
    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }


    @Override
    public void write(byte b[], int off, int len) throws IOException {
        int byteCount = 0;
        // The copy is split across flushes when len is larger than the remaining buffer space.
        while (byteCount < len) {
            if (bufferCount >= buffer.length) {
                flushBuffer();
            }
            int bytesToWrite = Math.min(buffer.length - bufferCount, len - byteCount);
            System.arraycopy(b, off, buffer, bufferCount, bytesToWrite);
            bufferCount += bytesToWrite;
            byteCount += bytesToWrite;
            off += bytesToWrite;
        }
    }

    private void flushBuffer() throws IOException {
        byte[] contentBytes = null;
        int decodedLength = 0;

        // Decode bytes if needed.
        if (base64Decoder != null) {
            // Each 64 KB chunk is decoded separately, so the decoder has to carry incomplete input
            // across calls.
            contentBytes = base64Decoder.decode(buffer, 0, bufferCount);
            decodedLength = contentBytes.length;
        } else if (quotedPrintableDecoder != null) {
            contentBytes = quotedPrintableDecoder.decode(buffer, 0, bufferCount);
            decodedLength = contentBytes.length;
        } else {
            contentBytes = buffer;
            decodedLength = bufferCount;
        }

        // copy the buffer to the raw stream if needed
        if (rawSink != null) {
            // rawCopy selects decoded output for the raw stream. By default the raw stream
            // receives the bytes as received.
            if (rawCopy) {
                // write decoded content
                rawSink.write(contentBytes, 0, decodedLength);
            } else {
                // write encoded content
                rawSink.write(buffer, 0, bufferCount);
            }
        }

        // write buffer to the attachment sink
        decodedSink.write(contentBytes, 0, decodedLength);
        bufferCount = 0;
    }


    @Override
    public void flush() throws IOException {
        flushBuffer();
        if (rawSink != null) {
            rawSink.flush();
        }
        decodedSink.flush();
    }


    @Override
    public void close() throws IOException {
        // Flush errors are held until the streams are closed, then rethrown.
        Exception flushError = null;
        try {
            flush();
        } catch (Exception ex) {
            flushError = ex;
        }
        // The in-memory content is kept for callers after closing.
        if (decodedSink instanceof ByteArrayOutputStream) {
            content = ((ByteArrayOutputStream) decodedSink).toByteArray();
        }
        if (rawSink != null) {
            rawSink.close();
        }
        decodedSink.close();
        if (flushError instanceof IOException) {
            throw (IOException) flushError;
        } else if (flushError != null) {
            throw new IOException(flushError.getMessage(), flushError);
        }
    }

    /**
     * Extracts the filename parameter from a header value.
     */
    private String extractFilename(String disposition) {
        return extractParam(disposition, "filename");
    }

    private String extractParam(String disposition, String paramName) {
        // Only the parameters after the first ';' are parsed.
        int idxSemicolon = disposition.indexOf(";");
        // Only a ';' after position 0 strips the leading part. A value starting with ';' is parsed
        // as it is.
        if (idxSemicolon > 0) {
            disposition = disposition.substring(idxSemicolon + 1);
        }

        return ContentTypeParams.getValue(ContentTypeParams.parse(disposition), paramName);
    }

    /**
     * Returns a file name which does not exist yet on the FS.
     */
    private String uniqueFile(String prefix, String ext) throws IOException {
        File f;
        String originalFileName = prefix + ext;
        String fileName = originalFileName;
        f = new File(fileName);
        // createNewFile reserves the name atomically, so a concurrent writer cannot claim the same
        // file.
        if (!f.exists() && f.createNewFile()) {
            return fileName;
        }

        // Tries "-duplicate-1", "-duplicate-2" and so on until a file can be created.
        for (int idx = 1; idx <= Integer.MAX_VALUE; idx++) {
            fileName = prefix + "-duplicate-" + idx + ext;
            f = new File(fileName);
            if (!f.exists() && f.createNewFile()) {
                break;
            }
        }

        return fileName;
    }


    private String sanitizeName(String name) {
        TextBuffer3 fileName = new TextBuffer3();
        fileName.setText(name);

        // Keeps only the part after the last '\' or '/', whichever comes later.
        int slashIdx = fileName.lastIndexOf('\\');
        int slashIdx2 = fileName.lastIndexOf('/');
        if (slashIdx2 > slashIdx) {
            slashIdx = slashIdx2;
        }
        if (slashIdx >= 0) {
            fileName.removeBefore(slashIdx + 1);
        }

        // Removes the characters that are invalid in Windows file names.
        fileName.replaceAll("?", "");
        fileName.replaceAll("<", "");
        fileName.replaceAll(">", "");
        fileName.replaceAll(":", "");
        fileName.replaceAll("*", "");
        fileName.replaceAll("|", "");
        fileName.replaceAll("\"", "");

        return fileName.getText();
    }
}
