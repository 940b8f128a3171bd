package LorbeVel;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

/**
 * SFTP client over an SshConnection: setActive(true) signs in and opens the sftp channel in
 * RemotePath, setActive(false) closes both. It keeps the transfer settings (local and remote file,
 * offset, overwrite, permissions of new remote files). Events go to the user object when it is a
 * ValueSink2: Connected (onValue), Disconnected (onLabel), log lines (onProgress), the server's host
 * key (onStream) and sign-in prompts (onRecord).
 */
public class SecureTransferClient extends SshConnection {

	private final ValueSink2 listener;
	private ChannelSftp channel;
	private String defaultPermissions = "0600";
	private String remotePath = "";
	private long transferOffset;
	private boolean overwrite;
	private String localFile = "";
	private String remoteFile = "";

	public SecureTransferClient(Object user, Object owner) {
		super(owner);
		listener = user instanceof ValueSink2 ? (ValueSink2) user : null;
	}

	public void setActive(boolean active) throws SshException {
		if (!active) {
			if (session == null)
				return;
			if (channel != null)
				channel.disconnect();
			channel = null;
			closeSession();
			if (listener != null)
				listener.onLabel(0, "");
			return;
		}
		if (channel != null && channel.isConnected())
			return;
		openSession();
		try {
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			if (!StringUtils.isEmpty(remotePath))
				channel.cd(remotePath);
		} catch (JSchException | SftpException e) {
			setActive(false);
			throw new SshException(e, e.getMessage());
		}
		if (listener != null)
			listener.onValue(0, "");
	}

	/** Permissions of new remote files, as an octal string such as "0600". */
	public void setDefaultPermissions(String permissions) {
		defaultPermissions = permissions;
	}

	public void setRemotePath(String path) {
		remotePath = path;
	}

	public void setTransferOffset(long offset) {
		transferOffset = offset;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setLocalFile(String file) {
		localFile = file;
	}

	public void setRemoteFile(String file) {
		remoteFile = file;
	}

	@Override
	protected void onHostKey(byte[] key, String fingerprint, String keyAlgorithm, boolean[] accept) {
		if (listener != null)
			listener.onStream(key, fingerprint, keyAlgorithm, "", "", "", accept);
	}

	@Override
	protected void onPrompt(String name, String instruction, String prompt, String[] responses, boolean echo) {
		if (listener != null)
			listener.onRecord(name, instruction, prompt, responses, echo);
	}

	@Override
	protected void onLog(int level, String message) {
		if (listener != null)
			listener.onProgress(level, message, "SSH");
	}
}
