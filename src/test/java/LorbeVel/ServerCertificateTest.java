package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** A table script reading a loopback HTTPS API whose certificate is self-signed. */
class ServerCertificateTest {

	@TempDir
	static Path dir;
	private static HttpsServer server;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		keytool("-genkeypair", "-alias", "api", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
				"-validity", "2", "-keystore", "api.p12");
		keytool("-exportcert", "-rfc", "-alias", "api", "-keystore", "api.p12", "-file", "api.pem");
		keytool("-importcert", "-noprompt", "-alias", "api", "-file", "api.pem", "-keystore", "trust.p12");
		keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-validity", "2", "-keystore", "other.p12");
		keytool("-exportcert", "-rfc", "-alias", "other", "-keystore", "other.p12", "-file", "other.pem");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve("api.p12"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", ex -> {
			byte[] out = "[{\"id\":1,\"name\":\"Ann\"}]".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		url = "https://127.0.0.1:" + server.getAddress().getPort();
		Files.writeString(dir.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">"
				+ "<api:info title=\"people\" desc=\"p\"><attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + url + "/people\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 5];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", "changeit" }, 0, command, args.length + 1, 4);
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "keytool.log")).start();
		assertEquals(0, p.waitFor(), Files.readString(dir.resolve("keytool.log")));
	}

	private static List<String> people(String settings) throws Exception {
		try (Connection c = DriverConnections.open("URL=" + url + "/;Location=" + dir + ";" + settings);
				ResultSet r = c.createStatement().executeQuery("SELECT id, name FROM people")) {
			return DriverConnections.rows(r);
		}
	}

	@Test
	void theCertificateSslServerCertNamesIsTrustedAsAFileOrAsPemTextAndNoOther() throws Exception {
		assertEquals(List.of("1|Ann"), people("SSLServerCert=" + dir.resolve("api.pem") + ";"));
		assertEquals(List.of("1|Ann"), people("SSLServerCert=" + Files.readString(dir.resolve("api.pem")) + ";"));
		SQLException other = assertThrows(SQLException.class, () -> people("SSLServerCert=" + dir.resolve("other.pem") + ";"));
		assertTrue(other.getMessage().contains("PKIX path building failed"), other.getMessage());
	}

	@Test
	void thePlatformValidatorTrustsTheJavaTrustStore() throws Exception {
		assertEquals(List.of("1|Ann"), people("UsePlatformSSLValidator=true;JavaTrustStorePath=" + dir.resolve("trust.p12")
				+ ";JavaTrustStoreType=PKCS12;JavaTrustStorePassword=changeit;"));
	}
}
