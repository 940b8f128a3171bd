package LorbeVel;

/**
 * The platform operations of NetworkPlatform, as a platform with its own socket and file
 * behaviour provides them.
 */
public interface PlatformIoApi extends NetworkPlatform {
}
