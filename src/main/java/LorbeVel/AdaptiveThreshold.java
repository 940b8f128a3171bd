package LorbeVel;

/**
 * Decides when to flush by counting items against a threshold that is re-estimated from heap
 * growth as items arrive.
 */
abstract class AdaptiveThreshold implements FlushStrategy
{
	private long baselineMemory;
	private int threshold;
	private double bytesPerItem;

	protected AdaptiveThreshold(int threshold)
	{
		this.baselineMemory = usedMemory();
		this.threshold = threshold;
		this.bytesPerItem = -1.0D;
	}

	@Override
	public void start() throws Exception
	{
		reset();
	}

	protected int getThreshold()
	{
		return this.threshold;
	}

	@Override
	public boolean shouldFlush(int numIO)
	{
		// Recalibrates every 125 items below 500 and every 500 items from then on, for example at
		// 125, 250, 375, 500, 1000 and so on.
		if ((numIO > 0) && (numIO % (numIO < 500 ? 125 : 500) == 0))
			recalibrate(numIO);
		return numIO >= this.threshold;
	}

	protected void reset() throws Exception
	{
		this.baselineMemory = usedMemory();
		this.bytesPerItem = -1.0D;
	}

	protected void setThreshold(int threshold)
	{
		this.baselineMemory = usedMemory();
		this.threshold = threshold;
		this.bytesPerItem = -1.0D;
	}

	// Estimates memory per item and moves the threshold to fit the available memory
	private void recalibrate(int count)
	{
		long current = usedMemory();
		long growth = current - this.baselineMemory;
		// Skips the update when the heap has not grown, for example after a GC, to avoid a zero or
		// negative per-item size.
		if (growth <= 0L)
			return;
		double perItem = (double) growth / count;
		if (this.bytesPerItem < 0.0D)
			this.bytesPerItem = perItem;
		else
			this.bytesPerItem = (0.25D * perItem + 0.75D * this.bytesPerItem);
		long available = availableMemory();
		// Lets pending items use 80% of the available memory. For example, 100 MB at 1 KB per item
		// gives a threshold of about 81,920 more items.
		long items = Math.max(1L, (long)(available * 0.8D / this.bytesPerItem));
		// Caps the value so that count plus capped cannot overflow int.
		long capped = Math.min(items, Integer.MAX_VALUE - count);
		this.threshold = (count + (int)capped);
		onRecalibrated(count, this.threshold, current);
	}

	protected void onRecalibrated(int count, int newThreshold, long usedMemory)
	{
	}

	protected long usedMemory()
	{
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	protected long availableMemory()
	{
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Uses the smaller of the free space up to 75% of the maximum heap and 25% of the maximum
		// heap.
		long headroom = Math.max(0L, (long)(runtime.maxMemory() * 0.75D) - used);
		return Math.min(headroom, (long)(runtime.maxMemory() * 0.25D));
	}
}
