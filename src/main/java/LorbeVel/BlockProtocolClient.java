package LorbeVel;

import java.net.Socket;

public class BlockProtocolClient extends ProtocolClientBase {

	private int protocolVersion = 2;

	private byte startBlockChar = 0x0B; // 1 byte: ^K
	private byte endBlockChar = 0x1C; // 1 byte: ^\ 
	private byte eolChar = 0x0D; // 1 bytes: ^M
	private byte ackChar = 0x06; // 1 byte
	private byte nakChar = 0x15; // 1 byte
	
	private int logLevel = 1;
	
	private int receiveTimeout = 0; // Disabled by default.
	
	/**
	 * Text returned when an option is queried without a value, kept as the user wrote it.
	 */
	private String startBlockText = "0x0B";
	private String endBlockText = "0x1C";
	private String eolText = "0x0D";
	private String ackText = "0x06";
	private String nakText = "0x15";

	private ValidationSink listener = null;
	
	public BlockProtocolClient(Object owner, Object terminal) {
		super(owner, terminal);
		// Only an owner that implements ValidationSink gets events; otherwise every forward call
		// does nothing.
		if (owner instanceof ValidationSink) {
			listener = (ValidationSink) owner;
		}
	}

	
	public boolean isProtocolV2() {
		return protocolVersion == 2;
	}

	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	public byte getStartBlockChar() {
		return startBlockChar;
	}

	public byte getEndBlockChar() {
		return endBlockChar;
	}

	public byte getEolChar() {
		return eolChar;
	}

	public byte getAckChar() {
		return ackChar;
	}

	public byte getNakChar() {
		return nakChar;
	}

	@Override
	protected String handleOption(ParameterToken param) {
		if (param.nameEquals("StartBlockChar")) {
			// A valueless option is a query returning the current setting; an assignment returns
			// "".
			if (param.isValueless()) {
				return startBlockText;
			} else {
				// Keeps only the low 8 bits, so 0x10B becomes 0x0B; the raw text is kept for
				// queries.
				startBlockChar = (byte) (param.asInt() & 0xFF);
				startBlockText = param.getRawValue();
			}
		} else if (param.nameEquals("EndBlockChar")) {
			if (param.isValueless()) {
				return endBlockText;
			} else {
				endBlockChar = (byte) (param.asInt() & 0xFF);
				endBlockText = param.getRawValue();
			}
		} else if (param.nameEquals("EOLChar")) {
			if (param.isValueless()) {
				return eolText;
			} else {
				eolChar = (byte) (param.asInt() & 0xFF);
				eolText = param.getRawValue();				
			}
		} else if (param.nameEquals("ACKChar")) {
			if (param.isValueless()) {
				return ackText;
			} else {
				ackChar = (byte) (param.asInt() & 0xFF);
				ackText = param.getRawValue();
			}
		} else if (param.nameEquals("NAKChar")) {
			if (param.isValueless()) {
				return nakText;
			} else {
				nakChar = (byte) (param.asInt() & 0xFF);
				nakText = param.getRawValue();
			}
		} else if (param.nameEquals("ReceiveTimeout")) {
			if (param.isValueless()) {
				return receiveTimeout + "";
			} else {
				receiveTimeout = param.asInt();
			}
		} else if (param.nameEquals("LogLevel")) {
			if (param.isValueless()) {
				return logLevel + "";
			} else {
				logLevel = param.asInt();
			}
		} else {
			// Unrecognized names go to the base class.
			return super.handleOption(param);
		}
		return "";
	}
	
	@Override
	public void reset() {
		super.reset();
		// Reset everything.
		protocolVersion = 2;
		startBlockChar = 0x0B;
		endBlockChar = 0x1C;
		eolChar = 0x0D;
		ackChar = 0x06;
		nakChar = 0x15;
		receiveTimeout = 0;
		startBlockText = "0x0B";
		endBlockText = "0x1C";
		eolText = "0x0D";
		ackText = "0x06";
		nakText = "0x15";
		logLevel = 1;
	}
	

	@Override
	protected ConnectionHandler createConnection(Socket socket, String name) {
		return new BlockConnection(this, socket, terminal, name);
	}

	
	@Override
	void checkTimeouts(int interval) throws SshException {
		super.checkTimeouts(interval);
		// A ReceiveTimeout of 0 or less disables the deadline scan.
		if(getReceiveTimeout() > 0) {
			L7ExceptionIterator targetIterator = CommonUtil.keyIterator(this.getConnections());
			while (targetIterator.hasNext()) {
				String target = (String)targetIterator.next();
				// Assumes every connection in the map is a BlockConnection, as createConnection
				// builds.
				BlockConnection sc = (BlockConnection)CommonUtil.mapGet(this.getConnections(), target);
                // A deadline of 0 or less means no transfer is pending on that connection.
                if (sc.getReceiveDeadline() > 0 && System.currentTimeMillis() > sc.getReceiveDeadline()) {
                    this.forwardError(sc.getConnectionId(), 671, "Receive Timeout. Client failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.");
                    // Partial data is dropped after the error is reported, so the next block
                    // starts clean.
                    sc.resetIncoming();
                }
			}
		}
	}

	
	@Override
	protected void onConnect(String target, int status, String gemType) {
		// Logged before the listener is told, subject to logLevel.
		logInfo(target, "Remote host connected.");
		if (listener != null)
			this.listener.writeTextIntText(target, status, gemType);
	}

	
	@Override
	protected void onRemoteCheck(String type, int size, boolean[] flag) {
		if (listener != null) {
			listener.writeBoolArrayAt(type, size, flag);
		}
	}

	
	@Override
	protected void onDisconnect(String target, int status, String gemType) {
		logInfo(target, "Remote host disconnected.");
		if (listener != null)
			this.listener.writeTextAtB(target, status, gemType);
	}

	
	public void forwardLine(String value) {
		if (listener != null)
			listener.writeLine(value);
	}

	
	public void forwardLineEnd(String value) {
		if (listener != null)
			listener.writeLineB(value);
	}

	
	public void forwardBlock(String target, long messageID, byte[] data) {
		if(listener != null) {
			listener.writeLongBytes(target, messageID, data);
		}
	}

	
	public void forwardLog(String target, int level, String name, String message) {
		if (listener != null)
			this.listener.writeQuadText(target, level, name, message);
	}
	
	
	@Override
	public void forwardError(String target, int status, String gemType) {
		if (listener != null) this.listener.writeTextAtC(target, status, gemType);
	}
	

    public void forwardFlag(String target, boolean value) {
    	if (listener != null) {
    		listener.writeFlag(target, value);
    	}
    }

	public void forwardCheck(String target, boolean[] flag) {
		if (listener != null)
			this.listener.writeFlagArray(target, flag);
	}

	public void logInfo(String target, String gemType) {
		logAt(target, 1, gemType, "INFO");
	}
	

	public void logVerbose(String target, String gemType) {
		logAt(target, 2, gemType, "VERBOSE");
	}
	
	/**
	 * Forwarded only when size is at or below logLevel: level 1 passes INFO, and 2 also passes
	 * VERBOSE.
	 */
	public void logAt(String target, int size, String message, String levelName) {
		if (size <= logLevel) {
			forwardLog(target, size, message, levelName);
		}
	}
}
