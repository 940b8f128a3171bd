package LorbeVel;

/** 
 * Loads the data and sends it off to the handlers
 */
public class ContentLoader
{
	protected RequestHandler2 dataSet = null;
	protected ContentWriter contentHandler;
	protected XmlStreamTable outputHandler;
	protected ConnectorException loadError = null;

	private boolean loaded = false;
	protected boolean autoFinish = true;
	protected boolean utf8Encoding = true;
	protected boolean finished = false;
	protected String encodingType = "NONE";
	private ErrorResponseHandler errorHandler;

	StreamLoader streamLoader = null;

	public ContentLoader()
	{ }

	/**
	 * Loads from a URI when one is given, otherwise from the inline text property. If both are
	 * empty, an error is raised. Local files without UTF-8 enforcement are decoded by byte order
	 * mark and handled inline. Everything else goes through a streaming data provider.
	 */
	protected void load(ConfigSession ctx, String inputFilepath) throws ConnectorException
	{
		SchemaAccess connection = (SchemaAccess) ctx.getObject("connection");

		loaded = false;

		String baseFolder = ctx.getProperty("filelocation");
		String content = ctx.getProperty("text");
		boolean overrideContentType = StringUtils.toBoolean(ctx.getProperty("ignorecontenttype"), false);
		boolean disableParsing = false;

		if(!StringUtils.toBoolean(ctx.getProperty("parsedata"), true))
			disableParsing = true;

		finished = false;

		if(StringUtils.isNullOrEmpty(inputFilepath) && StringUtils.isNullOrEmpty(content))
			throw ExceptionWrapper.fromError(new ErrorBuilder("The uri or text attribute must be specified."));

		if(!StringUtils.isNullOrEmpty(inputFilepath))
		{
			// set while the wrapped exception is thrown, so loadError does not replace it
			boolean failed = false;

			// do file loading
			try
			{
				// check type
				StorageProvider uriScheme = StorageTypes.storageTypeFromUri(inputFilepath, connection);

				if(uriScheme == SchemeType.UNRESOLVED)
					throw ExceptionWrapper.fromError(new ErrorBuilder(ErrorCode.DATA_SOURCE, 327683,
							"Could not resolve URI " + inputFilepath + ", check that a file exists there"));

				// a local file path is resolved against the base folder
				if(uriScheme == SchemeType.FILE)
				{
					inputFilepath = PathUtils.joinPaths(baseFolder, StringUtils.toLocalPath(inputFilepath));

					// without UTF-8 enforcement the file is read as bytes and decoded by its byte order mark
					if(!utf8Encoding)
					{					
						byte[] buffer = StringUtils.readBytes(ctx, inputFilepath);

						boolean[] encodingFound = new boolean[1];
						int[] firstNonMarkerPosition = new int[1];
						String encodingByBOM = StringUtils.defaultIfEmpty(StringUtils.detectBomCharset(buffer, encodingFound, firstNonMarkerPosition), "utf-8");
						
						// no byte order mark: decode from the start
						if(!encodingFound[0])
							firstNonMarkerPosition[0] = 0;
							
						String s = StringUtils.decode(buffer, firstNonMarkerPosition[0], buffer.length - firstNonMarkerPosition[0], encodingByBOM);
									
						// decode any information				
						if(encodingType.equals("BASE64"))
							s = StringUtils.base64Decode(s);
						else if(encodingType.equals("HTML"))
							s = StringUtils.decodeHtml(s);						
						else if(encodingType.equals("XML"))
							s = StringUtils.decodeXml(s);

						handleText(s);
						if(autoFinish)
							finish();
					
						return;
					}
				}

				// ... else pass through to streaming data provider
				ConnectionProperties connProps = (ConnectionProperties)ctx.getRootConfig();
				StringUtils.copySettings(ctx.getSettings(), connProps, false);
				connProps.set("URI", inputFilepath);
		
				PathUtils.prepareConnection(ctx, connProps, (Connection2) connection);
		
				DataSession providerSettings = new DataSession(ctx, connProps);
				if(contentHandler != null)
				{
					// Copies the result-code settings under the names ErrorResponseHandler reads,
					// before it is built from connProps.
					connProps.put("errorcodepath", connProps.get("resultcodexpath"));
					connProps.put("successstatuscode", connProps.get("resultsuccesscode"));
					connProps.put("errormessagepath", connProps.get("errormsgxpath"));
					
					errorHandler = new ErrorResponseHandler(connProps);
					// When finishing is deferred, handlers are wrapped in a DelegatingWriter. The
					// caller then ends the output by calling finish() or stop().
					if(autoFinish)
						providerSettings.setListener(contentHandler);
					else
						providerSettings.setListener(new DelegatingWriter(contentHandler));
				}
				else if(outputHandler != null)
				{
					if(autoFinish)
						providerSettings.setListener(outputHandler);
					else
						providerSettings.setListener(new DelegatingWriter(outputHandler));
				}
				else if (disableParsing) 
					providerSettings.setListener(new NoParseHandler(this));
				
				if(uriScheme == SchemeType.HTTP
						|| uriScheme == SchemeType.HTTPS)
				{
					streamLoader = new StreamLoader(providerSettings, this.contentHandler);
					streamLoader.setIgnoreContentType(overrideContentType);
					
					dataSet = providerSettings.executeWith(streamLoader);
				}
				else if(uriScheme == SchemeType.FILE)
				{
					dataSet = providerSettings.executeWith(new XmlEncodingDetector(providerSettings));
				}
				else
				{
					// must be response coming from the cloud
					checkEncoding(true, utf8Encoding);
					dataSet = providerSettings.execute();
				}
					
				StorageNode dataRequest = new StorageNode(providerSettings.getAuthMode(), providerSettings.getInternalPath()); 

				dataSet.run(dataRequest);

				if(autoFinish)
					finish();
			}
			catch(Exception ex)
			{
				// After stop() has set loaded, exceptions from the interrupted load are swallowed.
				if(loaded)
					return;

				failed = true;
				throw ExceptionWrapper.wrap((Throwable) ex);
			}
			finally
			{
				// release resources
				closeStream();

				// Errors recorded by handleText or finish surface here only when nothing else is
				// being thrown.
				if(!failed && loadError != null)
					throw loadError;
			}
		}
		else
		{
			// decode any information				
			if(encodingType.equals("BASE64"))
				content = StringUtils.base64Decode(content);
			else if(encodingType.equals("HTML"))
				content = StringUtils.decodeHtml(content);
			else if(encodingType.equals("XML"))
				content = StringUtils.decodeXml(content);
	
			handleText(content);
			if(autoFinish)
				finish();
		}
	}

	private static void checkEncoding(boolean byStream, boolean utf8)
		throws ConnectorException
	{
		if(byStream)
		{
			if(!utf8)
			{
				throw ExceptionWrapper.fromError(new ErrorBuilder("Cloud sources that do not use UTF-8 encoding are not supported at this time."));
			}
		}
	}

	private void closeStream()
	{
		if(dataSet != null)
			dataSet.reset();
	}

	public void stop()
	{
		// Runs at most once. Setting loaded first makes a load interrupted by this stop return
		// quietly instead of failing.
		if(loaded) return;

		try
		{
			// don't create a new exception for stop() - if user manually
			// calls stop, it isn't an error
			loaded = true;
			finish();

			if(dataSet != null)
				dataSet.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Handler errors are stored, not thrown, and they are reported later by load().
	 */
	public void handleText(String content)
	{
		try
		{
			if(contentHandler != null)
				contentHandler.writeText(content);
			if(outputHandler != null)
				outputHandler.parse(content);
		}
		catch(ConnectorException ex)
		{
			loadError = ex;
		}
	}

	/**
	 * Result-code checks run only if no error has been recorded yet. The finished flag stops the
	 * handlers from being completed twice. All failures go into loadError instead of being thrown.
	 */
	public void finish()
	{
		try
		{
			if(contentHandler != null)
			{
				if(loadError == null)
				{
					if(errorHandler != null)
					{
						ConnectorException ex = errorHandler.build();
						if(ex != null)
							throw ex;
					}
					else if (contentHandler instanceof RowCountingXmlWriter)
					{
						// with a result code path, the code must match the success code;
						// without one, any error message path value is treated as an error
						if(!StringUtils.isNullOrEmpty(((RowCountingXmlWriter)contentHandler).getValueByName("resultcodexpath")))
						{
							// Here the values read by those names are the result code and the
							// success code, and they must match exactly, case included.
							if(!StringUtils.equalsExact(((RowCountingXmlWriter)contentHandler).getValueByName("resultcodexpath"), 
									((RowCountingXmlWriter)contentHandler).getValueByName("resultsuccesscode")))
								throw ExceptionWrapper.fromError(new ErrorBuilder(327685, ((RowCountingXmlWriter)contentHandler).getValueByName("errormsgxpath")));
						}
						else if(!StringUtils.isNullOrEmpty(((RowCountingXmlWriter)contentHandler).getValueByName("errormsgxpath")))
						{
							// some responses only return a valid error message, no result code
							throw ExceptionWrapper.fromError(new ErrorBuilder(327685, ((RowCountingXmlWriter)contentHandler).getValueByName("errormsgxpath")));
						}
					}
				}
					
				if(!finished)
				{
					contentHandler.complete();
					this.finished = true;
				}
			}
			if(outputHandler != null)
				if(!finished)
				{
					outputHandler.finish();
					this.finished = true;
				}
		}
		catch(ConnectorException e)
		{
			loadError = e;
		}
		catch(Exception e)
		{
			loadError = new ProtocolException(e);
		}
	}
}
