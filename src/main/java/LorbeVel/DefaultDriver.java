package LorbeVel;

/**
 * Declares no members of its own; everything comes from FileNameExtractor.
 */
public class DefaultDriver extends FileNameExtractor {}
