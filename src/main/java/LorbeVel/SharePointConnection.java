package LorbeVel;

/**
 * The SOAP engine keeps its settings between calls. Each operation therefore sets the flags it
 * needs and restores them in a finally block, so the next call starts from the state the
 * constructor left.
 */
public class SharePointConnection implements RequestHandler2 {

	private final DataSession connProps;
	private final HttpResponseHandler2 listener;
	private final LibraryDocumentClient engine;

	public SharePointConnection(DataSession connProps, HttpResponseHandler2 listener) throws ODataException {
		this.connProps = connProps;
		this.listener = listener;

		this.engine = new LibraryDocumentClient(this.connProps);
		this.engine.addOption("AllowTransferEventOnly=true");
		// Transfers are capped at 10000000 bytes, about 10 MB.
		this.engine.addOption("TransferredDataLimit=" + 10000000);

		String user = connProps.getProperty("user");
		String password = connProps.getProperty("password");
		String storageBaseUrl = connProps.getProperty("StorageBaseURL");

		// StorageBaseURL is checked before any authentication setup, so a missing URL fails early.
		if (StringUtils.isNullOrEmpty(storageBaseUrl)) {
			throw ErrorFactory3.create("StorageBaseURL is required to connect to SharePoint SOAP service!");
		}

		String authScheme = StringUtils.ifEmpty(connProps.getConnectionProperty("authscheme"), "None").toLowerCase();

		this.engine.addOption("UseDownloadPage=true");

		if (authScheme.equals("basic")) {
			this.engine.setAuthScheme(0);
		} else if (authScheme.equals("digest")) {
			this.engine.setAuthScheme(1);
		} else if (authScheme.equals("proprietary")) {
			this.engine.setAuthScheme(2);
		} else if (authScheme.equals("none")) {
			this.engine.setAuthScheme(3);
		} else if (authScheme.equals("ntlm")) {
			// An authscheme value that matches none of these branches sets no scheme on the
			// engine.
			this.engine.setAuthScheme(4);
			this.engine.addOption("PreAuthenticate=True");
			this.engine.addOption("RetryErrorCodes=" + 415);
		} else if (authScheme.equals("negotiate")) {
			this.engine.setAuthScheme(5);
			this.engine.addOption("AllowNTLMFallback=True");
			this.engine.addOption("PreAuthenticate=True");
			this.engine.addOption("RetryErrorCodes=" + 415);
			this.engine.addOption("AutoSetKerberosProps=true");

			String eKerberosRealm = connProps.getConnectionProperty("KerberosRealm");
			if (!StringUtils.isNullOrEmpty(eKerberosRealm)) {
				this.engine.addOption("KerberosRealm=" + eKerberosRealm);
			}

			String eKerberosKDC = connProps.getConnectionProperty("KerberosKDC");
			if (!StringUtils.isNullOrEmpty(eKerberosKDC)) {
				this.engine.addOption("KerberosKDC=" + eKerberosKDC);
			}
		} else if (authScheme.equals("forms")) {
			this.engine.addOption("FormBasedAuth=True");
		}

		this.engine.addOption("UserAgent=ExampleCo Data Provider Engine - www.exampleco.example - Accepts: gzip");
		this.engine.setUrl(storageBaseUrl);

		this.engine.setProgressListener(this.listener);
		this.engine.setUser(user);
		this.engine.setPassword(password);

		ConnectionConfigurer.applyLogSettings((ConnectionConfigurer.OptionSetter) this.engine, this.connProps);
		ConnectionConfigurer.applyProxySettings((ConnectionConfigurer.ProxyConfigurator) this.engine, this.connProps);
		ConnectionConfigurer.applyFirewall((ConnectionConfigurer.FirewallConfigurator) this.engine, this.connProps);
		ConnectionConfigurer.applySslSettings((ConnectionConfigurer.SslConfigurator) this.engine, this.connProps);
	}

	@Override
	public NodeStatus prepare(StorageNode request) throws ODataException {
		String urlPath = StringUtils.urlDecode(request.getPath());
		urlPath = PathUtils.trimSlashes(urlPath);
		// The path is decoded and trimmed before splitting. For example, "/Docs/a.txt" becomes
		// ["Docs", "a.txt"].
		String[] parts = StringUtils.isNullOrEmpty(urlPath) ? new String[0] : StringUtils.split(urlPath, false, "/", false);

		if (parts.length == 0) {
			throw ErrorFactory3.create("The SharePoint list/library name is missing in the URI.");
		}

		// A single segment names the list itself. It is reported as a directory whatever the query
		// returns.
		boolean exists = (parts.length == 1);

		// All segments but the last form the list name. For example, "Lib/Sub/f.txt" gives list
		// "Lib/Sub" and target "f.txt".
		String listOrLibName = exists ? parts[0] : StringUtils.join("/", parts, 0, parts.length - 1);

		StorageNode listOrLibRequest = new StorageNode(request.getRoot(), listOrLibName, false);

		String targetName = exists ? null : parts[parts.length - 1];
		String caml = (targetName == null) ? ""
				: ("<Query><Where><Eq><FieldRef Name=\"LinkFilename\" /><Value Type=\"Text\">"
						+ targetName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
						+ "</Value></Eq></Where></Query>");
		ObjectFilterList items = null;

		// Query and RowLimit are cleared in finally. Otherwise later listings would stay filtered
		// to a single row.
		try {
			this.engine.addOption("Query=" + caml);
			this.engine.addOption("RowLimit=1");

			items = fetchRows(listOrLibRequest, false);
		} finally {
			this.engine.addOption("Query=");
			this.engine.addOption("RowLimit=");
		}

		if (exists) {
			return NodeStatus.directory();
		}

		// The target is not found when no row matches its file name.
		if (items.isEmpty()) {
			return NodeStatus.notFound();
		}
		return items.get(0).isDirectory() ? NodeStatus.directory() : NodeStatus.file();
	}

	@Override
	public void run(StorageNode request) throws ODataException {
		try {
			this.engine.addOption("AllowTransferEventOnly=true");
			// The delete runs with transfer events only. The flag is switched off again
			// afterwards, whatever the outcome.
			ConnectionConfigurer.removeFile(this.engine, this.listener, request);
		} catch (Exception ex) {
			throw wrapException(ex);
		} finally {
			this.engine.addOption("AllowTransferEventOnly=false");
		}
	}

	@Override
	public ObjectFilterList query(StorageNode request) throws ODataException {
		return fetchRows(request, true);
	}

	public ObjectFilterList fetchRows(StorageNode request, boolean includeMetadata) throws ODataException {
		try {
			// The flags are restored in finally to the constructor's default,
			// AllowTransferEventOnly=true.
			this.engine.addOption("StoreDocumentList=true");
			this.engine.addOption("AllowTransferEventOnly=false");
			return ConnectionConfigurer.listDirectory(this.engine, this.connProps, this.listener, request.getPath(),
					includeMetadata);
		} catch (Exception ex) {
			throw wrapException(ex);
		} finally {
			this.engine.addOption("StoreDocumentList=false");
			this.engine.addOption("AllowTransferEventOnly=true");
		}
	}

	@Override
	public void close() {
		// close aborts the listener, while reset finishes it normally.
		if (this.listener != null) {
			this.listener.abort();
		}
		this.engine.closeResources();
	}

	@Override
	public void reset() {
		if (this.listener != null) {
			this.listener.finish();
		}
		this.engine.initialize();
	}

	/**
	 * This method always throws. The return type only lets callers write "throw
	 * wrapException(ex)". A "List does not exist" message becomes a not-found error for the
	 * engine's current list.
	 */
	private ODataException wrapException(Exception ex) throws ODataException {
		if (StringUtils.contains(StringUtils.getMessage(ex), "List does not exist", false)) {
			throw ErrorFactory3.notFound("list", this.engine.getLibrary(), ex);
		}
		throw ErrorFactory2.wrap((Throwable) ex);
	}
}
