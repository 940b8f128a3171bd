package LorbeVel;

/**
 * Maps the AccessPolicy setting to the numeric policy code expected by the ACL setter.
 */
public class AccessPolicyConfigurer
{
  public static void applyAccessPolicy(ConfigSession properties, AccessControlSetter acl)
    throws ODataException
  {
    // Missing or empty AccessPolicy becomes "", and matching is case-insensitive, so "PublicRead"
    // selects code 1.
    String policy = StringUtils.firstNonEmpty(properties.getProperty("AccessPolicy"), "").toLowerCase();
    if (policy.equals("publicread")) {
      acl.setPolicy(1);
    } else if (policy.equals("publicreadwrite")) {
      acl.setPolicy(2);
    } else if (policy.equals("authenticatedread")) {
      acl.setPolicy(3);
    } else if (policy.equals("bucketownerread")) {
      acl.setPolicy(4);
    } else if (policy.equals("bucketownerfullcontrol")) {
      acl.setPolicy(5);
    } else
      acl.setPolicy(0);
  }
}
