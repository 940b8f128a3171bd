package cdata.jdbc.api;

import LorbeVel.CommandLineParser;
import LorbeVel.ConsoleMenu;
import LorbeVel.DriverInfo;
import LorbeVel.LicenseActivator;
import LorbeVel.LicenseManager;
import LorbeVel.NameValueStore;
import LorbeVel.ProductSettings;
import LorbeVel.RemotingJdbcDaemon;

import java.io.InputStreamReader;

/**
 * Command-line entry point. Only the first matching flag is handled, in the order checked here;
 * any other arguments start the remoting daemon.
 */
public class APIDriverMain {
	public static void main(String[] args) {
		try {
			NameValueStore argumentMap = CommandLineParser.parse(args);
			if (argumentMap.hasEntry(CommandLineParser.HOSTNAME)) {
				// Placeholder used when the host name lookup fails, so a node id is still computed
				// and printed.
				String hostname = "00000000";
				Exception hostnameError = null;
				try {
					hostname = LicenseManager.getHostName();
				} catch (Exception ex) {
					// The error is kept rather than thrown so the fallback node id is printed
					// before the message.
					hostnameError = ex;
				}
				String nodeId = LicenseManager.computeNodeId(hostname);
				System.out.println("Hostname: " + hostname + "\tNodeId: " + nodeId);
				if (hostnameError != null) {
					System.out.println("Error getting hostname: " + hostnameError.getMessage());
				}
			} else if (argumentMap.hasEntry(CommandLineParser.INFO)) {
				String helpUrl = ProductSettings.getProperty("HelpURL");
				String sku = ProductSettings.getProperty("SKU");
				System.out.println("9770\r\n" + "SKU: " + sku + "\r\n" + "Help URL: " + helpUrl);
			} else if (argumentMap.hasEntry(CommandLineParser.VERSION)) {
				System.out.println("\r\n" + "Example JDBC Driver for API 2026 (Build: 26.0.9770.0)\r\n"
						+ "Copyright (c) 2026 Example Corp. - All rights reserved.");
			} else if (argumentMap.hasEntry(CommandLineParser.ACTIVATE)) {
				LicenseActivator activator = new LicenseActivator();
				activator.setReader(new InputStreamReader(System.in));
				activator.activate(argumentMap);
			} else if (argumentMap.hasEntry(CommandLineParser.LICENSE_INFO)) {
				System.out.println(DriverInfo.describe());
			} else if (args == null || args.length == 0) {
				ConsoleMenu menu = new ConsoleMenu("en");
				menu.show();
			} else {
				RemotingJdbcDaemon daemon = new RemotingJdbcDaemon();
				CommandLineParser.execute(daemon, argumentMap, "Example JDBC Driver For API 2026");
			}
		} catch (Exception ex) {
			// Any failure ends the process with a nonzero exit code after printing only the
			// message.
			System.out.println("Error: " + ex.getMessage());
			System.exit(-1);
		}
    }
}
