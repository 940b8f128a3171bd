package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

class NumberUtilsTest {

	private static double ref(int decimals, double value, RoundingMode mode) {
		return new BigDecimal(value).setScale(decimals, mode).doubleValue();
	}

	@Test
	void roundToGoesHalfAwayFromZeroAndFloorToTowardNegativeInfinity() {
		double[] values = { 2.5, -2.5, 1.25, -1.25, 1250, -1250, 0.375 };
		for (int decimals : new int[] { -2, 0, 1, 2 }) {
			for (double v : values) {
				assertEquals(ref(decimals, v, RoundingMode.HALF_UP), NumberUtils.roundTo(decimals, v), 1e-9,
						"roundTo(" + decimals + ", " + v + ")");
				assertEquals(ref(decimals, v, RoundingMode.FLOOR), NumberUtils.floorTo(decimals, v), 1e-9,
						"floorTo(" + decimals + ", " + v + ")");
			}
		}
	}
}
