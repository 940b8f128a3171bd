package LorbeVel;

/**
 * Where a seek in a stream counts its offset from: the start, the current position or the end.
 */
public enum SeekOrigin {
  BEGIN,
  CURRENT,
  END
}
