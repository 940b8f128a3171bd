package LorbeVel;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import java.util.Hashtable;

/**
 * SSH connection on JSch: the host, port, user and timeout to sign in with, the sign-in method
 * (AuthMode) and the algorithm lists offered to the server. Other settings are JSch's own session
 * options, set as "Name=Value" through getConfigValue ("Name" reads one), and handed to the session
 * when it opens. The server's host key goes to onHostKey, which must accept it; password and
 * keyboard-interactive prompts go to onPrompt, and JSch's log lines to onLog.
 */
public class SshConnection extends ConfigurableProcessor {

	/** JSch's PreferredAuthentications for AuthMode 0 none, 1 any, 2 password, 3 public key, 4 keyboard-interactive. */
	private static final String[] AUTH_METHODS = { "none", "publickey,keyboard-interactive,password", "password",
			"publickey", "keyboard-interactive" };

	private final Hashtable<String, String> options = new Hashtable<String, String>();
	private String host = "";
	private int port = 22;
	private String user = "";
	private int timeout = 60;
	protected Session session;

	public SshConnection(Object owner) {
		super(owner);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/** The timeout in seconds. */
	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void setAuthMode(int mode) {
		if (mode >= 0 && mode < AUTH_METHODS.length)
			options.put("PreferredAuthentications", AUTH_METHODS[mode]);
	}

	/** Comma-separated lists; an empty one keeps JSch's default. */
	public void setCompressionAlgorithms(String list) {
		setBoth("compression", list);
	}

	public void setEncryptionAlgorithms(String list) {
		setBoth("cipher", list);
	}

	public void setKeyExchangeAlgorithms(String list) {
		setOption("kex", list);
	}

	private void setBoth(String name, String list) {
		setOption(name + ".c2s", list);
		setOption(name + ".s2c", list);
	}

	private void setOption(String name, String value) {
		if (StringUtils.isEmpty(value))
			options.remove(name);
		else
			options.put(name, value);
	}

	public String getConfigValue(String setting) throws SshException {
		return config(setting);
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		if (!token.isQuery()) {
			setOption(token.getName(), token.getRawValue());
			return "";
		}
		String value = options.get(token.getName());
		return value != null ? value : StringUtils.defaultString(JSch.getConfig(token.getName()), "");
	}

	/** Signs in to Host:Port as User. */
	protected void openSession() throws SshException {
		closeSession();
		final JSch jsch = new JSch();
		jsch.setHostKeyRepository(new HostKeyRepository() {
			public int check(String host, byte[] key) {
				boolean[] accept = new boolean[1];
				try {
					HostKey hostKey = new HostKey(host, key);
					onHostKey(key, hostKey.getFingerPrint(jsch), hostKey.getType(), accept);
				} catch (JSchException e) {
					return NOT_INCLUDED;
				}
				return accept[0] ? OK : NOT_INCLUDED;
			}

			public void add(HostKey hostkey, UserInfo ui) {
			}

			public void remove(String host, String type) {
			}

			public void remove(String host, String type, byte[] key) {
			}

			public String getKnownHostsRepositoryID() {
				return "onHostKey";
			}

			public HostKey[] getHostKey() {
				return new HostKey[0];
			}

			public HostKey[] getHostKey(String host, String type) {
				return new HostKey[0];
			}
		});
		try {
			session = jsch.getSession(user, host, port);
			session.setConfig(options);
			session.setConfig("StrictHostKeyChecking", "yes");
			session.setUserInfo(new Prompts());
			session.setLogger(new com.jcraft.jsch.Logger() {
				public boolean isEnabled(int level) {
					return true;
				}

				public void log(int level, String message) {
					onLog(level <= com.jcraft.jsch.Logger.DEBUG ? 3 : level == com.jcraft.jsch.Logger.INFO ? 2 : 1, message);
				}
			});
			session.setTimeout(timeout * 1000);
			session.connect(timeout * 1000);
		} catch (JSchException e) {
			session = null;
			throw new SshException(e, e.getMessage());
		}
	}

	protected void closeSession() {
		if (session != null)
			session.disconnect();
		session = null;
	}

	/** The server's host key (its bytes, fingerprint and algorithm); accept[0] must be set to go on. */
	protected void onHostKey(byte[] key, String fingerprint, String keyAlgorithm, boolean[] accept) {
	}

	/** A sign-in prompt; the answer goes in responses[0]. */
	protected void onPrompt(String name, String instruction, String prompt, String[] responses, boolean echo) {
	}

	/** Log lines of the session (level 1 info, 2 verbose, 3 debug). */
	protected void onLog(int level, String message) {
	}

	/** Passes JSch's password and keyboard-interactive prompts to onPrompt. */
	private final class Prompts implements UserInfo, UIKeyboardInteractive {
		private String password;

		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt,
				boolean[] echo) {
			String[] answers = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++) {
				String[] response = { "" };
				onPrompt(name, instruction, prompt[i], response, echo[i]);
				answers[i] = response[0];
			}
			return answers;
		}

		public boolean promptPassword(String message) {
			String[] response = { null };
			onPrompt("", "", message, response, false);
			password = response[0];
			return password != null;
		}

		public String getPassword() {
			return password;
		}

		public boolean promptPassphrase(String message) {
			return false;
		}

		public String getPassphrase() {
			return null;
		}

		public boolean promptYesNo(String message) {
			return false;
		}

		public void showMessage(String message) {
			onLog(1, message);
		}
	}
}
