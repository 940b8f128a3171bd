package LorbeVel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * <p>
 * This class represents a command execution process.
 */
class ExecCommandTask extends ChannelTask {
	private FileInputStream stdinFile = null;

	public ExecCommandTask(String command) {
		super(command);
		setAborted(false);
	}

	@Override
	public void resetState() {
		setAborted(false);
		super.resetState();
	}

	@Override
	public void describeTo(RequestWriter writer) {
		super.describeTo(writer);
		if(hasPty()) {
			writer.writePtyRequest(this, getTerminalType(), getTerminalColumns(), getTerminalRows(), getTerminalPixelSize(),
		StringUtil.encodeModes(getTerminalModes()));
		}

		writer.writeRequest(this, "exec", getCommand());
		setFinished(false);
		state = 0;
	}

	@Override
	public void acceptVisitor(SessionBase session) {
		super.acceptVisitor(session);
	}

	/**
	 * Processes this task. There may be some state changes.
	 */
	@Override
	public void processPending() {
		// In synchronous mode executeStep runs its loop directly, so nothing is advanced here.
		if(!asyncMode) {
			return;
		}

		// Nothing started yet
		if(state == 0) {
			return;
		}

		executeStep();
	}

	/**
	 * Executes the command at the remote server, sending standard input from
	 * the stream or the file if one is set. In asynchronous mode a single step
	 * runs per call.
	 *
	 * @throws  SshException  An error occurred while executing
	 * the command at the remote server.
	 */
	public String executeStep() {
		while(true) {
		try {
				// A stored error is rethrown on every step except the first, which clears it.
				if(state != 0 && error != null) {
					// always throw exception if we have it
					throw error;
				}

				switch(state) {
		case 0: {
					error = null;
					if(asyncMode) {
						requestId = connection.newRequestId();
					}

					state = 1;
					break;
				}
		case 1:
					if(stdin != null) {
						try {
							int k = 0;
							byte[] x = new byte[16384];
							int count;
							// Each call sends one chunk of up to 16384 bytes and then leaves the
							// switch; the state stays 1 until the stream is exhausted.
							if((count =
							stdin.read(x, k, x.length)) > 0) {
								// send std in...
								sendData(x, k, count);
								break;
							}
						}
		 catch(IOException io) {
		throw new SshException(305,
					"Could not send std in to executing command: "
					+ SshException.getDetails(io));
						}
				}

					if(!StringUtil.isEmpty(getStdinFilePath())) {
						try {
							stdinFile = new FileInputStream(getStdinFilePath());
		 ((SshConnection)connection).logDebug(
					"[StdInFile] Start sending \"" + stdinFileName + "\".");
							bytesSent = 0;
						}
		 catch(Exception io) {
		throw new SshException(305,
					"An I/O exception has occurred: "
					+ SshException.getDetails(io));
						}
					}

					// Falls through into state 2 so the file is started in the same pass.
					state = 2;
		case 2:
					if(stdinFile != null) {
						try {
							int k = 0;
							byte[] x = new byte[16384];
							int count;
							if((count =
							stdinFile.read(x, k, x.length)) > 0) {
								// send std in...
								sendData(x, k, count);
								bytesSent += count;
								((SshConnection)connection).logDebug(
					"[StdInFile] " + bytesSent + " bytes sent for \""
					+ stdinFileName + "\".");
								// The state stays 2 until the file returns no data, then the file
								// is closed.
								break;
							}
				 ((SshConnection)connection).logDebug(
					"[StdInFile] Finish sending \"" + stdinFileName + "\".");
						}
		 catch(IOException io) {
		throw new SshException(305,
					"An I/O exception has occurred: "
					+ SshException.getDetails(io));
						}
						try {
							stdinFile.close();
						}
		 catch(Exception e1) {
			  }
						stdinFile = null;
					}

					stdinFileName = "";
					// Falls through to default; the EOF is sent below.
					state = 3;
		default:
					break;
				}
		}
		 catch(Exception ce) {
		try {
					// stdinFile may be null here; the resulting exception is swallowed.
					stdinFile.close();
				}
		 catch(Exception e1) {
		}
				stdinFile = null;
		if(ce instanceof SshException) {
		error = (SshException)ce;
		}
		else {
		error =
		new SshException(ce);
		}
		// Errors are reported once and end the task through state 3.
		connection.reportError(requestId,
		error.getCode(), error.getMessage());
				state = 3;
			}

		if(state == 3) {
				sendEof();
				// The call waits for the exit status in synchronous mode, or if output is still pending.
				if(!asyncMode || (getOutput() != null && getOutput().pendingBytes() > 0)) {
		waitForExit();
				}
				state = 0;
				break;
			}

		// Async mode runs one step per call; sync mode loops until state 3 resets to 0.
		if(asyncMode)
				break;
		}
		if(!asyncMode && error != null) {
			throw error;
		}

		return requestId;
	}

	public void waitForExit() {
		while(!isExited()) {
			connection.poll();
			if(isExited()) {
				break;
			}

			// The loop ends with an error if the connection drops before the exit.
			if(!connection.isConnected()) {
		throw new SshException(1001,
					"Command execution failed: "
					+ "server disconnected before the process exited.");
			}
		}

		try {
			readExitStatus();
		}
		 catch(SshException ce) {
				connection.reportError(requestId, ce.getCode(), ce.getMessage());
			}
	}

	/**
	 * Called when the command execution finishes. It cleans up the object.
	 */
	@Override
	public void onFinish() {
		setFinished(true);
		if(asyncMode) {
			// Async callers get code 0 and an empty message when there was no error.
			int code = (this.error != null) ? this.error.getCode() : 0;

			String message = (this.error != null) ? this.error.getMessage() : "";

			connection.reportResult(requestId, code, message, getExitStatus());
		}

		TimeSource.cancel(timerHandle);
		release();
	}
}
