package LorbeVel;

import cdata.jdbc.api.APIDriverMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Menu shown when the command line gets no arguments: each choice, read from standard input, runs
 * the job of the matching command-line flag, until Exit or the end of input.
 */
public class ConsoleMenu {
	private static final String[][] CHOICES = {
			{ "1", "Activate a license", CommandLineParser.ACTIVATE },
			{ "2", "Show license information", CommandLineParser.LICENSE_INFO },
			{ "3", "Show host name and node id", CommandLineParser.HOSTNAME },
			{ "4", "Show product information", CommandLineParser.INFO },
			{ "5", "Show version", CommandLineParser.VERSION } };

	/**
	 * @param language language of the menu; only English texts exist, so every language gets them
	 */
	public ConsoleMenu(String language) {
	}

	public void show() throws IOException {
		while (true) {
			System.out.println();
			for (String[] choice : CHOICES) {
				System.out.println("  " + choice[0] + ". " + choice[1]);
			}
			System.out.println("  0. Exit");
			System.out.print("Choose an option: ");

			String line = readLine();
			if (line == null || line.trim().equals("0")) {
				return;
			}
			String flag = null;
			for (String[] choice : CHOICES) {
				if (choice[0].equals(line.trim())) {
					flag = choice[2];
				}
			}
			if (flag == null) {
				System.out.println("Unknown option: " + line.trim());
			} else {
				APIDriverMain.main(new String[] { "-" + flag });
			}
		}
	}

	/**
	 * Reads one line byte by byte, so no input meant for a job started from the menu is taken ahead.
	 * Returns null at the end of input.
	 */
	private static String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = System.in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString();
	}
}
