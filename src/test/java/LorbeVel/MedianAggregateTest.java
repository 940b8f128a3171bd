package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MedianAggregateTest {

	@Test
	void medianOfSortedValuesAveragesTheMiddlePairWhenCountIsEven() throws Exception {
		MedianAggregate median = new MedianAggregate();

		assertEquals("7", median.format(new String[] { "10", "-3", "7" }, null));
		assertEquals("2.5", median.format(new String[] { "4", "1", "3", "2" }, null));
		// an unparseable entry counts as zero: sorted -1, 0, 5, 8
		assertEquals("2.5", median.format(new String[] { "8", "abc", "-1", "5" }, null));
	}
}
