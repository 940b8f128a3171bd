package LorbeVel;

/**
 * One part of a multipart upload, as the store connections list it.
 */
public class PartEntry extends ConnectionProperties2 {
}
