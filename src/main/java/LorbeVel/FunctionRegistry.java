package LorbeVel;

import java.util.TreeMap;

public class FunctionRegistry {
  
  /**
   * Built lazily on first use; getFunctions is synchronized, so no thread sees it half-filled.
   */
  private static TreeMap<String, SqlFunction> functions = null;
  
  /**
   * Keys compare case-insensitively, so "abs" and "ABS" find the same function. Some names share
   * one class, such as EOMONTH and LAST_DAY, or CEILING and CEIL.
   */
  public static synchronized TreeMap<String, SqlFunction> getFunctions(){
    
    if(functions == null) {
    
    functions = new TreeMap<String, SqlFunction>(String.CASE_INSENSITIVE_ORDER); 
    functions.put("ABS", new AbsFunction());
    functions.put("EXPR", new OperatorFunction());
    functions.put("SUBSTRING", new SubstringFunction2());
    functions.put("JSON_ESCAPE", new JsonEscapeFunction());
    functions.put("JSON_EXTRACT", new JsonExtractFunction());
    functions.put("JSON_AVG", new JsonAvgFunction());
    functions.put("JSON_COUNT", new JsonCountFunction());
    functions.put("JSON_MAX", new JsonMaxFunction());
    functions.put("JSON_MIN", new JsonMinFunction());
    functions.put("JSON_SUM", new JsonSumFunction());
    // CONCAT treats a null argument as empty, while CONCAT_OR returns null if any argument is
    // null.
    functions.put("CONCAT", new ConcatFunction2(false));   //null-safe CONCAT
    functions.put("CONCAT_OR", new ConcatFunction2(true)); //null-propagating CONCAT
    functions.put("UPPER", new UpperFunction());
    functions.put("ASCII", new AsciiFunction());
    functions.put("CHAR", new CharFunction());
    functions.put("CHARINDEX", new CharIndexFunction());
    functions.put("INDEXOF", new StringSearch());
    functions.put("CONTAINS", new ContainsFunction());
    functions.put("LEN", new StringLengthFunction());
    functions.put("LTRIM", new LtrimFunction());
    functions.put("NCHAR", new NCharFunction());
    functions.put("SOUNDEX", new Soundex());
    functions.put("SPACE", new SpaceFunction2());
    functions.put("TRIM", new TrimFunction());
    functions.put("RTRIM", new RtrimFunction());
    functions.put("UNICODE", new UnicodeFunction());
    functions.put("PATINDEX", new PatIndexFunction());
    functions.put("STR", new NumberToStringFunction());
    functions.put("QUOTENAME", new QuoteNameFunction());
    functions.put("STUFF", new StuffFunction());
    functions.put("REPLACE", new ReplaceFunction());
    functions.put("FORMAT", new FormatFunction());
    functions.put("REPLICATE", new ReplicateFunction());
    functions.put("LEFT", new LeftFunction());
    functions.put("REVERSE", new ReverseFunction2());
    functions.put("RIGHT", new RightFunction2());
    functions.put("LOWER", new LowerCaseFunction());
    functions.put("STARTSWITH", new StartsWithFunction());
    functions.put("ENDSWITH", new EndsWithFunction());
    functions.put("XML_ESCAPE", new XmlEscapeFunction());
    functions.put("XML_EXTRACT", new XmlExtractFunction());
    functions.put("TOSTRING", new ToStringFunction());
    functions.put("CAST", new CastFunction2());
    functions.put("CURRENT_TIMESTAMP", new CurrentTimestampFunction());
    functions.put("DATEFROMPARTS", new DateFromPartsFunction());
    functions.put("DATENAME", new DateNameFunction()); 
    functions.put("DATEPART", new DatePartFunction()); 
    functions.put("DATETIME2FROMPARTS", new DateTime2FromPartsFunction());
    functions.put("EOMONTH", new EndOfMonthFunction());   
    functions.put("LAST_DAY", new EndOfMonthFunction()); 
    functions.put("SMALLDATETIMEFROMPARTS", new SmallDateTimeFromPartsFunction());
    functions.put("ISALPHABETIC", new IsAlphabeticFunction());  
    functions.put("ISALPHANUMERIC", new IsAlphanumericFunction());   
    functions.put("ISDATE", new IsDateFunction());  
    functions.put("ISNUMERIC", new IsNumericFunction2()); 
    functions.put("ISNULL", new CoalesceFunction());
    functions.put("SYSUTCDATETIME", new SysUtcDateTimeFunction());
    functions.put("DATETIMEFROMPARTS", new DateTimeFromPartsFunction());
    functions.put("TIMEFROMPARTS", new TimeFromPartsFunction());
    functions.put("YEAR", new YearFunction());
    functions.put("MONTH", new MonthFunction());
    functions.put("DAY", new DayFunction()); 
    functions.put("DATEDIFF", new DateDiffFunction());
    functions.put("DATEADD", new DateAddFunction2());
    functions.put("FROM_UNIXTIME", new FromUnixTimeFunction());
    functions.put("ACOS", new AcosFunction());
    functions.put("ASIN", new AsinFunction()); 
    functions.put("ATAN", new AtanFunction()); 
    functions.put("ATN2", new Atan2Function());
    functions.put("CEILING", new CeilingFunction());
    functions.put("CEIL", new CeilingFunction());
    functions.put("COS", new CosineFunction());
    functions.put("COT", new CotFunction());
    functions.put("DEGREES", new DegreesFunction2());
    functions.put("EXP", new ExpFunction());
    functions.put("FLOOR", new FloorFunction());
    functions.put("LOG", new LogFunction());
    functions.put("LOG10", new Log10Function());
    functions.put("PI", new PiFunction());
    functions.put("POWER", new PowerFunction());
    functions.put("RADIANS", new RadiansFunction2());
    functions.put("RAND", new RandomFunction());
    functions.put("ROUND", new RoundFunction());
    functions.put("SIGN", new SignFunction());
    functions.put("SIN", new SinFunction());
    functions.put("SQRT", new SqrtFunction());
    functions.put("SQUARE", new SquareFunction());
    functions.put("TAN", new TangentFunction());
    functions.put("CURRENT_DATE", new CurrentDateFunction());
    functions.put("CURDATE", new CurrentDateFunction());  
    functions.put("GETDATE", new GetDateFunction());
    functions.put("GETUTCDATE", new GetUtcDateFunction());
    functions.put("SYSDATETIME", new SysDateTimeFunction());
    functions.put("STRTODATE", new StrToDateFunction());
    functions.put("HEX", new HexFunction());
    functions.put("FDQUARTER", new FirstDayOfQuarterFunction());
    functions.put("LDQUARTER", new QuarterFunction2());
    functions.put("FDMONTH", new FdMonthFunction());
    functions.put("LDMONTH", new LdMonthFunction());
    functions.put("FDWEEK", new FdWeekFunction());
    functions.put("LDWEEK", new LastDayOfWeekFunction());
    functions.put("NEGATE", new NegateFunction());
    functions.put("QUARTER", new QuarterFunction());  
    functions.put("MOD", new ModFunction());
    functions.put("WEEK", new WeekOfYearFunction());
    functions.put("HOUR", new HourFunction());
    functions.put("MINUTE", new MinuteFunction());
    functions.put("SECOND", new SecondFunction());
    functions.put("DAYOFWEEK", new DayOfWeekFunction());
    functions.put("DAYOFMONTH", new DayOfMonthFunction());
    functions.put("DAYOFYEAR", new DayOfYearFunction());
    functions.put("LOCATE", new LocateFunction()); 
    functions.put("ATAN2", new Atan2Function()); 
    functions.put("CHAR_LENGTH", new CharLengthFunction());
    functions.put("OCTET_LENGTH", new OctetLengthFunction());
    functions.put("DATE_FORMAT", new DateFormatFunction2());
    functions.put("TRUNC", new TruncFunction()); 
    functions.put("DATE_TRUNC", new DateTruncFunction());
    functions.put("DATE_TRUNC2", new DateTruncFunction2());
    functions.put("DATE", new DateFunction());
    functions.put("FILESIZE", new FileSizeFunction2());
    functions.put("FILEMODIFIEDTIME", new FileModifiedTimeFunction());
    functions.put("TO_DAYS", new ToDaysFunction());
    functions.put("LAST_WEEK", new LastWeekFunction());
    functions.put("LAST_MONTH", new LastMonthFunction());
    functions.put("LAST_YEAR", new LastYearFunction());
    functions.put("GREATEST", new GreatestFunction());
    functions.put("LEAST", new LeastFunction());
    functions.put("FROM_DAYS", new FromDaysFunction());
    // The underscores set this name apart from ordinary function names.
    functions.put("_ROW_NUMBER_", new RowNumberFunction());
    functions.put("HASHBYTES", new HashBytesFunction());
    functions.put("MASK", new MaskFunction());
    functions.put("EXTRACT", new ExtractFunction());
    functions.put("POSITION", new PositionFunction());
    functions.put("CURRENT_TIME", new CurrentTimeFunction());
    functions.put("DAYNAME", new DayNameFunction());
    functions.put("MONTHNAME", new MonthNameFunction());
    functions.put("MAKEDATE", new MakeDateFunction());
    functions.put("SPLIT", new SplitFunction());
    functions.put("STRING_COMPARE", new StringCompareFunction()); 
    functions.put("BASE64_ENCODE", new Base64EncodeFunction());
    functions.put("BASE64_DECODE", new Base64DecodeFunction());
    functions.put("TEXT_ENCODE", new TextEncodeFunction());
    functions.put("TEXT_DECODE", new TextDecodeFunction());
    functions.put("REGEXP_REPLACE",new RegexpReplaceFunction());
    // Aggregates: their per-row value is the input that the grouping collects.
    functions.put(AggregateFunction.AVG_NAME, new AverageFunction(true));
    functions.put(AggregateFunction.MAX_NAME, new MaxFunction(true));
    functions.put(AggregateFunction.MIN_NAME, new MinFunction(true));
    functions.put(AggregateFunction.SUM_NAME, new SumFunction(true));
    functions.put(AggregateFunction.DEFAULT_NAME, new DefaultFunction());
    }
    
    return functions;
  } 
}
