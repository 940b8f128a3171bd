package LorbeVel;

/**
 * One key or IV of a CipherSet.
 */
class KeyHolder {
}
