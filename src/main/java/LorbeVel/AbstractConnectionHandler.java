package LorbeVel;

import java.nio.charset.Charset;

/**
 * Handle packets for a single connection.
 */
abstract class AbstractConnectionHandler implements ByteSink {

	public class NullMessageListener implements PropertyListener {
		protected NullMessageListener() {
		}

		@Override
	    public void propertyChanged(String propertyName, String propertyValue) {
		}
	}
	
	/**
	 * Guards idCounter, which all handlers share.
	 */
	private static Object lock = new Object();
	private static int idCounter = 0;
	
	private SessionManager sessionManager;
	
	protected ServerContext context;

	private long scrambleSeed;
	protected final String sessionId;
	
	private Handshake handshake;
	
	protected final PacketWriter packetWriter;
	private final WirePacketReader packetReader;
	
	protected final ByteSink packetSink;

	protected TaskContext statusReporter;
	private int connectionId;

	public AbstractConnectionHandler(SessionManager streamService, String transportId, MessageLogger2 messageLogger) {
		super();

		sessionManager = streamService;
		logger = messageLogger;
		connectionId = nextConnectionId();
		sessionId = transportId;
		packetSink = new SessionByteSink(sessionId, sessionManager);
		packetReader = new WirePacketReader();
		packetWriter = new SessionPacketWriter(sessionId, sessionManager, packetSink);
	}

	public void init(ServerContext config) {
		this.context = config;
		this.context.resolver = new OptionResolver(new NullMessageListener());
		this.context.resolver.configure(context.settings);

		// The reader gets the same seed that write() passes to WirePacket.parse, so both decode
		// with one value.
		scrambleSeed = context.resolver.resolve(OptionResolver.DEFAULT_KEY, PacketCodec.DEFAULT_FLAGS);

		packetReader.setSeed(scrambleSeed);
	}

    protected MessageLogger2 logger;

	@Override
	public void flush() {
		if (handshake != null)
			return;

		handshake = new Handshake(sessionId, context, sessionManager);
		handshake.setServerInfo(((ServerInfoSource)sessionManager).getServerInfo());
		handshake.setLogger(logger);
		try {
			byte[] scramblePacket = handshake.createGreeting(0, connectionId, false, context.greetingData);
			sessionManager.send(sessionId, scramblePacket, 0, scramblePacket.length);
		} catch (Exception e) {
			logger.log(0, sessionId, StringUtils.exceptionText(e));
		}
	}

	private static int nextConnectionId() {
		synchronized (lock) {
			// Ids stay in the range 1 to 0xFFFFFF: after 0xFFFFFF the counter wraps and the next
			// id is 1.
			if (idCounter >= 0xFFFFFF)
				idCounter = 0;

			return (++idCounter);
		}
	}

	@Override
	public void write(byte clientData[], int offset, int length) {
		// data is read from the start of the buffer
		int clientOffset = 0;

		// This branch relies on flush() having run first; before that, handshake is null.
		if (handshake.getState() == HandshakeState.SentScramble) {
			try {
				WirePacket pkt = null;
				// Only packets of length 36 or 8 are treated as the credentials reply. That packet
				// is consumed here and the remaining bytes go through normal processing.
				if (clientData.length >= 36 || clientData.length >= 8) {
					pkt = WirePacket.parse(clientData, scrambleSeed);
				}
				if (pkt != null
						&& (pkt.length == 36 || pkt.length == 8)) {
					packetReader.append(clientData, 0, pkt.length);
					length -= pkt.length;
					clientOffset += pkt.length;

					pkt = packetReader.next();

					sessionManager.traceIncoming(sessionId, pkt.payload, 0, pkt.payload.length);

					boolean[] authDisconnect = new boolean[] { false };
					authenticate(pkt, authDisconnect).execute();
					if (authDisconnect[0]) {
						if (sessionManager.isConnected(sessionId)) {
							sessionManager.disconnect(sessionId);
						}
						return;
					}
				}
			} catch (Exception e) {
				String msg = ErrorFormat.describe(e);
			    logger.log(0, sessionId, RollingFileLogger.getStackTraceString(e));
				RawResponse packet = new RawResponse(
						PacketCodec.errorPacket(WirePacket.forSequence((byte)0), ErrorCode.SERVER_GONE.withMessage(msg),
								CharsetConstants.DEFAULT_CHARSET), packetWriter);
				packet.execute();
				return;
			}
		}

		// Nothing is left once the whole buffer was the credentials packet.
		if (length == 0)
			return;

		try {
			packetReader.append(clientData, clientOffset, length);
		} catch (RuntimeCryptoException rc) {
			if (sessionManager.isConnected(sessionId)) {
				sessionManager.disconnect(sessionId);
			}
			return;
		} catch (Exception e) {
			logger.log(0, sessionId, RollingFileLogger.getStackTraceString(e));
			if (sessionManager.isConnected(sessionId)) {
				sessionManager.disconnect(sessionId);
			}
			return;
		}

		// Drains every complete packet now buffered. The loop ends on a null packet or after any
		// packet that requested disconnect.
		while (true) {
			WirePacket recvBuf = null;

			try {
				recvBuf = packetReader.next();
			} catch (Exception e) {
				logger.log(0, sessionId, RollingFileLogger.getStackTraceString(e));
				if (sessionManager.isConnected(sessionId)) {
					sessionManager.disconnect(sessionId);
				}
				return;
			}

			if (null == recvBuf)
				break;

			sessionManager.traceIncoming(sessionId, recvBuf.payload, 0, recvBuf.payload.length);

			boolean[] doDisconnect = new boolean[] { false };
			long startTime = System.currentTimeMillis();
			CommandResult executionHandle = null;

			if (statusReporter != null)
				statusReporter.setState(ActivityState.Busy);
			try {
				executionHandle = dispatchCommand(recvBuf, doDisconnect);

				executionHandle.execute();
			} catch (RuntimeException e) {
				RawResponse errorPacket = new RawResponse(
						PacketCodec.errorPacket(WirePacket.forSequence((byte)0), ErrorCode.SERVER_GONE
								.withMessage(ErrorFormat.describe(e)), CharsetConstants.DEFAULT_CHARSET), packetWriter);
				errorPacket.execute();
				doDisconnect[0] = true;
				logger.log(0, sessionId, RollingFileLogger.getStackTraceString(e));
			} finally {
				if (statusReporter != null) {
					statusReporter.setLastActivity(System.currentTimeMillis());
					statusReporter.setState(ActivityState.Idle);
				}
			}

			long executionTime = System.currentTimeMillis() - startTime;

			if (executionHandle != null) {
				// A negative row count or a pending disconnect suppresses the success log.
				if (executionHandle.getRowCount() >= 0 && !doDisconnect[0]) {
					logger.log(
							2,
							sessionId,
							TextFormat.format("The {0} was successful: {1} results ({2} ms).", "operation",
									executionHandle.getRowCount(), executionTime));
				}
			}

			if (doDisconnect[0]) {
				if (sessionManager.isConnected(sessionId)) {
					sessionManager.disconnect(sessionId);
				}
				return;
			}
		}
	}

	protected abstract CommandResult executeQuery(Command query);

	protected CommandResult authenticate(WirePacket clientCredentialsSentPacket,
			boolean[] doDisconnect) {
		
		byte[] clientAcceptedPacket = new byte[0];
		if (handshake.getState() == HandshakeState.SentScramble) {
			clientAcceptedPacket = handshake.verifyResponse(
					clientCredentialsSentPacket.payload, context.resolver, packetSink);
		} else if (handshake.getState() == HandshakeState.AuthSwitch) {
			clientAcceptedPacket = handshake.switchAuth(clientCredentialsSentPacket.payload);
		}

		// While the handshake is still running, the reply is sent as is and no session is created.
		if (handshake.getState() != HandshakeState.Authenticated) {
			return new RawResponse(clientAcceptedPacket, packetWriter);
		} 
		
		this.session = new MySqlSessionState();
		
        ProviderEntry provider = context.providers.getProvider(handshake.getProviderKey());
		this.session.provider = provider.newInstance();
		
		this.session.provider.setSessionData(sessionManager.getSessionData((Object) sessionId));
		this.session.user = new SessionUser(provider.getName(), String.valueOf(this.session.provider.getSessionData()));
		
		// Without an authenticator, the status reporter is built with a null target and no
		// credentials are checked.
		if (context.authenticator == null) {
			
			statusReporter = new ContentEncodingInfo(session, context,
					sessionId, sessionManager, packetWriter, null);
			statusReporter.setProviders(this.context.providers);
			if (handshake.getDatabase() != null) {
				if (!statusReporter.selectDatabase(handshake.getDatabase())) {
					String errorMsg = TextFormat.format(
							"Unknown database '{0}'.",
							new Object[] { handshake.getDatabase() });

				    logger.log(0, sessionId, errorMsg);
					return new ErrorResponse(statusReporter,
							new ErrorCode(1049, "42000", errorMsg));
				}
			
				this.session.catalog = context.providers.getCatalog(handshake.getDatabase());
			}

			sessionManager.register(sessionId, statusReporter);

			return new RawResponse(clientAcceptedPacket, packetWriter);
		}
		

		try {
			context.authenticator.authenticate(sessionId, provider.getName(),
					handshake.getAuthData());
		} catch (Exception e) {
			ErrorCode errorCode = ErrorCode.ACCESS_DENIED
					.withMessage(ErrorFormat.describe(e));

		    logger.log(0, sessionId, errorCode.getMessage());
			
			byte[] errorData = PacketCodec.errorPacket(WirePacket
					.forSequence(clientCredentialsSentPacket.sequenceId), errorCode, CharsetConstants.DEFAULT_CHARSET);
			
			// A rejected login sends the error with the client's sequence id, then forces a
			// disconnect.
			doDisconnect[0] = true;
			return new RawResponse(errorData, packetWriter);
		}
		
		statusReporter = new ContentEncodingInfo(session, context,
				sessionId, sessionManager, packetWriter, ((ResultSink)sessionManager).getTarget());

		statusReporter.setProviders(this.context.providers);
		
		if (handshake.getDatabase() != null) {
			if (!statusReporter.selectDatabase(handshake.getDatabase())) {
				String errorMsg = TextFormat.format(
						"Unknown database '{0}'.",
						new Object[] { handshake.getDatabase() });

			    logger.log(0, sessionId, errorMsg);
				return new ErrorResponse(statusReporter,
						new ErrorCode(1049, "42000", errorMsg));
			}
		
			this.session.catalog = context.providers.getCatalog(handshake.getDatabase());
		}

		sessionManager.register(sessionId, statusReporter);

		return new RawResponse(clientAcceptedPacket, packetWriter);
	}
	
	private CommandResult dispatchCommand(WirePacket recvBuf, boolean[] doDisconnect) {
		// Every packet received before authentication completes is routed to the handshake.
		if (handshake.getState() != HandshakeState.Authenticated) {
			return authenticate(recvBuf, doDisconnect);
		}

		// Before a status reporter exists, queries are decoded with the default charset.
		Charset characterSet = statusReporter != null ? statusReporter.getCharset()
				: CharsetConstants.DEFAULT_CHARSET;

		Command commandData = null;

		try {
			commandData = Command.parse(recvBuf.payload, characterSet);
		} catch (QueryParseException e) {
		    logger.log(0, sessionId,
					TextFormat.format("The query failed: '{0}'.", new Object[] { RollingFileLogger.getStackTraceString(e) }));
			return new RawResponse(PacketCodec.errorPacket(
					WirePacket.forSequence(recvBuf.sequenceId),
					ErrorCode.SERVER_GONE.withMessage(TextFormat.format("The query failed: '{0}'.",
							new Object[] { ErrorFormat.describe(e) })), characterSet),
					packetWriter);
		}
		return executeQuery(commandData);
	}

	/**
	 * The state of the authenticated session.
	 */
	protected MySqlSessionState session;
}
