package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Output stream over RandomAccessFile. In append mode it starts at the end; otherwise an existing
 * file is deleted and recreated.
 */
class RandomAccessFileOutputStream extends OutputStream {
    private RandomAccessFile file = null;
    public RandomAccessFileOutputStream(String path, boolean append) throws IOException {
        File tmp = new File(path);
        if (!tmp.exists()) {
            if (!tmp.createNewFile()) {
                throw new IOException("Failed to create file.");
            }
            this.file = new RandomAccessFile(path, "rw");
        } else {
            if (!append) {
                // Delete and recreate to truncate, since "rw" mode keeps existing bytes.
                if (!tmp.delete()) {
                    throw new IOException("Failed to delete old file.");
                }

                if (!tmp.createNewFile()) {
                    throw new IOException("Failed to create file.");
                }
                this.file = new RandomAccessFile(path, "rw");
            } else {
                this.file = new RandomAccessFile(path, "rw");
                long offset = getLength();
                this.seek(offset);
            }
        }
    }
    @Override
    public void write(int data) throws IOException {
        // Only the low eight bits are written, as OutputStream requires.
        write(new byte[]{(byte) (data & 0xff)}, 0, 1);
    }
    
    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        if (this.file == null) {
            throw new IOException("The file is closed.");
        }
        this.file.write(data, offset, length);
    }
    
    @Override
    public void close() throws IOException {
        if (this.file != null) {
            this.file.close();
            // Set to null so that a repeated close does nothing and later writes fail.
            this.file = null;
        }
    }
    public void seek(long offset) throws IOException {
        if (this.file == null) {
            throw new IOException("The file is closed.");
        }
        this.file.seek(offset);
    }

    public long getLength() throws IOException {
        if (this.file == null) {
            throw new IOException("The file is closed.");
        }
        return this.file.length();
    }

}
