package LorbeVel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Licence check: finds the licence (a runtime key, else the .lic file that activation stores beside
 * the classes), checks it with LicenseKeyCodec and keeps the outcome for the sessions of the daemon.
 */
public class LicenseManager {
	/** One "name"="value" line of the REGEDIT4 licence file. */
	private static final Pattern LICENSE_ENTRY = Pattern.compile("\"([^\"]*)\"=\"([^\"]*)\"");

	/** Located licence file; reset so a newly written file is found again. */
	private static File licensePath = null;

	/** Key data of the last licence that passed the check, or "". */
	private static String licenseData = "";

	/** Message of the last failed check, or null once a check has passed. */
	private static String licenseError = "The license has not been checked.";

	public static String getHostName() throws Exception {
		return LicenseKeyCodec.getLocalHostName();
	}

	public static String computeNodeId(String hostName) {
		return LicenseKeyCodec.hashMachineName(hostName);
	}

	public static String getMachineId() {
		return LicenseKeyCodec.getMachineId();
	}

	/**
	 * Adds the two check digits to the first 16 bytes of a key block.
	 */
	protected static void process(byte[] block, byte mdigit, byte cdigit) {
		LicenseKeyCodec.mix_check_digits(block, mdigit, cdigit);
	}

	/**
	 * Rewrites a zero-ended key in place from offset on, keeping only key alphabet characters.
	 */
	protected static void clean(byte[] key, int offset) {
		LicenseKeyCodec.cleanseCode(key, offset);
	}

	/**
	 * Returns 0 when the check characters fit the key, else an error code from 1 to 4.
	 */
	protected static int validateProductKey(byte[] key, byte[] seed, byte[] check, byte[] block) {
		return LicenseKeyCodec.validateKeyParts(key, seed, check, block);
	}

	protected static void resetLicensePath() {
		licensePath = null;
	}

	/**
	 * Key block that product keys and licences are checked with, made as activation makes it.
	 */
	private static byte[] productBlock() {
		String productFranchise = "FARNV";
		byte[] block = "NVreistnp7p4asru\0".getBytes();
		process(block, (byte) productFranchise.charAt(2), (byte) productFranchise.charAt(4));
		return block;
	}

	/**
	 * Finds and checks the licence. errorCode[0] gets the code of the check and daysLeft[0] the days a
	 * limited licence has left; the registration text is returned and put in regKey[0]. Throws when
	 * there is no valid licence. The design-time and quiet flags do not change the check.
	 */
	public static String getLicenseString(int sites, String runtimeKey, int[] errorCode, String[] regKey,
			boolean designTime, boolean quiet, int[] daysLeft) throws Exception {
		errorCode[0] = 0;
		daysLeft[0] = 0;
		licenseData = "";

		String code = runtimeKey;
		String registration = "";
		if (StringUtils.isNullOrEmpty(code)) {
			if (licensePath == null) {
				licensePath = new LicenseActivator().openLicenseReader();
			}
			if (licensePath.exists()) {
				for (String line : Files.readAllLines(licensePath.toPath(), StandardCharsets.ISO_8859_1)) {
					Matcher entry = LICENSE_ENTRY.matcher(line.trim());
					if (!entry.lookingAt()) {
						continue;
					}
					if (entry.group(1).equalsIgnoreCase("License")) {
						code = entry.group(2);
					} else if (entry.group(1).equalsIgnoreCase("Product")) {
						registration = entry.group(2);
					}
				}
			}
		}

		byte[] buffer = code == null ? null : (code.trim() + "\0").getBytes(StandardCharsets.ISO_8859_1);
		errorCode[0] = LicenseKeyCodec.checkLicense(buffer, productBlock(), sites);
		if (errorCode[0] != 0) {
			throw ErrorMessage.createError("LicenseException", "No valid license was found [code: {0} nodeid: {1}].",
					new Object[] { Character.valueOf((char) (65 + errorCode[0])), getMachineId() });
		}

		// The check leaves the decoded key in the first bytes of the buffer.
		daysLeft[0] = LicenseKeyCodec.daysRemaining(Arrays.copyOf(buffer, 65));
		int end = 0;
		while (end < 40 && buffer[end] != 0) {
			end++;
		}
		licenseData = LicenseKeyCodec.byteAsString(buffer, 0, end);
		regKey[0] = registration.length() > 0 ? registration : licenseData;
		return regKey[0];
	}

	/**
	 * Checks the licence for a product and keeps the outcome (see getLicenseData and
	 * getLicenseError). A failed check throws only when throwOnFailure is set.
	 */
	public static void checkLicense(int sites, Class caller, String runtimeKey, boolean throwOnFailure,
			int[] daysLeft) throws Exception {
		try {
			getLicenseString(sites, runtimeKey, new int[1], new String[1], false, false, daysLeft);
			licenseError = null;
		} catch (Exception e) {
			licenseError = e.getMessage();
			if (throwOnFailure) {
				throw e;
			}
		}
	}

	/**
	 * Name of the licence a registration text stands for.
	 */
	public static String lookupLicenseName(String regKey) {
		if (StringUtils.toUpperCase(regKey).startsWith("EXPIRING TRIAL")) {
			return "TRIAL";
		}
		String product = LicenseKeyCodec.extractProductCode(licenseData);
		return product.length() > 0 ? product : regKey;
	}

	/**
	 * Key data of the licence that passed the last check, or "".
	 */
	public static String getLicenseData() {
		return licenseData;
	}

	/**
	 * Why the last check failed, or null when it passed.
	 */
	public static String getLicenseError() {
		return licenseError;
	}
}
