package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A copied archive entry has the same fields as the entry it was copied from.
 */
class ConfigCopyTest {

	@Test
	void aCloneKeepsTheLinkTargetAsItIs() throws Exception {
		ConfigCopy entry = new ConfigCopy();
		entry.setName("docs/latest");
		entry.setLinkTarget("release 2 ");
		assertEquals("release 2 ", ((ConfigCopy) entry.clone()).getLinkTarget());
	}
}
