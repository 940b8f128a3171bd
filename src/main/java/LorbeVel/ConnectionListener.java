package LorbeVel;

/**
 * Callbacks for the lifecycle of one tagged request: start, steps, completion, cancel and failure.
 */
public interface ConnectionListener {

	void onStart(Tag request);
	void onFinish(Tag request);
	void onCancel(Tag request);
	void onStep(Tag request, TagEvent stepState);
	void onComplete(Tag request, TagEvent processState);
	void onFailure(Tag request, TagEvent processState, Exception exception);
	void onMessage(String exception);
	

}
