package LorbeVel;

/**
 * Fill level: empty, partly filled or full.
 */
enum FillState {
    Empty, Partial, Full;
}
