package LorbeVel;

/**
 * Base for types that keep the Context given at construction.
 */
public abstract class ContextHolder {

	Context context;

	public ContextHolder(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

}
