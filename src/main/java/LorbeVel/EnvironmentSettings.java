package LorbeVel;

/**
 * The environment a script context runs in, as the about properties report it: the serial number
 * of the installation, the application root and the application's binary folder. Unset values
 * are null.
 */
public class EnvironmentSettings {
	public String serialNumber;

	public String appRoot;

	public String appBin;
}
