package LorbeVel;

/** A TLS component whose settings and server certificate SslValidatorSupport reads and writes. */
class TlsCaller extends TlsComponent {
}
