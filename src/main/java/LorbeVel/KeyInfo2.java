package LorbeVel;

/**
 * Key metadata. Its defaults are -1 for the algorithm, null for the strings and false for the
 * flags.
 */
public class KeyInfo2
{
  int algorithm = -1;

  String name = null;

  String comment = null;

  String format = null;

  boolean encrypted = false;

  String passphrase = null;

  String source = null;

  boolean isPublic = false;

  boolean hasPrivate = false;
}
