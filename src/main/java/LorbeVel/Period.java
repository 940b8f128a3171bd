package LorbeVel;

/**
 * The span after which an API call quota starts again from zero.
 */
enum Period {
	DAY,
	WEEK_START_SUNDAY,
	WEEK_START_MONDAY,
	MONTH
}
