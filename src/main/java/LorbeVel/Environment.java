package LorbeVel;

/**
 * Reads the process's environment variables (AWS web identity and role settings).
 */
class Environment {

    /** The variable's value, or defaultValue when it is unset or empty; the lookup is logged. */
    static String getVariable(String name, String defaultValue, Logger4 logger) {
        String value = System.getenv(name);
        if (value == null || value.isEmpty()) {
            if (logger != null) {
                logger.log(3, LogCategory.AUTH, "The environment variable " + name + " is not set.");
            }
            return defaultValue;
        }
        if (logger != null) {
            logger.log(3, LogCategory.AUTH, "Read the environment variable " + name + ".");
        }
        return value;
    }
}
