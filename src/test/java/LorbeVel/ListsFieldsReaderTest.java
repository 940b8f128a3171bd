package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ListsFieldsReaderTest {

	@Test
	void aNewReaderTakesAndResetsItsSettings() throws Exception {
		ListsFieldsReader reader = new ListsFieldsReader();
		reader.executeRequest("LibraryName=Docs");
		assertEquals("Docs", reader.executeRequest("LibraryName"));
		reader.initialize();
		assertEquals("0", reader.executeRequest("ListsCount"));
		assertEquals("", reader.executeRequest("ListsTitle[0]"));
	}
}
