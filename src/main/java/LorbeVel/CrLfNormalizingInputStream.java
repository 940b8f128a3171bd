package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * 将换行统一为 CR/LF（"\r\n"）。
 * 处理任何CR / LF，CR，LF字符组合。
 *
 */
class CrLfNormalizingInputStream extends InputStream {

    /** 底层输入流 */
    private InputStream base = null;

    /** 读到的换行字符，下一次读取时输出 '\n' */
    private int prevChar = -1;

    /** true - 上一个读取值为'\r'字符  */
    private boolean prevCR = false;

    /**
     * 构造一个新的filter实例来读取和规范化输入流。
     *
     * @param in 要规范化的输入流。
     * @throws IOException 创建失败
     */
    CrLfNormalizingInputStream(final InputStream in) throws IOException {
        this.base = in;
    }

    /**
     * 规范化换行符
     * @return 字节
     * @throws IOException 读入失败
     */
    @Override
    public int read() throws IOException {
        // Second half of a line break: emits the '\n' after an earlier '\r'. After a CR, the next
        // '\n' from the source is marked to be skipped.
        if (prevChar != -1) {
            if (prevChar == '\r') {
                prevCR = true;
            }
            prevChar = -1;
            return '\n';
        }

        int c = base.read();

        // 跳过紧随 '\r' 之后的 '\n'
        if (prevCR) {
            prevCR = false;
            if (c == '\n') {
                // A CR followed by LF gives a single "\r\n", not two.
                return read();
            }
        }

        // A lone CR or LF is also emitted as "\r\n".
        if (c == '\r' || c == '\n') {
            prevChar = c;
            return '\r';
        }

        return c;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int i = off;
        // Also stops at the end of the array, so the result can be shorter than len.
        for (int c = 0; c < len && i < b.length; c++, i++) {
            int ch = read();
            if (ch != -1) {
                b[i] = (byte) ch;
            } else {
                // 流结束且未读到任何字节
                if (i == off) {
                    // Returns -1 only if no byte was read; otherwise the partial count is
                    // returned. A len of 0 returns 0.
                    return -1;
                }
                break;
            }
        }
        return i - off;
    }

}
