package LorbeVel;

/**
 * Base for the branches of a MERGE statement, which keep their kind given at construction.
 */
public abstract class ContextHolder {

	MergeActionType context;

	public ContextHolder(MergeActionType context) {
		this.context = context;
	}

	public MergeActionType getContext() {
		return context;
	}

}
