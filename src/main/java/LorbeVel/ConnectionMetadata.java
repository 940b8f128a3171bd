package LorbeVel;

/**
 * How a connection compares values in functions such as GREATEST and LEAST: strings, numbers,
 * booleans and binaries, strings with or without regard to case.
 */
public class ConnectionMetadata extends ValueComparer {

  public ConnectionMetadata(boolean caseSensitive) {
    this.stringCompare = true;
    this.numericCompare = true;
    this.booleanCompare = true;
    this.binaryCompare = true;
    this.caseSensitive = caseSensitive;
  }
}
