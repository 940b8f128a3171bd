package LorbeVel;

/**
 * Adds no members to BaseSupport.
 */
class PlaceholderBase extends BaseSupport {}
