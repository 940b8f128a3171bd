package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.CompressedData;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.jupiter.api.Test;

class CompressedContentStreamTest {

	@Test
	void writesCmsCompressedDataThatBouncyCastleParsesAndTheJdkInflates() throws Exception {
		String headers = "Content-Type: text/csv\r\n\r\n";
		String body = "id,name\r\n" + "1,alpha\r\n2,beta\r\n".repeat(9000); // over one 64 KiB read
		byte[] cms = new CompressedContentStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers, null)
				.readAllBytes();

		ContentInfo info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(cms));
		assertEquals(CMSObjectIdentifiers.compressedData, info.getContentType());
		CompressedData compressed = CompressedData.getInstance(info.getContent());
		assertEquals("1.2.840.113549.1.9.16.3.8", compressed.getCompressionAlgorithmIdentifier().getAlgorithm().getId());
		assertEquals(CMSObjectIdentifiers.data, compressed.getEncapContentInfo().getContentType());
		byte[] zlib = ASN1OctetString.getInstance(compressed.getEncapContentInfo().getContent()).getOctets();
		String inflated = new String(new InflaterInputStream(new ByteArrayInputStream(zlib)).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(headers + body, inflated);
	}
}
