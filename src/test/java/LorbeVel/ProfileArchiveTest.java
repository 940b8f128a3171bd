package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileArchiveTest {

	private static final String SCRIPT = "<api:script>\n" + "<api:set attr=\"title\" value=\"orders\"/>\n".repeat(200) + "</api:script>\n";

	/** A profile package made by java.util.zip: deflated and stored entries, a manifest and a nested file. */
	private static byte[] profile() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\r\ntestquery: SELECT 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("Orders.rsd"));
			zip.write(SCRIPT.getBytes(StandardCharsets.UTF_8));
			ZipEntry stored = new ZipEntry("Empty.rsb");
			stored.setMethod(ZipEntry.STORED);
			stored.setSize(0);
			stored.setCrc(0);
			zip.putNextEntry(stored);
			zip.putNextEntry(new ZipEntry("sub/Hidden.rsd"));
			zip.write('x');
		}
		return bytes.toByteArray();
	}

	@Test
	void readsProfilesAndManifestOfAJdkZip(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("profile.zip");
		Files.write(file, profile());
		ProfileArchive archive = new ProfileArchive(file.toString());

		assertEquals(List.of("Orders.rsd", "Empty.rsb"), archive.getNames());
		assertEquals(SCRIPT, archive.getValue("orders.RSD", false));
		assertEquals("SELECT 1", archive.getEntries().get("TestQuery"));
	}

	@Test
	void theConnectionsScriptsAreReadFromItsProfile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("profile.apip");
		Files.write(file, profile());
		Connection2 connection = new Connection2();
		connection.setProperty("Location", file.toString());
		connection.setAttribute(KeyMaterialProvider.class.getName(), new ProfileArchive(file.toString()));
		RequestProcessor processor = new RequestProcessor(connection, connection);

		assertTrue(processor.exists(file.resolve("orders.rsd").toString()));
		assertFalse(processor.exists("sys_data.rsd"));
		BatchCall script = processor.getBatch(processor.findNode("Orders.rsd"));
		assertEquals(200, script.element.getChildren().size());
	}

	@Test
	void sysTablesListsTheScriptsOfTheProfileAndTheSchemaFolder(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("profile.apip");
		Files.write(file, profile());
		Files.writeString(dir.resolve("Items.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"items\" desc=\"The items.\"/></api:script>");
		Connection2 connection = new Connection2();
		connection.setProperty("Profile", file.toString());
		connection.setProperty("Location", dir.toString());
		connection.setAttribute(KeyMaterialProvider.class.getName(), new ProfileArchive(file.toString()));
		RequestProcessor processor = new RequestProcessor(connection, connection);
		BatchCollector rows = new BatchCollector();
		processor.runScript(processor.openSession(CallContext.ofArgument("sys_tables.rsd", new java.util.Hashtable()), rows), processor.findNode("sys_tables.rsd"));

		List<String> tables = new java.util.ArrayList<>();
		for (ConnectionProperties row : rows.drain())
			tables.add(row.get("TableName") + " " + row.get("TableType") + " " + row.get("Description"));
		assertEquals(List.of("Orders TABLE null", "Items TABLE The items."), tables);
	}

	@Test
	void aDamagedArchiveIsRefused(@TempDir Path dir) throws Exception {
		byte[] zip = profile();
		int at = indexOf(zip, "Orders.rsd".getBytes(StandardCharsets.UTF_8)) + 10;
		for (int i = 0; i < 40; i++)
			zip[at + i] ^= (byte) 0x5A; // garble the deflated script
		Path file = dir.resolve("damaged.zip");
		Files.write(file, zip);

		SshException e = assertThrows(SshException.class, () -> new ProfileArchive(file.toString()).getNames());
		assertTrue(e.getMessage().startsWith("The archive is damaged: "), e.getMessage());
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
