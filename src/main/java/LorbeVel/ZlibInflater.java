package LorbeVel;

import java.util.zip.Inflater;

class ZlibInflater {

    // 缓存已经Inflated count
    private int inflatedCount = 0;
    // Inflater
    private Inflater inflater = null;

    /**
     * 构造Inflater，用于解压缩deflate格式的压缩数据，
     * 再调用{@link #setInput(byte[], int, int) setInput()}设置被解压缩的数据。
     */
    public ZlibInflater() {
        // nowrap true expects raw deflate data, with no zlib header or checksum.
        inflater = new Inflater(true);
    }

    /**
     * 设置待解压缩的输入数据{@link java.util.zip.Inflater#setInput}
     *
     * @param buffer 输入数据
     * @param off 偏移
     * @param len 数据长度
     *
     * @see java.util.zip.Inflater#setInput(byte[], int, int)
     */
    public void setInput(byte[] buffer, final int off, final int len) {
        inflater.setInput(buffer, off, len);
    }

    /**
     * 解压缩到缓冲区，出错时返回0。
     *
     * @param buffer 缓冲区
     * @param offset 偏移
     * @param length 长度
     * @return inflated count（解压缩计数）
     *
     * @see java.util.zip.Inflater#inflate(byte[],int,int)
     */
    public int inflate(byte[] buffer, int offset, int length) {
        // Cleared first so that a failed inflate leaves a count of 0 for getRemaining.
        inflatedCount = 0;
        try {
            inflatedCount = inflater.inflate(buffer, offset, length);
            return inflatedCount;
        } catch (final Exception e) {
        }
        return 0;
    }

    /**
     * 获取调用{@link java.util.zip.Inflater#getRemaining()}。
     * @return 未结束且上次解压缩有输出时剩余的输入字节数，否则为0
     */
    public int getRemaining() {
        // Reports 0 once the stream is finished or when the last inflate produced nothing.
        if (inflater.finished() == false && inflatedCount != 0) {
            return inflater.getRemaining();
        }

        return 0;
    }
}
