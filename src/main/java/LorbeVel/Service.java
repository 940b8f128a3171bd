package LorbeVel;

/**
 * Marker for the service interfaces of the crypto code (OcspService); it declares nothing.
 */
interface Service {
}
