package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileExtractorTest {

	private static final String CSV = "id,name\n" + "1,alpha\n2,beta\n".repeat(500);
	private static final byte[] BYTES = CSV.getBytes(StandardCharsets.UTF_8);

	private static RequestHandler2 storage(Path dir, StringBuilder text) throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		context.setObject("connection", new Connection2());
		DataSession session = new DataSession(context, context.getRootConfig(), dir.toString());
		session.setListener(new CharSink() {
			public void write(char[] chars, int offset, int length) {
				text.append(chars, offset, length);
			}

			public void flush() {
			}
		});
		return session.execute();
	}

	private static String read(Path dir, String path) throws Exception {
		StringBuilder text = new StringBuilder();
		storage(dir, text).run(new StorageNode(SchemeType.LOCAL, dir.resolve(path).toString()));
		return text.toString();
	}

	@Test
	void readsAFileInsideZipGzipTarAndSevenZipArchivesAndListsAZip(@TempDir Path dir) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("data.zip")))) {
			zip.putNextEntry(new ZipEntry("sub/rows.csv"));
			zip.write(BYTES);
			zip.putNextEntry(new ZipEntry("top.csv"));
			zip.write('x');
		}
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("rows.csv.gz")))) {
			gz.write(BYTES);
		}
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("data.tar.gz")))) {
			gz.write(tar(new String[] {"rows.csv"}, new byte[][] {BYTES}));
		}
		try (SevenZOutputFile sz = new SevenZOutputFile(dir.resolve("data.7z").toFile())) {
			SevenZArchiveEntry entry = sz.createArchiveEntry(dir.resolve("rows.csv.gz").toFile(), "rows.csv");
			sz.putArchiveEntry(entry);
			sz.write(BYTES);
			sz.closeArchiveEntry();
		}

		assertEquals(CSV, read(dir, "data.zip/sub/rows.csv"));
		assertEquals(CSV, read(dir, "rows.csv.gz"));
		assertEquals(CSV, read(dir, "data.tar.gz/rows.csv"));
		assertEquals(CSV, read(dir, "data.7z/rows.csv"));

		ObjectFilterList listed = storage(dir, new StringBuilder()).query(new StorageNode(SchemeType.LOCAL, dir.resolve("data.zip").toString()));
		assertEquals(1, listed.size()); // sub/rows.csv lies below the default depth of 0
		assertEquals(dir.resolve("data.zip/top.csv").toString(), listed.get(0).getAbsolutePath());
	}

	@Test
	void listsAFolderInsideAZipThatIsInsideAZip(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(inner)) {
			zip.putNextEntry(new ZipEntry("top.csv"));
			zip.write(BYTES);
			zip.putNextEntry(new ZipEntry("sub/rows.csv"));
			zip.write(BYTES);
		}
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("data.zip")))) {
			zip.putNextEntry(new ZipEntry("inner.zip"));
			zip.write(inner.toByteArray());
		}

		ObjectFilterList listed = storage(dir, new StringBuilder()).query(new StorageNode(SchemeType.LOCAL, dir.resolve("data.zip/inner.zip/sub").toString()));
		assertEquals(1, listed.size());
		assertEquals(dir.resolve("data.zip/inner.zip/sub/rows.csv").toString(), listed.get(0).getAbsolutePath());
	}

	@Test
	void readingATarLeavesNoHandleOnIt(@TempDir Path dir) throws Exception {
		assumeTrue(Files.isDirectory(Path.of("/proc/self/fd")));
		Path archive = dir.resolve("data.tar");
		Files.write(archive, tar(new String[] {"rows.csv"}, new byte[][] {BYTES}));

		assertEquals(CSV, read(dir, "data.tar/rows.csv"));
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			assertEquals(0, fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(archive);
				} catch (Exception e) {
					return false; // closed while listed
				}
			}).count());
		}
	}

	@Test
	void aStorageTakesNoRequestOnceItIsClosed(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("rows.csv"), BYTES);
		StringBuilder text = new StringBuilder();
		RequestHandler2 storage = storage(dir, text);
		StorageNode file = new StorageNode(SchemeType.LOCAL, dir.resolve("rows.csv").toString());
		storage.run(file);
		assertEquals(CSV, text.toString());
		storage.close();
		assertThrows(ODataException.class, () -> storage.run(file));
	}

	private static byte[] tar(String[] names, byte[][] data) throws Exception {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
			for (int i = 0; i < names.length; i++) {
				TarArchiveEntry entry = new TarArchiveEntry(names[i]);
				entry.setSize(data[i].length);
				out.putArchiveEntry(entry);
				out.write(data[i]);
				out.closeArchiveEntry();
			}
		}
		return tar.toByteArray();
	}

	@Test
	void readingOrListingATarExtractsNoOtherEntry(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("rows.csv"));
			out.write(BYTES);
		}
		Files.write(dir.resolve("data.tar"), tar(new String[] {"inner.zip", "other.csv"}, new byte[][] {zip.toByteArray(), BYTES}));
		Files.write(dir.resolve("plain.tar"), tar(new String[] {"fx-plain-tar-entry.csv"}, new byte[][] {BYTES}));
		Path tmp = Files.createDirectory(dir.resolve("tmp"));
		String old = System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			assertEquals(CSV, read(dir, "data.tar/inner.zip/rows.csv"));
			assertEquals(1, storage(dir, new StringBuilder()).query(new StorageNode(SchemeType.LOCAL, dir.resolve("plain.tar").toString())).size());
		} finally {
			System.setProperty("java.io.tmpdir", old);
		}
		try (var files = Files.walk(tmp)) {
			assertEquals(0, files.filter(Files::isRegularFile).count()); // no entry is left in the temp folder
		}
		assertFalse(Files.deleteIfExists(Path.of("fx-plain-tar-entry.csv"))); // nor is the working folder written to
	}
}
