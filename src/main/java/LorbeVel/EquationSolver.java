package LorbeVel;

/**
 * Reads values off straight lines: each variable has a line through its sample values, taken at
 * the positions 0, 1, ... (one per equation). Solving reads each line at the position given by a
 * measure over the variable's scale, held within the sampled range.
 */
class EquationSolver {
	private final int variables;
	private final int equations;
	private double[][] coefficients;

	EquationSolver(int variables, int equations) {
		this.variables = variables;
		this.equations = equations;
	}

	/** The sample values, one row of equations values per variable. */
	void setCoefficients(double[][] coefficients) {
		if (coefficients.length != variables || coefficients[0].length != equations)
			throw new IllegalArgumentException("Expected " + variables + " rows of " + equations + " values.");
		this.coefficients = coefficients;
	}

	/**
	 * The value of each variable at the position measure / scale[i]. For example, samples 4 and 8
	 * read at position 0.5 give 6.
	 */
	double[] solve(double measure, double[] scale) {
		double[] result = new double[variables];
		for (int i = 0; i < variables; i++) {
			double[] line = coefficients[i];
			double position = scale[i] == 0 ? 0 : measure / scale[i];
			position = Math.max(0, Math.min(equations - 1, position));
			int low = Math.min((int) position, equations - 2 < 0 ? 0 : equations - 2);
			double step = equations > 1 ? line[low + 1] - line[low] : 0;
			result[i] = line[low] + step * (position - low);
		}
		return result;
	}
}
