package LorbeVel;

/**
 * The Argon2 parameters of an S2K specifier (RFC 9580 3.7.1.4): passes, parallelism and the
 * memory size as a power of two in KiB.
 */
class Argon2Params {
    int iterations;
    int parallelism;
    int memorySizeExp;

    Argon2Params() {
        reset();
    }

    /** The RFC's first recommended choice: 1 pass, 4 lanes, 2^21 KiB. */
    void reset() {
        iterations = 1;
        parallelism = 4;
        memorySizeExp = 21;
    }
}
