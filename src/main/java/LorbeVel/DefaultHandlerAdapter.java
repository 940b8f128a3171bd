package LorbeVel;

/**
 * Adds nothing to DirectoryNameFunction.
 */
public class DefaultHandlerAdapter extends DirectoryNameFunction {

}
