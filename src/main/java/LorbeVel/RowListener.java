package LorbeVel;

/**
 * A source of rows run in a call context: handle runs it and sends the rows it reads to the
 * context's visitor.
 */
interface RowListener extends ChunkHandler {
}
