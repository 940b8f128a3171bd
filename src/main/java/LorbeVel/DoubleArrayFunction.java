package LorbeVel;

interface DoubleArrayFunction {
    /**
     * Takes the whole array at once and may throw checked exceptions.
     */
    double apply(double[] values) throws Exception;
}
