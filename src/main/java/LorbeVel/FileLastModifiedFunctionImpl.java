package LorbeVel;

/**
 * Adds nothing to its superclass.
 */
public class FileLastModifiedFunctionImpl extends FileLastModifiedFunction {}
