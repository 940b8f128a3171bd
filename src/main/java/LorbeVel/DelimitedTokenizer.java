package LorbeVel;

import java.util.Enumeration;

/**
 * Like StringTokenizer, with extra options: it can keep empty tokens when delimiter skipping is
 * off, and it can treat quoted runs as part of one token.
 */
class DelimitedTokenizer implements Enumeration
{
    private int pos;
    private int nextStart;
    private int length;
    private String text;
    private String delimiters;
    private boolean returnDelims;
    private boolean peeked;
    private boolean quoteAware;
    private boolean skipDelimiters;
    private char maxDelimChar;
    
    public void setSkipDelimiters(final boolean skipDelimiters) {
        this.skipDelimiters = skipDelimiters;
    }
    
    DelimitedTokenizer() {
        this.skipDelimiters = true;
        this.reset();
    }
    
    /**
     * This also restores skipDelimiters, which setInput leaves unchanged.
     */
    public void reset() {
        this.text = "";
        this.pos = 0;
        this.nextStart = -1;
        this.peeked = false;
        this.length = 0;
        this.delimiters = " \t\n\r\f";
        this.returnDelims = false;
        this.skipDelimiters = true;
        this.quoteAware = false;
    }
    
    public void setInput(final String text, final String delimiters) {
        this.pos = 0;
        this.nextStart = -1;
        this.peeked = false;
        this.text = text;
        this.length = this.text.length();
        this.delimiters = delimiters;
        this.returnDelims = false;
        this.computeMaxDelim();
    }
    
    public String nextToken() {
        return this.extractToken();
    }
    
    /**
     * The highest delimiter char is used as a cheap pre-check before indexOf. For example, with "
     * ,", any char above ',' cannot be a delimiter.
     */
    private void computeMaxDelim() {
        if (this.delimiters == null) {
            this.maxDelimChar = '\0';
            return;
        }
        char maxDelimChar = '\0';
        for (int i = 0; i < this.delimiters.length(); ++i) {
            final char c = this.delimiters.charAt(i);
            if (maxDelimChar < c) {
                maxDelimChar = c;
            }
        }
        this.maxDelimChar = maxDelimChar;
    }
    
    DelimitedTokenizer(final String text, final String delimiters, final boolean returnDelims) {
        this.pos = 0;
        this.nextStart = -1;
        this.peeked = false;
        this.skipDelimiters = true;
        this.text = text;
        this.length = text.length();
        this.delimiters = delimiters;
        this.returnDelims = returnDelims;
        this.computeMaxDelim();
        this.skipDelimiters = true;
        this.quoteAware = false;
    }
    
    DelimitedTokenizer(final String text, final String delimiters) {
        this(text, delimiters, false);
    }
    
    /**
     * With skipping off, or with returnDelims on, the position is returned unchanged, so
     * delimiters are not consumed here.
     */
    private int skipDelimiters(final int start) {
        if (this.delimiters == null) {
            this.delimiters = "";
        }
        int i = start;
        if (!this.skipDelimiters) {
            return i;
        }
        while (!this.returnDelims && i < this.length) {
            final char c = this.text.charAt(i);
            if (c <= this.maxDelimChar && this.delimiters.indexOf(c) >= 0) {
                ++i;
            }
            else {
                break;
            }
        }
        return i;
    }
    
    /**
     * Starts on the opening quote. A backslash escapes the next char. If the quote is never
     * closed, this returns length.
     */
    private int skipQuoted(int i) {
        final char quote = this.text.charAt(i);
        ++i;
        while (i < this.length) {
            final char c = this.text.charAt(i);
            if (c == '\\') {
                ++i;
            }
            else if (c == quote) {
                return i + 1;
            }
            ++i;
        }
        return this.length;
    }
    
    private int scanToken(final int start) {
        int end = start;
        while (end < this.length) {
            final char c = this.text.charAt(end);
            if (this.quoteAware && (c == '\"' || c == '\'')) {
                end = this.skipQuoted(end);
                if (end >= this.length) {
                    break;
                }
                continue;
            }
            if (c <= this.maxDelimChar && this.delimiters.indexOf(c) >= 0) {
                break;
            }
            ++end;
        }
        // When returnDelims is on and the token would be empty, the single delimiter char becomes
        // the token.
        if (this.returnDelims && start == end) {
            final char next = this.text.charAt(end);
            if (next <= this.maxDelimChar && this.delimiters.indexOf(next) >= 0) {
                ++end;
            }
        }
        return end;
    }
    
    public boolean hasMoreTokens() {
        this.nextStart = this.skipDelimiters(this.pos);
        return this.nextStart < this.length;
    }
    
    /**
     * A start found by hasMoreTokens is reused unless a peek is pending. The method returns ""
     * when input is exhausted, never null.
     */
    public String extractToken() {
        if (this.nextStart >= 0 && !this.peeked) {
            this.pos = this.nextStart;
        }
        else {
            this.pos = this.skipDelimiters(this.pos);
        }
        this.peeked = false;
        this.nextStart = -1;
        if (this.pos >= this.length) {
            return "";
        }
        final int start = this.pos;
        this.pos = this.scanToken(this.pos);
        // With skipping off, the one delimiter after the token is consumed here, so the next call
        // starts past it.
        if (!this.skipDelimiters) {
            return this.text.substring(start, ++this.pos - 1);
        }
        return this.text.substring(start, this.pos);
    }
    
    @Override
    public boolean hasMoreElements() {
        return this.hasMoreTokens();
    }
    
    @Override
    public Object nextElement() {
        return this.extractToken();
    }
    
    /**
     * Counts from the current position without moving it. When skipping is off, an empty field
     * between delimiters and a trailing empty field after a final delimiter both count.
     */
    public int countTokens() {
        if (this.pos >= this.length) {
            return 0;
        }
        int count = 0;
        int start = this.pos;
        while (start < this.length) {
            final int end = this.scanToDelimiter(start);
            if (end > start || (end == start && !this.skipDelimiters)) {
                ++count;
            }
            start = this.skipDelimiterRun(end);
            if (start == this.length && start > end && !this.skipDelimiters) {
                ++count;
            }
        }
        return count;
    }
    
    public void setQuoteAware(final boolean quoteAware) {
        this.quoteAware = quoteAware;
    }
    
    /**
     * With skipping off, this stops after one delimiter, so each adjacent pair of delimiters marks
     * an empty token.
     */
    private int skipDelimiterRun(final int start) {
        if (this.delimiters == null) {
            this.delimiters = "";
        }
        int i = start;
        while (i < this.length) {
            final char c = this.text.charAt(i);
            if (c <= this.maxDelimChar && this.delimiters.indexOf(c) >= 0) {
                ++i;
                if (!this.skipDelimiters) {
                    break;
                }
                continue;
            }
            else {
                break;
            }
        }
        return i;
    }
    
    private int scanToDelimiter(final int start) {
        int i = start;
        while (i < this.length) {
            final char c = this.text.charAt(i);
            if (this.quoteAware && (c == '\"' || c == '\'')) {
                i = this.skipQuoted(i);
                if (i >= this.length) {
                    return i;
                }
                continue;
            }
            if (c <= this.maxDelimChar && this.delimiters.indexOf(c) >= 0) {
                break;
            }
            ++i;
        }
        return i;
    }
}
