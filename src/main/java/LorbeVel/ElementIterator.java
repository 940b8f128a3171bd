package LorbeVel;

/**
 * Walks a collection: moveNext steps to the next element and tells whether there was one,
 * getCurrent gives the element moved to.
 */
public interface ElementIterator {
	boolean moveNext();

	Object getCurrent();
}
