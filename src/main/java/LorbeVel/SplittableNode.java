package LorbeVel;

/**
 * A plan node whose select list may be split into several requests to the source, each for a part
 * of the columns, whose rows are then put side by side (see QueryPushdown.translate).
 */
interface SplittableNode {
	/** The number of columns each request of a batch split takes; 0 or less never splits. */
	default int intValue() {
		return 0;
	}

	/** Sets the statement the plan runs: the pushed query whose select list is split. */
	void setStatement(AbstractLoadStatement statement);
}
