package LorbeVel;

/** A TLS component whose settings and server certificate SslValidatorSupport reads and writes. */
class TlsRouter extends TlsComponent {
}
