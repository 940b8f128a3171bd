package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 输出结果流
 **/
class ResultOutputStream extends OutputStream {

    private FtpSession target;
    private ByteArrayOutputStream buffer;

    /**
     * 创建输出流，关闭时将内容写回目标对象
     *
     * @param target      对象
     * @param preserveExistingContent 是否保留已有内容
     */
    public ResultOutputStream(FtpSession target, boolean preserveExistingContent) {
        this.target = null;
        this.buffer = null;
        this.target = target;
        this.buffer = new ByteArrayOutputStream();
        // With preserveExistingContent, new writes are appended after the target's current file
        // data. A null or empty array leaves the buffer empty.
        if (preserveExistingContent) {
            byte[] existing = target.getFileData();
            if ((existing != null) && (existing.length > 0))
                this.buffer.write(existing, 0, existing.length);
        }
    }

    /**
     * 字节写出
     *
     * @param b 要写入的字节
     */
    @Override
    public void write(int b) throws IOException {
        // The single-byte write goes through the array write so the closed-stream check happens in
        // one place.
        byte[] buffer = new byte[1];
        buffer[0] = (byte) (b & 0xFF);
        write(buffer, 0, buffer.length);
    }

    /**
     * 字节写出
     *
     * @param b   缓冲区
     * @param off 偏移
     * @param len 长度
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.buffer != null) {
            this.buffer.write(b, off, len);
        } else {
            // A null buffer marks the stream as closed, so writes after close fail.
            throw new IOException("The stream is closed.");
        }
    }

    /**
     * 关闭输出流并将内容写回目标对象
     */
    @Override
    public void close() throws IOException {
        // Closing twice is a no-op. Only the first close pushes the data to the target.
        if (this.buffer != null) {
            this.buffer.flush();
            this.target.setFileData(this.buffer.toByteArray());
            this.buffer.close();
            this.buffer = null;
        }
    }
}
