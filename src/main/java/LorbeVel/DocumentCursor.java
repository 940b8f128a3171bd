package LorbeVel;

/**
 * The position of a parse in its document; it holds nothing of its own.
 */
class DocumentCursor {
}
