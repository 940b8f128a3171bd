package LorbeVel;

/**
 * Polynomial-level operations for ML-KEM: hash wrappers, PRF,
 * CBD sampling, NTT sampling, matrix generation and vector helpers.
 */
class KyberPolyOps {

    // ===== SHA-3 Wrappers =====

    public static void absorbBlock(byte[] input, byte[] output, int sBit, int dBit) {
        Sha3Sponge.sha3512(input, output, sBit, dBit);
    }

    public static void squeezeBlock(byte[] input, byte[] output, int sBit, int dBit) {
        Sha3Sponge.sha3256(input, output, sBit, dBit);
    }

    // ===== PRF: expand seed + domain separator byte to eta*256/4 bytes =====

    static void prfDerive(byte[] output, byte[] seed, int nonceByte) {
        // The 33-byte input is the 32-byte seed followed by the one-byte nonce; the output length
        // sets how much SHAKE output is made.
        byte[] input = new byte[33];
        System.arraycopy(seed, 0, input, 0, 32);
        input[32] = (byte) nonceByte;
        Sha3Sponge.shakeDigest(output, 0, output.length, input, 0, input.length);
    }

    // ===== Rejection Sampling (directly in NTT domain) =====

    static void sampleNtt(Table256 result, byte[] seed) {
        // 672 bytes is four blocks of 168 bytes, which is the rate given to reset.
        byte[] buf = new byte[672];
        Sha3Sponge xof = new Sha3Sponge();
        xof.reset(168);
        xof.update(seed, 0, seed.length);
        // 0x1F is the SHAKE domain padding; the XOF then squeezes 672 bytes at a time.
        xof.finish((byte) 0x1F);

        int j = 0, offset = buf.length, ctr = 0;

        // Every three bytes give two 12-bit candidates; values of 3329 or more are rejected, so
        // this loops until 256 are taken.
        while (ctr < 256) {
            if (offset >= buf.length) {
                xof.squeeze(buf, 0, buf.length);
                offset = 0;
                j = 0;
            }

            int b0 = buf[j++] & 0xFF;
            int b1 = buf[j++] & 0xFF;
            int b2 = buf[j++] & 0xFF;
            offset += 3;

            // Example: bytes 0x01,0x23,0x45 give d1 = 0x301 = 769 and d2 = 0x452 = 1106.
            int d1 = b0 | ((b1 & 0x0F) << 8);
            // Breaks after the 256th value, so d2 never writes past the end of the table.
            if (d1 < 3329) { result.values[ctr++] = d1; if (ctr >= 256) break; }

            int d2 = (b1 >>> 4) | (b2 << 4);
            if (d2 < 3329) result.values[ctr++] = d2;
        }
    }

    // ===== CBD Sampling =====

    static void sampleCbd2(Table256 result, byte[] seed, int nonceByte) {
        // With eta 2 each coefficient uses 4 bits: 256 × 4 / 8 = 128 bytes.
        byte[] buf = new byte[128];
        prfDerive(buf, seed, nonceByte);
        int j = 0;
        for (int i = 0; i < 256; i += 2) {
            int b = buf[j++] & 0xFF;
            int v0 = ((b & 1) + ((b >>> 1) & 1)) - (((b >>> 2) & 1) + ((b >>> 3) & 1));
            int v1 = ((b >>> 4 & 1) + (b >>> 5 & 1)) - ((b >>> 6 & 1) + (b >>> 7 & 1));
            // Negative results are stored modulo 3329, for example -2 becomes 3327.
            result.values[i]     = v0 < 0 ? v0 + 3329 : v0;
            result.values[i + 1] = v1 < 0 ? v1 + 3329 : v1;
        }
    }

    static void sampleCbd3(Table256 result, byte[] seed, int nonceByte) {
        // With eta 3 each coefficient uses 6 bits: 256 × 6 / 8 = 192 bytes, three bytes per four
        // coefficients.
        byte[] buf = new byte[192];
        prfDerive(buf, seed, nonceByte);
        int j = 0;
        for (int i = 0; i < 256; i += 4) {
            int bits0 = buf[j++] & 0xFF;
            int bits1 = buf[j++] & 0xFF;
            int bits2 = buf[j++] & 0xFF;
            int c0 = ((bits0 & 1) + ((bits0 >>> 1) & 1) + ((bits0 >>> 2) & 1))
                    - (((bits0 >>> 3) & 1) + ((bits0 >>> 4) & 1) + ((bits0 >>> 5) & 1));
            int c1 = (((bits0 >>> 6) & 1) + ((bits0 >>> 7) & 1) + (bits1 & 1))
                    - (((bits1 >>> 1) & 1) + ((bits1 >>> 2) & 1) + ((bits1 >>> 3) & 1));
            int c2 = (((bits1 >>> 4) & 1) + ((bits1 >>> 5) & 1) + ((bits1 >>> 6) & 1))
                    - (((bits1 >>> 7) & 1) + (bits2 & 1) + ((bits2 >>> 1) & 1));
            int c3 = (((bits2 >>> 2) & 1) + ((bits2 >>> 3) & 1) + ((bits2 >>> 4) & 1))
                    - (((bits2 >>> 5) & 1) + ((bits2 >>> 6) & 1) + ((bits2 >>> 7) & 1));
            result.values[i]     = c0 < 0 ? c0 + 3329 : c0;
            result.values[i + 1] = c1 < 0 ? c1 + 3329 : c1;
            result.values[i + 2] = c2 < 0 ? c2 + 3329 : c2;
            result.values[i + 3] = c3 < 0 ? c3 + 3329 : c3;
        }
    }

    public static void sampleNoise(Table256 result, MlKemParams params,
                            byte[] seed, int nonceByte, boolean isEta1) {
        int eta = isEta1 ? params.eta1 : params.eta2;
        // Any eta other than 3 uses the eta-2 sampler.
        if (eta == 3) sampleCbd3(result, seed, nonceByte);
        else           sampleCbd2(result, seed, nonceByte);
    }

    // ===== Vector / Matrix Helpers =====

    /**
     * Generate matrix A = [A[i][j]] where A[i][j] = SampleNTT(XOF(rho, i, j)),
     * directly in NTT domain.
     *
     * Returns k*k polynomial array in row-major order: {@code result[i*k + j]} = a[i][j].
     */
    public static Table256[] generateMatrix(MlKemParams params, byte[] rho) {
        Table256[] result = new Table256[params.k * params.k];
        // Example of the index: i is written to byte 32 and j to byte 33, so row 1, column 2 uses
        // rho then bytes 1 and 2.
        byte[] input = new byte[34];
        System.arraycopy(rho, 0, input, 0, 32);

        for (int i = 0, idx = 0; i < params.k; i++) {
            for (int j = 0; j < params.k; j++, idx++) {
                input[32] = (byte) i;
                input[33] = (byte) j;
                Table256 poly = new Table256();
                sampleNtt(poly, input);
                result[idx] = poly;
            }
        }
        return result;
    }

    /**
     * Scale a vector: each coefficient is compressed from mod q to c bits.
     */
    public static void scalePoly(PolyVector cvec, int c) {
        for (int i = 0; i < cvec.polys.length; ++i) PolyMath.scale(cvec.polys[i], c);
    }

    /**
     * Add two vectors in NTT domain: vec = vec + add (element-wise).
     */
    public static void addVectors(PolyVector vec, PolyVector add) {
        for (int i = 0; i < vec.polys.length; ++i) PolyMath.add(vec.polys[i], add.polys[i]);
    }

    /**
     * Matrix-vector product: result = matrix * vec in NTT domain.
     * Matrix is stored row-major: matrix[i*rank + j].
     */
    public static void multiplyByMatrix(PolyVector result, Table256[] matrix, PolyVector vec, int rank) {
        int idx = 0;
        for (int i = 0; i < rank; ++i) {
            // The first product overwrites the row, so any earlier contents of result are not
            // used.
            PolyMath.multiply(result.polys[i], matrix[idx++], vec.polys[0]);
            for (int j = 1; j < rank; ++j)
                PolyMath.multiplyAccumulate(result.polys[i], matrix[idx++], vec.polys[j]);
            PolyMath.reduce(result.polys[i]);
        }
    }

    /**
     * Transposed matrix-vector product: result = matrix^T * vec (column-major access).
     * Matrix is stored row-major: matrix[i*rank + j]. Accesses column j as A[0..k-1][j].
     */
    public static void multiplyTransposed(PolyVector result, Table256[] matrix, PolyVector vec, int rank) {
        // Unlike multiplyByMatrix, this adds to result without clearing it first and does not
        // reduce, so the caller must start from a zeroed vector.
        for (int i = 0; i < rank; ++i) {
            PolyMath.multiplyAccumulate(result.polys[i], matrix[i], vec.polys[0]);
            for (int j = 1; j < rank; ++j)
                PolyMath.multiplyAccumulate(result.polys[i], matrix[j * rank + i], vec.polys[j]);
        }
    }

    public static void encodeVector(byte[] output, int offset, PolyVector input) {
        int pos = offset;
        for (int i = 0; i < input.polys.length; ++i) {
            PolyMath.encode(output, pos, input.polys[i]);
            // Each polynomial takes 384 bytes: 256 coefficients × 12 bits.
            pos += 384;
        }
    }

    public static boolean tryDecodeVector(PolyVector output, byte[] input, int offset) {
        int pos = offset;
        for (int i = 0; i < output.polys.length; ++i) {
            // Stops at the first polynomial that fails to decode; the ones already filled keep
            // their values.
            if (!PolyMath.decode(output.polys[i], input, pos))
                return false;
            pos += 384;
        }
        return true;
    }
}
