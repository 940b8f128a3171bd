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
            final char char1 = this.delimiters.charAt(i);
            if (maxDelimChar < char1) {
                maxDelimChar = char1;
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
    private int skipDelimiters(final int n) {
        if (this.delimiters == null) {
            this.delimiters = "";
        }
        int n2 = n;
        if (!this.skipDelimiters) {
            return n2;
        }
        while (!this.returnDelims && n2 < this.length) {
            final char char1 = this.text.charAt(n2);
            if (char1 <= this.maxDelimChar && this.delimiters.indexOf(char1) >= 0) {
                ++n2;
            }
            else {
                break;
            }
        }
        return n2;
    }
    
    /**
     * Starts on the opening quote. A backslash escapes the next char. If the quote is never
     * closed, this returns length.
     */
    private int skipQuoted(int n) {
        final char char1 = this.text.charAt(n);
        ++n;
        while (n < this.length) {
            final char char2 = this.text.charAt(n);
            if (char2 == '\\') {
                ++n;
            }
            else if (char2 == char1) {
                return n + 1;
            }
            ++n;
        }
        return this.length;
    }
    
    private int scanToken(final int n) {
        int n2 = n;
        while (n2 < this.length) {
            final char char1 = this.text.charAt(n2);
            if (this.quoteAware && (char1 == '\"' || char1 == '\'')) {
                n2 = this.skipQuoted(n2);
                if (n2 >= this.length) {
                    break;
                }
                continue;
            }
            if (char1 <= this.maxDelimChar && this.delimiters.indexOf(char1) >= 0) {
                break;
            }
            ++n2;
        }
        // When returnDelims is on and the token would be empty, the single delimiter char becomes
        // the token.
        if (this.returnDelims && n == n2) {
            final char char2 = this.text.charAt(n2);
            if (char2 <= this.maxDelimChar && this.delimiters.indexOf(char2) >= 0) {
                ++n2;
            }
        }
        return n2;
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
        final int n = this.pos;
        this.pos = this.scanToken(this.pos);
        // With skipping off, the one delimiter after the token is consumed here, so the next call
        // starts past it.
        if (!this.skipDelimiters) {
            return this.text.substring(n, ++this.pos - 1);
        }
        return this.text.substring(n, this.pos);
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
        int n = 0;
        int n2 = this.pos;
        while (n2 < this.length) {
            final int n3 = this.scanToDelimiter(n2);
            if (n3 > n2 || (n3 == n2 && !this.skipDelimiters)) {
                ++n;
            }
            n2 = this.skipDelimiterRun(n3);
            if (n2 == this.length && n2 > n3 && !this.skipDelimiters) {
                ++n;
            }
        }
        return n;
    }
    
    public void setQuoteAware(final boolean quoteAware) {
        this.quoteAware = quoteAware;
    }
    
    /**
     * With skipping off, this stops after one delimiter, so each adjacent pair of delimiters marks
     * an empty token.
     */
    private int skipDelimiterRun(final int n) {
        if (this.delimiters == null) {
            this.delimiters = "";
        }
        int n2 = n;
        while (n2 < this.length) {
            final char char1 = this.text.charAt(n2);
            if (char1 <= this.maxDelimChar && this.delimiters.indexOf(char1) >= 0) {
                ++n2;
                if (!this.skipDelimiters) {
                    break;
                }
                continue;
            }
            else {
                break;
            }
        }
        return n2;
    }
    
    private int scanToDelimiter(final int n) {
        int n2 = n;
        while (n2 < this.length) {
            final char char1 = this.text.charAt(n2);
            if (this.quoteAware && (char1 == '\"' || char1 == '\'')) {
                n2 = this.skipQuoted(n2);
                if (n2 >= this.length) {
                    return n2;
                }
                continue;
            }
            if (char1 <= this.maxDelimChar && this.delimiters.indexOf(char1) >= 0) {
                break;
            }
            ++n2;
        }
        return n2;
    }
}
