package LorbeVel;

import java.io.File;

/**
 * Common constants shared by unrelated parts of the codebase.
 */
public class TextConstants
{
	/*
	 * Empty byte array
	 */
	public final static byte[] EMPTY_BYTES = new byte[0];

	/*
	 * Empty char array
	 */
	public final static char[] EMPTY_CHARS = new char[0];

	/**
	 * Constant defining common line terminators (<CR>)
	 */
	public static final byte CR[] = { 13 };

	/**
	 * Constant defining common line terminators (<LF>)
	 */
	public static final byte LF[] = { 10 };

	/**
	 * Space character (<SPACE>)
	 */
	public static final byte SPACE[] = { 32 };

	/**
	 * Tab character (<TAB>)
	 */
	public static final byte TAB[] = { 9 };

	/**
	 * Constant defining common line terminators (<CR><LF>)
	 */
	public static final byte CRLF[] = { 13, 10 };

	/**
	 * Constant defining common http content termination (<CR><LF><CR><LF>)
	 */
	public static final byte CRLF_CRLF[] = { 13, 10, 13, 10 };

	/**
	 * Common file separator
	 */
	public static final String FILE_SEPARATOR = File.separator;

	/**
	 * Constant defining common line terminators
	 */
	public static final String LINE_SEPARATOR = TextConstants.lineSeparator();

	/**
	 * LINE_SEPARATOR in bytes
	 */
	public static final byte[] LINE_SEPARATOR_BYTES = StringUtil
			.toBytes(TextConstants.LINE_SEPARATOR);

	/**
	 * Constant defining JDK version
	 */
	public static final String JDK_VERSION = TextConstants.jdkVersion();

	/**
	 * LINE_SEPARATOR calls this during class initialisation, so it must not read static fields of
	 * this class.
	 */
	public static String lineSeparator()
	{
		// Falls back to "\r\n" when the property is absent.
		return System.getProperty("line.separator", "\r\n");
	}

	public static String jdkVersion()
	{
		final String javaVersion = System.getProperty("java.version", "1.1");
		// Drops everything up to the first dot, e.g. "1.8.0" becomes "JDK8.0" and the default
		// "1.1" becomes "JDK1". With no dot, indexOf returns -1 and the whole string is kept.
		return "JDK" + javaVersion.substring(javaVersion.indexOf(".") + 1);
	}
}
