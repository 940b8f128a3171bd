package LorbeVel;

/**
 * Three string fields, each empty by default.
 */
public class NameTriple
{
  public String first = "";
  public String second = "";
  public String third = "";
}
