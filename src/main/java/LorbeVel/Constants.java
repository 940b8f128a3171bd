package LorbeVel;

public class Constants
{
  public static final byte[] EMPTY = new byte[0];

  /**
   * Evaluates to "api".
   */
  public static String apiPrefix = "API".toLowerCase();
}
