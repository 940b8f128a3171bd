package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.junit.jupiter.api.Test;

class ObjectIdentifierTest {

	@Test
	void decodesAndEncodesArcsAsBouncyCastleDoesUnderEachFirstArc() throws Exception {
		// under arc 2 the second arc may pass 39: 2.999.1 starts with the value 1079
		for (String oid : new String[] { "1.2.840.113549.1.1.11", "2.999.1" }) {
			byte[] der = new ASN1ObjectIdentifier(oid).getEncoded();
			ObjectIdentifier id = new ObjectIdentifier();
			id.decode(der, 0);
			assertEquals(oid, id.oid);
			DerOutput out = new DerOutput();
			id.encode(out);
			assertArrayEquals(der, out.toByteArray());
		}
	}
}
