package LorbeVel;

/**
 * The owner object a RandomBytesGenerator is created with, kept as its seed source.
 */
interface SeedSource {
}
