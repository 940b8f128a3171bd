package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdiParserTest {

	/** Records each segment the parser hands on as "event:TAG|el1|el2...", and each reported error. */
	private static class Recorder implements ResponseHandler2, ValidationReporter {
		final List<String> events = new ArrayList<>();
		final List<String> errors = new ArrayList<>();

		private void add(String event, Segment s) {
			StringBuilder b = new StringBuilder(event).append(':').append(s.getTag());
			for (int i = 0; i < s.getElementCount(); i++) {
				b.append('|').append(s.getElement(i).getValue());
			}
			events.add(b.toString());
		}

		public void onStart(Segment s) { add("interchange", s); }
		public void onSuccess(Segment s) { add("interchangeEnd", s); }
		public void onFailure(Segment s) { add("group", s); }
		public void onCancel(Segment s) { add("groupEnd", s); }
		public void onRetry(Segment s) { add("transaction", s); }
		public void onComplete(Segment s) { add("transactionEnd", s); }
		public void onHeader(Segment s) { add("segment", s); }
		public void onMessage(String message) {}
		public void onClose() {}
		public void onWarning(String message) {}
		public void onProgress(Segment s) {}
		public void onEvent(FormatHandler handler, String source) {}

		public void report(int category, String message, int occurrence, String tag, String code, String severity,
				String detail, int position, int start, int end) {
			errors.add(category + ":" + tag + ":" + message);
		}
	}

	private static Recorder parse(FormatHandler format, String text) throws Exception {
		Recorder recorder = new Recorder();
		EdiParser parser = new EdiParser(recorder);
		parser.setErrorHandler(recorder);
		parser.reset();
		parser.setReader(format);
		parser.setMode(1);
		parser.startDocument();
		for (int i = 0; i < text.length(); i++) {
			parser.feed(text.charAt(i));
		}
		parser.endDocument();
		return recorder;
	}

	private static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
			+ "*210101*1253*U*00401*000000001*0*T*:~";

	private static String x12(int seCount, String ieaControl) {
		return ISA + "\nGS*PO*SENDER*RECEIVER*20210101*1253*1*X*004010~\nST*850*0001~\n"
				+ "BEG*00*SA*PO123**20210101~\nSE*" + seCount + "*0001~\nGE*1*1~\nIEA*1*" + ieaControl + "~\n";
	}

	@Test
	void readsAnX12InterchangeIntoItsEnvelopeAndSegments() throws Exception {
		assertEquals(106, ISA.length());
		Recorder r = parse(new InterchangeHandler(), x12(3, "000000001"));
		assertEquals(List.of(
				"interchange:ISA|00|          |00|          |ZZ|SENDER         |ZZ|RECEIVER       |210101|1253|U|00401|000000001|0|T|:",
				"group:GS|PO|SENDER|RECEIVER|20210101|1253|1|X|004010",
				"transaction:ST|850|0001",
				"segment:BEG|00|SA|PO123||20210101",
				"transactionEnd:SE|3|0001",
				"groupEnd:GE|1|1",
				"interchangeEnd:IEA|1|000000001"), r.events);
		assertEquals(List.of(), r.errors);
	}

	@Test
	void reportsTrailersWhoseCountOrControlNumberDoesNotMatch() throws Exception {
		Recorder r = parse(new InterchangeHandler(), x12(4, "000000001"));
		assertEquals(1, r.errors.size(), r.errors.toString());
		assertTrue(r.errors.get(0).startsWith("1:SE:"), r.errors.get(0));

		r = parse(new InterchangeHandler(), x12(3, "000000002"));
		assertEquals(1, r.errors.size(), r.errors.toString());
		assertTrue(r.errors.get(0).startsWith("4:IEA:"), r.errors.get(0));
	}

	@Test
	void readsAnEdifactInterchangeWithItsUnaDelimitersAndReleaseCharacter() throws Exception {
		// UNA sets ':' component, '+' element, '.' decimal, '?' release, ' ' reserved, '\'' terminator
		String text = "UNA:+.? 'UNB+UNOA:1+SENDER+RECEIVER+210101:1253+7'UNH+1+ORDERS:D:96A:UN'"
				+ "BGM+220+PO?+1?'A+9'UNT+3+1'UNZ+1+7'";
		Recorder r = parse(new DefaultDelimiters(), text);
		assertEquals(List.of(
				"interchange:UNB|UNOA:1|SENDER|RECEIVER|210101:1253|7",
				"transaction:UNH|1|ORDERS:D:96A:UN",
				"segment:BGM|220|PO+1'A|9",
				"transactionEnd:UNT|3|1",
				"interchangeEnd:UNZ|1|7"), r.events);
		assertEquals(List.of(), r.errors);
	}

	@Test
	void keepsAReleasedTerminatorInsideTheFirstSegmentOfABatchInterchange() throws Exception {
		// '?' releases the ' in the sender's name, so STX ends only at the ' after 7
		Recorder r = parse(new BatchSegmentSyntax(), "STX=ANAA:1+SEND?'ER+RECV+210101:125300+7'MHD=1+ORDHDR:9'MTR=2'END=1'");
		assertEquals(List.of(
				"interchange:STX|ANAA:1|SEND'ER|RECV|210101:125300|7",
				"transaction:MHD|1|ORDHDR:9",
				"transactionEnd:MTR|2",
				"interchangeEnd:END|1"), r.events);
		assertEquals(List.of(), r.errors);
	}
}
