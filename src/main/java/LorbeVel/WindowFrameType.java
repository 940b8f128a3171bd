package LorbeVel;

/**
 * Kind of window frame: counted in rows or by value range.
 */
public enum WindowFrameType {
  ROWS, RANGE
}
