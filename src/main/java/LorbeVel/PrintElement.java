package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text written to the output of the call: the element's text, with its [expressions] evaluated
 * unless it is literal.
 */
class PrintElement implements ThrowingConsumer {

	private final Element element;
	/** Set when the text is code of another language, which is taken as written. */
	boolean literal = false;
	private FormatParser parser = null;

	public PrintElement(Element element) {
		this.element = element;
	}

	/** The text of the element, evaluated in the context unless literal (or no context is given). */
	static String renderText(PrintElement print, CallContext2 context) throws ODataException {
		String text = print.element.getValue();
		if (text == null)
			return "";
		if (print.literal || context == null)
			return text;
		if (print.parser == null)
			print.parser = new FormatParser(text, print.element);
		return print.parser.evaluate(context);
	}

	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setLocation(element.location);
		context.enter(this);
		try {
			OutputStream out = context.getOutput();
			if (out != null) {
				out.write(renderText(this, context).getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			throw new ODataException(element.getTagName(), e.getMessage(), e);
		} finally {
			context.exit(this);
		}
	}
}
