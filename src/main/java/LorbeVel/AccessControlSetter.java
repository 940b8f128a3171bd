package LorbeVel;

/**
 * Takes the canned access policy (ACL) that new objects and buckets get, as AccessPolicyConfigurer
 * reads it from the AccessPolicy property: 0 private, 1 public-read, 2 public-read-write,
 * 3 authenticated-read, 4 bucket-owner-read, 5 bucket-owner-full-control.
 */
interface AccessControlSetter {
	void setPolicy(int policy);
}
