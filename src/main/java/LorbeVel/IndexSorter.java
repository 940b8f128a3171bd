package LorbeVel;

/**
 * Sorts entries kept by a subclass, which compares and swaps entries by position. The sort is done
 * in place with quicksort; short ranges are finished by insertion sort.
 */
abstract class IndexSorter
{
    private static final int INSERTION_LIMIT = 8;

    /** Orders the entries at the two positions, like a Comparator. */
    protected abstract int compare(int a, int b);

    /** Exchanges the entries at the two positions. */
    protected abstract void swap(int a, int b);

    /**
     * Sorts the first count entries.
     */
    protected void sort(int count)
    {
        sort(0, count - 1);
    }

    private void sort(int low, int high)
    {
        while (high - low >= INSERTION_LIMIT)
        {
            int mid = (low + high) >>> 1;
            // Median of three goes to high, which becomes the pivot.
            if (compare(mid, low) < 0) swap(mid, low);
            if (compare(high, low) < 0) swap(high, low);
            if (compare(mid, high) < 0) swap(mid, high);
            int store = low;
            for (int i = low; i < high; i++)
            {
                if (compare(i, high) < 0)
                {
                    swap(i, store++);
                }
            }
            swap(store, high);
            // Recurse into the smaller side, loop over the larger one.
            if (store - low < high - store)
            {
                sort(low, store - 1);
                low = store + 1;
            }
            else
            {
                sort(store + 1, high);
                high = store - 1;
            }
        }
        for (int i = low + 1; i <= high; i++)
        {
            for (int j = i; j > low && compare(j, j - 1) < 0; j--)
            {
                swap(j, j - 1);
            }
        }
    }
}
