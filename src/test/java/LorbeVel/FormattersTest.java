package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A formatter a script names changes one attribute value into the text written out.
 */
class FormattersTest {

	@Test
	void spanWritesTheValueAndItsStyleAsTextInAQuotedAttribute() throws Exception {
		assertEquals("<span style=\"color:red\">a &lt; b</span>", new SpanFunction().formatValue("a < b", new String[] { "color:red" }));
		assertEquals("<span style=\"a&quot;&gt;b\">&lt;i&gt;x&amp;y&lt;/i&gt;</span>", new SpanFunction().formatValue("<i>x&y</i>", new String[] { "a\">b" }));
	}

	@Test
	void aFormatParserLeftOpenForMoreInputEvaluatesAllOfItsText() throws Exception {
		FormatParser parser = new FormatParser("ab", null, true);
		parser.parse("c\\n");
		assertEquals("abc\n", parser.evaluate(null));
	}

	@Test
	void aValueFormatterWithoutANameFormatsAValueWithTheDefaultFormatter() throws Exception {
		assertEquals("abc", new ValueFormatter(null, "[x]").evaluateValue(new CallContext2(null, null, null, null, null, 0), "abc"));
	}

	@Test
	void aFunctionCallRunsTheStaticFunctionOfTheClassItNames() throws Exception {
		assertEquals("a/b", new FormatParser("[x.ConnectionConfigurer.stripTrailingSlash(a/b/)]", null, false).evaluate(new CallContext2(null, null, null, null, null, 0)));
	}
}
