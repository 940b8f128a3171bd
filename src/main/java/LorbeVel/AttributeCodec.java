package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Decodes an HPACK header block (RFC 7541) into its header fields (HeaderField), in order, using
 * and updating the receive header table: indexed fields, literals with or without indexing, and
 * table size updates. Strings may be Huffman coded.
 */
class AttributeCodec {
    /** The table size the peer may fill unless it says otherwise (SETTINGS_HEADER_TABLE_SIZE). */
    private static final int DEFAULT_TABLE_SIZE = 4096;

    /** Bit lengths of the canonical Huffman code of the symbols 0 to 255 and EOS (256). */
    private static final byte[] LENGTHS = {
        13, 23, 28, 28, 28, 28, 28, 28, 28, 24, 30, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 28,
        6, 10, 10, 12, 13, 6, 8, 11, 10, 10, 8, 11, 8, 6, 6, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 8, 15, 6, 12, 10,
        13, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 13, 19, 13, 14, 6,
        15, 5, 6, 5, 6, 5, 6, 6, 6, 5, 7, 7, 6, 6, 6, 5, 6, 7, 6, 5, 5, 6, 7, 7, 7, 7, 7, 15, 11, 14, 13, 28,
        20, 22, 20, 20, 22, 22, 22, 23, 22, 23, 23, 23, 23, 23, 24, 23, 24, 24, 22, 23, 24, 23, 23, 23, 23, 21, 22, 23, 22, 23, 23, 24,
        22, 21, 20, 22, 22, 23, 23, 21, 23, 22, 22, 24, 21, 22, 23, 23, 21, 21, 22, 21, 23, 22, 23, 23, 20, 22, 22, 22, 23, 22, 22, 23,
        26, 26, 20, 19, 22, 23, 22, 25, 26, 26, 26, 27, 27, 26, 24, 25, 19, 21, 26, 27, 27, 26, 27, 24, 21, 21, 26, 26, 28, 27, 27, 27,
        20, 24, 20, 21, 22, 21, 21, 23, 22, 22, 25, 25, 24, 24, 26, 23, 26, 27, 26, 26, 27, 27, 27, 27, 27, 28, 27, 27, 27, 27, 27, 26,
        30
    };

    /** The symbols by code length, then by value; per length the first code, its place and the count. */
    private static final int[] SYMBOLS = new int[257];
    private static final int[] FIRST_CODE = new int[31];
    private static final int[] FIRST_INDEX = new int[31];
    private static final int[] COUNT = new int[31];

    static {
        int n = 0;
        int code = 0;
        for (int len = 1; len <= 30; len++) {
            FIRST_CODE[len] = code;
            FIRST_INDEX[len] = n;
            for (int sym = 0; sym < 257; sym++) {
                if (LENGTHS[sym] == len) {
                    SYMBOLS[n++] = sym;
                }
            }
            COUNT[len] = n - FIRST_INDEX[len];
            code = (code + COUNT[len]) << 1;
        }
    }

    private final byte[] data;
    private final int end;
    private int pos;

    private AttributeCodec(byte[] data, int offset, int end) {
        this.data = data;
        this.pos = offset;
        this.end = end;
    }

    /** The header fields of the length bytes of data from offset. */
    static Vector decode(byte[] data, int offset, int length, HpackStaticTable table) {
        AttributeCodec in = new AttributeCodec(data, offset, offset + length);
        Vector fields = new Vector();
        while (in.pos < in.end) {
            int b = data[in.pos] & 0xFF;
            if ((b & 0x80) != 0) {
                fields.add(field(table, in.readInt(7)));
            } else if ((b & 0xC0) == 0x40) {
                HeaderField field = in.readLiteral(6, table);
                table.add(field.getName(), field.getValue());
                table.evictTo(DEFAULT_TABLE_SIZE);
                fields.add(field);
            } else if ((b & 0xE0) == 0x20) {
                table.evictTo(in.readInt(5));
            } else {
                fields.add(in.readLiteral(4, table));
            }
        }
        return fields;
    }

    private static HeaderField field(HpackStaticTable table, int index) {
        try {
            if (index > 0) {
                return table.get(index);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // reported below
        }
        throw error("header table index " + index + " is not valid");
    }

    private static SshException error(String message) {
        return new SshException(1, "COMPRESSION_ERROR: " + message + ".");
    }

    private int next() {
        if (pos >= end) {
            throw error("header block ends early");
        }
        return data[pos++] & 0xFF;
    }

    /** An integer with an n-bit prefix. */
    private int readInt(int n) {
        int max = (1 << n) - 1;
        int value = next() & max;
        if (value < max) {
            return value;
        }
        for (int shift = 0; shift < 28; shift += 7) {
            int b = next();
            value += (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw error("integer too large");
    }

    /** A literal field: the name by index (0: given as a string), then the value. */
    private HeaderField readLiteral(int n, HpackStaticTable table) {
        int index = readInt(n);
        String name = index == 0 ? readString() : field(table, index).getName();
        return new HeaderField(name, readString());
    }

    private String readString() {
        if (pos >= end) {
            throw error("header block ends early");
        }
        boolean huffman = (data[pos] & 0x80) != 0;
        int length = readInt(7);
        if (length > end - pos) {
            throw error("string longer than the header block");
        }
        byte[] bytes = huffman ? huffman(pos, pos + length) : java.util.Arrays.copyOfRange(data, pos, pos + length);
        pos += length;
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Decodes Huffman-coded bytes; the padding must be fewer than 8 one bits. */
    private byte[] huffman(int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = 0;
        int len = 0;
        for (int i = from; i < to; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                code = (code << 1) | ((data[i] >> bit) & 1);
                len++;
                int index = code - FIRST_CODE[len];
                if (index >= 0 && index < COUNT[len]) {
                    int sym = SYMBOLS[FIRST_INDEX[len] + index];
                    if (sym == 256) {
                        throw error("EOS in a Huffman string");
                    }
                    out.write(sym);
                    code = 0;
                    len = 0;
                } else if (len == 30) {
                    throw error("bad Huffman code");
                }
            }
        }
        if (len > 7 || code != (1 << len) - 1) {
            throw error("bad Huffman padding");
        }
        return out.toByteArray();
    }
}
