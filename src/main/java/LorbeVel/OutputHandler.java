package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class OutputHandler {

	public ConfigSession source;
	public Hashtable aggregateNames = new Hashtable();
	public Hashtable elementNames = new Hashtable();
	public Hashtable delimitedNames = new Hashtable();
	public ArrayList<String> repeatElementPaths = new ArrayList<String>();
	public ArrayList<String> subRepeatElements = new ArrayList<String>();
	protected int depth;
	public ErrorResponseHandler converter;


	public OutputHandler() {
	}
	public OutputHandler(ConfigSession conf) throws ODataException {
		this(conf, true);
	}

	/**
	 * Stores the session and opens it before start(), so start() can rely on source being set and
	 * opened.
	 */
	public OutputHandler(ConfigSession conf, boolean start) throws ODataException {
		source = conf;
		openSource(conf);
		if (start) {
			start();
		}
	}

	public abstract void writeString(String string);
	public abstract void openSource(ConfigSession conf) throws ODataException;

	public abstract void writeValue(Object entity);

	public abstract void start() throws ODataException;

	public abstract void writeChars(char[] ch, int offset, int length) throws Exception;

	public abstract void finish() throws ODataException;

	/**
	 * Maps the runtime subclass to its format. Order matters: the first instanceof test that
	 * matches wins, so a subclass must be tested before any of its superclasses.
	 */
	public ExportFormat getFormat() {
		if (this instanceof XmlElementHandler)
			return ExportFormat.JSON;
		else
			if (this instanceof XmlContentHandler)
				return ExportFormat.JSON_STREAM_AGGREGATES;
			else
				if (this instanceof JsonStreamFlattenHandler)
					return ExportFormat.JSON_STREAM_FLATTEN;
				else if (this instanceof JsonStreamIndexedHandler)
					return ExportFormat.JSON_STREAM_INDEXED;
				else
					if (this instanceof JsonStreamHandler)
						return ExportFormat.JSON_STREAM;
					else
						if (this instanceof QueryStatementHandler)
							return ExportFormat.XML;
						else
							if (this instanceof XmlContentHandler2)
								return ExportFormat.XML_STREAM_AGGREGATES;
							else
								if (this instanceof XmlStreamFlattenHandler)
									return ExportFormat.XML_STREAM_FLATTEN;
								else
									if (this instanceof StatefulHandler)
										return ExportFormat.XML_STREAM_INDEXED;
									else
										if (this instanceof HandlerBase)
											return ExportFormat.XML_STREAM;
										else
											if (this instanceof FileWriterHandler) {
												return ExportFormat.FILEWRITER;
											} else if (this instanceof CsvHandler) {
												return ExportFormat.CSV;
											} else {
												return ExportFormat.RAW;
											}
	}

	/**
	 * Options come from the "OpSettings" RequestConfig when one is present, otherwise from indexed
	 * raw properties. Values are merged into the existing tables, not replacing them.
	 */
	public void loadOptions(ConfigSession conf) throws ODataException {
		RequestConfig states = (RequestConfig) conf.getObject("OpSettings");
		if (states == null) {
			loadRawOptions(conf);
			return;
		}

		aggregateNames.putAll(states.getAggregateNames());
		elementNames.putAll(states.getElementNames());
		repeatElementPaths.addAll(states.getRepeatElementXpaths());
		subRepeatElements.addAll(states.getSubRepeatElements());
		delimitedNames.putAll(states.getDelimitedNames());
	}

	/**
	 * Builds a handler for the format, and each constructor opens and starts it. Formats with no
	 * branch here, such as the XML stream variants, get a RawResponseDialect.
	 */
	public static OutputHandler create(ExportFormat format, ConfigSession config) throws ODataException {
		if (format == ExportFormat.JSON)
			return new XmlElementHandler(config);

		if (format == ExportFormat.JSON_STREAM)
			return new JsonStreamHandler(config);

		if (format == ExportFormat.JSON_STREAM_AGGREGATES)
			return new XmlContentHandler(config);

		if (format == ExportFormat.JSON_STREAM_INDEXED)
			return new JsonStreamIndexedHandler(config);

		if (format == ExportFormat.JSON_STREAM_FLATTEN)
			return new JsonStreamFlattenHandler(config);

		if (format == ExportFormat.XML)
			return new QueryStatementHandler(config);

		if (format == ExportFormat.XML_STREAM_AGGREGATES)
			return new XmlContentHandler2(config);

		if (format == ExportFormat.FILEWRITER) {
			// When "append" is unset or unparsable, it defaults to true.
			return new FileWriterHandler(config, config.getProperty("filepath"), StringUtils.toBoolean(config.getProperty("append"), true));
		}

		if (format == ExportFormat.CSV) {
			return new CsvHandler(config, null);
		}
		return new RawResponseDialect(config);
	}

	/**
	 * Each count property gives how many indexed entries to read. For example, aggregatename=2
	 * reads indexes 0 and 1 of both aggregatepath and aggregatename. A count of zero reads
	 * nothing. A repeated path overwrites the earlier name.
	 */
	public void loadRawOptions(ConfigSession conf) throws ODataException {
		for (int i = 0; i < conf.getIntProperty("aggregatename"); i++) {
			aggregateNames.put(conf.getPropertyOr("aggregatepath", i), conf.getPropertyOr("aggregatename", i));
		}
		for (int i = 0; i < conf.getIntProperty("elementname"); i++) {
			elementNames.put(conf.getPropertyOr("elementpath", i), conf.getPropertyOr("elementname", i));
		}
		for (int i = 0; i < conf.getIntProperty("repeatelementxpath"); i++) {
			repeatElementPaths.add(conf.getPropertyOr("repeatelementxpath", i));
		}
		for (int i = 0; i < conf.getIntProperty("subrepeatelement"); i++) {
			subRepeatElements.add(conf.getPropertyOr("subrepeatelement", i));
		}
		for (int i = 0; i < conf.getIntProperty("delimitedname"); i++) {
			delimitedNames.put(conf.getPropertyOr("delimitedpath", i), conf.getPropertyOr("delimitedname", i));
		}
	}
}
