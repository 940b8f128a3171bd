package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AttributeItemTest {

	@Test
	void numberedNamesPickOneOfSeveralValuesAndAPlainNameMustBeUnique() throws Exception {
		AttributeItem item = new AttributeItem("input");
		item.setAttribute("tag", "a");
		item.setAttribute("tag", "b");

		assertEquals("b", item.getValue("TAG#2"));
		assertEquals("2", item.getValue("tag#"));
		assertNull(item.getValue("tag#3"));
		assertEquals(2, item.countValues("tag"));
		assertThrows(ODataException.class, () -> item.getValue("tag"));
	}

	@Test
	void lookupsFallBackToChildItemsOnlyWhenAsked() throws Exception {
		AttributeItem parent = new AttributeItem("parent");
		AttributeItem child = new AttributeItem("child");
		child.setAttribute("city", "Oslo");
		parent.addChild(child);
		parent.addChild(child);

		assertEquals("Oslo", parent.getValue("city"));
		assertNull(parent.getValue("city", false));
		assertEquals(1, parent.getChildren().size());
	}

	@Test
	void aDeepCopyKeepsItsOwnValues() throws Exception {
		AttributeItem item = new AttributeItem("row");
		item.addValue("a");
		AttributeItem copy = AttributeItem.deepCopy(item, false);
		copy.addValue("b");

		assertEquals(1, item.getValues().size());
		assertEquals(2, copy.getValues().size());
	}
}
