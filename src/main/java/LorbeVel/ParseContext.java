package LorbeVel;

/**
 * Parse context holding a label, text, a cursor and a pipeline.
 */
class ParseContext {
    
    /**
     * All fields start empty; cursor and scope start null.
     */
    String label = "";
    String text = "";
    DocumentCursor cursor = null;
    Pipeline scope = null;

}
