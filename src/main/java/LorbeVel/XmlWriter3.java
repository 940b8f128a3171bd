package LorbeVel;

	/**
	 * Streaming XML writer: output goes to the named file, else the given stream, else an
	 * in-memory buffer read back with toByteArray.
	 */
	public class XmlWriter3 extends MimeBase
	{
		public XmlWriter3(Object listener_,Object xmlf_)
		{
			super(xmlf_);
			// A listener of any other type is ignored, so onError then forwards nothing.
			if (listener_ instanceof XmlListener) {listener = (XmlListener)listener_;}
			setEncoding("utf-8");
		}

		private String	fileName = "";
		public void setFileName(String value)
		{
			fileName = (value != null)? value: "";
			// A file name and an output stream are exclusive; setting a non-empty name drops the
			// stream, and setOutputStream clears the name.
			if (fileName.length() > 0) { outputStream = null; }
		}

		public void setEncoding(String value) { encoding = TextEncoding.forName(value); }

		/** Set while the owning wrapper applies its defaults. */
		boolean initializing;
		private boolean active;
		public void setActive(boolean value) { active = value; }

		private String	indent = "\t";
		public String getIndent() { return indent;}
		public void setIndent(String value) { indent = (value != null)? value: ""; }

		private String	newLine = "\r\n";
		public String getNewLine() { return newLine; }
		public void setNewLine(String value) { newLine = (value != null)? value: ""; };

		private java.io.OutputStream outputStream = null;
		public void setOutputStream(java.io.OutputStream os) { outputStream = os; if (outputStream != null) { fileName = "";}};

		private boolean closeStream = true;
		public boolean isCloseStream() { return closeStream; }
		public void setCloseStream(boolean closeStream) { this.closeStream = closeStream; }

		private boolean useNamespaces = true;
		public void setUseNamespaces(boolean value) { useNamespaces = value; };

		private char	quoteChar = '"';
		public char getQuoteChar() { return quoteChar; }
		public void setQuoteChar(char quoteChar) { this.quoteChar = quoteChar; };

		public byte[] toByteArray() { return buffer.toByteArray(); }

		@Override
		public void onError(int errorNumber, String errorMessage) { if (listener != null) { listener.logCode(errorNumber, errorMessage); } }

		@Override
		protected String getSetting(ParameterToken param)
		{
			// A valueless parameter reads the setting; one with a value sets it and returns an
			// empty string.
			if (param.nameEquals("CloseStream"))
			{
				if (param.isValueless()) { return ""+isCloseStream(); }
				setCloseStream(param.asBoolean());
			}
			else if (param.nameEquals("QuoteChar"))
			{
				if (param.isValueless()) { return ""+getQuoteChar(); }
				// Only the first character of the value is used; an empty value throws from
				// charAt.
				setQuoteChar((param.getValue()).charAt(0));
			}
			else
			{
				return super.getSetting(param);
			}

			return "";
		}

		public void reset()
		{
			// Errors while closing are swallowed so the buffer and state are always reset.
			try {closeOutput();} catch (SshException ignore){}
			buffer.clear();
			elementStack.clear();
			state     = S_None;
			depth     = 0;
			wroteOutput = false;
		}

		/**
		 * Closes every open element, then the output; the first error from closing elements is
		 * rethrown only after cleanup.
		 */
		public void finish()
		{
			SshException lastError = null;
			try
			{
				while (elementStack.size() > 0)
				{
					endElement();
				}
			} catch (SshException e) {lastError = e;}
			closeOutput();
			elementStack.clear();
			state = S_None;
			depth = 0;

			if (lastError != null) { throw lastError; }
		}

		public void startElement(String qualifiedName, String namespace)
		{
			String[] prefix_ = new String[1];
			String[] localName = new String[1];
			splitQName(qualifiedName, prefix_, localName);

			transition (S_Open);

			ElementNode elt = new ElementNode(prefix_[0], localName[0], namespace);
			// The outermost element carries a declared default-namespace entry with an empty URI,
			// so an unprefixed name with no namespace needs no xmlns.
			if (elementStack.isEmpty()) {elt.addNamespace("","").setDeclared(true); }

			// Pushed before the namespace lookup so the new element's own declarations are part of
			// the search.
			elementStack.push(elt);

			if (useNamespaces)
			{
				XmlNamespaceDecl ns = findNamespace(prefix_[0], namespace, true);
				if (ns == null) { elt.addNamespace(prefix_[0], namespace); }
			}

			// The start tag is left open; attributes or the next transition finish it.
			write ("<" + qualifiedName);
		}

		public void endElement()
		{
			transition (S_Close);
			elementStack.pop();
		}

		public void writeElement(String qualifiedName, String namespace, String text)
		{
			startElement (qualifiedName, namespace);
			writeText (text);
			endElement();
		}

		/**
		 * Only valid in the Open or Attr state, checked by transition when namespaces are on; with
		 * namespaces off no state check is made.
		 */
		public void writeAttribute(String qualifiedName, String namespace, String value)
		{
			if (!useNamespaces)
			{
				write(" " + qualifiedName + "=");
				writeQuotedValue (value);
			}
			else
			{
				String[] prefix_ = new String[1];
				String[] localName = new String[1];
				splitQName(qualifiedName, prefix_, localName);

				transition(S_Attr);

				if (isXmlPrefix(prefix_[0], localName[0]))
				{
					write(" " + qualifiedName + "=");
					writeQuotedValue (value);
				}
				else if (isXmlnsAttribute(prefix_, localName))
				{
					// xmlns attributes are not written here; they are recorded on the current
					// element and emitted by closeStartTag with its other declarations.
					XmlNamespaceDecl ns = findNamespace(localName[0], value, true);
					if (ns == null) {((ElementNode)elementStack.peek()).addNamespace(localName[0], value); }
				}
				else
				{
					write(" " + qualifiedName + "=");
					writeQuotedValue(value);

					if (!isNullOrEmpty(prefix_[0]) || !isNullOrEmpty(namespace))
					{
						// An unprefixed attribute with a namespace borrows the element's prefix.
						if (isNullOrEmpty(prefix_[0])) {prefix_[0] = ((ElementNode)elementStack.peek()).prefix;}
						XmlNamespaceDecl ns = findNamespace(prefix_[0], namespace, false);
						if (ns == null) {((ElementNode)elementStack.peek()).addNamespace(prefix_[0], namespace);}
					}
				}
			}
		}

		public void writeText(String text)
		{
			if (text != null && text.length() > 0)
			{
				transition (S_Text);
				writeString (text, true);
			}
		}

		public void writeRaw(String text)
		{
			if (text != null && text.length() > 0)
			{
				transition (S_Raw);
				writeString (text, false);
			}
		}

		public void writeXmlDeclaration(String version, boolean includeEncoding, boolean standalone)
		{
			transition (S_Decl);

			write("<?xml version=");
			writeQuotedValue(version);

			if (includeEncoding){write (" encoding=");writeQuotedValue (encoding.getCharset().name());}
			if (standalone){write (" standalone=");writeQuotedValue ("yes");}

			write ("?>");
		}

		private XmlListener	listener;
		private java.io.OutputStream fileStream = null;
		private boolean	ownsFileStream = true;
		private ByteBuilder	buffer = new ByteBuilder();
		private java.util.Stack elementStack = new java.util.Stack();
		private TextEncoding encoding;
		private int state = 0;
		private int depth = 0;
		private boolean	wroteOutput = false;

		private boolean isNullOrEmpty(String text) { return text == null || text.length() == 0; }

		private void splitQName(String qualifiedName, String[] prefix_, String[] localName)
		{
			prefix_[0] = "";
			localName[0] = qualifiedName;
			boolean ok = false;

			int colon = qualifiedName.indexOf(':');
			// A colon in first position (colon == 0) leaves ok false, so ":a" is rejected.
			if (colon > 0)
			{
				prefix_[0] = qualifiedName.substring(0, colon);
				localName[0] = qualifiedName.substring(colon + 1);
				ok = isValidNcName(prefix_[0]) && isValidNcName(localName[0]);
			}
			else if (colon < 0)
			{
				ok = isValidNcName(localName[0]);
			}

			if (!ok)
			{
				throw new SshException(402, "Invalid XML name: \"" + qualifiedName + "\".");
			}
		}

		private boolean isValidNcName(String name)
		{
			if (name.length() == 0) { return false; }
			if (!isNameStartChar(name.charAt(0))) { return false; }
			for (int i = 1; i < name.length(); i++)
			{
				if (!isNameChar(name.charAt(i))) { return false; }
			}
			return true;
		}

		/** XML 1.0 NameStartChar less ':'. */
		private boolean isNameStartChar(char c)
		{
			return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
				|| (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
				|| (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
				|| (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
				|| (c >= 0xFDF0 && c <= 0xFFFD) || Character.isSurrogate(c);
		}

		/** XML 1.0 NameChar less ':'. */
		private boolean isNameChar(char c)
		{
			return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
		}

		private boolean isXmlnsAttribute(String[] prefix_, String[] localName)
		{
			if (prefix_[0].equals("xmlns"))
			{
				return true;
			}
			else if (prefix_[0].length() == 0 && localName[0].equals("xmlns"))
			{
				// A bare "xmlns" declares the default namespace, so its prefix becomes empty.
				localName[0] = "";
				return true;
			}
			return false;
		}

		private boolean isXmlPrefix(String prefix_, String localName)
		{
			return prefix_.equals("xml");
		}

		/**
		 * Close is 2 and Attr is 3; the values only have to differ.
		 */
		private static final int S_None		= 0;
		private static final int S_Open		= 1;
		private static final int S_Attr		= 3;
		private static final int S_Text		= 4;
		private static final int S_Close	= 2;
		private static final int S_Comment	= 5;
		private static final int S_CData	= 6;
		private static final int S_Decl		= 7;
		private static final int S_Raw		= 8;
		private static final int S_Pi		= 9;

		private void transition(int newState)
		{
			// The sink is opened lazily on the first write after a reset or finish, not when the
			// name or stream is set.
			if (fileStream == null)
			{
				if (fileName.length() > 0)
				{
					try
					{
						fileStream = new java.io.BufferedOutputStream(new java.io.FileOutputStream(fileName));
						ownsFileStream = true;
						wroteOutput = false;
					}
					catch (java.io.IOException ignore)
					{
						String errorDescription = "Cannot open file \"" + fileName + "\".";
						throw new SshException(306, errorDescription);
					}
				}
				else if (outputStream != null)
				{
					fileStream = outputStream;
					// A caller's stream is closed at the end only when closeStream was true at the
					// time it was first used.
					ownsFileStream = closeStream;
					wroteOutput = false;
				}
			}

			ElementNode elt = null;
			if (!elementStack.isEmpty()) {elt = (ElementNode)elementStack.peek();}

			switch (newState)
			{
				case S_Open:
					// A new child closes the parent's open start tag with ">" rather than
					// self-closing it.
					if (state == S_Open || state == S_Attr){closeStartTag (false);}
					writeIndent();
					depth++;
					break;
				case S_Attr:
					if (state != S_Open && state != S_Attr) { throw new SshException(401, "Attributes cannot be written at this time."); }
					break;
				case S_Close:
					if (elementStack.isEmpty()) { throw new SshException(401, "No elements are currently open."); }
					// An element with no content closes as "<a />" and writes no separate end tag.
					if (state == S_Open || state == S_Attr)
					{
						closeStartTag (true);
						depth--;
					}
					else
					{
						depth--;
						writeIndent();
						write ("</" + elt.getName() + ">");
					}
					break;
				case S_Text:
					if (elementStack.isEmpty()) { throw new SshException(401, "Can't write content text here."); }
					if (state == S_Open || state == S_Attr){closeStartTag (false);}
					// Marking content stops writeIndent from inserting line breaks inside mixed
					// text.
					elt.hasContent = true;
					break;
				case S_Comment:
				case S_Pi:
					if (state == S_Open || state == S_Attr){closeStartTag (false);}
					writeIndent();
					break;
				case S_CData:
					if (state == S_Open || state == S_Attr){closeStartTag (false);}
					// Assumes an open element; with an empty stack elt is null and this throws.
					elt.hasContent = true;
					break;
				case S_Raw:
					if (state == S_Open || state == S_Attr){closeStartTag (false);}
					if (elt != null) {elt.hasContent = true;}
					break;
				case S_Decl:
					// A declaration may come only before any output or after a closed element.
					if (state != S_None && state != S_Close)
					{
						throw new SshException(401, "Cannot write an XML declaration at this time.");
					}
					break;
			}

			state = newState;
		}

		private void closeStartTag(boolean selfClose)
		{
			ElementNode elt = (ElementNode)elementStack.peek();

			if (!useNamespaces)
			{
				write ((selfClose)? " />": ">");
			}
			else
			{
				for (int i = 0; i < elt.namespaces.size(); i++)
				{
					XmlNamespaceDecl ns = (XmlNamespaceDecl)elt.namespaces.get(i);
					if (!ns.isDeclared())
					{
						ns.setDeclared(true);
						write(" xmlns");
						if (ns.getPrefix().length() > 0) {write(":" + ns.getPrefix()); }
						write("=");
						writeQuotedValue(ns.getUri());
					}
				}

				write ((selfClose)? " />": ">");
			}
		}

		private XmlNamespaceDecl findNamespace(String prefix_, String namespace, boolean regularElement)
		{
			// The top of the stack is treated by the conflict check below as the closest element in scope.
			for (int i = elementStack.size() - 1; i >= 0; i--)
			{
				ElementNode elt = (ElementNode)elementStack.get(i);
				XmlNamespaceDecl ns = elt.getNamespace(prefix_);

				if (ns != null)
				{
					if (ns.hasUri(namespace))
					{
						return ns;
					}
					else if (i == elementStack.size() - 1 && !regularElement)
					{
						String errorDescription = "The prefix \"" + prefix_ + "\" cannot be mapped to namespace \"" + namespace + "\" because it has already been mapped to \"" + ns.getUri() + "\".";
						throw new SshException(401, errorDescription);
					}
					else
					{
						return null;
					}
				}
			}
			return null;
		}

		private void writeIndent()
		{
			// No indent before the first byte, so the document does not open with a blank line.
			if (!wroteOutput) { return; }
			if (elementStack.isEmpty() || !(((ElementNode)elementStack.peek())).hasContent)
			{
				if (newLine.length() > 0) { write(newLine); }
				// Example: depth 2 with a tab indent writes newline plus two tabs.
				if (indent.length() > 0) {for (int level = 0; level < depth; level++) {write(indent);}}
			}
		}

		private void writeQuotedValue(String value) { write(quoteChar + escape(value) + quoteChar); }
		private void write(String value) { writeString (value, false); }
		private void writeString(String value, boolean escape)
		{
			if (value != null && value.length() > 0) { writeBytes (((escape)? escape(value): value).getBytes(encoding.getCharset())); }
		}

		private void writeBytes(byte[] buffer_)
		{
			wroteOutput = true;
			if (fileStream != null)
			{
				try {fileStream.write(buffer_, 0, buffer_.length);}
				catch (java.io.IOException exc) { throw new SshException(exc); }
			}
			else
			{
				buffer.append(buffer_);
			}
		}

		private void closeOutput()
		{
			if (fileStream != null)
			{
				if (ownsFileStream){ try {fileStream.close();} catch (java.io.IOException ignore){} }
			}
			else if (closeStream && outputStream != null)
			{
				try {outputStream.close();} catch (java.io.IOException ignore){}
			}

			fileStream   = null;
			outputStream = null;
			wroteOutput  = false;
		}

		/**
		 * "&" must be replaced first or the ampersands of the other entities would be escaped
		 * again.
		 */
		private String escape(String text) { return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;"); }
	}
