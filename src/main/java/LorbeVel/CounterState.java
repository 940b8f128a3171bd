package LorbeVel;

/**
 * Keeps a pending count that is reset on partition change and
 * flushed when the position changes; its value is the count of entries emitted (RANK).
 */
class CounterState extends ValueBase {
	
	private int count;
	
	public CounterState(){
	
		super(0L);
		this.count = 0;
	}
	
	@Override
	protected ValueBase copy() {
		CounterState result = new CounterState();
		result.count = this.count;
		result.getEmitted().addAll(getEmitted());
		result.setValue(getValue());
		return result;
	}

	/**
	 * Each call with no position change adds one pending entry; a position change emits once for
	 * itself and once per pending entry, then leaves the count at zero.
	 */
	public void track(
		int positionChange, 
		boolean partitionChange, 
		QueryContext3 state) {
		
		// reset on partition change
		if(partitionChange){
			
			// The reset happens before the position check, so a partition change that also moves
			// the position emits only once.
			count = 0;
			getEmitted().clear();
		}
		
		// check if position has changed
		if(positionChange != 0){
			
			emit();
			
			// flush pending entries
			while(count > 0) {
				
				emit();
			
				// decrement pending count
				count--;
			}
		}
		else
		{
			// increment count
			count++;
		}
		// The value is the number of entries emitted in the partition: RANK.
		setValue(Long.valueOf(getEmitted().size()));
	}

	@Override
	protected void reset() {

		// reset
		this.count = 0;
	}
	
	@Override
	public void accept(Object visitor) {}

	@Override
	public Object getResult() {

		return getEmitted();
	}
}
