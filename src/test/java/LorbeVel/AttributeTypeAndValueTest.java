package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class AttributeTypeAndValueTest {

	private static FieldList rdn(String type, String value) {
		AttributeTypeAndValue item = new AttributeTypeAndValue();
		item.type = type;
		item.value = value;
		FieldList list = new FieldList();
		list.items.add(item);
		return list;
	}

	@Test
	void encodesANameFromKeywordsWithTheStringTypesTheJdkChooses() {
		// the JDK writes e-mail as IA5String, printable text as PrintableString, other text as UTF8String
		X500Principal jdk = new X500Principal("CN=Zo\u00eb, O=\"Acme, Inc.\", EMAILADDRESS=ops@example.com");
		ContextBase name = new ContextBase();
		name.names.add(rdn("E", "ops@example.com"));
		name.names.add(rdn("O", "\"Acme, Inc.\""));
		name.names.add(rdn("CN", "Zo\u00eb"));
		DerWriter out = new DerWriter();
		name.encode(out);
		assertArrayEquals(jdk.getEncoded(), out.toByteArray());
	}

	@Test
	void decodesAJdkNameQuotingSpecialValuesAndEncodesItBackUnchanged() {
		byte[] der = new X500Principal("CN=\\ lead, OU=a\\+b, O=Plain, C=US").getEncoded();
		ContextBase name = new ContextBase();
		name.decode(new DerReader(der));
		assertEquals(4, name.names.size());
		AttributeTypeAndValue c = name.names.get(0).items.get(0);
		assertEquals("2.5.4.6", c.type);
		assertEquals("US", c.value);
		assertEquals("Plain", name.names.get(1).items.get(0).value);
		assertEquals("\"a+b\"", name.names.get(2).items.get(0).value);
		assertEquals("\" lead\"", name.names.get(3).items.get(0).value);

		DerWriter out = new DerWriter();
		name.encode(out);
		assertArrayEquals(der, out.toByteArray());
	}
}
