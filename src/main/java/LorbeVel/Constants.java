package LorbeVel;

public class Constants
{
  /**
   * Evaluates to "api".
   */
  public static String apiPrefix = "API".toLowerCase();
}
