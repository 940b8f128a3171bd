package LorbeVel;

/**
 * Task whose run does nothing; it only carries the target counters.
 */
class ResultTarget implements Task {

	public RowCounters target;
	
	@Override
	public void run(Tag tag) throws Exception {
		// does nothing
	}

}
