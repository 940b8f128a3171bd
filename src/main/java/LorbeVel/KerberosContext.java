package LorbeVel;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

class KerberosContext {
    private GSSContext context = null;
    private LoginContext loginContext = null;
    private String realm = "";
    private String principal = "";
    private String servicePrincipal = "";
    private String hostName = "";

    public void setServicePrincipal(String str) {
        this.servicePrincipal = str;
    }

    public void setHostName(String str) {
        this.hostName = str;
    }

    /**
     * Runs the accept step as the logged-in subject. The first call logs in with the JAAS entry
     * the JDK names for Kerberos acceptors; a failed login is thrown wrapped.
     */
    public byte[] acceptToken(final byte[] token) {
        try {
            final SshException[] errors = {null};
            if (this.loginContext == null) {
                LoginContext login = new LoginContext("com.sun.security.jgss.krb5.accept");
                login.login();
                this.loginContext = login;
            }
            byte[] result = Subject.doAs(this.loginContext.getSubject(), new PrivilegedAction<byte[]>() {
                public byte[] accept() {
                    try {
                        if (KerberosContext.this.context == null) {
                            // The context is created lazily with default credentials on the first
                            // token and reused for later tokens.
                            KerberosContext.this.context = GSSManager.getInstance().createContext((GSSCredential) null);
                        }
                        return KerberosContext.this.context.acceptSecContext(token, 0, token.length);
                    } catch (Exception e) {
                        // Exceptions cannot leave the PrivilegedAction, so the error is stored
                        // here and rethrown after doAs.
                        errors[0] = new SshException(e);
                        return null;
                    }
                }

                @Override // java.security.PrivilegedAction
                public byte[] run() {
                    return accept();
                }
            });
            if (errors[0] == null) {
                return result;
            }
            throw errors[0];
        } catch (Exception e) {
            throw new SshException(e);
        }
    }

    public boolean isEstablished() {
        GSSContext gSSContext = this.context;
        // Returns true when no context exists yet, as well as when the handshake has completed.
        return gSSContext == null ? true : gSSContext.isEstablished();
    }
}
