package LorbeVel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Narrows a column's type by feeding it sample values one at a time; each candidate flag can only
 * be cleared by detectType, so the result reflects every value seen so far.
 */
public class ValueTypeDetector
{

	private static RegexMatcher timePattern = new RegexMatcher("^(2[0-3]|[01]?[0-9]):([0-5]?[0-9]):([0-5]?[0-9])(\\.[0-9]{1,8})?$", 1);
	private static String[] epochFormats = new String[] { "UNIX", "UNIXMILIS", "UNIX_17", "TICKS", "FILETICKS" };
	private boolean booleanCandidate = false;
	private boolean currencyCandidate = false;
	private boolean timeCandidate = false;
	private boolean dateCandidate = false;
	private boolean datetimeCandidate = false;
	private boolean doubleCandidate = false;
	private boolean integerCandidate = false;
	private boolean longCandidate = false;
	private boolean decimalAllowed = false;
	private boolean decimalCandidate = false;
	private boolean typeUnknown = true;
	private boolean percentAllowed = false;
	private String original;
	private boolean trackLength = false;
	private int maxLength = -1;

	private char minusSign = '-';
	private char plusSign = '+';
	private Locale locale = null;
	private char decimalSeparator;
	private char groupingSeparator;
	private char percentSign = '%';
	private NumberFormat numberFormat;
	private String[] dateFormats = new String[]{};
	private String[] timeFormats = new String[]{};
	private boolean dateIsEpoch = false;
	private boolean timeIsEpoch = false;
	private final boolean strictParse;

	private TimeParser timeParser;
	private TimeParser dateParser;

  public ValueTypeDetector(String original)
  {
    this(original, new TypeConfig());
  }
  
  public ValueTypeDetector(String original, TypeConfig config)
  {
    this.original = original;
    booleanCandidate = config.detectBoolean;
    currencyCandidate = config.detectCurrency;
    timeCandidate = config.detectTime;
    dateCandidate = config.detectDate;
    datetimeCandidate = config.detectDatetime;
    doubleCandidate = config.detectDouble;
    integerCandidate = config.detectInteger;
    longCandidate = config.detectLong;
    decimalAllowed = config.detectDecimal;
    trackLength = config.trackLength;
    percentAllowed = config.allowPercent;
    dateFormats = config.dateFormats;
    dateIsEpoch = this.containsEpochFormat(this.dateFormats);
    timeFormats = config.timeFormats;
    timeIsEpoch = this.containsEpochFormat(this.timeFormats);
    strictParse = config.strictParse;
    setCulture(config.culture);
    timeParser = new TimeStringMatcher(locale);
    dateParser = new DateStringDetector(locale);
  }
  
  public void setCulture(String language)
  {
    try {
      locale = parseCulture(language, Locale.US);
      numberFormat = DecimalFormat.getNumberInstance(locale);
      decimalSeparator = ((DecimalFormat)numberFormat).getDecimalFormatSymbols().getDecimalSeparator();
      groupingSeparator = ((DecimalFormat)numberFormat).getDecimalFormatSymbols().getGroupingSeparator();
    }
    catch (ConnectorException ex) { setCulture(null); }
  }
  
	/**
	 * Empty or null values leave every flag untouched and do not count toward the length. Any
	 * other value marks the type as known and can only remove candidates.
	 */
	public String detectType(String value)
	{
		if (StringUtils.isEmpty(value))
		{
			return getType();
		}
		if (trackLength && value.length() > maxLength)
		{
			maxLength = value.length();
		}
		typeUnknown = false;
		boolean seenCurrencySymbol = false;
		boolean seenDecimalSep = false;
		boolean seenDigit = false;
		boolean seenMantissaDigit = false;
		boolean seenE = false;
		boolean seenDigitAfterSign = false;
		boolean seenSign = false;
		int spaceCount = 0;
		boolean spaceAfterDigit = false;
		int digitCount = 0;
		int i;
		// The character scan is skipped when no numeric, boolean or currency candidate remains, so
		// date and time checks then see the value unscanned.
		if (integerCandidate || longCandidate || doubleCandidate || booleanCandidate || currencyCandidate)
		{
			for (i = 0; i < value.length(); i++)
			{
				char ch = value.charAt(i);
				
				if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
				{
					if (booleanCandidate)
					{
						if ((ch != 't') && (ch != 'T') && (ch != 'f') && (ch != 'F'))
						{
							booleanCandidate = false;
						}
						else
						{
							// A single letter t or f passes, as does "true" or "false" in any
							// case. A longer word such as "tr" clears the boolean candidate.
							if ((value.length() > 1) && (!value.equalsIgnoreCase("true")) && (!value.equalsIgnoreCase("false")))
							{
								booleanCandidate = false;
							}
						}
					}
					// a letter is only allowed as the exponent marker after a leading digit
					if ((!(seenMantissaDigit)) || ((ch != 'E' && ch != 'e') || (seenE)))
					{
						integerCandidate = false;
						longCandidate = false;
						doubleCandidate = false;
						currencyCandidate = false;
						decimalCandidate = false;
						decimalAllowed = false;
						if (seenDigitAfterSign)
						{
							seenDigitAfterSign = false;
						}
		
						break;
					}
					// Setting seenDecimalSep here makes later grouping separators and a second
					// decimal separator count as invalid. For example "1e5,0" is rejected.
					seenE = true;
					seenDecimalSep = true;
					
				}
				else
				{
					booleanCandidate = false;
					if (!currencyCandidate && !integerCandidate && !longCandidate && !doubleCandidate)
					{
						continue;
					}
					if (ch >= '0' && ch <= '9')
					{
						digitCount++;
						if (!seenDigit)
						{
							seenDigit = true;
						}
						if (!seenMantissaDigit && !seenE)
						{
							seenMantissaDigit = true;
						}
						else if (seenE && !seenDigitAfterSign)
						{
							seenDigitAfterSign = true;
						}
					}
					else if (ch == decimalSeparator)
					{
						integerCandidate = false;
						longCandidate = false;
						if (seenDecimalSep)
						{
							currencyCandidate = false;
							doubleCandidate = false;
						}
						else
						{
							seenDecimalSep = true;
						}
					}
					else if (StringUtils.isCurrencySymbol(ch))
					{
						integerCandidate = false;
						longCandidate = false;
						doubleCandidate = false;
						if (seenCurrencySymbol)
						{
							currencyCandidate = false;
						}
						else
						{
							seenCurrencySymbol = true;
							spaceCount = 0;
						}
					}
					else if ((ch == minusSign || ch == plusSign) && seenE && !seenSign && !seenDigitAfterSign)
					{
						seenSign = true;
					}
					else if (ch != groupingSeparator || seenDecimalSep || seenE)
					{
						// A leading sign at position 0 is the only non-digit that leaves integer,
						// long and double candidates standing.
						if (ch != minusSign && ch != plusSign || i > 0)
						{
							integerCandidate = false;
							longCandidate = false;
							doubleCandidate = false;
							if (ch == ' ')
							{
								spaceCount++;
								spaceAfterDigit |= seenDigit;
							}
							if (seenCurrencySymbol && spaceCount > 1)
							{
								currencyCandidate = false;
							}
							else if ((ch == ' ') || ((ch == percentSign) && percentAllowed && (i != 0) && (i == (value.length() - 1))))
							{
								;
							}
							else
							{
								currencyCandidate = false;
							}
							if (!seenCurrencySymbol && spaceCount >= 1 && i == value.length() - 1)
							{
								currencyCandidate = false;
							}
						}
					}
					else
					{
						continue;
					}
					// These checks use the character index, not the digit count. Once i exceeds 11
					// the first branch is always taken, so the later branches never run.
					if (i > 11)
					{
						integerCandidate = false;
					}
					else if (i > 20)
					{
						longCandidate = false;
					}
					else if (i > 309)
					{
						doubleCandidate = false;
					}
				}
			}
		}
		// A mantissa followed by an exponent marker with no exponent digits, such as "12e", is not
		// a number.
		if ((integerCandidate || longCandidate || doubleCandidate || currencyCandidate) && seenMantissaDigit && seenE && !seenDigitAfterSign)
		{
			integerCandidate = false;
			longCandidate = false;
			doubleCandidate = false;
			currencyCandidate = false;
		}
		if (decimalAllowed && seenE && seenMantissaDigit && seenDigitAfterSign)
		{
			decimalCandidate = true;
			currencyCandidate = false;
			doubleCandidate = false;
			longCandidate = false;
			integerCandidate = false;
		}
		// Digits separated by a space with no decimal separator, such as "12 34", rule out every
		// numeric type; a space between a currency symbol and the amount does not. So does a value
		// with no digits at all.
		if (!seenDigit || digitCount > 1 && !seenDecimalSep && spaceCount >= 1 && (spaceAfterDigit || !seenCurrencySymbol))
		{
			integerCandidate = false;
			doubleCandidate = false;
			longCandidate = false;
			currencyCandidate = false;
		}
		if (integerCandidate)
		{
			// An int holds up to 10 digits, not counting a leading sign. Only values at that width are
			// parsed, to confirm they fit. For example "2147483648" has 10 digits but fails the
			// check.
			i = 10;
			if (digitCount == i)
			{
				try
				{
					// This changes the shared NumberFormat, so later parses through it also stop
					// at the decimal separator.
					numberFormat.setParseIntegerOnly(true);
					Number number = numberFormat.parse(value);
					int intValue = number.intValue();
					integerCandidate = number.longValue() == intValue;
				}
				catch (Exception ex)
				{
					integerCandidate = false;
				}
			}
			else if (digitCount > i)
			{
				integerCandidate = false;
			}
		}
		if (!integerCandidate && longCandidate)
		{
			// This compares the whole string length, not the digit count. The widths are 19
			// digits, or 20 with a minus, for example "9223372036854775807".
			i = value.charAt(0) == minusSign ? 20 : 19;
			
			if (value.length() == i)
			{
				try
				{
					Long.parseLong(value);
					longCandidate = true;
				}
				catch (Exception ex)
				{
					longCandidate = false;
				}
			}
			else if (value.length() > i)
			{
				longCandidate = false;
			}
		}
		if (!integerCandidate && !longCandidate && doubleCandidate)
		{
			i = value.charAt(0) == minusSign ? 309 : 308;
			// Double.parseDouble runs only for strings of 308 characters or more; shorter strings
			// keep the flag set by the scan.
			if (value.length() >= i)
			{
				try
				{
					Double.parseDouble(value);
					doubleCandidate = true;
				}
				catch (Exception ex)
				{
					doubleCandidate = false;
				}
			}
		}
		else if ((!integerCandidate && (!longCandidate) && (!doubleCandidate) && (booleanCandidate || currencyCandidate)))
		{
			timeCandidate = false;
			dateCandidate = false;
			datetimeCandidate = false;
		}
		else if (!integerCandidate && !longCandidate && !doubleCandidate && (timeCandidate || dateCandidate || datetimeCandidate))
		{
			if (timeCandidate)
			{
				checkTimeFormats(value, timeFormats);
			}
			if (!timeCandidate && (dateCandidate || datetimeCandidate))
			{
				checkDateFormats(value, dateFormats);
			}
		}
		return getType();
	}
	  private void checkDateFormats(String value, String[] formats)
	  {
	    boolean matches = true;
	    if ((formats == null) || (formats.length <= 0))
	    {
	      matches = dateParser.isDate(value);
	    }
	    else if ((StringUtils.isNumeric(value.trim())) && (!dateIsEpoch))
	    {
	      dateCandidate = false;
	      datetimeCandidate = false;
	      return;
	    }
	    if (matches) {
	      try
	      {
	        DateTimeValue dateTime = DateTimeValue.parse(value, formats, false, true, true, locale, true, true, strictParse);
	        // A value that carries a non-zero time of day can still be a datetime, but it is no
	        // longer a date.
	        if ((dateTime.getHour() != 0) || (dateTime.getMinute() != 0) || (dateTime.getSecond() != 0)) {
	          dateCandidate = false;
	        }
	        return;
	      }
	      catch (Exception ex) {}
	    }
	    dateCandidate = false;
	    datetimeCandidate = false;
	  }
	  
	  private void checkTimeFormats(String value, String[] formats)
	  {
	    boolean matches = true;
	    if ((formats == null) || (formats.length <= 0))
	    {
	      matches = timeParser.isDate(value);
	    }
	    else if ((StringUtils.isNumeric(value.trim())) && (!timeIsEpoch))
	    {
	      timeCandidate = false;
	      return;
	    }
	    if (matches) {
	      try
	      {
	        TimeValue.parse(value, formats, true, true, locale);
	        dateCandidate = false;
	        return;
	      }
	      catch (ConnectorException ex) {}
	    }
	    timeCandidate = false;
	  }

	/**
	 * The order of the checks sets the precedence: narrower numeric types win over wider ones, and
	 * "string" is the fallback once all candidates are gone.
	 */
	public String getType()
	{
		if (typeUnknown)
		{
			return "unknown";
		}
		if (integerCandidate)
		{
			return "integer";
		}
		if (longCandidate)
		{
			return "long";
		}
		if (doubleCandidate)
		{
			return "double";
		}
		if (currencyCandidate)
		{
			return "currency";
		}
		if (booleanCandidate)
		{
			return "boolean";
		}
		if (dateCandidate)
		{
			return "date";
		}
		if (timeCandidate)
		{
			return "time";
		}
		if (datetimeCandidate)
		{
			return "datetime";
		}
		if (decimalCandidate)
		{
			return "decimal";
		}
		return "string";
	}

	/**
	 * Forces a single type by name, ignoring case. A null name throws. An unrecognised name makes
	 * the type "unknown" again.
	 */
	public void setTypeName(String name)
	{
		typeUnknown = false;
		currencyCandidate = false;
		integerCandidate = false;
		longCandidate = false;
		doubleCandidate = false;
		timeCandidate = false;
		dateCandidate = false;
		datetimeCandidate = false;
		booleanCandidate = false;
		decimalCandidate = false;
		name = name.toLowerCase();
		if (name.equals("string"))
		{
			return;
		}
		if (name.equals("int") || name.equals("integer") || name.equals("int32"))
		{
			integerCandidate = true;
			return;
		}
		if (name.equals("long") || name.equals("int64") || name.equals("bigint"))
		{
			longCandidate = true;
			return;
		}
		if (name.equals("bool") || name.equals("boolean"))
		{
			booleanCandidate = true;
			return;
		}
		if (name.equals("double"))
		{
			doubleCandidate = true;
			return;
		}
		if (name.equals("datetime") || name.equals("timestamp"))
		{
			datetimeCandidate = true;
			return;
		}
		if (name.equals("date"))
		{
			dateCandidate = true;
			return;
		}
		if (name.equals("time"))
		{
			timeCandidate = true;
			return;
		}
		if (name.equals("currency"))
		{
			currencyCandidate = true;
			return;
		}
		if (name.equals("decimal") || name.equals("numeric"))
		{
			decimalCandidate = true;
			return;
		}
		typeUnknown = true;
	}

	@Override
	public boolean equals(Object value)
	{
		// Equality depends only on the original string. A non-ValueTypeDetector argument throws
		// ClassCastException, and hashCode is not overridden to match.
		return (value != null) && (((ValueTypeDetector)value).getOriginal().equals(original));
	}

	public String getOriginal()
	{
		return original;
	}

	/**
	 * Returns a storage width: a fixed width per type, raised to the longest value tracked. For
	 * string-like types it is rounded up to the next multiple of 1000, for example 2500 becomes
	 * 3000. The tracked maximum stays -1 unless trackLength is set.
	 */
	public int getLength()
	{
		int lower;
		if (integerCandidate)
		{
			lower = 11;
		}
		else
		{
			if (longCandidate)
			{
				lower = 20;
			}
			else
			{
				if (doubleCandidate)
				{
					lower = 22;
				}
				else
				{
					if (currencyCandidate)
					{
						lower = 38;
					}
					else
					{
						if (booleanCandidate)
						{
							return 1;
						}
						if (dateCandidate)
						{
							return 10;
						}
						if (datetimeCandidate)
						{
							return 16;
						}
						lower = 2000;
					}
				}
			}
		}
		if (maxLength > lower)
		{
			if (lower == 2000)
			{
				return (1 + maxLength / 1000) * 1000;
			}
			return maxLength;
		}
		return lower;
	}

	private static Locale parseCulture(String culture, Locale defaultLocale) throws ConnectorException
	{
		if (StringUtils.isEmpty(culture))
		{
			return defaultLocale;
		}
		if (culture.equalsIgnoreCase("Current"))
		{
			return Locale.getDefault();
		}
		culture = culture.replace("-", "_");
		Locale[] locales = Locale.getAvailableLocales();
		for (Locale locale : locales)
		{
			if (culture.equalsIgnoreCase(locale.toString()))
			{
				return locale;
			}
		}
		// Cultures are matched against installed locales after hyphens become underscores, so
		// "en-US" matches en_US.
		throw new ConnectorException("CoreException", StringUtils.format("The culture setting [{0}] is not supported.", new String[] { culture }));
	}

	private boolean containsEpochFormat(String[] formats)
	{
		for (String format : formats)
		{
			if (StringUtils.contains(ValueTypeDetector.epochFormats, format, true))
			{
				return true;
			}
		}
		return false;
	}
}
