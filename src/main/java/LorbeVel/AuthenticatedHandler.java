package LorbeVel;

public class AuthenticatedHandler extends HttpRequestHandler {
	private boolean streaming;
	private boolean attachListener = false;
	/**
	 * Output handler that passes raw response bytes straight to a BinaryStream, with emitting
	 * turned off.
	 */
	static class ByteSinkHandler extends RawResponseDialect {
		private BinaryStream sink;

		public ByteSinkHandler(ConfigSession conf, BinaryStream sink) throws ODataException {
			super(conf);
			setEmitEnabled(false);
			this.sink = sink;
		}

		public void writeBytes(byte[] b, int offset, int length) throws Exception {
			sink.write(b, offset, length);
		}
	}

	private BinaryStream sink;

	public AuthenticatedHandler() {
	}

	public AuthenticatedHandler(ConfigSession config) throws ODataException {
		super(config);
	}

	@Override
	public void prepareRequest(String string) throws ODataException {
		if (requestConfig == null) {
			requestConfig = new RequestConfig();
		}
		requestConfig.configure(config.getConfig(), ConfigLoader.load(config));
		requestConfig.setUrl(string);
		requestConfig.setEnabled(true);
		applyRequestSettings();
		if (!StringUtils.isEmpty(config.getProperty("token")))
			requestConfig.setAuthorization("Bearer " + config.getProperty("token"));
		if (StringUtils.textEquals(config.getProperty("AuthScheme"), "Negotiate")
				|| StringUtils.textEquals(config.getProperty("AuthScheme"), "Kerberos"))
			requestConfig.setUseNegotiate(true);
	}

	@Override
	public OutputHandler createOutputHandler() throws ODataException {
		OutputHandler temp;
		if (streaming) {
			temp = new AuthenticatedHandler.ByteSinkHandler(config, sink);
		} else {
			temp = new XmlElementHandler(config, true);
			if (attachListener)
				temp.writeValue(this);
		}
		return temp;
	}

	@Override
	public void onData(int direction, long bytesTransferred, int percentDone, byte data[]) {
		if (streaming) {
			try {
				if (this.buffer.size() < getBufferLimit())
					this.buffer.write(data);
				((AuthenticatedHandler.ByteSinkHandler) outputHandler).writeBytes(data, 0, data.length);
			} catch (Exception e) {
				error = e;
			}
		} else
			super.onData(direction, bytesTransferred, percentDone, data);
	}

}
