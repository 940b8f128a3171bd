package LorbeVel;

// ML-KEM parameter set (512/768/1024) with derived key and ciphertext sizes.
class MlKemParams {
    public final int paramSet;
    public final int k;
    public final int du;
    public final int dv;
    public final int eta1;
    public final int eta2;
    public final int publicKeySize;
    public final int privateKeySize;
    public final int ciphertextSize;

    /**
     * Example for 768: k=3 gives public key 1152+32=1184, private key 1152+1184+64=2400,
     * ciphertext 32*10*3+32*4=1088 bytes.
     */
    private MlKemParams(int paramSet, int k, int du, int dv, int eta1, int eta2) {
        this.paramSet = paramSet;
        this.k = k;
        this.du = du;
        this.dv = dv;
        this.eta1 = eta1;
        this.eta2 = eta2;
        this.publicKeySize = polyVectorSize(k) + 32;
        this.privateKeySize = polyVectorSize(k) + this.publicKeySize + 32 + 32;
        this.ciphertextSize = compressedVectorSize(k, du) + compressedPolySize(dv);
    }

    /**
     * Only 512, 768 and 1024 are accepted; anything else throws InvalidInputException.
     */
    public static MlKemParams forParamSet(int paramSet) throws InvalidInputException {
        if (paramSet == 512) {
            return new MlKemParams(paramSet, 2, 10, 4, 3, 2);
        }
        if (paramSet == 768) {
            return new MlKemParams(paramSet, 3, 10, 4, 2, 2);
        }
        if (paramSet == 1024) {
            return new MlKemParams(paramSet, 4, 11, 5, 2, 2);
        }
        throw new InvalidInputException("Unsupported ML-KEM variant: " + paramSet);
    }

    /**
     * Each polynomial is 384 bytes, 256 coefficients at 12 bits each.
     */
    public static int polyVectorSize(int k) {
        return 384 * k;
    }

    public static int compressedVectorSize(int k, int du) {
        return 32 * du * k;
    }

    public static int compressedPolySize(int dv) {
        return 32 * dv;
    }
}
