package LorbeVel;

/**
 * Licence information of the driver as the command line prints it.
 */
public class DriverInfo {
	public static String describe() throws Exception {
		String[] name = new String[1];
		boolean[] valid = new boolean[1];
		boolean[] trial = new boolean[1];
		int[] daysLeft = new int[1];

		LicenseChecker.checkLicense(name, valid, trial, daysLeft);

		String text = "License: " + name[0] + "\r\n" + "NodeId: " + LicenseManager.getMachineId();
		if (trial[0]) {
			text += "\r\n" + "Trial days left: " + daysLeft[0];
		}
		return text;
	}
}
