package LorbeVel;

/**
 * Told of the tasks of a call while they run, so that they can be interrupted (e.g. when the
 * statement is cancelled).
 */
interface InterruptCallback {
	void register(Task task);

	void unregister(Task task);
}
