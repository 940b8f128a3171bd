package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollingFileLoggerTest {

	/** Logs one message (level 2) and one trace (level 0) with the LogFile and Verbosity settings given. */
	private static String logAt(Path dir, String name, int verbosity) throws Exception {
		String base = dir.resolve(name + ".log").toString();
		RemotingJdbcDaemon session = new RemotingJdbcDaemon();
		session.setParameter("LogFile", base);
		session.setParameter("Verbosity", verbosity);
		session.initLogger();
		session.logMessage("message at verbosity " + verbosity);
		session.logTrace("trace at verbosity " + verbosity);
		// daily file: <base>_<year>_<month>_<day>.log
		return Files.readString(Path.of(RollingFileLogger.buildFileName(base, 0)), StandardCharsets.UTF_8);
	}

	@Test
	void writesToTheLogFileOnlyWhatTheVerbosityAllows(@TempDir Path dir) throws Exception {
		String quiet = logAt(dir, "quiet", 1);
		assertTrue(quiet.contains("trace at verbosity 1"), quiet);
		assertFalse(quiet.contains("message at verbosity 1"), quiet);

		String verbose = logAt(dir, "verbose", 2);
		assertTrue(verbose.contains("trace at verbosity 2"), verbose);
		assertTrue(verbose.contains("message at verbosity 2"), verbose);
	}
}
