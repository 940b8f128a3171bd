package LorbeVel;

import java.io.InputStream;
import java.util.Vector;

/**
 * Chain of XML processors where each one's output feeds the next, and the last one's output is
 * collected in outputBuffer.
 */
class C14nPipe extends XmlProcessorBase implements PipeCallback {
	protected Vector processors = new Vector();
	protected ByteBuffer3 outputBuffer = new ByteBuffer3();

	C14nPipe() {
		init();
	}

	public int getProcessorCount() {
		return this.processors.size();
	}

	public void addProcessor(String excludeRules, int matchMode) {
		ElementStackHandler handler = new ElementStackHandler(null, new Object());
		this.processors.add(handler);
		// Reading the element back by index gives the same object that was just added; the index
		// is stored so feedText can find the next stage.
		ElementStackHandler lastProcessor = (ElementStackHandler) this.processors.get(this.processors.size() - 1);
		lastProcessor.setPipe(this);
		lastProcessor.setLogger(getLogger());
		lastProcessor.setIndex(this.processors.size() - 1);
		lastProcessor.setStandalone(false);
		lastProcessor.setMatchMode(matchMode);
		lastProcessor.setExcludeRules(excludeRules);
		if (lastProcessor.getLogger() != null) {
			lastProcessor.setLogEnabled(true);
		}
	}

	public void addTransform(String algorithm, String filter, boolean invertFilter, boolean normalize, String inclusivePrefixes) {
		addCanonicalTransform(algorithm, filter, invertFilter, normalize, inclusivePrefixes, false);
	}

	public void addCanonicalTransform(String algorithm, String filter, boolean invertFilter, boolean normalize, String inclusivePrefixes, boolean strict) {
		CanonicalizeProcessor processor = new CanonicalizeProcessor(this, new Object());
		this.processors.add(processor);
		CanonicalizeProcessor lastProcessor = (CanonicalizeProcessor) this.processors.get(this.processors.size() - 1);
		lastProcessor.setPipe(this);
		lastProcessor.setLogger(getLogger());
		lastProcessor.setIndex(this.processors.size() - 1);
		lastProcessor.setStandalone(false);
		lastProcessor.setXPathFilter(filter);
		lastProcessor.setAlgorithm(parseAlgorithm(algorithm));
		lastProcessor.setInvertFilter(invertFilter);
		lastProcessor.setNormalize(normalize);
		lastProcessor.setInclusivePrefixes(inclusivePrefixes);
		lastProcessor.setStrict(strict);
		if (lastProcessor.getLogger() != null) {
			lastProcessor.setLogEnabled(true);
		}
	}

	@Override
	public void clear() {
		this.processors.clear();
		this.outputBuffer.clear();
	}

	public void setInput(String text, boolean last) {
		if (this.processors.size() > 0) {
			// The first processor is cast to ElementStackHandler, so a pipe whose first stage is a
			// canonical transform must subclass it or the cast fails.
			ElementStackHandler firstProcessor = (ElementStackHandler) this.processors.get(0);
			firstProcessor.write(text, last);
		}
		// Output is logged only on the last chunk; outputBuffer is not cleared here, so chunked
		// input adds to earlier output.
		if (last) {
			emitOutput();
		}
	}

	public void setInputString(String text) {
		this.outputBuffer.clear();
		if (this.processors.size() > 0) {
			ElementStackHandler firstProcessor = (ElementStackHandler) this.processors.get(0);
			firstProcessor.setInputText(text);
			firstProcessor.process();
		}
		emitOutput();
	}

	public void setInputStream(InputStream stream) {
		this.outputBuffer.clear();
		if (this.processors.size() > 0) {
			ElementStackHandler firstProcessor = (ElementStackHandler) this.processors.get(0);
			firstProcessor.setInputStream(stream);
			firstProcessor.process();
		}
		emitOutput();
	}

	public String getOutput() {
		return this.outputBuffer.getString();
	}

	// Passes output of one processor to the next one, or to the pipe output after the last
	@Override
	public void feedText(int index, String text) {
		if (index < getProcessorCount() - 1) {
			ElementStackHandler h = (ElementStackHandler) this.processors.get(index + 1);
			h.write(text, false);
		} else {
			this.outputBuffer.append(text);
		}
	}

	@Override
	public void endInput(int index) {
		// The end signal reaches the next stage; the last stage needs none since its text is
		// already in the buffer.
		if (index < getProcessorCount() - 1) {
			ElementStackHandler h = (ElementStackHandler) this.processors.get(index + 1);
			h.write("", true);
		}
	}

	private int parseAlgorithm(String method) {
		int i = -1;
		ByteBuffer3 name = new ByteBuffer3();
		name.setString(method);
		// Each name is an exact match, so "C14N" does not also match "C14N_COMMENTS".
		if (name.matches("EXC_C14N")) {
			i = 2;
		} else if (name.matches("EXC_C14N_COMMENTS")) {
			i = 3;
		} else if (name.matches("C14N")) {
			i = 0;
		} else if (name.matches("C14N_COMMENTS")) {
			i = 1;
		} else if (name.matches("C14N11")) {
			i = 4;
		} else if (name.matches("C14N11_COMMENTS")) {
			i = 5;
		} else {
			ByteBuffer3 message = new ByteBuffer3();
			message.setString("The transform method '{0}' is not supported.");
			message.replace("{0}", method);
			SshException exception =
					new SshException(602, message.getString());
			// Unknown names are rejected with code 602 before the processor is used.
			throw exception;
		}
		return i;
	}

	protected void emitOutput() {
		// Without a logger this does nothing; with one, each processor's input log is written and
		// then reset.
		if (getLogger() == null) {
			return;
		}
		log(formatMessage("The pipe contains {0} XML processors.", this.processors.size()));
		for (int i = 0; i < this.processors.size(); i++) {
			ElementStackHandler h = (ElementStackHandler) this.processors.get(i);
			log(formatMessage("Input for processor {0}:", i));
			log(h.getInputLog());
			h.setInputLog("");
		}
		log("Output for the last processor:");
		log(this.outputBuffer.getString());
	}
}
