package LorbeVel;

/**
 * Aggregate function registered under DEFAULT_NAME with the code -5.
 */
class DefaultFunction extends AggregateFunction {

    public DefaultFunction() {
        super(DEFAULT_NAME, -5);
    }

}
